/*
 * Reports a fling as a close gesture when its horizontal travel exceeds 15% of the screen width
 * and its velocity points the configured way.
 */
package com.lorlerex.otetvgrhd.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lorlerex.otetvgrhd.DebugHelper;

public class CloseGestureDetector extends GestureDetector.SimpleOnGestureListener{

	boolean checkLeft;
	int screenWidth;
	private static float SWIPE_FACTOR=0.15f;
	
	// checkLeft: a fling to the left closes, otherwise a fling to the right
	public CloseGestureDetector(boolean checkLeft,int screenWidth){
		this.checkLeft=checkLeft;
		this.screenWidth=screenWidth;
	}
	
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		DebugHelper.d("checkleft : " + checkLeft +",vX="+velocityX);
		
		// Example: a width of 1000 needs more than 150 px of travel; the caller acts on the true
		// result.
		if (Math.abs(e2.getX() - e1.getX()) > screenWidth * SWIPE_FACTOR){
			if ((velocityX<0 && checkLeft) || (velocityX>0 && !checkLeft))
				return true;
		}
		return false;
	}
	
	
	
	
	
	
}
