/*
 * Shows a TV guide for one day: a strip of genre tabs, a column of channel icons, and a grid of
 * program rows under an hour ruler, plus a now/next panel that can be shown over it. The selected
 * day is kept as an epoch in seconds, stored as an Integer tag under R.id.date_epoch on the
 * select-day button; day paging, channel clicks and refresh all read it back from there. A day
 * load asks the application for programs, groups them into one DayProgramItem per channel, has
 * MainProgramDrawer draw the rows, and then restores the genre filter and scroll position captured
 * before the load. The volatile loadingProgramFlag allows only one day load at a time.
 */
package com.lorlerex.otetvgrhd.fragments;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.MainProgramDrawer;
import com.lorlerex.otetvgrhd.MainProgramScrollController;
import com.lorlerex.otetvgrhd.OteTvActivity;
import com.lorlerex.otetvgrhd.OteTvApplication;
import com.lorlerex.otetvgrhd.OteTvModel;
import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.DayProgramItem;
import com.lorlerex.otetvgrhd.model.Genre;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.widget.MainProgramChannelAdapter;
import com.lorlerex.otetvgrhd.widget.MainProgramHorizontalScrollView;
import com.lorlerex.otetvgrhd.widget.MainProgramListView;
import com.lorlerex.otetvgrhd.widget.MainProgramScrollView;
import com.lorlerex.otetvgrhd.widget.NowAdapter;

import java.util.ArrayList;
import java.util.Calendar;

public class MainProgramFragment extends Fragment implements View.OnClickListener {
	/**
	 * Built in onCreate from the screen width, so onCreateView, which reads its cell width,
	 * depends on onCreate having run first; nulled in onDestroy.
	 */
	private MainProgramDrawer programDrawer;
	/**
	 * Host callbacks, set through setMainProgramActions; every use checks it for null, so clicks
	 * that need it do nothing until it is set.
	 */
	private MainProgramActions mainProgramActions;
	private MainProgramChannelAdapter channelAdapter;
	private NowAdapter nowNextAdapter;
	private Handler handler;
	private MainProgramScrollController scrollController;
	private CategoriesClickListener categoriesClickListener;
	/**
	 * Last non-empty program list passed to the success callback of a day load; scrollToNow parses
	 * it again to rebuild the time range.
	 */
	private ArrayList<Program> dayPrograms;
	/**
	 * One item per model channel, in model channel order, cleared and refilled by each
	 * parseDayPrograms call and handed to drawProgram.
	 */
	private ArrayList<DayProgramItem> dayProgramItems;
	/**
	 * Set when a day request starts; cleared by finishCallback, the failure runnable, the
	 * empty-result branch and onResume. While set, any other loadDayPrograms call returns at once.
	 */
	private volatile boolean loadingProgramFlag=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int screenWidth;
		Point size = new Point();
		// Display.getSize is missing on older platforms and throws NoSuchMethodError there, so the
		// deprecated getWidth is used as a fallback.
		try {
			display.getSize(size);
			screenWidth = size.x;
		}
		catch (NoSuchMethodError e) {
			screenWidth = display.getWidth();
		}
		programDrawer = new MainProgramDrawer(screenWidth, this);
		handler = new Handler();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View returnView = inflater.inflate(R.layout.main_program, container, false);
		OteTvApplication oteTvApplication = OteTvApplication.getInstance();
		OteTvModel oteTvModel = oteTvApplication.getModel();
		// Categories must be built before anything that reads categoriesClickListener, because
		// createChannelCategories is what creates it.
		ArrayList<Genre> channelGenres = oteTvModel.getGenres();
		LinearLayout categoriesLayout = (LinearLayout) returnView.findViewById(R.id.categories_layout);
		createChannelCategories(channelGenres, categoriesLayout, inflater);

		ArrayList<Channel> channels = oteTvModel.getChannels();
		ListView channelsIconsList = (ListView) returnView.findViewById(R.id.main_program_channels_list);
		channelAdapter = new MainProgramChannelAdapter(getActivity(), channels, this);
		channelsIconsList.setAdapter(channelAdapter);
		channelAdapter.setChannels(channels);

		// Must run before any day load, which reads scrollController for the top visible
		// positions.
		initializeScrollController(returnView);

