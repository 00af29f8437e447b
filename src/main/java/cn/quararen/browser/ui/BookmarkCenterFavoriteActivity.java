/*
 * Shows the browser's bookmark list, with folders and bookmarks in a drag-and-drop list, and
 * handles opening, editing, deleting, sorting, importing and exporting them. The activity keeps
 * two adapters: a top-level one built in onCreate and a child one built whenever a folder is
 * opened, and isInFolder selects which one the list, menus and sort toggle act on. Drag
 * reorderings are written back through persistListViewDragDropChange when leaving a folder,
 * entering one or pausing. The saved sort order is read in onCreate and rewritten by the toggle,
 * which also turns drag-and-drop off for order 1.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.api_v8.BrowserInternal;
import cn.quararen.browser.controller.BookmarkFolder;
import cn.quararen.browser.controller.BookmarkFolderAdapter;
import cn.quararen.browser.controller.FavoriteItem;
import cn.quararen.browser.controller.ImportExportBookmarks;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.model.ThumbnailStorageManager;
import cn.quararen.browser.util.QuaraRenWebViewUtils;
import cn.quararen.browser.util.QuararenConstants;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class BookmarkCenterFavoriteActivity extends Activity{

	/**
	 * Its adapter is swapped between adapter and childAdapter as the user enters and leaves a
	 * folder; its isDraged flag marks unsaved reordering.
	 */
	private DragDropListView list;
	/**
	 * Top-level adapter, created with folder id -1 and kept for the activity's whole life.
	 */
	private BookmarkFolderAdapter adapter;
	/**
	 * Null until the first folder is opened; replaced, after unregistering the old one's observer,
	 * each time another folder is opened.
	 */
	private BookmarkFolderAdapter childAdapter;
	/**
	 * True while childAdapter is on screen; the back view, menus, context menu and pause handling
	 * all branch on it.
	 */
	private boolean isInFolder = false;
	/**
	 * Holds 1 or 2 after onCreate; the toggle throws on any other value, so -1 only lasts until
	 * the preference is read.
	 */
	private int mSortOrder = -1;
	
	public final static String LOGTAG = BookmarkCenterFavoriteActivity.class.getName();
	public final static String TITLE="title";	
	public static final String URL = "url";
	public static final String FOLDERS = "folders";
	public static final String ID="id";
	public static final String WEBSITEID="websiteId";
	public static final String FOLDERTITLE="folderTitle";
	public static final String POSITION="position";
	public static final int ENTRYMODE_BOOKMARK=1;
	public static final int ENTRYMODE_MAINPAGE=0;
	public static final String ENTRYMODE="entryMode";
	public static final String MODE="mode";
    /**
     * Request codes for startActivityForResult.
     */
    static final int ADD_BOOKMARK_FOLDER_REQUEST = 0;
    static final int EDIT_BOOKMARK_FOLDER_REQUEST = 1;
    static final int EDIT_BOOKMARK_REQUEST = 2;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result of RESULT_OK triggers a refresh; cancelled child activities leave the list
        // as it is.
        if (requestCode == ADD_BOOKMARK_FOLDER_REQUEST) {
            if (resultCode == RESULT_OK) {
            	BookmarkFolderAdapter ada = (BookmarkFolderAdapter)list.getAdapter();
            	ada.notifyDataSetChanged();
            }
        } else if (requestCode == EDIT_BOOKMARK_FOLDER_REQUEST) {
        	if (resultCode == RESULT_OK) {
        		// The edit-folder activity must return POSITION and TITLE extras; the title is
        		// patched into the in-memory item at that position of whichever adapter the list
        		// currently shows, and the list is redrawn.
        		FavoriteItem item = ((BookmarkFolderAdapter)list.getAdapter()).getListFavoriteItems().get(data.getExtras().getInt(POSITION));
        		item._title = data.getExtras().getString(TITLE);
        		((BookmarkFolderAdapter)list.getAdapter()).notifyDataSetChanged();
            }
        }
    }
    
    private void showImportFilesAlertDialog() {
    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The picker needs mounted external storage; otherwise only an alert is shown and no
        // picker is built.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	dialog.setTitle(android.R.string.dialog_alert_title)
        		.setMessage(R.string.file_picker_sdcard_not_found)
        		.setPositiveButton(R.string.ok, null);
        	dialog.create().show();
        	return;
        }
        
    	// Only regular names ending in ".html" in any letter case pass: "a.HTML" is accepted,
    	// while "ab.htm" fails the five-character suffix check and names under five characters are
    	// rejected before substring could go out of range.
    	final FilePickerControl filePicker = new FilePickerControl(this, true, new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String path = pathname.getName();
				if (TextUtils.isEmpty(path))
					return false;
				if (path.length() < ".html".length())
					return false;
				return path.substring(path.length() - 5).equalsIgnoreCase(".html");
			}
		});
    	// Browsing starts in the backup folder if it exists, else at the external storage root.
    	File path = new File(QuararenConstants.BACKUP_PATH);
    	if (!path.exists())
    		path = Environment.getExternalStorageDirectory();
    	filePicker.setCurrentPath(path.getAbsolutePath());
        dialog.setTitle(R.string.please_select_a_file_to_import)
        	  	.setView(filePicker.getView())
	        	.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String path = filePicker.getPath();
							// An empty selection or a path that is missing or is a directory only
							// shows a toast and leaves the dialog action without importing.
							if (TextUtils.isEmpty(path)) {
								Toast.makeText(BookmarkCenterFavoriteActivity.this,
										R.string.please_select_a_file_to_import,
										Toast.LENGTH_SHORT).show();
								return;
							}
							File file = new File(path);
							if (!file.exists() || file.isDirectory()) {
								Toast.makeText(BookmarkCenterFavoriteActivity.this,
										R.string.please_select_a_file_to_import,
										Toast.LENGTH_SHORT).show();
								return;
							}
							// The progress dialog cannot be cancelled, so the user waits for the
							// background import to finish.
							final ProgressDialog pDialog = new ProgressDialog(BookmarkCenterFavoriteActivity.this);
							pDialog.setOwnerActivity(BookmarkCenterFavoriteActivity.this);
					        pDialog.setIcon(R.drawable.icon);
					        pDialog.setMessage(getResources().getString(R.string.importing_favorite_files));
					        pDialog.setIndeterminate(true); 
					        pDialog.setCancelable(false);

							new AsyncTask<Void, Boolean, Boolean>(){

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									pDialog.show();
								}

								@Override
								protected Boolean doInBackground(Void... params) {
									// The import runs off the UI thread; its boolean result picks
									// the success or failure toast.
									return ImportExportBookmarks.importBookmarkHistory(BookmarkCenterFavoriteActivity.this, path);
								}

								@Override
								protected void onPostExecute(Boolean result) {
									super.onPostExecute(result);
										// The dialog is dismissed and the toast shown only while
										// it still has an owner and is showing.
										if (null != pDialog.getOwnerActivity()
												&& pDialog.isShowing()) {
											pDialog.dismiss();
											if (result) {
												Toast.makeText(BookmarkCenterFavoriteActivity.this,
														getResources().getText(R.string.import_bookmark_sucess),
														Toast.LENGTH_SHORT).show();
										    } else {
										    	Toast.makeText(BookmarkCenterFavoriteActivity.this,
														getResources().getText(R.string.import_bookmark_failure),
														Toast.LENGTH_SHORT).show();
										    }
									}
								}
							}.execute();
						}
					}).setNegativeButton(R.string.cancel, null);
        dialog.create().show();
    }
    
    private void showExportFilesAlertDialog() {
    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	dialog.setTitle(android.R.string.dialog_alert_title)
        		.setMessage(R.string.file_picker_sdcard_not_found)
        		.setPositiveButton(R.string.ok, null);
        	dialog.create().show();
        	return;
        }
        
    	final FilePickerControl filePicker = new FilePickerControl(this);
    	// The backup folder is created if missing so the picker can start inside it.
    	File f = new File(QuararenConstants.BACKUP_PATH);
    	if (!f.exists())
    		f.mkdirs();
    	filePicker.setCurrentPath(f.getAbsolutePath());
        dialog.setTitle(R.string.please_select_a_folder_to_export)
        	  	.setView(filePicker.getView())
	        	.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String path = filePicker.getPath();
							// Unlike import, export runs synchronously in the click handler on the
							// UI thread; on success the toast appends the chosen path.
							if(ImportExportBookmarks.exportBookmarks(BookmarkCenterFavoriteActivity.this, path)) {
								Toast.makeText(BookmarkCenterFavoriteActivity.this,
										String.format("%s (%s)", getResources().getString(R.string.export_bookmark_sucess), path),
										Toast.LENGTH_SHORT).show();
						    } else {
						    	Toast.makeText(BookmarkCenterFavoriteActivity.this,
										getResources().getText(R.string.export_bookmark_failure),
										Toast.LENGTH_SHORT).show();
						    }
						}
					}).setNegativeButton(R.string.cancel, null);
        dialog.create().show();
    }

    
    private void showBookmarkControlAlertDialog() {
    	// Inside a folder only the sort toggle is offered; adding, importing and exporting are
    	// top-level actions.
    	if(this.isInFolder)
    	{
    		CharSequence[] actionResArray = new CharSequence[1];
    		// With order 2 the entry uses the sort_alphabetically string, otherwise sort_manually;
    		// choosing it switches to the other order.
    		if(mSortOrder==2)
    		actionResArray[0] = getResources().getText(R.string.bookmark_control_items_sort_alphabetically);
    		else
    		actionResArray[0] = getResources().getText(R.string.bookmark_control_items_sort_manually);
    	
    			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.bookmark_control).setItems(
    					actionResArray,	new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									toggleBookmarkSortOrderPref();
							}
				}).create();
    		
    		alertDialog.show();
    	}
    	else
    	{
        final CharSequence[] actionResArray = getResources().getTextArray(R.array.bookmark_control_items);
        // One extra slot at index 0 holds the sort toggle, and the resource entries are shifted up
        // by one.
        final CharSequence[] actions = new CharSequence[actionResArray.length + 1];
        if(mSortOrder==2)
        	actions[0] = getResources().getText(R.string.bookmark_control_items_sort_alphabetically);
        else
        	actions[0] = getResources().getText(R.string.bookmark_control_items_sort_manually);
            
        for (int i = 0; i < actionResArray.length; i++) {
            actions[i + 1] = actionResArray[i];
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.bookmark_control)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	if(which==0)
                    	{
                    		toggleBookmarkSortOrderPref();
                    	}
                    	else
                    	{
                    		Intent i = new Intent(Intent.ACTION_INSERT, null);
                    		// Subtracting one undoes the shift: tapping the fourth row (which 3)
                    		// gives case 2 and opens the import dialog, so the resource array's
                    		// order must match these cases.
                    		switch (which-1) {
                            case 0: {
                                i.setClassName(BookmarkCenterFavoriteActivity.this,
                                        AddBookmarkFolderActivity.class.getName());
                                // Only the folder screen is started for a result, so a new folder
                                // triggers a list refresh in onActivityResult.
                                startActivityForResult(i, ADD_BOOKMARK_FOLDER_REQUEST);
                                break;
                            }
                            case 1: {
                                i.setClassName(BookmarkCenterFavoriteActivity.this,
                                        AddBookmarkActivity.class.getName());
                                startActivity(i);
                                break;
                            }
                            case 2: {
                                showImportFilesAlertDialog();
                                break;
                            }
                            case 3: {
                                showExportFilesAlertDialog();
                                break;
                            }
                    	}
                    }
                    }
                }).create();
        alertDialog.show();
    }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The menu key opens the same control dialog as the on-screen control view.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	showBookmarkControlAlertDialog();
            handled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back is routed through the back view's click handler, so leaving a folder and
        	// finishing the activity share one path.
        	LinearLayout backview = (LinearLayout)findViewById(R.id.LinearLayoutBookmarkBackView);
        	backview.performClick();
            handled = true;
        }
        else
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    private int getBookmarkSortOrderPref() {
    	// Defaults to 2 when no order has been saved.
    	return PreferenceManager.getDefaultSharedPreferences(this)
                        .getInt("pref_bookmark_sort_order", 2);
    }
    
    private void toggleBookmarkSortOrderPref() {
    	// Flips between 1 and 2; any other stored value throws here.
    	switch(mSortOrder){
    	case 1:
    		mSortOrder = 2;
    		break;
    	case 2:
    		mSortOrder = 1;
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid sort order: "+mSortOrder);
    	}
    	
        SharedPreferences.Editor prefEditor = PreferenceManager.
                getDefaultSharedPreferences(this).edit();
        prefEditor.putInt("pref_bookmark_sort_order", mSortOrder);
        // The adapter re-sorts and drag-and-drop is updated only if the preference write
        // succeeded; drag is disabled for order 1.
        if(prefEditor.commit())
        {
        	if(isInFolder){
        		childAdapter.changeSortOrder(mSortOrder);
        	}else{
        		adapter.changeSortOrder(mSortOrder);
        	}
        	list.setDisableDragDrop(mSortOrder == 1);
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.bookmark_favorite);
		list=(DragDropListView)this.findViewById(R.id.ListViewFolder);
		// The sort order must be read before the adapter is built, since the adapter and the drag
		// switch both take it.
		mSortOrder = getBookmarkSortOrderPref();
		adapter = new BookmarkFolderAdapter(this, -1, mSortOrder);
		list.setDisableDragDrop(mSortOrder == 1);
		list.setAdapter(adapter);
		registerForContextMenu(list);

		LinearLayout backview = (LinearLayout)findViewById(R.id.LinearLayoutBookmarkBackView);
		backview.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// At the top level back finishes the activity; inside a folder it saves child
				// reordering, restores the control view and swaps the top-level adapter back.
				if(!isInFolder){
					finish();
				} else {
					// Passes true so the child adapter's reordering is the one saved.
					persistListViewDragDropChange(true);
					isInFolder = false;
					LinearLayout controlview = (LinearLayout)findViewById(R.id.LinearLayoutBookmarkControlView);
					controlview.setVisibility(View.VISIBLE);
					controlview.setClickable(true);
					TextView title = (TextView)backview.findViewById(R.id.TextViewBookmarkBackText);
					title.setText(R.string.back);
					list.setDisableDragDrop(mSortOrder == 1);
					list.setAdapter(adapter);
					// Re-applies the current order, which may have been toggled while inside the
					// folder.
					adapter.changeSortOrder(mSortOrder);
				}
			}			
		});
		
		final LinearLayout controlview = (LinearLayout)findViewById(R.id.LinearLayoutBookmarkControlView);
		controlview.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showBookmarkControlAlertDialog();
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Inside a folder every row is opened as a page; at the top level view type 1
				// marks a bookmark row and anything else is treated as a folder.
				if(isInFolder) {
					Intent myIntent = new Intent(BookmarkCenterFavoriteActivity.this,QuaraRenBrowserActivity.class);
					myIntent.setAction(Intent.ACTION_VIEW);
					String url = childAdapter.getUrl(position);
					int mode = childAdapter.getMode(position);
					// The URL, the row's mode and its id are handed to the browser activity, which
					// is also set as this activity's result before finishing.
					myIntent.setData(Uri.parse(url));
					myIntent.putExtra(MODE, mode);
					myIntent.putExtra(ID, id);
					startActivity(myIntent);
					setResult(RESULT_OK, myIntent);
					finish();
				}
				else if (adapter.getItemViewType(position) == 1)
				{
					Intent myIntent = new Intent(BookmarkCenterFavoriteActivity.this,QuaraRenBrowserActivity.class);
					myIntent.setAction(Intent.ACTION_VIEW);
					String url = adapter.getUrl(position);
					int mode = adapter.getMode(position);
					myIntent.setData(Uri.parse(url));
					myIntent.putExtra(MODE, mode);
					myIntent.putExtra(ID, id);
					startActivity(myIntent);
					setResult(RESULT_OK, myIntent);
					finish();
				} else {
					// Passes false so any top-level reordering is saved before the list switches
					// to the folder.
					persistListViewDragDropChange(false);
					isInFolder = true;
					// The tapped row's background is changed before the adapter swap.
					LinearLayout fav = (LinearLayout)view.findViewById(R.id.bookmark_folder_item);
					fav.setBackgroundResource(R.drawable.history_wenjianjia_bg_2);
					TextView title = (TextView)backview.findViewById(R.id.TextViewBookmarkBackText);
					title.setText(R.string.Bookmark_favorite);
					controlview.setVisibility(View.INVISIBLE);
					controlview.setClickable(false);
					long folderid = adapter.getItemId(position);
					// The previous child adapter's observer is released before a new adapter for
					// this folder replaces it.
					if (childAdapter != null) {
						childAdapter.unRegisterContentObserver();
					}
					childAdapter = new BookmarkFolderAdapter(BookmarkCenterFavoriteActivity.this, folderid, mSortOrder);
					list.setDisableDragDrop(mSortOrder == 1);
					list.setAdapter(childAdapter);
				}
			}
		});
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int pos = aInfo.position;
		// At the top level the one-click launcher folder gets no context menu at all.
		if (!isInFolder && adapter.isOneClickLuncherFolder(pos) == 1) {
			return;
		}
		menu.setHeaderTitle(getResources().getText(R.string.bookmark_header_title));
		menu.add(getResources().getText(R.string.bookmark_edit));
		menu.add(getResources().getText(R.string.bookmark_delete));
		// The shortcut option appears only for page entries: any row inside a folder, or a
		// view-type-1 row at the top level.
		if (isInFolder || adapter.getItemViewType(pos) == 1) {
			menu.add(getResources().getText(R.string.create_desktop_shortcut));
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Actions are matched by comparing the chosen title with the resource strings, so the
		// three menu titles must stay distinct.
		String menuItemTitle = String.valueOf(item.getTitle());
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		//create desktop shortcut or edit or delete.
		List<String> folderNamesWithoutOneClickItem = new ArrayList<String>();
		// The folder name list starts with the default folder; folderTitle stays that name unless
		// a cursor row matches the item's folder id.
		folderNamesWithoutOneClickItem.add(getResources().getText(R.string.bookmark_default_folder).toString());	
		int oneClickLuncherPosition = -1;
		int websiteFolderId = (isInFolder ? childAdapter : adapter).getWebsiteFolderId(menuInfo.position);
		String folderTitle = folderNamesWithoutOneClickItem.get(0);
		// Column 0 is compared with the folder id, column 1 is the name, and column 2 equal to 1
		// marks the one-click launcher.
		Cursor folder = this.managedQuery(BrowserHistoryDataProvider.FOLDER_URI, BrowserInternal.HISTORY_FOLDER_PROJECTION, "created> 0", null, null);
		folder.moveToFirst();
		while (!folder.isAfterLast())
		{
			// The launcher row is listed under its localized name and its index recorded: rows A,
			// launcher, B give [default, A, launcher, B] and position 2.
			if(folder.getInt(2) == 1){
				folderNamesWithoutOneClickItem.add(getResources().getText(R.string.system_folder_one_click_launcher).toString());
				oneClickLuncherPosition = folderNamesWithoutOneClickItem.size()-1;
			}else{
				String bookName = folder.getString(1);
				folderNamesWithoutOneClickItem.add(bookName);
			}
			if (folder.getInt(0) == websiteFolderId)
				folderTitle = folderNamesWithoutOneClickItem.get(folderNamesWithoutOneClickItem.size() - 1);
			folder.moveToNext();
		}
		final int pos = menuInfo.position;
		BookmarkFolderAdapter curAdapter;
		if(isInFolder){
			curAdapter = childAdapter;
		}else{
			curAdapter = adapter;
		}
		if(menuItemTitle.equals(getResources().getText(R.string.create_desktop_shortcut))){
			String url = curAdapter.getUrl(pos);
			String title = curAdapter.getTitle(pos);
			Bitmap touchicon = curAdapter.getTouchIcon(pos);
			Bitmap favicon = curAdapter.getFavIcon(pos);
			QuaraRenWebViewUtils.createDesktopShortcut(this, url, title, touchicon, favicon);
		} else if (menuItemTitle.equals(getResources().getText(R.string.bookmark_edit))) {
			Intent i = new Intent();
			i.putExtra(TITLE, curAdapter.getTitle(pos));
			i.putExtra(POSITION,pos);
			// Page rows open the bookmark editor with the id, URL, folder names, current folder
			// title and launcher index; folder rows open the folder editor with just the id, title
			// and position.
			if (curAdapter.getItemViewType(pos) == 1) {
				i.setClassName(this, EditBookmarkActivity.class.getName());
				//passin ID
				i.putExtra(WEBSITEID, String.valueOf(curAdapter.getItemId(pos)));
				i.putExtra(URL, curAdapter.getUrl(pos));
				//passin folder name
				i.putExtra(FOLDERS, folderNamesWithoutOneClickItem.toArray(new String[0]));
				i.putExtra(FOLDERTITLE, folderTitle);
				i.putExtra(ENTRYMODE, ENTRYMODE_BOOKMARK);
				i.putExtra("oneclick_position", oneClickLuncherPosition);
				this.startActivityForResult(i, EDIT_BOOKMARK_REQUEST);
			} else {
				i.setClassName(this, EditBookmarkFolderActivity.class.getName());
				i.putExtra(ID, curAdapter.getItemId(pos));
				this.startActivityForResult(i, EDIT_BOOKMARK_FOLDER_REQUEST);
			}
		} else if (menuItemTitle.equals(getResources().getText(R.string.bookmark_delete))) {
			// The row id is narrowed to int before removal; page rows and folders go through
			// separate removal helpers.
			int id = (int) curAdapter.getItemId(pos);
			if (curAdapter.getItemViewType(pos) == 1){
				Bookmarks.removeFromBookmarks(this,
							this.getContentResolver(), id);
			} else {
				BookmarkFolder.removeBookmarkFolder(this, 
							this.getContentResolver(), id);
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
	}
	
	private void persistListViewDragDropChange(boolean isInFolder) {
		// Nothing happens unless the list records a drag since the last save.
		if(list.isDraged){
			new AsyncTask<BookmarkFolderAdapter, Void, Void>(){
				@Override
				protected Void doInBackground(BookmarkFolderAdapter... params) {
					// Each adapter passed in writes its modified items to the database off the UI
					// thread.
					for(BookmarkFolderAdapter model : params) {
						model.updateModifiedItemToDatabase();
					}
					return null;
				}
				@Override
				protected void onPreExecute() {
					// Observers are detached before the background write, so changes made by the
					// write are not delivered to them.
					if(childAdapter != null){
						childAdapter.unRegisterContentObserver();
					}
					adapter.unRegisterContentObserver();
					super.onPreExecute();
				}
				@Override
				protected void onPostExecute(Void result) {
					// The observers of the shown adapters are registered again, but not once the
					// activity is finishing, because onDestroy unregisters them.
					if(!isFinishing()) {
						getContentResolver().registerContentObserver(
								BrowserHistoryDataProvider.HISTORY_URI,
								true,
								adapter.getContentObserver());
						getContentResolver().registerContentObserver(
								BrowserHistoryDataProvider.FOLDER_URI, true, adapter.getContentObserver());
						// The child observer is re-registered only when the parameter asked for
						// the child adapter to be saved.
						if (isInFolder)
							getContentResolver().registerContentObserver(
									BrowserHistoryDataProvider.HISTORY_URI, true, childAdapter.getContentObserver());
						//unRegisterContentObserver in onDestroy
					}
					super.onPostExecute(result);
				}
				
			}.execute(isInFolder ? childAdapter : adapter);
			// The flag is cleared on the UI thread right after scheduling, before the background
			// write completes.
			list.isDraged = false;
		}
	}
	
	private void persistZoomToThumbailStorage() {
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The sync uses the application context so it does not depend on the activity
				// being destroyed.
				ThumbnailStorageManager.syncThumbnailStorage(getApplicationContext(), false);
				return null;
			}
			
		}.execute();
		
	}


/**
     * When the activity is paused, all of the modified items are persisted to
     * the database.
     */
    @Override
    protected void onPause() {
    	// Saves the reordering of whichever adapter is currently shown.
    	persistListViewDragDropChange(isInFolder);
    	super.onPause();
    }

	/**
     * When the activity is destroyed, the content observers are unregistered
     * and the thumbnail storage is synced.
     */
	@Override
	protected void onDestroy() {
		if (childAdapter != null) {
			childAdapter.unRegisterContentObserver();
		}
		adapter.unRegisterContentObserver();
		
		// Observers are released first, then the thumbnail sync is started in the background.
		persistZoomToThumbailStorage();
		super.onDestroy();
	}
    
    
}
