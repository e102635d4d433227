package com.brinedor.weather;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads what the main weather app holds through its ContentProvider; the widget has no weather
 * source of its own.
 */
public class WeatherDataManager {

    public static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";
    public static final String AUTHORITY = MAIN_APP_PACKAGE + ".provider";
    public static final String KEY_WEATHER = "weather";
    public static final String KEY_CONFIG = "config";

    private final Context context;

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    public static WeatherDataManager getInstance(Context context) {
        return new WeatherDataManager(context.getApplicationContext());
    }

    /**
     * The main app's weather, or null when the main app can't be reached.
     */
    public WeatherSetModel getCachedWeather() {
        Bundle bundle = callMainApp();
        return bundle == null ? null : (WeatherSetModel) bundle.getParcelable(KEY_WEATHER);
    }

    /**
     * The main app's settings, or null when the main app can't be reached.
     */
    public WeatherConfig getWeatherConfig() {
        Bundle bundle = callMainApp();
        return bundle == null ? null : (WeatherConfig) bundle.getSerializable(KEY_CONFIG);
    }

    /**
     * The main app's widget background image.
     */
    public InputStream openWidgetBackground() throws FileNotFoundException {
        return context.getContentResolver().openInputStream(
                Uri.parse("content://" + AUTHORITY + "/widget_background"));
    }

    private Bundle callMainApp() {
        try {
            return context.getContentResolver().call(Uri.parse("content://" + AUTHORITY),
                    "getWeather", null, null);
        } catch (Exception e) {
            // Android answers an unknown authority with IllegalArgumentException.
            return null;
        }
    }
}
