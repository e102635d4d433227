/*
 * On screen-on, refreshes the weather at most once per ten minutes, using a timestamp kept in
 * preferences; screen-off is received and ignored.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppStateHelper;
import com.brinedor.weather.widget.util.PrefsUtil;

/**
 * Desc：屏幕广播接收Receiver
 */

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";

    /**
     * 10 * 60,000 = 600,000 ms.
     */
    private static final long MIN_REFRESH_INTERVAL_MS = 10L * PeriodicRefreshReceiver.MILLIS_PER_MINUTE;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                handleScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
                break;
        }
    }


    /**
     * 亮屏时，距上次记录超过 10 分钟才刷新
     *
     * @param context
     */
    private void handleScreenOn(Context context) {
        // 记录上一次屏幕的时间
        long lastRefreshTime = PrefsUtil.getLong(context, "screen_on", 0L);

        //判断时间间隔
        long now = System.currentTimeMillis();
        // With the default 0 the first screen-on passes; a stamp of 1,000,000 and now at 1,500,000
        // differ by 500,000 ms, under the limit, so nothing happens.
        if (now - lastRefreshTime >= MIN_REFRESH_INTERVAL_MS) {
            //记录亮屏时间
            PrefsUtil.putLong(context, "screen_on", now);
            if (AppStateHelper.isMainAppActivated(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                // Without an activated main app, this refresh-click broadcast makes the widget
                // show its spinner and schedule a fetch.
                WidgetProvider.sendAction(context, "com.weather.widget.weatherclockwidgetport.CLICK_REFRESH");
            }
        }
    }


}
