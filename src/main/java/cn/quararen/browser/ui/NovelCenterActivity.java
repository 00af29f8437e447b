/*
 * Shows a novel hub with a keyword search box, recent novel-site history and a downloaded list of
 * bangdan entries, and opens the chosen URL in QuaraRenBrowserActivity before finishing. onCreate
 * builds NovelAdapter, whose constructor reads history synchronously, then starts two background
 * tasks: one downloads and parses the bangdan XML into mBangdanInfo, the other fills each history
 * item's cached-page count and book info. All list rows share one position scheme: the history
 * header, history rows (or two rows plus an expand row), the bangdan header, then bangdan rows or
 * a single loading row. getView, onItemClick and both context-menu methods decode positions with
 * the same tests, so they must change together whenever calculateFirstBangdanItemPosition changes.
 */
package cn.quararen.browser.ui;

import static cn.quararen.browser.model.NovelDataStructure.hasNovelBangdanItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.QuaraRenMonitoringAgent;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.model.QuaraRenMonitoringData;
import cn.quararen.browser.model.NovelDataStructure;
import cn.quararen.browser.model.NovelDataStructure.BookInfo;
import cn.quararen.browser.model.NovelDataStructure.NovelBangdanInfo;
import cn.quararen.browser.model.ReadingModeCacheManager;
import cn.quararen.browser.model.ReadingModeRuleProvider;
import cn.quararen.browser.util.SystemSettingsUtil;
import cn.quararen.browser.util.XmlParserNovelBangdanList;
import cn.quararen.browser.util.XmlParserNovelBookInfo;
import cn.quararen.common.Network;
import cn.quararen.common.SaxXmlParserWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class NovelCenterActivity extends Activity implements View.OnClickListener {
	private static final String LOG_TAG = "browser/NovelCenterActivity";

	/**
	 * Caps how many history rows the constructor's query returns; the collapsed view shows only
	 * two of them.
	 */
	private static final int COUNT_MAX_HISTORY_ITEM = 15;

	private EditText mNovelSearchInput;
	private Button mNovelSearchGo;
	private LinearLayout mBack;
	private ListView mNovelContentListView;
	private NovelAdapter mAdapter;
	/**
	 * Stays null until a download yields at least one bangdan item, so callers test it with
	 * hasNovelBangdanItem or hasNovelSearchTemplate before reading it.
	 */
	private NovelBangdanInfo mBangdanInfo;
	/**
	 * Set to true when a download starts and to false in onPostExecute; getView reads it to pick
	 * between the spinner and the failure row with its retry button.
	 */
	private boolean mLoadingInProgress;
	/**
	 * Scales the 60 and 45 density-independent row heights in getView to pixels.
	 */
	private float mDensity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.novelcenter);
		findViewById(R.id.novel_content_linearlayout).requestFocus();

		mNovelSearchInput = (EditText) findViewById(R.id.novel_search_input);
		mNovelSearchGo = (Button) findViewById(R.id.novel_search_go);
		mNovelSearchGo.setOnClickListener(this);
		mNovelSearchGo.requestFocus();
		mBack = (LinearLayout) findViewById(R.id.novel_center_back);
		mBack.setOnClickListener(this);

		mNovelContentListView = (ListView) findViewById(R.id.novel_search_result_listview);
		mAdapter = new NovelAdapter();
		mNovelContentListView.setAdapter(mAdapter);
		mNovelContentListView.setOnItemClickListener(mAdapter);
		mNovelContentListView.setOnCreateContextMenuListener(mAdapter);

		mDensity = getResources().getDisplayMetrics().density;
		
		// Both loads run in the background and call notifyDataSetChanged when done, so the list
		// first shows history plus a loading row.
		loadNovelListInfoAsync();
		mAdapter.loadItemUpdateInfoAsync();

		QuaraRenMonitoringAgent.getInstance(this).reportAsync(QuaraRenMonitoringData.createFeatureUsageRecord("Novel"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		SystemSettingsUtil.applyDayOrNightModeSetting(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mNovelSearchGo) {
			String keyword = mNovelSearchInput.getText().toString();
			if (TextUtils.isEmpty(keyword)) {
				// An empty keyword shows an inline error on the input and keeps the activity open.
				mNovelSearchInput.setError(getText(R.string.error_empty_text_input));
			} else {
				// Open the search result in the browser.
				Intent i = new Intent(this, QuaraRenBrowserActivity.class);
				i.setAction("android.intent.action.VIEW");
				// Uses the server-provided search template if the bangdan download has finished
				// and holds one; otherwise the built-in format.
				i.setData(Uri.parse(getSearchableUrl(keyword)));
				startActivity(i);
				// The same intent is returned as the result so the caller also receives the opened
				// URL.
				setResult(RESULT_OK, i);
				finish();
			}
		} else if (v == mBack) {
			finish();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return mAdapter.onContextItemSelected(item);
	}

	private void loadNovelListInfoAsync() {
		// Set before the task starts so a getView call made before the download returns shows the
		// spinner rather than the failure row.
		mLoadingInProgress = true;
		new AsyncTask<Void, Void, NovelBangdanInfo>() {
			@Override
			protected NovelBangdanInfo doInBackground(Void... params) {
				try {
					String response = Network.downloadXml(NovelCenterActivity.this, new URL(
							"http://novel-service.example/clientaccess/v1/cfg/bangdan_novels.xml"), true, null, "utf-8", null);

					if (!TextUtils.isEmpty(response)) {
						XmlParserNovelBangdanList parser = new XmlParserNovelBangdanList();
						try {
							SaxXmlParserWrapper.parse(new ByteArrayInputStream(response.getBytes()), parser);
							NovelBangdanInfo ret = parser.getResult();

							// A response that parses but holds no bangdan items is treated like a
							// failure, so the list shows the retry row instead of an empty bangdan
							// section.
							if (hasNovelBangdanItem(ret)) {
								return ret;
							}
						} catch (SaxXmlParserWrapper.ConfigParserException e) {
							Log.e(LOG_TAG, "error", e);
						}
					}
				} catch (IOException ioe) {
					Log.e(LOG_TAG, "error", ioe);
				}
				// Any IOException, parse error or empty response ends here with null, which
				// onPostExecute stores, clearing any earlier result.
				return null;
			}

			@Override
			protected void onPostExecute(NovelBangdanInfo result) {
				super.onPostExecute(result);

				mLoadingInProgress = false;

				mBangdanInfo = result;
				// getCount depends on mBangdanInfo, so the list is refreshed to swap the loading
				// row for bangdan rows or for the failure row.
				mAdapter.notifyDataSetChanged();
			}
		}.execute();
	}

	private String getSearchableUrl(String keyword) {
		String formatText = "http://fywap.com/n_shou.asp?shouji=0&lid=&ltop=&n_title=%s&n_what=1";

		if (NovelDataStructure.hasNovelSearchTemplate(mBangdanInfo)) {
			formatText = mBangdanInfo.SearchTemplate;
		}

		String ret;
		try {
			// The keyword is URL-encoded as UTF-8 and replaces the template's single %s; for
			// example "a b" becomes "a+b".
			ret = String.format(formatText, URLEncoder.encode(keyword, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "error", e);
			// If UTF-8 cannot be used, the raw keyword is returned and parsed as the URL itself.
			ret = keyword;
		}

		return ret;
	}

	public class NovelAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
			View.OnCreateContextMenuListener {
		/**
		 * Once true it is never reset in this adapter, so after the expand row is tapped all
		 * history rows stay visible until the activity is recreated.
		 */
		private boolean mExpandAllHistoryData = false;

		/**
		 * A single loading row view is created once and reused; getView returns it directly
		 * instead of a recycled row.
		 */
		private LinearLayout mLoadingStatus;
		private LayoutInflater mFactory = LayoutInflater.from(NovelCenterActivity.this);
		private ArrayList<NovelHistoryItemInfo> mItems;
		/**
		 * Position of the first bangdan row; the bangdan header sits at this value minus one and
		 * the expand row at minus two. It is recalculated after every change to mItems or to the
		 * expand flag.
		 */
		private int mFirstBangdanItemPosition;

		/**
		 * Runs a content-provider query on the calling thread, so the history list is complete
		 * before the adapter is attached.
		 */
		public NovelAdapter() {
			String[] projection = new String[] { "title", "bookmark", "date", "searchable_url", "url" };
			String sqlWhere = ReadingModeRuleProvider.NovelWebSiteSqlWhere;
			String[] sqlWhereArgs = ReadingModeRuleProvider.NovelWebSiteSqlWhereArgs;
			// The LIMIT is appended to the ORDER BY text because the query has no separate
			// limit argument. This returns the newest COUNT_MAX_HISTORY_ITEM visits first.
			String sqlOrder = String.format("%s DESC LIMIT %d", "date", COUNT_MAX_HISTORY_ITEM);
			Cursor cursor = getContentResolver().query(BrowserHistoryDataProvider.HISTORY_URI, projection, sqlWhere, sqlWhereArgs,
					sqlOrder);

			mItems = new ArrayList<NovelHistoryItemInfo>();
			String readingTitlePrefix = getString(R.string.reading_title);

			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					NovelHistoryItemInfo item = new NovelHistoryItemInfo();
					item.Id = cursor.getLong(cursor.getColumnIndex("_id"));
					item.Title = cursor.getString(cursor.getColumnIndex("title"));
					item.Url = cursor.getString(cursor.getColumnIndex("url"));

					// A history entry without a title is shown by its URL, which also ensures
					// Title is non-null for the prefix check below.
					if(TextUtils.isEmpty(item.Title)){
						item.Title = item.Url;
					}
					
					// Strip the reading-mode prefix from the title.
					if (!TextUtils.isEmpty(readingTitlePrefix) && item.Title.startsWith(readingTitlePrefix)) {
						item.Title = item.Title.substring(readingTitlePrefix.length());
					}
					mItems.add(item);
				}
				cursor.close();

				// Computed only after the items are loaded because the count depends on
				// mItems.size().
				mFirstBangdanItemPosition = calculateFirstBangdanItemPosition();
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int historyItemCount = mItems.size();

			// Example with five history rows collapsed: first bangdan position is 5, so 0 is the
			// history header, 1 and 2 are items, 3 is the expand row, 4 is the bangdan header and
			// 5 onward are bangdan rows.
			if (position < mFirstBangdanItemPosition - 1) {
				if (position != 0) { // skip history header.
					// With two or fewer items no expand row exists, so position first-minus-two is
					// an ordinary history row there.
					if (historyItemCount > 2 && !mExpandAllHistoryData && position == mFirstBangdanItemPosition - 2) {
						// View All History Data.
						if (!mExpandAllHistoryData) {
							mExpandAllHistoryData = true;
							mFirstBangdanItemPosition = calculateFirstBangdanItemPosition();
							notifyDataSetChanged();

							// Reload item update info.
							loadItemUpdateInfoAsync();
						}
					} else {
						// History item.
						NovelHistoryItemInfo info = getHistoryItem(position - 1);
						if (info != null) {
							String url = info.Url;

							Intent i = new Intent(NovelCenterActivity.this, QuaraRenBrowserActivity.class);
							i.setAction("android.intent.action.VIEW");
							i.setData(Uri.parse(url));
							// Mode 1 with the history id is passed only for history rows; search
							// and bangdan rows open without these extras.
							i.putExtra("mode", 1);
							i.putExtra("id", info.Id);
							startActivity(i);
							setResult(RESULT_OK, i);
							finish();
						}
					}
				}
			} else if (position == mFirstBangdanItemPosition - 1) {
				// skip bangdan header.
			} else {
				// Bangdan item.
				if (hasNovelBangdanItem(mBangdanInfo)) {
					Intent i = new Intent(NovelCenterActivity.this, QuaraRenBrowserActivity.class);
					i.setAction("android.intent.action.VIEW");
					// Bangdan rows map to list indexes by subtracting the first bangdan position,
					// so with the value 5 position 7 opens Bangdans.get(2).
					i.setData(Uri.parse(mBangdanInfo.Bangdans.get(position - mFirstBangdanItemPosition).Url));
					startActivity(i);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		}

		@Override
		public int getCount() {
			// Example: five collapsed history rows and 10 bangdan entries give 5 + 10 = 15 rows;
			// without bangdan data the count is 5 + 1 for the loading row.
			int ret = mFirstBangdanItemPosition;
			if (hasNovelBangdanItem(mBangdanInfo)) {
				ret += mBangdanInfo.Bangdans.size();
			} else {
				ret++; // reserve the position for loading status row.
			}

			return ret;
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
			// A recycled view may be the shared loading row, which lacks the title view, so a new
			// item layout is inflated in that case.
			if (convertView == null || convertView.findViewById(R.id.novel_center_item_title) == null) {
				convertView = mFactory.inflate(R.layout.novelcenter_item, null);
			}

			LinearLayout ll = (LinearLayout) convertView;
			TextView titleView = (TextView) ll.findViewById(R.id.novel_center_item_title);
			TextView subtitleView = (TextView) ll.findViewById(R.id.novel_center_item_subtitle);
			TextView gengxinView = (TextView) ll.findViewById(R.id.novel_center_item_gengxin_number);
			LinearLayout llSecondLine = (LinearLayout) ll.findViewById(R.id.novel_center_item_secondline);
			
			// We refresh the view each time.
			ll.setBackgroundResource(android.R.color.transparent);
			subtitleView.setVisibility(View.GONE);
			gengxinView.setVisibility(View.GONE);
			llSecondLine.setVisibility(View.GONE);
			
			// Ordinary rows are 60 dp tall; the header branches below lower the height to 45 dp
			// before it is applied at the end.
			AbsListView.LayoutParams llLayout = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int) (60 * mDensity));;
			
			titleView.setTextAppearance(NovelCenterActivity.this, R.style.novel_center_item_title);
			titleView.setGravity(Gravity.CENTER_VERTICAL);

			if (position < mFirstBangdanItemPosition - 1) {
				if (position == 0) {
					// Header: history
					ll.setBackgroundResource(R.drawable.daohang_menu_bg_2);
					llLayout.height = (int) (45 * mDensity);
					titleView.setTextAppearance(NovelCenterActivity.this, R.style.novel_center_header);
					titleView.setText(R.string.novel_header_history);
				} else {
					int historyItemCount = mItems.size();

					// Same test as onItemClick, so the row drawn as the expand action is the one
					// that expands when tapped.
					if (historyItemCount > 2 && !mExpandAllHistoryData && position == mFirstBangdanItemPosition - 2) {
						// Action: View All History Data
						titleView.setTextAppearance(NovelCenterActivity.this, R.style.novel_center_action_text);
						titleView.setText(R.string.novel_expand_all_history);
					} else {
						// Normal item
						NovelHistoryItemInfo info = getHistoryItem(position - 1);
						if(info==null){
							return convertView;
						}
						
						// The book name is shown before the title only when the fetched book info
						// asks for it and actually has a name.
						if(info.ExtraInfo!=null&&info.ExtraInfo.NeedShowName&&!TextUtils.isEmpty(info.ExtraInfo.Name)){
							titleView.setText(info.ExtraInfo.Name + " " + info.Title);
						}else{
							titleView.setText(info.Title);
						}
						
						boolean hasSecondLine = false;
						// Any fetched book info shows the subtitle line, even if it ends up empty
						// because the story is unfinished and has no last update text.
						if (info.ExtraInfo != null) {
							// Extra info available.
							StringBuilder subtitleSb = new StringBuilder();
							
							if(info.ExtraInfo.IsStoryDone){
								subtitleSb.append(getString(R.string.novel_status_info_full_story)).append(" ");
							}else{
								if(!TextUtils.isEmpty(info.ExtraInfo.LastUpdate)){
									subtitleSb.append(getString(R.string.novel_status_info_partial_story_last_chapter));
									subtitleSb.append(info.ExtraInfo.LastUpdate);
								}
							}
							
							subtitleView.setVisibility(View.VISIBLE);
							subtitleView.setText(subtitleSb.toString());
							
							titleView.setGravity(Gravity.BOTTOM);
							hasSecondLine = true;
						}
						
						gengxinView.setVisibility(View.VISIBLE);
						// The cached-page count comes from the update task; zero hides the
						// counter, and the second line appears only if the subtitle or the counter
						// is shown.
						if (info.CountCachedPage > 0) {
							// Cache is present.
							gengxinView.setVisibility(View.VISIBLE);
							gengxinView.setText(String.format(getString(R.string.novel_cached_pages), info.CountCachedPage));
							hasSecondLine = true;
						} else {
							gengxinView.setVisibility(View.GONE);
						}
						
						if(hasSecondLine){
							llSecondLine.setVisibility(View.VISIBLE);
						}
					}
				}
			} else if (position == mFirstBangdanItemPosition - 1) {
				// header: bangdan
				ll.setBackgroundResource(R.drawable.daohang_menu_bg_2);
				llLayout.height = (int) (45 * mDensity);
				titleView.setTextAppearance(NovelCenterActivity.this, R.style.novel_center_header);
				titleView.setText(R.string.novel_header_bangdan);
			} else {
				if (hasNovelBangdanItem(mBangdanInfo)) {
					// Bangdan item.
					titleView.setText(mBangdanInfo.Bangdans.get(position - mFirstBangdanItemPosition).Name);
				} else {
					// Loading status.
					if (mLoadingStatus == null) {
						// Inflated lazily the first time the loading row is drawn and kept for
						// later calls.
						mLoadingStatus = (LinearLayout) LayoutInflater.from(NovelCenterActivity.this).inflate(
								R.layout.listview_item_loading_in_progress, null);
					}

					// While a download runs the row shows a spinner; after a failed download it
					// shows an error with a retry button that starts the download again.
					if (mLoadingInProgress) {
						mLoadingStatus.findViewById(R.id.listview_item_loading_progressbar).setVisibility(View.VISIBLE);
						mLoadingStatus.findViewById(R.id.listview_item_error_indicator).setVisibility(View.GONE);
						((TextView) mLoadingStatus.findViewById(R.id.listview_item_loading_result))
								.setText(R.string.downloading_in_progress);
						((Button) mLoadingStatus.findViewById(R.id.listview_item_loading_result_action_button))
								.setVisibility(View.GONE);
					} else {
						mLoadingStatus.findViewById(R.id.listview_item_loading_progressbar).setVisibility(View.GONE);
						mLoadingStatus.findViewById(R.id.listview_item_error_indicator).setVisibility(View.VISIBLE);
						((TextView) mLoadingStatus.findViewById(R.id.listview_item_loading_result))
								.setText(R.string.downloading_novel_bangdan_failed);
						((Button) mLoadingStatus.findViewById(R.id.listview_item_loading_result_action_button))
								.setVisibility(View.VISIBLE);
						((Button) mLoadingStatus.findViewById(R.id.listview_item_loading_result_action_button))
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										loadNovelListInfoAsync();
									}
								});
					}

					// Returned early so the header height layout params are not applied to the
					// shared loading row.
					return mLoadingStatus;
				}
			}
			
			// Applied on every call because a recycled view may carry the height of a header row.
			ll.setLayoutParams(llLayout);

			return convertView;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Only plain history rows get a menu; headers, the expand row and bangdan rows add no
			// items, so no menu appears for them.
			if (v == mNovelContentListView) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				int position = info.position;

				if (position < mFirstBangdanItemPosition - 1) {
					if (position != 0) {
						int historyItemCount = mItems.size();

						if (!(historyItemCount > 2 && !mExpandAllHistoryData && position == mFirstBangdanItemPosition - 2)) {
							// History item.
							menu.setHeaderTitle(R.string.app_name);
							menu.add(R.string.novel_delete_history_item);
						}
					}
				} else if (position == mFirstBangdanItemPosition - 1) { // skip bangdan header.
				} else {
					// Bangdan item does not have a menu.
				}
			}
		}

		public boolean onContextItemSelected(MenuItem item) {
			// Positions are decoded with the same rules as onCreateContextMenu, so only a plain
			// history row reaches the delete confirmation.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int position = info.position;

			if (position < mFirstBangdanItemPosition - 1) {
				if (position != 0) { // skip history header.
					int historyItemCount = mItems.size();

					if (!(historyItemCount > 2 && !mExpandAllHistoryData && position == mFirstBangdanItemPosition - 2)) {
						// History item.
						long id = getHistoryItem(position - 1).Id;
						confirmAndDeleteHistoryItem(id);
					}
				}
			} else if (position == mFirstBangdanItemPosition - 1) { // skip bangdan header.
			} else {
				// Bangdan item does not have a menu.
			}

			return true;
		}

		public void removeHistoryItem(long id) {
			// Removes at most the first item with this id, then updates positions and the list
			// before clearing cached pages for its URL off the UI thread.
			if(mItems==null||id<0){
				return;
			}
			
			for (int i = 0; i < mItems.size(); i++) {
				NovelHistoryItemInfo info = getHistoryItem(i);
				if (info != null && info.Id == id) {
					deleteHistoryItem(i);
					// Removing a row can drop the count to two or fewer, which removes the expand
					// row, so the bangdan position must be recalculated.
					mFirstBangdanItemPosition = calculateFirstBangdanItemPosition();
					notifyDataSetChanged();
					
					// Remove related cache data.
					if (!TextUtils.isEmpty(info.Url)) {
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								ReadingModeCacheManager.deleteListFromCache(info.Url);
								return null;
							}
						}.execute();
					}
					break;
				}
			}
		}
		
		public void loadItemUpdateInfoAsync() {
			// With no history there is nothing to fetch, and no task is started.
			if (mItems.size() == 0) {
				// No items in list.
				return;
			}
			
			new AsyncTask<Void, Integer, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Locks on the shared log tag string so overlapping runs, such as the one from
					// onCreate and the one after expanding, process the items one at a time.
					synchronized (LOG_TAG) {
						// load page cache data.
						for (int i = 0; i < mItems.size(); i++) {
							if (isFinishing()) {
								return null;
							}

							NovelHistoryItemInfo info = getHistoryItem(i);
							if (info!=null && !TextUtils.isEmpty(info.Url)) {
								// While collapsed only the first two items are shown, so work
								// stops at index 2; after expanding, a new run covers the rest.
								if (!mExpandAllHistoryData && i >= 2) {
									// Ignore cache count for items after first two items.
									break;
								}
								info.CountCachedPage = ReadingModeCacheManager.getCachedPageNumber(info.Url);
							}
						}

						// Publish progress to refresh UI.
						publishProgress(0);

						// load item extra info.
						try {
							for (int i = 0; i < mItems.size(); i++) {
								if (isFinishing()) {
									return null;
								}

								NovelHistoryItemInfo info = getHistoryItem(i);
								// Items already fetched are skipped, so a rerun after expanding
								// downloads only the items not fetched yet.
								if (info!=null && !info.ExtraInfoFetched) {
									if (!mExpandAllHistoryData && i >= 2) {
										// Ignore update info for items after first two items.
										break;
									}

									String url = NovelDataStructure.getBookInfoUrl(NovelCenterActivity.this, info.Url);
									String response = Network.downloadXml(NovelCenterActivity.this, new URL(url), true, null, "utf-8", null);

									// Rechecked after the network call because the activity may
									// have finished while the download was running.
									if (isFinishing()) {
										return null;
									}

									if (!TextUtils.isEmpty(response)) {
										XmlParserNovelBookInfo parser = new XmlParserNovelBookInfo();

										try {
											SaxXmlParserWrapper.parse(new ByteArrayInputStream(response.getBytes()), parser);
											// Marked as fetched once parsing succeeds, even when
											// the server reports an error, so such items are not
											// requested again; an empty response or parse failure
											// leaves them to be retried.
											info.ExtraInfoFetched = true;
											if (!parser.isErrorResponse()) {
												BookInfo ret = parser.getResult();
												info.ExtraInfo = ret;
												publishProgress(i);
											}
										} catch (SaxXmlParserWrapper.ConfigParserException e) {
											Log.e(LOG_TAG, "error", e);
										}
									}
								}
							}
						} catch (IOException ioe) {
							Log.e(LOG_TAG, "error", ioe);
						}
					}
					return null;
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
					// While collapsed, updates for items at index 2 or later are off screen and
					// need no refresh.
					if(mExpandAllHistoryData || values[0]<2){
						notifyDataSetChanged();
					}
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// A final refresh after both passes covers items whose progress updates were
					// skipped.
					notifyDataSetChanged();
				}
			}.execute();
		}

		/**
		 * @attention This function must be called after whenever mItems has changed.
		 * 
		 * @return The available position to show bangdan header for current view data.
		 */
		private int calculateFirstBangdanItemPosition() {
			// Example: five items collapsed give 1 + 3 + 1 = 5; expanded give 1 + 5 + 1 = 7; two
			// items give 1 + 2 + 1 = 4; no items give 0 + 0 + 1 = 1, so the bangdan header is at
			// position 0.
			int ret = 0;

			// One history header item.
			if (mItems.size() != 0) {
				ret++;
			}

			// History Items: when collapsed, two items plus the "expand all" row are visible.
			if (!mExpandAllHistoryData && mItems.size() > 2) {
				// Three rows: the first two history items plus the expand row.
				ret += 3;
			} else {
				ret += mItems.size();
			}

			// One bangdan header item
			ret++;

			return ret;
		}
		
		/**
		 * Synchronized and bounds-checked because the update task reads items while the UI thread
		 * may delete them; an out-of-range index yields null instead of throwing.
		 */
		private synchronized NovelHistoryItemInfo getHistoryItem(int i){
			return i>=0&&i<mItems.size()? mItems.get(i): null;
		}
		
		/**
		 * Synchronized on the adapter like getHistoryItem; an out-of-range index is ignored.
		 */
		private synchronized void deleteHistoryItem(int i){
			if(i>=0&&i<mItems.size()){
			 mItems.remove(i);
			}
		}
	}

	/**
	 * Asks before deleting; only the positive button removes the row from the history provider and
	 * then from the adapter.
	 */
	private void confirmAndDeleteHistoryItem(final long novelid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.novel_confirm_and_delete_history_item);
		builder.setCancelable(false).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// The history row is addressed by appending its id to the history URI, and the
				// list is updated only after the delete call returns.
				getContentResolver().delete(Uri.withAppendedPath(BrowserHistoryDataProvider.HISTORY_URI, String.valueOf(novelid)), null, null);
				mAdapter.removeHistoryItem(novelid);
			}
		}).setNegativeButton(R.string.do_not_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Per-row history data filled by the constructor, with the cache count and book info added
	 * later by the update task.
	 */
	private static class NovelHistoryItemInfo{
		public long Id;
		public String Title;
		public String Url;
		/**
		 * Filled from ReadingModeCacheManager by the update task; zero hides the counter in
		 * getView.
		 */
		public int CountCachedPage;
		/**
		 * Parsed book info; it stays null when the server reports an error or the download fails.
		 */
		public BookInfo ExtraInfo;
		/**
		 * Set once a response parses, so reruns skip this item.
		 */
		public boolean ExtraInfoFetched;
	}
}
