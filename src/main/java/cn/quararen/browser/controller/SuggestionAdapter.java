/*
 * Supplies autocomplete suggestions from content-provider queries chosen by the title view's
 * current mode, and renders each row with the typed text highlighted. runQueryOnBackgroundThread
 * records the typed text in mText, which bindView later reads for highlighting. In modes 2 and 4,
 * a non-empty query from the filter path also posts a delayed message. When that message fires,
 * the handler runs a second query on an AsyncTask and swaps its cursor in, but only if the mode,
 * the field's visibility and its text still match. At most one such task is tracked, through two
 * synchronized methods; the remaining public methods read title, URL and intent fields from the
 * current cursor row.
 */
package cn.quararen.browser.controller;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.model.QuaraRenUrlDataProvider;
import cn.quararen.browser.ui.QuaraRenAutoCompleteTextView;
import cn.quararen.browser.ui.TitleView;

public class SuggestionAdapter extends ResourceCursorAdapter {
	private final static String LOGTAG = SuggestionAdapter.class.getCanonicalName();
	
	private final static String MSG_DATA_KEY_CONSTRAINT = "constraint";
	private final static String MSG_DATA_KEY_MODE = "mode";
	private final static int DELAY_LOAD_SUGGESTION_INTERVAL_MILLS = 1500;
	private final static int MSG_ONLINE_DELAY_LOAD_SUGGESTION = 1;
	
	public interface OnLoadingStatusChangeListener{
		/**
		 * called by any thread. should ensure thread safe inside
		 */
		void onStartLoadingNewSuggestion();
		
		void onFinishLoadingNewSuggestion();
	}
	
	private String mText = "";
	private TitleView mTitleView;
	private Context context;
	private OnLoadingStatusChangeListener mListener;
	private AsyncTask<Void, Void, Cursor> mOnlineLoadingAsyncTask = null;
	private Handler mHanlder;
	private QuaraRenAutoCompleteTextView mAutoCompleteTextView;
	
	/**
	 * Runs on the looper of the thread that constructed the adapter and handles only the delayed
	 * second-query message.
	 */
	private class OnlineDelayLoadSuggestionHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ONLINE_DELAY_LOAD_SUGGESTION: {
				String constraint = msg.getData().getString(MSG_DATA_KEY_CONSTRAINT);
				int mode = msg.getData().getInt(MSG_DATA_KEY_MODE);
				
				// Drops the message when it carries no text or when the title view has changed
				// mode since the message was posted.
				if(TextUtils.isEmpty(constraint)
						|| mode != mTitleView.getMode()){
					break;
				}
				if(mAutoCompleteTextView.getVisibility() != View.VISIBLE){
					break;
				}
				// Each keystroke posts its own message and earlier ones are not removed, so this
				// case-insensitive comparison lets only the message matching the text still in the
				// field go on to query.
				String currentQuery = mAutoCompleteTextView.getText().toString();
				if(!constraint.equalsIgnoreCase(currentQuery)){
					break;
				}
				
