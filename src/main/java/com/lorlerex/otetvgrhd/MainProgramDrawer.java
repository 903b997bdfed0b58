/*
 * Lays out a TV programme grid. A header row holds one cell per hour, starting at 06:00. Each
 * channel gets a row of programme cells, placed by their start time relative to 6 AM. A "now" line
 * marks the current time. One hour is screenWidth times HOUR_CELL_WIDTH_FACTOR pixels wide.
 * drawProgram shows a non-cancelable loading dialog and then builds one channel row per handler
 * callback, tracking the rightmost cell edge in lastProgramOffset. When all rows are built, it
 * appends a closing gap to every row, dismisses the dialog and runs the finish callback.
 * setProgramHours must be called before createDayHours, or the header gets no hour cells.
 */
package com.lorlerex.otetvgrhd;

import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.model.DayProgramItem;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainProgramDrawer {

	/**
	 * One hour takes 22.5% of the screen width. For example, a 1080 px screen gives 243 px per
	 * hour.
	 */
	public static final float HOUR_CELL_WIDTH_FACTOR = 0.225f;
	/**
	 * The edge gap as a fraction of an hour cell: 243 * 0.35 = 85.05, truncated to 85 px on a 1080
	 * px screen.
	 */
	public static final float PROGRAM_GAP_SIZE = 0.35f;

	/**
	 * Delay in milliseconds between drawing one channel row and the next.
	 */
	public static final int			 HANLDER_NEXTCALL=5;
	private int                                    screenWidth;
	private int                                    programHours;

	/**
	 * Index of the next DayProgramItem to draw; drawProgram resets it to 0 and the row runnable
	 * advances it.
	 */
	private int drawingProgramPosition=0;
	private Runnable			drawingRunnable=null;
	private Handler 			drawingHandler=null;
	/**
	 * Largest right edge (left margin plus width, in px) of any programme cell drawn since
	 * drawProgram last reset it. The closing gap of every row is placed here.
	 */
	int lastProgramOffset =0;

	private View.OnClickListener clickListener;
	private DialogFragment drawingLoadingDialogFragment;

	/**
	 * @param screenWidth
	 * @param clickListener
	 */
	public MainProgramDrawer(int screenWidth, View.OnClickListener clickListener){
		this.screenWidth = screenWidth;
		this.clickListener = clickListener;
	}

	public void destroy(){
		cancelDrawing();
	}

	/**
	 * Create Day Hours (Program hours)
	 * @param wrapper
	 */
	public void createDayHours( final ViewGroup wrapper, LayoutInflater inflater) {
		wrapper.removeAllViews();

		int cellWidth = (int)(MainProgramDrawer.HOUR_CELL_WIDTH_FACTOR*(float)screenWidth);
		// Gaps at both ends line the hour cells up with the programme rows, which also begin one
		// gap width in.
		addProgramGap(wrapper, inflater);

		// Hours run from 6 up to 5 + programHours, and values of 24 or more wrap past midnight.
		// For example, programHours 24 labels 06:00 through 05:00.
		for (int i = 6; i < programHours + 6; i++) {
			TextView textView = (TextView) inflater.inflate(R.layout.main_program_hour_item, wrapper, false);
			String text = "";
			// Zero-pad single-digit hours, including the ones after midnight
			if (i < 10 || (i > 23 && i < 34) ) {
				text += "0";
			}
			// Continuing the wrap, i = 25 yields "0" + "1" + ":00" = "01:00".
			if (i >= 24) {
				text += (i - 24);
			} else {
				text += i;
			}
			text += ":00";
			textView.setText(text);

			// alter width
			textView.getLayoutParams().width = cellWidth;
			wrapper.addView(textView);
		}

		addProgramGap(wrapper, inflater);
	}



	public int getProgramGapWidth() {
		return (int)(HOUR_CELL_WIDTH_FACTOR * screenWidth * PROGRAM_GAP_SIZE);
	}

	public int getCellWidth() {
		return (int)(HOUR_CELL_WIDTH_FACTOR * screenWidth);
	}

	/**
	 * Header gap: an inflated hour cell with no text, sized to the gap width at full height.
	 * Returns that width.
	 */
	private int addProgramGap(ViewGroup wrapper, LayoutInflater inflater) {
		int offsetProgram;
		offsetProgram = (int)(HOUR_CELL_WIDTH_FACTOR * screenWidth * PROGRAM_GAP_SIZE);
		TextView textView = (TextView) inflater.inflate(R.layout.main_program_hour_item, wrapper, false);
		 
		ViewGroup.LayoutParams lpGap = new ViewGroup.LayoutParams(offsetProgram, ViewGroup.LayoutParams.MATCH_PARENT);
		textView.setLayoutParams(lpGap);
		wrapper.addView(textView);
		return offsetProgram;
	}

	/**
	 * Row gap: a gray View placed at the given left margin. It is added first so that
	 * getLayoutParams returns the FrameLayout.LayoutParams generated by addView, which are then
	 * changed in place.
	 */
	private int addProgramGap(FrameLayout wrapper,int offset ) {
		int offsetProgram;
		offsetProgram = (int)(HOUR_CELL_WIDTH_FACTOR * screenWidth * PROGRAM_GAP_SIZE);

		View view = new View(wrapper.getContext());
		view.setBackgroundColor(Color.GRAY);
		wrapper.addView(view);
		FrameLayout.LayoutParams lpGap = (FrameLayout.LayoutParams) view.getLayoutParams();
		lpGap.leftMargin = offset;
		lpGap.width = offsetProgram;
		return offsetProgram;
	}

	/**
	 * Update now line position
	 * @param line
	 * @param lineHours
	 * @param timesRange
	 */
	public void updateNowLine ( final View line, final View lineHours,  final int[] timesRange) {
		// update now line
		int now = (int) (System.currentTimeMillis() / 1000);

		// Times are epoch seconds, with timesRange[0] as the grid start and timesRange[1] as its
		// end. Both bounds are exclusive.
		if (timesRange[0] < now && now < timesRange[1]) {
			int offsetProgram = getProgramGapWidth();

			line.setVisibility (View.VISIBLE);
			lineHours.setVisibility (View.VISIBLE);

			float pixelPerMin = (float) screenWidth * HOUR_CELL_WIDTH_FACTOR / 60f;

			// Minutes are truncated, so the line moves in whole-minute steps.
			int minsFromStart = (int) ((now - timesRange[0]) / 60f);
			
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) line.getLayoutParams();
			// Centres the line on the current minute. On a 1080 px screen (4.05 px/min), 90
			// minutes in gives 364.5 - width/2 + 85. Note that width/2 is integer division.
			lp.leftMargin = (int) ((float) minsFromStart * pixelPerMin - line.getWidth() / 2) + offsetProgram;

			FrameLayout.LayoutParams lphour = (FrameLayout.LayoutParams) lineHours.getLayoutParams();
			lphour.leftMargin = (int) ((float) minsFromStart * pixelPerMin - lineHours.getWidth() / 2) + offsetProgram;
			// Setting the changed parameters lays the lines out again at their new place.
			line.setLayoutParams(lp);
			lineHours.setLayoutParams(lphour);

		} else {
			line.setVisibility (View.INVISIBLE);
			lineHours.setVisibility (View.INVISIBLE);
		}
	}

	/**
	 * Short form: abbreviated day name, with the epoch stored as a tag.
	 */
	public static void updateSelectDayButton(TextView button, int timeEpoch, Locale locale) {
		updateSelectDayButton(button, timeEpoch, locale, false, true);
	}
	/**
	 * Update select day button text with the day of the given time
	 *  @param button
	 * @param timeEpoch
	 * @param locale
	 */
	public static long updateSelectDayButton(TextView button, long timeEpoch, Locale locale, boolean useFullDay, boolean addTag) {
				// add day/month to scrollview header buttons
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(timeEpoch*1000);
				// Times before 06:00 belong to the previous programme day. Subtracting 6 hours
				// makes 02:00 Tuesday format as Monday, and the shifted epoch is what gets tagged
				// and returned.
				if (calendar.get(Calendar.HOUR_OF_DAY) < 6) {
					timeEpoch -= 6*60*60; //remove 6 hours
				}
				Date timeStartDate = new Date(timeEpoch*1000);
				String pattern  = useFullDay ? "EEEE d/M" : "E d/M";
				SimpleDateFormat dtgFormat = new SimpleDateFormat(pattern, locale);
				button.setText(dtgFormat.format(timeStartDate)); 
				if (addTag) {
					// Stored as int seconds under R.id.date_epoch.
					button.setTag(R.id.date_epoch, (int)timeEpoch);					
				}
				return timeEpoch;
	}

	/**
	 * ScrollTo now position if inside current range
	 *  @param timesRange
	 * @param nowNextButton 
	 * @param scrollView
	 */
	public boolean scrollToNow (final int[] timesRange, View nowNextButton, HorizontalScrollView scrollView) {
		// The now/next button is shown either way. The method returns false, without scrolling,
		// when now lies outside the range.
		boolean scrolled =true;
		int now = (int) (System.currentTimeMillis() / 1000);
		if(nowNextButton!=null)
			nowNextButton.setVisibility(View.VISIBLE);

		if (timesRange[0] < now && timesRange[1] > now) {
			scrollToTime ( timesRange, now ,scrollView);
		} else {
			scrolled = false;
		}
		return scrolled;
	}
	
	/**
	 *  ScrollTo to specific time
	 * @param timesRange
	 * @param time
	 * @param scrollView
	 */
	public void scrollToTime ( final int[] timesRange, final int time , HorizontalScrollView scrollView) {
		float pixelPerMin = (float) screenWidth * HOUR_CELL_WIDTH_FACTOR / 60f;
		int minsFromStart = (int) ((time - timesRange[0]) / 60f);
		// Puts the time 40% of the screen width from the left edge. For example, on a 1080 px
		// screen 120 minutes in scrolls to 486 - 432 = 54. The gap offset is not added here.
		scrollView.smoothScrollTo((int) ((float) minsFromStart * pixelPerMin - (float) screenWidth * 0.4f), 0);
	}

	/**
	 * Removes the pending row runnable, which stops the self-reposting chain, and dismisses the
	 * loading dialog if one was shown.
	 */
	public void cancelDrawing(){
		if(drawingRunnable != null && drawingHandler != null) {
			drawingHandler.removeCallbacks(drawingRunnable);
		}
		if(drawingLoadingDialogFragment!=null){
			drawingLoadingDialogFragment.dismiss();
		}
	}

	/**
	 * Fill in program row, channel by channel
	 *  @param wrapper
	 * @param dayProgramItems
	 * @param inflater
	 * @param locale
	 * @param finishCallback
	 */
	public void drawProgram (	FragmentActivity fragmentActivity,
										final ViewGroup wrapper,
										final ArrayList<DayProgramItem> dayProgramItems,
										final LayoutInflater inflater,
										final Locale locale,
										Handler handler,
										final Runnable finishCallback) {

		// Stops any earlier run first, so two runnables never interleave their updates to
		// drawingProgramPosition and lastProgramOffset.
		cancelDrawing();
		drawingLoadingDialogFragment = CustomDialogFragment.showLoadingDialog(fragmentActivity, fragmentActivity.getString(R.string.please_wait_creating_program), null);
		drawingLoadingDialogFragment.setCancelable(false);

		wrapper.removeAllViews();
		lastProgramOffset =0;

		DebugHelper.d("------->drawProgram ");
		// post all UI creations
		if( drawingHandler==null )		
			drawingHandler = handler;
		// Only the first handler passed in is kept, because drawingHandler is set only while null.
		// Restarting at position 0 redraws every channel row.
		drawingProgramPosition =0 ;
		 drawingRunnable = addProgramRowRunnable(wrapper, dayProgramItems,inflater,locale,finishCallback);
		if(drawingRunnable!=null)
			drawingHandler.postDelayed(drawingRunnable, 5);
		}


	/**
	 * Final gap needs to added at the last FrameLayout of each row
	 * @param wrapper
	 */
	private void  addFinalGapToPrograms (final ViewGroup wrapper){
		// The wrapper holds one child per drawn row. Each row's main_program_prog_row gets a gap
		// at lastProgramOffset, so every row ends at the widest row's edge.
		int programRowChildren = wrapper.getChildCount();

		for (int i = 0; i < programRowChildren; i++) {
			ViewGroup lineWrapper = (ViewGroup)wrapper.getChildAt(i).findViewById(R.id.main_program_prog_row);
			addProgramGap( (FrameLayout)lineWrapper, lastProgramOffset);
		}

	}

	/**
	 * Add one program row (DayProgramItem)
	 * If not finished schedule itself again, else calls finishCallback
	 * @param wrapper
	 * @param dayProgramItems
	 * @param inflater
	 * @param locale
	 * @param finishCallback
	 * @return
	 */
	private Runnable addProgramRowRunnable(
			final ViewGroup wrapper,
			final ArrayList<DayProgramItem> dayProgramItems,
			final LayoutInflater inflater,
			final Locale locale,
			final Runnable finishCallback) {
		return new Runnable() {
			@Override
			public void run() {
				// Also taken at once when the list is empty: no gaps are added, then the dialog is
				// dismissed and the callback runs.
				if(drawingProgramPosition>=dayProgramItems.size()){
					// finished
					 addFinalGapToPrograms(wrapper);
					if(drawingLoadingDialogFragment!=null)
						drawingLoadingDialogFragment.dismissAllowingStateLoss();
					finishCallback.run();
					return;
				}

				DayProgramItem dpi = dayProgramItems.get(drawingProgramPosition);
				DebugHelper.d("Add programRow :(pos= "+drawingProgramPosition+") , channel " + dpi.getChannel().getTitle() );
				ArrayList<Program> programs = dpi.getPrograms();
				if(programs!=null) {
					DebugHelper.d("programRow Programs : " + programs.size());
				}
				ViewGroup row =(ViewGroup) inflateProgramRow(wrapper, inflater);
				wrapper.addView(row);
				// The row is attached to the wrapper before it is filled.
				updateProgramRow( (ViewGroup)row.findViewById(R.id.main_program_prog_row), dpi, inflater, locale);
				drawingProgramPosition++;
				// Re-posts through the drawingRunnable field, so removing that runnable in
				// cancelDrawing breaks the chain.
				drawingHandler.postDelayed(drawingRunnable, HANLDER_NEXTCALL);
			}
		};
	}

	public View inflateProgramRow(ViewGroup wrapper, LayoutInflater inflater) {
		return inflater.inflate(R.layout.main_program_prog_row, wrapper, false);
	}

	public void updateProgramRow(
			ViewGroup lineWrapper,
			DayProgramItem dayProgramItem, LayoutInflater inflater,
			Locale locale
	) {
		final ArrayList<Program> programs = dayProgramItem.getPrograms();
		// getPrograms() must not return null here. An empty list clears the row entirely.
		if (programs.size() > 0) {

			// we need to offset the program times as they might start e.g. at 00:00 but need to be start at 06:00 as all rows start at 06:00
			// get 6 o'clock of day
			int epoch6AMOfDay = programs.get(0).getDay6amToEpoch();

			// width per second
			float pixelPerSecond = (float)screenWidth*HOUR_CELL_WIDTH_FACTOR/3600f;

			int programRowChildren = lineWrapper.getChildCount();


			// programRowChildren is counted before the gap is added. Existing children from index
			// 2 onward are reused as programme cells, and any left over are hidden afterward.
			int loopCounter=2; // 0= gap , 1 night separator
			int offset = addProgramGap( (FrameLayout)lineWrapper, 0);
			for (Program p : dayProgramItem.getPrograms()) {
				LinearLayout programLayout ;
				if(loopCounter<programRowChildren) {
					programLayout = (LinearLayout) lineWrapper.getChildAt(loopCounter);
					programLayout.setVisibility(View.VISIBLE);
				}else{
					programLayout = (LinearLayout) inflater.inflate(R.layout.main_program_prog_item, lineWrapper, false);
					lineWrapper.addView(programLayout);
				}
				loopCounter++;

				TextView titleTextView = (TextView)programLayout.findViewById(R.id.row_channel_title);
				TextView detailsTextView = (TextView)programLayout.findViewById(R.id.row_channel_details);
				Utils.updateOrHideTextView(titleTextView, p.getTitle());
				String genreTitle = p.getGenre();
				String detailsStr = Program.getTimeFormatted(p.getStart(), locale);
				if(genreTitle!=null){
					detailsStr +=", "+genreTitle;
				}
				Utils.updateOrHideTextView(detailsTextView, detailsStr);


				float seconds = p.getEnd()-p.getStart();
				float secondsFromStart = p.getStart()-epoch6AMOfDay;

				// Example on a 1080 px screen (0.0675 px/s): a programme from 20:00 to 21:00
				// starts 50400 s after 6 AM. That gives a left margin of 3402 + 85 = 3487 and a
				// width of 243.
				int cellWidth = (int)(seconds*pixelPerSecond);

				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) programLayout.getLayoutParams();
				lp.leftMargin = (int)(secondsFromStart*pixelPerSecond)+offset;
				lp.width = cellWidth;
				// Keeps the rightmost edge seen across all rows for addFinalGapToPrograms.
				if(lp.leftMargin+cellWidth>lastProgramOffset)
					lastProgramOffset  = lp.leftMargin+cellWidth;

				// The selected state marks the currently airing programme. The Program tag lets
				// the shared click listener identify which cell was tapped.
				programLayout.setSelected( p.isNowProgram() );
				programLayout.setTag( p );
				programLayout.setOnClickListener(clickListener);
			}

			// Hides reused cells beyond this channel's programme count.
			for (int i = loopCounter; i < programRowChildren; i++) {
				lineWrapper.getChildAt(i).setVisibility(View.GONE);
			}

			lineWrapper.setTag(dayProgramItem);
		} else { // handle the case when no program returned for that day/channel
			lineWrapper.removeAllViews();
		}
	}

	/**
	 * Number of hour columns createDayHours draws, starting at 06:00.
	 */
	public void setProgramHours(int programHours) {
		this.programHours = programHours;
	}

	public int getProgramHours() {
		return programHours;
	}
}
