/*
 * Base for the RSS screens: it attaches the shared main menu controller and routes the Back, Menu
 * and other keys through it, and it reapplies the day/night display setting on each resume. The
 * callback methods below return fixed values, because these screens supply no web view, URL or
 * title.
 */
package cn.quararen.browser.ui.rss;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.quararen.browser.controller.MainMenuController;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.browser.util.SystemSettingsUtil;

public class RSSBaseActivity extends Activity implements MainMenuController.IMainMenuControllerCallback {

  public static final String RSS_INTENT_CALLER = "rss.intent.caller";

  private MainMenuController mMenuController;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    int[] disables = { 0, 3, 4, 5, 11, 12 };
    Activity activity = getParent();
    // Inside a tab activity, getParent() is non-null and the parent is passed as the second
    // argument; a standalone screen passes itself. The controller is built before super.onCreate
    // runs.
    mMenuController = new MainMenuController(this, activity == null ? this : activity,
        this, disables);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    SystemSettingsUtil.applyDayOrNightModeSetting(this);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;

    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      // Back first closes an open menu. The default Back handling runs only when hide reports that
      // nothing was hidden.
      if (mMenuController.hide(true)) {
        handled = true;
        break;
      }
      handled = super.onKeyDown(keyCode, event);
      break;

    case KeyEvent.KEYCODE_MENU:
      handled = mMenuController.onMenuKeyDown();
      break;

    default:
      // Any other key closes the menu with false as the argument, then goes to the default key
      // handling.
      mMenuController.hide(false);
      handled = super.onKeyDown(keyCode, event);
      break;
    }
    return handled;
  }

  public QuaraRenWebViewCore getCurrentWebView() {
    return null;
  }

  public void lockOrientation() {
  }

  public String getCurrentLoadedUrl() {
    return null;
  }

  public String getCurrentTitle() {
    return null;
  }

  public void goHomepage() {
  }

  public boolean isOrientationLocked() {
    return false;
  }

  public void startSelectingText() {
  }
}
