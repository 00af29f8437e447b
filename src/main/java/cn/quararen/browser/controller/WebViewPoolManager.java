/*
 * Tracks background web views in one static list so they can all be destroyed together. The list
 * is cleaned of destroyed views on every add and emptied on destroy.
 */
package cn.quararen.browser.controller;

import cn.quararen.browser.ui.QuaraRenWebViewBase;

import java.util.ArrayList;

/**
 * Keeps the hidden background web views that the page modes create, so that those still alive
 * when the browser closes its tabs are destroyed with them.
 */
public class WebViewPoolManager {
	/**
	 * Shared by all callers. It is only touched inside the two synchronized methods.
	 */
	private static final ArrayList<QuaraRenWebViewBase> sCache = new ArrayList<QuaraRenWebViewBase>();

	public static synchronized void addCache(QuaraRenWebViewBase view) {
		// Walks backwards so that removing an entry does not shift the indices still to be
		// visited.
		for (int i = sCache.size() - 1; i >= 0; i--) {
			if (sCache.get(i).isDestroyed()) {
				sCache.remove(i);
			}
		}
		sCache.add(view);
	}

	public static synchronized void destoryCache() {
		for (QuaraRenWebViewBase view : sCache) {
			if (!view.isDestroyed()) {
				view.destroy();
			}
		}
		// Destroyed views are dropped as well, so the list always starts empty after this.
		sCache.clear();
	}
}
