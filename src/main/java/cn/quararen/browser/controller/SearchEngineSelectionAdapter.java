/*
 * Lists search engines for choosing a default, with a header row at position 0 followed by one
 * radio-style row per engine. The constructor sets the static engine positions and row count
 * according to whether LanguageUtil reports an international build. getView maps each position to
 * its icon and name, and turns its radio on or off by comparing the engine code stored in
 * BrowserSettings (0 Baidu, 1 Google, 2 Bing, 3 Yahoo). Clicking a row saves that engine's code
 * and redraws every row. The cursor side exists only to satisfy CursorAdapter, because filtering
 * always returns one fixed cursor.
 */
package cn.quararen.browser.controller;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.model.JSONArraySuggestionCursor;
import cn.quararen.browser.util.LanguageUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchEngineSelectionAdapter extends CursorAdapter {
	private Context mContext;

	private final static int POSITION_HEADER = 0;
	/**
	 * Positions stay -1, which matches no list position, until the constructor assigns them.
	 * Because they are static, every instance sees the values set by the most recently constructed
	 * adapter.
	 */
	public static int POSITION_BAIDU = -1;
	public static int POSITION_GOOGLE = -1;
	public static int POSITION_BING = -1;
	public static int POSITION_YAHOO = -1;
	/**
	 * Row count including the header. The constructor overwrites it with 4 for the international
	 * list (header, Google, Bing, Yahoo) or 3 otherwise (header, Baidu, Google).
	 */
	private static int COUNT_ITEMS = 3;

	private static JSONArraySuggestionCursor mDummyCursor;

	static {
		// Runs once when the class loads, while COUNT_ITEMS still holds its initial 3, so the
		// cursor wraps the values 0, 1, 2. It is the cursor returned for any filter constraint.
		JSONArray results = new JSONArray();
		try {
			for (int i = 0; i < COUNT_ITEMS; i++) {
				results.put(i, i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mDummyCursor = new JSONArraySuggestionCursor(results, "", 0, null, null);
	}

	public SearchEngineSelectionAdapter(Context context) {
		super(context, null, true);
		mContext = context;
		if (LanguageUtil.isInternationalVersion()) {
			POSITION_GOOGLE = 1;
			POSITION_BING = 2;
			POSITION_YAHOO = 3;
			COUNT_ITEMS = 4;
		} else {
			POSITION_BAIDU = 1;
			POSITION_GOOGLE = 2;
			COUNT_ITEMS = 3;
		}
	}

	@Override
	public int getCount() {
		// The count comes from COUNT_ITEMS rather than from a cursor, so rows appear even though
		// super receives a null cursor.
		return COUNT_ITEMS;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		return mDummyCursor;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The header is inflated fresh on every call and is never recycled. Making it clickable
		// lets it consume its own taps.
		if (position == POSITION_HEADER) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.search_engine_select_header, null);
			convertView.setClickable(true);
		} else {
			// A recycled view that lacks website_icon, such as one from a different layout, is
			// replaced by a fresh item layout before its children are looked up.
			if (convertView == null || convertView.findViewById(R.id.website_icon) == null) {
				convertView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.search_engine_select_item, null);
			}
			
			if (position == POSITION_BAIDU) {
				((ImageView) convertView.findViewById(R.id.website_icon)).setImageResource(R.drawable.icon_baidu);
				((TextView) convertView.findViewById(R.id.website_name)).setText(R.string.search_engine_baidu);
				// A radio is on when the stored default code equals that engine's code. For
				// example, a default of 1 lights only the Google row.
				if (BrowserSettings.getInstance().getDefaultSearchEngine() == 0) {
					((ImageView) convertView.findViewById(R.id.spinner_icon)).setImageResource(R.drawable.btn_radio_on);
				} else {
					((ImageView) convertView.findViewById(R.id.spinner_icon)).setImageResource(R.drawable.btn_radio_off);
				}
			} else if (position == POSITION_GOOGLE) {
				((ImageView) convertView.findViewById(R.id.website_icon)).setImageResource(R.drawable.icon_google);
				((TextView) convertView.findViewById(R.id.website_name)).setText(R.string.search_engine_google);
				if (BrowserSettings.getInstance().getDefaultSearchEngine() == 1) {
					((ImageView) convertView.findViewById(R.id.spinner_icon)).setImageResource(R.drawable.btn_radio_on);
				} else {
					((ImageView) convertView.findViewById(R.id.spinner_icon)).setImageResource(R.drawable.btn_radio_off);
				}
			} else if (position == POSITION_BING) {
				((ImageView) convertView.findViewById(R.id.website_icon)).setImageResource(R.drawable.icon_bing);
				((TextView) convertView.findViewById(R.id.website_name)).setText(R.string.search_engine_bing);
				if (BrowserSettings.getInstance().getDefaultSearchEngine() == 2) {
					((ImageView) convertView.findViewById(R.id.spinner_icon)).setImageResource(R.drawable.btn_radio_on);
				} else {
					((ImageView) convertView.findViewById(R.id.spinner_icon)).setImageResource(R.drawable.btn_radio_off);
				}
			} else if (position == POSITION_YAHOO) {
				((ImageView) convertView.findViewById(R.id.website_icon)).setImageResource(R.drawable.icon_yahoo);
				((TextView) convertView.findViewById(R.id.website_name)).setText(R.string.search_engine_yahoo);
				if (BrowserSettings.getInstance().getDefaultSearchEngine() == 3) {
					((ImageView) convertView.findViewById(R.id.spinner_icon)).setImageResource(R.drawable.btn_radio_on);
				} else {
					((ImageView) convertView.findViewById(R.id.spinner_icon)).setImageResource(R.drawable.btn_radio_off);
				}
			} else
				throw new IllegalArgumentException("position");
			
			// Copied into a final local so the listener keeps the position this view was bound
			// for. A recycled view gets a new listener that replaces the old one.
			final int pos = position;
			convertView.setClickable(true);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any position other than Baidu, Google or Bing saves code 3.
					if (pos == POSITION_BAIDU) {
						 BrowserSettings.getInstance().setDefaultSearchEngine(mContext, 0);
					} else if (pos == POSITION_GOOGLE) {
						BrowserSettings.getInstance().setDefaultSearchEngine(mContext, 1);
					} else if (pos == POSITION_BING) {
						BrowserSettings.getInstance().setDefaultSearchEngine(mContext, 2);
					} else
						BrowserSettings.getInstance().setDefaultSearchEngine(mContext, 3);
					// Rebinds all rows so the previously checked radio turns off and the chosen
					// one turns on.
					SearchEngineSelectionAdapter.this.notifyDataSetChanged();
				}
			});
		}

		return convertView;
	}

}
