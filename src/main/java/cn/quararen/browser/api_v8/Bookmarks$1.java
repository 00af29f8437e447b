package cn.quararen.browser.api_v8;

import android.content.Context;
import android.os.AsyncTask;

import cn.quararen.browser.model.ThumbnailStorageManager;

/**
 * Background task that rebuilds the thumbnail file for one item, keeping file work off the calling
 * thread.
 */
final class Bookmarks$1 extends AsyncTask<Void,
Void, Void> {
    final Context context;
    final int newItemId;
    Bookmarks$1(Context context, int newItemId)
    {
        this.context = context;
        this.newItemId = newItemId;
    }
    
    @Override
    protected Void doInBackground(Void... unused)
    {

        // The application context is used so the task does not hold on to a shorter-lived context.
        ThumbnailStorageManager.refreshOneThumbnailFile(context.getApplicationContext(), newItemId);

        return null;
    }
    
}
