/*
 * Extends the core web view with touch handling that turns status-bar pulls, vertical flicks and
 * sideways swipes into message codes posted through the hosting activity's startTimer. It also
 * adds a long-press path that can open links in a new or background tab. Scroll, size, draw and
 * page-start callbacks keep four edge flags (top, bottom, left-most, right-most), and the touch
 * logic reads these flags to choose which code to post. Page-finish, tab-switch and mode-data
 * callbacks set the activity's function button from mMode and from what the reading and forum
 * controllers report. Calls to the activity go through a cast of the view's context.
 */
package cn.quararen.browser.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import cn.quararen.browser.LogSettings;
import cn.quararen.browser.R;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.controller.QuaraRenMonitoringAgent;
import cn.quararen.browser.controller.ScaleGestureDetectorWrapper;
import cn.quararen.browser.model.QuaraRenMonitoringData;
import cn.quararen.common.Network;

public class QuaraRenWebView extends QuaraRenWebViewCore {
    protected boolean mSwitchView;     
    /**
     * Last horizontal scroll range seen by onDraw; it is written there and read nowhere else in
     * this class.
     */
    private int mScrollRange = 0;

    /**
     * Created lazily on the first touch, and only on API 8 and later, so older devices never build
     * it.
     */
    private ScaleGestureDetectorWrapper mScaleGestDetector;
    
    /**
     * Set by onScrollChanged, notifyPageStarted, onSizeChanged and the flick branches of
     * onTouchEvent; read to decide which message code a gesture posts.
     */
    private boolean mIsTop = false;
    private boolean mIsBottom = false;
    /**
     * Cleared around the programmatic scrollTo in onSizeChanged so onScrollChanged skips that
     * scroll and leaves the edge flags untouched.
     */
    private boolean mIsScroll = true;

    /**
     * Refreshed on every onDraw and on user scrolls; they gate the sideways swipe codes in
     * onTouchEvent.
     */
    private boolean mIsLeftMost = false;
    private boolean mIsRightMost = false;

    /**
     * Start point and time of the latest ACTION_DOWN. ACTION_MOVE and ACTION_UP measure against
     * these values, which keep their old values until the next down.
     */
    private float downXValue;
    private float downYValue;
    private long downTime;

    private final static String LOG_TAG = "cn.quararen.browser.ui.QuaraRenWebView";
    
	private InputMethodManager inputMethodManager;

    /**
     * Uses mContext, inherited from the core class, so that field must already be set once
     * super(...) returns.
     */
    public QuaraRenWebView(Context context) {
        super(context);
        inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public QuaraRenWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }    
    
    // Message codes passed to startTimer are handled by QuaraRenBrowserActivity.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A destroyed view ignores every touch and reports it unhandled.
        if (isDestroyed()) {
            return false;
        }