		nowNextAdapter = new NowAdapter(getActivity(), this);
		ListView nowListView = (ListView) returnView.findViewById(R.id.main_program_now_list);
		nowListView.setAdapter(nowNextAdapter);
		setupListeners(returnView);
		MainProgramHorizontalScrollView horizontal = (MainProgramHorizontalScrollView) returnView.findViewById(R.id.day_program_horizontal);
		// Gives the grid's scroll view the same cell width the drawer uses for the hour cells.
		horizontal.setCellWidth(programDrawer.getCellWidth());
		return returnView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((OteTvActivity) getActivity()).checkForWrongInitialization();
		// Starts on the current time in epoch seconds; loadDayPrograms(int) passes scrollToEnd as
		// false, so the view starts near the beginning of the day.
		int nowEpoch = (int) (System.currentTimeMillis() / 1000);
		loadDayPrograms(nowEpoch);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Adapter and scroll controller are destroyed unconditionally. Only the drawer is
		// null-checked and wrapped in a try, and it is nulled so a late success callback skips
		// drawing.
		channelAdapter.destroy();
		scrollController.destroy();
		try {
			if (programDrawer != null) {
				programDrawer.destroy();
				programDrawer = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the flag so that a load whose callbacks never arrived while paused does not block
		// every later load.
		loadingProgramFlag=false;
	}

	private void setupListeners(View contentView) {
		TextView selectDay = (TextView) contentView.findViewById(R.id.main_program_select_day);
		selectDay.setOnClickListener(this);
		contentView.findViewById(R.id.main_program_nownext).setOnClickListener(this);
		contentView.findViewById(R.id.nownext_close_button).setOnClickListener(this);
	}

	/**
	 * Pages one day back (prev true) or forward from the epoch stored on the select-day button.
	 * The step is kept only if it stays inside the model's loaded range, and a backward step also
	 * scrolls to the end of the day.
	 */
	public void loadDayPrograms(boolean prev) {
		View contentView = getView();
		if (contentView != null) {
			// Paging hides the now/next panel so the day grid is visible again.
			contentView.findViewById(R.id.main_program_nownext_group).setVisibility(View.GONE);
			TextView selectDateTextView = (TextView) contentView.findViewById(R.id.main_program_select_day);
			Object tag = selectDateTextView.getTag(R.id.date_epoch);
			if (tag != null && tag instanceof Integer) {
				Integer tagInt = (Integer) tag;
				long oldEpoch = tagInt.intValue();

				// The stored epoch is re-rendered on the button, and the epoch returned by that
				// call is used from here on.
				oldEpoch = (int) MainProgramDrawer.updateSelectDayButton(selectDateTextView, oldEpoch, getResources().getConfiguration().locale,
					true, true);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(oldEpoch * 1000);
				// Only the hour is moved to 22; minutes and seconds stay. For example, an epoch at
				// 10:15 on some day becomes 22:15 on the day before when prev is true, or 22:15 on
				// the day after when prev is false.
				calendar.set(Calendar.HOUR_OF_DAY, 22);
				calendar.add(Calendar.DAY_OF_YEAR, prev ? -1 : 1);
				long epochToGo = calendar.getTimeInMillis() / 1000;
				OteTvModel model = OteTvApplication.getInstance().getModel();
				int s = model.getProgramSince();
				int u = model.getProgramUntil();
				DebugHelper.d("----> OldEpoch : " + oldEpoch + " epochToGo :" + epochToGo + "     -- prev : " + prev + " s=" + s + " u="
					+ u + " AGAIN:" + (epochToGo >= s && epochToGo <= u));
				// The target must lie within the inclusive range [getProgramSince,
				// getProgramUntil]; outside it nothing loads and the button keeps its re-rendered
				// value.
				if (!(epochToGo >= s && epochToGo <= u)) {
					return;
				}
				// prev is passed as scrollToEnd, so going back lands at the late end of the
				// earlier day.
				loadDayPrograms(epochToGo, prev);
			}
		}
	}

	public void loadDayPrograms(int timeEpoch) {
		loadDayPrograms(timeEpoch, false);
	}

	/**
	 * Asks the application for the programs of the day containing timeEpoch and redraws the grid
	 * when they arrive. scrollToEnd chooses whether the hour ruler ends up near the close of the
	 * day.
	 */
	public void loadDayPrograms(final long timeEpoch, final boolean scrollToEnd) {
		// Genre and top scroll positions are captured before the grid is rebuilt so finishCallback
		// can restore them. Both listener and controller must already exist, because they are read
		// before the view check.
		final Genre genreToApply = categoriesClickListener.getSelected();
		final int[] topScrollPositions = scrollController.getTopChannelVisiblePostion();
		final View contentView = getView();
		
		if(loadingProgramFlag){
			DebugHelper.d("Still loading... Can not load other program");
			return;
		}
		if (contentView != null) {
			loadingProgramFlag=true;
			HorizontalScrollView horizontalScrollView = (HorizontalScrollView) contentView.findViewById(R.id.day_program_horizontal);
			// Grid and channel list are reset to their start before the request, so a slow
			// response does not leave the old day half-scrolled.
			int horizontalPositionToScroll = programDrawer.getProgramGapWidth() * 2;
			horizontalScrollView.scrollTo(horizontalPositionToScroll, 0);
			ListView channelsList = (ListView) contentView.findViewById(R.id.main_program_channels_list);
			channelsList.setSelectionFromTop(0, 0);
			// Filled by getDayProgram before success runs. An empty list is treated as "no program
			// found".
			final ArrayList<Program> programs = new ArrayList<Program>();
			Runnable success = new Runnable() {
				@Override
				public void run() {
					if (programs.size() > 0 && programDrawer != null) {
						int programHours = 0;
						final int[] timesRange = new int[2];
						if (programs.size() > 0) {
							dayPrograms = programs;
							programHours = parseDayPrograms(programs, timesRange);
						}
						programDrawer.setProgramHours(programHours);
						DebugHelper.d("Program hours : " + programHours);
						// The hour ruler is rebuilt from programHours, so setProgramHours must
						// come first.
						programDrawer.createDayHours((ViewGroup) contentView.findViewById(R.id.hour_wrapper), getLayoutInflater(null));

						MainProgramDrawer.updateSelectDayButton((TextView) contentView.findViewById(R.id.main_program_select_day), timeEpoch,
								getResources().getConfiguration().locale, true, true);
						// Handed to drawProgram and run by it; it clears the loading flag and
						// restores the scroll position and filter.
						Runnable finishCallback = new Runnable() {
							@Override
							public void run() {
								loadingProgramFlag=false;
								DebugHelper.d("** finishCallback scrollToEnd : " + scrollToEnd);
								HorizontalScrollView horizontalScrollView = (HorizontalScrollView) contentView.findViewById(R.id.day_program_horizontal);
								int horizontalPositionToScroll;
								if (scrollToEnd) {
									horizontalPositionToScroll = contentView.findViewById(R.id.main_program_horizontal_wrapper).getWidth()
											- horizontalScrollView.getWidth() - programDrawer.getProgramGapWidth();
									DebugHelper.d("scrollToEnd :: " + horizontalPositionToScroll + "contentW= "
											+ contentView.findViewById(R.id.main_program_horizontal_wrapper).getWidth() + "  - programGapWidth : "
											+ programDrawer.getProgramGapWidth());
									// timesRange[0] is the 6 am start from parseDayPrograms, so
									// adding 23 hours aims the ruler at 5 am of the following day.
									programDrawer.scrollToTime(timesRange, timesRange[0] + 60 * 60 * 23, (HorizontalScrollView) contentView
											.findViewById(R.id.hour_wrapper_scrollview));
								}
								else {
									horizontalPositionToScroll = programDrawer.getProgramGapWidth() * 2;
									horizontalScrollView.scrollTo(horizontalPositionToScroll, 0);
								}
								programDrawer.scrollToNow(timesRange, contentView.findViewById(R.id.main_program_nownext),
										(HorizontalScrollView) contentView.findViewById(R.id.hour_wrapper_scrollview));
								// Reapplies the genre captured before the load, because the click
								// on the first category below resets the filter.
								if (genreToApply != null) {
									categoriesClickListener.selectFilter(genreToApply);
								}
								// Restores the vertical position captured at the start; the
								// channel list was scrolled to the top before the request.
								scrollController.setTopChannelVisiblePostion(topScrollPositions);
							}
						};
						if (dayProgramItems == null) {
							dayProgramItems = new ArrayList<DayProgramItem>();
						}
						// Drawing is skipped when the fragment has already been detached; in that
						// case the loading flag is left as it is.
						if (isAdded()) {
							programDrawer.drawProgram(getActivity(), (LinearLayout) contentView.findViewById(R.id.main_program_horizontal_wrapper),
									dayProgramItems, getLayoutInflater(null), getResources().getConfiguration().locale, new Handler(),
									finishCallback);
							programDrawer.updateNowLine(contentView.findViewById(R.id.main_program_now_line),
									contentView.findViewById(R.id.main_program_hours_now_line), timesRange);
							ViewGroup categoriesViewGroup = (ViewGroup) contentView.findViewById(R.id.categories_layout);
							if (isAdded()) {
								if (categoriesViewGroup.getChildCount() > 0) {
									// Simulates a tap on the first category so the freshly drawn
									// rows get a filter applied straight away.
									categoriesClickListener.onClick(categoriesViewGroup.getChildAt(0));
								}
								DebugHelper.d("loadDayPrograms Drawing  finished");
							}
						}
					}
					else if (isAdded()) { // If user has exited program
											// right now.
						Toast.makeText(getActivity(), getString(R.string.no_program_found), Toast.LENGTH_LONG).show();
						loadingProgramFlag=false;
					}
					
				}

			};
			Runnable failureRunnable=new Runnable() {
				@Override
				public void run() {
					// A failed request only releases the loading flag so that a later load can
					// run.
					loadingProgramFlag=false;
				}
			};
			OteTvApplication.getInstance().getDayProgram(getActivity(), timeEpoch, programs, success,failureRunnable);
		}
	}

	/**
	 * Scrolls the grid to the current time using the last loaded programs. It does nothing before
	 * the first successful load or after an empty one.
	 */
	public void scrollToNow() {
		View contentView = getView();
		if (contentView != null && dayPrograms != null && dayPrograms.size() > 0) {
			int[] timesRange = new int[2];
			// Parsing again also clears and refills dayProgramItems, rebuilding the per-channel
			// groups as a side effect.
			parseDayPrograms(dayPrograms, timesRange);
			programDrawer.scrollToNow(timesRange, contentView.findViewById(R.id.main_program_nownext),
					(HorizontalScrollView) contentView.findViewById(R.id.hour_wrapper_scrollview));
		}
	}

	/**
	 * Swaps the right-hand arrow on the select-day button between its pointing-down and default
	 * drawables.
	 */
	public void turnDayButton(boolean down) {
		View contentView = getView();
		if (contentView != null) {
			TextView button = (TextView) contentView.findViewById(R.id.main_program_select_day);
			Drawable drawableToSet;
			if (down) {
				drawableToSet = getResources().getDrawable(R.drawable.arrow_white_down);
			}
			else {
				drawableToSet = getResources().getDrawable(R.drawable.arrow_white);
			}
			button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableToSet, null);
		}
	}

