/*
 * Keeps weather data fresh by starting WeatherClientService on a repeating alarm.
 * schedulePeriodicRefresh fetches at once and re-arms an inexact 30-minute wakeup alarm, and
 * cancelPeriodicRefresh removes it through an equal PendingIntent. onReceive starts the same fetch
 * for the periodic action, but only with the network available and refreshing allowed.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.NetworkStatus;
import com.brinedor.weather.widget.util.AppStateHelper;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * Desc：定时刷新Receiver
 */

public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final long MICROS_PER_SECOND = 1000000L;
    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    public static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.weatherclockwidgetport.receiver.action.widget" +
            ".PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Network and refresh permission are checked before the intent itself, so a blocked tick
        // skips its fetch and nothing retries until the next one.
        if (!NetworkStatus.isAvailable() || !AppStateHelper.canRefresh(context)) {
            return;
        }

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (action == null) {
            return;
        }

        switch (action) {
            case PERIODIC_ALARM_ACTION:
                // 启动服务 获取数据
                WeatherClientService.startWithAction(context,
                        "com.weather.widget.weatherclockwidgetportservice.REQUEST_WEATHER_DAT");
                break;
        }
    }


    public static void schedulePeriodicRefresh(Context context) {
        // Without network, neither the immediate fetch nor the alarm is set, and any alarm already
        // armed stays as it was.
        if (!NetworkStatus.isAvailable()) {
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //开启服务
        WeatherClientService.startWithAction(context, "com.weather.widget.weatherclockwidgetportservice.REQUEST_WEATHER_DAT");
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context,
                WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Drops any alarm armed with an equal PendingIntent, same component and action, before
        // arming it again.
        am.cancel(pi);
        // First fire is 30 * 60,000 = 1,800,000 ms after now on the boot clock, waking the device,
        // then roughly every 30 minutes; the system may shift the exact times.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 30 * MILLIS_PER_MINUTE, 30 * MILLIS_PER_MINUTE, pi);


    }

    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels the existing PendingIntent; the new one still matches the
        // armed alarm's intent, so am.cancel removes that alarm.
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context,
                WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
    }

}
