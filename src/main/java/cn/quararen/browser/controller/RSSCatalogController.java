/*
 * Builds the two adapters behind an RSS catalog screen. One is a grid of subscribed feeds followed
 * by a favorites tile and an add-feed tile. The other is an expandable list of suggested feeds,
 * loaded from a bundled OPML resource and grouped by catalog. The controller creates both adapters
 * lazily, reloads the subscription list from the database and can notify both adapters together.
 * The Context supplied at construction inflates views and starts activities, and it must also
 * implement ICatalogRefreshView, because expand, collapse and subscribe actions cast it to ask for
 * a height recalculation.
 */
package cn.quararen.browser.controller;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.model.RSSDatabaseHelper;
import cn.quararen.browser.model.RSSFeed;
import cn.quararen.browser.ui.QuaraRenImageView;
import cn.quararen.browser.ui.rss.RSSAddFeedActivity;
import cn.quararen.browser.ui.rss.RSSItemActivity;
import cn.quararen.browser.util.LanguageUtil;
import cn.quararen.browser.util.RSSUtil;

import java.util.HashMap;
import java.util.List;

public class RSSCatalogController {
	
	private static final String LOG_TAG = "cn.quararen.browser.ui.rss";
	private Context mContext;
	private SubscriptionAdapter mSubscriptionAdapter;
	private SuggestionAdapter mSuggestionAdapter;
	/**
	 * Static, so it is shared by every controller instance; it flips each time a feed without an
	 * image is bound, so which default icon a feed gets depends on binding order, not on the feed.
	 */
	private static boolean showFirstDefaultIcon = false;
	
