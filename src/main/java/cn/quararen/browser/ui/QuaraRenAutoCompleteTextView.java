package cn.quararen.browser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

public class QuaraRenAutoCompleteTextView extends AutoCompleteTextView{
    private Context mContext;
    public QuaraRenAutoCompleteTextView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    public QuaraRenAutoCompleteTextView(Context context){
        super(context);
    }
    /**
     * Always true so suggestions filter even with no typed text.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                mContext = getContext();
                if(mContext != null){
                    // Back leaves the current title view mode
                    int mode = ((QuaraRenBrowserActivity)mContext).getTitleViewMode();
                    // Back from modes 0, 1, 2 or 5 goes to mode 0, from mode 4 to mode 3; other
                    // modes fall through to normal handling. Requires the context to be a
                    // QuaraRenBrowserActivity.
                    if(mode == 1
                            || mode == 0
                            || mode == 2
                            || mode == 5){
                        ((QuaraRenBrowserActivity)mContext).switchTitleViewMode(0);
                        return true;
                    }else if(mode == 4){
                        ((QuaraRenBrowserActivity)mContext).switchTitleViewMode(3);
                        return true;
                    }
                }
                break;
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
