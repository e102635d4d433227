/*
 * Runs one JUnit test from a plain main method so the widget can be driven under Robolectric from
 * the command line. main joins its arguments into the widget.args system property, runs the run
 * test, prints each failure's trace and exits with 0 on success or 1 otherwise. run reads the
 * property back and uses a non-empty first argument as the weather.json property. It then asks
 * Host to install the main app, place a widget and settle before tapping each later argument as a
 * view id. Last it prints the widget's texts, its forecast rows, which listed views are visible
 * and whether an activity was started.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.widget.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The widget's start. Arguments: the main weather app's JSON (stubs/weather.json by default), then
 * the ids of the views to tap in order. Under Robolectric it installs the main app's stand-in,
 * places the widget, taps and prints what the widget shows.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {

    public static void main(String[] args) {
        // A JUnit run takes no arguments, so they travel through a system property joined by
        // spaces, and run splits them apart again on the same space.
        System.setProperty("widget.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(WidgetExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // With no arguments the property is empty, and split then gives one empty string, so
        // args[0] always exists and the empty check leaves weather.json unset.
        String[] args = System.getProperty("widget.args", "").split(" ");
        if (!args[0].isEmpty()) {
            System.setProperty("weather.json", args[0]);
        }
        Host host = new Host();
        host.installMainApp();
        int widgetId = host.placeWidget();
        host.settle();
        // Taps start at index 1 because index 0 is the JSON path; each name is turned into an id
        // through the app's resources, so "iv_refresh" becomes R.id.iv_refresh.
        for (int i = 1; i < args.length; i++) {
            System.out.println("tap " + args[i]);
            host.tap(widgetId, host.app.getResources().getIdentifier(args[i], "id", host.app.getPackageName()));
        }

        View widget = host.widgets.getViewFor(widgetId);
        System.out.println("city: " + text(widget, R.id.city));
        System.out.println("description: " + text(widget, R.id.weather_des));
        System.out.println("high/low: " + text(widget, R.id.max_min));
        ViewGroup days = widget.findViewById(R.id.linearLayout);
        // Prints one line per child of the forecast container, each read through that row's own
        // item_week and item_temp views.
        for (int i = 0; i < days.getChildCount(); i++) {
            System.out.println("day: " + text(days.getChildAt(i), R.id.item_week) + " "
                    + text(days.getChildAt(i), R.id.item_temp));
        }
        StringBuilder visible = new StringBuilder("visible:");
        // Only these eight views are checked, and each is printed by its resource entry name when
        // VISIBLE, so INVISIBLE and GONE views both drop out.
        for (int id : new int[]{R.id.iv_setting, R.id.iv_skin, R.id.iv_refresh, R.id.progress, R.id.loading_error,
                R.id.relativeLayout, R.id.icon_weather, R.id.temp}) {
            if (widget.findViewById(id).getVisibility() == View.VISIBLE) {
                visible.append(' ').append(host.app.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(visible);
        // getNextStartedActivity hands out the next activity start the shadow recorded, and null
        // means none was started.
        Intent launched = shadowOf(host.app).getNextStartedActivity();
        System.out.println("main app launched: " + (launched == null ? "no" : launched.getComponent().flattenToString()));
    }

    /**
     * The id must name a TextView under parent; a missing view or another view type makes the test
     * fail.
     */
    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
