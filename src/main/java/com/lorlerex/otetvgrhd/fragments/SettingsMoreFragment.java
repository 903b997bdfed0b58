/*
 * Shows one of several "more" screens inside a single fragment, picked by an id that setChoice
 * must store before the view is built: suggestions, favourite channels, reminders, offers and
 * news, user settings, or one of three HTML info texts. Each init method inflates its own
 * sub-layout into the wrapper, routes clicks to this fragment, and reads data from the
 * application's shared model. When the model has no data yet, it asks the application to fetch it
 * and re-reads the model in a callback. Suggestions and offers switch between list and detail in
 * place, and record the detail state in choice so the close button steps back to the list first.
 * The host supplies close and show-program callbacks through SettignsMoreActions.
 */
package com.lorlerex.otetvgrhd.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.InitialActivity;
import com.lorlerex.otetvgrhd.OteTvApplication;
import com.lorlerex.otetvgrhd.OteTvModel;
import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Alarm;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.Offer;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.model.Selection;
import com.lorlerex.otetvgrhd.model.Suggestion;
import com.lorlerex.otetvgrhd.model.UserPreferences;
import com.lorlerex.otetvgrhd.utils.Cacher;
import com.lorlerex.otetvgrhd.utils.HttpClientHelper;
import com.lorlerex.otetvgrhd.widget.AlarmAdapter;
import com.lorlerex.otetvgrhd.widget.FavoritesAdapter;
import com.lorlerex.otetvgrhd.widget.OffersAdapter;
import com.lorlerex.otetvgrhd.widget.SuggestionAdapter;

import java.util.ArrayList;

