/*
 * Holds one favorite entry, either a site or a folder, as plain public fields that callers read
 * and change directly.
 */
package cn.quararen.browser.controller;

import android.graphics.Bitmap;

public class FavoriteItem {

	public int _id;
	public int _folderId;
	public int _mode;
	public int _folderFlag;
	public float _position;
	public boolean _isFolder;
	public boolean _isModified;
	public Bitmap _favicon;
	public Bitmap _touchicon;
	public String _title;
	public String _url;

	public FavoriteItem(int id, int folderId, int mode, int folderFlag,
			float position, boolean isfolder, Bitmap favicon,
			Bitmap touchicon, String title, String url) {
		_id = id;
		_folderId = folderId;
		_mode = mode;
		_folderFlag = folderFlag;
		_position = position;
		_isFolder = isfolder;
		// Every new item starts unmodified; _isModified is not a constructor parameter and is left
		// for callers to set.
		_isModified = false;
		_favicon = favicon;
		_touchicon = touchicon;
		_title = title;
		_url = url;
	}
}
