/*
 * Lets a website row be dragged to a new place and dropped there. A press on a website row's
 * visible handle copies the row into mDragBitmap and claims the touch. From then on onTouchEvent
 * follows the finger, and scrolls the list near its top and bottom edges. On release it hands the
 * source and target positions to the adapter. While mDragBitmap is set, dispatchDraw paints the
 * translucent copy over the rows. A non-null mDragBitmap is the only drag state the three methods
 * share.
 */
package cn.quararen.browser.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.BookmarkFolderAdapter;

/**
 * Favourites list whose websites can be dragged by their handle (ImageViewFolderItem2): dropped on
 * a website the item moves there, dropped on a folder it goes into that folder. Folders are not
 * dragged; touches elsewhere keep the ListView's clicks and context menu.
 */
public class DragDropListView extends ListView {
	/** Set after a drop changed the list; the activity saves the order and clears it. */
	public boolean isDraged = false;
	/**
	 * Read only at the press, so turning it on does not stop a drag already under way.
	 */
	private boolean mDisableDragDrop = false;
	private Bitmap mDragBitmap;
	private int mDragPos;
	/**
	 * mDragY is the finger's y in list coordinates. mDragOffset is the press point's distance
	 * below the row top, so the copy keeps its grab point under the finger: a press at 250 on a
	 * row whose top is 200 gives 50, and at y 400 the copy is drawn at 350.
	 */
	private int mDragY;
	private int mDragOffset;
	private Paint mPaint = new Paint();

	public DragDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Alpha 160 of 255 lets the rows under the dragged copy show through.
		mPaint.setAlpha(160);
	}

	public void setDisableDragDrop(boolean disable) {
		mDisableDragDrop = disable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && !mDisableDragDrop) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION
					&& getAdapter().getItemViewType(pos) == BookmarkFolderAdapter.WEBSITE_TYPE) {
				// getChildAt counts only the visible children, so the adapter position is shifted:
				// position 12 with 9 as the first visible row is child 3.
				ViewGroup item = (ViewGroup) getChildAt(pos - getFirstVisiblePosition());
				View handle = item.findViewById(R.id.ImageViewFolderItem2);
				Rect r = new Rect();
				handle.getDrawingRect(r);
				item.offsetDescendantRectToMyCoords(handle, r);
				// The handle's rect is now in the row's coordinates, so the touch point is moved
				// by the row's left and top before it is tested.
				if (handle.getVisibility() == View.VISIBLE && r.contains(x - item.getLeft(), y - item.getTop())) {
					mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
					item.draw(new Canvas(mDragBitmap));
					mDragPos = pos;
					mDragOffset = y - item.getTop();
					mDragY = y;
					invalidate();
					// Returning true takes the whole gesture, so this touch gives no click or long
					// press, and its later events reach onTouchEvent.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without a drag the list scrolls, clicks and long-presses as usual.
		if (mDragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		mDragY = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Near the top or bottom edge the list scrolls so the item can go past the screen.
			int edge = getHeight() / 6;
			if (mDragY < edge) {
				smoothScrollBy(-mDragBitmap.getHeight() / 4, 0);
			} else if (mDragY > getHeight() - edge) {
				smoothScrollBy(mDragBitmap.getHeight() / 4, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			// The target row is the one under the finger at mid-width. A release outside any row
			// or back on the source row changes nothing and leaves isDraged as it was.
			int to = pointToPosition(getWidth() / 2, mDragY);
			if (to != INVALID_POSITION && to != mDragPos) {
				((BookmarkFolderAdapter) getAdapter()).notifyDragItemPosition(mDragPos, to);
				isDraged = true;
			}
			// Clearing the bitmap ends the drag, so the invalidate below draws the list without
			// the copy.
			mDragBitmap = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragBitmap = null;
			break;
		}
		// Redrawn on every event so the copy follows mDragY.
		invalidate();
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffset, mPaint);
		}
	}
}
