/*
 * Renders weather data into the home-screen widget and reacts to its button taps and to the main
 * weather app coming and going. Lifecycle callbacks start the 30-minute refresh alarm when the
 * widget is enabled or updated, and stop the client service and alarm when the last instance goes.
 * onUpdate also draws cached weather if nothing was drawn yet. updateWeatherViews resets the
 * layout, then layers background, buttons and forecast on it through separate partial updates.
 * Widget buttons start WeatherClientService with an action string, and onReceive handles action
 * strings arriving as broadcasts, such as those sendAction sends.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppStateHelper;
import com.brinedor.weather.widget.util.Analytics;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.DateUtil;
import com.brinedor.weather.widget.util.FontUtil;
import com.brinedor.weather.widget.util.PrefsUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Home-screen widget. Each update builds a new weather_widget RemoteViews and merges it into every
 * instance of the provider.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Set by updateWeatherViews once a model with current weather arrives, before its config
     * check; while true, onUpdate skips drawing the cached model.
     */
    private boolean weatherLoaded = false;

    /**
     * Broadcasts a bare action with no extras and no target component, so any receiver registered
     * for that action gets it; a send failure is printed and dropped rather than thrown to the
     * caller.
     */
    public static void sendAction(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call lets AppWidgetProvider dispatch the standard widget broadcasts to
        // onUpdate, onEnabled, onDeleted and onDisabled before the custom actions below are
        // matched.
        super.onReceive(context, intent);
        String action = intent.getAction();
        switch (action) {
            case "com.weather.widget.weatherclockwidgetport.ACTION_UPDATE_WEATHER":
                // The model comes as a parcelable extra; updateWeatherViews returns early when it
                // is missing, so a bare broadcast changes nothing on screen.
                WeatherSetModel model = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWeatherViews(context, -1, model);
                break;

            case "com.weather.widget.weatherclockwidgetport.CLICK_REFRESH":
                Analytics.logEvent("点击刷新按钮");
                startRefreshAnimation(context);
                break;

            case "com.weather.widget.weatherclockwidgetport.CLICK_SKIN":
                updateWidgetBackground(context);
                break;

            // Removal and install each swap the icon in the settings slot and rebind the weather
            // area; both bind methods attach the same CLICK_WIDGET service intent.
            case "com.weather.widget.weatherclockwidgetport.REMOVE_MAINAPP":
                Analytics.logEvent("移除主天气app");
                showAppLogo(context);
                bindWeatherClickSafely(context);
                break;
            case "com.weather.widget.weatherclockwidgetport.INSTALLED_MAINAPP":
                showSettingsButton(context);
                bindWeatherClick(context);
                break;
        }
    }

    /**
     * 更新背景
     */
    private void updateWidgetBackground(Context context) {
        // Reads the saved background path into the field on every call; a null or empty path
        // leaves the current background untouched and pushes nothing.
        backgroundPath = PrefsUtil.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (backgroundPath != null && !backgroundPath.equals("")) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            // The image is loaded from the stored path and passed through BitmapUtil.blur with 2
            // before being set on its own RemoteViews.
            Bitmap bitmap = BitmapUtil.loadBitmap(backgroundPath);
            Bitmap blurBitmap = BitmapUtil.blur(bitmap, 2);
            remoteViews.setImageViewBitmap(R.id.widget_background, blurBitmap);

            ComponentName cn = new ComponentName(context, WidgetProvider.class);
            // Pushed alone as a partial update to every instance id of this provider, so other
            // views keep their state; with no instance the id list is empty and nothing changes.
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), remoteViews);
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each onUpdate re-arms the alarm, which also starts an immediate fetch when the network
        // is available.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        // Draws the cached model only until some update has drawn weather; a null cache draws
        // nothing.
        if (!weatherLoaded) {
            WeatherSetModel model = WeatherDataManager.getInstance(context).getCachedWeather();
            if (model != null) {
                updateWeatherViews(context, 0, model);
            }
        }

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Analytics.logEvent("添加桌面小部件");

        // Adding the first instance starts a fetch right away and arms the 30-minute alarm.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    private String backgroundPath;


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Analytics.logEvent("移除桌面小部件");
        // Once no instance is left, the client service is stopped and the repeating alarm
        // cancelled before the superclass call.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    /**
     * Shows the progress spinner in place of the refresh icon on every instance and starts a
     * fetch; after 5 seconds a Timer thread puts the icon back whatever the fetch result.
     */
    private void startRefreshAnimation(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName cn = new ComponentName(context, WidgetProvider.class);

        // 隐藏刷新按钮，显示加载进度
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);

        // Rescheduling also starts an immediate fetch; without network it does nothing, fetch
        // included, yet the spinner still shows for the full 5 seconds.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        // 五秒取消加载动画
        final Timer timer = new Timer();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName cn = new ComponentName(context, WidgetProvider.class);
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), remoteViews);
                // Cancelling the timer after its single run lets its background thread end.
                timer.cancel();
            }
        };
        // 5 * 1000 = 5,000 ms after scheduling.
        timer.schedule(timerTask, 5 * PeriodicRefreshReceiver.MILLIS_PER_SECOND);

        // The spinner push follows the timer scheduling; both pushes merge into the stored views,
        // so whichever arrives later decides these two views.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), remoteViews);
    }

    /**
     * Draws one weather model into every instance: it returns without drawing if the model, its
     * current weather or the app config is null, otherwise it fills city, description, icon,
     * temperature, buttons and up to five forecast days.
     */
    public void updateWeatherViews(Context context, int updateFlag, WeatherSetModel model) {
        if(model==null){
            return;
        }
        WeatherModel currentWeather = model.getWeatherModel();
        if (currentWeather == null) {
            return;
        }
        // The flag is set before the config check, so even a null config stops onUpdate from
        // drawing the cache afterwards.
        weatherLoaded = true;

        WeatherConfig config = App.getInstance().getWeatherConfig();
        if (config == null) {
            return;
        }
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        // Views set on this object go out together in the last partial update, after the
        // background and button pushes made along the way.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // The bare layout replaces what the widget keeps; the pushes below merge into it.
        AppWidgetManager.getInstance(context).updateAppWidget(cn, new RemoteViews(context.getPackageName(), R.layout.weather_widget));

        //更新天气
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);

        remoteViews.setTextViewText(R.id.city, currentWeather.getCity());
        remoteViews.setTextViewText(R.id.weather_des, currentWeather.getWeatherDesc());
        // The background goes out as its own partial update; it must follow the reset above, or
        // the reset would replace it.
        updateWidgetBackground(context);

        int textSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        int weatherIcon = getWeatherIconRes(currentWeather.getWeatherIconID());
        remoteViews.setImageViewResource(R.id.icon_weather, weatherIcon);
        // Unit 0 shows the plain temperature fields and any other value the Fah fields; the cast
        // cuts toward zero, so 21.7 shows as 21° and -3.6 as -3°.
        if (config.getTemperatureUnit() == 0) {
            // The number is drawn into a bitmap with the app typeface, since a RemoteViews text
            // view can't be given a custom typeface.
            Bitmap tempBitmap = BitmapUtil.createTextBitmap(context,
                    String.format(Locale.ENGLISH, "%d°", (int) currentWeather.getCurrentTemp()),
                    FontUtil.getTypeface(), textSize, Color.WHITE);
            remoteViews.setImageViewBitmap(R.id.temp, tempBitmap);
        } else {
            Bitmap tempBitmap = BitmapUtil.createTextBitmap(context,
                    String.format(Locale.ENGLISH, "%d°",
                            (int) currentWeather.getCurrentTempFah()), FontUtil.getTypeface(), textSize, Color.WHITE);
            remoteViews.setImageViewBitmap(R.id.temp, tempBitmap);
        }

        //绑定按钮
        bindWidgetButtons(context, remoteViews);

        //处理每日数据（最多五天）
        WeatherDailyModel dailyModel = model.getDailyModel();
        if (dailyModel != null && dailyModel.getWeathers() != null) {
            List<WeatherDailyModel.WeatherDailyInfo> days;
            // Keeps at most five days: seven entries become indexes 0 to 4, while three entries
            // stay three.
            if (dailyModel.getWeathers().size() > 5) {
                days = dailyModel.getWeathers().subList(0, 5);
            } else {
                days = dailyModel.getWeathers();
            }
            // Clears rows added by earlier updates, since partial updates merge into the stored
            // views and addView would otherwise append to them.
            remoteViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < days.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo day = days.get(i);
                // Day 0 fills only the max/min header, and days 1 to 4 each become an item row;
                // five entries give one header and four rows, a single entry gives no rows.
                if (i == 0) {
                    if (config.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.max_min,
                                String.format(Locale.ENGLISH, "%d°/%d°", (int) day.getTempMax(), (int) day.getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.max_min,
                                String.format(Locale.ENGLISH, "%d°/%d°", (int) day.getTempMaxFah(),
                                        (int) day.getTempMinFah()));
                    }
                    continue;
                }
                RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.item);
                if (config.getTemperatureUnit() == 0) {
                    item.setTextViewText(R.id.item_temp,
                            String.format(Locale.ENGLISH, "%d°/%d°", (int) day.getTempMax(), (int) day.getTempMin()));
                } else {
                    item.setTextViewText(R.id.item_temp,
                            String.format(Locale.ENGLISH, "%d°/%d°", (int) day.getTempMaxFah(),
                                    (int) day.getTempMinFah()));
                }
                // The row label comes from DateUtil.getWeekName applied to the day's dt value.
                item.setTextViewText(R.id.item_week, DateUtil.getWeekName(day.getDt()));
                item.setImageViewResource(R.id.item_weather, getWeatherIconRes(day.getWeatherIconID()));
                remoteViews.addView(R.id.linearLayout, item);
            }
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), remoteViews);
    }

    /**
     * Maps the model's icon id to a drawable: ids 1 to 19 each have a case, several sharing one
     * image, such as 6 and 7 both giving brokenclouds, and any other id, 0 and negatives included,
     * falls to clear.
     */
    public int getWeatherIconRes(int weatherIconID) {
        int weatherIcon;
        switch (weatherIconID) {
            case 1:
                weatherIcon = R.mipmap.nt_clear;
                break;
            case 2:
                weatherIcon = R.mipmap.fewclouds;
                break;
            case 3:
                weatherIcon = R.mipmap.nt_fewclouds;
                break;
            case 4:
                weatherIcon = R.mipmap.scatteredclouds;
                break;
            case 5:
                weatherIcon = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                weatherIcon = R.mipmap.brokenclouds;
                break;
            case 7:
                weatherIcon = R.mipmap.brokenclouds;
                break;
            case 8:
                weatherIcon = R.mipmap.fog;
                break;
            case 9:
                weatherIcon = R.mipmap.fog;
                break;
            case 10:
                weatherIcon = R.mipmap.hazy;
                break;
            case 11:
                weatherIcon = R.mipmap.rain;
                break;
            case 12:
                weatherIcon = R.mipmap.rain;
                break;
            case 13:
                weatherIcon = R.mipmap.rain;
                break;
            case 14:
                weatherIcon = R.mipmap.rain;
                break;
            case 15:
                weatherIcon = R.mipmap.snow;
                break;
            case 16:
                weatherIcon = R.mipmap.tstorms;
                break;
            case 17:
                weatherIcon = R.mipmap.snow;
                break;
            case 18:
                weatherIcon = R.mipmap.snow;
                break;
            case 19:
                weatherIcon = R.mipmap.rain;
                break;
            default:
                weatherIcon = R.mipmap.clear;
                break;

        }
        return weatherIcon;
    }

    /**
     * Starts the main weather app's launcher activity in a new task, clearing activities above it;
     * with no launch intent, the null intent throws inside the try and is only printed.
     */
    public void launchMainApp(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();

            Intent i = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Puts the logo in the settings slot and binds its tap to the service with CLICK_WIDGET, the
     * same intent bound to the weather area, so both taps reach the service identically.
     */
    public void showAppLogo(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        //没有激活主天气，显示logo
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            remoteViews.setOnClickPendingIntent(R.id.iv_setting,
                    PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                            .setAction("com.weather.widget.weatherclockwidgetport.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), remoteViews);
    }

    /**
     * With the main app activated, the settings slot shows the settings icon and its tap starts
     * the service with CLICK_SETTING instead.
     */
    public void showSettingsButton(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        //显示设置按钮
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        remoteViews.setOnClickPendingIntent(R.id.iv_setting,
                PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                        .setAction("com.weather.widget.weatherclockwidgetport.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), remoteViews);
    }

    /**
     * Binds the whole weather area to the CLICK_WIDGET service intent; only the try/catch, which
     * prints and continues, sets it apart from bindWeatherClick.
     */
    public void bindWeatherClickSafely(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class).setAction("com.weather.widget.weatherclockwidgetport.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), remoteViews);
    }

    public void bindWeatherClick(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction("com.weather.widget.weatherclockwidgetport.CLICK_WIDGET"),
                PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), remoteViews);
    }

    /**
     * The activation check runs twice, once per pair of calls, and each chosen call pushes its own
     * partial update straight to the widget rather than through remoteViews.
     */
    private void bindWidgetButtons(Context context, RemoteViews remoteViews) {
        //判断按钮显示情况以及按钮监听
        if (!AppStateHelper.isMainAppActivated(context)) {
            showAppLogo(context);
        } else {
            showSettingsButton(context);
        }

        if (!AppStateHelper.isMainAppActivated(context)) {
            bindWeatherClickSafely(context);
        } else {
            bindWeatherClick(context);
        }

        //换肤
        Intent intentSkin = new Intent(context, WeatherClientService.class);
        intentSkin.setAction("com.weather.widget.weatherclockwidgetport.CLICK_SKIN");
        remoteViews.setOnClickPendingIntent(R.id.iv_skin,
                PendingIntent.getService(context, 0, intentSkin, PendingIntent.FLAG_UPDATE_CURRENT));

        //刷新
        Intent intentRefresh = new Intent(context, WeatherClientService.class);
        intentRefresh.setAction("com.weather.widget.weatherclockwidgetport.CLICK_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh,
                PendingIntent.getService(context, 0, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