	/**
	 * Groups programs by channel id into dayProgramItems, in model channel order, and fills
	 * timesRange with [start, end] in epoch seconds. Returns the span in whole hours, rounded up,
	 * or -1 when the model has no channel list; in that case timesRange is left untouched.
	 */
	private int parseDayPrograms(ArrayList<Program> programs, int[] timesRange) {
		ArrayList<Channel> channels = OteTvApplication.getInstance().getModel().getChannels();
		int programHours = -1;
		if (channels != null) {
			int endTime = 0;
			int minTime = 0;
			if (dayProgramItems == null) {
				dayProgramItems = new ArrayList<DayProgramItem>();
			}
			else {
				dayProgramItems.clear();
			}
			for (Channel c : channels) {
				DayProgramItem dayProgramItem = new DayProgramItem(c);
				int channelId = c.getId();
				for (Program p : programs) {
					if (p.getChannelId() == channelId) {
						dayProgramItem.addProgram(p);
						int pedt = (int) p.getEnd();
						if (endTime < pedt) {
							endTime = pedt;
						}
						// The start comes from the 6 am epoch of the first program that matches
						// any channel. When nothing matches, both the start and the end stay 0 and
						// the result is 0 hours.
						if (minTime == 0) {
							minTime = p.getDay6amToEpoch();
						}
						// Each matched program gets a link to its Channel object for later use by
						// the drawn cells.
						p.setChannel(c);
					}
				}
				dayProgramItems.add(dayProgramItem);
			}
			timesRange[0] = minTime;
			timesRange[1] = endTime;
			// Worked example: a start of 21600 and a latest end of 21600 + 20 * 3600 + 60 give
			// ceil(20.0167), which is 21 hours.
			programHours = (int) Math.ceil((endTime - minTime) / 3600.0);
		}
		return programHours;
	}

