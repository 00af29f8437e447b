/*
 * Plain holder for one bird view block's XPath, tag and measured rectangle.
 */
package cn.quararen.browser.model;

import android.graphics.Rect;

/**
 * One block of a page in the bird view: its XPath, its tag and, once the page script has
 * measured it, its rect.
 */
public class BirdViewBlock {
	private String mXPath;
	private String mTag;
	/**
	 * Null until setRect is called.
	 */
	private Rect mRect;

	public String getXPath() {
		return mXPath;
	}

	public void setXPath(String xPath) {
		mXPath = xPath;
	}

	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		mTag = tag;
	}

	public Rect getRect() {
		return mRect;
	}

	/**
	 * Each call replaces the rect with a new object, so a Rect returned earlier is not changed.
	 */
	public void setRect(int left, int top, int right, int bottom) {
		mRect = new Rect(left, top, right, bottom);
	}
}