				// Cancels any running second query so that its older result cannot replace the one
				// started here.
				stopOnlineLoadingAsyncTask();
				AsyncTask<Void, Void, Cursor> newAsyncTask = new AsyncTask<Void, Void, Cursor>() {
					@Override
					protected Cursor doInBackground(Void... params) {
						// Passing false sends the query to the non-UI branch: mode 4 queries
						// MIRENRURL_URI and mode 2 queries MIRENRURL_SEARCH_THE_WEB_URI's
						// counterpart MIRENRURL_SEARCH_ENGINE_URI, and no further message is
						// posted there.
						return isCancelled()? null: runQueryOnBackgroundThread(currentQuery, false);
					}

					@Override
					protected void onPostExecute(Cursor result) {
						super.onPostExecute(result);
						// A null or cancelled result is dropped; otherwise changeCursor replaces
						// the adapter's cursor and closes the previous one.
						if(result != null && !isCancelled()){
							changeCursor(result);
							notifyDataSetChanged();
							stopOnlineLoadingAsyncTask();
						}
					}
				};
				assignAndExecuteNewAsyncTask(newAsyncTask);
				break;
			}
			}
			super.handleMessage(msg);
		}
		
	}
	
	public SuggestionAdapter(Context c, TitleView titleView,
			OnLoadingStatusChangeListener listener,
			QuaraRenAutoCompleteTextView autoCompleteTextView) {
		super(c, R.layout.suggestion_item, null, true);
		context = c;
		mTitleView = titleView;
		mListener = listener;
		mHanlder = new OnlineDelayLoadSuggestionHandler();
		mAutoCompleteTextView = autoCompleteTextView;
	}
	
	/**
	 * Cancels and forgets the tracked task only while its status is RUNNING; a pending or finished
	 * task stays referenced.
	 */
	private synchronized void stopOnlineLoadingAsyncTask(){
		if(mOnlineLoadingAsyncTask != null){
			if(mOnlineLoadingAsyncTask.getStatus() == AsyncTask.Status.RUNNING){
				mOnlineLoadingAsyncTask.cancel(true);
				mOnlineLoadingAsyncTask = null;
			}
		}
	}
	
	/**
	 * Synchronized together with stopOnlineLoadingAsyncTask, so that storing the new task and
	 * cancelling the old one cannot interleave.
	 */
	private synchronized void assignAndExecuteNewAsyncTask(AsyncTask<Void, Void, Cursor> newAsyncTask){
		mOnlineLoadingAsyncTask = newAsyncTask;
		newAsyncTask.execute();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView t1 = (TextView) view.findViewById(R.id.TextView_title);
		TextView t2 = (TextView) view.findViewById(R.id.TextView_url);
		ImageView i1 = (ImageView) view.findViewById(R.id.ImageView_icon);
		SpannableStringBuilder builder = null;
		// Both text lines are highlighted against the typed text after it passes through
		// handleKnownQueryPrefix.
		String text = QuaraRenUrlDataProvider.handleKnownQueryPrefix(mText);
		
		if (t1 != null) {
			String s = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
			if(s == null){
				s = "";
			}
			builder = highLightText(s, text);
			if(builder != null){
				t1.setText(builder);
			}else{
				t1.setText(s);
			}
		}
		if (t2 != null) {
			// The second line prefers the URL column and falls back to the plain second-text
			// column.
			String s = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2_URL));
			if(TextUtils.isEmpty(s)){
				s = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2));
			}
			if(!TextUtils.isEmpty(s)){
				t2.setVisibility(View.VISIBLE);
				builder = highLightText(s, text);
				if(builder != null){
					t2.setText(builder);
				}else{
					t2.setText(s);
				}
			}else{
				// The text is cleared as well as hidden, so a recycled row cannot carry over a
				// previous suggestion's second line.
				t2.setVisibility(View.GONE);
				t2.setText("");
			}
		}
		if (i1 != null) {
			String s = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1));
			if(!TextUtils.isEmpty(s)){
				// The icon column holds a drawable resource id as a decimal string; when it is
				// empty, a default icon is shown.
				int iconId = Integer.parseInt(s);
				i1.setImageResource(iconId);
			}else{
				i1.setImageResource(R.drawable.icon_google);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// If the cursor throws while a row is being bound, a fresh row is built that shows the
		// exception message, so the list still renders.
		View v;
		try {
			v = super.getView(position, convertView, parent);
		} catch (RuntimeException ex) {
			Log.w(LOGTAG, "Search suggestions cursor threw exception.", ex);
			v = newView(context, getCursor(), parent);
			if (v != null) {
				((TextView) v.findViewById(R.id.TextView_title)).setText(ex.getMessage());
			}
		}
		return v;
	}
	
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		return runQueryOnBackgroundThread(constraint, true);
	}
	
	/**
	 * Handles only modes 1, 2, 4 and 5; any other mode, a null cursor or a RuntimeException from
	 * the provider returns null.
	 */
	public Cursor runQueryOnBackgroundThread(CharSequence constraint, boolean calledByUI) {
		int mode = mTitleView.getMode();
		if (mode == 1 || mode == 2
				|| mode == 4 || mode == 5) {
			
			if(calledByUI){
				stopOnlineLoadingAsyncTask();
			}
			
			Cursor cursor = null;
			try {
				// The finally below pairs every start notification with a finish, even when the
				// query throws.
				if(mListener != null){
					mListener.onStartLoadingNewSuggestion();
				}
				String s ;
				if(constraint == null){
					s = "";
				}else{
					s = constraint.toString();
				}
				// Set before the query runs, so rows bound from this cursor are highlighted
				// against the same text.
				mText = s;
				String[] selection = new String[] { s };
				ContentResolver cr = context.getContentResolver();
				try {
					if (mode == 4) {
						// A non-empty typed query first gets history results, then schedules the
						// second query for 1500 ms later; empty text and the handler's own call
						// take the else branch.
						if(calledByUI && !TextUtils.isEmpty(mText)){
							cursor = cr.query(QuaraRenUrlDataProvider.MIRENRURL_HISTORY_URI,
									null,
									"searchable_url LIKE ? OR title LIKE ?",
									selection,
									null);
							Message msg = mHanlder.obtainMessage(MSG_ONLINE_DELAY_LOAD_SUGGESTION);
							msg.getData().putString(MSG_DATA_KEY_CONSTRAINT, mText);
							msg.getData().putInt(MSG_DATA_KEY_MODE, mode);
							mHanlder.sendMessageDelayed(msg, DELAY_LOAD_SUGGESTION_INTERVAL_MILLS);
						}else{
							cursor = cr.query(QuaraRenUrlDataProvider.MIRENRURL_URI,
									null,
									"searchable_url LIKE ? OR title LIKE ?",
									selection,
									null);
						}
					} else if(mode == 5
							||mode == 1) {
						cursor = cr.query(QuaraRenUrlDataProvider.MIRENRURL_HISTORY_URI,
								null,
								"searchable_url LIKE ? OR title LIKE ?",
								selection,
								null);
					} else if (mode == 2) {
						// Same split as mode 4, but the immediate query goes to the search-the-web
						// URI.
						if(calledByUI && !TextUtils.isEmpty(mText)){
							cursor = cr.query(QuaraRenUrlDataProvider.MIRENRURL_SEARCH_THE_WEB_URI,
									null,
									"searchable_url LIKE ? OR title LIKE ?",
									selection,
									null);
							Message msg = mHanlder.obtainMessage(MSG_ONLINE_DELAY_LOAD_SUGGESTION);
							msg.getData().putString(MSG_DATA_KEY_CONSTRAINT, mText);
							msg.getData().putInt(MSG_DATA_KEY_MODE, mode);
							mHanlder.sendMessageDelayed(msg, DELAY_LOAD_SUGGESTION_INTERVAL_MILLS);
						}else{
							cursor = cr.query(QuaraRenUrlDataProvider.MIRENRURL_SEARCH_ENGINE_URI,
									null,
									"searchable_url LIKE ? OR title LIKE ?",
									selection,
									null);
						}
					}
					if (cursor != null) {
						return cursor;
					}

				} catch (RuntimeException ex) {
					Log.w(LOGTAG, "Search suggestions query threw an exception.", ex);
				}
			} finally{
				if(mListener != null){
					mListener.onFinishLoadingNewSuggestion();
				}
			}
		}
		return null;
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor == null ? "" : cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
	}
	
	/**
	 * Returns null when the search string is empty or never occurs, so the caller falls back to
	 * plain text. It looks for matches in both lowercased and uppercased copies and takes the
	 * earlier hit, then resumes after it so that spans never overlap. For example, with tStr
	 * "Google go" and sStr "go", the spans are [0,2) and [7,9).
	 */
	private SpannableStringBuilder highLightText(String tStr, String sStr) {
		if (TextUtils.isEmpty(sStr)) {
			return null;
		}
		int start = 0;
		SpannableStringBuilder style = null;
		String t = tStr.toLowerCase();
		String tUp = tStr.toUpperCase();
		String s = sStr.toLowerCase();
		String sUp = sStr.toUpperCase();
		while(start >= 0 && start < tStr.length()){
			int t1 = t.indexOf(s, start);
			int t2 = tUp.indexOf(sUp, start);
			
			if(t1 < 0){
				start = t2;
			}else{
				if(t2 < 0){
					start = t1;
				}else{
					start = t1 < t2 ? t1 : t2;
				}
			}
			
			if(start >= 0){
				int end = start + sStr.length();
				if(style == null){
					style = new SpannableStringBuilder(tStr);
				}
				style.setSpan(new TextAppearanceSpan(context, R.style.url_highlight_text),
						start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = end;
			}
		}
		return style;
	}
	
	/**
	 * Returns an empty string when there is no cursor or the position is out of range.
	 */
	public String getTitle(int position) {
		String ret;
		Cursor c = this.getCursor();
		if (c == null) {
			ret = "";
		} else if (c.moveToPosition(position) == false) {
			ret = "";
		} else {
			String title = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
			ret = title;
		}
		return ret;
	}

	public String getUrl(int position) {
		String ret;
		Cursor c = this.getCursor();
		if (c == null) {
			ret = "";
		} else if (c.moveToPosition(position) == false) {
			ret = "";
		} else {
			// Uses the intent-data column when it is present and falls back to the query column.
			String url = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
			
			if(TextUtils.isEmpty(url)){
				url = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
			}
			ret = url;
		}
		return ret;
	}
	
	/**
	 * Leaves the intent untouched when there is no cursor or the position is invalid. Otherwise
	 * the action defaults to ACTION_SEARCH, and data, query and extra data are set only when their
	 * columns are non-null.
	 */
	public void fillIntentDataForSelectedItem(Intent intent, int position) {
		Cursor c = this.getCursor();
		if (c != null) {
			
			if (c.moveToPosition(position) == false) {
				//no operation
			} else {
				String intentAction = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
				String intentData = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
				String intentQuery = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
				String intentExtraData = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
				if(intentAction == null){
					intentAction = Intent.ACTION_SEARCH;
				}
				intent.setAction(intentAction);
				if(intentData != null){
					intent.setData(Uri.parse(intentData));
				}
				if(intentQuery != null){
					intent.putExtra(SearchManager.QUERY, intentQuery);
				}
				if(intentExtraData != null){
					intent.putExtra(SearchManager.EXTRA_DATA_KEY, intentExtraData);
				}
			}
			
		}
	}
}
