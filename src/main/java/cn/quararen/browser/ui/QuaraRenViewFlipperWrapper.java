/*
 * Keeps an ordered list of views, the detached views, and normally only the current one is a real
 * child of this frame. setDisplayedDetachedView switches between them, optionally with slide
 * animations. mCurrentChild keeps pointing at the same view, or a neighbour, as views are added
 * and removed. In an animated switch the outgoing view stays a child until its animation ends,
 * then a handler message removes it. Children change only through the private paths that pass
 * false; the add and remove overrides here throw.
 */
package cn.quararen.browser.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import cn.quararen.browser.LogSettings;
import cn.quararen.browser.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A thin wrapper of FrameLayout to control and animate the detached views and
 * its offsprings as a stack.<br/>
 * <br/>
 * <b>NOT</b> thread safe.<br/>
 */
public class QuaraRenViewFlipperWrapper extends FrameLayout {

    /**
     * LEFT_IN pairs the left_fly_in and right_fly_out animations; RIGHT_IN pairs right_fly_in and
     * left_fly_out.
     */
    public enum SwitchAnimation {
        SWITCH_ANIMATION_NONE, SWITCH_ANIMATION_LEFT_IN, SWITCH_ANIMATION_RIGHT_IN
    };

    /**
     * -1 while the list is empty, otherwise an index into mDetachedViews.
     */
    private int mCurrentChild = -1;
    private List<View> mDetachedViews = new ArrayList<View>();
    
    /**
     * Equals 0, the default what of obtainMessage, which is how the removal messages sent below
     * reach this case without setting what.
     */
    private static final int MSG_REMOVE_CHILD = 0;
    
    private Handler mHandler;

    public QuaraRenViewFlipperWrapper(Context context) {
        super(context);
        initHandler();
    }

    public QuaraRenViewFlipperWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler();
    }
    
    /**
     * The parent check also skips a view that was already removed before its queued message ran.
     */
    private void initHandler() {
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case MSG_REMOVE_CHILD:
                    View view = (View)msg.obj;
                    // Make sure that this view is a child now, 
                    // to ensure we won't get a crash from a crazy client
                    if (view.getParent() == QuaraRenViewFlipperWrapper.this) {
                        removeView(view, false);
                    }
                    break;
                }
            }
        };
    }
    
    /**
     * Change displayed detached view.<br/>
     */
    public void setDisplayedDetachedView(int whichChild, SwitchAnimation animation) {
        // Out-of-range indexes wrap: with 3 views, 3 shows view 0 and -1 shows view 2. With an
        // empty list both give an index outside it and no view is shown.
        View oldView = getCurrentDetachedView();
        
        // Sanitize whichChild if out of range
        if (whichChild >= getDetachedViewCount()) {
            mCurrentChild = 0;
        } else if (whichChild < 0) {
            mCurrentChild = getDetachedViewCount() - 1;
        } else {
            mCurrentChild = whichChild;
        }

        View newView = getCurrentDetachedView();
        // Add new view and animate
        if (oldView != newView ) {
            if (animation == SwitchAnimation.SWITCH_ANIMATION_NONE) {
                if (oldView != null) {
                    oldView.setVisibility(GONE);
                    removeView(oldView, false);
                }
                
                if (newView != null) {
                    newView.setVisibility(VISIBLE);
                    // The new view always goes in at index 0, beneath an outgoing view that may
                    // still be animating.
                    addView(newView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), false);
                    requestLayout();           
                    requestFocus(View.FOCUS_FORWARD);
                }
            } else {
                // Set up oldView's animation
                if (oldView != null) {
                    oldView.clearAnimation();
                    final View finalOldView = oldView;
                    final Animation outAnimation;
                    if (animation == SwitchAnimation.SWITCH_ANIMATION_LEFT_IN) {
                        outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.right_fly_out);                        
                    } else {
                        outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.left_fly_out);                                    
                    }
                    outAnimation.setAnimationListener(new Animation.AnimationListener(){

                        public void onAnimationEnd(Animation animation) {
                            finalOldView.setVisibility(View.GONE);
                            // Use handler to ensure this task is executed in UI-thread
                            Message msg = mHandler.obtainMessage();
                            msg.obj = finalOldView;
                            msg.sendToTarget();
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                        
                    });
                    oldView.startAnimation(outAnimation);
                }
                // Set up newView's animation
                if (newView != null) {
                    newView.clearAnimation();
                    // The view may still be animating out from an earlier switch, so its pending
                    // removal is cancelled and it is detached first; adding a view that already
                    // has a parent throws IllegalStateException.
                    mHandler.removeMessages(MSG_REMOVE_CHILD, newView);
                    if (newView.getParent() == this) {
                        removeView(newView, false);
                    }
                    Animation inAnimation;
                    if (animation == SwitchAnimation.SWITCH_ANIMATION_LEFT_IN) {
                        inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.left_fly_in);
                    } else {
                        inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.right_fly_in);
                    }
                    newView.startAnimation(inAnimation);
                    newView.setVisibility(VISIBLE);
                    addView(newView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), false);
                    requestLayout();           
                    requestFocus(View.FOCUS_FORWARD);
                }
            }
        }
    }

    public View getCurrentDetachedView() {
        return getDetachedViewAt(mCurrentChild);
    }

    public int getCurrentDetachedViewIndex() {
        return mCurrentChild;
    }

    /**
     * Only the very first view is shown at once; later ones are hidden. With an empty list current
     * is -1, so nothing shifts and index 0 is displayed. An insert at or before current shifts it
     * so the same view stays current: with current 1, inserting at 0 makes it 2. index must be
     * within 0..size, as List.add requires.
     */
    public void addDetachedView(View child, int index) {
        mDetachedViews.add(index, child);
        if (index <= mCurrentChild) {
            mCurrentChild++;
        }
        if (getDetachedViewCount() == 1) {
            setDisplayedDetachedView(0, SwitchAnimation.SWITCH_ANIMATION_NONE);
        } else {
            child.setVisibility(View.GONE);
        }
    }

    public void removeDetachedView(View view) {
        removeDetachedViewAt(indexOfDetachedView(view));
    }

    /**
     * An index outside the list, such as the -1 removeDetachedView gets for an unknown view, does
     * nothing.
     */
    public void removeDetachedViewAt(int index) {
        View removedView = getDetachedViewAt(index);
        if (removedView != null) {
            // Make sure this detached view has removed as child if it's a child.
            if (indexOfChild(removedView) >= 0) {
                removeView(removedView, false);
            }
            // Drop it from the detached list.
            mDetachedViews.remove(index);
            
            int childCount = getDetachedViewCount();
            // Find new current child
            boolean tabChanged = false;
            // Removing the current view keeps its index so the next view takes over, or the last
            // one if it was last: with 3 views and current 2, removing 2 makes current 1. Removing
            // an earlier view lowers current to follow the same view.
            if (childCount <= 0) {
                mCurrentChild = -1;
            } else if (mCurrentChild == index) {
                tabChanged = true;
                if (mCurrentChild >= childCount) {
                    mCurrentChild = childCount - 1;
                }
            } else if (mCurrentChild > index) {
                mCurrentChild--;
            }
           
            View newView = getCurrentDetachedView();
            // A child is added only when the current view changed, and the replacement appears
            // without animation.
            if (tabChanged && newView != null) {
                newView.setVisibility(VISIBLE);
                addView(newView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), false);
                requestLayout();           
                requestFocus(View.FOCUS_FORWARD);
            }
        }
    }

    public int indexOfDetachedView(View view) {
        return mDetachedViews.indexOf(view);
    }

    public View getDetachedViewAt(int index) {
        return (index >= 0 && index < mDetachedViews.size()) ? mDetachedViews.get(index) : null;
    }

    public int getDetachedViewCount() {
        return mDetachedViews.size();
    }

    /**
     * ViewGroup's other addView overloads route through this one, so they throw as well.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        addView(child, index, params, true);
    }

    private void addView(View child, int index, ViewGroup.LayoutParams params,
            boolean blockExternalCaller) {
        if (blockExternalCaller) {
            throw new UnsupportedOperationException("please report a bug");
        }
        super.addView(child, index, params);
    }

    @Override
    public void removeView(View view) {
        removeView(view, true);
    }

    /**
     * Passing false is the path this class uses itself; the one-argument override passes true and
     * so throws.
     */
    public void removeView(View view, boolean blockExternalCaller) {
        if (blockExternalCaller) {
            throw new UnsupportedOperationException("please report a bug");            
        }
        super.removeView(view);
    }

    @Override
    public void removeViewAt(int index) {
        throw new UnsupportedOperationException("please report a bug");
    }

    @Override
    public void removeViewInLayout(View view) {
        throw new UnsupportedOperationException("please report a bug");
    }

    /**
     * A NullPointerException while drawing children is caught and reported with the child count
     * and each child's class, so that frame's drawing is cut short instead of crashing.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
        } catch (NullPointerException e) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("childNum=").append(getChildCount()).append("&");
            
            for (int i = 0; i < getChildCount(); ++i) {
                stringBuilder.append("view").append(i).append(":").append(getChildAt(i).getClass()).append("&");
            }
            
            LogSettings.reportExceptionAsync(e, stringBuilder.toString());
        }
       
    }
}
