package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * Usage events; no analytics service is wired, so they go to the Android log.
 */
public class Analytics {

    public static void logEvent(String event) {
        Log.i("Analytics", event);
    }
}
