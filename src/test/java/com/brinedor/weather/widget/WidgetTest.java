/*
 * Drives the widget end to end under Robolectric through Host, whose installMainApp, placeWidget,
 * tap, settle and package broadcasts the tests rely on. Each test sets up the main app's presence,
 * places a widget, then sends taps, alarms and screen or package broadcasts. It then checks the
 * widget's views, the services and activities started, the alarms scheduled and the stored
 * preferences. useWeather swaps in altered weather through the weather.json property, and the
 * After method clears that property so each test begins from the sample file.
 */
package com.brinedor.weather.widget;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.FontUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

import host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The action the widget uses to ask the service for fresh weather; several tests check that a
     * started service carries it.
     */
    private static final String REQUEST = "com.weather.widget.weatherclockwidgetportservice.REQUEST_WEATHER_DAT";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Host host = new Host();
    /**
     * The shadow of the same AlarmManager the widget schedules on, so tests can inspect the
     * widget's alarms and fire them.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Runs after each test, so a path set by useWeather never carries into the next test.
     */
    @After
    public void useSampleWeather() {
        System.clearProperty("weather.json");
    }

    /** The main app's stand-in serves the sample weather with these changes. */
    private void useWeather(String city, int unit, double temp, double max, double min) throws Exception {
        // Starts from the sample file, read relative to the working directory, and changes only
        // the city, the unit, the current temperature and the first day's high and low; everything
        // else keeps its sample value.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/weather.json")), UTF_8));
        json.put("city", city).put("unit", unit).put("temp", temp);
        json.getJSONArray("daily").getJSONObject(0).put("max", max).put("min", min);
        File file = folder.newFile();
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
        // The new file takes effect the next time the main app's weather is read, which in the
        // tests is the following refresh, alarm or placement.
        System.setProperty("weather.json", file.getPath());
    }

    private View view(int widgetId, int viewId) {
        return host.widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    private int imageRes(View image) {
        // Gives the drawable resource the image was created from, so icons can be compared with
        // R.mipmap ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private Bitmap bitmap(int widgetId, int viewId) {
        // Works only for an image set from a bitmap; an empty image or a resource drawable fails
        // here.
        return ((BitmapDrawable) ((ImageView) view(widgetId, viewId)).getDrawable()).getBitmap();
    }

    /**
     * Order matters: the main app is installed before the widget is placed, and settle runs the
     * queued work so the first fetch is already drawn.
     */
    private int placeWidgetWithMainApp() {
        host.installMainApp();
        int id = host.placeWidget();
        host.settle();
        return id;
    }

    @Test
    public void addingTheWidgetFetchesNowAndArmsTheHalfHourAlarm() {
        // Sends ENABLED straight to a new provider, the broadcast that comes with the first
        // widget, without placing any widget.
        new WidgetProvider().onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));

        assertEquals(REQUEST, shadowOf(host.app).getNextStartedService().getAction());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The repeat interval is 30 minutes, 30*60*1000 = 1,800,000 ms, and the alarm starts the
        // service with the periodic action instead of sending a broadcast.
        assertEquals(30 * 60 * 1000L, alarm.interval);
        assertTrue(shadowOf(alarm.operation).isService());
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void hostUpdateDrawsTheCachedWeather() {
        host.installMainApp();
        int id = host.placeWidget();
        // No settle here: the city must already show from the widget's own update before any
        // queued service work runs.
        assertEquals("Lisbon", text(id, R.id.city));
    }

    @Test
    public void serviceBringsTheMainAppsWeatherToTheWidget() {
        // The main app is not installed yet, so after settling the widget shows the error view and
        // hides the weather block.
        int id = host.placeWidget();
        host.settle();
        assertEquals(View.VISIBLE, view(id, R.id.loading_error).getVisibility());
        assertEquals(View.GONE, view(id, R.id.relativeLayout).getVisibility());

        host.installMainApp();
        WeatherClientService.startWithAction(host.app, REQUEST);
        host.settle();
        // Rebuilds the host's view from the widget's latest remote views, so the checks below see
        // the state that update leaves.
        host.widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);

        assertEquals(R.mipmap.icon_settings, imageRes(view(id, R.id.iv_setting)));
        assertEquals(View.GONE, view(id, R.id.loading_error).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.relativeLayout).getVisibility());
        assertEquals("Lisbon", text(id, R.id.city));
        assertEquals("Scattered clouds", text(id, R.id.weather_des));
        assertEquals(R.mipmap.scatteredclouds, imageRes(view(id, R.id.icon_weather)));
        assertEquals("23°/14°", text(id, R.id.max_min));
        ViewGroup rows = (ViewGroup) view(id, R.id.linearLayout);
        // The sample gives four forecast rows; the weekday text comes from each day's dt in the
        // default locale and time zone.
        assertEquals(4, rows.getChildCount());
        assertEquals("Fri", ((TextView) rows.getChildAt(0).findViewById(R.id.item_week)).getText().toString());
        assertEquals("19°/12°", ((TextView) rows.getChildAt(0).findViewById(R.id.item_temp)).getText().toString());
        assertEquals(R.mipmap.clear, imageRes(rows.getChildAt(3).findViewById(R.id.item_weather)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void temperaturesFollowTheMainAppsUnitAndAreTruncated() throws Exception {
        // Worked example: in Celsius a 21.7 high and a -3.6 low show as 21 and -3, cut toward zero
        // rather than rounded to -4.
        useWeather("Oslo", 0, -3.6, 21.7, -3.6);
        int id = placeWidgetWithMainApp();
        // The current temperature is drawn as a white text bitmap, so it is compared pixel for
        // pixel with one made by the same call, font and size.
        assertEquals("21°/-3°", text(id, R.id.max_min));
        int size = host.app.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        assertTrue(bitmap(id, R.id.temp).sameAs(BitmapUtil.createTextBitmap(host.app, "-3°", FontUtil.getTypeface(), size, 0xFFFFFFFF)));

        // Unit 1 means Fahrenheit: 21.7 gives 71.06 and -3.6 gives 25.52, shown as 71 and 25, and
        // the current temperature turns to 25 as well.
        useWeather("Oslo", 1, -3.6, 21.7, -3.6);
        WeatherClientService.startWithAction(host.app, REQUEST);
        host.settle();
        assertEquals("71°/25°", text(id, R.id.max_min));
        assertTrue(bitmap(id, R.id.temp).sameAs(BitmapUtil.createTextBitmap(host.app, "25°", FontUtil.getTypeface(), size, 0xFFFFFFFF)));
    }

    @Test
    public void refreshTapShowsProgressForFiveSeconds() throws Exception {
        int id = placeWidgetWithMainApp();
        host.tap(id, R.id.iv_refresh);
        assertEquals(View.VISIBLE, view(id, R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, view(id, R.id.iv_refresh).getVisibility());

        // Polls up to 80 times at 100 ms, about eight seconds in all, for the refresh icon to
        // return, which leaves room for the five seconds of progress.
        for (int i = 0; i < 80 && view(id, R.id.iv_refresh).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
        }
        host.widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals("Lisbon", text(id, R.id.city));
        assertEquals(View.VISIBLE, view(id, R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, view(id, R.id.progress).getVisibility());
    }

    @Test
    public void skinTapCopiesAndShowsTheMainAppsBackground() throws Exception {
        int id = placeWidgetWithMainApp();
        // The background image stays empty until a skin tap copies one.
        assertNull(((ImageView) view(id, R.id.widget_background)).getDrawable());

        host.tap(id, R.id.iv_skin);
        host.widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals("Lisbon", text(id, R.id.city));

        String path = PrefsUtil.getString(host.app, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // The stored path must point to a byte-for-byte copy of the background the main app
        // serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/background.png")), Files.readAllBytes(Paths.get(path)));
        assertEquals(160, bitmap(id, R.id.widget_background).getWidth());
    }

    @Test
    public void settingAndWeatherTapsOpenTheMainAppOnlyWhileItIsThere() {
        int id = placeWidgetWithMainApp();
        host.tap(id, R.id.iv_setting);
        // Both the setting tap and the weather tap must start an activity aimed at the main app's
        // package.
        assertEquals(WeatherDataManager.MAIN_APP_PACKAGE, shadowOf(host.app).getNextStartedActivity().getPackage());
        host.tap(id, R.id.relativeLayout);
        assertEquals(WeatherDataManager.MAIN_APP_PACKAGE, shadowOf(host.app).getNextStartedActivity().getPackage());

        // Once the package is gone, the same weather tap starts no activity at all.
        shadowOf(host.app.getPackageManager()).removePackage(WeatherDataManager.MAIN_APP_PACKAGE);
        host.tap(id, R.id.relativeLayout);
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void alarmRefreshesTheWeatherOnlyWhileOnline() throws Exception {
        int id = placeWidgetWithMainApp();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        useWeather("Porto", 0, 18, 20, 10);

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the alarm changes nothing, so the old city stays.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        alarm.operation.send();
        host.settle();
        assertEquals("Lisbon", text(id, R.id.city));

        // Restoring the saved network lets the same alarm bring in the new city.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        alarm.operation.send();
        host.settle();
        assertEquals("Porto", text(id, R.id.city));
    }

    @Test
    public void offlineTheWidgetArmsNoAlarm() {
        // Set offline before placing, so the widget starts no fetch and arms no alarm.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.installMainApp();
        host.placeWidget();
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void screenOnRefreshesAtMostEveryTenMinutes() {
        placeWidgetWithMainApp();

        // The looper must be idled after each broadcast before the screen receiver's work can be
        // seen.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(REQUEST, shadowOf(host.app).getNextStartedService().getAction());

        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // A second screen-on straight after the first starts nothing, because under ten minutes
        // have passed.
        assertNull(shadowOf(host.app).getNextStartedService());

        // Backdating the stored time by exactly ten minutes lets the next screen-on through, so
        // ten minutes counts as long enough.
        PrefsUtil.putLong(host.app, "screen_on", System.currentTimeMillis() - 10 * 60 * 1000L);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(REQUEST, shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void mainAppInstalledIsWelcomedOnlyTheFirstTime() {
        int id = host.placeWidget();
        host.settle();
        host.installMainApp();

        // The first added broadcast sets the settings icon, opens the main app and brings in its
        // weather.
        host.sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, false);
        assertEquals(R.mipmap.icon_settings, imageRes(view(id, R.id.iv_setting)));
        assertEquals(WeatherDataManager.MAIN_APP_PACKAGE, shadowOf(host.app).getNextStartedActivity().getPackage());
        assertEquals("Lisbon", text(id, R.id.city));

        host.sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, false);
        // A second added broadcast opens nothing more.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void mainAppUpdatedKeepsTheSettingsAndRemovedShowsTheLogo() {
        int id = placeWidgetWithMainApp();
        host.sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, false);
        // A removed broadcast and an added one, both sent with true, must leave the settings icon
        // in place.
        host.sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, true);
        host.sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, true);
        assertEquals(R.mipmap.icon_settings, imageRes(view(id, R.id.iv_setting)));

        // This time the package is dropped before the removed broadcast, so the icon turns to the
        // logo while the last weather stays on screen.
        shadowOf(host.app.getPackageManager()).removePackage(WeatherDataManager.MAIN_APP_PACKAGE);
        host.sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, false);
        host.widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals(R.mipmap.weather_logo, imageRes(view(id, R.id.iv_setting)));
        assertEquals("Lisbon", text(id, R.id.city));
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndTheAlarm() {
        int id = placeWidgetWithMainApp();
        assertNotNull(alarms.peekNextScheduledAlarm());

        // DISABLED is the broadcast for the last widget going away; it must cancel the alarm and
        // stop the service.
        host.widgets.getAppWidgetProviderFor(id).onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        host.settle();

        assertNull(alarms.peekNextScheduledAlarm());
        // Stopping the service unregisters its ScreenListenerReceiver, so no such receiver may
        // remain registered.
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof ScreenListenerReceiver));
    }
}
