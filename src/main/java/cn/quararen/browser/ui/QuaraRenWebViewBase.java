/*
 * Wraps WebView so that destroy() also records the destruction, letting subclasses and callers
 * check isDestroyed() before using the view.
 */
package cn.quararen.browser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class QuaraRenWebViewBase extends WebView {
	protected boolean mDestroyed = false;
	
	public QuaraRenWebViewBase(Context context) {
		super(context);		
	}
	
    public QuaraRenWebViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }    	
    
    @Override
    public void destroy() {
        super.destroy();
        // Set only after super.destroy() has returned.
        mDestroyed = true;
    }
    
    public boolean isDestroyed() {
        return mDestroyed;
    }
}
