/*
 * An overlay drawn above a QuaraRenWebViewCore that lets the user pick text with two draggable pin
 * images and then copy, share or search it. attatchWebView must come first, because
 * startSelecting, touch handling, the highlight calls and the command clicks all call into
 * mWebView. startSelecting turns the overlay on. Touches then place and drag the pins, and
 * highlightSelection sends the pin positions to the web view. On release, moveCommandPane shows
 * the command pane next to the pin being dragged. A command click acts on the clipboard text and
 * calls endSelecting, which hides everything. mSelectedImage and mSelectedX/mSelectedY hold the
 * drag state shared between these steps.
 */
package cn.quararen.browser.ui;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.quararen.browser.R;

public class TextSelectionView extends RelativeLayout {
    private ImageView mImagePinUp;
    private ImageView mImagePinDown;
    private View mCommandPane;
    private View mTextCopy;
    private View mTextShare;
    private View mTextSearch;

    /**
     * While true, onTouchEvent consumes every event. Otherwise it returns false and touches fall
     * through to what is underneath.
     */
    private boolean mIsSelecting;

    /**
     * The pin being dragged: mImagePinUp, mImagePinDown or null. Null means the next ACTION_DOWN
     * places both pins anew at the touch point.
     */
    private ImageView mSelectedImage;

    private ClickListener mOnClickListener;
    private QuaraRenWebViewCore mWebView;

    /**
     * Offset of the touch point inside the dragged pin, subtracted from the touch coordinates to
     * get the pin's top-left margin. For example, a pin 40 px wide with offset (20, 0) touched at
     * (100, 300) gets margins (80, 300).
     */
    private int mSelectedX;
    private int mSelectedY;
    private Context mContext;

    public TextSelectionView(Context context) {
         super(context);
         mContext = context; 
        
         init();
    }
    
    public TextSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context; 
        
