package com.lorlerex.otetvgrhd;

import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lorlerex.otetvgrhd.widget.MainProgramHorizontalScrollView;
import com.lorlerex.otetvgrhd.widget.MainProgramListView;
import com.lorlerex.otetvgrhd.widget.MainProgramScrollView;

/**
 * Keeps the channel list, the now/next list, the vertical programme scroll and both horizontal
 * scrolls in step.
 */
public class MainProgramScrollController implements AbsListView.OnScrollListener {

	MainProgramListView channelsListView;
	ListView nowNextListView;

	MainProgramHorizontalScrollView hoursHorizontalScrollView	;
	MainProgramHorizontalScrollView programHorizontalScrollView;
	MainProgramScrollView programVerticalScrollView;
	/**
	 * The list the user is touch-scrolling. Only it drives syncing, so onScroll from programmatic
	 * scrolls of the other list is ignored.
	 */
	View scrollingView = null;
	volatile int lastVerticalScrollTop=0;
	volatile int onVerticalScrollRunnableExecuteTime =0;

	int rowHeight;
	private MainProgramScrollControllerActions scrollControllerActions;
	private Handler handler;
	Runnable onVerticalScrollRunnable = new Runnable() {
		@Override
		public void run() {
			DebugHelper.d("CALL FROM onVerticalScrollRunnable <<<<<<");
			onVerticalScroll ( lastVerticalScrollTop, true);
		}
	};

	public MainProgramScrollController(MainProgramListView channelsListView,
									   MainProgramScrollView programVerticalScrollView,
									   ListView nowNextListView,
									   MainProgramHorizontalScrollView hoursHorizontalScrollView,
									   MainProgramHorizontalScrollView programHorizontalScrollView,
									   Handler handler){
		this.channelsListView = channelsListView;
		this.nowNextListView= nowNextListView;
		this.hoursHorizontalScrollView= hoursHorizontalScrollView;
		this.programHorizontalScrollView= programHorizontalScrollView;
		this.programVerticalScrollView= programVerticalScrollView;
		channelsListView.setOnScrollListener(this);
		nowNextListView.setOnScrollListener(this);
		programVerticalScrollView.setScrollController(this);
		hoursHorizontalScrollView.setScrollController(this);
		programHorizontalScrollView.setScrollController(this);
		programHorizontalScrollView.setCheckForHorizontalScroll(true);
		this.handler =handler;
	}

	/**
	 * The hour header and the programme grid always share the same horizontal offset.
	 */
	public void horizontalScroll(int left) {
		hoursHorizontalScrollView.scrollTo(left, hoursHorizontalScrollView.getScrollY());
		programHorizontalScrollView.scrollTo(left, programHorizontalScrollView.getScrollY());
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Only the list that claimed scrolling may release it.
				if ( absListView== scrollingView )
					scrollingView = null;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				// Only a touch scroll claims the lead. Flinging keeps the same lead until idle.
				scrollingView = absListView;
				break;
		}
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// if the list that triggers the onScroll listener is not
		// the currently scrolling AbsListView then bail on it
		if (scrollingView == null || absListView != scrollingView)
			return;

		// getTop is zero or negative when the first row is partly scrolled off.
		int top = 0;
		int childCount = absListView.getChildCount();
		if (childCount > 0)
			top = absListView.getChildAt(0).getTop();


