/*
 * Base class for activities that host a WebView, sharing one context menu, clipboard copy,
 * file-upload plumbing and download start among them. onCreateContextMenu reads the hit-test
 * result of the pressed page and shows only the menu groups that match its type. View, dial, mail
 * and map items carry ready intents, while copy, download and wallpaper items all go through one
 * MenuAction bound to the hit's extra. MenuAction calls copy, onDownloadStartNoStream or
 * setWallpaper. Upload requests are held in mUploadMessage from openFileChooser until
 * onActivityResult answers them.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebView;

import cn.quararen.browser.R;
import cn.quararen.browser.util.ValueCallbackHelper;
import cn.quararen.common2.downloadmanager.DownloadProviderHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Base of the activities that show web pages: the page's context menu, clipboard copy, file
 * upload and downloads.
 */
@SuppressWarnings("deprecation")
public class WebViewHolderActivity extends Activity {
	private static final String LOG_TAG = "browser/WebViewHolderActivity";
	/**
	 * Request code of the upload chooser; onActivityResult ignores any other code.
	 */
	private static final int FILE_SELECTED = 4;

	/**
	 * Non-null only while a pick is pending, from openFileChooser until onActivityResult. It is
	 * held as a plain Object and answered only through ValueCallbackHelper.
	 */
	private Object mUploadMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// CookieSyncManager has to exist before it is used, so every subclass gets it by calling
		// super.onCreate first.
		CookieSyncManager.createInstance(this);
	}

	/**
	 * Uses the old text ClipboardManager, which is why the class suppresses deprecation;
	 * MenuAction's default branch lands here.
	 */
	public void copy(String text) {
		((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(text);
	}

	/**
	 * uploadMsg is a ValueCallback<Uri>; it is answered in onActivityResult, with null when the
	 * pick is cancelled. A second request while one is pending is dropped.
	 */
	public void openFileChooser(Object uploadMsg) {
		// The earlier callback stays pending and keeps its place; nothing is sent to the dropped
		// one.
		if (mUploadMessage == null) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			// The chosen file comes back to onActivityResult under FILE_SELECTED.
			startActivityForResult(Intent.createChooser(i, getString(R.string.choose_upload)), FILE_SELECTED);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILE_SELECTED && mUploadMessage != null) {
			// A result with no intent also counts as cancelled; only RESULT_OK with an intent
			// passes intent.getData().
			ValueCallbackHelper.onReceiveValue(mUploadMessage, intent == null || resultCode != RESULT_OK ? null : intent.getData());
			// Clearing after the answer is what lets the next openFileChooser call be accepted.
			mUploadMessage = null;
		}
	}

	/**
	 * Hands the url to the download provider, once the SD card is mounted; otherwise a dialog
	 * tells why nothing is downloaded.
	 */
	public void onDownloadStartNoStream(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		// The name is guessed before the storage check because the no-card message includes it.
		String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
		String status = Environment.getExternalStorageState();
		// MEDIA_SHARED gets the busy dialog; any other unmounted state, such as a removed card,
		// gets the no-card dialog naming the file.
		if (!Environment.MEDIA_MOUNTED.equals(status)) {
			// A card shared over USB is busy rather than missing.
			boolean busy = Environment.MEDIA_SHARED.equals(status);
			new AlertDialog.Builder(this)
				.setTitle(busy ? R.string.download_sdcard_busy_dlg_title : R.string.download_no_sdcard_dlg_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(busy ? getString(R.string.download_sdcard_busy_dlg_msg) : getString(R.string.download_no_sdcard_dlg_msg, filename))
				.setPositiveButton(R.string.ok, null)
				.show();
			return;
		}
		// Only the values given are put in; a menu download passes nulls, so values stays empty.
		// contentLength is never used.
		ContentValues values = new ContentValues();
		if (userAgent != null) {
			values.put("useragent", userAgent);
		}
		if (mimetype != null) {
			values.put("mimetype", mimetype);
		}
		// Without a content disposition the helper guesses the name, and the title, from the url itself.
		String name = contentDisposition == null ? null : filename;
		DownloadProviderHelper.startDownload(this, url, name, name, values);
	}

	/**
	 * Hook for subclasses; the default lets every hit through that passed the type check.
	 */
	protected boolean shouldShowContextMenu(WebView.HitTestResult result) {
		return true;
	}

	/**
	 * Whether a linked image also offers the link items.
	 */
	protected boolean shouldShowLinkOptionsForImageAnchor() {
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only a web page gets this menu; other views (the url bar) build their own.
		if (!(v instanceof WebView)) {
			return;
		}
		WebView.HitTestResult result = ((WebView) v).getHitTestResult();
		int type = result.getType();
		// Hits on nothing known and on edit fields get no menu from here.
		if (type == WebView.HitTestResult.UNKNOWN_TYPE || type == WebView.HitTestResult.EDIT_TEXT_TYPE
				|| !shouldShowContextMenu(result)) {
			return;
		}
		String extra = result.getExtra();
		// The whole menu is inflated, then each group is shown only for its hit type. For example,
		// SRC_IMAGE_ANCHOR_TYPE shows the image group, and the anchor group too when the hook
		// allows it.
		getMenuInflater().inflate(R.menu.browsercontext, menu);
		menu.setGroupVisible(R.id.PHONE_MENU, type == WebView.HitTestResult.PHONE_TYPE);
		menu.setGroupVisible(R.id.EMAIL_MENU, type == WebView.HitTestResult.EMAIL_TYPE);
		menu.setGroupVisible(R.id.GEO_MENU, type == WebView.HitTestResult.GEO_TYPE);
		menu.setGroupVisible(R.id.IMAGE_MENU, type == WebView.HitTestResult.IMAGE_TYPE
				|| type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE);
		// && binds tighter than ||, so a plain link always shows the anchor group and only the
		// image link depends on the hook.
		menu.setGroupVisible(R.id.ANCHOR_MENU, type == WebView.HitTestResult.SRC_ANCHOR_TYPE
				|| type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE && shouldShowLinkOptionsForImageAnchor());
		// The title shows the extra with percent escapes decoded, e.g. "%20" as a space.
		menu.setHeaderTitle(Uri.decode(extra));

		// Items of the hidden groups get their action too; only the visible ones can be picked.
		// The menu starts them from its own context, which is no activity now, hence NEW_TASK.
		int task = Intent.FLAG_ACTIVITY_NEW_TASK;
		// For a phone hit the extra is the number, so "tel:" plus the extra dials it.
		menu.findItem(R.id.dial_context_menu_id).setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WebView.SCHEME_TEL + extra)).addFlags(task));
		menu.findItem(R.id.add_contact_context_menu_id).setIntent(new Intent(Intent.ACTION_INSERT_OR_EDIT)
				.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
				.putExtra(ContactsContract.Intents.Insert.PHONE, Uri.decode(extra)).addFlags(task));
		menu.findItem(R.id.email_context_menu_id).setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WebView.SCHEME_MAILTO + extra)).addFlags(task));
		// The address is encoded because it can hold spaces and other characters a geo uri cannot
		// carry raw.
		menu.findItem(R.id.map_context_menu_id).setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WebView.SCHEME_GEO + Uri.encode(extra))).addFlags(task));
		menu.findItem(R.id.view_image_context_menu_id).setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(extra)).addFlags(task));
		// One listener serves all five items and tells them apart by item id.
		MenuAction action = new MenuAction(extra);
		menu.findItem(R.id.copy_phone_context_menu_id).setOnMenuItemClickListener(action);
		menu.findItem(R.id.copy_mail_context_menu_id).setOnMenuItemClickListener(action);
		menu.findItem(R.id.copy_geo_context_menu_id).setOnMenuItemClickListener(action);
		menu.findItem(R.id.download_context_menu_id).setOnMenuItemClickListener(action);
		menu.findItem(R.id.set_wallpaper_context_menu_id).setOnMenuItemClickListener(action);
	}

	/**
	 * The progress dialog is shown on the UI thread. The download and setStream run on a worker
	 * thread, and the dismiss is posted back after success or an IOException.
	 */
	private void setWallpaper(final String url) {
		final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.progress_dialog_setting_wallpaper), true);
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					try {
						// The stream is closed in finally even when setStream throws.
						WallpaperManager.getInstance(WebViewHolderActivity.this).setStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					Log.e(LOG_TAG, "can't set wallpaper from " + url, e);
				}
				// Dialogs may only be touched on the UI thread, hence runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						dialog.dismiss();
					}
				});
			}
		}.start();
	}

	/**
	 * Copy, download and set-wallpaper items act on the hit's extra (number, address or image url).
	 */
	private class MenuAction implements MenuItem.OnMenuItemClickListener {
		private final String mExtra;

		MenuAction(String extra) {
			mExtra = extra;
		}

		/**
		 * Returning true marks the click handled, so no intent set on the item is started.
		 */
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.download_context_menu_id:
				// Only the url is known here, so user agent, disposition and MIME type are null
				// and the file name is guessed from the url alone.
				onDownloadStartNoStream(mExtra, null, null, null, -1);
				break;
			case R.id.set_wallpaper_context_menu_id:
				setWallpaper(mExtra);
				break;
			default:
				// The three copy items fall through to here and copy the raw extra.
				copy(mExtra);
				break;
			}
			return true;
		}
	}
}
