/*
 * Supplies list rows for RSS items read from RSSDatabaseHelper, where the constructor's mode picks
 * which query fills the list. refresh() reloads itemList, the feed list used for feed names and
 * mIdList, then decides whether a trailing "more" row follows the items. getView builds that
 * "more" row, the hot-mode layout with a vote control, or the plain item layout. Clicking the
 * "more" row raises the row limit by 25, in catalog mode first fetches older entries in the
 * background, then refreshes. The constructor leaves the list empty, so refresh() must run before
 * any rows appear.
 */
package cn.quararen.browser.controller;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.model.RSSDatabaseHelper;
import cn.quararen.browser.model.RSSItem;
import cn.quararen.browser.ui.QuaraRenImageView;
import cn.quararen.browser.ui.rss.RSSItemActivity;
import cn.quararen.browser.ui.rss.RSSItemDetailsActivity;
import cn.quararen.browser.util.DateTimeHelper2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RSSItemAdapter extends BaseAdapter {
	private static final String LOG_TAG = "cn.quararen.browser.contoller.RSSItemAdapter";
	public static final String MODE_NAME = "mode_name";
	public static final int RECENT_MODE = 0;
	public static final int CATALOG_MODE = 1;
	public static final int OFFLINE_MODE = 2;
	public static final int FAVORATE_MODE = 3;
	public static final int HOT_MODE = 4;
	/**
	 * In hot mode, rows at positions 0 to 2 get the highlighted background and red vote text.
	 */
	private static final int HOTEST_COUNT = 3;
	/**
	 * Row limit passed to most queries; it grows by 25 on each "more" click, and refresh compares
	 * the result size against it.
	 */
	private int mDisplayedRecentItemsCount = 25;
	private Context mContext;
	private long mFeedId;
	private int mMode;
	private String mTitle;
	private List<RSSItem> itemList;
	private boolean mShowMoreButton;
	/**
	 * Ids of itemList in the same order, handed to the details screen together with a row
	 * position; each id is cast to int.
	 */
	private ArrayList<Integer> mIdList;
	/**
	 * Feed rows as maps with "_id" and "title" keys, searched by findFeedTitleById.
	 */
	private List<HashMap<String, String>> mFeedList;

	/**
	 * Both lists start empty, so getCount returns 0 until refresh runs.
	 */
	public RSSItemAdapter(Context context, long feedId, int mode) {
		this.mContext = context;
		this.mFeedId = feedId;
		this.mMode = mode;
		this.itemList = new ArrayList<RSSItem>();
		this.mIdList = new ArrayList<Integer>();
	}

	private boolean shouldShowMoreButton() {
		return mShowMoreButton;
	}

	public int getCount() {
		// The extra last position is the "more" row, e.g. 25 items with the button on give 26
		// rows.
		return shouldShowMoreButton() ? itemList.size() + 1 : itemList.size();
	}

	public Object getItem(int position) {
		// The "more" row has no backing item, so it yields null.
		return ((shouldShowMoreButton() && position >= itemList.size()) ? null
				: itemList.get(position));
	}

	public long getItemId(int position) {

		// The "more" row reports its negated position as its id, e.g. position 25 gives -25.
		return ((shouldShowMoreButton() && position >= itemList.size()) ? -position
				: itemList.get(position).getId());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return ((shouldShowMoreButton() && position >= itemList.size()) ? getShowMoreButtonView(convertView)
				: ((mMode == HOT_MODE) ? getVotedView(position, convertView)
						: getRSSItemView(position, convertView)));
	}

	private View getShowMoreButtonView(View convertView) {
		final View viewProgress;
		final View viewTextButton;
		// A recycled view of another layout lacks the progress bar, so the loading layout is
		// inflated fresh.
		if (convertView == null
				|| convertView.findViewById(R.id.ProgressBarRefresh) == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.rss_item_loading, null);
		}
		viewProgress = convertView.findViewById(R.id.ProgressBarRefresh);
		viewTextButton = convertView
				.findViewById(R.id.RSSListMoreItemsButton);
		// Every bind starts in the idle state: button text shown, spinner hidden.
		viewProgress.setVisibility(View.GONE);
		viewTextButton.setVisibility(View.VISIBLE);
		convertView
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected void onPreExecute() {
								viewTextButton.setVisibility(View.GONE);
								viewProgress.setVisibility(View.VISIBLE);

								super.onPreExecute();
							}

							@Override
							protected Void doInBackground(Void... params) {
								// Only catalog mode fetches older entries; other modes just rely
								// on the larger limit. Failures are printed and the refresh in
								// onPostExecute still runs.
								if (mMode == CATALOG_MODE) {
									try {
										RSSDatabaseHelper.refreshDbFeedBefore(
												mContext, mFeedId);
									} catch (IOException e) {
										e.printStackTrace();
									} catch (SAXException e) {
										e.printStackTrace();
									} catch (ParserConfigurationException e) {
										e.printStackTrace();
									}
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								viewProgress.setVisibility(View.GONE);
								viewTextButton.setVisibility(View.VISIBLE);

								// The limit rises before refresh so the query can return up to 25
								// more rows; notifyDataSetChanged then redraws with the new
								// itemList.
								mDisplayedRecentItemsCount += 25;
								refresh();
								notifyDataSetChanged();
								super.onPostExecute(result);
							}
						}.execute();
					}
				});
		return convertView;
	}

	private View getRSSItemView(int position, View convertView) {
		ItemViewHold holder;
		// The catalog view marks an item-row layout; only that layout carries an ItemViewHold in
		// its tag.
		if (convertView == null
				|| convertView.findViewById(R.id.TextViewRSSItemCatalog) == null) {

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.rss_item, null);
			holder = new ItemViewHold();
			holder.Title = (TextView) convertView
					.findViewById(R.id.TextViewRSSItemTitle);
			holder.Catalog = (TextView) convertView
					.findViewById(R.id.TextViewRSSItemCatalog);
			holder.Time = (TextView) convertView
					.findViewById(R.id.TextViewRSSItemTime);
			holder.Voted = (TextView) convertView
					.findViewById(R.id.TextViewRSSItemVoted);

			holder.Image = (QuaraRenImageView) convertView
					.findViewById(R.id.ImageViewRSSItemImage);
			holder.ImageLayout = convertView
					.findViewById(R.id.LinearLayoutRSSItemImage);
			holder.Download = (ImageView) convertView
					.findViewById(R.id.ImageViewRSSItemDownload);
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHold) convertView.getTag();
		}

		RSSItem rssItem = itemList.get(position);
		// Read items use a separate title style.
		holder.Title.setTextAppearance(mContext, rssItem.isRead() ? R.style.rss_item_title_read
				: R.style.rss_item_title);
		holder.Title.setText(Html.fromHtml(rssItem.getTitle()));

		// Empty when the feed id is not in mFeedList or the list is not loaded.
		final String rssFeedTitle = findFeedTitleById(String.valueOf(rssItem.getFeedId()));
		holder.Catalog.setText(rssFeedTitle);

		holder.Time.setText(DateTimeHelper2.getElapsedTimeString(mContext,
				rssItem.getQuaraRenTimestamp()));
		holder.Voted.setText(mContext.getResources().getString(
				R.string.rss_item_voted, rssItem.getQuaraRenVoted()));
		// The white placeholder replaces any image left from a recycled row before the remote
		// image is requested.
		if (!TextUtils.isEmpty(rssItem.getImage())) {
			holder.ImageLayout.setVisibility(View.VISIBLE);
			holder.Image.setImageResource(R.color.white);
			holder.Image.setImageRemoteUrl(rssItem.getImage());
		} else {
			holder.ImageLayout.setVisibility(View.GONE);
		}

		// The download icon shows only when the item has reader content.
		if (TextUtils.isEmpty(rssItem.getQuaraRenReader())) {
			holder.Download.setVisibility(View.GONE);
		} else {
			holder.Download.setVisibility(View.VISIBLE);
		}
		// In catalog mode the feed name is hidden.
		if (mMode == CATALOG_MODE) {
			holder.Catalog.setVisibility(View.GONE);
		}

		convertView.requestLayout();
		final int pos = position;
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The cast requires the adapter's context to be an RSSItemActivity; any other
				// context throws ClassCastException on click.
				final boolean isRefreshing = ((RSSItemActivity) mContext)
						.isRefreshing();
				// itemList is read at click time, so after a refresh pos refers to whichever item
				// then sits at that position.
				RSSItemDetailsActivity
						.show(mContext, rssFeedTitle, itemList.get(pos).getId(),
								mIdList, pos, isRefreshing);
			}
		});

		return convertView;
	}

	public View getVotedView(int position, View convertView) {
		VoteItemViewHold holder;
		// Only the hot layout contains this view, so any other recycled view is replaced.
		if (convertView == null || convertView.findViewById(R.id.RssHotListViewItems) == null) {
			LayoutInflater factory = LayoutInflater.from(mContext);
			convertView = factory.inflate(R.layout.rss_hot_item, null);
			holder = new VoteItemViewHold();
			holder.favBg = (ImageView) convertView.findViewById(R.id.RssHotFavBg);
			holder.voted = (TextView) convertView.findViewById(R.id.RssHotVoted);
			holder.like = (TextView) convertView.findViewById(R.id.RssHotLike);
			holder.favIcon= (ImageView) convertView.findViewById(R.id.RssHotFavIcon);
			holder.title = (TextView) convertView.findViewById(R.id.RSSHotItemTitle);
			holder.catalog = (TextView) convertView.findViewById(R.id.RSSHotItemCatalog);
			holder.time = (TextView) convertView.findViewById(R.id.RSSHotItemTime);
			holder.download= (ImageView) convertView.findViewById(R.id.RSSHotItemDownload);
			convertView.setTag(holder);
		} else {
			holder = (VoteItemViewHold) convertView.getTag();
		}
		final RSSItem item = itemList.get(position);
		// E.g. position 2 is highlighted, position 3 is not.
		boolean isHotest = position < HOTEST_COUNT;
		holder.favBg.setImageResource(isHotest ? R.drawable.rss_hot_fav_bg_02 : R.drawable.rss_hot_fav_bg_01);
		holder.favIcon.setImageResource(item.isFavorite() ?
				R.drawable.rss_hot_fav_02 : R.drawable.rss_hot_fav_01);
		// Opaque red for the top three rows, opaque grey otherwise.
		int color = isHotest ? 0xffff0000 : 0xff888888;
		holder.voted.setTextColor(color);
		holder.like.setTextColor(color);
		holder.voted.setText(String.valueOf(item.getQuaraRenVoted()));
		holder.title.setTextAppearance(mContext, (item.isRead()) ?
				R.style.rss_item_title_read : R.style.rss_item_title);
		holder.title.setText(Html.fromHtml(item.getTitle()));
		final String rssFeedTitle = findFeedTitleById(String.valueOf(item.getFeedId()));
		holder.catalog.setText(rssFeedTitle);
		holder.time.setText(DateTimeHelper2.getElapsedTimeString(mContext,
				item.getQuaraRenTimestamp()));
		holder.download.setVisibility(TextUtils.isEmpty(
				item.getQuaraRenReader()) ? View.GONE : View.VISIBLE);

		final VoteItemViewHold itemHold = holder;
		convertView.findViewById(R.id.RssHotLeftImg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An item already marked favorite ignores further clicks, so each item is
						// voted once here; icon and count are read back from the item after
						// saving.
						if (!item.isFavorite()) {
							item.favorite();
							RSSDatabaseHelper.voteItemAndSave(mContext, item);
							itemHold.favIcon.setImageResource(item.isFavorite() ?
									R.drawable.rss_hot_fav_02 : R.drawable.rss_hot_fav_01);
							itemHold.voted.setText(String.valueOf(item.getQuaraRenVoted()));
						}
					}
				});
		final int pos = position;
		convertView.findViewById(R.id.RssHotRightTexts).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Unlike plain item rows, this always passes false for the refreshing
						// flag.
						RSSItemDetailsActivity.show(mContext, rssFeedTitle,
								item.getId(), mIdList,
								pos, false);
					}
				});
		return convertView;
	}


	/**
	 * Replaces itemList by mode, then reloads feeds, rebuilds mIdList and sets the "more" flag. On
	 * SQLiteException it only logs, so fields assigned before the failure keep their new values
	 * and later ones stay as they were.
	 */
	public void refresh() {
		try {
			switch (mMode) {
				case RECENT_MODE:
					itemList = RSSDatabaseHelper.getRecentItems(mContext,
							mDisplayedRecentItemsCount);
					break;
				case CATALOG_MODE:
					itemList = RSSDatabaseHelper.getItems(mContext, mFeedId,
							mDisplayedRecentItemsCount);
					// The title falls back to an empty string when the feed is not found.
					mTitle = (RSSDatabaseHelper.getFeed(mContext, mFeedId) == null) ? ""
							: RSSDatabaseHelper.getFeed(mContext, mFeedId)
							.getTitle();
					break;
				case OFFLINE_MODE:
					itemList = RSSDatabaseHelper.getOfflineItems(mContext,
							mDisplayedRecentItemsCount);
					break;
				case FAVORATE_MODE:
					// Favorite mode passes -1 instead of the row limit.
					itemList = RSSDatabaseHelper.getFavItems(mContext, -1);
					break;
				case HOT_MODE:
					itemList = RSSDatabaseHelper.getVotedItems(mContext,
							mDisplayedRecentItemsCount);
			}
			// An unknown mode matches no case and leaves itemList unchanged.
			mFeedList = RSSDatabaseHelper.getFeedList(mContext);
			mIdList.clear();
			for (RSSItem rssItem : itemList) {
				mIdList.add((int) rssItem.getId());
			}
			// The "more" row shows only when the query filled the limit exactly, e.g. 25 of 25
			// rows shows it, 18 hides it.
			if (mDisplayedRecentItemsCount <= 0) {
				mShowMoreButton = false;
			} else {
				if (itemList.size() > 0
						&& itemList.size() == mDisplayedRecentItemsCount) {
					mShowMoreButton = true;
				} else {
					mShowMoreButton = false;
				}
			}
		} catch (SQLiteException e) {
			Log.e(LOG_TAG, "", e);
		}
	}

	/**
	 * Modes other than favorite return mTitle, which only a catalog-mode refresh sets, so it stays
	 * null otherwise.
	 */
	public String getTitle() {
		if (mMode == FAVORATE_MODE) {
			return mContext.getResources().getString(
				R.string.Bookmark_favorite);
		}
		return mTitle;
	}

	/**
	 * Linear scan comparing ids as strings, ignoring case; returns "" when nothing matches or
	 * mFeedList is null.
	 */
	private String findFeedTitleById(String feedId) {
		if (mFeedList != null) {
			for (HashMap<String, String> f : mFeedList) {
				if (f.get("_id").equalsIgnoreCase(feedId)) {
					return f.get("title");
				}
			}
		}
		return "";
	}

	/**
	 * Only the stored id changes; refresh must run to load that feed's items.
	 */
	public void updateFeedId(long feedId) {
		this.mFeedId = feedId;
	}

	/**
	 * View references for the item layout, cached in the row's tag.
	 */
	private static class ItemViewHold {
		public TextView Title;
		public TextView Catalog;
		public TextView Time;
		public TextView Voted;
		public QuaraRenImageView Image;
		public View ImageLayout;
		public ImageView Download;
	}

	/**
	 * View references for the hot layout, cached in the row's tag.
	 */
	private static class VoteItemViewHold {
		public ImageView favBg;
		public TextView voted;
		public TextView like;
		public ImageView favIcon;
		public TextView title;
		public TextView catalog;
		public TextView time;
		public ImageView download;
	}
}