		// if the scrollingAbsListView is the first list then
		// sync all the remaining AbsListViews with the scroll position
		if (scrollingView == channelsListView )
		{
			smoothScrollToTarget(nowNextListView, firstVisibleItem, top);
			scrollProgramVerticalTo ( firstVisibleItem, top );

		}else if (scrollingView == nowNextListView )
		{
			smoothScrollToTarget(channelsListView, firstVisibleItem, top);
			scrollProgramVerticalTo ( firstVisibleItem, top );
		}

	}

	public void onVerticalScroll(int scrollTop) {
		onVerticalScroll ( scrollTop, false );
	}

	/**
	 * Syncs the channels list with the program vertical scroll position and
	 * re-posts itself a few times to settle the final position
	 * @param scrollTop
     * @param calledFromRunnable
     */
	public void onVerticalScroll(int scrollTop ,boolean calledFromRunnable) {
		// skip while the channels list itself is being scrolled by the user
		if (scrollingView != channelsListView )
		{
			if (rowHeight == 0) {
				calcRowHeight();
			}

			// Still 0 when the list has no rows, so the division is skipped.
			if (rowHeight != 0) {
				// rowHeight 100 and scrollTop 250 give item 2 with top 50, passed as -50.
				int firstVisibleItem = scrollTop / rowHeight;
				int top = scrollTop % rowHeight;
				DebugHelper.d("onVertical scroll : " + scrollTop + " - firstVisibleItem=" + firstVisibleItem + "\top=" + top);
				lastVerticalScrollTop = scrollTop;
				smoothScrollToTarget(channelsListView, firstVisibleItem, -top);
				// A user scroll resets the count to 1 and restarts the timer. The runnable
				// re-posts until 5 runs, re-syncing for about half a second after scrolling stops.
				if(!calledFromRunnable) { // not called from runnable
					handler.removeCallbacks(onVerticalScrollRunnable);
					onVerticalScrollRunnableExecuteTime =1;
					handler.postDelayed(onVerticalScrollRunnable, 100);
				}else{
					if(onVerticalScrollRunnableExecuteTime<5) {
						handler.removeCallbacks(onVerticalScrollRunnable);
						onVerticalScrollRunnableExecuteTime++;
						handler.postDelayed(onVerticalScrollRunnable, 100);
					}
				}
			}
		}
	}

	/**
	 * Calls listener actions for loading previous or next day
	 * @param left
     */
	public void onHorizontalOverScroll(boolean left) {
		if (scrollControllerActions != null) {
			DebugHelper.d("Load " + ( left ? "previous" : " next" ) + " day" );
			if (left) {
				scrollControllerActions.loadPreviousDay();
			} else {
				scrollControllerActions.loadNextDay();
			}
		}
	}
	/**
	 * Scroll programVerticalScrollView to specific listView first visible position and top
	 * @param firstVisibleItem
	 * @param top
     */
	private void scrollProgramVerticalTo(int firstVisibleItem, int top) {
		if (rowHeight == 0) {
			calcRowHeight();
		}
		// Inverse of onVerticalScroll: item 2 with top -50 gives 200 + 50 = 250.
		programVerticalScrollView.scrollTo(programVerticalScrollView.getScrollX(), (rowHeight * firstVisibleItem) - top);
	}

	/**
	 * Scrolls listView to specified position top
	 * @param listView
	 * @param firstVisibleItem
	 * @param top
     */
	private  void smoothScrollToTarget(ListView listView, int firstVisibleItem, int top) {
		final int targetFirstPosition = listView.getFirstVisiblePosition();
		final int diff = firstVisibleItem-targetFirstPosition;

		// Wanted item 4 at top -30 while the target shows 5 first: it asks for 5 at -30 plus that
		// row's height instead.
		if(diff==-1){ // target is one row ahead, compensate with its first row height
			firstVisibleItem++;
			top +=listView.getChildAt(0).getHeight();
		}
		DebugHelper.d("smoothScrollToTarget - firstVisibleItem=" + firstVisibleItem + "\top=" + top);
		listView.smoothScrollToPositionFromTop(firstVisibleItem, top, 0);

	}

	/**
	 * Dereference all.
     */
	public void destroy(){
		channelsListView.setOnScrollListener(null);
		hoursHorizontalScrollView.setScrollController(null);
		programHorizontalScrollView.setScrollController(null);
		channelsListView = null;
		hoursHorizontalScrollView= null;
		programHorizontalScrollView= null;

	}
	/**
	 * Calc the row height lazily as UI may not be inflated yet during ScrollController initialization
     */
	private void calcRowHeight() {
		// Needs at least one laid-out row; without one rowHeight stays 0. The divider is included
		// so the pitch matches the programme rows.
		View firstRow = channelsListView.getChildAt(0);
		if (firstRow != null)
			rowHeight = firstRow.getHeight() + channelsListView.getDividerHeight();
	}

	/** 
	 * Sets the listener for loading previous or next day
	 * @param scrollControllerActions
	 */
	public void setScrollControllerActions(MainProgramScrollControllerActions scrollControllerActions) {
		this.scrollControllerActions = scrollControllerActions; 
		
	}

	/**
	 * Returns top channel visible position and top in an array
	 * @return
     */
	public int[] getTopChannelVisiblePostion(){
		// null when the list has no children.
		int[] returnValues =null;
		int topPosition = channelsListView.getFirstVisiblePosition();
		View topChild = channelsListView.getChildAt(0);
		if(topChild!=null)
			returnValues = new int[]{ topPosition, topChild.getTop() };
		return returnValues;

	}

	/**
	 * Scroll to top positions, specified in array
	 * @param topScrollPositions
     */
	public void setTopChannelVisiblePostion(int[] topScrollPositions){

		// Expects two entries, position then top, as returned by getTopChannelVisiblePostion.
		if(topScrollPositions==null || topScrollPositions.length==0)
			return;
		int pos = topScrollPositions[0];
		int top = topScrollPositions[1];
		smoothScrollToTarget(channelsListView, pos, top);
		scrollProgramVerticalTo ( pos, top );

	}

	public interface MainProgramScrollControllerActions {
		// next day date changed
		public void loadNextDay();
		// previous day date changed
		public void loadPreviousDay();
	}
	
}
