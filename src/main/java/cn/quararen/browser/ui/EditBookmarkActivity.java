/*
 * Edits one bookmark's title, address and folder, taking the starting values from the launching
 * intent's extras. onCreate fills the text fields and a folder spinner from those extras. The save
 * listener calls save, which turns the chosen folder into an id and updates the bookmark named by
 * the websiteId extra. On success it returns title, url, position and a folder-changed flag to the
 * caller and finishes.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.api_v8.BrowserInternal;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.model.ThumbnailStorageManager;
import cn.quararen.browser.util.SystemSettingsUtil;

public class EditBookmarkActivity extends Activity {
	
	private final String LOGTAG = "browser/EditBookmarkActivity";
	
	private TextView     mHeader;
	private EditText     mTitle;
	private EditText     mAddress;
	private Bundle        mMap;
	private Spinner       mFolderPicker;
	private TextView     mButton;
    private View          mCancelButton;	

    /**
     * The position extra, sent back unchanged in the result intent.
     */
    private int           mPosition;

    /**
     * Set by save when the picked folder name differs from the folderTitle extra.
     */
    private boolean       mIsFolderChanged = false;

	public static final String EXTRA_FOLDER_POSITION_ONE_CLICK = "oneclick_position";
	
	/**
	 * Spinner index of the one-click folder; when that index is selected, save gets the folder id
	 * from getOneClickSystemFolderId instead of looking it up by name.
	 */
	private int mOneClickFolderPosition;
    
	@Override
    protected void onCreate(Bundle icicle) {
    	super.onCreate(icicle);


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.browser_add_bookmark);
        mHeader = (TextView) findViewById(R.id.add_bookmark_dialog_header);
        
        // Set up the title and header fields
        setTitle(R.string.bookmark_windowtitle_edit);
        mHeader.setText(R.string.bookmark_windowtitle_edit);

        int entryMode = -1;
        String title = null;
        String url = null;
        String bookmarkFolder = null;
        String[] folder = new String []{};

        // Without extras the fields start empty and the spinner gets an empty folder array.
        mMap = getIntent().getExtras();
        if (mMap != null) {
		   entryMode = mMap.getInt("entryMode");
		   title = mMap.getString("title");
		   url = mMap.getString("url");
		   bookmarkFolder = mMap.getString("folderTitle");
		   folder = mMap.getStringArray("folders");
		   mPosition = mMap.getInt("position");
		   mOneClickFolderPosition = mMap.getInt(EXTRA_FOLDER_POSITION_ONE_CLICK);
		   // Entry mode 0 only hides the folder row; save still reads the spinner's selection.
		   if (entryMode == 0) {//屏蔽收藏时的创建文件夹列表
				LinearLayout foldernames_spinner = ((LinearLayout) findViewById(R.id.foldernames_spinner));
				foldernames_spinner.setVisibility(View.GONE);
		   }
		   
        }

        // Set up the rest of the view
        mFolderPicker = (Spinner) findViewById(R.id.add_bookmark_folderpicker);
        ArrayAdapter<String> folderAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, 
                        folder);
        
        folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        mFolderPicker.setPromptId(R.string.bookmark_folderpicker_header);
        mFolderPicker.setAdapter(folderAdapter);
        
        // Matches case-insensitively and selects index 0 when no folder name matches.
        if (bookmarkFolder != null) {	                    
            int folderCount = folder.length;
            int selection = 0;
        
            for (int n=0; n < folderCount; n++) {
                if (folder[n].equalsIgnoreCase(bookmarkFolder)) {
                    selection = n;
                    break;
                }
            }
            
            mFolderPicker.setSelection(selection);
        }

        mTitle = (EditText) findViewById(R.id.add_bookmark_title);
        mTitle.setText(title);
        mAddress = (EditText) findViewById(R.id.add_bookmark_address);
        mAddress.setText(url);
        
        View.OnClickListener callSave = mSaveBookmark;
	
        // Save button and callbacks
       	mButton = (TextView) findViewById(R.id.OK);
        mButton.setOnClickListener(callSave);
        // Cancel button and callbacks
        mCancelButton = findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(mCancel);
        // Outside touch mode, for example with key navigation, focus starts on the OK button.
        if (!getWindow().getDecorView().isInTouchMode()) {
            mButton.requestFocus();
        }

    }

	protected void onResume() {

		super.onResume();
	
		// Day or night mode is applied again on every resume.
		SystemSettingsUtil.applyDayOrNightModeSetting(EditBookmarkActivity.this);

		}

	View.OnClickListener mSaveBookmark = new View.OnClickListener() {
			public void onClick(View v) {
				// The result is set and the activity closes only when save returns true; otherwise
				// the form stays open.
				if (save()) {
				// The home page shows the one-click bookmarks, so it reloads them.
				ThumbnailStorageManager.ThumbnailStorageChangeObservable.getInstance().notifyChanges();
				Intent intent = new Intent();
				intent.putExtra("title", mTitle.getText().toString().trim());
				intent.putExtra("url", mAddress.getText().toString().trim());
				intent.putExtra("position",mPosition);
				intent.putExtra("isFolderChanged",mIsFolderChanged);
				setResult(RESULT_OK, intent);
				finish();
		}
			}
	};	

    View.OnClickListener mCancel = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };
    
    /**
     * Save the info to the bookmark database
     */
    boolean save() {
        final String pickedfolder_name = mFolderPicker.getSelectedItem().toString();
		final String title = mTitle.getText().toString().trim();
		final String url = mAddress.getText().toString().trim();
        boolean ok = false;
        final ContentResolver cr = getContentResolver();

        // An exact string comparison against the folderTitle extra decides the flag returned to
        // the caller.
        if(pickedfolder_name.equals(mMap.getString("folderTitle"))){
        	
        	mIsFolderChanged = false;
        	
        }
        else{
        	
        	mIsFolderChanged = true;
        	
        }
        
        /* 这里首先得到一键上网的系统文件夹ID，如果查询当前选中的ID是这个，则跳过查询本地数据库的地方,直接进行更新 */
        
        if ((mOneClickFolderPosition) == (mFolderPicker.getSelectedItemPosition())) {
        	
        	int oneclickFolderId = BrowserHistoryDataProvider.getOneClickSystemFolderId(cr);
			// websiteId arrives as a string extra and is parsed into the bookmark id.
			int websiteId = Integer.parseInt(mMap.getString("websiteId"));
			Bookmarks.updateBookmarkById(EditBookmarkActivity.this,websiteId,cr, oneclickFolderId, title, url);
			ok = true;
        }
        
        else
        {
        	// Looks up the folder by title; the first matching row's column 0 is used as the
        	// folder id.
        	Cursor cursor = cr.query(BrowserHistoryDataProvider.FOLDER_URI,
        			BrowserInternal.HISTORY_FOLDER_PROJECTION, "title=?", new String[]{pickedfolder_name}, null);
        	try {
        		if (cursor.moveToFirst()) {
                    // Update the parent field for the selected bookmark
                    int folderID = cursor.getInt(0);
                    int websiteId = Integer.parseInt(mMap.getString("websiteId"));
                    Bookmarks.updateBookmarkById(EditBookmarkActivity.this,websiteId,cr, folderID, title, url);  	
                    ok = true; 
        		}
        		else 
        		    if (pickedfolder_name.equals(getResources().getString(R.string.bookmark_default_folder))) {
        		    	// The default folder cannot be found by name
                        int websiteId = Integer.parseInt(mMap.getString("websiteId"));
                        Bookmarks.updateBookmarkById(EditBookmarkActivity.this,websiteId,cr, -1, title, url);
                        ok = true;
        		    }
        	} finally {
        		// close the cursor liberally
        		if (cursor != null) {
        			cursor.close();
        		}        	
        	}
        }
		// False when neither a folder row nor the default folder name matched, and nothing was
		// updated.
		return ok; 
    }
    
}
