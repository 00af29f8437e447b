package cn.quararen.browser.controller;

import android.util.Log;

import cn.quararen.browser.util.QuaraRenWebViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The back forward list of QuaraRen browser.
 * Can be converted into JSON format and persisted later.
 */
public class QuaraRenBackForwardList {

    /**
     * Callback for items removed from the list
     */
    public interface OnBackforwardItemRemovedListener {
        public void onItemRemovedInBackforwardList(String url);
    }
    private static final String LOG_TAG = null;
    private ArrayList<QuaraRenBackForwardListItem> mList = new ArrayList<QuaraRenBackForwardListItem>();
    private int mCurrentPos = -1;
    private OnBackforwardItemRemovedListener mItemRemovedListener;
    public void setOnItemRemovedListener(OnBackforwardItemRemovedListener listener) {
        mItemRemovedListener = listener;
    }

    /**
     * The item of backforward list
     */
    public class QuaraRenBackForwardListItem {
        private String mUrl;
        private int mMode;
        private String mBestUserAgent;

        public QuaraRenBackForwardListItem(String url, int mode, String userAgent) {
            mUrl = new String(url);
            mMode = mode;
            mBestUserAgent = userAgent;
        }

        public String getUrl() {
            return mUrl;
        }

        public int getMode() {
            return mMode;
        }

        public String getBestUserAgent() {
            return mBestUserAgent;
        }
    }

    /**
     * Add a new URL after the current position, unless it equals the current item's URL
     */
    public QuaraRenBackForwardListItem addItem(String url, int mode, String userAgent) {
        // A URL for which isBrowserHandledMimeType is false is never recorded, and null is
        // returned without touching the list or position.
        QuaraRenBackForwardListItem item = getCurrentItem();
        if (!QuaraRenWebViewUtils.isBrowserHandledMimeType(url)) {
            item = null;
        } else if (item == null || !url.equals(item.mUrl)) {
            // remove the position (current + 1) until the end
            for (int i = mCurrentPos + 1; i < mList.size(); ) {
                if (mItemRemovedListener != null) {
                    mItemRemovedListener.onItemRemovedInBackforwardList(mList.get(i).mUrl);
                }
                mList.remove(i);
            }
            item = new QuaraRenBackForwardListItem(url, mode, userAgent);
            mList.add(item);
            // After the truncation the new item is the last one, so the position becomes size - 1.
            mCurrentPos = mList.size() - 1;
        }
        return item;
    }

    public void removeItemAt(int position)
    {
        if( position >= 0 && position < mList.size() )
        {
            QuaraRenBackForwardListItem item = mList.get(position);
            mList.remove(position);
            // mCurrentPos moves back when an item at or before it is removed, staying on the
            // first item unless the list is now empty.
            if (position <= mCurrentPos && (mCurrentPos > 0 || mList.isEmpty())) {
                --mCurrentPos;
            }
            if (mItemRemovedListener != null) {
                mItemRemovedListener.onItemRemovedInBackforwardList(item.mUrl);
            }
        }
    }

    /**
     * JSON serialization
     */
    public String toString() {
        JSONObject rootObj = new JSONObject();
        JSONArray ary = new JSONArray();
        try {
            // The position is written before the items so that a failure while writing items still
            // keeps it.
            rootObj.put("current_pos", mCurrentPos);
            for (QuaraRenBackForwardListItem item : mList) {
                JSONObject obj = new JSONObject();
                obj.put("url", item.mUrl);
                obj.put("mode", item.mMode);
                // The "ua" key is left out when there is no user agent; inflatFromString treats a
                // missing key as null.
                if (null != item.mBestUserAgent) {
                    obj.put("ua", item.mBestUserAgent);
                }
                ary.put(obj);
            }
            rootObj.put("items", ary);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "error while constructing JSON object", e);
        }
        return rootObj.toString();
    }

    /**
     * JSON deserialization
     */
    public void inflatFromString(String obj) {
        // A parse failure is only logged; the position or items read before the failure remain
        // set.
        try {
            JSONObject rootObj = new JSONObject(obj);
            // The position is taken as stored and is not checked against the item count;
            // getCurrentItem returns null when it is out of range.
            mCurrentPos = rootObj.getInt("current_pos");
            JSONArray ary = rootObj.getJSONArray("items");
            for (int i = 0; i < ary.length(); ++i) {
                JSONObject oneItem = (JSONObject) ary.get(i);
                String url = oneItem.getString("url");
                int mode = oneItem.getInt("mode");
                String ua = null;
                if (oneItem.has("ua")) {
                    ua = oneItem.getString("ua");
                }
                QuaraRenBackForwardListItem item = new QuaraRenBackForwardListItem(url, mode, ua);
                // Items are appended to any existing entries, so clear() should run first to
                // restore a saved list exactly.
                mList.add(item);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "error while parsing JSON object", e);
        }
    }

    /**
     * Does nothing when there is no current item; the user agent is kept unchanged.
     */
    public void updateCurrentItem(String url, int mode) {
        QuaraRenBackForwardListItem item = getCurrentItem();
        if (item != null) {
            if (!item.mUrl.equals(url)) {
                item.mUrl = url;
            }
            item.mMode = mode;
        }
    }

    public boolean canGoBack() {
        // Position 0 is the first item, and -1 means empty, so both report false.
        return mCurrentPos > 0;
    }

    public boolean canGoForward() {
        return mCurrentPos < mList.size() -1;
    }

    /**
     * Get the prior item
     * @return the item pointed by the prior position, or null for the first item
     */
    public QuaraRenBackForwardListItem goBack() {
        QuaraRenBackForwardListItem item = null;
        if (mCurrentPos > 0) {
            --mCurrentPos;
            item = mList.get(mCurrentPos);
        }
        return item;
    }

    /**
     * Get the next item
     * @return the item pointed by the next position, or null for the last item
     */
    public QuaraRenBackForwardListItem goForward() {
        QuaraRenBackForwardListItem item = null;
        if (mCurrentPos < mList.size() - 1) {
            ++mCurrentPos;
            item = mList.get(mCurrentPos);
        }
        return item;
    }

    /**
     * Get the current item
     * @return The current item, or null if the list is empty
     */
    public QuaraRenBackForwardListItem getCurrentItem() {
        QuaraRenBackForwardListItem item = null;
        if (mCurrentPos >= 0 && mCurrentPos < mList.size()) {
            item = mList.get(mCurrentPos);
        }
        return item;
    }

    public int getCurrentPosition()
    {
        return mCurrentPos;
    }
    
    public int getSize() {
        return mList.size();
    }

    /**
     * Resets to the empty state in which every navigation call returns null or false.
     */
    public void clear() {
        mList.clear();
        mCurrentPos = -1;
    }

}
