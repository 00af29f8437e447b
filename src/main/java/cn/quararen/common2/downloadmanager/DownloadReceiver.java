/*
 * Forwards the download service's completion broadcast to MusicDownloadHelper, passing the
 * finished row's URI from the intent's data.
 */
package cn.quararen.common2.downloadmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.quararen.browser.model.MusicDownloadHelper;

/**
 * Gets DownloadService's completion broadcast with the row URI as data; a music row (one with an
 * entity) has its metadata updated or its next candidate link started.
 */
public class DownloadReceiver extends BroadcastReceiver {

    /**
     * The service sends this action with an explicit class name taken from the row's
     * notificationclass.
     */
    static final String ACTION_DOWNLOAD_COMPLETED = "cn.quararen.common2.downloadmanager.DOWNLOAD_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        MusicDownloadHelper.handleDownloadCompleteEvent(context, intent.getData());
    }
}
