/*
 * Injects a synthetic double tap at a screen point from a background thread. simulateDoubleTap
 * builds an Instrumentation subclass that holds the coordinates and starts it. The platform then
 * calls onStart on a new thread, which sends two down-move-up gestures 50 ms apart.
 */
package cn.quararen.browser.util;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class AutomationEventUtil {
	
	static class DoubleTapInstrumentation extends Instrumentation
	{
		int mx, my;
		DoubleTapInstrumentation(int x, int y) {
			mx = x;
			my = y;
		}

		@Override
		public void onStart() {
		    try {
			    simulateClick(mx, my);
			    Thread.sleep(50);
			    simulateClick(mx, my);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * All three events share one down time. The move shifts by half the touch slop on both
		 * axes, which stays within the slop, so the gesture still counts as a tap and not a drag.
		 */
		private void simulateClick(int x, int y) {  
	        long downTime = SystemClock.uptimeMillis();  
	        long eventTime = SystemClock.uptimeMillis();  
	        MotionEvent event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0);  
	        sendPointerSync(event);  
	        eventTime = SystemClock.uptimeMillis();  
	        MotionEvent event1 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, x + ViewConfiguration.getTouchSlop() / 2.0f, y + ViewConfiguration.getTouchSlop() / 2.0f, 0);  
	        sendPointerSync(event1);
	        eventTime = SystemClock.uptimeMillis();  
	        event1 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0);  
	        sendPointerSync(event1);    
		} 
	}

	public static void simulateDoubleTap(int x, int y)
	{
	    DoubleTapInstrumentation instr = new DoubleTapInstrumentation(x, y);
	    instr.start();
	}
}
