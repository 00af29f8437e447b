package cn.quararen.browser.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Simple OS intent wrapper for the browser: starts QuaraRenBrowserActivity and finishes.
 */

public class BrowserActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // Any launch of this entry point goes straight on to the real browser activity.
        startActivity(new Intent(this, QuaraRenBrowserActivity.class));
        finish();
    }


}
