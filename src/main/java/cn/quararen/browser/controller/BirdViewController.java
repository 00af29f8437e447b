/*
 * Tracks blocks of the shown page, each found by an XPath and given a screen rectangle, for one
 * web view. resetBlocks registers a listener with the shared loader and queries it for the view's
 * current URL. When the data arrives, each XPath/tag pair becomes a block, and refreshBlocks asks
 * page script to measure every block. Script answers through the "blockRects" interface:
 * addWebRect stores a rectangle and counts it as ready, and xPathNotFound drops the block. Once
 * the ready count equals the block count, the view is told on the UI thread. The block map is
 * shared with those callbacks and guarded by locking on the map itself.
 */
package cn.quararen.browser.controller;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;

import cn.quararen.browser.events.BirdViewDataEvent;
import cn.quararen.browser.events.BirdViewEventListener;
import cn.quararen.browser.model.BirdViewBlock;
import cn.quararen.browser.model.BirdViewDataLoader;
import cn.quararen.browser.ui.QuaraRenWebView;
import cn.quararen.browser.util.JavaScriptUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BirdViewController {
	private Map<String, BirdViewBlock> mBirdViewBlocks = null;
	private BirdViewDataLoader mDataLoader = null;
	/**
	 * Number of blocks that have reported a rectangle since the last refresh.
	 */
	private int mReadyBlockCount = 0;
	private QuaraRenWebView mCurrentView;
	/**
	 * URL captured by the last resetBlocks; it keys the loader listener, so invalidateBlocks
	 * removes that same entry.
	 */
	private String mUrl = null;
	private static final String LOGTAG = "browser.controller";
	
	public BirdViewController(QuaraRenWebView parentView) {
		mCurrentView = parentView;
		mDataLoader = BirdViewDataLoader.GetInstance();
        mBirdViewBlocks = new HashMap<String,BirdViewBlock>();		
        BlockJSInterface blockJSInterface = new BlockJSInterface();
        // Page script can call BlockJSInterface's methods through the name blockRects.
        mCurrentView.addJavascriptInterface(blockJSInterface, "blockRects");
	}
	/**
	 * Returns a copy, so callers cannot move the stored rectangle. Returns null while blocks are
	 * not all ready, for an unknown XPath, or for a block with no rectangle yet.
	 */
	public Rect getRectFromXPath(String xPath) {
		Rect rc = null;
		if (!isBirdViewAvailable()) {
			return rc;
		}
		
		BirdViewBlock block = mBirdViewBlocks.get(xPath);
		if (block != null && block.getRect() != null) {
			rc = new Rect(block.getRect());
		}
		
		return rc;
	}
	
	/**
	 * False for an empty map. For example, three blocks with two rectangles reported gives false.
	 */
	public boolean isBirdViewAvailable() {
		return (mBirdViewBlocks.size() != 0) 
				&& (mReadyBlockCount == mBirdViewBlocks.size());
	}
	
	public void resetBlocks() {	
		mUrl = new String(mCurrentView.getUrl());
		BirdViewEventListener listener = new BirdViewEventListener() {

			@Override
			public void onServerDataDownloaded(BirdViewDataEvent e) {
				// When the download failed, nothing is done here.
				boolean isDataAvailable = e.GetDataAvailable();
				if (isDataAvailable) {
					ArrayList<Pair<String,String>> pairs
									= mDataLoader.getXPathTagPairs(mUrl);
					if (pairs!= null) {
						for (int i = 0; i < pairs.size(); ++i) {
							Pair<String,String> pair = pairs.get(i);
							BirdViewBlock block = new BirdViewBlock();
							block.setXPath(pair.first);
							block.setTag(pair.second);
							synchronized(mBirdViewBlocks) {
								// A repeated XPath overwrites its earlier entry, so the block
								// count is the number of distinct XPaths.
								mBirdViewBlocks.put(pair.first, block);
							}
						}
						
						refreshBlocks();
					}
					
					// Removed after a successful delivery, so a later query for the same URL does
					// not run this listener again.
					mDataLoader.removeBirdViewEventListener(mUrl);
				}				
			}			
		};
		mDataLoader.addBirdViewEventListener(mUrl, listener);	
		mDataLoader.queryUrl(mCurrentView.getContext(), mUrl);
	}
	
	/**
	 * Zeroes the counter and then issues one script call per block. The count rises again as
	 * addWebRect callbacks arrive.
	 */
	public void refreshBlocks() {
		synchronized(mBirdViewBlocks) {
			Iterator<Map.Entry<String, BirdViewBlock>> it = 
									mBirdViewBlocks.entrySet().iterator();
			mReadyBlockCount = 0;
			while (it.hasNext()) {
				Map.Entry<String, BirdViewBlock> entry = it.next();
				BirdViewBlock block = entry.getValue();			
				// String.valueOf turns a null XPath into the text "null" before it is quoted.
				JavaScriptUtils.callJSFunctionFromAsset(mCurrentView, 
						"js/xpath.js", "getRectFromXPath", 
						toJsStringLiteral(String.valueOf(block.getXPath())));
			}
		}
	}
	
	private static String toJsStringLiteral(String value) {
		// The extra 2 covers the quotes; escapes grow the builder beyond this.
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('\'');
		for (int i = 0; i < value.length(); ++i) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || "/[]()@_.:*-, =".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		sb.append('\'');
		return sb.toString();
	}
	
	/**
	 * Returns the live map, not a copy. Iterating callers should lock on it as this class does.
	 */
	public Map<String, BirdViewBlock> getBlocks() {
		return mBirdViewBlocks;
	}
	
	/**
	 * Also drops the pending loader listener, so a late download does not refill the cleared map.
	 */
	public void invalidateBlocks() {		
		mReadyBlockCount = 0;
		mBirdViewBlocks.clear();	
		mDataLoader.removeBirdViewEventListener(mUrl);
	}
	
		
	/**
	 * Posted to the UI thread to tell the view that every remaining block has its rectangle.
	 */
	private class UiCallRunnable implements Runnable {
		@Override
		public void run() {
			mCurrentView.onBirdViewDataReady();
		}	
	}

	
	final class BlockJSInterface {
        /**
		 * Stores the rect of the block at xPath; notifies the view once all blocks are ready.
		 * */
		 public void addWebRect(String xPath, int left,int top,int width,int height) {
	        synchronized(mBirdViewBlocks) {
	        	BirdViewBlock block = mBirdViewBlocks.get(xPath); 
	        	if (block != null) {
					// Width and height become right and bottom: left 10 with width 100 gives right
					// 110.
					block.setRect(left,top,left+width,top+height);            	
	        		++mReadyBlockCount;
	            	// The view's context is cast to Activity to reach runOnUiThread.
	            	if (mReadyBlockCount == mBirdViewBlocks.size()) {	      
	            		((Activity)mCurrentView.getContext())
								.runOnUiThread(new UiCallRunnable());
	            	}
	        	}
	        }   		    
        }
		/**
		 * xpath not found, remove from blocks
		 * */
		public void xPathNotFound(String xPath) {
			Log.v(LOGTAG, "XPath " + xPath + "not found");
			synchronized (mBirdViewBlocks) {
				mBirdViewBlocks.remove(xPath);
			}
	        // Removing a block lowers the target, so the count may now match. For example, with
	        // three blocks, two ready and the third missing, the size drops to 2 and the view is
	        // notified.
	        if (mReadyBlockCount == mBirdViewBlocks.size()) {	      
	        	((Activity)mCurrentView.getContext())
	        			.runOnUiThread(new UiCallRunnable());
	        }			
		}
    }

}
