/*
 * Shows browsing history in an expandable list backed by a HistoryAdapter built with argument 3.
 * Tapping a child starts QuaraRenBrowserActivity for that entry and closes this screen. The
 * adapter keeps a content observer from its creation in onCreate until onDestroy releases it, so
 * onCreate must have set mAdapter before the activity is destroyed.
 */
package cn.quararen.browser.ui;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.BookmarkHistory;
import cn.quararen.browser.controller.HistoryAdapter;

/**
 * Lists browsing history grouped by the adapter, opening the chosen entry in QuaraRenBrowserActivity
 * and offering a confirmed clear of all history.
 */
public class BookmarkCenterHistoryActivity extends ExpandableListActivity {
	private HistoryAdapter mAdapter;

	/**
	 * Releases the observer registration made when the adapter was built in onCreate.
	 */
	protected void onDestroy() {
		super.onDestroy();
		mAdapter.unRegisterContentObserver();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bookmark_history);

		// The layout must contain a view with the framework id android.R.id.list, which
		// ExpandableListActivity requires.
		ExpandableListView list = (ExpandableListView) findViewById(android.R.id.list);
		mAdapter = new HistoryAdapter(this, 3);
		list.setAdapter(mAdapter);
		// The first group is opened only when the list shows at least one row, so an empty history
		// never calls expandGroup(0).
		if (list.getCount() > 0) {
			list.expandGroup(0);
		}

		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(BookmarkCenterHistoryActivity.this,
						QuaraRenBrowserActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				// The URL and mode come from the adapter at the tapped group and child position,
				// and the row id comes from the listener. All three go to the browser as the
				// intent data and the "id" and "mode" extras.
				String url = mAdapter.getChildUrl(groupPosition, childPosition);
				int mode = mAdapter
						.getChildMode(groupPosition, childPosition);
				intent.setData(Uri.parse(url));
				intent.putExtra("id",
						id);
				intent.putExtra(
						"mode", mode);
				startActivity(intent);
				BookmarkCenterHistoryActivity.this.finish();
				BookmarkCenterHistoryActivity.this.setResult(RESULT_OK, intent);
				return true;

			}

		});
		LinearLayout backview = (LinearLayout) this.findViewById(R.id.LinearLayoutBookmarkBackView);
        // Back starts QuaraRenBrowserActivity without finishing this screen.
        backview.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	Intent intent = new Intent();
            	intent.setClass(BookmarkCenterHistoryActivity.this, QuaraRenBrowserActivity.class);
            	BookmarkCenterHistoryActivity.this.startActivity(intent);
            }
        });
        LinearLayout clearHistoryView = (LinearLayout) this.findViewById(R.id.LinearLayoutBookmarkClearHistory);
        clearHistoryView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(BookmarkCenterHistoryActivity.this);
	            dialog.setPositiveButton(R.string.save,
	                    new DialogInterface.OnClickListener() {

	                        public void onClick(DialogInterface dialog, int which) {
	                            // The positive button, labelled with R.string.save, clears history
	                            // through BookmarkHistory. The negative button has a null
	                            // listener, so it only dismisses the dialog.
	                            BookmarkHistory.clearHistory(BookmarkCenterHistoryActivity.this,getContentResolver());
	                        }
	                    });
	            dialog.setNegativeButton(R.string.cancel,null);
	            dialog.setMessage(R.string.bookmark_clear_confirm);
	            dialog.show();				
			}
		});
	}
}
