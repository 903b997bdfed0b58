/*
 * Shows a search form (free text plus channel and genre multi-select spinners), runs paged program
 * searches through the application object and lists the results through GenericSearchAdapter. Form
 * buttons and adapter rows all report to onClick. The search button clears the adapter and asks
 * for offset 0. A load-more row carries the next offset in its tag. Row taps pass the tagged
 * Program or Channel to the host through SearchFragmentActions. Each request fills a SearchResults
 * and then runs a callback, which replaces the list for offset 0 and appends to it for any later
 * page.
 */
package com.lorlerex.otetvgrhd.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlerex.otetvgrhd.OteTvApplication;
import com.lorlerex.otetvgrhd.OteTvModel;
import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.Genre;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.model.SearchResults;
import com.lorlerex.otetvgrhd.utils.CloseGestureDetector;
import com.lorlerex.otetvgrhd.utils.Utils;
import com.lorlerex.widget.CheckboxSpinner;
import com.lorlerex.widget.GenericSearchAdapter;

import java.util.ArrayList;

public class SearchFragment extends Fragment implements View.OnClickListener {

	/**
	 * Built in onCreateView with this fragment as its click listener, so result rows and the
	 * load-more row come back through onClick; it holds every page fetched so far.
	 */
	private GenericSearchAdapter	genericSearchAdapter;

	/**
	 * Stays null until setSearchFragmentActions is called; every use checks for null, so row taps
	 * and close gestures do nothing before then.
	 */
	private SearchFragmentActions	searchFragmentActions;

