/*
 * Builds and drives a browser title bar that switches between a URL display, a home-screen entry
 * area with separate URL and search fields, and an auto-complete input box, above a horizontally
 * scrolling tab strip. The activity feeds it through setUrl, the title and tab methods and loading
 * progress. setUrl and the on-screen buttons route through switchMode, which sets visibility,
 * keyboard and input type and stores mMode, the field every listener reads afterwards. Typed text
 * ends up as a search intent sent back to the activity, as a suggestion row's intent, or in
 * addShortcutForUrl, which writes a bookmark off the UI thread. Swipes on the top area ask the
 * activity to change screen mode, and hideUrlbar and showUrlbar keep mHideUrlBar in step for that
 * swipe logic.
 */
package cn.quararen.browser.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebIconDatabase;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.api_v8.BrowserInternal;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.controller.SearchEngineSelectionAdapter;
import cn.quararen.browser.controller.SuggestionAdapter;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.model.QuaraRenProtocolUrlMapper;
import cn.quararen.browser.model.ThumbnailStorageManager;
import cn.quararen.browser.util.LanguageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The mode constants are the values switchMode accepts and getMode returns; the suggestion adapter
 * reports its loading state through the two listener callbacks near the end.
 */
public class TitleView extends LinearLayout implements SuggestionAdapter.OnLoadingStatusChangeListener {
	public static final int HOME_SCREEN_MODE = 0;
	public static final int HOME_SCREEN_INPUT_MODE = 1;
	public static final int HOME_SCREEN_SEARCH_MODE = 2;
	public static final int NAV_MODE = 3;
	public static final int NAV_INPUT_MODE = 4;
	public static final int HOME_SCREEN_ADD_SHORTCUT_URL_MODE = 5;
	
    private static final String LOGTAG = TitleView.class.getName();
    private final QuaraRenBrowserActivity mContext;
    private UrlTitleBarView mUrlView;
    private TabSelectView mTabSelectView;
    private LinearLayout mUrlLayout;
    private LinearLayout mGoButton;
    private Button mSelectUrlDoneButton;
    private ProgressBar mLoadingSuggestionProgressBar;
    private View mSearchView;
    private QuaraRenAutoCompleteTextView mUrlAutoCompleteTextView;
    /**
     * Default adapter of the text field, and the only adapter whose row clicks are acted on.
     */
    private SuggestionAdapter mAdapter;
    private SearchEngineSelectionAdapter mSearchEngineAdapter;
    private InputMethodManager inputMethodManager;//use for hide soft keyboard
	private LinearLayout twopartsLayout;//two parts layout
	private LinearLayout mSplitLayout;//空白分隔条
	private LinearLayout urlsearchLayout;//searchbox layout

    /**
     * Starts at -1, which matches none of the mode constants, so the click, item and text
     * listeners take no mode-specific branch until the first switchMode call.
     */
    private int mMode = -1;
	/**
	 * Read by the downward swipe handler to choose between screen modes 10 and 8 when the tab bar
	 * is always shown.
	 */
	private boolean mHideUrlBar = false;//默认显示的是urlbar
	private HorizontalScrollView mTabSelectLayout;
	private float downYValue;//记录用户点下屏幕时的y轴坐标值
	private long downTime;//记录用户点下屏幕的时间

