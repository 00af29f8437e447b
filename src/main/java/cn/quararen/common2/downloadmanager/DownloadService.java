/*
 * Keeps download rows moving: every provider change, network change or start command calls
 * updateFromProvider, which starts a DownloadThread for each waiting row whose control is 0 while
 * slots remain. Each thread fetches its URL over HTTP into a file, resuming with a Range request
 * when it already has bytes, writes progress to its row, and posts its final status back to the
 * main thread. onThreadDone then drops the thread, broadcasts the result and shows a notification,
 * and calls updateFromProvider again so a waiting row takes the freed slot. mThreads is only
 * touched on the main thread; threads share their volatile byte counters with the notification.
 */
package cn.quararen.common2.downloadmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.ui.DownloadHomeTabActivity;
import cn.quararen.common.Network;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;

/**
 * Runs the queued (-100), pending (190) and resumed rows of the download provider, one thread
 * each, into AppSettings' storage folder. Status 192 running, 193 paused, 200 done, 4xx/5xx failed.
 */
public class DownloadService extends Service {

    private static final String LOG_TAG = "common2/DownloadService";
    /**
     * Finished rows get their notifications under their own row ids instead of this one.
     */
    private static final int NOTIFICATION_ID_RUNNING = 0;

    private final Handler mHandler = new Handler();
    /**
     * Running threads keyed by row id in start order; the size caps concurrency and the order
     * decides which titles the notification shows first.
     */
    private final LinkedHashMap<Long, DownloadThread> mThreads = new LinkedHashMap<Long, DownloadThread>();
    private NotificationManager mNotificationManager;

