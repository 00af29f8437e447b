/*
 * Dialog-style screen that saves one bookmark. onCreate fills the folder spinner and the title and
 * URL fields from the database and the intent. save() checks the input, normalises the URL, and
 * adds the bookmark. It then moves the bookmark to the chosen folder, stores the bird view tag and
 * xpath, and starts the touch icon download. The OK button closes the screen only when save()
 * succeeds.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.api_v8.BrowserInternal;
import cn.quararen.browser.api_v8.DownloadTouchIcon;
import cn.quararen.browser.api_v8.PatternsInternal;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.util.SystemSettingsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a bookmark from the title and URL fields into the picked folder. Started with ACTION_INSERT
 * and optional extras title, url, tag and xpath (the bird view block), touch_icon_url and
 * thumbnail (Bitmap).
 */
public class AddBookmarkActivity extends Activity {

	private EditText mTitle;
	private EditText mAddress;
	private Spinner mFolderPicker;
	// Folder id of each spinner entry; -1 is the default (root) folder.
	private List<Integer> mFolderIds = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.browser_add_bookmark);
		setTitle(R.string.bookmark_windowtitle_add);
		((TextView) findViewById(R.id.add_bookmark_dialog_header)).setText(R.string.bookmark_windowtitle_add);

		// folders and mFolderIds are filled in step, so a spinner position indexes both lists.
		// Position 0 is always the default folder.
		List<String> folders = new ArrayList<String>();
		folders.add(getString(R.string.bookmark_default_folder));
		mFolderIds.add(-1);
		// Only folders with created > 0. Column 0 is the id, 1 the name, and 2 marks the system
		// folder, which shows a fixed label.
		Cursor c = getContentResolver().query(BrowserHistoryDataProvider.FOLDER_URI,
				BrowserInternal.HISTORY_FOLDER_PROJECTION, "created> 0", null, null);
		while (c.moveToNext()) {
			mFolderIds.add(c.getInt(0));
			folders.add(c.getInt(2) == 1 ? getString(R.string.system_folder_one_click_launcher) : c.getString(1));
		}
		c.close();
		mFolderPicker = (Spinner) findViewById(R.id.add_bookmark_folderpicker);
		ArrayAdapter<String> folderAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, folders);
		folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mFolderPicker.setPromptId(R.string.bookmark_folderpicker_header);
		mFolderPicker.setAdapter(folderAdapter);

		mTitle = (EditText) findViewById(R.id.add_bookmark_title);
		// A missing extra leaves the field empty.
		mTitle.setText(getIntent().getStringExtra("title"));
		mAddress = (EditText) findViewById(R.id.add_bookmark_address);
		mAddress.setText(getIntent().getStringExtra("url"));

		findViewById(R.id.OK).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On failure save() has already shown an error or a toast, and the screen stays
				// open.
				if (save()) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SystemSettingsUtil.applyDayOrNightModeSetting(this);
	}

	/**
	 * Checks the fields, then stores the bookmark; false keeps the screen open.
	 */
	boolean save() {
		String title = mTitle.getText().toString().trim();
		String url = mAddress.getText().toString().trim();
		// The empty checks run on trimmed text, so a title of only spaces is refused.
		if (title.length() == 0) {
			mTitle.setError(getText(R.string.bookmark_needs_title));
			return false;
		}
		if (url.length() == 0) {
			mAddress.setError(getText(R.string.bookmark_needs_url));
			return false;
		}
		// Text without an accepted scheme must look like a web address. guessUrl then completes
		// it, for example turning "example.com" into a full http URL.
		if (!PatternsInternal.ACCEPTED_URI_SCHEMA.matcher(url).matches()) {
			if (!PatternsInternal.WEB_URL.matcher(url).matches()) {
				mAddress.setError(getText(R.string.bookmark_url_not_valid));
				return false;
			}
			url = URLUtil.guessUrl(url);
		}
		// Checked after guessUrl and case-insensitively, so "JavaScript:" is refused too.
		if (url.toLowerCase().startsWith("javascript:")) {
			mAddress.setError(getText(R.string.bookmark_cannot_save_url));
			return false;
		}
		Intent in = getIntent();
		ContentResolver cr = getContentResolver();
		// The thumbnail extra may be absent, in which case null is passed.
		long id = Bookmarks.addBookmark(this, cr, url, title, (Bitmap) in.getParcelableExtra("thumbnail"), null, true, 0);
		// A negative id means nothing was stored, so the later steps that need the row are
		// skipped.
		if (id < 0) {
			Toast.makeText(this, R.string.bookmark_failed_to_save, Toast.LENGTH_SHORT).show();
			return false;
		}
		int folderId = mFolderIds.get(mFolderPicker.getSelectedItemPosition());
		// -1, the default folder, leaves the bookmark where addBookmark put it.
		if (folderId >= 0) {
			Bookmarks.updateFolderIdById(this, id, cr, folderId);
		}
		// The bird view fields are written only when a tag was passed. The xpath may be null.
		if (in.hasExtra("tag")) {
			ContentValues values = new ContentValues();
			values.put("birdview_tag", in.getStringExtra("tag"));
			values.put("birdview_xpath", in.getStringExtra("xpath"));
			cr.update(ContentUris.withAppendedId(BrowserHistoryDataProvider.HISTORY_URI, id), values, null, null);
		}
		String touchIconUrl = in.getStringExtra("touch_icon_url");
		if (touchIconUrl != null) {
			// Runs in the background after save() has returned, keyed by the final url.
			new DownloadTouchIcon(cr, url).execute(touchIconUrl);
		}
		Toast.makeText(this, R.string.bookmark_saved, Toast.LENGTH_SHORT).show();
		return true;
	}
}
