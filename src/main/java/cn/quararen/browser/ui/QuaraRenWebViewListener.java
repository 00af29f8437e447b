/*
 * Declares the callbacks a web view uses to reach its owning tab or activity. These cover title,
 * progress, URL and history updates, page-load events, HTTP authentication, geolocation prompts,
 * custom views, file choosing, new windows, SSL errors, downloads and video placeholders. Through
 * isViewVisible, isClosed and isCurrent the view can also query its tab's state, and through
 * getNavigationTarget, preNavigation and switchTab it can steer navigation.
 */
package cn.quararen.browser.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public interface QuaraRenWebViewListener {
    public boolean isViewVisible(View view);
    
    public void updateTitle();
    
    public void updateProgress(WebView view, int newProgress);
    
    public void updateUrl(String aUrl); 
    
    public void resetTitleAndRevertLockIcon();
    
    public void updateHistory(String title);
    
    /**
     * The handler is an android.webkit.HttpAuthHandler, so the request waits until the implementer
     * calls proceed with credentials or cancel.
     */
    public void showHttpAuthentication(final HttpAuthHandler handler, final String host, final String realm, final String username, final String password, final String extra, final int position);
    
    public void addBackForwardList(final String aTitle, final int aIndex, final String aUrl);
    
    public void validateHistory();
    
    public void onPageStarted(WebView view, String url);
    
    public void onPageDataFinished();    
        
    public void onPageFinished(WebView view, String url);
    
    public void onLoadResource(WebView view, String url);
    
    public void onFirstRender(WebView view);

    public void onGeolocationPermissionsHidePrompt();

    /**
     * Same parameters as WebChromeClient's geolocation prompt; the callback's invoke takes the
     * origin together with the allow and retain choices.
     */
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback);
    
    public void onHideCustomView();

    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    public void openFileChooser(final ValueCallback<Uri> uploadMsg);

    /**
     * Same parameters as WebChromeClient.onCreateWindow, where returning true means the
     * implementer creates the window and sends resultMsg.
     */
    public boolean onCreateWindow(final WebView view, final boolean dialog, final boolean userGesture, final Message resultMsg);
    
    /**
     * Same parameters as WebViewClient.onReceivedSslError; under that API the load stays paused
     * until handler.proceed() or cancel() is called.
     */
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error);
    
    public void notifyDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);

    public Bitmap getDefaultVideoPoster();

    public View getVideoLoadingProgressView();        

    public void onRequestFocus(WebView view);
    
    public QuaraRenWebViewCore getNavigationTarget(String aKeyword, boolean aInFore);
    
    public boolean preNavigation(final String url);    
      
    public void switchTab(boolean isForward);
    
    public boolean isClosed();
    
    /**
     * True only for the tab that is currently shown; QuaraRenWebView uses this to limit toolbar
     * refreshes to the visible tab.
     */
    public boolean isCurrent();
}