	/**
	 * Links the channel list, the vertical scroll view, the now list, the hour ruler and the grid
	 * so they scroll together. When the controller signals an edge, it pages to the previous or
	 * next day.
	 */
	private void initializeScrollController(View contentView) {
		scrollController = new MainProgramScrollController((MainProgramListView) contentView.findViewById(R.id.main_program_channels_list),
				(MainProgramScrollView) contentView.findViewById(R.id.main_program_vertical_scrollview),
				(ListView) contentView.findViewById(R.id.main_program_now_list),
				(MainProgramHorizontalScrollView) contentView.findViewById(R.id.hour_wrapper_scrollview),
				(MainProgramHorizontalScrollView) contentView.findViewById(R.id.day_program_horizontal), handler);
		scrollController.setScrollControllerActions(new MainProgramScrollController.MainProgramScrollControllerActions() {
			@Override
			public void loadPreviousDay() {
				loadDayPrograms(true);
			}

			@Override
			public void loadNextDay() {
				loadDayPrograms(false);
			}
		});
	}

	/**
	 * Adds one tab per genre that is not hidden, with the Genre as the tab's tag, and selects the
	 * first visible tab. When the genre list is null no listener is created.
	 */
	private void createChannelCategories(ArrayList<Genre> channelGenres, ViewGroup viewGroup, LayoutInflater inflater) {
		if (channelGenres != null) {
			ArrayList<TextView> textViewsArrayList = new ArrayList<TextView>();
			TextView textView;
			boolean firstTime = true;
			for (Genre cg : channelGenres) {
				if (!cg.isHidden()) {
					textView = (TextView) inflater.inflate(R.layout.categories_bar_textview, viewGroup, false);
					textView.setText(cg.getName());
					textView.setTag(cg);
					viewGroup.addView(textView);
					textViewsArrayList.add(textView);
					if (firstTime) {
						firstTime = false;
						textView.setSelected(true);
					}
				}
			}
			TextView[] textViews = new TextView[textViewsArrayList.size()];
			textViewsArrayList.toArray(textViews);
			categoriesClickListener = new CategoriesClickListener(textViews);
		}
	}

