/*
 * Shows the provider's song category charts in the list under the shared search header, and opens
 * a song screen for a tapped category or a search. refresh clears the data, marks loading and
 * starts an AsyncTask that fetches the category list off the main thread; the result is kept only
 * if that task is still the latest one. BangdanAdapter reads mSongCategories and
 * mLoadingInProgress to draw either the categories or a single loading or failure row with a retry
 * button. Provider changes in the base class trigger refresh.
 */
package cn.quararen.browser.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.common2.musicsearch.MusicInfoCenter;
import cn.quararen.common2.musicsearch.MusicInfoSongCategoryList;

/**
 * 带榜单列表的在线音乐
 *
 */
public class OnlineMusicActivityWithBangdan extends OnlineMusicActivity 
	implements AdapterView.OnItemClickListener {
	
	/**
	 * Null while loading and after a failed or empty load; the adapter and the click handler treat
	 * null as "the status row is showing".
	 */
	private MusicInfoSongCategoryList mSongCategories;
	/**
	 * Tells the two null-data cases apart: true while a fetch runs, false once it ended with
	 * nothing usable.
	 */
	private boolean mLoadingInProgress;
	private BangdanAdapter mBangdanAdapter;
	/**
	 * The most recently started task; each finishing task compares itself with this field and
	 * drops its result if it is stale.
	 */
	private AsyncTask<Void, Void, MusicInfoSongCategoryList> mLoadTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBangdanAdapter = new BangdanAdapter();
		mMusicSearchResultListView.setAdapter(mBangdanAdapter);
		mMusicSearchResultListView.setOnItemClickListener(this);
		
		// The first load uses the provider set by the base onCreate, which has already run at this
		// point.
		refresh();
	}
	
	private void startBangdanLoadingAsync() {
		
		AsyncTask<Void, Void, MusicInfoSongCategoryList> loadTask = 
			new AsyncTask<Void, Void, MusicInfoSongCategoryList>() {

				@Override
				protected MusicInfoSongCategoryList doInBackground(Void... params) {

					// Runs off the main thread and reads getCurrentProvider when the task
					// executes, not when it was created.
					return MusicInfoCenter.getSongCategoryList(
							OnlineMusicActivityWithBangdan.this, getCurrentProvider());
					
				}
				
				@Override
				protected void onPostExecute(MusicInfoSongCategoryList result) {
					super.onPostExecute(result);
					
					// A retry or provider switch starts a new task and replaces mLoadTask. Without
					// this check, a stale task finishing later could overwrite newer data or clear
					// the loading flag too early.
					if(mLoadTask != this) {
						return;
					}
					
					// A null or empty result leaves mSongCategories null; with the flag cleared
					// below, the adapter then shows the failure row.
					if(result != null && result.SongCategories.size() > 0) {
						mSongCategories = result;
					}

					mBangdanAdapter.notifyDataSetChanged();
					mLoadingInProgress = false;
				}
			}; 
			
		mLoadTask = loadTask;
		loadTask.execute();
		// Redraws at once so the list shows the single loading row while the fetch runs, since
		// refresh has already nulled the data.
		mBangdanAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void refresh() {
		mLoadingInProgress = true;
		mSongCategories = null;
		startBangdanLoadingAsync();
	}
	
	private class BangdanAdapter extends BaseAdapter {
		
		private LinearLayout mLoadingStatus;
		
		@Override
		public int getCount() {
			// 如果没有加载到任何列表，我们使用业务列表项（index = 0) 来显示加载状态
			return mSongCategories == null ? 1 : mSongCategories.SongCategories.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed through the adapter; onItemClick reads mSongCategories by
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View itemView;
			
			if(mSongCategories == null) {
				
				// The status row is inflated once and reused; it is returned whatever convertView
				// holds.
				if(mLoadingStatus == null) {
					mLoadingStatus = (LinearLayout) 
						LayoutInflater.from(OnlineMusicActivityWithBangdan.this).
						inflate(R.layout.listview_item_loading_in_progress, null);
				}
				
				if(mLoadingInProgress) {
					
					mLoadingStatus.findViewById(R.id.listview_item_loading_progressbar).setVisibility(View.VISIBLE);
					mLoadingStatus.findViewById(R.id.listview_item_error_indicator).setVisibility(View.GONE);
					((TextView) mLoadingStatus.findViewById(R.id.listview_item_loading_result)).setText(R.string.downloading_in_progress);
					((Button) mLoadingStatus.findViewById(R.id.listview_item_loading_result_action_button)).setVisibility(View.GONE);
					
				} else {
					
					// Failure state: the retry button calls refresh, which sets the loading flag
					// again and restarts the fetch.
					mLoadingStatus.findViewById(R.id.listview_item_loading_progressbar).setVisibility(View.GONE);
					mLoadingStatus.findViewById(R.id.listview_item_error_indicator).setVisibility(View.VISIBLE);
					((TextView) mLoadingStatus.findViewById(R.id.listview_item_loading_result)).setText(R.string.downloading_music_failed);
					((Button) mLoadingStatus.findViewById(R.id.listview_item_loading_result_action_button)).setVisibility(View.VISIBLE);
					((Button) mLoadingStatus.findViewById(R.id.listview_item_loading_result_action_button)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							refresh();
						}
					});
				}
				return mLoadingStatus;
			} 
			
			// convertView may be the status row left over from an earlier state. It has no
			// music_bangdan_name view, so a fresh category row is inflated rather than reused.
			if(convertView == null || convertView.findViewById(R.id.music_bangdan_name) == null) {

				itemView = (LinearLayout) LayoutInflater.from(OnlineMusicActivityWithBangdan.this).
						inflate(R.layout.music_bangdan_item, null);
			} else {
				itemView = convertView;
			}
			
			((TextView) itemView.findViewById(R.id.music_bangdan_name)).
				setText(mSongCategories.SongCategories.get(position).Name);
			
			return itemView;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if(mMusicSearchResultListView == parent) {
			
			// A tap on the status row does nothing while loading and retries after a failure, the
			// same as the button.
			if(mSongCategories == null) {
				// 加载歌曲列表进行中
				if(!mLoadingInProgress) {
					// 用户点击了重试
					refresh();
				}
				
			} else {
				
				// Guards against positions beyond the current list before indexing into it.
				if(position < mSongCategories.SongCategories.size()) {
					MusicInfoSongCategoryList.SongCategoryItem songCategory = 
							mSongCategories.SongCategories.get(position);
					// The song screen receives the current provider and the tapped category object
					// under its own extra keys.
					Intent intent = new Intent(this, OnlineMusicActivityWithSongs.class);
					intent.putExtra(INTENT_EXTRA_DEFAULT_PROVIDER, getCurrentProvider());
					intent.putExtra("browser/OnlineMusicActivityWithSongs/Category", songCategory);
					startActivity(intent);
				}
			}
			
		}
	}

	@Override
	protected void onHandleSearchRequest(String queryText, String provider) {
			
		// The query and its provider go to the song screen; the provider is sent both as the query
		// provider and, through getCurrentProvider, as the default provider.
		Intent intent = new Intent(this, OnlineMusicActivityWithSongs.class);
		intent.putExtra("browser/OnlineMusicActivityWithSongs/Query", queryText);
		intent.putExtra("browser/OnlineMusicActivityWithSongs/QueryProvider", provider);
		intent.putExtra(INTENT_EXTRA_DEFAULT_PROVIDER, getCurrentProvider());
		startActivity(intent);
	}

	@Override
	protected void onProviderChanged(String oldProvider, String newProvider) {
		// 切换源，需要刷新一下菜单列表
		refresh();
	}
}
