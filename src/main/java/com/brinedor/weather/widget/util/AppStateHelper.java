package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.weather.WeatherDataManager;

public class AppStateHelper {

    /**
     * The main weather app is activated once its package is installed.
     */
    public static boolean isMainAppActivated(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WeatherDataManager.MAIN_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The main app is the only source of weather, so there is nothing to refresh without it.
     */
    public static boolean canRefresh(Context context) {
        return isMainAppActivated(context);
    }
}