	/**
	 * One genre is applied to all three views at once: the grid rows, the channel icons and the
	 * now/next list.
	 */
	private void applyEpgFilter(Genre g) {
		applyMainProgramFilter(g);
		channelAdapter.applyFilter(g);
		nowNextAdapter.applyFilter(g);
	}

	/**
	 * Shows or hides each grid row according to the DayProgramItem stored on its
	 * R.id.main_program_prog_row view. Rows without that tag are left as they are, and g must not
	 * be null.
	 */
	private void applyMainProgramFilter(Genre g) {
		View contentView = getView();
		if (contentView == null) return;
		LinearLayout wrapper = (LinearLayout) contentView.findViewById(R.id.main_program_horizontal_wrapper);
		int s = wrapper.getChildCount();
		for (int i = 0; i < s; i++) {
			View child = wrapper.getChildAt(i);
			View row = child.findViewById(R.id.main_program_prog_row);
			// -100 selects every channel
			if (g.getId() == Genre.SPECIAL_ALL_ID) {
				child.setVisibility(View.VISIBLE);
			}
			else {
				DayProgramItem dpi = (DayProgramItem) row.getTag();
				if (dpi != null) {
					Genre currentGenre = dpi.getChannel().getGenre();
					// The block below only logs the matching channel and its program count;
					// visibility is decided further down.
					if (currentGenre.equals(g)) {
						Channel channel = dpi.getChannel();
						DebugHelper.d("FILTER Channel  " + channel.getTitle() + " g= " + channel.getGenre().getName());
						ArrayList<Program> programs = dpi.getPrograms();
						if (programs != null) {
							DebugHelper.d("Programs : " + programs.size());
						}
					}
					DebugHelper.d("Child at " + i + " genre : " + currentGenre.getName());
					// -200 selects the favorite channels
					if (g.getId() == Genre.SPECIAL_FAVORITE_ID) {				
						child.setVisibility(dpi.getChannel().isFavorite() ? View.VISIBLE : View.GONE);
					}
					else {
						child.setVisibility(currentGenre.equals(g) ? View.VISIBLE : View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Requests the programs airing now and next into two lists, which the success callback passes
	 * to showNowNext.
	 */
	public void loadNowNext() {
		final ArrayList<Program> nowPrograms = new ArrayList<Program>();
		final ArrayList<Program> nextPrograms = new ArrayList<Program>();
		Runnable success = new Runnable() {
			@Override
			public void run() {
				showNowNext(nowPrograms, nextPrograms);
			}
		};
		OteTvApplication.getInstance().getNowNext(getActivity(), nowPrograms, nextPrograms, success);
	}

	private void showNowNext(ArrayList<Program> nowPrograms, ArrayList<Program> nextPrograms) {
		DebugHelper.d("Got now programs : " + nowPrograms.size());
		final View contentView = getView();
		if (contentView != null) {
			contentView.findViewById(R.id.main_program_nownext_group).setVisibility(View.VISIBLE);
			TextView daySelect = (TextView) contentView.findViewById(R.id.main_program_select_day);
			// All four compound drawables are removed, so the arrow disappears while the panel is
			// open; hideNowNext puts it back.
			daySelect.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// The button shows the current time while the panel is open. Its last argument is
			// false here, unlike the true passed when a day is shown.
			MainProgramDrawer.updateSelectDayButton(daySelect, (int) (System.currentTimeMillis() / 1000),
					getResources().getConfiguration().locale, true, false);
			OteTvModel model = OteTvApplication.getInstance().getModel();
			nowNextAdapter.setPrograms(nowPrograms, nextPrograms, model.getChannels());
			// The now/next list is filtered with the currently selected category so it matches the
			// grid.
			applyEpgFilter(categoriesClickListener.getSelected());
			// Moves the channel list to the top 50 ms later, after the new rows have been set.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					MainProgramListView listView = (MainProgramListView) contentView.findViewById(R.id.main_program_channels_list);
					if (listView != null) {
						listView.setSelection(0);
					}
				}
			}, 50);
		}
	}

	private void hideNowNext() {
		View contentView = getView();
		if (contentView != null) {
			contentView.findViewById(R.id.main_program_nownext_group).setVisibility(View.GONE);
			TextView selectDateTextView = (TextView) contentView.findViewById(R.id.main_program_select_day);
			// Restores the right-hand arrow, then re-renders the button from its stored epoch, so
			// the day shown before the panel opened comes back.
			selectDateTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_white, 0);
			Object tag = selectDateTextView.getTag(R.id.date_epoch);
			if (tag != null && tag instanceof Integer) {
				Integer tagInt = (Integer) tag;
				int oldEpoch = tagInt;
				MainProgramDrawer.updateSelectDayButton(selectDateTextView, oldEpoch, getResources().getConfiguration().locale, true, true);
			}
		}
	}

	/**
	 * Closes the now/next panel when it is visible. Returns true only if it was visible and has
	 * now been hidden.
	 */
	public boolean hideIfNowNextExists() {
		View contentView = getView();
		boolean ret = false;
		if (contentView != null) {
			if (contentView.findViewById(R.id.main_program_nownext_group).getVisibility() == View.VISIBLE) {
				hideNowNext();
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Keeps exactly one category tab selected. A tap selects the tab and applies the Genre stored
	 * in its tag to every list.
	 */
	public class CategoriesClickListener implements View.OnClickListener {
		View[] itemViews;

		public CategoriesClickListener(View[] views) {
			itemViews = views;
			for (View v : views) {
				v.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			selectView(v);
			Genre g = (Genre) v.getTag();
			applyEpgFilter(g);
		}

		protected void selectView(View v) {
			for (View view : itemViews) {
				if (view == v) {
					v.setSelected(true);
				}
				else {
					view.setSelected(false);
				}
			}
		}

		/**
		 * Returns the Genre of the first selected tab, or null when no tab is selected.
		 */
		protected Genre getSelected() {
			for (View v : itemViews) {
				if (v.isSelected()) {
					return (Genre) v.getTag();
				}
			}
			return null;
		}

		/**
		 * Finds the first tab whose Genre equals g and acts as if it had been tapped; when no tab
		 * matches, nothing changes.
		 */
		protected void selectFilter(Genre g) {
			for (View v : itemViews) {
				Genre genre = (Genre) v.getTag();
				if (genre.equals(g)) {
					onClick(v);
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		DebugHelper.d("Click on view : " + v);
		switch (id) {
		case R.id.main_program_select_day:
			View contentView = getView();
			if (contentView != null) {
				// Day selection is ignored while the now/next panel is open.
				if (contentView.findViewById(R.id.main_program_nownext_group).getVisibility() == View.VISIBLE) {
					return;
				}
				if (mainProgramActions != null) {
					TextView selectDateTextView = (TextView) contentView.findViewById(R.id.main_program_select_day);
					Object tag = selectDateTextView.getTag(R.id.date_epoch);
					if (tag != null && tag instanceof Integer) {
						Integer tagInt = (Integer) tag;
						int oldEpoch = tagInt;
						// The host gets the day currently shown, in epoch seconds, taken from the
						// button tag.
						mainProgramActions.selectDayAction(this, oldEpoch);
					}
				}
			}
			break;
		case R.id.main_program_nownext:
			loadNowNext();
			break;
		case R.id.nownext_close_button:
			hideNowNext();
			break;
		// In both now/next rows and grid cells, the tapped view's tag holds the Program to open.
		case R.id.main_program_now_wrapper:
		case R.id.main_program_next_wrapper:
			contentView = getView();
			if (contentView != null) {
				Program program = (Program) v.getTag();
				if (program != null) {
					if (mainProgramActions != null) {
						mainProgramActions.showProgram(program);
					}
				}
			}
			break;
		case R.id.main_program_prog_item:
			Program program = (Program) v.getTag();
			if (program != null) {
				if (mainProgramActions != null) {
					mainProgramActions.showProgram(program);
				}
			}
			break;
		case R.id.main_program_channel_item:
			contentView = getView();
			if (contentView != null) {
				View daysButton = contentView.findViewById(R.id.main_program_select_day);
				// The channel's day program opens for the epoch currently shown. Nothing happens
				// before the first epoch has been stored on the button.
				Integer epochInteger = (Integer) daysButton.getTag(R.id.date_epoch);
				if (epochInteger != null) {
					int timeEpoch = epochInteger;
					Channel channel = (Channel) v.getTag();
					if (channel != null) {
						if (mainProgramActions != null) {
							mainProgramActions.showChannelProgram(channel, timeEpoch);
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the stored epoch of the day shown, or -1 when there is no view, no button or no
	 * stored epoch yet.
	 */
	public int getShowingEpoch() {
		View contentView = getView();
		if (contentView != null) {
			View button = contentView.findViewById(R.id.main_program_select_day);
			if (button != null) {
				Integer epoch = (Integer) button.getTag(R.id.date_epoch);
				if (epoch != null) {
					return epoch;
				}
			}
		}
		return -1;
	}

	/**
	 * Reloads whatever is on screen: the now/next panel when it is visible, otherwise the day
	 * shown, or the current time when no day has been stored.
	 */
	public void refresh() {
		DebugHelper.d("refresh MainProgramFragment");
		View contentView = getView();
		if (contentView != null && contentView.findViewById(R.id.main_program_nownext_group).getVisibility() == View.VISIBLE) {
			loadNowNext();
		}
		else {	
			int epoch = getShowingEpoch();
			if (epoch == -1) {
				epoch = (int) (System.currentTimeMillis() / 1000);
				loadDayPrograms(epoch);
			}
			else {
				loadDayPrograms(epoch);
			}
		}
	}

	public void setMainProgramActions(MainProgramActions mainProgramActions) {
		this.mainProgramActions = mainProgramActions;
	}

	/**
	 * Callbacks the host supplies for opening a program, opening one channel's program for a given
	 * epoch, and choosing a day starting from the current epoch.
	 */
	public interface MainProgramActions {
		void showProgram(Program program);

		void showChannelProgram(Channel channel, int timeEpoch);

		void selectDayAction(MainProgramFragment mainProgramFragment, int oldEpoch);
	}
}
