/*
 * A ListView subclass that adds no behaviour of its own; layouts can declare it by class name.
 */
package com.lorlerex.otetvgrhd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MainProgramListView extends ListView {

  public MainProgramListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
