/*
 * Lists the download provider's unfinished tasks and lets the user pause or resume them one at a
 * time or all together, and delete one task or all of them. onCreate opens one cursor over the
 * provider with a fixed status and visibility selection. TasksAdapter draws rows straight from
 * that cursor, and updateActionButtonStatus walks it to decide whether the bottom action stops or
 * starts everything. A ContentObserver, registered from onResume to onPause, calls refresh after
 * each provider change, including the control writes the buttons make. Deleting all tasks runs off
 * the UI thread with the observer unregistered, and onPostExecute registers it again.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.common2.downloadmanager.AppSettings;
import cn.quararen.browser.model.MusicDownloadHelper;
import cn.quararen.common2.downloadmanager.Downloads;

/**
 * 正在下载任务
 */
public class DownloadRunningTasksActivity extends Activity implements MenuItem.OnMenuItemClickListener {
	/**
	 * The context-menu id and the options-menu id are handled in separate callbacks, so both being
	 * 1 does not make them collide.
	 */
	private static final int CONTEXT_MENU_ID_DOWNLOAD_DELETE = 1;
	private static final int MENU_DELETE_ALL_TASKS = 1;
	
	/**
	 * Cursor shared by the adapter, the action button and the context menu; it is opened in
	 * onCreate, requeried by refresh and closed in onDestroy.
	 */
	private Cursor mTasksInQueue;
	private ListView mContentView;
	private TextView mStopAllAction;
	private TasksAdapter mContentAdapter;
	
	/**
	 * True when at least one row has a control value other than 1; updateActionButtonStatus sets
	 * it and the stop/start-all click reads it.
	 */
	private boolean mHasRunnableTask;
	
