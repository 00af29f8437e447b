/*
 * Shows a tips dialog built from an HTML asset whose name depends on the language, and records in
 * default shared preferences that it was shown. canShow compares the stored number with
 * ConstTipVesrion. showTipsDialogAsNeeded does not consult it. Instead it loads the asset through
 * loadTipHtmlFile, renders it into the TextView from getInfoView inside a non-cancelable
 * AlertDialog, shows the dialog and then stores ConstTipVesrion.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.util.LanguageUtil;
import cn.quararen.rssparser.util.Strings;

import java.io.IOException;
import java.io.InputStream;

public class TipsDialogBuilder {
    private static final String LOGTAG = "ui/TipsDialogBuilder";
    
    /**
     * Stored once the dialog has been shown. Because canShow uses <, raising this number makes
     * canShow true again for users who saw an older set of tips.
     */
    private static final int ConstTipVesrion = 1;
    
    public static boolean canShow(Context c)
    {
        SharedPreferences sp = PreferenceManager
        .getDefaultSharedPreferences(c);
        // The default of 0 means that on a first run 0 < 1, so canShow returns true.
        int versionWhenShown = sp.getInt(BrowserSettings.Keys.PREF_SHOW_TIPS_SETTING.name, 0);
        
        return versionWhenShown < ConstTipVesrion;
    }
    
    public static void showTipsDialogAsNeeded(final Activity act, DialogInterface.OnDismissListener onDismissListener)
    {
        String tipHtmlFile = loadTipHtmlFile(act);
        
        // A null or empty result, as from a failed asset read, skips both the dialog and the
        // preference write.
        if( !TextUtils.isEmpty(tipHtmlFile))
        {
            AlertDialog dialog = new AlertDialog.Builder(act)
            .setTitle(R.string.app_name)
            .setIcon(R.drawable.icon)
            .setView(getInfoView(act, Html.fromHtml(tipHtmlFile, new Html.ImageGetter()
                {

                    // The url is ignored, so every img tag in the tips HTML renders as
                    // R.drawable.tips at the bitmap's own pixel size.
                    @Override
                    public Drawable getDrawable(String url)
                    {
                        Bitmap B=BitmapFactory.decodeResource(act.getResources(),R.drawable.tips);
                        BitmapDrawable BD=new BitmapDrawable(B);
                        BD.setBounds(0,0,B.getWidth(),B.getHeight());
                        return BD;
                    }
                    
                }, null)))
            .setPositiveButton(R.string.save, null)
            .setCancelable(false)    
            .create();
            
            if( onDismissListener != null )
            {
                dialog.setOnDismissListener(onDismissListener);
            }
            
            dialog.show();
            
            // Written only after show, so a failed load records nothing. commit writes
            // synchronously.
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(act).edit();
            
            ed.putInt(BrowserSettings.Keys.PREF_SHOW_TIPS_SETTING.name, ConstTipVesrion);
            
            ed.commit();
        }
    }
    
    /**
     * Text is capped at 400 px high and scrolls inside that height, in white on a transparent
     * background.
     */
    private static View getInfoView(Context context, Spanned tipHtml) {
        TextView lInfoView = new TextView(context);
        lInfoView.setTextSize(15.0f);
        lInfoView.setBackgroundColor(0);
        lInfoView.setMovementMethod(ScrollingMovementMethod.getInstance());
        lInfoView.setMaxHeight(400);
        lInfoView.setPadding(20, 0, 10, 0);
        lInfoView.setText(tipHtml);
        lInfoView.setAutoLinkMask(Linkify.ALL);
        lInfoView.setTextColor(Color.WHITE);
        
        return lInfoView;
    }
    
    /**
     * Returns the whole asset as one string, or null after logging an IOException. The stream is
     * closed in finally on both paths.
     */
    private static String loadTipHtmlFile(Context c)
    {
        AssetManager am = c.getAssets();
        
        InputStream is = null;
        try
        {
            if( !LanguageUtil.isInternationalVersion() )
            {
                is = am.open("tip_firstpage.html");
            }else
            {
                is = am.open("tip_firstpage_en.html");
            }
            
            if (is != null) {
                String jsonStr = Strings.convertStreamToString(is);
    
                return jsonStr;
            }else
                return null;
        }
        catch (IOException e)
        {
            Log.e(LOGTAG, e.toString());
            return null;
        }
        finally
        {
            // A failure on close is only logged and does not change the returned string.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(LOGTAG, e.toString());
                }
            }
        }
    }
    
}
