package cn.quararen.browser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.quararen.browser.model.BirdViewBlock;
import cn.quararen.browser.util.AutomationEventUtil;

/**
 * Clickable block shown in the bird view
 */
public class BirdViewTile extends TextView {

	private BirdViewBlock mBlock;
	
	/**
	 * Initializes the TextView with a context.
	 * @param context Application context
	 */
	public BirdViewTile(Context context) {
		super(context);
	}
	
	/**
	 * Sets the bird view block to be associated with the tile
	 * @param block The BirdViewBlock
	 */
	public void setBlock(BirdViewBlock block) {
		mBlock = block;
	}
	
	/**
	 * Returns the Bird View Block associated with the tile
	 * @return The BirdViewBlock
	 */
	public BirdViewBlock getBlock() {
		return mBlock;
	}
	
	/**
	 * Creates the bird view tile from xml.
	 * @param context Application context.
	 * @param attrs Xml attributes.
	 */
	public BirdViewTile(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	/**
	 * Creates the bird view tile from xml.
	 * @param context Application context.
	 * @param attrs Xml attributes.
	 * @param defStyle Default Style
	 */
	public BirdViewTile(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
	}
	
	/**
	 * Called when the bird view tile is clicked.
	 */
	public void onClicked() {
		// The centre is built from this tile's window position plus half of this tile's size,
		// e.g. tile at (100, 200) with a 60x40 size gives (130, 220).
		int[] location = new int[2];
		getLocationInWindow(location);
		location[0] += getWidth() / 2;
		location[1] += getHeight() / 2;
		
		((View)getParent().getParent()).setVisibility(View.INVISIBLE);
		
		// The double tap goes to the window coordinates computed above, after the grandparent has
		// been hidden.
		AutomationEventUtil.simulateDoubleTap(location[0], location[1]);
	}
}
