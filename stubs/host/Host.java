package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.brinedor.temperature.weather.WeatherProvider;
import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for Android's side of the widget, played through Robolectric's shadows: the package
 * installer, the launcher that places and taps the widget, and the system that delivers
 * broadcasts and runs the started service.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private ServiceController<WeatherClientService> service;
    private int startId;

    public Host() {
        // Robolectric drops the manifest's <data> filter, so the package broadcasts reach
        // InstallationReceiver only when it is registered here with the manifest's filter.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        app.registerReceiver(new InstallationReceiver(), filter);
    }

    /**
     * Installs the main weather app: its package with a launcher activity, and its provider.
     */
    public void installMainApp() {
        String pkg = WeatherDataManager.MAIN_APP_PACKAGE;
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        Robolectric.setupContentProvider(WeatherProvider.class, WeatherDataManager.AUTHORITY);
    }

    /**
     * Tells the app that the main weather app was added or removed, replacing for an update.
     */
    public void sendPackageBroadcast(String action, boolean replacing) {
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", WeatherDataManager.MAIN_APP_PACKAGE, null))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        settle();
    }

    /**
     * Places the widget on the home screen, which enables and updates it.
     */
    public int placeWidget() {
        return widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
    }

    /**
     * Taps a view of the widget, which sends its PendingIntent.
     */
    public void tap(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        settle();
    }

    /**
     * Plays Android until nothing is left: delivers the broadcasts, runs each started intent on
     * one service, created once, and destroys it when it is stopped.
     */
    public void settle() {
        ShadowApplication android = shadowOf(app);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = android.getNextStartedService();
            if (started != null) {
                if (service == null) {
                    service = Robolectric.buildService(WeatherClientService.class).create();
                }
                service.withIntent(started).startCommand(0, ++startId);
            } else if (android.getNextStoppedService() != null) {
                if (service != null) {
                    service.destroy();
                    service = null;
                }
            } else {
                return;
            }
        }
    }
}
