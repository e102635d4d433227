/*
 * A started service that turns widget click and alarm actions into work. A weather request reads
 * the main app's cached weather and broadcasts it. A skin click first copies the main app's
 * background into local files and then goes on to WidgetProvider, as do refresh clicks and the
 * periodic alarm. Setting and widget clicks open the main app. From onCreate to onDestroy a
 * ScreenListenerReceiver stays registered, and startWithAction and stop are how other code starts
 * and ends the service.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PrefsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Every click on the widget and every alarm arrives here and is handed on to the receivers.
 */
public class WeatherClientService extends Service {

    /**
     * One instance lives with the service, so onDestroy unregisters the same object that onCreate
     * registered.
     */
    private final ScreenListenerReceiver screenListenerReceiver = new ScreenListenerReceiver();

    public static void startWithAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Screen broadcasts reach only receivers registered at run time.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenListenerReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenListenerReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A switch on a null String throws, so every start must carry an action; an action not
        // listed matches no case and does nothing.
        String action = intent.getAction();
        switch (action) {
            case "com.weather.widget.weatherclockwidgetportservice.REQUEST_WEATHER_DAT":
                WeatherSetModel model = WeatherDataManager.getInstance(this).getCachedWeather();
                // When the main app can't be reached the model is null and no broadcast is sent.
                if (model != null) {
                    sendBroadcast(new Intent("com.weather.widget.weatherclockwidgetport.ACTION_UPDATE_WEATHER")
                            .putExtra("INTENT_KEY_DATA", model));
                }
                break;
            case "com.weather.widget.weatherclockwidgetport.CLICK_SKIN":
                // The copy finishes before the action goes on, so whatever handles the skin click
                // can already read the stored path.
                copyWidgetBackground();
                WidgetProvider.sendAction(this, action);
                break;
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
            case "com.weather.widget.weatherclockwidgetport.CLICK_REFRESH":
                WidgetProvider.sendAction(this, action);
                break;
            case "com.weather.widget.weatherclockwidgetport.CLICK_SETTING":
            case "com.weather.widget.weatherclockwidgetport.CLICK_WIDGET":
                new WidgetProvider().launchMainApp(this);
                break;
        }
        // Not sticky: a killed service is not restarted with a null intent, which the switch on
        // the action could not take.
        return START_NOT_STICKY;
    }

    /**
     * Copies the main app's widget background into this app's files and remembers its path.
     */
    private void copyWidgetBackground() {
        File file = new File(getFilesDir(), "widget_background");
        try (InputStream in = WeatherDataManager.getInstance(this).openWidgetBackground();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read blocks until it has at least one byte or returns -1 at the end, so the loop
            // ends only at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Saved only after the whole copy succeeds; any exception, such as a missing
            // background, skips this and leaves the earlier path in place.
            PrefsUtil.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
