/*
 * ContentProvider over one music table. The collection URL supports insert, and both the
 * collection and the single-row URL support query, update and delete. where() turns a row URL into
 * an id selection. Every write notifies observers of the URL it touched, and query cursors watch
 * the URL they were asked for.
 */
package cn.quararen.browser.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import cn.quararen.common.ContentProviderUtil;

/**
 * Music download metadata (MetadataDatabaseHelper) at content://quararen_browser_metadata/music[/#].
 */
public class MetadataDataProvider extends ContentProvider {
	private static final String AUTHORITY = "quararen_browser_metadata";
	public static final Uri METADATA_MUSIC_URI = Uri.parse("content://" + AUTHORITY + "/music");

	private static final int URI_MATCH_MUSIC = 0;
	private static final int URI_MATCH_MUSIC_ID = 1;
	/**
	 * Anything other than music or music/<number> matches NO_MATCH and is rejected with
	 * IllegalArgumentException.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, "music", URI_MATCH_MUSIC);
		URI_MATCHER.addURI(AUTHORITY, "music/#", URI_MATCH_MUSIC_ID);
	}
	private MetadataDatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// The helper is created here. The database itself is opened lazily by the get*Database
		// calls.
		mOpenHelper = new MetadataDatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case URI_MATCH_MUSIC:
			return "vnd.android.cursor.dir/music";
		case URI_MATCH_MUSIC_ID:
			return "vnd.android.cursor.item/music";
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
	}

	@Override
	public Uri insert(Uri url, ContentValues values) {
		// Inserts are only accepted on the collection URL, not on a row URL.
		if (URI_MATCHER.match(url) != URI_MATCH_MUSIC) {
			throw new IllegalArgumentException("Unknown URL");
		}
		// The name column is passed as the null-column hack, so an empty ContentValues still
		// inserts a row.
		long rowID = mOpenHelper.getWritableDatabase().insert(MetadataDatabaseHelper.DB_TABLE_MUSIC,
				MetadataDatabaseHelper.COLUMN_MUSIC_NAME, values);
		// SQLiteDatabase.insert returns -1 on failure. The caller then gets null and no
		// notification is sent.
		if (rowID < 0) {
			return null;
		}
		Uri result = ContentUris.withAppendedId(METADATA_MUSIC_URI, rowID);
		getContext().getContentResolver().notifyChange(result, null);
		return result;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// where() throws for an unknown URL before the database is touched.
		Cursor c = mOpenHelper.getReadableDatabase().query(MetadataDatabaseHelper.DB_TABLE_MUSIC, projection,
				where(url, selection), selectionArgs, null, null, sortOrder);
		// Observers of this exact URL are told about later changes.
		c.setNotificationUri(getContext().getContentResolver(), url);
		return c;
	}

	@Override
	public int update(Uri url, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(MetadataDatabaseHelper.DB_TABLE_MUSIC, values,
				where(url, selection), selectionArgs);
		// The notification is sent even when no row changed.
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}

	@Override
	public int delete(Uri url, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(MetadataDatabaseHelper.DB_TABLE_MUSIC,
				where(url, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}

	/**
	 * A row url adds its _id to the selection.
	 */
	private static boolean isRowUrl(Uri url) {
		// This check is where unknown URLs are refused for query, update and delete.
		int match = URI_MATCHER.match(url);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URL");
		}
		return match == URI_MATCH_MUSIC_ID;
	}

	private static String where(Uri url, String selection) {
		// Row URLs pass the URL and the selection through ContentProviderUtil.fixIdQueryUri.
		// Collection URLs keep the caller's selection as it is.
		return isRowUrl(url) ? ContentProviderUtil.fixIdQueryUri(url, selection) : selection;
	}
}
