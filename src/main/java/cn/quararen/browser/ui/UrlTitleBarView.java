/*
 * Renders the browser's title bar: the page URL or title, a loading progress bar, a stop/refresh
 * button on the right and a bookmark toggle. onInterceptTouchEvent takes every touch, and
 * onTouchEvent picks the target child by x position. It marks that child pressed and sends it the
 * ACTION_UP so its click listener runs; a press on the URL frame also starts a delayed LONG_PRESS
 * message that opens a context menu. setLoadingProgress stores the loaded URL in mUrl and picks
 * which buttons show through setActionButtonStatus, which records the right button's mode for
 * onClick. The context must be a QuaraRenBrowserActivity.
 */
package cn.quararen.browser.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.model.QuaraRenProtocolUrlMapper;

public class UrlTitleBarView extends LinearLayout implements View.OnClickListener
{
    /**
     * Set by the one-argument constructor, so it holds the most recently built bar; null until one
     * is constructed.
     */
    private static UrlTitleBarView Instance = null;
    
    public static UrlTitleBarView GetInstance()
    {
        return Instance;
    }
    
    @Override
    public void createContextMenu(ContextMenu menu)
    {
        // Inflates the bar's menu first, then lets the activity add or adjust items for this view.
        QuaraRenBrowserActivity ctx = (QuaraRenBrowserActivity)getContext();
        ctx.getMenuInflater().inflate(R.menu.urltitlebar_context, menu);
        ctx.onCreateContextMenu(menu, this, null);
    }
    
    private void showUrlTitleBarContextMenu()
    {
        // Called from the long-press handler; the parent chain ends in the framework calling
        // createContextMenu above.
        getParent().showContextMenuForChild(UrlTitleBarView.this);
    }
    
