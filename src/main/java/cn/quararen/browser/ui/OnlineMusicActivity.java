/*
 * Provides the shared online music screen: a search box, a go button, a back control and a
 * provider chooser above a list whose contents subclasses supply. onCreate binds the views, reads
 * the starting provider from the launching intent and records a feature-usage event, and later
 * clicks all go through onClick. Non-empty searches and real provider changes are handed to the
 * abstract hooks, while setCurrentProvider keeps mCurrentProvider and the chooser icon in step.
 * Playback is stopped both on back and in onStop.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.QuaraRenMonitoringAgent;
import cn.quararen.browser.model.QuaraRenMonitoringData;
import cn.quararen.browser.util.SystemSettingsUtil;
import cn.quararen.common2.musicsearch.MusicInfoCenter;

/**
 * 在线音乐抽象基类
 */
public abstract class OnlineMusicActivity extends Activity implements View.OnClickListener {

	private static final String LOG_TAG = "browser/OnlineMusicActivity";
	
	/**
	 * Intent extra key for the starting provider, built from LOG_TAG so it reads
	 * browser/OnlineMusicActivity/provider; subclasses pass it on to the screens they open.
	 */
	public static final String INTENT_EXTRA_DEFAULT_PROVIDER = LOG_TAG + "/provider";
	
