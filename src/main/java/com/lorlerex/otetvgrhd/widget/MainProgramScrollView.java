package com.lorlerex.otetvgrhd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.lorlerex.otetvgrhd.MainProgramScrollController;

/**
 * Vertical scroller of the programme grid that passes every scroll position to the controller,
 * which keeps the channel list in step.
 */
public class MainProgramScrollView extends ScrollView {

  private MainProgramScrollController scrollController;

  public MainProgramScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    if (scrollController != null) {
      scrollController.onVerticalScroll(t);
    }
    super.onScrollChanged(l, t, oldl, oldt);
  }

  /**
   * Set the controller that receives the vertical position every time the grid scrolls.
   */
  public void setScrollController(MainProgramScrollController scrollController) {
    this.scrollController = scrollController;
  }
}