    /**
     * Progress in [0, max) means still loading, and max is 100 from the constructor. For example,
     * 60 with a non-empty title shows the bookmark button and the stop button. 100, or any
     * negative value, takes the finished branch.
     */
    public void setLoadingProgress(int newProgress, QuaraRenWebView view)
    {
        if (view != null)
        {
            // The bookmark checks in setActionButtonStatus and onClick read this stored value.
            mUrl = view.getLoadedUrl();
        }
        // When view is null, mUrl keeps the URL from an earlier call, so the bookmark check uses
        // that stale value.
        if ((newProgress >= 0) && (newProgress < _loadingProgressBar.getMax()))
        {
            _loadingProgressBar.setVisibility(View.VISIBLE);
            _loadingProgressBar.setProgress(newProgress);
            
            if (view != null)
            {
                // The bookmark button needs more than half the page loaded and a known title: 51
                // shows it, 50 hides it.
                if ((newProgress > 50) && (!TextUtils.isEmpty(view.getTitle())))
                {
                    setActionButtonStatus(ActionButtonTypeEnum.AddBookmark_Off, true);
                } else {
                    setActionButtonStatus(ActionButtonTypeEnum.AddBookmark_Off, false);
                }
            } else {
                setActionButtonStatus(ActionButtonTypeEnum.AddBookmark_Off, false);
            }
            setActionButtonStatus(ActionButtonTypeEnum.StopLoading, true);
        } else {
            // On finish the bar stays visible but drops to 0 instead of being hidden.
            _loadingProgressBar.setVisibility(View.VISIBLE);
            _loadingProgressBar.setProgress(0);
            String realUrl = QuaraRenProtocolUrlMapper.getMappedRealUrl(mUrl);
            // Refresh and bookmark show only when the mapper yields null or an empty string for
            // mUrl; any non-empty mapped URL hides both.
            if (TextUtils.isEmpty(realUrl))
            {
                setActionButtonStatus(ActionButtonTypeEnum.DoRefresh, true);
                setActionButtonStatus(ActionButtonTypeEnum.AddBookmark_Off, true);
            } else {
                setActionButtonStatus(ActionButtonTypeEnum.DoRefresh, false);
                setActionButtonStatus(ActionButtonTypeEnum.AddBookmark_Off, false);
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The pressed flag set on ACTION_DOWN records which child owns the gesture; UP, MOVE and
        // CANCEL read it.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN: {
                if (_rightBtnView.getVisibility() == View.VISIBLE)
                {
                    int touchX = (int)event.getX();
                    // The button's getLeft is relative to its container, so the container's left
                    // is added to compare in this view's coordinates.
                    if (touchX > ((View)_rightBtnView.getParent()).getLeft() + _rightBtnView.getLeft())
                    {
                        _rightBtnView.setPressed(true);
                        break;
                    }
                }
                
                if (_bookmarkBtnView.getVisibility() == View.VISIBLE)
                {
                    int touchX = (int)event.getX();
                    // The bookmark button is tested only when the right button did not claim the
                    // touch.
                    if (touchX < _bookmarkBtnView.getRight())
                    {
                        _bookmarkBtnView.setPressed(true);
                        break;
                    }
                }
                
                _urlFrameView.setPressed(true);
                // Posts LONG_PRESS after the system long-press timeout; UP, an out-of-bounds MOVE
                // and CANCEL remove it.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(LONG_PRESS), ViewConfiguration.getLongPressTimeout());
                
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (_rightBtnView.isPressed())
                {
                    if (_rightBtnView.getVisibility() == View.VISIBLE)
                    {
                        // Dispatching UP to a view already marked pressed lets its standard touch
                        // handling perform its click, which reaches onClick or the title listener.
                        _rightBtnView.dispatchTouchEvent(event);
                    }
                    _rightBtnView.setPressed(false);
                } else if (_bookmarkBtnView.isPressed()) {
                    if (_bookmarkBtnView.getVisibility() == View.VISIBLE)
                    {
                        _bookmarkBtnView.dispatchTouchEvent(event);
                    }
                    _bookmarkBtnView.setPressed(false);
                } else  if (_urlFrameView.isPressed())
                {
                    // Removing the pending message first keeps a short tap from also opening the
                    // context menu.
                    mHandler.removeMessages(LONG_PRESS);
                    _urlFrameView.dispatchTouchEvent(event);
                    _urlFrameView.setPressed(false);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Dragging more than the touch slop below the bar's bottom edge abandons the whole
                // gesture.
                if ((int)event.getY() > getHeight() + slop)
                {
                    _rightBtnView.setPressed(false);
                    _bookmarkBtnView.setPressed(false);
                    _urlFrameView.setPressed(false);
                    
                    mHandler.removeMessages(LONG_PRESS);
                    break;
                }

                int x = (int)event.getX();
                // Horizontal drift past the pressed target's edge plus slop releases only that
                // target.
                if (_rightBtnView.isPressed() && (x < _rightBtnView.getLeft() - slop))
                {
                    _rightBtnView.setPressed(false);
                } else if (_bookmarkBtnView.isPressed() && (_bookmarkBtnView.getVisibility() == View.VISIBLE) && (x > _bookmarkBtnView.getRight() + slop))
                {
                    _bookmarkBtnView.setPressed(false);
                } else if (_urlFrameView.isPressed() && (_urlFrameView.getVisibility() == View.VISIBLE) && ((x > _urlFrameView.getRight() + slop) || (x < _urlFrameView.getLeft() - slop)))
                {
                    _urlFrameView.setPressed(false);
                    mHandler.removeMessages(LONG_PRESS);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                _rightBtnView.setPressed(false);
                _bookmarkBtnView.setPressed(false);
                _urlFrameView.setPressed(false);
                mHandler.removeMessages(LONG_PRESS);
                break;
            }
        }
        // Consuming every event keeps the rest of each gesture arriving here.
        return true;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children never get touches directly; they see only the UP events that onTouchEvent
        // forwards.
        return true;
    }
    
    public void setUrl(String url)
    {
        // setUrl and setUrlTitle write the same text view, so the later call wins.
        _urlView.setText(url);
    }
    
    public void setUrlTitle(String title)
    {
        _urlView.setText(title);
    }
    
    public void setLock(Drawable d)
    {
        // setCompoundDrawables draws with the drawable's existing bounds, so the caller must set
        // them; the 4 px gap applies only when a drawable is given.
        _urlView.setCompoundDrawables(d, null, null, null);
        _urlView.setCompoundDrawablePadding(d != null ? 4 : 0); 
    }
    
    /**
     * StopLoading and DoRefresh share the right button slot; both AddBookmark values drive the
     * same bookmark button.
     */
    public static enum ActionButtonTypeEnum
    {
        StopLoading,
        DoRefresh,
        AddBookmark_On,
        AddBookmark_Off,
    }
    
    public void setActionButtonStatus(ActionButtonTypeEnum btnType, boolean visible)
    {
        switch (btnType)
        {
            case StopLoading:
            case DoRefresh: {
                // Hiding leaves _lastVisibleRightButton unchanged; onClick checks visibility
                // before acting on it.
                _rightBtnView.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (visible)
                {
                    _rightBtnView.setImageResource(btnType == ActionButtonTypeEnum.StopLoading ? R.drawable.browser_button_stop : R.drawable.browser_button_refresh);
                    _lastVisibleRightButton = btnType;
                }
                break;
            }
            case AddBookmark_On:
            case AddBookmark_Off: {
                _bookmarkBtnView.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (visible)
                {
                	// Queries the bookmark store for mUrl each time the button is shown: filled
                	// icon if bookmarked, plain icon otherwise.
                	if (Bookmarks.isBookmarkByUrl((QuaraRenBrowserActivity)getContext(), ((QuaraRenBrowserActivity)getContext()).getContentResolver(), mUrl))
                	{
                		_bookmarkBtnView.setImageResource(R.drawable.add_bookmark_2);
                	} else {
                		_bookmarkBtnView.setImageResource(R.drawable.add_bookmark);
                	}
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported btnType: " + btnType);
            }
        }
    }
    
    /**
     * Carries the checkbox state in Checked so the choice listener can write it and the OK
     * listener can read it.
     */
    public static class AddBookmarkComfirmDialogBuilder extends AlertDialog.Builder {
        public boolean Checked;
        public AddBookmarkComfirmDialogBuilder(Context context) {
            super(context);
        }
    }
    
    public UrlTitleBarView(Context context)
    {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.urltitlebar, this);
        _loadingProgressBar = (ProgressBar)findViewById(R.id.urltitlebar_loading_progress);
        // setLoadingProgress relies on this maximum of 100 to tell loading from finished.
        _loadingProgressBar.setMax(100);
        
        _urlView = (TextView)findViewById(R.id.urltitlebar_url);
        _rightBtnView = (ImageView)findViewById(R.id.urltitlebar_refreshbtn);
        _bookmarkBtnView = (ImageView)findViewById(R.id.urltitlebar_add_to_bookmark);
        _urlFrameView = (FrameLayout)findViewById(R.id.urltitlebar_urlframe);
        
        // Starts with a value that matches neither right-button case, so the right button does
        // nothing until setActionButtonStatus sets a mode.
        _lastVisibleRightButton = ActionButtonTypeEnum.AddBookmark_Off;
        
        // The context must be a QuaraRenBrowserActivity; any other context fails this cast at
        // construction.
        final QuaraRenBrowserActivity finalActivity = (QuaraRenBrowserActivity)context;
        OnClickListener titleTextClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the URL frame, the text and the progress bar all switch the activity's
                // title view mode with this argument.
                finalActivity.switchTitleViewMode(4);
            }
        };
        
        findViewById(R.id.urltitlebar_urlframe).setOnClickListener(titleTextClickListener);
        _urlView.setOnClickListener(titleTextClickListener);
        _bookmarkBtnView.setOnClickListener(this);
        
        _rightBtnView.setOnClickListener(this);
        _loadingProgressBar.setOnClickListener(titleTextClickListener);
        
        mHandler = new MyLongPressHandler();
        
        // Registered last, once every child reference is in place.
        Instance = this;
    }
    