    public TitleView(final QuaraRenBrowserActivity context) {
        super(context);
		mContext = context;
		
        mUrlView = new UrlTitleBarView(context);
        mTabSelectView = new TabSelectView(context);
        LayoutInflater factory = LayoutInflater.from(context);
        factory.inflate(R.layout.titleview, this);
        mUrlLayout = (LinearLayout)findViewById(R.id.UrlTitleBarLinearLayout);
        // Inflated without a parent so it can be appended after mUrlView inside mUrlLayout; each
        // switchMode case then makes exactly one of the two visible.
        mSearchView = factory.inflate(R.layout.url_search_view, null);
        mUrlLayout.addView(mUrlView);
        mUrlLayout.addView(mSearchView);
        
        //Tab设置ImageView手指滑动事件
        RelativeLayout layoutTabSelect = (RelativeLayout)findViewById(R.id.RelativeLayoutTop);
        // Vertical swipes on the top area ask the activity to change screen mode; ACTION_DOWN
        // records the start point and ACTION_UP compares the release point against it.
        layoutTabSelect.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN://手指放到屏幕上
					//记录下屏幕上的y轴坐标以及按下屏幕的时间
					downYValue = event.getY();
					downTime = event.getEventTime();
					
					break;
				case MotionEvent.ACTION_UP://手指离开屏幕
					float upYValue = event.getY();
					long upTime = event.getEventTime();
					
					float distanceY = Math.abs(downYValue - upYValue);
					long distanceTime = upTime - downTime;
					
					
					// A swipe counts only past 30 pixels of vertical travel. Example: a press at
					// y=50 released at y=10 gives distanceY 40 with the finger moving up, so the
					// activity gets mode 10 if its status bar is shown, otherwise mode 1.
					if((downYValue > upYValue) && distanceY > 30) {//代表手指向上滑动
						if(((QuaraRenBrowserActivity)mContext).isShowStatusBar()) {
							((QuaraRenBrowserActivity)mContext).switchScreenMode(10, false);
						} else {
							((QuaraRenBrowserActivity)mContext).switchScreenMode(1, false);
						}
					}
					// With the always-show-tab-bar setting on, a downward swipe depends on
					// mHideUrlBar: mode 10 when the URL bar is already hidden, 8 otherwise. With
					// the setting off, the next check sends 8 every time.
					if(downYValue < upYValue && distanceY>30 && BrowserSettings.getInstance().getAlwaysShowTabBar()) {//代表手指向下滑动
						//选择了始终显示TabBar时，手指向下滑动只切换Urlbar
						if(mHideUrlBar) {
							((QuaraRenBrowserActivity)mContext).switchScreenMode(10, false);
						} else {
							((QuaraRenBrowserActivity)mContext).switchScreenMode(8, false);
						}
						
					}
					if(downYValue < upYValue && distanceY>30 && !BrowserSettings.getInstance().getAlwaysShowTabBar()) {
						((QuaraRenBrowserActivity)mContext).switchScreenMode(8, false);
					}
					break;
				}
				
