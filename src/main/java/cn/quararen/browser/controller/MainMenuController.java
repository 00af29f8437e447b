/*
 * Builds and drives a two-page overlay menu for the browser activity, with items chosen by the id
 * list given to the constructor. onMenuKeyDown inflates the MenuView once, adds it to the window
 * manager as its own full-screen window, fills the first page and toggles its visibility. The
 * first page ends with a More item and the second with a Back item, which clear the slots and
 * refill them with the other page; initMenuItems maps each id to an initializer that binds icon,
 * text and click listener at that slot. Most listeners report usage, act through the callback or
 * start an activity, then hide the menu, and hide() closes the brightness panel or menu in
 * response to back.
 */
package cn.quararen.browser.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.model.QuaraRenMonitoringData;
import cn.quararen.browser.ui.BookmarkCenter;
import cn.quararen.browser.ui.BrowserFeedBackActivity;
import cn.quararen.browser.ui.BrowserSettingActivity;
import cn.quararen.browser.ui.DownloadHomeTabActivity;
import cn.quararen.browser.ui.FindDialog;
import cn.quararen.browser.ui.MenuOperation;
import cn.quararen.browser.ui.MenuView;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.browser.util.ReflectUtil;

public class MainMenuController {

    /**
     * Slots per page: when the id list is longer than this, the first page shows one fewer real
     * item and uses the last slot for More.
     */
    private static final int ITEMCOUNT_PER_PAGE = 8;
    /**
     * ITEM_MORE and ITEM_BACK are not in ALL_ITEMS; only the paging code inserts them as the last
     * slot of a page.
     */
    private static final int ITEM_MORE = 7;
    public static final int ITEM_FAVORITE = 0;
    public static final int ITEM_HOMEPAGE = 1;
    public static final int ITEM_SHARE = 2;
    public static final int ITEM_BRIGHTNESS_ADJUST = 3;
    public static final int ITEM_DOWNLOAD = 4;
    public static final int ITEM_SETTING = 5;
    public static final int ITEM_EXIT = 6;
    public static final int ITEM_SELECT_TEXT = 8;
    public static final int ITEM_SEARCH = 9;
    public static final int ITEM_LOCK_SCREEN = 10;
    public static final int ITEM_FEEDBACK = 11;
    public static final int ITEM_USERAGENT = 12;
    private static final int ITEM_BACK = 13;

    /**
     * Default order of the 12 items: with 8 slots the first page holds the first 7 plus More, and
     * the second holds the remaining 5 plus Back.
     */
    private static final int[] ALL_ITEMS = { ITEM_FAVORITE, ITEM_HOMEPAGE, ITEM_SHARE, ITEM_BRIGHTNESS_ADJUST,
            ITEM_DOWNLOAD, ITEM_SETTING, ITEM_EXIT, ITEM_SELECT_TEXT, ITEM_SEARCH, ITEM_LOCK_SCREEN, ITEM_FEEDBACK,
            ITEM_USERAGENT };

    /**
     * Supplies the page state (web view, URL, title, orientation lock) and the navigation actions
     * the menu items trigger.
     */
    public interface IMainMenuControllerCallback {
        QuaraRenWebViewCore getCurrentWebView();

        void lockOrientation();

        boolean isOrientationLocked();

        String getCurrentLoadedUrl();

        void startSelectingText();

        void goHomepage();

        String getCurrentTitle();
    }

    /**
     * Created on first use by getMenuView and kept for the controller's lifetime.
     */
    private MenuView mMenuView;
    /**
     * Brightness panel, created on first use by getBrightnessOperationView.
     */
    private MenuOperation mMenuOperation;
    /**
     * Created on the first search click and reused, pointed at whichever web view is current.
     */
    private FindDialog mFindDialog;
    private Activity mContext;
    /**
     * Only used to inflate the brightness panel; everything else uses mContext.
     */
    private Activity mRootActivity;
    private IMainMenuControllerCallback mCallback;
    private int mItemCountPerPage;
    /**
     * Ordered ids of the items to show, kept as the array passed in; their order sets each item's
     * page and slot.
     */
    private int[] mMenuItems;

    public MainMenuController(Activity context, Activity rootActivity, IMainMenuControllerCallback callback) {
        this(context, rootActivity, callback, ALL_ITEMS);
    }

    /**
     * The id list must be non-empty: with no ids the first page has size 0 and building it fails
     * on the negative copy length and index.
     */
    public MainMenuController(Activity context, Activity rootActivity, IMainMenuControllerCallback callback,
            int... itemIds) {
        mContext = context;
        mRootActivity = rootActivity;
        mCallback = callback;
        mMenuItems = itemIds;
        mItemCountPerPage = ITEMCOUNT_PER_PAGE;
    }