	public RSSCatalogController(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Reloads only the subscription list and does not notify views; it does nothing until
	 * getSubscriptionAdapter has created the adapter.
	 */
	public void refresh() {
		if(mSubscriptionAdapter != null) {
			mSubscriptionAdapter.refresh();
		}
	}

	public void notifyDataSetChanged() {
		if(mSubscriptionAdapter != null) {
			mSubscriptionAdapter.notifyDataSetChanged();
		}
		if(mSuggestionAdapter != null) {
			mSuggestionAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * A freshly created adapter has no feed list until refresh() runs, so until then it shows only
	 * the favorites and add tiles.
	 */
	public SubscriptionAdapter getSubscriptionAdapter () {
		if(mSubscriptionAdapter == null) {
			mSubscriptionAdapter = new SubscriptionAdapter();
		}
		return mSubscriptionAdapter;
	}
	
	public SuggestionAdapter getSuggestionAdapter () {
		if(mSuggestionAdapter == null) {
			mSuggestionAdapter = new SuggestionAdapter();
		}
		return mSuggestionAdapter;
	}
	
	private enum CatalogType {
		NORNAL,FAVORITE,ADD_NEW_FEED
	}
	
	public class SubscriptionAdapter extends BaseAdapter {

		private List<RSSFeed> mFeedList;

		@Override
		public int getCount() {
			// The two fixed tiles always follow the feeds: for example, 4 feeds give a count of 6.
			int feedListSize = (mFeedList == null) ? 0 : mFeedList.size();
			return feedListSize+2;
		}

		@Override
		public Object getItem(int position) {
			CatalogType catalogType = getCatalogTypeByPosition(position);
			// The fixed tiles have no data object, so boxed -1 (favorites) or -2 (add) is returned
			// instead.
			return catalogType == CatalogType.NORNAL ? mFeedList.get(position) :  catalogType == CatalogType.FAVORITE ? -1 : -2;
		}

		@Override
		public long getItemId(int position) {
			CatalogType catalogType = getCatalogTypeByPosition(position);
			return catalogType == CatalogType.NORNAL ? mFeedList.get(position).getId() :  catalogType == CatalogType.FAVORITE ? -1 : -2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view without the name text view comes from another layout and is inflated
			// anew rather than reused.
			if(convertView == null || convertView.findViewById(R.id.TextViewName) == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.rss_subscription_item, null);
			}
			CatalogType catalogType = getCatalogTypeByPosition(position);
			QuaraRenImageView imageView = (QuaraRenImageView) convertView.findViewById(R.id.ImageViewIcon);
			TextView textView = (TextView) convertView.findViewById(R.id.TextViewName);
			switch(catalogType) {
			case NORNAL:
				convertView.setBackgroundResource(R.color.rss_subscription_background);
				imageView.setVisibility(View.VISIBLE);
				final RSSFeed rssFeed = mFeedList.get(position);
				String image = rssFeed.getImage();
				if (!TextUtils.isEmpty(image)) {
					// Load from server
					imageView.setImageRemoteUrl(image, true);
				} else {
					// With no image URL, the feed gets one of two default icons, alternating
					// through the static toggle.
					int imageResourceId = (showFirstDefaultIcon) ? R.drawable.rss_default_large_icon_1
							: R.drawable.rss_default_large_icon_2;
					imageView.setImageResource(imageResourceId);
					showFirstDefaultIcon = !showFirstDefaultIcon;
				}
				textView.setText(rssFeed.getTitle());
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Mode 1 opens the items of one feed by id, while the favorites tile below
						// uses mode 3 with id 0.
						showRSSItemDetails(rssFeed.getId(), 1);
					}
				});
				break;
			case FAVORITE:
				convertView.setBackgroundResource(R.color.rss_subscription_background);
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.rss_icon_fav);
				textView.setText(R.string.rss_catalog_fav);
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showRSSItemDetails(0, 3);
					}
				});
				break;
			case ADD_NEW_FEED:
				// The add tile uses its drawable as the whole background; INVISIBLE rather than
				// GONE keeps the icon's space so the text stays in place.
				convertView.setBackgroundResource(R.drawable.rss_icon_add_new);
				textView.setText(R.string.rss_catalog_add);
				imageView.setVisibility(View.INVISIBLE);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, RSSAddFeedActivity.class);
						mContext.startActivity(intent);
					}
				});
				break;
			}
			
			return convertView;
		}
		
		/**
		 * On a database or resource error the previous list is kept and the error is only logged.
		 */
		public void refresh() {
			try {
				mFeedList = RSSDatabaseHelper.getFeedsWithoutItemDetails(mContext, true);
			} catch (SQLiteException e) {
				Log.e(LOG_TAG, "", e);
			} catch (Resources.NotFoundException e) {
				Log.e(LOG_TAG, "", e);
				Log.e(LOG_TAG, "", e);
			}
		}
		
		private CatalogType getCatalogTypeByPosition(int position) {
			int feedListSize = (mFeedList == null) ? 0 : mFeedList.size();
			int flag = 0;
			// Feeds fill positions 0 to size-1, favorites sits at size and add at size+1 (flag is
			// pre-incremented to 1): with 3 feeds, 3 is FAVORITE, 4 is ADD_NEW_FEED and 0 to 2 are
			// NORNAL.
			return position == flag+feedListSize ? CatalogType.FAVORITE : position == (++flag +feedListSize) ? CatalogType.ADD_NEW_FEED : CatalogType.NORNAL ;
		}
		
		/**
		 * Passes the feed id and mode under the extras "rss_feed_id" and "rss_mode".
		 */
		private void showRSSItemDetails(long rssFeedId, int mode) {
			Intent intent = new Intent(mContext, RSSItemActivity.class);
			intent.putExtra("rss_feed_id", rssFeedId);
			intent.putExtra("rss_mode", mode);
			mContext.startActivity(intent);
		}
		
		public int getGridViewHeight () {
			// Counts rows of three at 106dp each, rounding up: 5 feeds give 7 cells, hence 3 rows,
			// 318dp, which is 636px at density 2.0.
			int viewCount = mSubscriptionAdapter.getCount();
			float rowCount = ((viewCount / 3) + ((viewCount % 3 == 0)? 0 : 1));
			int height = (int) (rowCount * (106 * mContext.getResources().getDisplayMetrics().density));
			return height;
		}
	}
	
	public class SuggestionAdapter extends BaseExpandableListAdapter {
		
		private boolean showRssItemWhenClick = true;
		/**
		 * Read once, when the adapter is created.
		 */
		private boolean isInternationalVersion = LanguageUtil.isInternationalVersion();
		private int mListViewChildCount;

		/**
		 * This field initializer runs before the constructor body, so the list is already loaded
		 * when the constructor counts it.
		 */
		private List<List<HashMap<String, String>>> mSuggestionlist = RSSUtil.getFeedListFromOPML(
				mContext, R.raw.opml);
		
		public SuggestionAdapter () {
			  // Starts with one visible row per group, all collapsed; expanding or collapsing then
			  // adds or removes that group's children, and getListViewHeight reads this total.
			  mListViewChildCount = (mSuggestionlist == null) ? 0 : mSuggestionlist.size();
		}
		
		public void setShowRssItemWhenClick(boolean showRssItemWhenClick) {
			this.showRssItemWhenClick = showRssItemWhenClick;
		}
		
		@Override
		public void onGroupCollapsed(int groupPosition) {
			// Keeps the visible-row count in step before asking the host to resize; the cast fails
			// if the Context does not implement ICatalogRefreshView.
			mListViewChildCount -= mSuggestionlist.get(groupPosition).size();
			ICatalogRefreshView activity = (ICatalogRefreshView) mContext;
			activity.refreshHeight();
			super.onGroupCollapsed(groupPosition);
		}
		
		@Override
		public void onGroupExpanded(int groupPosition) {
			mListViewChildCount += mSuggestionlist.get(groupPosition).size();
			ICatalogRefreshView activity = (ICatalogRefreshView) mContext;
			activity.refreshHeight();
			super.onGroupExpanded(groupPosition);
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Null is returned only when the OPML list could not be loaded.
			return mSuggestionlist != null ? mSuggestionlist.get(groupPosition).get(childPosition) : null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return -1;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if(convertView == null || convertView.findViewById(R.id.TextViewRSSCatalogTitle) == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.rss_suggestion_item, null);
			}
			final HashMap<String, String> item = mSuggestionlist.get(groupPosition).get(childPosition);
			((TextView)convertView.findViewById(R.id.TextViewRSSCatalogTitle)).setText(item.get("title"));
			// When this flag is false, this method attaches no row click handler.
			if(this.showRssItemWhenClick) {
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, RSSItemActivity.class);
						intent.putExtra("rss_url", item.get("xmlUrl"));
						intent.putExtra("rss_mode", 1);
						mContext.startActivity(intent);
					}
				});
			}
			
			ImageView imgView = (ImageView)convertView.findViewById(R.id.ImageViewSubscribe);
			// Each bound child queries the database by its xmlUrl to choose between the subscribed
			// and unsubscribed icons.
			final RSSFeed feed = RSSDatabaseHelper.getFeed(mContext, item.get("xmlUrl"), false);
			if(feed != null && feed.isEnabled()) {
				imgView.setImageResource(R.drawable.rss_icon_subscribe);
				imgView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Unsubscribing only disables the stored feed, so the row stays in the
						// database, and a later tap re-enables it through the feed != null branch
						// below.
						feed.setEnabled(0);
						RSSDatabaseHelper.updateFeed(mContext, feed.getId(), RSSDatabaseHelper.getContentValues(feed), feed.getItems());
						// This refresh() resolves to the controller's method, which reloads the
						// subscription grid; both adapters are then notified and the host resizes.
						refresh();
						RSSCatalogController.this.notifyDataSetChanged();
						((ICatalogRefreshView) mContext).refreshHeight();
					}
				});
			} else {
				imgView.setImageResource(R.drawable.rss_icon_none_subscribe);
				imgView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(feed != null) {
							feed.setEnabled(1);
							RSSDatabaseHelper.updateFeed(mContext, feed.getId(), RSSDatabaseHelper.getContentValues(feed), feed.getItems());
							refresh();
							RSSCatalogController.this.notifyDataSetChanged();
							((ICatalogRefreshView) mContext).refreshHeight();
						} else {
							// With no stored feed, one is built from the OPML title and xmlUrl,
							// and its custom-feed flag follows the international-version setting.
							final RSSFeed newFeed = new RSSFeed();
							newFeed.setUrl(item.get("xmlUrl"));
							newFeed.setTitle(item.get("title"));
							newFeed.setEnabled(1);
							newFeed.setFlag(RSSFeed.Flag.IS_CUSTOM_FEED, isInternationalVersion);
							RSSDatabaseHelper.subscribeFeed(mContext, newFeed);
							refresh();
							RSSCatalogController.this.notifyDataSetChanged();
							((ICatalogRefreshView) mContext).refreshHeight();
						}
					}
				});
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return (mSuggestionlist != null) ? mSuggestionlist.get(groupPosition).size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Returns boxed 0 rather than null when the list failed to load.
			return mSuggestionlist != null ? mSuggestionlist.get(groupPosition) : 0;
		}

		@Override
		public int getGroupCount() {
			return (mSuggestionlist != null) ? mSuggestionlist.size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return -1;
		}
		
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if(convertView == null || convertView.findViewById(R.id.TextViewGroupTitle) == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.rss_suggestion_group, null);
			}
			((TextView)convertView.findViewById(R.id.TextViewGroupTitle)).setText(mSuggestionlist.get(groupPosition).get(0).get("catalog"));
			ImageView imageViewRSSIcon = (ImageView) convertView.findViewById(R.id.ImageViewRSSIcon); 
			if(isExpanded) {
				imageViewRSSIcon.setImageResource(R.drawable.rss_icon_folder_expanded);
			} else {
				imageViewRSSIcon.setImageResource(R.drawable.rss_icon_folder_collapsed);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		public int getListViewHeight() {
			int childCount = mListViewChildCount;
			// Uses 52.67dp per visible row: 2 collapsed groups give 105.34dp, which is 158px at
			// density 1.5 after truncation.
			int height = (int) (childCount*52.67*mContext.getResources().getDisplayMetrics().density);
			return height;
		}

	}

	/**
	 * The host implements this to recompute list and grid heights after the content or expansion
	 * state changes.
	 */
	public interface ICatalogRefreshView {
		void refreshHeight();
	}
}
