/*
 * Reloads the browser's top-site table from a bundled XML resource. upgrade asks getToplist for
 * parsed records. getToplist picks the raw resource via LanguageUtil.isInternationalVersion,
 * parses it with TopSiteXMLHandler, and returns the list only when the "isNew" preference equals
 * 1. When a list comes back, upgrade clears the provider's top-site rows, inserts each three-field
 * record and sets "isNew" back to 0, so later calls leave the table alone until the flag is set
 * again.
 */
package cn.quararen.browser.controller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.quararen.browser.R;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.model.TopSiteXMLHandler;
import cn.quararen.browser.util.LanguageUtil;
import cn.quararen.common.SaxXmlParserWrapper;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.SAXException;

public class TopsiteManager {

	private Context _context;
	private static final String LOGTAG = "cn.quararen.browser.controller.TopsiteManager";
	private static final String TOPSITE_URL = "http://topsites.example/clientaccess/v1/cfg/topsite.xml";

	public TopsiteManager(Context context) {
		_context = context;
	}

	/**
	 * Insert failures from IllegalStateException or SQLiteException are logged and swallowed, so
	 * one bad row does not stop the remaining inserts.
	 */
	private static void addASite(Context context, ContentResolver cr, String number, String title, String url) {
		ContentValues map = new ContentValues();
		try {
			map.put("number", number);
			map.put("title", title);
			map.put("url", url);
			cr.insert(BrowserHistoryDataProvider.TOPSITE_URI, map);
		} catch (IllegalStateException ise) {
			Log.e(LOGTAG, "addBookmarkHistory", ise);
		} catch (SQLiteException sqe) {
			Log.e(LOGTAG, "addBookmarkHistory", sqe);
		}
	}

	private static void addTopsiteList(Context context, ContentResolver cr, ArrayList<String[]> topsitelist) {
		if (null != topsitelist && 0 < topsitelist.size()) {
			for (int i = 0; i < topsitelist.size(); i++) {
				String[] record = topsitelist.get(i);
				// A record must hold exactly number, title and url in that order; null records or
				// any other length are skipped without notice.
				if (null != record && 3 == record.length) {
					addASite(context, cr, record[0], record[1], record[2]);
				}
			}
		}
	}

	public void upgrade(ContentResolver mResolver) {
		ArrayList<String[]> topsite = getToplist();

		if (null != topsite) {
			// Deleting every row first makes the inserts a full replacement rather than an append.
			mResolver.delete(BrowserHistoryDataProvider.TOPSITE_URI, null, null);
			addTopsiteList(_context, mResolver, topsite);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
			// Storing 0 makes the next getToplist return null, so the table is rebuilt once for
			// each time the flag is set to 1.
			preferences.edit().putInt("isNew", 0).commit();
		}
	}

	private ArrayList<String[]> getToplist() {
		TopSiteXMLHandler topsiteHandler = new TopSiteXMLHandler(_context);

		try {
			InputStream xml;
			if (!LanguageUtil.isInternationalVersion()) {
				xml = _context.getResources().openRawResource(R.raw.topsite);
			} else {
				xml = _context.getResources().openRawResource(R.raw.topsite_en);
			}
			SaxXmlParserWrapper.parse(xml, topsiteHandler);
		} catch (SAXException e) {
			Log.e(LOGTAG, "error", e);
			// Returning null on a parse error makes upgrade keep the existing rows untouched.
			return null;
		}
		// The parsed list is only used while the "isNew" flag is set
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
		// A missing preference reads as 0, so nothing is loaded until some code stores 1.
		boolean isNew = 1 == preferences.getInt("isNew", 0);
		return isNew ? topsiteHandler.getWebList() : null;
	}

}
