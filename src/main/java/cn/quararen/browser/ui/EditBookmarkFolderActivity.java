/*
 * Lets the user rename a bookmark folder on a screen with no title bar. onCreate fills the title
 * field from the launching intent's "title" extra and keeps its "position". The OK listener calls
 * save(), which checks the trimmed name against existing folder titles through the content
 * resolver and renames the folder row given by the "id" extra. On success it returns the new title
 * with the unchanged position as RESULT_OK, while Cancel returns RESULT_CANCELED with no data.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.BrowserInternal;
import cn.quararen.browser.controller.BookmarkFolder;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.util.SystemSettingsUtil;

public class EditBookmarkFolderActivity extends Activity{
    private EditText mTitle;
    private TextView mHeader;
    private View mButton;
    private View mCancelButton;
    /**
     * Extras of the launching intent; save() reads "id" and the original "title" from it again, so
     * the caller supplies "title", "position" and "id".
     */
    private Bundle mMap;
    private int mPosition;
    
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        // Window features must be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
      
        setContentView(R.layout.browser_edit_bookmarkfolder);
        
        mHeader    = (TextView)findViewById(R.id.edit_bookmark_folder_dialog_header); 
        mHeader.setText(R.string.edit_bookmarkfolder_header);    

        char empty[] = new char[0];
        char data[] = empty;
        mMap= getIntent().getExtras();
        if(mMap != null)
        {
            String str = mMap.getString("title");
            data = str.toCharArray();
            mPosition = mMap.getInt("position");
        }
        
        mTitle = (EditText) findViewById(R.id.edit_bookmark_title);
        mTitle.setText(data, 0, data.length);
        
    View.OnClickListener r = mSave;
        mButton = (TextView) findViewById(R.id.OK);
        mButton.setOnClickListener(r);
        
        mCancelButton = findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(mCancel);        
    }
    
    @Override
    protected void onResume() 
    {
      super.onResume();
      SystemSettingsUtil.applyDayOrNightModeSetting(this);
    }
    
    /**
     * Returns true when either no folder has the trimmed title and the row is renamed, or the only
     * match is the folder's own original title; otherwise it sets an error on the field and
     * returns false. Example: renaming "Work" to " Work " trims to "Work", the query finds it, it
     * equals the original, so it succeeds with no update; renaming it to "News" while "News"
     * exists shows the exists error.
     */
    private boolean save() 
    {
        boolean result=false;
        String title = mTitle.getText().toString().trim();
        boolean bemptytitle = title.length() == 0 ? true:false;
        
        if( bemptytitle) 
        {
            mTitle.setError(
               getResources().getText(R.string.bookmark_folder_need_title));
        } else 
        {
            
            ContentResolver cr = getContentResolver();
            Cursor folder = cr.query(BrowserHistoryDataProvider.FOLDER_URI,
                                     BrowserInternal.HISTORY_FOLDER_PROJECTION, 
                                     "title= ?",
                                     new String[] {title},
                                     null);
            // An empty cursor means the name is free.
            if (!folder.moveToFirst()) 
            {
                long id = mMap.getLong("id");
                BookmarkFolder.updateTitleById(null,  id, cr, title);   
                result = true;
            } 
            else 
            {
                String sql_title = mMap.getString("title");
                if(!sql_title.equals(title)) 
                {
                    mTitle.setError(
                       getResources().getText(R.string.bookmark_edit_folder_exist));
                } 
                else 
                {
                    result = true;
                }
            }
        }
        return result;
    }
    
    
    private View.OnClickListener mSave = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            if (save()) 
            {
                Intent intent = new Intent();
                // Trimmed again so the caller receives exactly the text save() checked and stored.
                intent.putExtra("title", mTitle.getText().toString().trim());  
                intent.putExtra("position", mPosition); 
                setResult(RESULT_OK, intent);           
                finish();               
            }
        }
    };
    
    private View.OnClickListener mCancel = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            setResult(RESULT_CANCELED); 
            finish();
        }
    };   
}