	/**
	 * 下载任务表数据改变观察者
	 */
	private DownloadProviderContentObserver mObserver = new DownloadProviderContentObserver(new Handler());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.downloadtasks_listview);
		
		// Selects rows whose status is -100, or lies from 100 to 199 with visibility null, 0 or 1,
		// ordered by _id; the adapter and the context menu both index this cursor by list
		// position.
		mTasksInQueue = getContentResolver().query(AppSettings.getDownloadProviderContentUri(),
				new String[] {"_id", "title", "status", "control", "current_bytes", "current_elapsed_time", "total_bytes", "entity", "_data"},
				String.format("(%s) OR (%s)", "(status == '-100')", "(status >= '100') AND (status <= '199') AND (visibility IS NULL OR visibility == '0' OR visibility == '1')"), null, "_id");
		
		mContentView = (ListView)findViewById(R.id.download_tasks_listview);
		mContentAdapter = new TasksAdapter();
		mContentView.setAdapter(mContentAdapter);
		mContentView.setOnCreateContextMenuListener(this);
		
		findViewById(R.id.downloadtasks_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mStopAllAction = (TextView)findViewById(R.id.downloadtasks_action);
		mStopAllAction.setVisibility(View.VISIBLE);
		
		updateActionButtonStatus();
		
		mStopAllAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If any task can run, every matching row gets control 1 (the value the row action
				// writes to pause); otherwise every row gets 0. The list and button text change
				// when the observer fires, not here.
				int mControl = mHasRunnableTask ? 1 : 0;
				ContentValues values = new ContentValues();
	             
	            values.put("control", mControl); 
								
				getContentResolver().update(AppSettings.getDownloadProviderContentUri(), values, String.format("(%s) OR (%s)", "(status == '-100')", "(status >= '100') AND (status <= '199') AND (visibility IS NULL OR visibility == '0' OR visibility == '1')"), null);
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The listener is attached to the item itself, so its click goes to onMenuItemClick.
		menu.add(0, MENU_DELETE_ALL_TASKS, 0, R.string.delete_all_downloads_tasks)
			.setIcon(android.R.drawable.ic_delete)
			.setOnMenuItemClickListener(this);
		
		return true;
	}
	
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE_ALL_TASKS:
			comfirmAndDeleteAllTasks();
			return true;

		default:
			break;
		}
		
		return false;
	}
	
	/**
	 * 确认并删除所有任务
	 */
	private void comfirmAndDeleteAllTasks() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DownloadRunningTasksActivity.this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.download_delete_all_running_tasks);
		// The dialog cannot be cancelled, so it closes only through one of its two buttons; the
		// positive one runs the deletion.
		builder.setCancelable(false).setPositiveButton(
				R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						doDeleteAllTasks();
					}
				}).setNegativeButton(R.string.do_not_save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * 执行删除所有任务
	 */
	private void doDeleteAllTasks() {
		final ProgressDialog dialog = new ProgressDialog(DownloadRunningTasksActivity.this);  
		dialog.setIcon(R.drawable.icon);
		dialog.setMessage(getResources().getString(R.string.download_info_start_deleted_tasks));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		
		// Unregistered so that each per-row delete does not trigger a requery while the background
		// loop is still running.
		getContentResolver().unregisterContentObserver(mObserver);
		
		new AsyncTask<Void, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				
				// A separate cursor with the same selection, so the background loop never moves
				// mTasksInQueue, which the UI thread is reading.
				Cursor cursor = getContentResolver().query(AppSettings.getDownloadProviderContentUri(),
						new String[] {"_id", "entity", "_data"}, String.format("(%s) OR (%s)", "(status == '-100')", "(status >= '100') AND (status <= '199') AND (visibility IS NULL OR visibility == '0' OR visibility == '1')"), null, "_id");
				
				if (null == cursor) return -1;
				
				try {
					int count = 0;
					// Walks from the last row back to the first. On an empty cursor moveToLast
					// leaves it before the first row, so the loop is skipped and 0 is returned.
					cursor.moveToLast();
					while(! cursor.isBeforeFirst()) {
						// Stops early once the activity is finishing; the returned count covers
						// only the rows deleted so far.
						if (isFinishing()) {
							break;
						}
						
						String id = cursor.getString(cursor.getColumnIndex("_id"));
						String filename = cursor.getString(cursor.getColumnIndex("_data"));
						String metaurl = cursor.getString(cursor.getColumnIndex("entity"));
						
						MusicDownloadHelper.deleteDownloadTask(DownloadRunningTasksActivity.this, 
								Uri.withAppendedPath(AppSettings.getDownloadProviderContentUri(), id),
								metaurl, filename);
						count++;
						// Publishes the running total, so after the third deletion the dialog
						// message is formatted with 3.
						publishProgress(count);
						cursor.moveToPrevious();
					}
					return count;
				} finally {
					cursor.close();
				}
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				if (! isFinishing()) {
					super.onProgressUpdate(values);
					
					dialog.setMessage(String.format(getResources().getText(R.string.download_info_count_deleted_tasks).toString(), values[0]));
				}
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if (! isFinishing()) {
					// The observer was off during the loop, so the explicit refresh below is what
					// brings the deletions into the list.
					getContentResolver().registerContentObserver(AppSettings.getDownloadProviderContentUri(), true, mObserver);
					
					refresh();
					dialog.dismiss();
					
					// The result is -1 when the query returned null and 0 when no rows matched; no
					// toast is shown in either case.
					if (result > 0) {
						Toast.makeText(DownloadRunningTasksActivity.this,
							String.format(getResources().getText(R.string.download_info_count_deleted_tasks).toString(), result), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}.execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The observer is active only while the activity is in the foreground.
		getContentResolver().registerContentObserver(AppSettings.getDownloadProviderContentUri(), true, mObserver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		getContentResolver().unregisterContentObserver(mObserver);
	}
	
	@Override
	protected void onDestroy() {
		mTasksInQueue.close();
		
		super.onDestroy();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the task list gets the delete entry.
		if (v == mContentView) {
			menu.setHeaderTitle(R.string.app_name);
			menu.add(0, CONTEXT_MENU_ID_DOWNLOAD_DELETE, 0, R.string.download_delete_task);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The position comes from the long-pressed row and is checked against the cursor before
		// the cursor is moved there.
		if ((menuInfo.position >= 0) && (menuInfo.position < mTasksInQueue.getCount())) {
			mTasksInQueue.moveToPosition(menuInfo.position);
			
			// The row's values are copied before the dialog opens, because the cursor may be moved
			// or requeried before the user confirms.
			final int id = mTasksInQueue.getInt(mTasksInQueue.getColumnIndex("_id"));
			final String metaurl = mTasksInQueue.getString(mTasksInQueue.getColumnIndex("entity"));
			final String filename = mTasksInQueue.getString(mTasksInQueue.getColumnIndex("_data"));
			
			switch(item.getItemId()) {
			case CONTEXT_MENU_ID_DOWNLOAD_DELETE:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.download_delete_one_running_task);
				builder.setCancelable(true).setPositiveButton(
						R.string.save, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id0) {
								dialog.dismiss();
								
								// Deletes the task through the helper; the row disappears when the
								// observer refreshes the list.
								MusicDownloadHelper.deleteDownloadTask(DownloadRunningTasksActivity.this, 
										Uri.withAppendedPath(AppSettings.getDownloadProviderContentUri(), String.valueOf(id)),
										metaurl, filename);
								
								Toast.makeText(DownloadRunningTasksActivity.this,
										String.format(getString(R.string.download_info_count_deleted_tasks), 1),
										Toast.LENGTH_SHORT).show();					
							}
						}).setNegativeButton(R.string.do_not_save,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				break;
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 刷新列表
	 */
	private void refresh() {
		if (! isFinishing()) {
			// Requeries the shared cursor, then updates the button state before notifying the
			// adapter.
			mTasksInQueue.requery();
			
			if (! isFinishing()) {
				updateActionButtonStatus();
				
				mContentAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 更新底部按扭状态
	 */
	private void updateActionButtonStatus() {
		// With no tasks the button is disabled and shows the stop-all text.
		if (mTasksInQueue.getCount() == 0) {
			mStopAllAction.setEnabled(false);
			mStopAllAction.setText(R.string.stop_all_downloads_tasks);
		} else {
			mHasRunnableTask = false;
			mStopAllAction.setEnabled(true);
			
			//先判断游标是否关闭			
			if(!mTasksInQueue.isClosed())
			{
				// Scans until the first row whose control is not 1. For example, controls [1, 1,
				// 0] stop at the third row and show stop-all, while [1, 1] end the scan with
				// start-all.
				mTasksInQueue.moveToFirst();
				while(! mTasksInQueue.isAfterLast()) {
					// Both early returns leave the button text as it was.
					if(mTasksInQueue.isClosed()){
						return;
					}
					
					int controlAuthorization = mTasksInQueue.getColumnIndex("control");
					
					/*
					 * 加个if判断，防止无法查找字段名
					 */
					if(controlAuthorization < 0)
					{
						return;
					}			
					
					int control = mTasksInQueue.getInt(controlAuthorization);				
					
					mHasRunnableTask = (control != 1);
					if (mHasRunnableTask) {
						break;
					}
					
					mTasksInQueue.moveToNext();					
				}
				
				if (mHasRunnableTask) {
					mStopAllAction.setText(R.string.stop_all_downloads_tasks);
				} else {
					mStopAllAction.setText(R.string.start_all_downloads_tasks);
				}
				
			}

		}
	}
	
	/**
	 * 下载任务表数据改变观察者
	 */
	private class DownloadProviderContentObserver extends ContentObserver {
		public DownloadProviderContentObserver(Handler handler) {
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			refresh();
		}
	}
	
	/**
	 * getItem returns null and getItemId returns 0; the context menu works from list positions
	 * instead.
	 */
	private class TasksAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mTasksInQueue.getCount();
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
			// Moves the shared cursor to this row before any column is read.
			mTasksInQueue.moveToPosition(position);
			
			LinearLayout rowView = (LinearLayout)convertView;
			if (convertView == null) {
				LayoutInflater factory = LayoutInflater.from(DownloadRunningTasksActivity.this);
				rowView = (LinearLayout)factory.inflate(R.layout.download_task_running_item, null);
			}

			((TextView)rowView.findViewById(R.id.download_task_item_title)).setText(
					mTasksInQueue.getString(mTasksInQueue.getColumnIndex("title")));
			
			long total_size = mTasksInQueue.getLong(mTasksInQueue.getColumnIndex("total_bytes"));
			long current_size = mTasksInQueue.getLong(mTasksInQueue.getColumnIndex("current_bytes"));
			long elapsed_time = mTasksInQueue.getLong(mTasksInQueue.getColumnIndex("current_elapsed_time"));
			int status = mTasksInQueue.getInt(mTasksInQueue.getColumnIndex("status"));
			int control = mTasksInQueue.getInt(mTasksInQueue.getColumnIndex("control"));
			
			int progress = 0;
			// Percentage, truncated: 250 of 1000 bytes gives 25. It stays 0 unless both sizes are
			// positive.
			if ((total_size > 0) && (current_size > 0)) {
				progress = Long.valueOf(100 * current_size/ total_size).intValue();
			}
			
			boolean resourceAvailable = true;
			ImageView actionImage = ((ImageView)rowView.findViewById(R.id.download_task_item_action_image));
			// The suspended check comes first, so a row that is paused and also pending shows as
			// paused with a start action.
			if (Downloads.isStatusSuspended(status) || (control != 0)) {
				((TextView)rowView.findViewById(R.id.download_task_item_status_info)).setText(R.string.download_status_suspended);
				((TextView)rowView.findViewById(R.id.download_task_item_action_text)).setText(R.string.download_action_start);
				actionImage.setImageResource(R.drawable.donw_button_stopped);
			}  else if ((status == -100) || (status == 190)) {
				((TextView)rowView.findViewById(R.id.download_task_item_status_info)).setText(R.string.download_status_pending);
				((TextView)rowView.findViewById(R.id.download_task_item_action_text)).setText(R.string.download_action_waiting);
				actionImage.setImageResource(R.drawable.donw_button_waiting);
				resourceAvailable = false;
			} else {
				StringBuilder status_info = new StringBuilder();
				status_info.append(getText(R.string.download_status_downloading));
				status_info.append(' ');
				status_info.append(progress);
				status_info.append("% ");
				// Appends current/total when both are known, or only the total when nothing has
				// been received yet.
				if ((current_size > 0) && (total_size > 0)) {
					status_info.append("(");
					status_info.append(Formatter.formatFileSize(DownloadRunningTasksActivity.this, current_size));
					status_info.append("/");
					status_info.append(Formatter.formatFileSize(DownloadRunningTasksActivity.this, total_size));
					status_info.append(")");
				} else if (total_size > 0) {
					status_info.append(Formatter.formatFileSize(DownloadRunningTasksActivity.this, total_size));
				} 
				// Speed is the bytes received divided by whole elapsed seconds: 5000 bytes over
				// 2500 ms gives 5000/2 = 2500 bytes/s. Requiring more than 1000 ms keeps the
				// divisor at least 1.
				if ((current_size > 0) && (elapsed_time > 1000)) {
					status_info.append(' ');
					status_info.append(Formatter.formatFileSize(DownloadRunningTasksActivity.this, current_size / (elapsed_time / 1000)));
					status_info.append("/s");
				}
				
				((TextView)rowView.findViewById(R.id.download_task_item_status_info)).setText(status_info);
				((TextView)rowView.findViewById(R.id.download_task_item_action_text)).setText(R.string.download_action_pause);
				actionImage.setImageResource(R.drawable.donw_button_running);
			}
			
			if (resourceAvailable) {
				// The id, status and control values are captured when the row is drawn, so a click
				// acts on the state the row showed.
				final int id = mTasksInQueue.getInt(mTasksInQueue.getColumnIndex("_id"));
				rowView.findViewById(R.id.download_task_item_action).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// A suspended or controlled row is resumed with control 0; a running row
						// is paused with control 1. The row redraws through the observer.
						if (Downloads.isStatusSuspended(status) || (control != 0)) {
							// 本来为未开始，待命或错误等状态，不能进行暂停操作

							ContentValues values=new ContentValues();     
				            values.put("control", 0);  
				            
				            getContentResolver().update(Uri.withAppendedPath(AppSettings.getDownloadProviderContentUri(), String.valueOf(id)), values, null, null); 
				            
						} else {
							// 本来为正在下载，直接设置为暂停
							ContentValues values = new ContentValues();
				             
				            values.put("control", 1);
				            
							getContentResolver().update(Uri.withAppendedPath(AppSettings.getDownloadProviderContentUri(), String.valueOf(id)), values, null, null);  
						}
					}
				});
			} else {
				// Clears the listener so a recycled view does not keep the previous row's action.
				rowView.findViewById(R.id.download_task_item_action).setOnClickListener(null);
			}
			
			((ProgressBar)rowView.findViewById(R.id.download_task_item_progress)).setProgress(progress);
			
			return rowView;
		}
		
	}
}