        init();
    }
    
    /**
     * Clearing mSelectedImage makes the first touch after this call lay down a fresh pair of pins
     * rather than drag old ones.
     */
    public void startSelecting() {
        mWebView.setTextSelectionMode(true);
        mIsSelecting = true;
        mSelectedImage = null;
        setVisibility(View.VISIBLE);
    }
    
    
    /**
     * Also called after every command click, so each copy, share or search leaves selection mode
     * and removes the web view's highlight.
     */
    public void endSelecting() {
        mIsSelecting = false;
        mImagePinUp.setVisibility(View.GONE);
        mImagePinDown.setVisibility(View.GONE);
        mCommandPane.setVisibility(View.GONE);
        setVisibility(View.GONE);
        mSelectedImage = null;
        mWebView.setTextSelectionMode(false);
        mWebView.cancelHighlight();
    }

    /**
     * Inflates the layout into this view itself, routes the three command views to one shared
     * listener, and starts with the overlay and its children hidden.
     */
    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.webview_text_selection, this);
        mImagePinDown = (ImageView) findViewById(R.id.text_selection_pin_down);
        mImagePinUp = (ImageView) findViewById(R.id.text_selection_pin_up);
        
        mCommandPane = (View) findViewById(R.id.text_selection_command);
        mTextCopy = (View) findViewById(R.id.text_selection_copy);
        mTextShare = (View) findViewById(R.id.text_selection_share);
        mTextSearch = (View) findViewById(R.id.text_selection_search);
        
        mOnClickListener = new ClickListener();
        mTextCopy.setOnClickListener(mOnClickListener);
        mTextShare.setOnClickListener(mOnClickListener);
        mTextSearch.setOnClickListener(mOnClickListener);
        
        mImagePinUp.setVisibility(View.GONE);
        mImagePinDown.setVisibility(View.GONE);
        mCommandPane.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }
    
    public void attatchWebView(QuaraRenWebViewCore webView) {
        mWebView = webView;
    }
    
    /**
     * Moves the dragged pin so the touch point sits at the grab offset, stops the pins from
     * crossing, and sends the web view two points: the bottom centre of pin down and the top
     * centre of pin up.
     */
    private void highlightSelection(MotionEvent ev) {
        if (mSelectedImage != null) {
            RelativeLayout.LayoutParams lpDown = (LayoutParams) mImagePinDown.getLayoutParams();
            RelativeLayout.LayoutParams lpUp = (LayoutParams) mImagePinUp.getLayoutParams();
            RelativeLayout.LayoutParams lp = (LayoutParams) mSelectedImage.getLayoutParams();
            int left = (int) ev.getX() - mSelectedX;
            int top = (int) ev.getY() - mSelectedY;
            
            if (mSelectedImage == mImagePinUp) {
                // Pin up is held at or below the bottom edge of pin down. For example, pin down
                // with topMargin 200 and height 40 keeps pin up's top at 240 or more.
                top = Math.max(top, lpDown.topMargin + mImagePinDown.getHeight());
            } else if (mSelectedImage == mImagePinDown) {
                // Pin down is likewise kept with its bottom at or above pin up's top.
                top = Math.min(top, lpUp.topMargin - mImagePinUp.getHeight());
            }
            
            // Keeps the pin's top-left corner at least 40 px from the view's right and bottom
            // edges.
            left = Math.min(left, getWidth() - 40);
            top = Math.min(top, getHeight() - 40);
            
            lp.setMargins(left, top, 0, 0);
            mSelectedImage.setLayoutParams(lp);
            
            // getLayoutParams returns each view's own params object, so lp is the same instance as
            // lpDown or lpUp, and these reads already see the new margins.
            int x1 = lpDown.leftMargin + (mImagePinDown.getWidth()/2);
            int y1 = lpDown.topMargin + (mImagePinDown.getHeight());
            
            int x2 = lpUp.leftMargin + (mImagePinUp.getWidth()/2);
            int y2 = lpUp.topMargin;
            
            mWebView.highlight(x1, y1, x2, y2);
            
        }
    }
    
    /**
     * Centres the pane horizontally on the selected pin, clamps it inside the view's width, and
     * puts it 10 px above or below that pin.
     */
    private void moveCommandPane() {
        if (mSelectedImage != null) {
            mCommandPane.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (LayoutParams) mCommandPane.getLayoutParams();
            RelativeLayout.LayoutParams lpSelected = (LayoutParams) mSelectedImage.getLayoutParams();
            int cmdWidth = mCommandPane.getWidth();
            int cmdHeight = mCommandPane.getHeight();
            
            // Example: pin left 100 and width 40, pane width 200, view width 480 gives
            // min(100+20-100, 280) = 20, then max(0, 20) = 20.
            int left = Math.min(lpSelected.leftMargin + (mSelectedImage.getWidth()/2) - (cmdWidth/2), getWidth() - cmdWidth);
            left = Math.max(0, left);
            
            // The pane has just been switched from GONE, so before layout its measured size can be
            // 0. A quarter of the view width and 80 px serve as fallbacks.
            if (cmdWidth == 0) {
                left = getWidth()/4;
            }
            if (cmdHeight == 0) {
                cmdHeight = 80;
            }
            
            int topMargin = lpSelected.topMargin;
            int bottomMargin = getHeight() - lpSelected.topMargin - mSelectedImage.getHeight();  
            
            boolean showOnTop = false;
            // Pin down gets the pane above when there is room above it; pin up gets it above only
            // when there is no room below. With cmdHeight 80 and pin down at top 150, 150 > 90, so
            // the pane goes to top 60.
            if ((mSelectedImage == mImagePinDown && topMargin > cmdHeight + 10)
                    || (mSelectedImage == mImagePinUp && bottomMargin < cmdHeight + 10)) {
                showOnTop = true;
            }
            
            if (showOnTop) {
                lp.setMargins(left , lpSelected.topMargin - cmdHeight - 10, 0, 0);
            } else {
                lp.setMargins(left , lpSelected.topMargin + mSelectedImage.getHeight() + 10, 0, 0);
            }
            
            mCommandPane.setLayoutParams(lp);
        }
    }
    
    /**
     * The hit box is the pin's bounds widened by 10 px left and right, plus 20 px above pin down
     * and 20 px below pin up.
     */
    private boolean isOnPinImage(MotionEvent ev, ImageView image) {
        RelativeLayout.LayoutParams lp = (LayoutParams) image.getLayoutParams();
        
        int offset = 10;
        int allowedTop = lp.topMargin- (image == mImagePinDown ? 20 :0);
        int allowedLeft = lp.leftMargin - offset;
        int allowedBottom = lp.topMargin + image.getHeight() + (image == mImagePinUp ? 20 : 0);
        int allowedRight = lp.leftMargin + image.getWidth() + offset;
        
        return ((ev.getX() >= allowedLeft)
                && (ev.getX() <= allowedRight)
                && (ev.getY() >= allowedTop)
                && (ev.getY() <= allowedBottom));
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        
        // Pin down is tested first, so it wins where the two hit boxes overlap. A touch on neither
        // pin keeps the current mSelectedImage.
        if (mIsSelecting) {
            if (isOnPinImage(ev, mImagePinDown)) {
                mSelectedImage = mImagePinDown;   
            } else if (isOnPinImage(ev, mImagePinUp)) {
                mSelectedImage = mImagePinUp;
            }

            // Grab offsets: top centre for pin down, bottom centre for pin up.
            if (mSelectedImage == mImagePinDown) {
                mSelectedX = mImagePinDown.getWidth()/2;
                mSelectedY = 0;
            } else if (mSelectedImage == mImagePinUp) {
                mSelectedX = mImagePinUp.getWidth()/2;
                mSelectedY = mImagePinUp.getHeight();
            }

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mImagePinUp.setVisibility(View.VISIBLE);
                    mImagePinDown.setVisibility(View.VISIBLE);
                    mCommandPane.setVisibility(View.GONE);

                    // First touch of a selection: pin down is placed so its bottom edge is at the
                    // touch y and pin up so its top edge is there, both centred on x. Pin up
                    // becomes the dragged pin, so the drag extends the selection downward.
                    if (mSelectedImage == null) {                    
                        mSelectedImage = mImagePinUp;
                        mSelectedX = mImagePinUp.getWidth()/2;
                        mSelectedY = 0;

                        RelativeLayout.LayoutParams lpDown = (LayoutParams) mImagePinDown.getLayoutParams();
                        int left = (int) ev.getX() - mImagePinDown.getWidth()/2;
                        int top = (int) ev.getY() - mImagePinDown.getHeight();
                        lpDown.setMargins(left, top, 0, 0);        
                        mImagePinDown.setLayoutParams(lpDown);

                        RelativeLayout.LayoutParams lpUp = (LayoutParams) mImagePinUp.getLayoutParams();
                        left = (int) ev.getX() - mImagePinUp.getWidth()/2;
                        top = (int) ev.getY();
                        lpUp.setMargins(left, top, 0, 0);        
                        mImagePinUp.setLayoutParams(lpUp);
                    } 
                    break;

                case MotionEvent.ACTION_MOVE:
                    mCommandPane.setVisibility(View.GONE);
                    highlightSelection(ev);
                    break;

                // A final highlight at the release point, then the command pane appears beside the
                // dragged pin.
                case MotionEvent.ACTION_UP:
                    highlightSelection(ev);
                    moveCommandPane();
                    break;

                case MotionEvent.ACTION_CANCEL:
                    break;
            }

            // Consuming every event while selecting keeps touches from reaching the web view
            // underneath.
            return true;
        }
        
        return false;
    }
    
    
    /**
     * Links matching "quararen:" are dropped, so only the text is shared. Having no activity to
     * handle the chooser is silently ignored.
     */
    private void share(CharSequence text, String url) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (url == null || url.startsWith("quararen:")) {
            url = "";
        }
        // An empty url uses the text-only format string. Otherwise the format gets both the text
        // and the url.
        String sharedText = TextUtils.isEmpty(url) ? (getContext().getString(
                R.string.sharepage_text_url_format, text)) : (getContext().getString(
                R.string.sharepage_text_titleurl_format, text, url));
        send.putExtra(Intent.EXTRA_TEXT, sharedText);
        try {
            getContext().startActivity(Intent.createChooser(send,
                    getContext().getString(R.string.menu_text_copy)));
        } catch (ActivityNotFoundException ex) {
            // if no app handles it, do nothing
        }
    }

    /**
     * Sends the text as a web search query back to QuaraRenBrowserActivity.
     */
    private void search(CharSequence text) {
        // setClass aims the search intent straight at QuaraRenBrowserActivity, carrying the text
        // as the SearchManager.QUERY extra.
        Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
        search.setClass(this.mContext, QuaraRenBrowserActivity.class);
        search.putExtra(SearchManager.QUERY, text);
        getContext().startActivity(search);
    }

    /**
     * Every command first calls copyHighlighted and then reads the clipboard, so copy, share and
     * search all act on whatever text is on the clipboard after that call.
     */
    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mWebView.copyHighlighted();    
            
            ClipboardManager clip = (ClipboardManager) getContext().getSystemService(
                    Context.CLIPBOARD_SERVICE);
            CharSequence text = clip.getText();
            if (v == mTextCopy) {
                Toast.makeText(mContext, R.string.toast_text_copied, Toast.LENGTH_SHORT).show();
            } else if (v == mTextShare) {
                share(text, mWebView.getLoadedUrl());
            } else if (v == mTextSearch) {
                search(text);
            }

            // Runs for every clicked view, including one that matches none of the three commands.
            endSelecting();
        }
    }
}