				// Returning false leaves the event to the view's own touch handling.
				return false;
			}
		});
        mTabSelectLayout = (HorizontalScrollView)findViewById(R.id.TabScrollView);
        mTabSelectLayout.addView(mTabSelectView);
        //滑动时更新向左向右箭头的图片
        mTabSelectLayout.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				// The listener runs before the scroll view handles the event, so the arrows
				// reflect the scroll offset as it stood when that event arrived.
				checkArrows();
				return false;
			}
		});
        //添加一个空白分隔条
        mSplitLayout = (LinearLayout)findViewById(R.id.LinearLayoutSplitBar);
        // hideUrlbar shows this spacer in place of the URL area, and showUrlbar hides it again.
        mSplitLayout.setVisibility(View.GONE);//默认隐藏此空白分隔条
        
        //use for hide soft keyboard
		inputMethodManager = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		//two parts layout
		twopartsLayout = (LinearLayout) mSearchView.findViewById(R.id.LinearLayout_two_parts);
		urlsearchLayout = (LinearLayout)mSearchView.findViewById(R.id.LinearLayout_url_search);
        // Tapping the URL entry opens the matching input mode: the home screen goes to
        // HOME_SCREEN_INPUT_MODE and navigation goes to NAV_INPUT_MODE. Any other mode is left
        // unchanged.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                if (mMode == HOME_SCREEN_MODE) {
                	switchMode(HOME_SCREEN_INPUT_MODE);
                }
                if (mMode == NAV_MODE) {
                	switchMode(NAV_INPUT_MODE);
                }
            }
        };
        mSearchView.findViewById(R.id.LinearLayoutUrl).setOnClickListener(listener);
        // The search entry always opens HOME_SCREEN_SEARCH_MODE, whatever the current mode.
        listener = new View.OnClickListener() {
            public void onClick(View v) {
            	switchMode(HOME_SCREEN_SEARCH_MODE);
            }
        };
        mSearchView.findViewById(R.id.LinearLayoutSearch).setOnClickListener(listener);
        	// Go button. With empty text it acts as cancel and falls back from an input mode to
        	// HOME_SCREEN_MODE or NAV_MODE; in NAV_MODE itself nothing happens. With text it sends
        	// an android.intent.action.SEARCH intent to the activity, using the raw typed text as
        	// data, then closes the keyboard.
        	listener = new View.OnClickListener() {
	            public void onClick(View v) {
	            	if(TextUtils.isEmpty(mUrlAutoCompleteTextView.getText())) {
		            	if(mMode == HOME_SCREEN_INPUT_MODE || mMode == HOME_SCREEN_SEARCH_MODE || mMode == HOME_SCREEN_ADD_SHORTCUT_URL_MODE) {
		            		switchMode(HOME_SCREEN_MODE);
		            	}
		            	if(mMode == NAV_INPUT_MODE) {
		            		switchMode(NAV_MODE);
		            	}
	            	} else {
		            	Intent intent = new Intent(mContext, QuaraRenBrowserActivity.class);
		            	intent.setAction("android.intent.action.SEARCH");
		            	intent.setData(Uri.parse(mUrlAutoCompleteTextView.getText().toString()));
		            	mContext.startActivity(intent);
	
		            	//use for auto hide soft input method
		            	inputMethodManager.hideSoftInputFromWindow(mUrlAutoCompleteTextView.getWindowToken(), 0);
	            	}
	            }
	        };	
	        mGoButton = (LinearLayout)mSearchView.findViewById(R.id.browser_search_go);
	        
		    // Final so the TextWatcher below can relabel it. It shows Go, Search or Cancel text
		    // only outside the international version, which uses background icons with empty text
		    // instead.
		    final TextView textView = (TextView) mSearchView.findViewById(R.id.TextViewSearchGo);
	        if(!LanguageUtil.isInternationalVersion()) {
		        textView.setText(R.string.cancel);
	        	mGoButton.setBackgroundResource(R.drawable.browser_button_stop_background);
	        } else {
	        	textView.setText(null);
	        	mGoButton.setBackgroundResource(R.drawable.browser_urlbar_cancel);
	        }
	        
	        mGoButton.setOnClickListener(listener);
	        
			//choose URL-->"Add Shortcut"
            mSelectUrlDoneButton = (Button)mSearchView.findViewById(R.id.browser_select_url_done);
            // Uses the typed text as both URL and title, then returns to HOME_SCREEN_MODE even
            // when addShortcutForUrl has ignored an empty string.
            mSelectUrlDoneButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					//将选中的URL加入快捷方式
                    String urlString = mUrlAutoCompleteTextView.getText().toString();
                    addShortcutForUrl(urlString, urlString);
                    
                    switchMode(HOME_SCREEN_MODE);
				}
			});
            
			mLoadingSuggestionProgressBar = (ProgressBar) mSearchView.findViewById(R.id.search_src_suggestion_loading_progressbar);
			// Stays hidden until onStartLoadingNewSuggestion shows it.
			mLoadingSuggestionProgressBar.setVisibility(View.GONE);
			
            mUrlAutoCompleteTextView = (QuaraRenAutoCompleteTextView) mSearchView.findViewById(R.id.search_src_text);
            // set OnLoadingStatusChangeListener for Show/Hide progressbar
            mAdapter = new SuggestionAdapter(context, this, this, mUrlAutoCompleteTextView);
            // Second adapter, which onTextChanged swaps in only while HOME_SCREEN_SEARCH_MODE has
            // an empty box.
            mSearchEngineAdapter = new SearchEngineSelectionAdapter(context);
            mUrlAutoCompleteTextView.setAdapter(mAdapter);
            
	        // AutoCompleteTextView treats a threshold at or below zero as 1, so suggestions are
	        // requested from the first typed character.
	        mUrlAutoCompleteTextView.setThreshold(0);
	        mUrlAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
	
				// Relabels the buttons after each edit. Empty text means Cancel; search mode with
				// text means Search; any other mode with text means Go, and the shortcut button
				// then shows its Done label. Example: typing "a" in NAV_INPUT_MODE outside the
				// international version sets the label to the go string.
				public void afterTextChanged(Editable s) {
					if(TextUtils.isEmpty(s)) {
						if(!LanguageUtil.isInternationalVersion()) {
							textView.setText(R.string.cancel);
							mSelectUrlDoneButton.setText(R.string.cancel);
				        	mGoButton.setBackgroundResource(R.drawable.browser_button_stop_background);
			        	} else {
			        		textView.setText(null);
			    			mSelectUrlDoneButton.setText(null);
				        	mGoButton.setBackgroundResource(R.drawable.browser_urlbar_cancel);
				        	mSelectUrlDoneButton.setBackgroundResource(R.drawable.browser_urlbar_cancel);
			        	}
					} else {
						if(getMode() == HOME_SCREEN_SEARCH_MODE) {
							if(!LanguageUtil.isInternationalVersion()) {
								textView.setText(R.string.search);
					        	mGoButton.setBackgroundResource(R.drawable.browser_button_stop_background);
					        } else {
					        	textView.setText(null);
					        	mGoButton.setBackgroundResource(R.drawable.browser_urlbar_search);
					        }
						} else {
							if(!LanguageUtil.isInternationalVersion()) {
								textView.setText(R.string.go);
					        	mGoButton.setBackgroundResource(R.drawable.browser_button_stop_background);
								mSelectUrlDoneButton.setText(R.string.browser_select_shortcut_url_done);
					        } else {
					        	textView.setText(null);
					        	mGoButton.setBackgroundResource(R.drawable.browser_urlbar_go);
								mSelectUrlDoneButton.setBackgroundResource(R.drawable.browser_urlbar_done);
					        }
						}
					}
				}
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
                    String key = "";
                    if (s != null) {
                        key = s.toString();
                    }
                    // Chooses the adapter from the mode and the text. Only HOME_SCREEN_SEARCH_MODE
                    // with an empty box gets the search-engine adapter; every other case gets the
                    // suggestion adapter. The identity checks avoid resetting an adapter that is
                    // already in place.
                    if (getMode() == HOME_SCREEN_SEARCH_MODE && TextUtils.isEmpty(key)) {
                        if (mUrlAutoCompleteTextView.getAdapter() != mSearchEngineAdapter) {
                            mUrlAutoCompleteTextView.setAdapter(mSearchEngineAdapter);
                        }
                    } else {
                        if (mUrlAutoCompleteTextView.getAdapter() != mAdapter) {
                            mUrlAutoCompleteTextView.setAdapter(mAdapter);
                        }
                    }
				}
	        });
	        //点击EditText,弹出下拉列表
	        mUrlAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The dropdown is opened and the text selected only while the popup is closed,
					// so a tap while it is open leaves the text and selection alone.
					if(! ((AutoCompleteTextView)v).isPopupShowing()) {//判断下拉列表有没有显示
						((AutoCompleteTextView)v).showDropDown();
						//全选
						((AutoCompleteTextView)v).selectAll();
					}
				}
			});
	        
	        
	        
            mUrlAutoCompleteTextView.setOnKeyListener(new OnKeyListener() {
    
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    // Enter on key-down is routed through the Go button so the keyboard key and
                    // the button behave the same, and that event is consumed. Other keys, and
                    // Enter's key-up, fall through.
                    if(event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_ENTER) {
                        mGoButton.performClick();
    					ret = true;
                    }
                    
                    return ret;
                }
            });
                
            mUrlAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(
                        AdapterView<?> parent, View view, int position, long id) {
                	// Rows from the search-engine adapter do nothing here.
                	if( mAdapter == mUrlAutoCompleteTextView.getAdapter()) {
	                	// In shortcut mode the row's URL and title become the shortcut. Otherwise
	                	// the URL display is restored, the keyboard is closed, and the activity is
	                	// started with the row title as user_query plus whatever data the adapter
	                	// fills in for that position.
	                	if (getMode() == HOME_SCREEN_ADD_SHORTCUT_URL_MODE) {
	                		addShortcutForUrl(mAdapter.getUrl(position), mAdapter.getTitle(position));
	                		switchMode(HOME_SCREEN_MODE);
	                	} else {
		            		mUrlView.setVisibility(View.VISIBLE);
		        			mSearchView.setVisibility(View.GONE);
		        			
		            
		            		//use for auto hide soft keyboard
		            		inputMethodManager.hideSoftInputFromWindow(mUrlAutoCompleteTextView.getWindowToken(),
		            				0);
		    	        	Intent intent = new Intent(mContext, QuaraRenBrowserActivity.class);
		                	intent.putExtra("user_query", mAdapter.getTitle(position));
		                	mAdapter.fillIntentDataForSelectedItem(intent, position);
		                	mContext.startActivity(intent);
	                	}
                	}
                }
            });
    }
    public void setUrlTitle(String title) {
        // about:blank is skipped so a blank page never replaces the shown title; setTitle applies
        // the same rule to tab titles.
        if ("about:blank".equals(title))
            return ;
        mUrlView.setUrlTitle(title);
    }

    public void setLock(Drawable d) {
        mUrlView.setLock(d);    
    }

    /**
     * Sets the shown URL and picks the mode. URLs with a mapping in QuaraRenProtocolUrlMapper (real
     * or QuaraRen form) show the home screen, and others show navigation. about:blank is ignored
     * entirely.
     */
    public void setUrl(String url) {
        if ("about:blank".equals(url)) {
            return ;
        }
		if (getMode() == NAV_INPUT_MODE) {
			mUrlAutoCompleteTextView.setText(url);
		}
    	mUrlView.setUrl(url);
        
        String mappedUrl = QuaraRenProtocolUrlMapper.getMappedRealUrl(url);
        String mappedUrl_1 = QuaraRenProtocolUrlMapper.getMappedQuaraRenUrl(url);
        // A null or empty result from both lookups means navigation. Example: a URL with no
        // mapping in either direction yields two empty values and NAV_MODE.
        if (TextUtils.isEmpty(mappedUrl) && TextUtils.isEmpty(mappedUrl_1)) {
        	switchMode(TitleView.NAV_MODE);
        } else {
        	switchMode(TitleView.HOME_SCREEN_MODE);
        }
    }

    public void addTabTitle(int now, boolean press) {
    	mTabSelectView.addTabTitle(now, press);
        // Adding a tab widens the strip, so the arrow images are rechecked.
        checkArrows();
    }

    public void setOnClickListener(int now, int position, View.OnClickListener lsn) {
        mTabSelectView.setOnClickListener(now, position, lsn);
    }

    public void removeTabTitle(int position) {
        mTabSelectView.removeTabTitle(position);
    }

    public void switchToTab(int position) {
        mTabSelectView.switchToTab(position);
        // The selection change is followed by an arrow recheck against the strip's current scroll
        // offset.
        checkArrows();
    }

    public void setTitle(int position, String title) {
        if ("about:blank".equals(title))
            return ;
        mTabSelectView.setTitle(position, title);
    }

    public void setLoadingProgress(int newProgress, QuaraRenWebView quaraRenWebView) {
        mUrlView.setLoadingProgress(newProgress, quaraRenWebView);
    }

	//mode
	//0 init
	//1 input
	//2 search
	//3 display
	public void switchMode(final int mode) {
    	// The search engine list is hidden first, so only HOME_SCREEN_SEARCH_MODE shows it again.
    	// A value matching no case still runs the tail below, which stores it in mMode and clears
    	// the text.
    	mSearchView.findViewById(R.id.search_engine_selection).setVisibility(View.GONE);
    	switch (mode) {
    		case HOME_SCREEN_MODE:
    		{
    			// Home screen: the two-part layout with separate URL and search entries, and the
    			// keyboard closed.
    			mUrlView.setVisibility(View.GONE);
    			mSearchView.setVisibility(View.VISIBLE);
				twopartsLayout.setVisibility(View.VISIBLE);
				urlsearchLayout.setVisibility(View.GONE);
    			mGoButton.setVisibility(View.VISIBLE);
    			mSelectUrlDoneButton.setVisibility(View.GONE);
    			//use for auto hide soft keyboard
	    		inputMethodManager.hideSoftInputFromWindow(mUrlAutoCompleteTextView.getWindowToken(),
		    			0);
    			break;
    		}
    		case HOME_SCREEN_INPUT_MODE:
    		{
    			mUrlView.setVisibility(View.GONE);
    			mSearchView.setVisibility(View.VISIBLE);
    			
		    	((QuaraRenAutoCompleteTextView) mSearchView.findViewById(R.id.search_src_text)).setImeOptions(EditorInfo.IME_ACTION_GO);
		    	((QuaraRenAutoCompleteTextView) mSearchView.findViewById(R.id.search_src_text)).setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		        twopartsLayout.setVisibility(View.GONE);
		       	urlsearchLayout.setVisibility(View.VISIBLE);
    			mUrlAutoCompleteTextView.requestFocus();
    		    inputMethodManager.showSoftInput(mUrlAutoCompleteTextView, 0);
    			mGoButton.setVisibility(View.VISIBLE);

        		mSelectUrlDoneButton.setVisibility(View.GONE);
        		break;
    		}
    		case HOME_SCREEN_SEARCH_MODE:
    		{
    			mUrlView.setVisibility(View.GONE);
    			mSearchView.setVisibility(View.VISIBLE);
    			
		    	((QuaraRenAutoCompleteTextView) mSearchView.findViewById(R.id.search_src_text)).setImeOptions(EditorInfo.IME_NULL);
		    	((QuaraRenAutoCompleteTextView) mSearchView.findViewById(R.id.search_src_text)).setRawInputType(InputType.TYPE_CLASS_TEXT);
		        twopartsLayout.setVisibility(View.GONE);
		        urlsearchLayout.setVisibility(View.VISIBLE);
    			
    			mUrlAutoCompleteTextView.requestFocus();
    			inputMethodManager.showSoftInput(mUrlAutoCompleteTextView, 0);
    			mGoButton.setVisibility(View.VISIBLE);
    			mSelectUrlDoneButton.setVisibility(View.GONE);
    			
    			//设置搜索引擎,此处仅显示用，并没有真正设定useiable的搜索引擎
    			LinearLayout searchSelection=(LinearLayout)mSearchView.findViewById(R.id.search_engine_selection);
    			searchSelection.setVisibility(View.VISIBLE);
    			
    	    	// 1.为SimpleAdapter准备的数据：一定要是ArrayList<HashMap<String,?>>类型
    			    String[] itemElements={"logo","title","icon"};
    	    	// The list and its click listener are rebuilt on every entry into this mode, so
    	    	// both rows start with the radio-off image each time.
    	    	ArrayList<HashMap<String, Object>> listItems=new ArrayList<HashMap<String,Object>>();
    	    	HashMap<String, Object> map=new HashMap<String, Object>();
    			Resources res = getResources();
    	    	map.put(itemElements[0], R.drawable.icon_baidu);
    	    	map.put(itemElements[1], res.getString(R.string.search_engine_baidu));
    	    	map.put(itemElements[2],R.drawable.btn_radio_off); 
    	    	listItems.add(new HashMap<String, Object>(map));//利用HashMap<String, Object> map创建不同的对象，只有这样，生成的ListView每一项才会互不影响
    	    	map.put(itemElements[0], R.drawable.icon_google);
    	    	map.put(itemElements[1], res.getString(R.string.search_engine_google));
    	    	map.put(itemElements[2],R.drawable.btn_radio_off); 
    	    	listItems.add(new HashMap<String, Object>(map));

    			//2.SimpleAdapter参数说明
    	    	// 第一个参数mSearchView.getContext() ： 表示访问整个android应用程序接口
    	    	// 第二个参数listItem: 表示为动态数组
    	    	// 第三个参数 R.layout.search_engine_select_item ： 表示ListItem的XML实现文件
    	    	// 第四个参数new String[]{"logo","title","icon"} ： 动态数组与ListItem对应的子项
    	    	// 第五个参数new int[]{R.id.website_icon,R.id.website_name,R.id.spinner_icon}：ListItem的XML文件里面的一个ImageView,两个TextView ID
    	    	final SimpleAdapter adapter=new SimpleAdapter( mSearchView.getContext(),listItems,R.layout.search_engine_select_item,itemElements,new int[] { R.id.website_icon,R.id.website_name,R.id.spinner_icon});
    		    // 3.ListView实例化
    	    	ListView listviewSearchEngine=(ListView)searchSelection.findViewById(R.id.listviewSearchEngine);
    	    	// 4.为ListView绑定适配器
    	    	listviewSearchEngine.setAdapter(adapter);		
    	    	//5.单选模式
    	    	listviewSearchEngine.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        		listviewSearchEngine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
        			public void onItemClick(AdapterView<?> parent, View data, int position,
        					long id) {
        				// SimpleAdapter returns the position as the item id, so p equals position.
        				// The clicked row's map gets the radio-on image and the loop sets every
        				// other row to off, leaving one marked row in the backing list.
        				int p = (int) adapter.getItemId(position);
        				HashMap<String, Object> mp = (HashMap<String, Object>)listItems.get(p);
        				mp.put(itemElements[2], R.drawable.btn_radio_on);

        				for( int i = 0; i < adapter.getCount(); ++i ) {
        					if ( i != p) {
        						HashMap<String, Object> mp2 = (HashMap<String, Object>)listItems.get(i);
        						mp2.put(itemElements[2], R.drawable.btn_radio_off);
        					}
        				}
        			}
        			
        		});
        		
		    	break;
    		}
    		case NAV_MODE:
    		{
    			// Navigation: the URL display is back in view, the search area is hidden and the
    			// keyboard is closed.
    			mUrlView.setVisibility(View.VISIBLE);
    			mSearchView.setVisibility(View.GONE);
    			mGoButton.setVisibility(View.VISIBLE);
    			mSelectUrlDoneButton.setVisibility(View.GONE);
    			//use for auto hide soft keyboard
				inputMethodManager.hideSoftInputFromWindow(mUrlAutoCompleteTextView.getWindowToken(),
						0);
    			break;
    		}
    		case NAV_INPUT_MODE:
    		{
    			mUrlView.setVisibility(View.GONE);
    			mSearchView.setVisibility(View.VISIBLE);
    			mUrlAutoCompleteTextView.setImeOptions(EditorInfo.IME_ACTION_GO);
		    	mUrlAutoCompleteTextView.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		        twopartsLayout.setVisibility(View.GONE);
		        urlsearchLayout.setVisibility(View.VISIBLE);
    			
        		// With select-all on focus, the current URL filled in below can be replaced by
        		// typing straight away.
        		mUrlAutoCompleteTextView.setSelectAllOnFocus(true);
    			mUrlAutoCompleteTextView.requestFocus();
    			inputMethodManager.showSoftInput(mUrlAutoCompleteTextView, 0);
    			mGoButton.setVisibility(View.VISIBLE);
    			mSelectUrlDoneButton.setVisibility(View.GONE);
    			break;
    		}
    		case HOME_SCREEN_ADD_SHORTCUT_URL_MODE:
    		{
    			mUrlView.setVisibility(View.GONE);
    			mSearchView.setVisibility(View.VISIBLE);
    			twopartsLayout.setVisibility(View.GONE);
		       	urlsearchLayout.setVisibility(View.VISIBLE);

    			mUrlAutoCompleteTextView.requestFocus();
    			inputMethodManager.showSoftInput(mUrlAutoCompleteTextView, 0);
    			// The Go button is swapped for the Done button, whose click adds the typed text as
    			// a shortcut.
    			mGoButton.setVisibility(View.GONE);
    			mSelectUrlDoneButton.setVisibility(View.VISIBLE);
    			break;
    		}
    	}
   	// mMode is stored before the text reset so the TextWatcher callbacks fired by setText see the
   	// new mode and pick the labels and adapter for it.
   	mMode = mode;
   	mUrlAutoCompleteTextView.setText(null);
   	if (mMode == NAV_INPUT_MODE) {
   		// NAV_INPUT_MODE refills the box with the current tab's loaded URL and selects it; every
   		// other mode leaves the box empty.
   		mUrlAutoCompleteTextView.setText(mContext.getTabController().getCurrentTab().getLoadedUrl());
   		mUrlAutoCompleteTextView.selectAll();
   	} else {
   		mUrlAutoCompleteTextView.setText("");
   	}
   	// After the text reset, the suggestion adapter's observers are told first that the old data is
   	// invalid, then that it changed.
   	mAdapter.notifyDataSetInvalidated();
   	mAdapter.notifyDataSetChanged();
    	 	}

    public final int getMode() {
        return mMode;
    }
    
    
    
	/**
	 * Adds a shortcut bookmark. An existing history row whose column 4 is 1 is reused and only
	 * moved to the shortcut folder; in every other case a new bookmark is inserted first. Empty
	 * input does nothing. The database write runs on a background thread and the UI refresh on the
	 * main thread.
	 */
	private void addShortcutForUrl(String urlString, String urlTitle) {
        if (TextUtils.isEmpty(urlString)) {
            return;
        }
        // The stored URL is the normalised form of the input, while the lookup below matches the
        // text exactly as given.
        final String urlStringFinal = QuaraRenBrowserActivity.fixUserTypedUrl(urlString);
        if (TextUtils.isEmpty(urlTitle)) {
        	urlTitle = mContext.getText(R.string.webpage_notitle).toString();
        }
        long bookmarkId = -1;
        final String urlTitleFinal = urlTitle;
        boolean hasIcon = true;
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(
        		BrowserHistoryDataProvider.HISTORY_URI,
        		BrowserInternal.HISTORY_PROJECTION,
        		"url = ?",
        		new String[] {urlString},
        		null);
        try {
        	// Only the first matching row is checked. Example: a row with column 4 equal to 1 in
        	// another folder leaves hasIcon false and records its id, so the task only moves it.
        	// The same row already in the shortcut folder shows a toast and returns, with finally
        	// still closing the cursor.
        	if (cursor.moveToFirst() && (cursor.getInt(4) == 1)) {
        		hasIcon = false;//与查询顺序及字段相关
        		int currentFolderId = cursor.getInt(13);
        		int desFolderId = BrowserHistoryDataProvider.getOneClickSystemFolderId(contentResolver);
        		if (desFolderId != currentFolderId) {
        			//exist in the other folder, should move to shortcut folder
        			bookmarkId = cursor.getLong(0);
        		} else {
        			Toast.makeText(mContext, R.string.bookmark_shortcut_already_exists,
        					Toast.LENGTH_SHORT).show();
        			return;
        		}
        	}
        } finally {
        	cursor.close();
        }
        // Values reach the task only through these final copies; a bookmark id of -1 or hasIcon
        // true means a new bookmark is inserted.
        final boolean hasIconFinal = hasIcon;
        final long bookmarkIdFinal = bookmarkId;
        AsyncTask<Long, Void, Boolean> task = new AsyncTask<Long, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Long... arg0) {
				boolean result = true;
	        	long bookmarkId = bookmarkIdFinal;
	        	if (hasIconFinal || bookmarkId < 0) {
	        		Log.v(LOGTAG, String.format("Add shortcut url '%s' using title '%s'", urlStringFinal, urlTitleFinal));
	                long now = (new Date()).getTime();
	                bookmarkId = Bookmarks.addBookmark(mContext, mContext.getContentResolver(),
	                		urlStringFinal, urlTitleFinal, -1, null, null, 0, 0, now,
	                		false, 0, false);
	        	}
                // Any id at or above zero, whether newly inserted or reused, is moved to the
                // shortcut folder. A negative id means the insert failed, and the result is false.
                if (bookmarkId >= 0) {
                	Log.v(LOGTAG, String.format("Move shortcut url '%s' (title '%s') to shortcut folder", urlStringFinal, urlTitleFinal));
                	Bookmarks.updateFolderIdById(mContext, bookmarkId, mContext.getContentResolver(),
                			BrowserHistoryDataProvider.getOneClickSystemFolderId(mContext.getContentResolver()));//move to shortcut folder
                	//success
                	result = true;
                } else {
                    Log.v(LOGTAG, String.format("Failed to add shortcut url '%s' (title '%s')", urlStringFinal, urlTitleFinal));
                	//fail
                	result = false;
                }
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Runs on the UI thread. On success it keeps the favicon only for newly inserted
				// bookmarks, resyncs thumbnail storage, refreshes the activity's thumbnails and
				// shows a confirmation. A failure shows nothing.
				if (result) {
					if (hasIconFinal) {
					    WebIconDatabase.getInstance().retainIconForPageUrl(urlStringFinal);//save favicon
					}
	                ThumbnailStorageManager.syncThumbnailStorage(mContext.getApplicationContext(), false);
			        mContext.refreshThumbnailData();//refresh the thumbnail bitmaps and folder thumbnails
			        Toast.makeText(mContext, R.string.added_to_bookmarks,
			        		Toast.LENGTH_SHORT).show();
				}
			}
        	
        };
        task.execute(bookmarkId);
	}

	//implement OnLoadingStatusChangeListener for Show/Hide progressbar
	public void onFinishLoadingNewSuggestion() {
		// The progress bar changes only in NAV_INPUT_MODE and HOME_SCREEN_SEARCH_MODE, so it never
		// appears in HOME_SCREEN_INPUT_MODE. runOnUiThread lets the adapter call this from any
		// thread.
		if(getMode() == NAV_INPUT_MODE || getMode() == HOME_SCREEN_SEARCH_MODE) {
			mContext.runOnUiThread(new Runnable() {
	    		
	    		public void run() {
	    			mLoadingSuggestionProgressBar.setVisibility(View.GONE);
	    		}
	    		
	    	});
		}
	}

	public void onStartLoadingNewSuggestion() {
		// Shows the bar under the same two-mode rule as onFinishLoadingNewSuggestion, also through
		// runOnUiThread.
		if(getMode() == NAV_INPUT_MODE || getMode() == HOME_SCREEN_SEARCH_MODE) {
			mContext.runOnUiThread(new Runnable() {
	    		
	    		public void run() {
	    			mLoadingSuggestionProgressBar.setVisibility(View.VISIBLE);
	    		}
	    		
	    	});
		}
	}
		
	public void hideUrlbar() {
		// Swaps the URL area for the spacer and records the state the downward swipe handler
		// reads; showUrlbar reverses all three steps.
		mUrlLayout.setVisibility(View.GONE);
		mSplitLayout.setVisibility(View.VISIBLE);
		mHideUrlBar = true;
	}
	
	public void showUrlbar() {
		mUrlLayout.setVisibility(View.VISIBLE);
		mSplitLayout.setVisibility(View.GONE);
		mHideUrlBar = false;
	}
	
	public boolean isHideUrlBar() {
		return mHideUrlBar;
	}
	
	//思路:判断HorizontalScrollView的滚动条滚动的距离
	//mTabSelectLayout.getScrollX() > 0--->说明有向左滚动的距离
	//mTabSelectLayout.getScrollX() + mTabSelectLayout.getWidth() < mTabSelectView.getWidth()
	//说明有向右滚动的距离
	//根据是否还能滚动切换左右箭头的图片
	private void checkArrows() {
		//获取左箭头
		ImageView leftIconImageView = (ImageView)findViewById(R.id.ImageViewLeftIcon);
		//获取右箭头
		ImageView rightIconImageView = (ImageView)findViewById(R.id.ImageViewRightIcon);
		
		// Example: scrollX 0 in a 300-pixel-wide scroll view over a 500-pixel tab strip gives the
		// _2 left image, since nothing lies to the left.
		if(mTabSelectLayout.getScrollX() > 0) {//说明有向左滚动的距离
			leftIconImageView.setImageResource(R.drawable.index_top_icon_left);
		} else {
			leftIconImageView.setImageResource(R.drawable.index_top_icon_left_2);
		}
		// Continuing the example, 0 + 300 < 500 gives the plain right image. At scrollX 200 the
		// sum equals 500, so the right image switches to _2.
		if((mTabSelectLayout.getScrollX() + mTabSelectLayout.getWidth()) < mTabSelectView.getWidth()) {
			rightIconImageView.setImageResource(R.drawable.index_top_icon_right);
		} else {
			rightIconImageView.setImageResource(R.drawable.index_top_icon_right_2);
		}
	}
}
