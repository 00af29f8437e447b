/*
 * Base for the widget part controllers. It holds the Context and the shared RemoteViews they edit,
 * and offers helpers for click broadcasts and repeating alarms. Timer alarms go to
 * BrowserWidgetProvider with the action set on the intent, so each action gets its own alarm, and
 * cancelTimer builds the matching PendingIntent to remove it.
 */
package cn.quararen.browser.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.RemoteViews;

public abstract class BaseViewController {

	protected Context context;
	protected RemoteViews views;
	
	/**
	 * Leaves context and views null, and the helpers below need both of them.
	 */
	public BaseViewController(){}
	
	public BaseViewController(Context context, RemoteViews views)
	{
		this.context = context;
		this.views = views;
	}
	
	abstract public void initViews();

	/**
	 * 处理点击事件和多种场景下的消息
	 */
	abstract public void onAction(String action);
	abstract public void setUpdateTimer(String action);

	public void cancelTimer(String action)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(createPendingIntentForTimer(action));
	}

	protected void updateTimer(String action,long interval)
	{
		PendingIntent pi = createPendingIntentForTimer(action);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// ELAPSED_REALTIME does not wake the device. The alarm first fires one interval from now,
		// then roughly once per interval.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + interval, interval,pi);
	}
	
	protected void setOnClickIntent(String action, int viewId)
	{
		Intent intent = new Intent(action);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		
		views.setOnClickPendingIntent(viewId, pendingIntent);
	}
	
	private PendingIntent createPendingIntentForTimer(String action)
	{
		Intent i = new Intent(context, BrowserWidgetProvider.class);
		i.setAction(action);
		// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent per action, so setting
		// or cancelling an action's timer replaces or removes its earlier alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return pi;
	}
}