    public void onClick(View v) {
        // An unbookmarked URL opens a dialog with one shortcut checkbox, while a bookmarked one is
        // removed at once with no dialog.
        if (v == _bookmarkBtnView)
        {
            if ((_bookmarkBtnView.getVisibility() == View.VISIBLE))
            {
            	if (!Bookmarks.isBookmarkByUrl((QuaraRenBrowserActivity)getContext(), ((QuaraRenBrowserActivity)getContext()).getContentResolver(), mUrl))
            	{
            		final AddBookmarkComfirmDialogBuilder builder = new AddBookmarkComfirmDialogBuilder(getContext());
            		CharSequence[] items = {(CharSequence)getContext().getString(R.string.create_desktop_shortcut)};
            		// Starts unchecked to match Checked's default of false, so OK with no toggle
            		// adds no shortcut.
            		boolean[] selected = {false};
            		builder.setTitle(R.string.add_to_bookmark)
            		.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
            			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            				builder.Checked = isChecked;
            			}
            		})
            		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {
            				((QuaraRenBrowserActivity)getContext()).doAddBookmark(builder.Checked);
            				// The icon changes here without a new query, on the assumption that
            				// doAddBookmark succeeded.
            				_bookmarkBtnView.setImageResource(R.drawable.add_bookmark_2);
            			}})
            		.setNegativeButton(R.string.cancel,null);
            		builder.show();
            	} else {
            		((QuaraRenBrowserActivity)getContext()).doRemoveBookmark(mUrl);
            		_bookmarkBtnView.setImageResource(R.drawable.add_bookmark);
            	}

            }
        } else if (v == _rightBtnView)
        {
            if (_rightBtnView.getVisibility() == View.VISIBLE)
            {
                // The mode recorded when the button was last shown decides between stopping the
                // current tab and reloading its web view.
                if (_lastVisibleRightButton == ActionButtonTypeEnum.StopLoading)
                {
                    ((QuaraRenBrowserActivity)getContext()).getTabController().getCurrentTab().stopLoading();
                } else if (_lastVisibleRightButton == ActionButtonTypeEnum.DoRefresh)
                {
                    ((QuaraRenBrowserActivity)getContext()).getTabController().getCurrentTab().getWebView().reload();
                }
            }
        }
    }
    
    // constructor for inflate
    public UrlTitleBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.urltitlebar, this);
        // Always throws after inflating, so this bar cannot be declared in an XML layout; only the
        // one-argument constructor works.
        throw new IllegalArgumentException("Unsupported attrs");
    }
    
    /**
     * Expose the child views so callers can change them directly, bypassing the state kept here.
     */
    public ProgressBar getLoadingProgressBar()
    {
        return _loadingProgressBar;
    }
    
    public ImageView getRightBtnView() {
        return _rightBtnView;
    }
    
    public TextView getUrlView() {
        return _urlView;
    }
    
    public ImageView getBookmarkBtnView() {
        return _bookmarkBtnView;
    }
    
    /**
     * Message code for the delayed long press; only one message type is used.
     */
    private static int LONG_PRESS = 1;
    /**
     * Created in the constructor, so it runs on that thread's looper. If the message is not
     * removed before the timeout, it releases the frame and opens the context menu.
     */
    private class MyLongPressHandler extends Handler {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == LONG_PRESS)
            {
                _urlFrameView.setPressed(false);
                showUrlTitleBarContextMenu();
            }
        }
    }
    
    private ProgressBar _loadingProgressBar;
    private TextView _urlView;
    private ImageView _bookmarkBtnView;
    /**
     * Read by onClick to decide between stop and reload.
     */
    private ActionButtonTypeEnum _lastVisibleRightButton;
    private ImageView _rightBtnView;
    private FrameLayout _urlFrameView;
    /**
     * Last loaded URL, set by setLoadingProgress and used for bookmark lookup and removal; null
     * until the first call with a non-null view.
     */
    private String mUrl;
    private MyLongPressHandler mHandler;
}