    /**
     * Registered for the content URI and its descendants, so every row change, including a
     * thread's own half-second progress write, reruns updateFromProvider on the main thread; this
     * is also how the notification's progress refreshes.
     */
    private final ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            updateFromProvider();
        }
    };

    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The toast only tells about the pause; running threads notice it themselves through
            // canRun at their next half-second check.
            if (AppSettings.getPauseDownloadWhenWifiDisconnected() && !Helpers.isWifiAvailable(context)
                    && !mThreads.isEmpty()) {
                Toast.makeText(context, getString(R.string.download_info_count_paused_tasks_wifi_connected,
                        mThreads.size()), Toast.LENGTH_SHORT).show();
            }
            updateFromProvider();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        getContentResolver().registerContentObserver(AppSettings.getDownloadProviderContentUri(), true, mObserver);
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateFromProvider();
        // The intent is never read, so a sticky restart with a null intent still rescans the rows.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mObserver);
        unregisterReceiver(mNetworkReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Downloads wait while there is no network, or no Wi-Fi when AppSettings asks for it.
     */
    private boolean canRun() {
        return Helpers.isNetworkAvailable(this)
                && (!AppSettings.getPauseDownloadWhenWifiDisconnected() || Helpers.isWifiAvailable(this));
    }

    /**
     * Starts a thread for each waiting row with control 0, while slots are free.
     */
    private void updateFromProvider() {
        boolean canRun = canRun();
        // Selects queued rows (-100) and every 1xx status, ordered by _id so older rows get free
        // slots first. Rows already running have a thread and are skipped by containsKey; a 192
        // row left without a thread is started again, and a 193 row resumes once it has control 0
        // and downloads may run.
        Cursor c = getContentResolver().query(AppSettings.getDownloadProviderContentUri(), null,
                "status = ? OR (status >= ? AND status <= ?)", new String[] { "-100", "100", "199" }, "_id");
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            // canRun is read once per scan; when downloads may not run no thread starts, but the
            // notification is still refreshed.
            if (canRun && c.getInt(c.getColumnIndex("control")) == 0 && !mThreads.containsKey(id)
                    && mThreads.size() < AppSettings.getMaxConcurrentDownloadingTasks()) {
                DownloadThread thread = new DownloadThread(c);
                mThreads.put(id, thread);
                thread.start();
            }
        }
        c.close();
        updateNotification();
    }

    private PendingIntent getListIntent() {
        return PendingIntent.getActivity(this, 0, new Intent(this, DownloadHomeTabActivity.class), 0);
    }

    /**
     * One ongoing notification for all running downloads: the first two titles, then a count.
     */
    private void updateNotification() {
        if (mThreads.isEmpty()) {
            mNotificationManager.cancel(NOTIFICATION_ID_RUNNING);
            return;
        }
        StringBuilder title = new StringBuilder();
        // total becomes -1 once any thread's size is unknown and stays there, which makes the bar
        // indeterminate; e.g. totals 100 and 300 with 50 and 100 read give 150 of 400, 37%.
        long current = 0, total = 0;
        String description = null;
        int count = 0;
        for (DownloadThread thread : mThreads.values()) {
            if (count == 0) {
                description = thread.mDescription;
                title.append(thread.mTitle);
            } else if (count == 1) {
                title.append(getString(R.string.notification_filename_separator)).append(thread.mTitle);
            }
            count++;
            current += thread.mCurrent;
            total = (total < 0 || thread.mTotal <= 0) ? -1 : total + thread.mTotal;
        }
        if (count > 2) {
            title.append(getString(R.string.notification_filename_extras, count - 2));
        }
        RemoteViews view = new RemoteViews(getPackageName(), Build.VERSION.SDK_INT >= 9
                ? R.layout.status_bar_ongoing_event_progress_bar_api9 : R.layout.status_bar_ongoing_event_progress_bar);
        view.setImageViewResource(R.id.statusbar_downloader_appicon, android.R.drawable.stat_sys_download);
        view.setTextViewText(R.id.statusbar_downloader_title, title);
        view.setTextViewText(R.id.statusbar_downloader_description, description);
        // 100 * current is computed in long before dividing, so large sizes do not overflow and
        // the result is truncated, e.g. 37.5 becomes 37.
        int progress = total > 0 ? (int) (100 * current / total) : 0;
        view.setProgressBar(R.id.statusbar_downloader_progress_bar, 100, progress, total <= 0);
        view.setTextViewText(R.id.statusbar_downloader_progress_text, total > 0 ? progress + "%" : "");
        mNotificationManager.notify(NOTIFICATION_ID_RUNNING, new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download).setContent(view).setOngoing(true)
                .setContentIntent(getListIntent()).build());
    }

    /**
     * On the main thread when a thread has written its last status; a finished row is broadcast
     * to its notification class and gets its own notification.
     */
    private void onThreadDone(DownloadThread thread, int status) {
        // Removing first frees the slot that the updateFromProvider call at the end may fill.
        mThreads.remove(thread.mId);
        // 193 means paused, whether by the user, a removed row or a lost network, so only success
        // and error statuses are broadcast and notified.
        if (status != 193) {
            sendBroadcast(new Intent(DownloadReceiver.ACTION_DOWNLOAD_COMPLETED)
                    .setClassName(thread.mPackage, thread.mClass).setData(thread.mRowUri));
            boolean success = Downloads.isStatusSuccess(status);
            // Each finished row gets its own auto-cancelling notification, using its id cast to
            // int.
            mNotificationManager.notify((int) thread.mId, new Notification.Builder(this)
                    .setSmallIcon(success ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
                    .setContentTitle(thread.mTitle)
                    .setContentText(getString(success ? R.string.notification_download_complete
                            : R.string.notification_download_failed))
                    .setContentIntent(getListIntent()).setAutoCancel(true).build());
        }
        updateFromProvider();
    }

    /**
     * One download attempt for one row, holding a copy of the row as it was read when the attempt
     * started; later changes to the row reach it only through the control filter in download.
     */
    private class DownloadThread extends Thread {
        private final long mId;
        private final Uri mRowUri;
        private final String mUri, mUserAgent, mHint, mMimetype, mPackage, mClass;
        private final String mTitle, mDescription;
        private final long mElapsed;
        private String mData;
        /**
         * Written by this thread and read by updateNotification on the main thread, hence
         * volatile.
         */
        private volatile long mCurrent, mTotal;

        DownloadThread(Cursor c) {
            mId = c.getLong(c.getColumnIndex("_id"));
            mRowUri = ContentUris.withAppendedId(AppSettings.getDownloadProviderContentUri(), mId);
            mUri = c.getString(c.getColumnIndex("uri"));
            mUserAgent = c.getString(c.getColumnIndex("useragent"));
            mHint = c.getString(c.getColumnIndex("hint"));
            mMimetype = c.getString(c.getColumnIndex("mimetype"));
            mPackage = c.getString(c.getColumnIndex("notificationpackage"));
            mClass = c.getString(c.getColumnIndex("notificationclass"));
            mTitle = c.getString(c.getColumnIndex("title"));
            mDescription = c.getString(c.getColumnIndex("description"));
            // Time spent in earlier attempts; each attempt adds its own time to this value.
            mElapsed = c.getLong(c.getColumnIndex("current_elapsed_time"));
            mData = c.getString(c.getColumnIndex("_data"));
            mCurrent = c.getLong(c.getColumnIndex("current_bytes"));
            mTotal = c.getLong(c.getColumnIndex("total_bytes"));
        }

        /**
         * A new file in the storage folder named after the hint, "-1", "-2"... added before the
         * extension when the name is taken.
         */
        private File newFile() {
            File dir = new File(AppSettings.getStorageDir());
            // The mkdirs result is not checked; a folder that cannot be written shows up later as
            // the FileNotFoundException of RandomAccessFile, giving status 492.
            dir.mkdirs();
            // The last dot splits the name, so "a.tar.gz" becomes "a.tar-1.gz"; a name without a
            // dot gets the number at its end.
            int dot = mHint.lastIndexOf('.');
            File file = new File(dir, mHint);
            for (int i = 1; file.exists(); i++) {
                file = new File(dir, dot < 0 ? mHint + "-" + i : mHint.substring(0, dot) + "-" + i + mHint.substring(dot));
            }
            return file;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            int status;
            ContentValues values = new ContentValues();
            // A paused row goes on from its current bytes when the server answers the range.
            File file = mCurrent > 0 && mData != null ? new File(mData) : newFile();
            try {
                // Mode "rw" creates a missing file and keeps an existing file's bytes, which the
                // resume needs.
                RandomAccessFile out = new RandomAccessFile(file, "rw");
                try {
                    HttpURLConnection conn = Network.getProxiableURLConnection(DownloadService.this, new URL(mUri));
                    int timeout = Network.getSocketTimeout(DownloadService.this, mUri);
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    conn.setRequestProperty("User-Agent", mUserAgent);
                    if (mCurrent > 0) {
                        // The request asks for everything from the first missing byte; e.g. with
                        // 1000 bytes stored it sends "bytes=1000-".
                        conn.setRequestProperty("Range", "bytes=" + mCurrent + "-");
                    }
                    int code = conn.getResponseCode();
                    // Any answer but 206 Partial Content, including a 200 that ignored the range,
                    // restarts from byte 0 in the same file.
                    if (code != 206) {
                        mCurrent = 0;
                    }
                    if (code != 200 && code != 206) {
                        // A 4xx or 5xx answer is stored as the status itself; any other code
                        // becomes 494.
                        status = Downloads.isStatusError(code) ? code : 494;
                    } else {
                        int length = conn.getContentLength();
                        // The content length covers only the part sent, so the kept bytes are
                        // added; e.g. 1000 kept plus 4000 sent gives 5000, and a missing length
                        // gives -1.
                        mTotal = length < 0 ? -1 : mCurrent + length;
                        mData = file.getPath();
                        // Trims the file to the bytes kept, dropping any tail past the last saved
                        // count, or empties it on a restart.
                        out.setLength(mCurrent);
                        out.seek(mCurrent);
                        values.put("status", 192);
                        values.put("_data", mData);
                        values.put("total_bytes", mTotal);
                        String type = conn.getContentType();
                        // Only the type part of the header is kept, e.g. "audio/mpeg; charset=x"
                        // gives "audio/mpeg", and only when the row had no type.
                        if (mMimetype == null && type != null) {
                            values.put("mimetype", type.split(";")[0].trim());
                        }
                        // Marks the row running and stores the file path before any bytes arrive,
                        // so a later resume finds the partial file.
                        getContentResolver().update(mRowUri, values, null, null);
                        status = download(conn.getInputStream(), out, start);
                    }
                    conn.disconnect();
                } finally {
                    out.close();
                }
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "Cannot write " + file, e);
                // Raised when the file cannot be opened for writing.
                status = 492;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to download " + mUri, e);
                // A network or read failure while downloads may not run counts as a pause (193)
                // that can resume later; otherwise 495 ends the row as an error.
                status = canRun() ? 495 : 193;
            }
            values.clear();
            values.put("status", status);
            // current_bytes is saved for every outcome, including bytes read after the last
            // half-second save.
            values.put("current_bytes", mCurrent);
            values.put("current_elapsed_time", mElapsed + System.currentTimeMillis() - start);
            values.put("lastmod", System.currentTimeMillis());
            if (Downloads.isStatusSuccess(status)) {
                // On success the total becomes the bytes read, which replaces an unknown -1 size.
                values.put("total_bytes", mCurrent);
            } else if (Downloads.isStatusError(status)) {
                // Errors delete the partial file and clear _data; a pause keeps both for the Range
                // resume.
                file.delete();
                values.putNull("_data");
            }
            getContentResolver().update(mRowUri, values, null, null);
            final int finalStatus = status;
            // The final status goes back through mHandler, so mThreads is only changed on the main
            // thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onThreadDone(DownloadThread.this, finalStatus);
                }
            });
        }

        /**
         * Writes the bytes and their time to the row every half second; stops with 193 when the
         * row is paused (control 1) or gone, or downloads may not run.
         */
        private int download(InputStream in, RandomAccessFile out, long start) throws IOException {
            byte[] buffer = new byte[8192];
            ContentValues values = new ContentValues();
            // last starts at start, so the first row write comes half a second after the attempt
            // began.
            long last = start;
            int count;
            try {
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    mCurrent += count;
                    long now = System.currentTimeMillis();
                    if (now - last > 500) {
                        last = now;
                        values.put("current_bytes", mCurrent);
                        values.put("current_elapsed_time", mElapsed + now - start);
                        // The "control = 0" filter makes the progress write also the pause check:
                        // when no row matches, the row was paused or deleted.
                        if (!canRun() || getContentResolver().update(mRowUri, values, "control = ?",
                                new String[] { "0" }) == 0) {
                            return 193;
                        }
                    }
                }
            } finally {
                in.close();
            }
            // A short stream against a known length, e.g. 4000 of 5000 bytes, gives 495; with no
            // known length any end of stream counts as done.
            return mTotal < 0 || mCurrent == mTotal ? 200 : 495;
        }
    }
}
