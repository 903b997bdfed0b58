/*
 * Static helpers with no state besides a constant accent table: stream copying, Greek lowercasing
 * without accents, ListView scroll and position helpers, view-tree removal, query-string building,
 * a yes/no dialog, TextView updating and pixel measures.
 */
package com.lorlerex.otetvgrhd.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.DebugHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.NameValuePair;

public class Utils {
	
	/**
	 * Each pair maps an accented Greek lowercase vowel to its plain form.
	 */
	private static final char[][] UNACCENT_CHAR_MATCHES = { {'ά','α'},{'έ', 'ε'},{'ή', 'η'},{'ί', 'ι'},{'ΐ', 'ι'},{'ό', 'ο'},{'ύ', 'υ'},{'ΰ', 'υ'},{'ώ', 'ω'} }; 
 	
	
	/**
	 * Copies in 1024-byte chunks until end of stream. Neither stream is closed here. A read or
	 * write error ends the copy and is thrown to the caller.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException
	{
		final int buffer_size=1024;
		byte[] bytes=new byte[buffer_size];
		for(;;)
		{
			int count=is.read(bytes, 0, buffer_size);
			if(count==-1)
				break;
			os.write(bytes, 0, count);
		}
	}

	/**
	 * Each character is lowercased first and then checked against every pair, so accented capitals
	 * are covered too; for example, "Άλφα" becomes "αλφα". Characters not in the table are kept as
	 * they are.
	 */
	public static String grUnAccentNLowerCase(String string){
		StringBuilder stringBuilder = new StringBuilder();
		char ch;
		final int stringLength = string.length();
		for (int i=0 ; i<stringLength; i++){
			ch = Character.toLowerCase(string.charAt(i));
			for (char[] charToCheck: UNACCENT_CHAR_MATCHES){
				if (ch == charToCheck[0])
					ch = charToCheck[1];
			}
			stringBuilder.append(ch);
		}
		return stringBuilder.toString();
	}

	/**
	 * Waits 200 ms on the given handler, then asks the list to smooth-scroll until the position is
	 * visible.
	 */
	public static void scrollSmoothAndCenterListView(Handler handler, final ListView listView, final int position){
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DebugHelper.d("(" + System.currentTimeMillis() / 1000 + ") now position : " + position + ",  first position: " + listView.getFirstVisiblePosition() + ",  last position : " + listView.getLastVisiblePosition());
				listView.smoothScrollToPosition(position);
			}
		}, 200);
	}

	/**
	 * Searches depth-first and removes only the first view found with the id. A non-group view
	 * throws ClassCastException, which is caught and returns false, and this ends the recursion at
	 * leaves.
	 */
	public static boolean removeViewFromTree(View listViewTopLevelParent, int tryViewId) {
		try {
			ViewGroup group = (ViewGroup) listViewTopLevelParent;
			final int childrenNum = group.getChildCount();
			for (int i = 0; i < childrenNum; ++i) {
				View childView = group.getChildAt(i);
				int viewId = childView.getId();
				if (viewId == tryViewId) {
					group.removeView(childView);
					return true;
				} else if (removeViewFromTree(childView, tryViewId)) {
					return true;
				}
			}
		} catch (ClassCastException e) {
		}
		return false;
	}

	/**
	 * Checks only direct children, and only those whose class is exactly ListView; subclasses are
	 * skipped.
	 */
	public static void scanViewForListViewAndFix(View listViewTopLevelParent, final Handler handler) {
		try {
			ViewGroup group = (ViewGroup) listViewTopLevelParent;
			final int childrenNum = group.getChildCount();
			for (int i = 0; i < childrenNum; ++i) {
				View childView = group.getChildAt(i);
				if (childView.getClass() == ListView.class) {
					fixListViewPosition((ListView) childView, handler);
				}
			}
		} catch (ClassCastException e) {
		}
	}

	/**
	 * Captures the position and offset now and reapplies them when the handler runs, after pending
	 * layout work; for example, position 12 with top -40 is restored as setSelectionFromTop(12,
	 * -40). An empty list gives an offset of 0.
	 */
	public static void fixListViewPosition(final ListView listView, final Handler handler) {
		View v = listView.getChildAt(0);
		final int position = listView.getFirstVisiblePosition();
		final int top = (v == null) ? 0 : v.getTop();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelectionFromTop(position, top);
			}
		});
	}

	/**
	 * A null or empty list gives null; [a=1, b=2] gives "a=1&b=2". Names and values are appended
	 * as they are, without encoding.
	 */
	public static String getHttpParamsList(List<NameValuePair> params) {
		String paramsList = null;
		if(params != null && params.size() > 0) {
			final StringBuilder stringBuilder = new StringBuilder();
			for (NameValuePair param : params) {
				if (stringBuilder.length() > 0)
					stringBuilder.append('&');
				stringBuilder.append(param.getName());
				stringBuilder.append('=');
				stringBuilder.append(param.getValue());
			}
			paramsList = stringBuilder.toString();
		}
		return paramsList;
	}

	/**
	 * The dialog cannot be dismissed with back or outside taps, and each button is added only when
	 * its listener is non-null. The dialog is returned unshown.
	 */
	public static  AlertDialog createAskDialog(Activity activity, String message, DialogInterface.OnClickListener positiveOnClickListener, DialogInterface.OnClickListener negativeOnClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.stat_notify_error)
				.setMessage(message)
				.setCancelable(false);
		if (positiveOnClickListener != null) {
			builder.setPositiveButton(activity.getString(android.R.string.yes), positiveOnClickListener);
		}
		if (negativeOnClickListener != null) {
			builder.setNegativeButton(activity.getString(android.R.string.no), negativeOnClickListener);
		}
		return builder.create();
	}

    /**
     * Null text hides the view with GONE, so it takes no layout space; any other text, including
     * an empty string, shows it.
     */
    public static void updateOrHideTextView(TextView tv, String text){
        if (text != null){
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        } else{
            tv.setVisibility(View.GONE);
        }
    }

	/**
	 * Same rule for styled text.
	 */
	public static void updateOrHideTextView(TextView tv, Spanned text){
		if (text != null){
			tv.setVisibility(View.VISIBLE);
			tv.setText(text);
		} else{
			tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the width in pixels of the activity's default display.
	 */
	public static int getScreenWidth(Activity activity){
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point p = new Point();
		display.getSize(p);
		return p.x;
	}

	/**
	 * Converts with the screen density and rounds to the nearest pixel; for example, 3 dp at
	 * density 1.5 gives 4.5, which rounds to 5.
	 */
	public static int getPixels(Context context, int dip){
		Resources r = context.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
		return Math.round(px);
	}

}
