/*
 * Recognises sideways swipes from raw touch events and posts the matching message code through the
 * activity's startTimer, following the user's left-right gesture setting. ACTION_DOWN stores the
 * start point, and ACTION_UP compares the end point against it. The method returns true only when
 * a code was posted, so callers can treat the touch as consumed.
 */
package cn.quararen.browser.ui;

import android.view.MotionEvent;

import cn.quararen.browser.controller.BrowserSettings;

/**
 * Detects sideways swipes at the activity level. Unlike QuaraRenWebView, it does not check the page
 * edges, fling time or text selection.
 */
public class QuararenGestureDetector {
	/**
	 * Minimum horizontal travel in pixels for a swipe; it matches the literal 150 used in
	 * QuaraRenWebView.
	 */
	public static final float BACK_FORWARD_GESTURE_THRESHOLD_X = 150;
	/**
	 * Vertical drift of this many pixels or more cancels a swipe, the same limit of 100 used in
	 * QuaraRenWebView.
	 */
	public static final float BACK_FORWARD_GESTURE_THRESHOLD_Y = 100;
	private QuaraRenBrowserActivity mContext;
	   
    private float downXValue;
    private float downYValue;
    
    public QuararenGestureDetector(QuaraRenBrowserActivity ctx){
    	mContext = ctx;
    }
    
    public boolean onTouchEvent(MotionEvent ev) {
    	// Only the plain down and up actions match here; actions from a second finger carry
    	// pointer-index bits and fall through to return false.
    	switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downXValue = ev.getX();
            downYValue = ev.getY();
            break;
        // Without an earlier down, the start values are 0, or whatever the previous gesture left.
        case MotionEvent.ACTION_UP:
            float tCurrentY = ev.getY();
            final float tCurrentX = ev.getX();
            
            float tDifferenceY=Math.abs(downYValue - tCurrentY);
            float tDifferenceX=Math.abs(downXValue - tCurrentX);                        
            
            // Example: down at (300, 500) and up at (100, 540) gives a drift of 40 and a leftward
            // travel of 200, so back/forward mode posts 15 and tab mode posts 16.
            if(tDifferenceY < BACK_FORWARD_GESTURE_THRESHOLD_Y){
            	BrowserSettings.LeftRightGestureOption leftRightGestureOpt = BrowserSettings.getInstance().getLeftRightGestureChoice();
            	if(leftRightGestureOpt == BrowserSettings.LeftRightGestureOption.LEFT_RIGHT_GESTURE_GO_BACK_FORWARD){
            		//back and forward
            		if(downXValue < tCurrentX && tDifferenceX > BACK_FORWARD_GESTURE_THRESHOLD_X){
                	 	mContext.startTimer(0, 14);
                	 	return true;
            		}
                	if(downXValue > tCurrentX && tDifferenceX > BACK_FORWARD_GESTURE_THRESHOLD_X){
                		mContext.startTimer(0, 15);
                		return true;
                	}
            	}else if (leftRightGestureOpt == BrowserSettings.LeftRightGestureOption.LEFT_RIGHT_GESTURE_SWITCH_TABS){
            		//switch tabs
            		if(downXValue < tCurrentX && tDifferenceX > BACK_FORWARD_GESTURE_THRESHOLD_X){
            			mContext.startTimer(0, 17);
            			return true;
                    }
                	if(downXValue > tCurrentX && tDifferenceX > BACK_FORWARD_GESTURE_THRESHOLD_X){
                		mContext.startTimer(0, 16);
                		return true;
                	}
            	}		                	
            }           	                                  
    	}
    	// Reached for every other action, for moves below the thresholds, and when the setting is
    	// neither swipe option.
    	return false;
    }
}
