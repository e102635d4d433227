package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;

public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The main weather app's settings, or null when the main app can't be reached.
     */
    public WeatherConfig getWeatherConfig() {
        return WeatherDataManager.getInstance(this).getWeatherConfig();
    }
}
