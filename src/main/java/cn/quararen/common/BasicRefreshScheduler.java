/*
 * Decides whether a refresh may run and hands it to an IRefreshTask supplied by a subclass. A
 * request carries a mode bit set and a schedule. AUTO is replaced by getDefaultRefreshMode,
 * canRefresh applies the schedule, and then either refreshInternal runs the task or
 * onRefreshIgnored is called. The daily schedule compares the start of today with a timestamp kept
 * in the "RefreshScheduler" preferences, which callers record through updateLastRefreshTime.
 */
package cn.quararen.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.quararen.rssparser.util.DateTimeHelper;

/**
* The refresh scheduler controls when and what to refresh.
*
*/
public abstract class BasicRefreshScheduler {
    
    public static interface IRefreshTask {
        public void executeAsync();
    }
    
    public static final int SCHEDULE_ALWAYS = 0;
    public static final int SCHEDULE_DAILY = 1;
    
    /**
     * Mode bits are combined with OR. AUTO is 0, meaning no bits set, and is swapped for the
     * default mode before the check.
     */
    public static final int AUTO = 0x00;
    public static final int CHECK_NEW_VERSION = 0x08;
    public static final int FORCE = 0x10;
    
    protected static final String Preference_Name = "RefreshScheduler";
    
    protected Activity mContext;
    
    public BasicRefreshScheduler(Activity context) {
        mContext = context;
    }

    /**
     * Accepts only SCHEDULE_ALWAYS; daily refreshes go through refreshDaily, and any other
     * schedule throws UnsupportedOperationException.
     */
    public void refresh(int mode, int schedule) {
        switch (schedule) {
        case SCHEDULE_ALWAYS:
            if (mode == AUTO) {
                mode = getDefaultRefreshMode();
            }
            
            if (!canRefresh(mode, schedule, null)) {
                onRefreshIgnored();
            } else {
                refreshInternal(mode);
            }
            break;
            
        default:
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Example: with the stored time at 22:00 yesterday, the start of today is greater, so the
     * refresh runs. Once updateLastRefreshTime stores the current time, later calls today are
     * ignored unless FORCE is set. This method does not record the time itself.
     */
    public void refreshDaily(int mode, String lastRefreshTimePrefKey) {
        if (mode == AUTO) {
            mode = getDefaultRefreshMode();
        }
        
        if (!canRefresh(mode, BasicRefreshScheduler.SCHEDULE_DAILY, lastRefreshTimePrefKey)) {
            onRefreshIgnored();
        } else {
            refreshInternal(mode);
        }
    }
    
    /**
     * Action when no refresh happens.
     * 
     */
    protected void onRefreshIgnored() {
        // Do nothing by default
    }
    
    protected int getDefaultRefreshMode() {
        return (BasicRefreshScheduler.CHECK_NEW_VERSION);
    }
    
    /**
     * FORCE bypasses every schedule, even an unsupported one. A daily check with a null or empty
     * key falls through into default and throws.
     */
    protected boolean canRefresh(int mode, int schedule, String lastRefreshTimePrefKey) {
        if ((mode & BasicRefreshScheduler.FORCE) != 0) {  // Force refresh
            return true;
        } else {
            switch (schedule) {
            case SCHEDULE_ALWAYS:
                return true;
                
            case SCHEDULE_DAILY:
                if (!TextUtils.isEmpty(lastRefreshTimePrefKey)) {
                    long lastRefreshTime = getLastRefreshTime(lastRefreshTimePrefKey);
                    return (DateTimeHelper.getTodayStartTimestamp() > lastRefreshTime);
                } 
                
                // Otherwise, fall through, default behavior
            default:
                throw new UnsupportedOperationException();
            }
        }
    }
           
    protected long getLastRefreshTime(String lastRefreshTimePrefKey) {
        // A missing key reads as 0, so a first daily refresh runs whenever today's start timestamp
        // is positive.
        SharedPreferences preferences = mContext.getSharedPreferences(Preference_Name, Activity.MODE_PRIVATE);
        return preferences.getLong(lastRefreshTimePrefKey, 0);
    }
    
    public void updateLastRefreshTime(String lastRefreshTimePrefKey) {
        SharedPreferences preferences = mContext.getSharedPreferences(Preference_Name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        // commit writes synchronously; its success result is not checked.
        ed.putLong(lastRefreshTimePrefKey, DateTimeHelper.getCurrentTimestamp());
        ed.commit();
    }
    
    protected void refreshInternal(int mode) {
        getDefaultRefreshTask(mode).executeAsync();
    }
    
    protected abstract IRefreshTask getDefaultRefreshTask(int mode);
}
