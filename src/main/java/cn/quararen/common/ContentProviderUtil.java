/*
 * Builds a selection that limits a query to the row named by a uri's trailing id, keeping any
 * extra condition.
 */
package cn.quararen.common;

import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;

public class ContentProviderUtil {

	/**
	 * Limits where to the row whose _id ends the uri.
	 */
	public static String fixIdQueryUri(Uri uri, String where) {
		String idWhere = "_id=" + ContentUris.parseId(uri);
		return TextUtils.isEmpty(where) ? idWhere : idWhere + " AND (" + where + ")";
	}
}
