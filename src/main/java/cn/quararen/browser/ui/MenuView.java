/*
 * Menu panel with eight item views looked up by id in a fixed order, so callers address items by
 * index 0 to 7 and set their icon, text and click listener. A click on the panel background hides
 * the whole menu. clearItems resets every item's icon, text and listener so the slots can be
 * refilled.
 */
package cn.quararen.browser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quararen.browser.R;

public class MenuView extends RelativeLayout{
	private View[] mItems;
	/**
	 * Also the size of mItems; onFinishInflate fills exactly this many slots, and any index
	 * outside 0 to 7 throws.
	 */
	private final static int MENU_COUNT = 8;
	public MenuView(Context context, AttributeSet attrs){
		super(context, attrs);
		mItems = new View[MENU_COUNT];
	}
	
	public MenuView(Context context){
		super(context);
		mItems = new View[MENU_COUNT];
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int index=0;
		// The order of these lookups defines the item indexes used by the setters below.
		mItems[index++] = this.findViewById(R.id.item_first);
		mItems[index++] = this.findViewById(R.id.item_second);
		mItems[index++] = this.findViewById(R.id.item_third);
		mItems[index++] = this.findViewById(R.id.item_forth);
		mItems[index++] = this.findViewById(R.id.item_fifth);
		mItems[index++] = this.findViewById(R.id.item_sixth);
		mItems[index++] = this.findViewById(R.id.item_seventh);
		mItems[index++] = this.findViewById(R.id.item_eighth);
		this.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MenuView.this.setVisibility(View.GONE);
			}
		});
	}
	
	public void addItemClickListener(int index, View.OnClickListener listener){
		mItems[index].setOnClickListener(listener);
	}
	
	public void setItemIcon(int index, int resId){
		ImageView imageView = (ImageView)mItems[index].findViewById(R.id.item_imageview);
		imageView.setImageResource(resId);
	}
	
	public void setItemText(int index, String text){
		TextView textView = (TextView)mItems[index].findViewById(R.id.item_textview);
		textView.setText(text);
	}

	public void clearItems(){
		for(View item : mItems){
			ImageView imageView = (ImageView)item.findViewById(R.id.item_imageview);
			imageView.setImageDrawable(null);
			TextView textView = (TextView)item.findViewById(R.id.item_textview);
			textView.setText("");
			// Removing the listener leaves the item with no click behaviour until
			// addItemClickListener is called again.
			item.setOnClickListener(null);
		}
	}
}