	/**
	 * Current provider key; null only until onCreate calls setCurrentProvider, which always stores
	 * a non-empty key or throws.
	 */
	private String mCurrentProvider;
	private EditText mMusicSearchInput;
	private Button mMusicSearchGo;
	private LinearLayout mBack;
	protected ListView mMusicSearchResultListView;
	protected LinearLayout mLinearLayoutContentView;
	protected LinearLayout mLinearLayoutSearchHeader;
	protected LinearLayout mLinearLayoutToolbar;
	private ImageButton mMusicChooseProviderButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.onlinemusic);
		mLinearLayoutContentView = (LinearLayout) findViewById(R.id.music_content_linearlayout);
		mLinearLayoutSearchHeader = (LinearLayout) findViewById(R.id.music_search_header_linearlayout);
		mLinearLayoutToolbar = (LinearLayout) findViewById(R.id.music_toolbar_linearlayout);		
		
		mLinearLayoutContentView.requestFocus();
		
		mMusicSearchInput = (EditText) findViewById(R.id.music_search_input);
		mMusicSearchGo = (Button) findViewById(R.id.music_search_go);
		mMusicSearchResultListView = (ListView) findViewById(R.id.music_search_result_listview);
		mBack =  (LinearLayout) findViewById(R.id.music_center_back);
		mMusicChooseProviderButton = (ImageButton) findViewById(R.id.music_choose_song_provider);
		
		mMusicChooseProviderButton.setOnClickListener(this);
		mMusicSearchGo.setOnClickListener(this);
		mBack.setOnClickListener(this);
		mMusicSearchGo.requestFocus();
		
		// A missing or empty extra becomes the fixed default key in setCurrentProvider. Because
		// mCurrentProvider is still null here, that call always counts as a change and sets the
		// chooser icon. An unknown key makes onCreate throw IllegalArgumentException.
		String defaultProvider = getIntent().getStringExtra(INTENT_EXTRA_DEFAULT_PROVIDER);
		setCurrentProvider(defaultProvider);
		
        // Sends one feature-usage record each time the screen is created, asynchronously so
        // onCreate does not wait on it.
        QuaraRenMonitoringAgent.getInstance(this).reportAsync(QuaraRenMonitoringData.createFeatureUsageRecord("Music"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reapplied on every resume, so a day/night setting changed while this screen was in the
		// background takes effect on return.
		SystemSettingsUtil.applyDayOrNightModeSetting(this);
	}

	public void onClick(View v) {
		
		if(v == mMusicSearchGo) {
			
			String queryText = mMusicSearchInput.getText().toString();
			
			// Empty text is never searched: the error shows on the field itself and no hook runs.
			if(TextUtils.isEmpty(queryText)) {
				
				mMusicSearchInput.setError(getText(R.string.error_empty_text_input));
				
			} else {
				
				onHandleSearchRequest(queryText, getCurrentProvider());
				
			}
			
		} else if(v == mBack) {
			// Stops playback before finishing; onStop performs the same reset, so on this path it
			// runs twice.
			MusicInfoCenter.stopPlayerAndReset();
			finish();
		} else if(v == mMusicChooseProviderButton) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(OnlineMusicActivity.this);
			builder.setTitle(R.string.app_name_music);
			// The order of these three labels fixes the indices 0, 1 and 2 that the listener below
			// maps to provider keys.
			builder.setItems(
				new CharSequence[]{
					getResources().getText(R.string.music_provider_google),
					getResources().getText(R.string.music_provider_baidu),
					getResources().getText(R.string.music_provider_sogou),
				},
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int item) {
						
						boolean providerChanged = false;
						// Captured before setCurrentProvider overwrites the field, so
						// onProviderChanged can receive both the old and the new key.
						String oldProvider = mCurrentProvider;
						
						switch (item) {
						case 0:
							providerChanged = setCurrentProvider("google");
							break;
							
						case 1:
							providerChanged = setCurrentProvider("baidu");
							break;
							
						case 2:
							providerChanged = setCurrentProvider("sogou");
							break;

						// Any other index only logs and returns, leaving the dialog open.
						default:
							Log.e(LOG_TAG, "Unknown item selected");
							return;
						}
						
						dialog.dismiss();
						
						// Choosing the provider already in use leaves providerChanged false, so
						// the subclass is not asked to reload.
						if(providerChanged) {
							onProviderChanged(oldProvider, mCurrentProvider);
						}
					}
				});
			// This second setTitle replaces the title set on the builder earlier, so the prompt
			// string is the one shown.
			builder.setTitle(R.string.music_provider_prompt);
			builder.setCancelable(true);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Playback does not outlive the visible screen; leaving by home or by opening another
		// activity also stops it.
		MusicInfoCenter.stopPlayerAndReset();
	}

	/**
	 * Receives only non-empty text, together with the provider current at click time.
	 */
	protected abstract void onHandleSearchRequest(String queryText, String provider);
	/**
	 * Called only after a real change, with the key held before the change and the new one.
	 */
	protected abstract void onProviderChanged(String oldProvider, String newProvider);
	/**
	 * Reload hook; this class never calls it, so subclasses decide when it runs.
	 */
	protected abstract void refresh();
	
	protected String getCurrentProvider() {
		return mCurrentProvider;
	}
	
	protected void updateSearchText(String text) {
		mMusicSearchInput.setText(text);
	}
	
	/**
	 * Returns true only when the key differs, ignoring case, from the current one; in that case it
	 * stores the key and sets the matching icon. Example: if the current key is the default and
	 * the argument is empty, the argument becomes that default, compares equal, and false is
	 * returned with nothing changed.
	 */
	private boolean setCurrentProvider(String provider) {
		if(TextUtils.isEmpty(provider)) {
			provider = "baidu";
		}
		
		boolean result = false;
		
		if(!provider.equalsIgnoreCase(mCurrentProvider)) {
			
			result = true;
			mCurrentProvider = provider;
			
	        if ("google".equals(provider)) {
	        	mMusicChooseProviderButton.setBackgroundResource(R.drawable.search_icon_google);
	        	
	        } else if ("baidu".equals(provider)) {
	        	mMusicChooseProviderButton.setBackgroundResource(R.drawable.search_icon_baidu);
	        	
	        } else if("sogou".equals(provider)) {
	        	mMusicChooseProviderButton.setBackgroundResource(R.drawable.search_icon_sogou);
	        	
	        } else {
	        	// Any key outside the three known ones fails here, including a value arriving
	        	// through the intent extra.
	        	throw new IllegalArgumentException("Unkonwn provider: " + provider);
	        }
		}
		
		return result;
	}
}
