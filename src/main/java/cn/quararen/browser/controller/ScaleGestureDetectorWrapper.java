/*
 * Tracks whether a two-finger scale gesture is in progress by passing touch events to a
 * ScaleGestureDetector whose listener raises a flag when scaling begins and clears it when scaling
 * ends.
 */
package cn.quararen.browser.controller;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ScaleGestureDetectorWrapper {
    private ScaleGestureDetector mScaleGestureDetector;
    private boolean mIsInMultiTouch;

    public ScaleGestureDetectorWrapper(Context context) {
        mScaleGestureDetector = new ScaleGestureDetector(context, mListener);
        mIsInMultiTouch = false;
    }

    public void onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
    }

    public boolean isInMultiTouch() {
        return mIsInMultiTouch;
    }

    /**
     * onScaleBegin returns true so the detector keeps the gesture and later reports its end.
     * onScale returns false, so the detector keeps accumulating movement instead of consuming each
     * step.
     */
    private ScaleGestureDetector.OnScaleGestureListener mListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mIsInMultiTouch = false;
        }
        
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mIsInMultiTouch = true;
            return true;
        }
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }
    };
}
