// Stand-in for the widget service's partial update: Robolectric's AppWidgetManager has no service and drops
// partiallyUpdateAppWidget. As the service does, the partial views are merged into each widget's views and the
// result is pushed to the widget.
package cn.quararen.stubs;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(AppWidgetManager.class)
public class ShadowWidgetService extends ShadowAppWidgetManager {
	@Implementation
	protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
		for (int id : ids) {
			Object widget = ((Map<?, ?>) ReflectionHelpers.getField(this, "widgetInfos")).get(id);
			RemoteViews all = ReflectionHelpers.getField(widget, "lastRemoteViews");
			all.mergeRemoteViews(views);
			updateAppWidget(id, all);
		}
	}
}
