/*
 * Dialog-style activity that asks for a name and creates a bookmark folder with it. The OK
 * listener calls save, which trims the entered text, rejects an empty name, and asks
 * BookmarkFolder to add the folder through the content resolver. On either failure it puts an
 * error on the text field and keeps the activity open. On success it shows a toast, returns
 * RESULT_OK to the caller and finishes, while Cancel returns RESULT_CANCELED.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.BookmarkFolder;
import cn.quararen.browser.util.SystemSettingsUtil;

public class AddBookmarkFolderActivity extends Activity {

    // the OK button for this dialog
    private View mButton;
    private View mCancelButton;
    // Customized header for this dialog
    private TextView mHeader;
    // Name of the new folder, entered by the user
    private EditText mTitle;

    private final String LOGTAG = "cn.quararen.browser.AddBookmarkFolderActivity";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Removes the window title bar so the layout's own header view serves as the title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.browser_add_bookmark_folder);;

        // find the views
        mTitle = (EditText) findViewById(R.id.add_bookmark_title);

        mHeader = (TextView) findViewById(R.id.add_bookmark_folder_dialog_header);
        int titleId;
        titleId = R.string.bookmark_add_folder;
        // The same string is used both as the activity title and as the visible header text.
        setTitle(titleId);
        mHeader.setText(titleId);

        // set the listeners
        View.OnClickListener accept = mSaveBookmark;
        mButton = (TextView) findViewById(R.id.OK);
        mButton.setOnClickListener(accept);
        mCancelButton = (View) findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(mCancel);

        // give the OK button focus when not in touch mode
        if (!getWindow().getDecorView().isInTouchMode()) {
            mButton.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-applied on every resume so that a day or night mode change made while this activity
        // was in the background takes effect.
        SystemSettingsUtil.applyDayOrNightModeSetting(this);
    }

    /**
     * Adds the bookmark folder to the database.
     * @return true if it succeeds.
     */
    private boolean save() {
        // Trimming makes a name of only spaces count as empty: "  " becomes "" and fails the check
        // below.
        String title = mTitle.getText().toString().trim();

        boolean emptyTitle = title.length() == 0;
        if (emptyTitle) {
            mTitle.setError(getResources().getText(R.string.bookmark_needs_title));
            return false;
        }
        ContentResolver cr = getContentResolver();

        // Any false return from addBookmarkFolder is shown to the user as the
        // folder-already-exists error.
        if (!BookmarkFolder.addBookmarkFolder(null, cr, title)) {
            mTitle.setError(getResources().getText(R.string.bookmark_folder_exist));
            return false;
        }

        return true;
    }

    // These next two handle the buttons in the dialog
    private View.OnClickListener mSaveBookmark = new View.OnClickListener() {
        public void onClick(View view) {
            // When save fails, the activity stays open with the error shown on the field, so the
            // user can edit the name and retry.
            if (save()) {
                Toast.makeText(AddBookmarkFolderActivity.this, R.string.added_bookmark_folder, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    private View.OnClickListener mCancel = new View.OnClickListener() {
        public void onClick(View view) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };
 }