public class SettingsMoreFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Id of the screen being shown: onCreateView picks the sub-view from it, showSuggestion and
	 * showOffer swap it to the more-info ids while a detail is open, and onClick, refresh and
	 * notifyAlarmChange branch on it. The default 0 matches no case, so the wrapper stays empty.
	 */
	private int choice;
	/**
	 * The adapters are created lazily by their init method and kept in fields, so a view rebuilt
	 * later reuses the same adapter instance.
	 */
	private SuggestionAdapter suggestionAdapter;
	private OffersAdapter offersAdapter;
	private FavoritesAdapter favoritesAdapter;
	private AlarmAdapter alarmAdapter;
	/**
	 * Run after suggestions or offers finish loading, on both the cached path and the fetch path;
	 * on the fetch path it runs even when the fetched list is empty. Alarms, favourites and info
	 * texts never run it.
	 */
	private Runnable afterLoadRunnable;
	/**
	 * Host callbacks. While null, the close button does nothing, alarm rows ignore clicks, and
	 * saving unchanged settings leaves the fragment open.
	 */
	private SettignsMoreActions settignsMoreActions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// root view
		ViewGroup contentView = (ViewGroup) inflater.inflate(
				R.layout.settings_more_fragment, container, false);

		// where we paste the sub-view
		ViewGroup wrapper = (ViewGroup) contentView
				.findViewById(R.id.settings_more_wrapper);

		// choose which function to call (which sub-view to paste)
		switch (choice) {

		// Each case adds one sub-view to the wrapper. The more-info ids have no case, so a view
		// rebuilt while choice holds one of them stays empty.
		case R.id.settings_suggestions: // === SUGGESTIONS ===
			initSuggestions(wrapper, inflater);
			break;

		case R.id.settings_favorites: // === FAVORITES ===
			initFavorites(wrapper, inflater);
			break;

		case R.id.settings_reminder: // === REMINDER ===
			initAlarms(wrapper, inflater);
			break;

		case R.id.settings_updates: // === OFFERS & NEWS ===
			initOffers(wrapper, inflater);
			break;

		case R.id.settings_settings: // === SETTINGS ===
			initSettings(wrapper, inflater);
			break;

		case R.id.settings_ondemand_info: // === ON DEMAND INFO ===
			// The numeric code is passed unchanged to getAppString to pick the text; the second
			// argument becomes the header title.
			initInfo(wrapper, inflater, 1, getString(R.string.other_ote_cinema));
			break;

		case R.id.settings_info: // === OTE TV INFO ===
			initInfo(wrapper, inflater, 2, getString(R.string.other_info));
			break;

		case R.id.settings_terms: // === TERMS OF USE ===
			initInfo(wrapper, inflater, 3, getString(R.string.other_terms));
			break;

		
		}

		return contentView;
	}

	/**
	 * Nothing is reloaded on resume; data is loaded when the view is created, or through refresh
	 * and notifyAlarmChange.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Must be called before onCreateView, because the switch there reads choice only once.
	 */
	public void setChoice(int choice) {
		this.choice = choice;
	}

	public int getChoice() {
		return this.choice;
	}

	private void initSuggestions(ViewGroup contentView, LayoutInflater inflater) {

		// inflate the sub-view
		View suggestionsView = inflater.inflate(R.layout.suggestions_list,
				contentView, false);

		// bind views together and with our listeners
		ListView listView = (ListView) suggestionsView
				.findViewById(R.id.suggestion_list);
		// The ListView shows this view whenever the adapter has no rows, for example while a fetch
		// is still pending or after it returns nothing.
		View emptyListView = suggestionsView
				.findViewById(R.id.suggestion_emptylist);
		listView.setEmptyView(emptyListView);
		if (suggestionAdapter == null) {
			suggestionAdapter = new SuggestionAdapter(getActivity());
		}
		listView.setAdapter(suggestionAdapter);
		// Item clicks go to onItemClick, which dispatches on the type of the row's tag.
		listView.setOnItemClickListener(this);
		((TextView) suggestionsView.findViewById(R.id.settings_more_header_text))
				.setText(getString(R.string.tab_suggestions));
		suggestionsView.findViewById(R.id.settings_more_close)
				.setOnClickListener(this);

		// paste the sub-view
		contentView.addView(suggestionsView);

		// load data
		loadSuggestions();
	}

	/**
	 * Uses the model's suggestions only when the list is non-null and non-empty, so an empty
	 * cached list also takes the fetch path. Example: a list of size 0 means app.getSuggestions is
	 * called and the adapter is filled in the callback.
	 */
	private void loadSuggestions() {
		OteTvApplication app = OteTvApplication.getInstance();
		final OteTvModel model = app.getModel();

		ArrayList<Suggestion> modelSuggestions = model.getSuggestions();

		if (modelSuggestions != null && modelSuggestions.size() > 0) {
			suggestionAdapter.setSuggestions(modelSuggestions);
			if (afterLoadRunnable != null) {
				afterLoadRunnable.run();
			}
		} else {

			// not in the model yet, let the application fetch them
			Runnable r = new Runnable() {
				@Override
				public void run() {
					ArrayList<Suggestion> suggestionsList = model
							.getSuggestions();
					if (suggestionsList != null && suggestionsList.size() > 0) {
						suggestionAdapter.setSuggestions(suggestionsList);
					}
					if (afterLoadRunnable != null) {
						afterLoadRunnable.run();
					}
				}
			};
			// The callback re-reads model.getSuggestions(), so it relies on the fetch having
			// stored its result in the shared model; an empty result leaves the adapter unchanged.
			app.getSuggestions(getActivity(), r, null);
		}
	}

	/**
	 * Switches list and detail inside the current view without replacing the fragment; null
	 * returns to the list. When the view does not exist, choice is left unchanged as well.
	 */
	public void showSuggestion(Suggestion suggestion) {
		View sView = getView();
		if (sView != null) {
			if (suggestion != null) {
				this.choice = R.id.settings_suggestions_more_info;
				sView.findViewById(R.id.suggestion_list).setVisibility(View.GONE);
				sView.findViewById(R.id.settings_more_suggestions_wrapper)
						.setVisibility(View.VISIBLE);
				showMoreInfoSuggestion(suggestion, sView);
			} else {
				this.choice = R.id.settings_suggestions;
				sView.findViewById(R.id.suggestion_list).setVisibility(View.VISIBLE);
				sView.findViewById(R.id.settings_more_suggestions_wrapper)
						.setVisibility(View.GONE);
			}
		}
	}

	private void showMoreInfoSuggestion(
			final Suggestion suggestion,
			View moreInfoSuggestionsView) {

		moreInfoSuggestionsView.setTag(suggestion);
		Object moreInfoButtonData = suggestion.getButtonData(OteTvApplication
				.getInstance());

		TextView moreInfoButtonTextView = (TextView) moreInfoSuggestionsView
				.findViewById(R.id.suggestion_moreinfo);

		// The button is shown only when the data's class is exactly Channel or Program; any other
		// class, including a subclass, hides it. The data itself is kept as the button's tag.
		if (moreInfoButtonData != null) {
			moreInfoButtonTextView.setVisibility(View.VISIBLE);
			if (moreInfoButtonData.getClass() == Channel.class) {
				moreInfoButtonTextView.setTag(moreInfoButtonData);
				moreInfoButtonTextView
						.setText(R.string.suggestion_channel_program_button);
			} else if (moreInfoButtonData.getClass() == Program.class) {
				moreInfoButtonTextView.setTag(moreInfoButtonData);
				moreInfoButtonTextView
						.setText(R.string.suggestion_program_button);
			} else {
				moreInfoButtonTextView.setVisibility(View.GONE);
			}
		} else {
			moreInfoButtonTextView.setVisibility(View.GONE);
		}

		TextView moreInfoProgrammeName = (TextView) moreInfoSuggestionsView
				.findViewById(R.id.moreinfo_programme_name);
		moreInfoProgrammeName.setText(suggestion.getTitle());
		moreInfoProgrammeName.setTextColor(Color.WHITE);

		TextView moreInfoDetails = (TextView) moreInfoSuggestionsView
				.findViewById(R.id.more_info_details);
		moreInfoDetails.setText(suggestion.getSubtitle());

		TextView moreInfoAbstract = (TextView) moreInfoSuggestionsView
				.findViewById(R.id.abstract_text);
		moreInfoAbstract.setText(suggestion.getDescription());

		final String imageUrl = suggestion.getImageUrl();
		final ImageView imageView = (ImageView) moreInfoSuggestionsView
				.findViewById(R.id.more_info_cinema_poster);
		// The placeholder is set first, so the detail view does not keep the previous suggestion's
		// poster while the new one loads.
		imageView.setImageResource(R.drawable.empty_poster);

		if (imageUrl != null) {
			// Taken now, as the fragment may have left its activity when the task runs.
			final Activity activity = getActivity();
			// Tries the cached file first. Only on a miss does it download into that same file
			// name and read it again. A download exception is printed, and the task returns null.
			AsyncTask<Void, Void, Bitmap> imageTask = new AsyncTask<Void, Void, Bitmap>() {

				@Override
				protected Bitmap doInBackground(Void... params) {
					String imageFile = suggestion.getCachedImageFileName();
					Bitmap bitmap = Cacher.readImageFromFile(activity,
							imageFile);
					if (bitmap == null) {
						// download image
						try {
							HttpClientHelper.downloadImage(imageUrl,
									activity, imageFile);
							bitmap = Cacher.readImageFromFile(activity,
									imageFile);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return bitmap;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					// Runs on the UI thread. A null bitmap, from a failed download or an
					// unreadable file, keeps the placeholder.
					if (result != null) {
						imageView.setImageBitmap(result);
					}
				}

			};
			imageTask.execute();
		}

	}

	private void initOffers(ViewGroup contentView, LayoutInflater inflater) {

		// inflate the sub-view
		View offersView = inflater.inflate(R.layout.offers_list,
				contentView, false);

		// bind views together and with our listeners
		ListView listView = (ListView) offersView
				.findViewById(R.id.offer_list);
		View emptyListView = offersView
				.findViewById(R.id.offer_emptylist);
		listView.setEmptyView(emptyListView);

		// The adapter is reused like the suggestions one, so offers already set stay visible until
		// loadOffers replaces them.
		if (offersAdapter == null) {
			offersAdapter = new OffersAdapter(getActivity());
		}
		listView.setAdapter(offersAdapter);
		listView.setOnItemClickListener(this);
		((TextView) offersView.findViewById(R.id.settings_more_header_text))
				.setText(getString(R.string.other_updates));
		offersView.findViewById(R.id.settings_more_close)
				.setOnClickListener(this);

		// paste the sub-view
		contentView.addView(offersView);

		// load data
		loadOffers();

	}

	private void loadOffers() {
		OteTvApplication app = OteTvApplication.getInstance();
		final OteTvModel model = app.getModel();

		ArrayList<Offer> modelOffers = model.getOffers();

		// Same rule as for suggestions: only a non-empty cached list skips the fetch, and refresh
		// forces the fetch by clearing the model's offers.
		if (modelOffers != null && modelOffers.size() > 0) {
			offersAdapter.setOffers(modelOffers);
			if (afterLoadRunnable != null) {
				afterLoadRunnable.run();
			}
		} else {

			// not in the model yet, let the application fetch them
			Runnable r = new Runnable() {
				@Override
				public void run() {
					ArrayList<Offer> offersList = model.getOffers();
					if (offersList != null && offersList.size() > 0) {
						offersAdapter.setOffers(offersList);
					}
					if (afterLoadRunnable != null) {
						afterLoadRunnable.run();
					}
				}
			};
			app.getOffers(getActivity(), r, null);
		}

	}

	/**
	 * The selection is stored before the view check, so it is recorded even when the view is gone.
	 * Passing null also stores null there.
	 */
	public void showOffer(Offer offer) {
		// remember the selected offer
		Selection.getInstance().setSelectedOffer(offer);

		View sView = getView();
		if (sView != null) {
			if (offer != null) {
				this.choice = R.id.settings_updates_more_info;
				sView.findViewById(R.id.offer_list).setVisibility(View.GONE);
				sView.findViewById(R.id.settings_more_offer_wrapper)
						.setVisibility(View.VISIBLE);
				showMoreInfoOffer(offer, sView);
			} else {
				this.choice = R.id.settings_updates;
				sView.findViewById(R.id.offer_list).setVisibility(View.VISIBLE);
				sView.findViewById(R.id.settings_more_offer_wrapper)
						.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up the offer by id, and fetches offers first only when the model has none. Example:
	 * cached offers with ids 3 and 5 and offerId 7 give no match, so failedToLoadRunnable runs
	 * without any fetch.
	 */
	public void loadAndShowOffer(int offerId, Runnable failedToLoadRunnable) {
		OteTvApplication app = OteTvApplication.getInstance();
		final OteTvModel model = app.getModel();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ArrayList<Offer> offersList = model.getOffers();
				if (offersList != null) {
					for (Offer offer : offersList) {
						if (offer.getId() == offerId) {
							showOffer(offer);
							return;
						}
					}
				}
				if (failedToLoadRunnable != null) {
					failedToLoadRunnable.run();
				}
			}
		};
		ArrayList<Offer> modelOffers = model.getOffers();
		if (modelOffers != null && modelOffers.size() > 0) {
			// On the cached path the lookup and showOffer run synchronously on the caller's
			// thread.
			r.run();
		} else {
			app.getOffers(getActivity(), r, null);
		}
	}

	private void showMoreInfoOffer(final Offer offer,
			View moreInfoOfferScreen) {
		
		moreInfoOfferScreen.setTag(offer);
		
		((TextView) moreInfoOfferScreen.findViewById(R.id.moreinfo_offers_title)).setText(offer.getTitle());
		((TextView) moreInfoOfferScreen.findViewById(R.id.moreinfo_offers_details)).setText(offer.getDescription());
		
		// The button appears only when the offer has an action URL. The URL becomes the button's
		// tag, and missing action text falls back to offer_default_button.
		String actionUrl = offer.getActionUrl();
		TextView offerButton = (TextView) moreInfoOfferScreen.findViewById(R.id.moreinfo_offers_button);
		if (actionUrl != null){
			offerButton.setVisibility(View.VISIBLE);
			String actionText = offer.getActionText();
			if (actionText == null){
				actionText = getString(R.string.offer_default_button);
			}
			offerButton.setText(actionText);
			offerButton.setTag(actionUrl);
		} else {
			offerButton.setVisibility(View.GONE);
		}
		
		final String imageUrl = offer.getImageUrl();
		final ImageView imageView = (ImageView) moreInfoOfferScreen.findViewById(R.id.moreinfo_offers_pic);
		imageView.setImageResource(R.drawable.empty_poster);

		if (imageUrl != null) {
			// Taken now, as the fragment may have left its activity when the task runs.
			final Activity activity = getActivity();
			AsyncTask<Void, Void, Bitmap> imageTask = new AsyncTask<Void, Void, Bitmap>() {
				
				@Override
				protected Bitmap doInBackground(Void... params) {
					String imageFile = offer.getCachedImageFileName();
					// The display width is passed as maxWidth, with maxHeight 0, to
					// Cacher.readImageFromFile, both for the cached read and for the read after a
					// download.
					int maxWidth = activity.getWindowManager()
							.getDefaultDisplay().getWidth();
					int maxHeight = 0;
					Bitmap bitmap = Cacher.readImageFromFile(activity,
							imageFile, maxWidth, maxHeight);
					if (bitmap == null) {
						// download image
						try {
							HttpClientHelper.downloadImage(imageUrl,
									activity, imageFile);
							bitmap = Cacher.readImageFromFile(activity,
									imageFile, maxWidth, maxHeight);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return bitmap;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null) {
						imageView.setImageBitmap(result);

						// Debug output of the view size and the bitmap size after the bitmap is
						// set.
						DebugHelper.d("h: " + imageView.getHeight() + ",w: "
								+ imageView.getWidth());
						DebugHelper.d("sizeH : " + result.getHeight()
								+ " , sizeW:" + result.getWidth());
						
						result.getWidth();
						result.getHeight();
					}
				}

			};
			imageTask.execute();
		}

	}

	/**
	 * Reuses the suggestions_list layout. The empty view is hidden and not attached to the list,
	 * so an empty favourites list shows nothing.
	 */
	private void initFavorites(ViewGroup contentView, LayoutInflater inflater) {

		// inflate the sub-view
		View favoritesView = inflater.inflate(R.layout.suggestions_list,
				contentView, false);

		// bind views together and with our listeners
		ListView listView = (ListView) favoritesView
				.findViewById(R.id.suggestion_list);
		favoritesView.findViewById(R.id.suggestion_emptylist).setVisibility(
				View.GONE);
		if (favoritesAdapter == null) {
			favoritesAdapter = new FavoritesAdapter(getActivity());
		}
		listView.setAdapter(favoritesAdapter);
		listView.setOnItemClickListener(this);
		((TextView) favoritesView.findViewById(R.id.settings_more_header_text))
				.setText(getString(R.string.other_favorite));
		favoritesView.findViewById(R.id.settings_more_close).setOnClickListener(
				this);

		// paste the sub-view
		contentView.addView(favoritesView);

		// load data (only channels)
		ArrayList<Channel> channels = OteTvApplication.getInstance().getModel()
				.getChannels();
		// Only the channels already in the model are used; nothing is fetched. A null list leaves
		// the adapter as it was.
		if (channels != null) {
			favoritesAdapter.setChannels(channels);
		}

	}

	/**
	 * The row's selected state stands for favourite status, so !v.isSelected() asks for the
	 * opposite state. The row is flipped and the list re-sorted only inside the success callback.
	 */
	private void addRemoveChannelFavorite(Channel channel, final View v) {
		Runnable success = new Runnable() {
			@Override
			public void run() {
				v.setSelected(!v.isSelected());
				favoritesAdapter.sortChannels();
			}
		};
		OteTvApplication.getInstance().addRemoveFromFavorites(getActivity(),
				channel, !v.isSelected(), success);
	}

	private void initAlarms(ViewGroup contentView, LayoutInflater inflater) {

		// inflate the sub-view
		View subMenuView = inflater.inflate(R.layout.suggestions_list,
				contentView, false);

		// bind views together and with our listeners
		ListView listView = (ListView) subMenuView
				.findViewById(R.id.suggestion_list);
		// Same layout again, with the empty-list text replaced by the no-reminders message.
		TextView emptyListView = (TextView) subMenuView
				.findViewById(R.id.suggestion_emptylist);
		emptyListView.setText(R.string.no_reminders_found);
		listView.setEmptyView(emptyListView);
		if (alarmAdapter == null) {
			// The fragment is passed to the adapter; onClick handles R.id.reminder_row_delete by
			// reading the Alarm from the clicked view's tag.
			alarmAdapter = new AlarmAdapter(getActivity(), this);
		}
		listView.setAdapter(alarmAdapter);
		listView.setOnItemClickListener(this);
		((TextView) subMenuView.findViewById(R.id.settings_more_header_text))
				.setText(getString(R.string.other_reminder));
		subMenuView.findViewById(R.id.settings_more_close).setOnClickListener(
				this);

		// paste the sub-view
		contentView.addView(subMenuView);

		// load data
		loadAlarms();
	}

	/**
	 * Each call hands the application a new list to fill, and the success callback gives that list
	 * to the adapter. Reloads therefore never append to an earlier list.
	 */
	private void loadAlarms() {
		final ArrayList<Alarm> alarms = new ArrayList<Alarm>();
		Runnable successRunnable = new Runnable() {
			@Override
			public void run() {
				alarmAdapter.setAlarms(alarms);
			}
		};
		OteTvApplication.getInstance().getAlarms(getActivity(), alarms,
				successRunnable);
	}

	/**
	 * The row is removed from the adapter only in the success callback of addRemoveAlarm, called
	 * here with false and 0.
	 */
	private void removeAlarm(final Alarm alarm) {
		Runnable success = new Runnable() {
			@Override
			public void run() {
				alarmAdapter.removeAlarm(alarm);
			}
		};
		OteTvApplication.getInstance().addRemoveAlarm(getActivity(), alarm,
				false, 0, success);
	}

	/**
	 * The sub-view is added before its text arrives. getAppString fills the StringBuilder, and the
	 * success callback renders its contents as HTML.
	 */
	private void initInfo(ViewGroup contentView, LayoutInflater inflater,
			int stringCode, String title) {

		// inflate the sub-view
		View subView = inflater.inflate(R.layout.settings_more_info,
				contentView, false);

		// paste the sub-view
		contentView.addView(subView);

		// add the labels
		((TextView) subView.findViewById(R.id.settings_more_header_text))
				.setText(title);
		subView.findViewById(R.id.settings_more_close).setOnClickListener(this);

		// fill the data
		final TextView dataTextView = (TextView) subView
				.findViewById(R.id.settings_more_info_text);
		// Allows the HTML text to wrap over many lines.
		dataTextView.setSingleLine(false);
		final StringBuilder stringBuilder = new StringBuilder();
		Runnable success = new Runnable() {
			@Override
			public void run() {
				dataTextView.setText(Html.fromHtml(stringBuilder.toString()));
			}
		};
		OteTvApplication.getInstance().getAppString(getActivity(), stringCode,
				stringBuilder, success);

	}
	
	/**
	 * Reloads only while the fragment is visible, showing reminders, and has an adapter; otherwise
	 * the call is ignored.
	 */
	public void notifyAlarmChange() {
		if (this.isVisible() && this.choice == R.id.settings_reminder && alarmAdapter != null) {
			loadAlarms();
		}
	}

	/**
	 * Copies the stored preferences into the selected states of the views. Those states are the
	 * form's only state, and handleSettingsScreen reads them back. A language or program value
	 * matching neither constant leaves both options unselected.
	 */
	private void initSettings(ViewGroup contentView, LayoutInflater inflater) {

		// inflate the sub-view
		View subView = inflater
				.inflate(R.layout.real_settings, contentView, false);

		// paste the sub-view
		contentView.addView(subView);

		// add the labels
		((TextView) subView.findViewById(R.id.settings_more_header_text))
				.setText(getText(R.string.other_settings));
		subView.findViewById(R.id.settings_more_close).setOnClickListener(this);

		// fill the data
		OteTvModel model = OteTvApplication.getInstance().getModel();
		UserPreferences preferences = model.getUserPreferences();
		int lang = preferences.getLang();
		View languageEl = subView.findViewById(R.id.settings_el);
		View languageEn = subView.findViewById(R.id.settings_en);

		languageEl.setSelected(lang == UserPreferences.LANGUAGE_EL);
		languageEn.setSelected(lang == UserPreferences.LANGUAGE_EN);

		int program = preferences.getProgramType();
		TextView programSat = (TextView) subView
				.findViewById(R.id.settings_satelite);
		View programIptv = subView.findViewById(R.id.settings_iptv);

		programSat.setSelected(program == UserPreferences.PROGRAM_SAT);
		programIptv.setSelected(program == UserPreferences.PROGRAM_IPTV);

		View subscriber = subView.findViewById(R.id.settings_subscriber);
		subscriber.setSelected(preferences.isSubscribed());
		
		// listeners
		subView.findViewById(R.id.save_settings).setOnClickListener(this);
		View showGuideInStartup = subView.findViewById(R.id.settings_show_guide);
		// Unlike the other options, the show-guide choice is written to preferences at once in
		// onClick, not on save.
		showGuideInStartup.setSelected(preferences.showStartupGuide(getActivity()));
		languageEl.setOnClickListener(this);
		languageEn.setOnClickListener(this);
		programIptv.setOnClickListener(this);
		programSat.setOnClickListener(this);
		subscriber.setOnClickListener(this);
		showGuideInStartup.setOnClickListener(this);

	}

	private void handleSettingsScreen() {
		View settingsScreen = getView();
		if (settingsScreen != null) {
			final OteTvApplication oteTvApplication = OteTvApplication
					.getInstance();
			OteTvModel model = oteTvApplication.getModel();
			final UserPreferences userPreferences = model.getUserPreferences();
			// The checkpoint is taken before any setter runs; checkIfPreferencesChanged is asked
			// only after all three values are applied.
			userPreferences.setChangeCheckpoint();

			int languageSelected;
			// Anything other than Greek being selected is saved as English, even when neither
			// option is selected; the same holds for IPTV versus satellite below.
			if (settingsScreen.findViewById(R.id.settings_el).isSelected()) {
				languageSelected = UserPreferences.LANGUAGE_EL;
			} else {
				languageSelected = UserPreferences.LANGUAGE_EN;
			}
			userPreferences.setLang(languageSelected);

			if (settingsScreen.findViewById(R.id.settings_satelite)
					.isSelected()) {
				userPreferences.setProgram(UserPreferences.PROGRAM_SAT);
			} else {
				userPreferences.setProgram(UserPreferences.PROGRAM_IPTV);
			}

			userPreferences.setSubscribed(settingsScreen
					.findViewById(R.id.settings_subscriber).isSelected());

			// Changed preferences are uploaded. Only a language or program change then resets data
			// and finishes the activity; a change only to the subscription uploads but leaves the
			// fragment open. Unchanged preferences just close the fragment through the host.
			if (userPreferences.checkIfPreferencesChanged()) {
				Runnable successRunnable = new Runnable() {
					@Override
					public void run() {
						if (userPreferences.didLanguageChanged()
								|| userPreferences.didProgramChanged()) {

							oteTvApplication.resetData();
							oteTvApplication
									.changeLanguage(getActivity());
							// The result code reaches whatever started this activity once it
							// finishes.
							getActivity().setResult(InitialActivity.ACTIVITY_RESULT_SHOW_AGAIN);
							getActivity().finish();
						}
					}
				};
				OteTvApplication.getInstance().uploadUserPreferences(
						getActivity(), successRunnable);
			} else if (settignsMoreActions != null) {
				settignsMoreActions.closeFragment();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_settings: // === SETTINGS ===
			handleSettingsScreen();
			break;

		case R.id.reminder_row_delete:
			Alarm alarm = (Alarm) v.getTag();
			if (alarm != null) {
				removeAlarm(alarm);
			}
			break;

		case R.id.settings_more_close:
			if (settignsMoreActions != null) {
				// Close first steps back from a detail view to its list, and closes the fragment
				// only from a list or other screen. Even the step back needs the host callbacks to
				// be set.
				if (choice == R.id.settings_suggestions_more_info) {
					showSuggestion(null);
				} else if (choice == R.id.settings_updates_more_info) {
					showOffer(null);
				} else {
					settignsMoreActions.closeFragment();
				}
			}
			break;
			
		// Selecting one option clears its partner, so each pair acts as a radio group. Nothing is
		// saved until save_settings.
		case R.id.settings_el:
		case R.id.settings_en:
		case R.id.settings_satelite:
		case R.id.settings_iptv:
			View contentView = getView();
			if (contentView != null) {
				v.setSelected(true);
				int id = v.getId();
				if (id == R.id.settings_el || id == R.id.settings_en) {
					if (id == R.id.settings_el) {
						contentView.findViewById(R.id.settings_en).setSelected(
								false);
					} else {
						contentView.findViewById(R.id.settings_el).setSelected(
								false);
					}
				} else {
					if (id == R.id.settings_satelite) {
						contentView.findViewById(R.id.settings_iptv)
								.setSelected(false);
					} else {
						contentView.findViewById(R.id.settings_satelite)
								.setSelected(false);
					}
				}
			}
			break;
		
		// Only the view state changes here; the value is saved by handleSettingsScreen.
		case R.id.settings_subscriber:
			v.setSelected(!v.isSelected());
			break;
		
		case R.id.settings_show_guide:
			v.setSelected(!v.isSelected());
			OteTvApplication.getInstance().getModel().getUserPreferences().setShowStartupGuide(getActivity(), v.isSelected());
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// base on type, call the correct method
		Object tag = view.getTag();
		// Rows without a tag, or with a tag of any other type, are ignored.
		if (tag != null) {
			if (tag instanceof Offer) {
				showOffer((Offer) tag);
			} else if (tag instanceof Suggestion) {
				showSuggestion((Suggestion) tag);
			} else if (tag instanceof Channel) {
				// The favourite state is kept on the row's favorites_item text view, not on the
				// row itself.
				TextView textView = (TextView) view
						.findViewById(R.id.favorites_item);
				addRemoveChannelFavorite((Channel) tag, textView);
			} else if (tag instanceof Alarm) {
				if (settignsMoreActions != null) {
					// Builds a Program holding only the alarm's program id and its channel looked
					// up from the model, then hands it to the host.
					Alarm alarm = (Alarm) tag;
					Channel channel = OteTvApplication.getInstance().getModel()
							.getChannelById(alarm.getChannelId());
					Program program = new Program(alarm.getProgramId());
					program.setChannel(channel);
					settignsMoreActions.showProgram(program);
				}
			}
		}
	}

	/**
	 * Clearing the model's suggestions or offers makes the load method take the fetch path;
	 * reminders are reloaded directly. Any other choice, including favourites and the open detail
	 * views, does nothing.
	 */
	public void refresh() {
		DebugHelper.d("refresh SettingsMoreFragment , choice : " + choice);
		OteTvModel model = OteTvApplication.getInstance().getModel();
		switch (choice) {
		case R.id.settings_suggestions:
			model.setSuggestions(null); // refresh only suggestions
			loadSuggestions();
			break;

		case R.id.settings_reminder:
			loadAlarms();
			break;

		case R.id.settings_updates:
			model.setOffers(null); // refresh only offers
			loadOffers();
			break;

		}
	}

	/**
	 * Also runs after loads started by refresh, so it fires on every later reload of suggestions
	 * or offers.
	 */
	public void setAfterLoadRunnable(Runnable r) {
		this.afterLoadRunnable = r;
	}

	public void setSettignsMoreActions(
			SettignsMoreActions settignsMoreActions) {
		this.settignsMoreActions = settignsMoreActions;
	}

	/**
	 * Implemented by the host to show a program chosen from a reminder and to close this fragment.
	 */
	public interface SettignsMoreActions {
		public void showProgram(Program program);

		public void closeFragment();
	}

}
