/*
 * Lists the download provider's rows that match "status >= '200'", newest id first, and lets the
 * user open, delete, retry or move each one. onCreate opens one cursor, and the adapter, the
 * context menu and the click handler all read it by moving it to a row position. A
 * ContentObserver, registered between onStart and onStop, calls refresh, which requeries that
 * cursor and redraws the list. Deleting every task runs on an AsyncTask behind a progress dialog,
 * with the observer removed until the loop ends. Retry goes to the provider helper for rows with
 * an empty "entity" value and to a background task otherwise.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.common2.downloadmanager.AppSettings;
import cn.quararen.browser.model.MusicDownloadHelper;
import cn.quararen.common.FileNameUtils;
import cn.quararen.common2.downloadmanager.DownloadProviderHelper;
import cn.quararen.common2.downloadmanager.Downloads;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * 
 * 下载完成列表。
 *
 */
public class DownloadCompletedTasksActivity extends Activity
implements AdapterView.OnItemClickListener {
	
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "browser/DownloadCompletedTasksActivity";
	
	//ContextMenu
	private static final int CONTEXT_MENU_ID_DOWNLOAD_DELETE = Menu.FIRST;
	/**
	 * onContextItemSelected switches on these ids, so all three must stay distinct; they count up
	 * from Menu.FIRST.
	 */
	private static final int CONTEXT_MENU_ID_DOWNLOAD_RETRY = Menu.FIRST+1;
	private static final int CONTEXT_MENU_ID_MOVE_FILE = Menu.FIRST+2;
	
	//界面
	private ListView mContentView;
	private TextView mStopAllAction;
	private TasksAdapter mContentAdapter;
	
	//数据
	private Cursor mTasksCompleted;
	/**
	 * Built while the activity is constructed on the main thread, so the no-argument Handler binds
	 * to the main looper and onChange, and with it refresh, runs on the UI thread.
	 */
	private DownloadProviderContentObserver mObserver = new DownloadProviderContentObserver(new Handler());
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.downloadtasks_listview);
		
		// This cursor lives as long as the activity: refresh requeries it in place and onDestroy
		// closes it. The adapter's getCount reads it directly, so it must be assigned before
		// setAdapter below.
		mTasksCompleted = getContentResolver().query(
				AppSettings.getDownloadProviderContentUri(), 
				new String[] {
						"_id",
						"title",
						"status",
						"current_bytes",
						"total_bytes",
						"mimetype",
						"entity",
						"uri",
						"lastmod",
						"entity",
						"_data"},
				"status >= '200'", null, "_id DESC"
				);
		
		mContentView = (ListView)findViewById(R.id.download_tasks_listview);
		mContentAdapter = new TasksAdapter();
		mContentView.setAdapter(mContentAdapter);
		
		// Long presses on rows reach onCreateContextMenu, which only builds items when the view is
		// this list.
		mContentView.setOnCreateContextMenuListener(this);
		mContentView.setOnItemClickListener(this);
		
		findViewById(R.id.downloadtasks_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadCompletedTasksActivity.this.finish();
			}
		});
		
		//顶栏操作按钮：全部删除
		mStopAllAction = (TextView)findViewById(R.id.downloadtasks_action);
		// refresh enables this button only while the cursor has rows.
		mStopAllAction.setText(R.string.delete_all_downloads_tasks);
		mStopAllAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				comfirmAndDeleteAllTasks();
			}
		});
	}

	
	
	/**
	 * 确定删除所有下载任务
	 */
	private void comfirmAndDeleteAllTasks() {
		// The order matters: index 0 removes only the task and index 1 also removes the file, and
		// the positive button tests SelectedItem == 1.
		CharSequence[] items = new CharSequence[] {
				getResources().getText(R.string.download_delete_task_only),
				getResources().getText(R.string.download_delete_task_and_file) };
		
		final MusicDownloadHelper.DownloadConfirmableDialogBuilder builder = new MusicDownloadHelper.DownloadConfirmableDialogBuilder(this);
		builder.setTitle(R.string.app_name);
		// Matches the preselected index 0 below, so pressing the positive button without touching
		// the list deletes tasks only.
		builder.SelectedItem = 0;
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				builder.SelectedItem = item;
			}
		});
		// Not cancelable, so only the two buttons close the dialog.
		builder.setCancelable(false)
		.setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Example: the user picks the second item, SelectedItem becomes 1, and
				// doDeleteAllTasks(true) deletes files as well.
				DownloadCompletedTasksActivity.this.doDeleteAllTasks(builder.SelectedItem == 1);
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.do_not_save,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}


	/**
	 * 全部删除已完成下载任务，可选同时删除对应的文件
	 */
	private void doDeleteAllTasks(final boolean deleteFiles) {
		//显示提示:
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setMessage(this.getResources().getString(R.string.download_info_start_deleted_tasks));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		
		//注销监听
		this.getContentResolver().unregisterContentObserver(mObserver);
		
		// The observer was removed just above so that each deletion does not trigger a requery on
		// the UI thread; onPostExecute registers it again and refreshes once.
		new AsyncTask<Void, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Void... v) {
				// Uses its own cursor, sorted by ascending _id and walked from the last row back,
				// so the newest tasks are deleted first. A null cursor returns -1, and
				// onPostExecute shows no toast for it.
				Cursor c = DownloadCompletedTasksActivity.this.getContentResolver()
				.query(
						AppSettings.getDownloadProviderContentUri(), 
						new String[]{
								"_id",
								"entity",
								"_data"},
						"status >= '200'", null, "_id"
						);
				if (c == null)
					return -1;
				
				try {
					int countDelete = 0;
					// On an empty cursor moveToLast fails and isBeforeFirst is already true, so
					// the loop is skipped and 0 is returned.
					c.moveToLast();
					
					while (!c.isBeforeFirst()) {
						// Stops once the activity is finishing; the count reached so far is still
						// returned.
						if (DownloadCompletedTasksActivity.this.isFinishing()) {
							break;
						}
						
						String id = c.getString(c.getColumnIndex("_id"));
						String fullPathIfExist = null;
						// The file path is read only when files are to be deleted; otherwise null
						// is passed to the helper.
						if (deleteFiles) {
							fullPathIfExist = c.getString(c.getColumnIndex("_data"));
						}
						String metaUri = c.getString(c.getColumnIndex("entity"));
						
						MusicDownloadHelper.deleteDownloadTask(
								DownloadCompletedTasksActivity.this, 
								Uri.withAppendedPath(
										AppSettings.getDownloadProviderContentUri(),
										id), 
								metaUri, fullPathIfExist);

						//进度
						countDelete++;
						// Hands the running count to onProgressUpdate on the UI thread, which
						// writes it into the dialog message.
						this.publishProgress(countDelete);
						
						c.moveToPrevious();
					}
					
					return countDelete;
				} finally {
					// Closes the cursor even if the helper throws.
					c.close();
				}
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				if (!DownloadCompletedTasksActivity.this.isFinishing()) {
					super.onProgressUpdate(values);
					dialog.setMessage(String.format(
							DownloadCompletedTasksActivity.this.getResources().getText(
									R.string.download_info_count_deleted_tasks).toString(), 
							values[0]));
				}
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// When the activity is finishing, the observer is not registered again and the
				// list is not touched.
				if (!DownloadCompletedTasksActivity.this.isFinishing()) {
					// 恢复监听
					DownloadCompletedTasksActivity.this.getContentResolver().registerContentObserver(AppSettings.getDownloadProviderContentUri(), true, mObserver);
					// Changes made during the loop were not observed, so one refresh here picks
					// them all up.
					DownloadCompletedTasksActivity.this.refresh();
					
					dialog.dismiss();
					// A result of 0 (nothing deleted) or -1 (query failed) shows no toast.
					if (result > 0) {
						Toast.makeText(DownloadCompletedTasksActivity.this, 
								String.format(
										DownloadCompletedTasksActivity.this.getResources().getText(
												R.string.download_info_count_deleted_tasks).toString(), 
												result),
												Toast.LENGTH_SHORT).show();
					}
				}
			}
		}.execute();
	}


	@Override
	protected void onStart() {
		super.onStart();
		
		// With notifyForDescendants set to true, changes to single-row URIs below the provider URI
		// also reach the observer. Paired with onStop, so the list only updates while the activity
		// is visible.
		getContentResolver().registerContentObserver(AppSettings.getDownloadProviderContentUri(), true, mObserver);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		getContentResolver().unregisterContentObserver(mObserver);
	}
	
	@Override
	protected void onDestroy() {
		// Closes the cursor opened in onCreate; nothing else closes it.
		mTasksCompleted.close();
		super.onDestroy();
	}


	/***********************************************
	 * 数据内容更新监听器
	 ***********************************************/
	private class DownloadProviderContentObserver extends ContentObserver {

		public DownloadProviderContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			DownloadCompletedTasksActivity.this.refresh();
		}
	}
	


	/***********************************************
	 * 列表视图项内容
	 ***********************************************/
	private class TasksAdapter extends BaseAdapter {

		/**
		 * Rows come straight from the shared cursor. getItem and getItemId return placeholders, so
		 * the click and context-menu handlers look rows up by position instead.
		 */
		@Override
		public int getCount() {
			return mTasksCompleted.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Moves the shared cursor, so every read below refers to this row. Other handlers move
			// it too, so no code may rely on where it was left.
			mTasksCompleted.moveToPosition(position);
			
			LinearLayout rowView = (LinearLayout)convertView;
			// A recycled row is reused as it is, so every view below is set in both branches to
			// clear values from its last row.
			if (convertView == null) {
				rowView = (LinearLayout)LayoutInflater.from(DownloadCompletedTasksActivity.this).inflate(
								R.layout.download_task_complete_item, null);
			}

			
			//Icon
			String mimeType = mTasksCompleted.getString(mTasksCompleted.getColumnIndex("mimetype"));
			ImageView iv = (ImageView)rowView.findViewById(R.id.download_task_item_icon);
			if (TextUtils.isEmpty(mimeType)) {
				iv.setVisibility(View.INVISIBLE);
			}
			else {
				// Asks which activities would view a file of this MIME type and shows the first
				// match's icon. Example: a row with "audio/mpeg" gets the icon of the first audio
				// viewer the package manager returns.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromParts("file", "", null), mimeType);
				PackageManager pm = DownloadCompletedTasksActivity.this.getPackageManager();

				List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() > 0) {
					Drawable icon = list.get(0).activityInfo.loadIcon(pm);
					iv.setImageDrawable(icon);
					iv.setVisibility(View.VISIBLE);
				}
				else {
					// INVISIBLE rather than GONE keeps the row layout the same width whether or
					// not an icon is found.
					iv.setVisibility(View.INVISIBLE);
				}
			}

			//Title
			TextView tv = (TextView)rowView.findViewById(R.id.download_task_item_title);
			tv.setText(
					mTasksCompleted.getString(mTasksCompleted.getColumnIndex("title")));
			
			//Origin
			String appData = mTasksCompleted.getString(mTasksCompleted.getColumnIndex("entity"));
			String url = mTasksCompleted.getString(mTasksCompleted.getColumnIndex("uri"));
			// A non-empty "entity" marks a task from the music app, which shows that app's name;
			// otherwise the host part of the "uri" column is shown.
			if (!TextUtils.isEmpty(appData)) {
				((TextView)rowView.findViewById(R.id.download_task_item_weburl_domain)).setText(R.string.app_name_music);
			}
			else {
				((TextView)rowView.findViewById(R.id.download_task_item_weburl_domain)).setText(Uri.parse(url).getAuthority());
			}
			
			//Level 3 info
			int status = mTasksCompleted.getInt(mTasksCompleted.getColumnIndex("status"));
			long totalBytes = mTasksCompleted.getLong(mTasksCompleted.getColumnIndex("total_bytes"));
			StringBuilder infoSb = new StringBuilder();
			// Success text reads size, status, then time, each part skipped when its value is 0 or
			// less. formatSameDayTime gives only the time for today's downloads and only the date
			// for older ones.
			if (Downloads.isStatusSuccess(status)) {
				if (totalBytes > 0) {
					infoSb.append(Formatter.formatFileSize(DownloadCompletedTasksActivity.this, totalBytes));
					infoSb.append(' ');
				}
				infoSb.append(
						DownloadCompletedTasksActivity.this.getResources().getText(R.string.download_status_success));
				infoSb.append(' ');
				long then = mTasksCompleted.getLong(mTasksCompleted.getColumnIndex("lastmod"));
				if (then > 0) {
					infoSb.append(DateUtils.formatSameDayTime(then, new Date().getTime(), DateFormat.MEDIUM, DateFormat.SHORT));
				}
				((TextView)rowView.findViewById(R.id.download_task_item_result)).setTextColor(
						DownloadCompletedTasksActivity.this.getResources().getColor(R.color.textcolor_secondline));
				// The error indicator is hidden here and shown in the failure branch, since
				// recycled rows may carry either state.
				rowView.findViewById(R.id.download_task_fail_error_indicator).setVisibility(View.GONE);
			}
			else {
				infoSb.append(
						DownloadCompletedTasksActivity.this.getResources().getText(R.string.download_status_failed));
				((TextView)rowView.findViewById(R.id.download_task_item_result)).setTextColor(
						DownloadCompletedTasksActivity.this.getResources().getColor(R.color.red));
				rowView.findViewById(R.id.download_task_fail_error_indicator).setVisibility(View.VISIBLE);
			}
			((TextView)rowView.findViewById(R.id.download_task_item_result)).setText(infoSb.toString());
			
			return rowView;
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		if (v == mContentView) {
			menu.setHeaderTitle(
					R.string.app_name);
			menu.add(0, CONTEXT_MENU_ID_DOWNLOAD_DELETE, 0, 
					R.string.download_delete_task);
			menu.add(0, CONTEXT_MENU_ID_DOWNLOAD_RETRY, 0,
					R.string.download_retry_task);
			menu.add(0, CONTEXT_MENU_ID_MOVE_FILE, 0,
					R.string.download_move_file);
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		// The cursor may have shrunk after a requery since the menu opened, so stale positions are
		// ignored.
		if (info.position < 0 || info.position >= mTasksCompleted.getCount()) {
			return false;
		}
		mTasksCompleted.moveToPosition(info.position);
		int id = mTasksCompleted.getInt(mTasksCompleted.getColumnIndex("_id"));
		String metaUri = mTasksCompleted.getString(mTasksCompleted.getColumnIndex("entity"));
		String localPath = mTasksCompleted.getString(mTasksCompleted.getColumnIndex("_data"));

		switch (item.getItemId()) {
		case CONTEXT_MENU_ID_DOWNLOAD_DELETE:
			MusicDownloadHelper.confirmAndDeleteDownloadTask(this, 
					Uri.withAppendedPath(
							AppSettings.getDownloadProviderContentUri(),
							String.valueOf(id)), metaUri, localPath);
			break;
		case CONTEXT_MENU_ID_DOWNLOAD_RETRY:
			retryDownload(id, metaUri, localPath);
			break;
		case CONTEXT_MENU_ID_MOVE_FILE:
			// Moving needs a local path to split into folder and file name.
			if (!TextUtils.isEmpty(localPath)) showFolderPicker(localPath, id, metaUri);
			break;
		default:
			break;
		}
		// Returns true for every item id, including ones not listed.
		return true;
	}
	
	private void showFolderPicker(final String localPath, final int id, final String metaUri) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		
		// The folder picker only opens while external storage is mounted; otherwise an alert is
		// shown.
		if (!Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			builder.setTitle(android.R.string.dialog_alert_title)
				   .setMessage(R.string.file_picker_sdcard_not_found)
				   .setPositiveButton(R.string.ok, null);
			builder.create().show();
		}
		else {
			final FilePickerControl filePicker = new FilePickerControl(this);
			// Starts the picker in the file's folder, e.g. "/sdcard/dl/a.mp3" gives "/sdcard/dl".
			String localDirPath = localPath.substring(0, localPath.lastIndexOf("/"));
			filePicker.setCurrentPath(localDirPath);
		
			OnClickListener okListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String path = filePicker.getPath();		
					// Ensures a trailing slash, so "/sdcard/music" plus "a.mp3" gives
					// "/sdcard/music/a.mp3".
					if (!path.endsWith("/"))
						path += "/";
					String fileName = localPath.substring(localPath.lastIndexOf("/") + 1);
					final String newFilePath = path + fileName;
					
					final File file = new File(newFilePath);
					final File oriFile = new File(localPath);
	
					// Asks before overwriting only when another file already sits at the target.
					// Picking the file's own folder gives an equal path and goes straight to the
					// rename.
					if (file.exists() && !file.equals(oriFile)) {
						AlertDialog.Builder confBuilder = new AlertDialog.Builder(DownloadCompletedTasksActivity.this);
						confBuilder.setMessage(R.string.download_file_exists_alert)
								.setPositiveButton(R.string.save, new OnClickListener() {
		
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Removes the existing target first so that renameTo can
										// take its name.
										file.delete();
										// renameTo reports failure by returning false, and only
										// then is the failure toast shown; the provider record
										// stays unchanged.
										if (oriFile.renameTo(file)) {		
											// Points the task's provider record at the new path.
											onFileMoved(id, file.getPath(), metaUri);
											Toast.makeText(DownloadCompletedTasksActivity.this, R.string.download_move_file_succeeded, Toast.LENGTH_SHORT).show();
		
										}
										else {
											Toast.makeText(DownloadCompletedTasksActivity.this, R.string.download_move_file_failed, Toast.LENGTH_SHORT).show();
		
										}
									}
		
								})
								.setNegativeButton(R.string.cancel, null);
		
						confBuilder.create().show();
					}
					else {
						// Same rename path as the overwrite branch, used when the target is free
						// or is the file itself.
						if (oriFile.renameTo(file)) {
		
		
							onFileMoved(id, file.getPath(), metaUri);
							Toast.makeText(DownloadCompletedTasksActivity.this, R.string.download_move_file_succeeded, Toast.LENGTH_SHORT).show();
		
						}
						else {
							Toast.makeText(DownloadCompletedTasksActivity.this, R.string.download_move_file_failed, Toast.LENGTH_SHORT).show();
		
						}				
					}
				}
			};
	
			builder.setTitle(R.string.pref_download_folder_picker_title)
				   .setView(filePicker.getView())
				   .setPositiveButton(R.string.save, okListener)
				   .setNegativeButton(R.string.cancel, null);
					
			builder.create().show();
		}

		
	}

	
	/**
	 * Builds the row URI from the id and lets the helper update the stored record with the new
	 * path.
	 */
	private void onFileMoved(final int id, final String newPath, final String metaUri) {
		Uri uri = Uri.withAppendedPath(
				AppSettings.getDownloadProviderContentUri(),
				String.valueOf(id));
		
		MusicDownloadHelper.onFileMoved(this, uri, metaUri, newPath);

	}
	
	/**
	 * 重新下载
	 */
	private void retryDownload(final int id, final String metaUri, final String localPath) {
		// An empty "entity" value means a plain download retried through the provider; otherwise
		// the music retry runs with its stored value and local path.
		if (TextUtils.isEmpty(metaUri))
			retryNonQuaraRenMusicDownload(id);
		else
			retryQuaraRenMusicDownload(id, metaUri, localPath);
	}

	/**
	 * 重新下载非米人音乐
	 */
	private void retryNonQuaraRenMusicDownload(final int id) {
		// Negative ids are skipped silently, with no toast.
		if (id >= 0) {
			boolean result = DownloadProviderHelper.retryDownload(this, id);
			Toast.makeText(this,
					result ? R.string.download_retry_task_success
							: R.string.download_retry_task_fail,
							Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 重新下载米人音乐，在后台执行并显示进度提示
	 */
	private void retryQuaraRenMusicDownload(final int id, final String metaUri, final String localPath) {
		//显示提示:
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setMessage(this.getResources().getString(R.string.download_retry_task_refreshing_music_detail));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();

		// The helper call runs off the UI thread. The dialog cannot be cancelled, so it stays
		// until onPostExecute dismisses it and shows the result.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... arg0) {
				return MusicDownloadHelper.retryQuaraRenMusicDownload(
						DownloadCompletedTasksActivity.this, 
						Uri.withAppendedPath(
								AppSettings.getDownloadProviderContentUri(),
								String.valueOf(id)), metaUri, localPath);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				dialog.dismiss();
				Toast.makeText(DownloadCompletedTasksActivity.this,
						result ? R.string.download_retry_task_success
								: R.string.download_retry_task_fail,
								Toast.LENGTH_SHORT).show();
			}

		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Ignores positions beyond a cursor that shrank after a requery.
		if ( position < 0 || position >= mTasksCompleted.getCount()) {
			return;
		}
		
		mTasksCompleted.moveToPosition(position);
		
		int status = mTasksCompleted.getInt(mTasksCompleted.getColumnIndex("status"));
		
		String path = mTasksCompleted.getString(mTasksCompleted.getColumnIndex(
				"_data"));
		String mimetype = mTasksCompleted.getString(mTasksCompleted.getColumnIndex(
				"mimetype"));

		// Only successful tasks with a stored path are opened; failed rows do nothing on click.
		if (!Downloads.isStatusSuccess(status) || TextUtils.isEmpty(path)) {
			return;
		}

		File file = new File(path);
		if (!file.exists() || file.isDirectory()) {
			
			return;
		}

		Intent activityIntent = new Intent(Intent.ACTION_VIEW);
		activityIntent.setDataAndType(Uri.fromFile(file), mimetype);
		// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(activityIntent);
		} catch (ActivityNotFoundException ex) {
			Log.d("common2/downloadmanager", "no activity for " + mimetype
					+ " try the file extension", ex);
			// Fallback: guesses the type from the extension, e.g. "a.mp3" gives "mp3" and
			// MimeTypeMap maps it to "audio/mpeg". If there is no extension the stored type is
			// kept and the second attempt repeats the first.
			String extension = FileNameUtils.getFileExtension(path);
			if (!TextUtils.isEmpty(extension)) {
				mimetype = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(extension);
			}
			activityIntent.setDataAndType(Uri.fromFile(file), mimetype);
			try {
				startActivity(activityIntent);
			} catch (ActivityNotFoundException e) {
				Log.d("common2/downloadmanager", "no activity for " + mimetype, e);
			}
		}
	}
	
	/**
	 * 刷新下载任务列表
	 */
	private void refresh() {
		// isFinishing is checked again after the requery, so views are not updated if the activity
		// began finishing while the query ran.
		if (isFinishing())
			return;
		mTasksCompleted.requery();
		if (isFinishing())
			return;
		// Delete-all is enabled only while there are rows to delete.
		mStopAllAction.setEnabled((mTasksCompleted.getCount() > 0));
		mContentAdapter.notifyDataSetChanged();
	}
}
