package com.lorlerex.otetvgrhd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.MainProgramScrollController;

/**
 * Horizontal scroller that passes every scroll position to the controller and, when edge checking
 * is on, reports reaching either edge. Overscroll distance is scaled by screen density.
 */
public class MainProgramHorizontalScrollView extends HorizontalScrollView {

  /**
   * Listener used to dispatch onScroll events.
   */
  private MainProgramScrollController scrollController;

  /**
   * Edge detection in onScrollChanged runs only while this is true. Plain position updates are
   * sent regardless.
   */
  private boolean checkForHorizontalScroll = false;

  private int mMaxXOverscrollDistance = 0;

  /**
   * Width of one cell in pixels. With 0, the right threshold is 0, so any position of 5 or more
   * reports a right overscroll.
   */
  private int cellWidth = 0;

  private static final int MAX_Y_OVERSCROLL_DISTANCE = 200;

  public MainProgramHorizontalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Overscroll must be enabled for the custom limit in overScrollBy to take effect.
    setOverScrollMode(OVER_SCROLL_ALWAYS);


    initBounceListView();
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    if (scrollController != null) {
      scrollController.horizontalScroll(l);

      if (checkForHorizontalScroll) {
        if (getChildCount() > 0) {

          View child = getChildAt(0);

          DebugHelper.d("Child w = " + child.getWidth() + " \tl=" + l + " width = " + getWidth());

          // Within 5 px of the start counts as the left edge. The right edge scales with cell
          // width: 100 px cells fire once l exceeds 2370.
          if (l < 5) {
            scrollController.onHorizontalOverScroll(true);
          } else if (l > (cellWidth * 23.7f)) {
            DebugHelper.d("Right over scroll !");
            scrollController.onHorizontalOverScroll(false);
          }

        }
      }
    }
    super.onScrollChanged(l, t, oldl, oldt);
  }

  /**
   * Set the listener that will receive notifications every time the list scrolls.
   *
   * @param scrollController
   *          the onScrollChanged listener
   */
  public void setScrollController(MainProgramScrollController scrollController) {
    this.scrollController = scrollController;
  }

  public void setCheckForHorizontalScroll(boolean checkForHorizontalScroll) {
    this.checkForHorizontalScroll = checkForHorizontalScroll;
  }

  public void setCellWidth(int cellWidth) {
    this.cellWidth = cellWidth;
  }

  private void initBounceListView() {
    // get the density of the screen and do some maths with it on the max overscroll distance
    // variable so that you get similar behaviors no matter what the screen size

    final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
    final float density = metrics.density;

    // The Y constant is reused as the horizontal limit. For example, density 2.0 gives 400 px.
    mMaxXOverscrollDistance = (int) (MAX_Y_OVERSCROLL_DISTANCE * density);
  }

  /**
   * Every overscroll, from touch or fling, uses the density-scaled horizontal limit instead of the
   * caller's value. The vertical limit passes through unchanged.
   */
  @Override
  protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                 int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
    // The incoming maxOverScrollX is replaced with our own custom variable mMaxXOverscrollDistance
    return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
        mMaxXOverscrollDistance, maxOverScrollY, isTouchEvent);
  }
}
