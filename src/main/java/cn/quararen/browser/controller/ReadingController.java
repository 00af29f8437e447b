/*
 * Callback that receives a ReadingModePageDataProvider with a success flag and supplies a Context.
 */
package cn.quararen.browser.controller;

import android.content.Context;

import cn.quararen.browser.model.ReadingModePageDataProvider;

public interface ReadingController {
	public void onReadingDataReady(ReadingModePageDataProvider readingDataProvider, boolean result);
	public Context getContext();
}
