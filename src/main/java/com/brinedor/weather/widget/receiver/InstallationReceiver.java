/*
 * Watches package add and remove broadcasts for the main weather app and tells the widget about
 * them. The first time the main app is seen added, it records that in preferences, logs the event
 * and broadcasts the installed action. If the main app is also already activated, it then launches
 * it and arms the refresh alarm. A removal that isn't part of an update logs and broadcasts the
 * removed action.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.Analytics;
import com.brinedor.weather.widget.util.AppStateHelper;
import com.brinedor.weather.widget.util.PrefsUtil;

public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }

        String action = intent.getAction();
        // Package broadcasts carry a package: URI, whose scheme-specific part is the bare package
        // name, so it can be compared directly with the main app's id.
        String packageName = intent.getData().getSchemeSpecificPart();


        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    // The first_installed flag lets this branch run once; after it is set, later
                    // add broadcasts for the main app do nothing here.
                    if (!PrefsUtil.getBoolean(context, "first_installed", false)) {
                        PrefsUtil.putBoolean(context, "first_installed", true);
                        Analytics.logEvent("激活天气主app");
                        //通知widget激活了主app
                        WidgetProvider.sendAction(context, "com.weather.widget.weatherclockwidgetport.INSTALLED_MAINAPP");
                        //如果主app安装了，并且已经激活，就重新开启定时器
                        if (AppStateHelper.isMainAppActivated(context)) {
                            PackageManager packageManager = context.getPackageManager();
                            // A missing launch intent or a failed start is swallowed here, so the
                            // refresh alarm below is still armed.
                            try {
                                Intent i = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent
                                        .FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(i);
                            } catch (Exception ignore) {
                            }

                            // 开启定时器，获取数据
                            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                        }

                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                // An update of the main app sends a removal that is replacing; the app stays.
                if ("com.brinedor.temperature.weather".equals(packageName)
                        && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    Analytics.logEvent("移除主天气app");
                    //通知widget待移除了主app
                    WidgetProvider.sendAction(context, "com.weather.widget.weatherclockwidgetport.REMOVE_MAINAPP");
                }
                break;
            default:
                break;
        }
    }
}
