/*
 * Collects feedback text and an optional email, validates the text, and posts it on an AsyncTask.
 * The post also carries the user id and the "url" extra from the launching intent. OK runs save();
 * on valid input save starts the upload and returns true, so the listener sets RESULT_OK and
 * finishes at once. The task's toast shows later, when the request completes. Cancel sets
 * RESULT_CANCELED and finishes, and day or night mode is reapplied on every resume.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.util.SystemSettingsUtil;
import cn.quararen.common.Network;
import cn.quararen.common.UserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BrowserFeedBackActivity extends Activity {

    /**
     * Parameter names of the feedback request
     */
    public static final String FEEDBACK_CURRENT_URL = "url";
    public static final String FEEDBACK_UUID = "uuid";
    public static final String FEEDBACK_CONTENT = "content";
    public static final String FEEDBACK_EMAIL = "email";
    private View mCancelButton;
    private View mButton;
    private TextView mHeader;
    private EditText mTitle;
    private EditText mEmail;

    private final String LOGTAG = "cn.quararen.browser.BrowserFeedBackActivity";
    /**
     * Endpoint that receives the four name/value pairs built in sendFeedback.
     */
    private final String FEEDBACK_URL = "http://www.browser-feedback.example/comment.php";

    protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.browser_feedback);

        // Find the widgets in the view that we'll need to examine.
        mTitle = (EditText) findViewById(R.id.feedback_content);
        mEmail = (EditText) findViewById(R.id.feedback_email);

        mHeader = (TextView) findViewById(R.id.browser_feedback_dialog_header);
        setTitle(R.string.feedback);
        mHeader.setText(R.string.feedback);

        // Set up the buttons
        View.OnClickListener accept = mSave;
        mButton = (TextView) findViewById(R.id.OK);
        mButton.setOnClickListener(accept);

        mCancelButton = findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(mCancel);

        // focus the OK button when not in touch mode
        if (!getWindow().getDecorView().isInTouchMode()) {
            mButton.requestFocus();
        }
	}
	@Override
	protected void onResume() {
		super.onResume();
		SystemSettingsUtil.applyDayOrNightModeSetting(this);
	}

	/**
	 * OK handler: the screen closes only when save() accepts the input; otherwise it stays open
	 * with an error on the content field.
	 */
	private View.OnClickListener mSave = new View.OnClickListener() {
		
		public void onClick(View v) {
			if (save()) {
				setResult(RESULT_OK);
				finish();
			}
		}
	};

	private View.OnClickListener mCancel = new View.OnClickListener() {
		
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
    /**
     * Only the trimmed content is checked, and the email is not. For example, "  hi  " trims to
     * "hi" with length 2, which shows the least-length error and returns false. Six or more
     * characters start the upload and return true.
     */
    private boolean save() {
        String title = mTitle.getText().toString().trim();

        if (title.length() == 0) {
            mTitle.setError(getResources().getText(R.string.feedback_unallow_empty));
            return false;
        } else if (title.length() < 6) {
            mTitle.setError(getResources().getText(R.string.feedback_least_length));
            return false;
        }
        sendFeedback();
        return true;
    }
    
    private void sendFeedback() {
        final String feedback = mTitle.getText().toString().trim();
        final String email = mEmail.getText().toString().trim();
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(FEEDBACK_CONTENT, feedback));
        nameValuePairs.add(new BasicNameValuePair(FEEDBACK_EMAIL, email));
        nameValuePairs.add(new BasicNameValuePair(FEEDBACK_UUID, UserInfo.getUserId(this)));
        // The launching intent must carry an extras bundle; its "url" string is sent as the
        // current page.
        nameValuePairs.add(new BasicNameValuePair(FEEDBACK_CURRENT_URL, 
                                                  getIntent().getExtras().getString("url")));
        // The failure toast uses the application context, which outlives this activity that mSave
        // has already finished.
        final Context context = getApplicationContext();
            
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                String result;
                try {
                    // The post sends content, email, uuid and url. An IOException is logged and
                    // turned into null, so any non-null response string counts as success.
                    result = Network.doHttpPost(FEEDBACK_URL, nameValuePairs);
                } catch (IOException e) {
                    result = null;
                    Log.d(LOGTAG, "Exception: " + e.toString());
                }
                return result != null;                    
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // false shows the failure toast. true shows the success toast and finishes the
                // activity.
                if (!result) {
                    Toast.makeText(context,
                                   R.string.feedback_failed,
                                   Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BrowserFeedBackActivity.this,
                                   R.string.feedback_success,
                                   Toast.LENGTH_SHORT).show();
                    BrowserFeedBackActivity.this.finish();
                }
                super.onPostExecute(result);
            }
        };
        task.execute();
    }
}
