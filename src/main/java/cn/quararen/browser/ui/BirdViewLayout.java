package cn.quararen.browser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import cn.quararen.browser.R;
import cn.quararen.browser.model.BirdViewBlock;

/**
 * Layout to hold bird view buttons and handle touch events
 */
public class BirdViewLayout extends AbsoluteLayout {
	
	private BirdViewTile mViewButton;
	private boolean mScrolled = false;
	private OnCreateContextMenuListener mContextMenuListener = new OnCreateContextMenuListener() {
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// A scroll or fling since the last down suppresses the menu, so a long press that
			// turned into a drag adds no bookmark item.
			if(mScrolled) {
				return;
			}
			
			MenuItem addBookmark = menu.add(getContext().getResources().getString(R.string.menu_add_bookmark));
			addBookmark.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// mViewButton is whichever tile was under the last down event; it is null when
					// the press landed outside every child.
					if(mViewButton == null) {
						return true;
					}
					BirdViewBlock block = mViewButton.getBlock();
					((QuaraRenBrowserActivity) getContext()).doAddBookmark(block.getTag(), block.getXPath());
					return true;
				}
			});
		}
	};
	
	private BirdViewGestureListener mListener = new BirdViewGestureListener();
	private GestureDetector mDector;

	/**
	 * Creates a BirdViewLayout
	 * @param context The parent context
	 */
	public BirdViewLayout(Context context) {
		super(context);
		mDector = new GestureDetector(context, mListener);
		setOnCreateContextMenuListener(mContextMenuListener);
	}
	
	/**
	 * Creates a BirdViewLayout from xml
	 * @param context The parent context
	 * @param attrs XML attributes
	 */
	public BirdViewLayout(Context context, AttributeSet attrs) {
		super(context,attrs);
		mDector = new GestureDetector(context, mListener);
		setOnCreateContextMenuListener(mContextMenuListener);
	}
	
	/**
	 * Creates a BirdViewLayout from xml
	 * @param context The parent context
	 * @param attrs XML attributes
	 * @param defStyle Default Style
	 */
	public BirdViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		mDector = new GestureDetector(context, mListener);
		setOnCreateContextMenuListener(mContextMenuListener);
	}
        
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
           // Every touch is taken from the children so the gesture detector sees the full stream;
           // tiles never get touch events directly.
           return true;
        }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Inform the base class to do what it does
		super.onTouchEvent(event);
		// Do all the work in the gesture detector
		mDector.onTouchEvent(event);
		// Returning true keeps this view as the target for the rest of the gesture, so moves and
		// ups keep reaching the detector.
		return true;
	}
	
	/**
	 * Hit test in this layout's visible coordinates: child bounds are shifted by the scroll
	 * offset, and both edges count as inside.
	 */
	private boolean pointInView(View v, float x, float y) {
		int left = v.getLeft();
		int top = v.getTop();
		
		int scrollX = this.getScrollX(); // View was scrolled left/right
		int scrollY = this.getScrollY(); // View was scrolled up/down
		
		left -= scrollX;
		top -= scrollY;
		
		int w = v.getWidth();
		int h = v.getHeight();
		return x >= left && x <= left + w && y >= top && y <= top + h;
	}
	
/**
 * Gesture listener class
 */
final class BirdViewGestureListener extends GestureDetector.SimpleOnGestureListener {
	@Override
	public boolean onDown(MotionEvent e) {
		// Cleared on each down so a tap on empty space never acts on the tile from an earlier
		// gesture.
		mViewButton = null;
		for(int i = 0; i < getChildCount(); i++) {
			// Each child is assumed to be a ViewGroup whose first child is a BirdViewTile; any
			// other child type fails the cast.
			ViewGroup child = (ViewGroup) getChildAt(i);
			// Children are checked in index order and the first hit wins where bounds overlap.
			if(pointInView(child, e.getX(), e.getY())) {
				mViewButton = (BirdViewTile) child.getChildAt(0);
				break;
			}
		}
		
		// Reset here so the context menu check only reflects movement within the current gesture.
		mScrolled = false;
		return true;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
                ((QuaraRenWebView)BirdViewLayout.this.getParent()).scrollHorizontal((int) distanceX);
		mScrolled = true;
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
                ((QuaraRenWebView)BirdViewLayout.this.getParent()).flingScroll((int) velocityX, -(int) velocityY);
		mScrolled = true;
		return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Runs only after the detector rules out a double tap, so a quick second tap does not open
		// the tile.
		if(mViewButton != null) {
			mViewButton.onClicked();
		}
		
		return true;
	}
}
}