        // Scale gestures go to the wrapper first. While more than one finger is down, the event
        // skips all swipe logic and goes straight to the superclass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if (mScaleGestDetector == null)
                mScaleGestDetector = new ScaleGestureDetectorWrapper(getContext()); 
            mScaleGestDetector.onTouchEvent(event);
            if (mScaleGestDetector.isInMultiTouch())
                return super.onTouchEvent(event);
        }
        
        // Stays false if the superclass throws OutOfMemoryError, so that case returns false.
        boolean tRet = false;
        
        // The cast assumes this view was always created with a QuaraRenBrowserActivity as its
        // context; any other context throws ClassCastException here.
        QuaraRenBrowserActivity tActivity = (QuaraRenBrowserActivity)mContext;
        
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Gestures are not interpreted while text is being selected; the flag is
                    // cleared further down, after the superclass has seen this ACTION_UP.
                    if (mTextSelectionMode == false) {
                        float tCurrentY = event.getY();
                        final float tCurrentX = event.getX();
                        long tCurrentTime = event.getEventTime();
                        float tDifferenceY=Math.abs(downYValue - tCurrentY);
                        float tDifferenceX=Math.abs(downXValue - tCurrentX);     
                        long tDifferenceTime = tCurrentTime - downTime;    
                        // A touch that started in the top 20 pixels and moved down is treated as a
                        // status-bar pull. It posts 11 if at the top, else 10, and the break skips
                        // every later check in this case.
                        if (downYValue < 20 && downYValue < tCurrentY) { // Swipe down in Status Bar
                            if (mIsTop) {
                                tActivity.startTimer(0, 11);                                
                            }
                            else {
                                tActivity.startTimer(0, 10);
                            }
                            break;
                        } else if (downYValue < tCurrentY && tDifferenceTime < 500 && tDifferenceY > 200 && mIsTop) {
                            tActivity.startTimer(0, 2);
                            
                            mIsTop = false;
                            break;
                        } else if (downYValue < tCurrentY && tDifferenceTime < 500 && tDifferenceY > 200 && !mIsTop && !isHomePage()) {
                            tActivity.startTimer(0, 1);
                            mIsTop = true;
                            break;
                        } else if (downYValue > tCurrentY && tDifferenceTime < 500 && tDifferenceY > 200 && mIsBottom) {
                            tActivity.startTimer(0, 6);                            
                        }

                        // Any vertical move over 30 pixels that is off the home page and not at
                        // the bottom also posts 1. This catches slow drags that missed the flick
                        // timing.
                        if (!isHomePage() && tDifferenceY > 30 && !mIsBottom) {
                            tActivity.startTimer(0, 1);
                        }                       

                        // With the AUTO setting, 9 is posted at once and 100 after 3000 ms, both
                        // with false as the third argument.
                        if (!isHomePage() && !mIsBottom && BrowserSettings.getInstance().getHideButtonsInFullScreen().equals("AUTO")) {
                            tActivity.startTimer(0, 9, false);    
                            tActivity.startTimer(3000, 100, false);                            
                        }
                        
                        //Check left right gesture
                        if(tDifferenceY < 100){
                        	BrowserSettings.LeftRightGestureOption leftRightGestureOpt = BrowserSettings.getInstance().getLeftRightGestureChoice();
                        	if(leftRightGestureOpt == BrowserSettings.LeftRightGestureOption.LEFT_RIGHT_GESTURE_GO_BACK_FORWARD){
                        		//back and forward
                        		if(mIsLeftMost && downXValue < tCurrentX && tDifferenceX > 150)
                                	tActivity.startTimer(0, 14);
                            	if(mIsRightMost && downXValue > tCurrentX && tDifferenceX > 150)
                            		tActivity.startTimer(0, 15);
                        	}else if (leftRightGestureOpt == BrowserSettings.LeftRightGestureOption.LEFT_RIGHT_GESTURE_SWITCH_TABS){
                        		//switch tabs
                                if(mIsLeftMost && downXValue < tCurrentX && tDifferenceX > 150)
                                	tActivity.startTimer(0, 17);
                            	if(mIsRightMost && downXValue > tCurrentX && tDifferenceX > 150)
                            		tActivity.startTimer(0, 16);
                        	}                        	
                        }                                                
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Recorded on every down, even during text selection, so the next ACTION_UP
                    // measures from here.
                    downXValue = event.getX();
                    downYValue = event.getY();
                    downTime = event.getEventTime();
                    break;
                case MotionEvent.ACTION_MOVE:                    
                    float tYValue = event.getY();
                    float tDifferenceY = Math.abs(downYValue - tYValue);

                    // Moves from a status-bar touch skip the fullscreen logic and go straight to
                    // the superclass.
                    if (downYValue < 20) { // Touch started in Status Bar
                        return super.onTouchEvent(event);
                    } 

                    // Dragging more than 50 pixels while away from both top and bottom of a
                    // loaded, non-home page posts 1 if auto-fullscreen is on, else 7. This repeats
                    // on every move event past the threshold.
                    if (mLoadedUrl != null && !isHomePage() && tDifferenceY > 50 && !mIsTop && !mIsBottom) { 
                    	if(BrowserSettings.getInstance().getAutoEnterFullscreen()){
                            tActivity.startTimer(0, 1);
                    	}else{
                    		tActivity.startTimer(0, 7);
                    	}
                    }                       
                    break;
            }
    
            // Every touch that gets here, including ones that already posted codes, is still
            // handed to the superclass, and its result is returned.
            tRet = super.onTouchEvent(event);
        } catch (NullPointerException e) {
            LogSettings.reportExceptionAsync(e);
            return false;
        } 
        catch (OutOfMemoryError e) {
            return tRet;
        }
        
        // Text selection lasts one gesture: once its ACTION_UP has reached the superclass, quick
        // selection is switched back on.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mTextSelectionMode == true) {
                mTextSelectionMode = false;
                setEnableQuickSelection(true);
            }
        }        
        
        return tRet;
    }    
       
    @Override
    public boolean performLongClick() {
        // Destroyed or detached views refuse long clicks.
        if (isDestroyed() || getParent() == null) {
            return false;
        }

        boolean tRet = false;
        BrowserSettings.ClickAction tClickAction = BrowserSettings.getInstance().getLongClickAction();
        HitTestResult tHTR = getHitTestResult();
        QuaraRenBrowserActivity tActivity = (QuaraRenBrowserActivity)mContext;
        int tType = tHTR.getType();
        
        // Only link hit types are intercepted, and only when the setting opens them in a new or
        // background tab. Plain images, text and other settings fall through to the default long
        // click.
        if (tType == HitTestResult.SRC_ANCHOR_TYPE || tType == HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
            tType == HitTestResult.IMAGE_ANCHOR_TYPE || tType == HitTestResult.ANCHOR_TYPE) {
            if (tClickAction == BrowserSettings.ClickAction.CLICK_ACTION_OPEN_IN_NEW_TAB) {
                openLinkInNewTab(tActivity, tHTR, false);
                
                tRet = true;
            }
            else if (tClickAction == BrowserSettings.ClickAction.CLICK_ACTION_OPEN_IN_BACKGROUND_TAB) {
                openLinkInNewTab(tActivity, tHTR, true);
                
                tRet = true;
            }
        }
        
        if (!tRet) {
            tRet = super.performLongClick();
        }
        return tRet;
    }

    /**
     * The extra of a linked image is the image's url, so its link is asked of the focused node
     * and opened by the activity's handler, as the context menu's items are.
     */
    private void openLinkInNewTab(QuaraRenBrowserActivity activity, HitTestResult hit, boolean background) {
        if (hit.getType() != HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            activity.openUrlInNewTab(hit.getExtra(), background);
        } else {
            requestFocusNodeHref(activity.mHandler.obtainMessage(QuaraRenBrowserActivity.FOCUS_NODE_HREF,
                    background ? R.id.open_in_background_menu_id : R.id.open_newtab_context_menu_id, 0));
        }
    }

    @Override
    public boolean performClick() {
        // Same destroyed guard as the touch path.
        if (isDestroyed()) {
            return false;
        }

        return super.performClick();
    }    
    
    @Override
    public void notifyPageStarted(WebView view, final String url) {
        super.notifyPageStarted(view, url);
        
        // A new page off the home page starts with mIsTop and mIsLeftMost set, so a downward flick
        // right after load takes the code-2 branch. On the home page, top and bottom are cleared
        // instead.
        if (!isHomePage()) {
            mIsTop = true;
            mIsLeftMost = true;
        }   
        else {
            mIsTop = false;
            mIsBottom = false;
        }
        
        // Mode 1 is reading mode, mode 3 is forum mode
        if (mMode != 1 && mMode != 3) {
            ((QuaraRenBrowserActivity)getContext()).setFuncButtonType(QuaraRenBrowserActivity.FuncButtonTypeEnum.FuncButton_none);
        }
    }
    
    @Override
    public void notifyPageFinished(final String url) {
        super.notifyPageFinished(url);
        // The button is switched on only when the finished URL is the bundled asset page for the
        // current mode: 1, 3, or 5 with simple.html. Other URLs leave the button as it was.
        if (mMode == 1) {
            if (url.equals("file:///android_asset/ReadingMode.html")) {
                ((QuaraRenBrowserActivity)getContext()).setFuncButtonType(QuaraRenBrowserActivity.FuncButtonTypeEnum.ReadingMode_On);
            }
        }
        else if (mMode == 3) {
            if (url.equals("file:///android_asset/forum.html")) {
                ((QuaraRenBrowserActivity)getContext()).setFuncButtonType(QuaraRenBrowserActivity.FuncButtonTypeEnum.ForumMode_On);
            }
        }
        else if (mMode == 5) {
            if (url.equals("file:///android_asset/simple.html")) {
                ((QuaraRenBrowserActivity)getContext()).setFuncButtonType(QuaraRenBrowserActivity.FuncButtonTypeEnum.SimpleMode_On);
            }            
        }
    }
        
    @Override
    public void refreshNavHomeButtonsStatus() {
        QuaraRenBrowserActivity act = (QuaraRenBrowserActivity)mContext;
        if (mWebListener.isCurrent()) {
            act.postRefreshNavHomeStatusMessage();
        }
    }

	@Override
	public void onSwitchToFront() {
		super.onSwitchToFront();
		QuaraRenBrowserActivity activity = (QuaraRenBrowserActivity)getContext();
		//if it is in simple mode, set func_icon as simple mode
		if(mMode == 5){
			activity.setFuncButtonType(QuaraRenBrowserActivity.FuncButtonTypeEnum.SimpleMode_On);
		}else if(!mReadingModeController.isReadingModeDataAvailable() && !mForumController.isForumModeDataAvailable()){
			 //both reading mode and forum mode null
			activity.setFuncButtonType(QuaraRenBrowserActivity.FuncButtonTypeEnum.FuncButton_none);
		}else if (mReadingModeController.isReadingModeDataAvailable()) {
			// Reading data wins: when both reading and forum data exist, the button reflects
			// reading mode, showing On only when mMode is 1.
			activity.setFuncButtonType(mMode == 1 ? QuaraRenBrowserActivity.FuncButtonTypeEnum.ReadingMode_On : QuaraRenBrowserActivity.FuncButtonTypeEnum.ReadingMode_Off);
		}
		else if (mForumController.isForumModeDataAvailable()) {
			activity.setFuncButtonType(mMode == 3 ? QuaraRenBrowserActivity.FuncButtonTypeEnum.ForumMode_On : QuaraRenBrowserActivity.FuncButtonTypeEnum.ForumMode_Off);
		}
	}

	
	@Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Size changes after destroy are ignored entirely.
        if (!mDestroyed) {
            super.onSizeChanged(w, h, ow, oh);
            
            // At the bottom, the view is re-pinned to the new bottom edge. Example: a range of
            // 3000 and a new height of 800 scroll to y=2200.
            if (mIsBottom) {
                mIsScroll = false;
                scrollTo(getScrollX(), computeVerticalScrollRange() - getHeight());                
                mIsScroll = true;
            }
            QuaraRenBrowserActivity tActivity = (QuaraRenBrowserActivity)mContext;
            
            // screenMode 2 clears mIsTop and 1 sets it; other values leave it unchanged.
            if(tActivity.screenMode==2){
            	this.mIsTop = false;
            }
            if(tActivity.screenMode==1){
            	this.mIsTop = true;
            }
            // If soft keyboard is active, don't proceed to set toolbar visibility according to browser
            // settings.
            if(inputMethodManager.isActive())      
            	tActivity.startTimer(0, 100);
            else
            	tActivity.startTimer(0, 9);
        }
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (!mDestroyed) {
            // The four flags are recomputed from the new offsets on every user scroll. Before any
            // URL has loaded, or on the home page, they all stay false.
            if (mIsScroll) {
                super.onScrollChanged(l, t, oldl, oldt);
        
                mIsTop = false;
                mIsBottom = false;
                mIsLeftMost = false;
                mIsRightMost = false;
                
                if (mLoadedUrl != null && !isHomePage()) {
                    if (t == 0) {
                        mIsTop = true;
                    }
                    // Equality is exact. Example: with range 3000 and height 800, t=2200 sets the
                    // bottom flag but t=2199 does not.
                    if (t == computeVerticalScrollRange() - getHeight()) {
                        mIsBottom = true;        
                    }                
                    if (l == 0) {
                        mIsLeftMost = true;
                    }
                    if (l == computeHorizontalScrollRange() - getWidth()) {
                        mIsRightMost = true;
                    }                
                }
            }
        }
    }
    
    /**
     * Scrolls vertically by y pixels, clamped between 0 and range minus height. It returns early
     * when already at the edge it is moving toward, and a y of 0 scrolls by nothing.
     */
    public void scrollHorizontal(int y) {
        final int tScrollY = getScrollY();
        if (y < 0) {
            if (tScrollY <= 0) {
                return;
            }

            // Example: at scrollY 40, y=-100 becomes -40, stopping exactly at the top.
            if (y + tScrollY < 0) {
                y = -tScrollY;
            }
        } else if (y > 0) {
            final int tHeight = getHeight();
            final int tScrollRange = computeVerticalScrollRange();
            if (tScrollY + tHeight >= tScrollRange) {
                return;
            }

            // Example: with range 3000, height 800 and scrollY 2100, y=300 becomes 100, ending at
            // 2200.
            if (y + tScrollY + tHeight > tScrollRange) {
                y = tScrollRange - tScrollY - tHeight;
            }
        }
        
        scrollBy(0, y);                    
    }
    
    @Override
    public void onReadingModeDataReady(boolean aSupported) {
    	super.onReadingModeDataReady(aSupported);
    	
    	// While reading mode is showing, the button is left alone; otherwise it offers reading
    	// mode if supported, else it is set to none.
    	if (mMode != 1) {
    		if (aSupported) {
    			((QuaraRenBrowserActivity)getContext()).setFuncButtonType(QuaraRenBrowserActivity.FuncButtonTypeEnum.ReadingMode_Off);    	
    		}
    		else {
    			((QuaraRenBrowserActivity)getContext()).setFuncButtonType(QuaraRenBrowserActivity.FuncButtonTypeEnum.FuncButton_none);    	
    		}
    	}
    }

    @Override
    public void onForumModeAvailable(boolean aAvailable) {
    	super.onForumModeAvailable(aAvailable);

    	if (mMode != 3) {
    		if (aAvailable) {
    			QuaraRenBrowserActivity activity = ((QuaraRenBrowserActivity)getContext());
    			activity.setFuncButtonType(QuaraRenBrowserActivity.FuncButtonTypeEnum.ForumMode_Off);    	

    			// Each availability callback outside forum mode reports the loaded URL with the
    			// active network name and the values 0 and 4.
    			QuaraRenMonitoringAgent.getInstance(mContext).reportUrl(new QuaraRenMonitoringData.MonitoringUrlRecord(getLoadedUrl(), Network.getActiveNetworkName(mContext), 0, 4));
    		}
    		else {
    			((QuaraRenBrowserActivity)getContext()).setFuncButtonType(QuaraRenBrowserActivity.FuncButtonTypeEnum.FuncButton_none);    	
    		}
    	}
    }    
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each draw refreshes the horizontal flags, so they also follow scrolls that
        // onScrollChanged skipped. The >= test marks a page narrower than the view as right-most:
        // range 900 and width 1080 give 0 >= -180.
        final int tRange = computeHorizontalScrollRange();
        if (getScrollX() >= tRange - getWidth()) {
            mIsRightMost = true;
        } else {
            mIsRightMost = false;
        }
        if (getScrollX() == 0) {
            mIsLeftMost = true;
        } else {
            mIsLeftMost = false;
        }

        if (tRange != mScrollRange) {
            mScrollRange = tRange;
        }
    }    

    /**
     * Exposes the protected computeVerticalScrollRange through the core class's public method.
     */
    @Override
    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }
}
