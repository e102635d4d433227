package host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills gaps of the host, Robolectric: its ShadowAppWidgetManager drops
 * updateAppWidget(ComponentName, RemoteViews), by which the widget pushes every update, and
 * partial updates. As on a launcher, an update goes to each widget of that provider, and a
 * partial one merges into the views that the widget keeps.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

    private final Map<Integer, RemoteViews> kept = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        kept.put(appWidgetId, views);
        super.updateAppWidget(appWidgetId, views);
    }

    /**
     * Ignored for a widget that has had no full update yet.
     */
    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int id : appWidgetIds) {
            if (kept.containsKey(id)) {
                kept.get(id).mergeRemoteViews(views);
                updateAppWidget(id, kept.get(id));
            }
        }
    }
}
