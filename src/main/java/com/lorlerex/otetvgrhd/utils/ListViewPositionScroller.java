/*
 * Scrolls a ListView step by step until the item at the requested position is the first visible
 * one, posting itself on the list's handler every 10 ms after an initial 200 ms delay. Each step
 * scrolls by the height of the first child toward the target, and reaching the target triggers one
 * alignment scroll. The fields hold state across steps; scrollTo resets them for each new request,
 * and cancel sets a flag that stops the chain.
 */
package com.lorlerex.otetvgrhd.utils;

import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.lorlerex.otetvgrhd.DebugHelper;

public class ListViewPositionScroller implements Runnable{

	private ListView listView;
	/**
	 * counter counts steps, oldFirstElementPosition is the previous step's first visible position,
	 * and timesThatFirstElementEqOld counts consecutive steps without progress.
	 */
	int position, oldFirstElementPosition, timesThatFirstElementEqOld, counter=0;
	boolean foundFinalPosition = false;
	/**
	 * volatile so a cancel from another thread is seen by the next step.
	 */
	volatile boolean cancelAnimation = false;

	private static final int LOOP_TIME = 10;
	private static final int LOOP_TIME_INITIAL = 200;
	private static final int MAX_LOOPS_NUM=600; // 6 seconds max scrolling time
	private static final int MAX_LOOPS_FIRST_EQUALS_OLD=10; // 0.1 seconds max to wait if firstPosition does not change
	private static final int MAX_LOOPS_NULL_CHILD_NUM=100; // 1 seconds max scrolling time

	private void reset(){
		timesThatFirstElementEqOld = 0;
		foundFinalPosition = false;
		cancelAnimation = false; 
		counter=0;
		oldFirstElementPosition=-1;
	}

	public void scrollTo(int position, ListView listView){
		this.listView = listView;
		reset();
		this.position = position;
		if (listView != null){
			Handler handler;
			if ( (handler = listView.getHandler()) != null){
				// A scroll still scheduled from an earlier call is dropped first.
				handler.removeCallbacks(this);
				handler.postDelayed(this, LOOP_TIME_INITIAL);
			}
		}
	}

	private void scrollToSelectedPosition(){
		DebugHelper.d("scrollTo: " + position);
		int firstVisiblePosition, scrollOffset;
		if (listView == null){
			DebugHelper.d("Listview is null ... ");
		}
		// If any of the three conditions fails, the chain ends without rescheduling.
		if ( ( cancelAnimation == false ) && (foundFinalPosition == false) && (listView != null) ){
			View firstChild = listView.getChildAt(0);
			// With no children laid out yet, the step retries until counter exceeds 100, which is
			// 101 retries or about one second.
			if (firstChild == null){
				if (counter > MAX_LOOPS_NULL_CHILD_NUM)
					DebugHelper.d("counter:" + counter + " is bigger than MAX_LOOPS_NULL_CHILD_NUM=" + MAX_LOOPS_NULL_CHILD_NUM);
				else {
					counter++;
					scheduleRun();
				}
				return;
			}
			firstVisiblePosition = listView.getFirstVisiblePosition();
			
			// Stall detection starts only after ten steps; once the first position stays unchanged
			// for more than ten further steps, the chain stops.
			if ( (oldFirstElementPosition == firstVisiblePosition) && (counter > MAX_LOOPS_FIRST_EQUALS_OLD)){
				timesThatFirstElementEqOld ++;
				if (timesThatFirstElementEqOld > MAX_LOOPS_FIRST_EQUALS_OLD)
					return;
			} else{
				timesThatFirstElementEqOld = 0;
			} 
			oldFirstElementPosition = firstVisiblePosition;
			scrollOffset = firstChild.getHeight();
		
			DebugHelper.d("(" + counter + "). firstVisiblePosition : " + firstVisiblePosition + " , scrollOffset:" + scrollOffset + " ,oldFirstElementPosition:" + oldFirstElementPosition );

			// Example: top -30 and height 100 give a scroll of -40, which leaves the item 10 px
			// below the list's top edge. The rescheduled step, capped at 40 steps by 600 / 15,
			// then sees foundFinalPosition and ends the chain.
			if (firstVisiblePosition == position) {
				DebugHelper.d("ListViewPositionScroller - last step : firstVisiblePosition"+firstVisiblePosition + " , position : " + position );
				foundFinalPosition = true;
				listView.smoothScrollBy(firstChild.getTop() - scrollOffset/10 , 1);
				if (counter < ( MAX_LOOPS_NUM / 15 ) ){
					counter ++;
					scheduleRun();
				}
			}
			else{
				// When the target lies above, the offset turns negative, so each step moves one
				// row height upward.
				if (firstVisiblePosition > position){
					scrollOffset *= -1;
				}
				foundFinalPosition = false;
				DebugHelper.d("smoothScrollBy : " + scrollOffset);
				listView.smoothScrollBy(scrollOffset, 1);
				// After 600 steps, about six seconds, no further step is posted.
				if (counter < MAX_LOOPS_NUM){
					counter++;
					scheduleRun();
				}
			}
		}else{
			DebugHelper.d("Return : cancelAnimation:" + cancelAnimation + " , foundFinalPosition : " + foundFinalPosition + " , listView:" + listView );
		}
	}

	/**
	 * A null handler means the list is detached, and the chain stops there.
	 */
	private void scheduleRun(){
		Handler handler;
		if ( (handler = listView.getHandler()) != null){
			handler.postDelayed(this, LOOP_TIME);
		}
		else{
			DebugHelper.d("Handler is null");
		}
	}

	@Override
	public void run() {
		if (!cancelAnimation){
			scrollToSelectedPosition();
		}
	}

	/**
	 * Posted steps are not removed; each one finds the flag set in run and does nothing.
	 */
	public void cancel(){
		cancelAnimation = true;
		listView = null;
	}

}
