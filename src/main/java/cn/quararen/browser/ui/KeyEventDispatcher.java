/*
 * Routes browser key events to per-key handlers and reports whether each was consumed. Only the
 * volume keys have behaviour: depending on the volume button setting they scroll a
 * QuaraRenWebViewCore by a page or ask the listener to switch tabs, or are left to the system. The
 * space bar handler always declines, and the other listed keys fall through unhandled.
 */
package cn.quararen.browser.ui;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.controller.BrowserSettings.VolumeButtonSettingOption;
import cn.quararen.browser.controller.BrowserSettings.VolumeSettingEnableOption;

public class KeyEventDispatcher {

    /**
     * Returns false for every key without a handler, leaving it to the caller's normal processing.
     */
    public static boolean dispatchKeyEvent(KeyEvent event, Context context, View view, 
            QuaraRenWebViewListener callback){
        
        boolean handle = false;
        final int keyCode = event.getKeyCode();
        switch(keyCode){
            case KeyEvent.KEYCODE_HOME:
                break;
            case KeyEvent.KEYCODE_BACK:
                break;
            case KeyEvent.KEYCODE_CALL:
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                handle = onVolumeButtonPressed(event, context, view, callback);
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_SEARCH:
                break;
            case KeyEvent.KEYCODE_SPACE:
                handle = onSpacebarPressed(event, view);
                break;
        }
        return handle;
    }
    
    public static boolean onSpacebarPressed(KeyEvent event, View view){
        return false;
    }
    /**
     * Returns false, so the system changes the volume, when the setting is default or when music
     * is playing and the option allows the buttons only without music. Otherwise it consumes the
     * event and acts only on ACTION_DOWN. Example: in scroll mode, volume up on a web view calls
     * pageUp and volume down calls pageDown. It returns true even when the view is not a web view
     * or no listener is set.
     */
    public static boolean onVolumeButtonPressed(KeyEvent event, Context context, View view, 
            QuaraRenWebViewListener callback){
        VolumeButtonSettingOption mode = BrowserSettings.getInstance().getVolumeButtonMode();
        if(mode == VolumeButtonSettingOption.VOLUME_BUTTON_DEFAULT){
            return false;
        }
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        VolumeSettingEnableOption enableOption = BrowserSettings.getInstance().getVolumeButtonEnableOption();
        if(audioManager.isMusicActive() 
                && enableOption == VolumeSettingEnableOption.VOLUME_BUTTON_ENABLE_ONLY_NO_MUSIC){
            return false;
        }
        // Other actions, such as the release, are consumed without action, so one press triggers
        // one scroll or switch.
        if(event.getAction() != KeyEvent.ACTION_DOWN){
            return true;
        }
        if(mode == VolumeButtonSettingOption.VOLUME_BUTTON_SCROLL_PAGE){
            if(view instanceof QuaraRenWebViewCore){
                QuaraRenWebViewCore webview = (QuaraRenWebViewCore)view;
                if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP){
                    scrollPage(webview, true);
                } else {
                    scrollPage(webview, false);
                }
            }
        } else if(mode == VolumeButtonSettingOption.VOLUME_BUTTON_SWITCH_TAB){
           if(callback != null){
               // Volume down passes true and volume up passes false to switchTab.
               callback.switchTab(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN);
           }
        }
        return true;
    }
    
    private static void scrollPage(QuaraRenWebViewCore webview, boolean isUp){
        if(isUp){
            webview.pageUp(false);
        } else {
            webview.pageDown(false);
        }
    }
    
}
