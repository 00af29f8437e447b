package cn.quararen.browser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.quararen.browser.R;

/**
 * A view for holding the toolbar shown on the main browser interface.
 */
public class BrowserToolbarView extends LinearLayout {
	
	/**
	 * The back button.
	 */
	private ImageView _backButtonImageView;
	
	/**
	 * Getter for the back button.
	 * @return Back button.
	 */
        public ImageView getBackButtonImageView() { return _backButtonImageView; }
	
	/**
	 * The forward button.
	 */
	private ImageView _forwardButtonImageView;
	
	/**
	 * Getter for the forward button.
	 * @return Forward button.
	 */
        public ImageView getForwardButtonImageView() { return _forwardButtonImageView; }
	
	/**
	 * The button to show favorites/history.
	 */
	private ImageView _favoritesButtonImageView;
	
	/**
	 * Getter for the favorites button.
	 * @return Favorites button.
	 */
	public ImageView getFavoritesButtonImageView() { return _favoritesButtonImageView; }

        private ImageView _windowButtonImageView;
	
	/**
	 * Getter for the windows button.
	 * @return Windows button.
	 */
	public ImageView getWindowButtonImageView() { return _windowButtonImageView; }
	
	/**
	 * The 'more' button.
	 */
	private ImageView _moreButtonImageView;
	
	/**
	 * Getter for the 'more' button.
	 * @return The more button.
	 */
        public ImageView getMoreButtonImageView() { return _moreButtonImageView; }
	
	/**
	 * Creates the browser toolbar view and initializes buttons.
	 * @param context The context used to create the view.
	 */
	public BrowserToolbarView(Context context) {
		super(context);
		initializeButtons(context);
	}
	
	/**
	 * Creates the browser toolbar view and initializes buttons.
	 * @param context The context used to create the view.
	 * @param attrs The attributes of the view.
	 */
	public BrowserToolbarView(Context context, AttributeSet attrs) {
		super(context,attrs);
		initializeButtons(context);
	}
	
	/**
	 * Initializes the buttons used for the toolbar.
	 */
	private void initializeButtons(Context context) {
		// The toolbar layout is inflated straight into this view, so the lookups below search its
		// new children.
		LayoutInflater.from(context).inflate(R.layout.browsertoolbar, this);
		// findViewById returns null if the layout lacks an id, and that null is what the getter
		// then hands out.
		_backButtonImageView = (ImageView) findViewById(R.id.browser_toolbar_back);
		_forwardButtonImageView = (ImageView) findViewById(R.id.browser_toolbar_forward);
		_favoritesButtonImageView = (ImageView) findViewById(R.id.browser_toolbar_favorites);
	        // Every constructor runs this, so the getters return the same inflated views whichever
	        // constructor built the toolbar.
	        _windowButtonImageView = (ImageView) findViewById(R.id.browser_toolbar_window);
		_moreButtonImageView = (ImageView) findViewById(R.id.browser_toolbar_more);
	}
}