	private GestureDetector			gestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View returnView = inflater.inflate(R.layout.search_fragment, container, false);
		// Must exist before initialize runs, because initialize attaches it to the results list.
		genericSearchAdapter = new GenericSearchAdapter(getActivity(), this);
		initialize(returnView);
		returnView.findViewById(R.id.search_action).setOnClickListener(this);
		returnView.findViewById(R.id.search_clear).setOnClickListener(this);
		return returnView;
	}

	private void initialize(View contentView) {

		// Prepare Channels and Genres Spinner
		OteTvModel model = OteTvApplication.getInstance().getModel();

		CheckboxSpinner channelSpinner = (CheckboxSpinner) contentView.findViewById(R.id.multispinner_channel);
		// doGenericSearch reads this spinner's checked array with index i + 1 for model channel i,
		// so the array has one more slot than the channel list, ahead of the channels.
		channelSpinner.setItems(model.getChannels(), getString(R.string.channels_all), null);

		CheckboxSpinner genreSpinner = (CheckboxSpinner) contentView.findViewById(R.id.multispinner_genre);
		genreSpinner.setItems(model.getProgramGenres(), getString(R.string.genre_all), null);

		// One listener serves both spinners: ticking a checkbox hides the soft keyboard that the
		// text field may have left open.
		CheckboxSpinner.OnCheckBoxClickListener checkBoxClickListener =  new CheckboxSpinner.OnCheckBoxClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		};
		channelSpinner.setOnCheckBoxClickListener(checkBoxClickListener);
		genreSpinner.setOnCheckBoxClickListener(checkBoxClickListener);

		// Prepare Search Results
		ListView searchResultsListView = (ListView) contentView.findViewById(R.id.search_list);
		searchResultsListView.setAdapter(genericSearchAdapter);

	}

	/*
	 * Gesture listener
	 */
	private void initializeGestureListener(View v) {
		// A detected gesture only asks the host to close the search screen.
		gestureDetector = new GestureDetector(getActivity(), new CloseGestureDetector(true, Utils.getScreenWidth(getActivity())));
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					if (searchFragmentActions != null) {
						searchFragmentActions.closeSearchScreen();
					}
				}
				// Returning false leaves the touch to the view's own handling even when the
				// gesture closed the screen.
				return false;
			}
		};
		v.setOnTouchListener(onTouchListener);
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		switch (id) {
		case R.id.search_action:
			// Hide keyboard
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// Clearing the adapter first makes a new search start from an empty list, not from
			// pages of the previous query.
			if (genericSearchAdapter != null) {
				genericSearchAdapter.reset();
			}
			doGenericSearch(0);
			break;
		// Rows carry the object to open in their tag; a row with no tag, or no host yet, is
		// ignored.
		case R.id.channel_programme_row:
			Program program = (Program) v.getTag();
			if (program != null && searchFragmentActions != null) {
				searchFragmentActions.showProgram(program);
			}
			break;
		case R.id.epg_programme_row_left:
			Channel channel = (Channel) v.getTag();
			if (channel != null && searchFragmentActions != null) {
				searchFragmentActions.showChannelProgram(channel);
			}
			break;
		case R.id.search_loadmore:
			// Hide keyboard
			imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// The tag holds the next offset that the adapter received from
			// SearchResults.getNextOffset; with no tag, nothing is fetched.
			Integer offsetInteger = (Integer) v.getTag();
			if (offsetInteger != null) {
				doGenericSearch(offsetInteger);
			}
			break;
		case R.id.search_clear:
			final View contentView = getView();
			if (contentView != null) {
				// Hide keyboard
				imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				((CheckboxSpinner) contentView.findViewById(R.id.multispinner_channel)).checkFirst();
				((CheckboxSpinner) contentView.findViewById(R.id.multispinner_genre)).checkFirst();
				((TextView) contentView.findViewById(R.id.search_text)).setText("");
				// Empties the list: no programs, no "more" row, next offset 0.
				genericSearchAdapter.setPrograms(null, false, 0);
			}
			break;
		}
	}

	/**
	 * Checks the criteria, turns the spinner ticks into channel and genre filter lists, then
	 * starts an asynchronous fetch of the page at offset. It does nothing if the fragment has no
	 * view.
	 */
	private void doGenericSearch(final int offset) {
		final View contentView = getView();
		if (contentView != null) {

			final Activity activity = getActivity();
			final OteTvApplication oteTvApplication = OteTvApplication.getInstance();
			OteTvModel model = oteTvApplication.getModel();

			String searchText = ((TextView)contentView.findViewById(R.id.search_text)).getText().toString().trim();
			// After trimming, text of one or two characters is rejected with a toast. For example,
			// "ab" stops here, while "" goes on and is judged against the spinners below.
			if (searchText.length() > 0 && searchText.length() < 3) {
				Toast.makeText(activity, getString(R.string.search_error_stringlimit), Toast.LENGTH_LONG).show();
			} else {

				// Prepare Channels Spinner
				CheckboxSpinner channelSpinner = (CheckboxSpinner) contentView.findViewById(R.id.multispinner_channel);
				ArrayList<Channel> channelsArrayList = model.getChannels();
				boolean[] selectedChannels = channelSpinner.getChecked();
				final ArrayList<Channel> selectedChannelsList = new ArrayList<Channel>();
				// When "all" is checked the list stays empty, so an empty list means no channel
				// filter is sent.
				if (!channelSpinner.allChecked()) {
					int s = channelsArrayList.size();
					for (int i = 0; i < s; i++) {
						// Shifted by one: model channel 0 is read from checked[1], channel 1 from
						// checked[2], and so on.
						if (selectedChannels[i + 1]) {
							selectedChannelsList.add(channelsArrayList.get(i));
						}
					}
				}

				// Prepare Genres Spinner
				CheckboxSpinner genreSpinner = (CheckboxSpinner) contentView.findViewById(R.id.multispinner_genre);
				ArrayList<Genre> programGenresArrayList = model.getProgramGenres();
				boolean[] selectedGenres = genreSpinner.getChecked();
				final ArrayList<Genre> selectedGenresList = new ArrayList<Genre>();
				if (!genreSpinner.allChecked()) {
					int s = programGenresArrayList.size();
					for (int i = 0; i < s; i++) {
						if (selectedGenres[i + 1]) {
							selectedGenresList.add(programGenresArrayList.get(i));
						}
					}
				}

				// Empty text with both spinners on "all" would match everything, so it is refused
				// with a toast.
				if (searchText.length() == 0 && genreSpinner.allChecked() && channelSpinner.allChecked()) {
					Toast.makeText(activity, getString(R.string.search_no_criteria), Toast.LENGTH_LONG).show();
				} else {

					// getSearchPrograms fills this object before successRunnable runs, and the
					// runnable reads the programs, the "has more" flag and the next offset from
					// it.
					final SearchResults searchResults = new SearchResults();
					Runnable successRunnable = new Runnable() {
						@Override
						public void run() {
							// The first page replaces the list, scrolls back to the top and warns
							// when nothing matched. Later pages are only appended, keeping the
							// scroll position.
							if (offset == 0) {
								genericSearchAdapter.setPrograms(searchResults.getPrograms(), searchResults.hasMore(), searchResults.getNextOffset());
								((ListView) contentView.findViewById(R.id.search_list)).setSelection(0);
								if (searchResults.getPrograms().size() == 0) {
									Toast.makeText(getActivity(), getString(R.string.search_no_results), Toast.LENGTH_LONG).show();
								}
							} else {
								genericSearchAdapter.appendPrograms(searchResults.getPrograms(), searchResults.hasMore(), searchResults.getNextOffset());
							}
						}
					};

					oteTvApplication.getSearchPrograms(getActivity(), successRunnable, searchResults, searchText, selectedChannelsList, selectedGenresList, offset);
				}
			}
		}
	}

	public void setSearchFragmentActions(SearchFragmentActions searchFragmentActions) {
		this.searchFragmentActions = searchFragmentActions;
	}

	public interface SearchFragmentActions {

		public void showChannelProgram(Channel channel);

		public void showProgram(Program program);

		public void closeSearchScreen();
	}

}