    /**
     * With isGoBack true, a visible brightness panel is closed alone and the menu stays open, so
     * one back press closes one layer; otherwise both are closed. The return value tells the
     * caller whether anything was hidden.
     */
    public boolean hide(boolean isGoBack) {
        boolean addressed = false;
        if (mMenuOperation != null && mMenuOperation.getVisibility() == View.VISIBLE) {
            mMenuOperation.setVisibility(View.GONE);
            addressed = true;
        }
        // Skips the menu only when this is a back press that already closed the panel.
        if ((!(isGoBack && addressed)) && mMenuView != null && mMenuView.getVisibility() == View.VISIBLE) {
            mMenuView.setVisibility(View.GONE);
            addressed = true;
        }
        return addressed;
    }

    /**
     * Closes the brightness panel, creates the menu if needed, resets it to the first page and
     * toggles it; it always returns true.
     */
    public boolean onMenuKeyDown() {
        if (mMenuOperation != null && mMenuOperation.getVisibility() == View.VISIBLE)
            mMenuOperation.setVisibility(View.GONE);
        if (mMenuView == null) {
            mMenuView = getMenuView();
        }
        // always start from the first page
        initMenuFirstPage();
        if (mMenuView.getVisibility() == View.GONE) {
            mMenuView.setVisibility(View.VISIBLE);
        } else {
            mMenuView.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Reads the exit-confirmation preference (true when unset); a dialog is shown only when it is
     * on and the activity is the browser activity, otherwise the activity finishes at once.
     */
    public static void showAlertDialogBeforeExiting(final Activity activity) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        boolean exitConfirm = p.getBoolean(BrowserSettings.Keys.PREF_EXIT_CONFIRMATION.name, true);
        if (exitConfirm && activity instanceof QuaraRenBrowserActivity) {
            View dialogView = LayoutInflater.from(activity).inflate(R.layout.exit_dialog, null);
            final CheckBox userChoiceCheckBox = (CheckBox) dialogView.findViewById(R.id.clear_cache_check_box);
            final CheckBox exitConfirmCheckBox = (CheckBox) dialogView.findViewById(R.id.exit_confirmation_check_box);
            boolean clearCache = p.getBoolean(BrowserSettings.Keys.PREF_AUTO_CLEAR_CACHE_EXIT.name, true);
            userChoiceCheckBox.setChecked(clearCache);
            // This box means "don't ask again", so it is the inverse of the stored flag; since the
            // dialog only appears when the flag is true, it starts unchecked.
            exitConfirmCheckBox.setChecked(!exitConfirm);
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
            ad.setCancelable(true).setTitle(R.string.app_name).setView(dialogView);
            ad.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saving stores both choices, inverting the second box back into the
                    // confirmation flag, then finishes the activity.
                    SharedPreferences.Editor ed = p.edit();
                    ed.putBoolean(BrowserSettings.Keys.PREF_AUTO_CLEAR_CACHE_EXIT.name, userChoiceCheckBox.isChecked());
                    ed.putBoolean(BrowserSettings.Keys.PREF_EXIT_CONFIRMATION.name, !exitConfirmCheckBox.isChecked());
                    // commit writes synchronously, so the preferences are stored before finish
                    // runs.
                    ed.commit();
                    activity.finish();
                }
            });
            // The negative button and a cancel only dismiss the dialog; nothing is saved and the
            // activity keeps running.
            ad.setNegativeButton(R.string.do_not_save, null);
            ad.create().show();
        } else {
            activity.finish();
        }
    }

    /**
     * Inflates the menu and adds it straight to the window manager as a full-screen translucent
     * application window anchored to the bottom. FLAG_NOT_FOCUSABLE keeps key focus on the
     * activity, so the menu key still reaches it while the menu is up.
     */
    private MenuView getMenuView() {
        if (mMenuView != null) {
            return mMenuView;
        } else {
            mMenuView = (MenuView) LayoutInflater.from(mContext).inflate(R.layout.browsermainmenu, null);
            WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            @SuppressWarnings("deprecation")
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                    android.view.ViewGroup.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.BOTTOM;
            // The view is added only here, once; later calls return the cached instance.
            manager.addView(mMenuView, params);
            return mMenuView;
        }
    }

    private void initMenuFirstPage() {
        // Example with 12 ids: size is 8, the first 7 ids are copied and slot 7 becomes More
        // because 8 differs from 12. With exactly 8 ids the eighth id fills the last slot and no
        // More appears; with 3 ids all 3 show.
        int size = Math.min(mItemCountPerPage, mMenuItems.length);
        int[] firstPageIds = new int[size];
        System.arraycopy(mMenuItems, 0, firstPageIds, 0, size - 1);
        firstPageIds[size - 1] = size == mMenuItems.length ? mMenuItems[size - 1] : ITEM_MORE;
        initMenuItems(firstPageIds);
    }

    private void initMenuSecondPage() {
        // Does nothing when the list fits on one page, which is also the only case where no More
        // item exists to reach here.
        if (mMenuItems.length > mItemCountPerPage) {
            // Remaining ids after the 7 shown on page one, plus one slot for Back: with 12 ids, 12
            // - 7 + 1 = 6, so ids from index 7 onward fill five slots and Back the sixth.
            int size = mMenuItems.length - (mItemCountPerPage - 1) + 1;
            int[] secondPageIds = new int[size];
            System.arraycopy(mMenuItems, mItemCountPerPage - 1, secondPageIds, 0, size - 1);
            secondPageIds[size - 1] = ITEM_BACK;
            initMenuItems(secondPageIds);
        }
    }

    /**
     * The slot index advances for every id, including unknown ones that hit the default case, so
     * an unknown id leaves its slot without icon, text or listener.
     */
    private void initMenuItems(int[] itemIds) {
        int index = 0;
        for (int itemId : itemIds) {
            switch (itemId) {
            case ITEM_FAVORITE:
                initFavoriteMenuItem(index);
                break;
            case ITEM_HOMEPAGE:
                initGoHomepageMenuItem(index);
                break;
            case ITEM_SHARE:
                initShareMenuItem(index);
                break;
            case ITEM_BRIGHTNESS_ADJUST:
                initBrightnessAdjustMenuItem(index);
                break;
            case ITEM_DOWNLOAD:
                initDownloadMenuItem(index);
                break;
            case ITEM_SETTING:
                initSettingMenuItem(index);
                break;
            case ITEM_EXIT:
                initExitMenuItem(index);
                break;
            case ITEM_MORE:
                initMoreMenuItem(index);
                break;
            case ITEM_SELECT_TEXT:
                initSelectTextMenuItem(index);
                break;
            case ITEM_SEARCH:
                initSearchMenuItem(index);
                break;
            case ITEM_LOCK_SCREEN:
                initLockScreenMenuItem(index);
                break;
            case ITEM_FEEDBACK:
                initFeedbackMenuItem(index);
                break;
            case ITEM_USERAGENT:
                initUserAgentMenuItem(index);
                break;
            case ITEM_BACK:
                initBackMenuItem(index);
                break;
            default:
                break;
            }
            index++;
        }
    }

    /**
     * Switches the auto full-screen mode on the browser activity, then starts text selection only
     * when a web view is present; the menu hides either way.
     */
    private void initSelectTextMenuItem(int index) {
        initMenuItem(index, R.drawable.menu_icon_wenben, R.string.menu_select_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUsage("menu_id_select_text");
                if (mContext instanceof QuaraRenBrowserActivity) {
                    ((QuaraRenBrowserActivity) mContext).switchAutoFullScreenMode();
                }
                if (mCallback.getCurrentWebView() != null) {
                    Toast.makeText(mContext, R.string.toast_select_text, Toast.LENGTH_SHORT).show();
                    mCallback.startSelectingText();
                }
                mMenuView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens the find dialog on the current web view and calls WebView's non-public
     * setFindIsUp(true) on it by reflection; with no web view only the menu hides.
     */
    private void initSearchMenuItem(int index) {
        initMenuItem(index, R.drawable.browser_menu_icon_search, R.string.menu_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUsage("menu_id_find");
                QuaraRenWebViewCore webview = mCallback.getCurrentWebView();
                if (webview != null) {
                    if (mFindDialog == null) {
                        mFindDialog = new FindDialog(mContext);
                    }
                    mFindDialog.setWebView(webview);
                    mFindDialog.show();
                    ReflectUtil.invokeMethod(ReflectUtil.LogFlag.LogError, WebView.class, "setFindIsUp",
                            new Class[] { boolean.class }, webview, true);
                }
                mMenuView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sets the slot's initial look from the current lock state; index is final so the listener can
     * refresh that same slot after toggling.
     */
    private void initLockScreenMenuItem(final int index) {
        setLockScreenMenuItemStatus(index);
        mMenuView.addItemClickListener(index, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUsage("menu_id_lock");
                mCallback.lockOrientation();
                // Re-reads the state after toggling: the item then offers the opposite action
                // while the toast names the new state, e.g. after locking the item reads unlock
                // and the toast reads lock.
                boolean lock = setLockScreenMenuItemStatus(index);
                String lockStatusText = mContext.getString(lock ? R.string.menu_lock : R.string.menu_unlock);
                Toast.makeText(mContext, lockStatusText, Toast.LENGTH_SHORT).show();
                mMenuView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the action available from the current state (unlock icon and text when locked) and
     * returns whether the orientation is locked.
     */
    private boolean setLockScreenMenuItemStatus(int index) {
        boolean isLocked = mCallback.isOrientationLocked();
        mMenuView.setItemIcon(index, isLocked ? R.drawable.browser_menu_icon_unlock : R.drawable.browser_menu_icon_lock);
        mMenuView.setItemText(index, mContext.getString(isLocked ? R.string.menu_unlock : R.string.menu_lock));
        return isLocked;
    }

    /**
     * Opens the feedback screen, passing the current URL as the "url" extra.
     */
    private void initFeedbackMenuItem(int index) {
        initMenuItem(index, R.drawable.menu_icon_fankui, R.string.menu_feedback, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUsage("menu_id_feedback");
                Intent intent_feedback = new Intent(mContext, BrowserFeedBackActivity.class);
                intent_feedback.putExtra("url", mCallback.getCurrentLoadedUrl());
                mContext.startActivity(intent_feedback);
                mMenuView.setVisibility(View.GONE);
            }
        });
    }

    private void initUserAgentMenuItem(int index) {
        initMenuItem(index, R.drawable.browser_menu_icon_ua, R.string.menu_ua, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUsage("menu_id_useragent");
                showUASelectDialog();
                mMenuView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Clears the second page's slots before rebuilding the first, so its items don't stay in
     * unused slots.
     */
    private void initBackMenuItem(int index) {
        initMenuItem(index, R.drawable.browser_menu_icon_back, R.string.menu_back, new View.OnClickListener() {
            public void onClick(View v) {
                reportUsage("menu_id_back");
                mMenuView.clearItems();
                initMenuFirstPage();
            }
        });
    }

    /**
     * Clears the first page's slots, then fills them with the second page; the menu stays open.
     */
    private void initMoreMenuItem(int index) {
        initMenuItem(index, R.drawable.browser_menu_icon_more, R.string.menu_more, new View.OnClickListener() {
            public void onClick(View v) {
                reportUsage("menu_id_more");
                mMenuView.clearItems();
                initMenuSecondPage();
            }
        });
    }

    /**
     * Hides the menu first so it doesn't remain over the exit dialog.
     */
    private void initExitMenuItem(int index) {
        initMenuItem(index, R.drawable.menu_icon_tuichu, R.string.menu_exit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUsage("menu_id_exit");
                mMenuView.setVisibility(View.GONE);
                showAlertDialogBeforeExiting(mContext);
            }
        });
    }

    /**
     * Passes the current URL as "currentPage" only when a web view exists.
     */
    private void initSettingMenuItem(int index) {
        initMenuItem(index, R.drawable.menu_icon_set, R.string.menu_setting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUsage("menu_id_settings");
                Intent settings = new Intent(mContext, BrowserSettingActivity.class);
                if (mCallback.getCurrentWebView() != null) {
                    settings.putExtra("currentPage", mCallback.getCurrentLoadedUrl());
                }
                mContext.startActivity(settings);
                mMenuView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Starts the download manager with FLAG_ACTIVITY_NEW_TASK.
     */
    private void initDownloadMenuItem(int index) {
        initMenuItem(index, R.drawable.menu_icon_download, R.string.menu_download, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUsage("menu_id_download_manager");
                Intent dm = new Intent(mContext, DownloadHomeTabActivity.class);
                dm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(dm);
                mMenuView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * onBrightnessClick hides the menu and shows the brightness panel in its place.
     */
    private void initBrightnessAdjustMenuItem(int index) {
        initMenuItem(index, R.drawable.menu_icon_yejian, R.string.menu_brightness_adjust, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUsage("menu_id_night_mode");
                onBrightnessClick();
            }
        });
    }

    private void initShareMenuItem(int index) {
        initMenuItem(index, R.drawable.browser_menu_icon_share, R.string.menu_share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUsage("menu_id_share");
                final String url = mCallback.getCurrentLoadedUrl();
                final String title = mCallback.getCurrentTitle();
                // Returns with the menu still open when there is no URL or title to share.
                if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
                    // Nothing is loaded, so no need to share.
                    return;
                }

                QuaraRenBrowserActivity.sharePage(mContext, title, url);
                mMenuView.setVisibility(View.GONE);
            }
        });
    }

    private void initGoHomepageMenuItem(int index) {
        initMenuItem(index, R.drawable.menu_icon_index, R.string.menu_homepage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUsage("menu_id_back_to_home");
                mCallback.goHomepage();
                mMenuView.setVisibility(View.GONE);
            }
        });
    }

    private void initFavoriteMenuItem(int index) {
        initMenuItem(index, R.drawable.menu_icon_shoucang, R.string.menu_fav, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUsage("menu_id_fav");
                Intent intent_fav = new Intent().setClass(mContext, BookmarkCenter.class);
                mContext.startActivity(intent_fav);
                mMenuView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Binds the listener, icon and label to the given slot; other item initializers route through
     * this, while the lock item sets its own look.
     */
    private void initMenuItem(int menuIndex, int resIcon, int resText, View.OnClickListener listener) {
        mMenuView.addItemClickListener(menuIndex, listener);
        mMenuView.setItemIcon(menuIndex, resIcon);
        mMenuView.setItemText(menuIndex, mContext.getResources().getString(resText));

    }

    /**
     * Sends a feature-usage record through the monitoring agent singleton without waiting for it.
     */
    private void reportUsage(String usage) {
        QuaraRenMonitoringAgent.getInstance(mContext).reportAsync(QuaraRenMonitoringData.createFeatureUsageRecord(usage));
    }

    /**
     * Builds a radio button per entry of the choice labels, with the button id equal to its index
     * so the checked id indexes the values array directly; both arrays must have the same length.
     */
    private void showUASelectDialog() {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        // "DEFAULT" is used when no user agent has been stored yet.
        String currentUA = p.getString(BrowserSettings.Keys.PREF_USER_AGENT.name, "DEFAULT");
        String[] strUAKeys = mContext.getResources().getStringArray(R.array.pref_user_agent_choices);
        final String[] strUAValues = mContext.getResources().getStringArray(R.array.pref_user_agent_choices_values);
        final RadioGroup agentGroup = (RadioGroup) LayoutInflater.from(mContext).inflate(R.layout.user_agent_select_dialog,
                null);

        for (int i = 0; i < strUAKeys.length; i++) {
            RadioButton btn = new RadioButton(mContext);
            btn.setId(i);
            btn.setText(strUAKeys[i]);
            agentGroup.addView(btn);
            // Pre-checks the button whose value matches the stored user agent.
            if (currentUA.equals(strUAValues[i])) {
                agentGroup.check(i);
            }
        }

        AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
        ad.setCancelable(true).setTitle(R.string.app_name).setView(agentGroup);
        ad.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor ed = p.edit();
                // getCheckedRadioButtonId() returns -1 when nothing is checked, for example when
                // the stored value matches no choice. Nothing is saved then.
                int checkedId = agentGroup.getCheckedRadioButtonId();
                if (checkedId < 0) {
                    return;
                }
                ed.putString(BrowserSettings.Keys.PREF_USER_AGENT.name, strUAValues[checkedId]);
                ed.commit();
                // After the commit, pushes the stored preferences into the BrowserSettings
                // singleton.
                BrowserSettings.getInstance().syncSharedPreferences(p);
            }
        });
        ad.create().show();
    }

    /**
     * Switches back to the previous screen mode on the browser activity, hides the menu, then
     * prepares and shows the brightness panel; hide() later closes it.
     */
    private void onBrightnessClick() {
        if (mContext instanceof QuaraRenBrowserActivity) {
            ((QuaraRenBrowserActivity) mContext).switchToPreviousScreenMode();
        }
        mMenuView.setVisibility(View.GONE);
        MenuOperation brightnessOperationView = getBrightnessOperationView();
        // onInit runs before each showing, not only when the panel is first inflated.
        brightnessOperationView.onInit();
        brightnessOperationView.setVisibility(View.VISIBLE);
    }

    private MenuOperation getBrightnessOperationView() {
        if (mMenuOperation == null) {
            // Inflated from the root activity on first use and cached for later clicks.
            mMenuOperation = (MenuOperation) LayoutInflater.from(mRootActivity).inflate(R.layout.menu_operation, null);
        }
        return mMenuOperation;
    }

}
