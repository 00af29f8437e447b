/*
 * Lists most-visited sites from a BookmarkAdapter built with argument 1. A back row starts the
 * browser, and a clear-history row asks for confirmation first. The adapter's content observer
 * must be unregistered once: the item-click path does it and nulls mAdapter, and onDestroy does it
 * only while mAdapter is still set. The field and the final local hold the same adapter; the local
 * is what the anonymous click listener reads.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.BookmarkAdapter;
import cn.quararen.browser.controller.BookmarkHistory;

public class BookmarkCenterMostVisitedActivity extends Activity {

        /**
         * Non-null only while the adapter's observer is still registered; null once it has been
         * released.
         */
        private BookmarkAdapter mAdapter;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.bookmark_most_visited_listview);
            final ListView list = (ListView) findViewById(R.id.ListViewWebsites);
            final BookmarkAdapter adapter = new BookmarkAdapter(this,1);
            mAdapter = adapter;
            list.setAdapter(adapter);
            LinearLayout backview = (LinearLayout) this.findViewById(R.id.LinearLayoutBookmarkBackView);
            backview.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                	// Starts the browser without finishing this screen, so this activity stays on
                	// the back stack.
                	Intent intent = new Intent();
                	intent.setClass(BookmarkCenterMostVisitedActivity.this, QuaraRenBrowserActivity.class);
                	startActivity(intent);
                }
            });
            LinearLayout clearHistoryView = (LinearLayout) this.findViewById(R.id.LinearLayoutBookmarkClearHistory);
            clearHistoryView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(BookmarkCenterMostVisitedActivity.this);
		            dialog.setPositiveButton(R.string.save,
		                    new DialogInterface.OnClickListener() {

		                        public void onClick(DialogInterface dialog, int which) {
		                            // Confirmed through the R.string.save button, this clears the
		                            // history via BookmarkHistory; cancel only closes the dialog.
		                            BookmarkHistory.clearHistory(BookmarkCenterMostVisitedActivity.this,getContentResolver());
		                        }
		                    });
		            dialog.setNegativeButton(R.string.cancel,null);
		            dialog.setMessage(R.string.bookmark_clear_confirm);
		            dialog.show();				
				}
			});
            // Opening a site passes its URL, row id and mode to QuaraRenBrowserActivity, then
            // unregisters the adapter's observer before finishing.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
            		Intent intent = new Intent(BookmarkCenterMostVisitedActivity.this, QuaraRenBrowserActivity.class);
            		intent.setAction(Intent.ACTION_VIEW);
            		// The URL and mode are read by list position and sent with the row id as "id"
            		// and "mode" extras.
            		String url = adapter.getUrl(position);
            		int mode = adapter.getMode(position);
            		intent.setData(Uri.parse(url));
            		intent.putExtra("id", id);
            		intent.putExtra("mode", mode);

					startActivity(intent);
					setResult(RESULT_OK, intent);
            		 
					// The adapter's observer is unregistered here, or in onDestroy otherwise.
					adapter.unRegisterContentObserver();
					// Clearing the field tells onDestroy the observer is already released, so it
					// is not unregistered a second time.
					mAdapter = null;
                	finish();
                }
            });

        }

        @Override
        protected void onDestroy() {
            // The field is null when an item click already released the observer and finished the
            // screen.
            if (mAdapter != null) {
                mAdapter.unRegisterContentObserver();
                mAdapter = null;
            }
            super.onDestroy();
        }
}
