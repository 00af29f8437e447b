/*
 * Runs a refresh in two background stages. The first is an optional app version check, run only
 * when the mode has CHECK_NEW_VERSION; a false result from checkNewVersion stops everything. On
 * the main thread the task then either starts an app upgrade or updates the versionable data. The
 * data update runs in a second AsyncTask, using the XML the version checker loaded, and only when
 * a BasicDataVersionChecker was supplied.
 */
package cn.quararen.common;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Helper class to perform a refresh task.
 *
 */
public class BasicRefreshTask implements BasicRefreshScheduler.IRefreshTask {

    protected BasicRefreshScheduler mScheduler;
    private Activity mContext;
    private int mMode;
    private BasicVersionChecker mVersionChecker;
    private BasicDataVersionChecker mDataVersionChecker;

    public BasicRefreshTask(BasicRefreshScheduler scheduler,
            Activity context,
            int mode,
            BasicVersionChecker versionChecker) {
        // This shorter constructor leaves data upgrades off.
        this(scheduler, context, mode, versionChecker, null);
    }
    
    public BasicRefreshTask(BasicRefreshScheduler scheduler,
            Activity context,
            int mode,
            BasicVersionChecker versionChecker,
            BasicDataVersionChecker dataVersionChecker) {
        mScheduler = scheduler;
        mContext = context;
        mMode = mode;
        mVersionChecker = versionChecker;
        mDataVersionChecker = dataVersionChecker;
    }
    
    @Override
    public void executeAsync() {
        mApkUpgradeAsyncTask.execute();
    }
    
    private AsyncTask<Void, Void, Boolean> mApkUpgradeAsyncTask = new AsyncTask<Void, Void, Boolean>() {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without CHECK_NEW_VERSION this step returns true without checking, yet onPostExecute
            // still asks the checker about a new app version, so mVersionChecker must be non-null
            // either way.
            if ((mMode & BasicRefreshScheduler.CHECK_NEW_VERSION) != 0) {
                if (!mVersionChecker.checkNewVersion(mContext)) {
                    return false;
                }
            }
            
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // When a new app version exists, only the onCancel callback starts the data
                // update; otherwise the data is updated at once.
                if (mVersionChecker.hasNewAppVersion(mContext)) {
                    mVersionChecker.startUpgrade(mContext, new BasicVersionChecker.UpgradeEventListener() {
                        
                        @Override
                        public void onCancel() {
                            // Still need to update the data
                            updateVersionableData();
                        }
                    });
                } else {
                    updateVersionableData();
                }
            }
            
            super.onPostExecute(result);
        }
        
    };
    
    /**
     * Runs doUpgrade off the main thread with the application context instead of the activity. A
     * null or empty XML from the checker makes doUpgrade only clean up files.
     */
    private void updateVersionableData() {
        if (mDataVersionChecker != null) {
            new AsyncTask<Void, Void, Boolean>() {
    
                @Override
                protected Boolean doInBackground(Void... params) {
                    mDataVersionChecker.doUpgrade(mContext.getApplicationContext(),
                            mVersionChecker.getLoadedVersionXml());
                    return true;
                }
            }.execute();
        }
    }
}
