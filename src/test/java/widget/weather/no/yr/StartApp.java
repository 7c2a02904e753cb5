/*
 * Runs the app once end to end under Robolectric and prints each step. It prepares the device
 * (Play services, a location fix, a known address, the location permission, the widget receiver),
 * then opens the launcher screen, places and configures a widget, waits for its first refresh and
 * draws a forecast row. The screens and the row are rendered to PNG files under target/screens,
 * and their paths and sizes are printed. main runs the single test through JUnitCore so it can be
 * started as a program, and its exit code tells whether the run succeeded.
 */
package widget.weather.no.yr;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import widget.weather.no.yr.data.ObjSerialization;
import widget.weather.no.yr.data.WeatherForecastForLoc;
import widget.weather.no.yr.gui.ConfigActivityV2;
import widget.weather.no.yr.gui.WeatherWidget;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the app in its host, Robolectric, with the stand-ins. It does the
 * host's part only and writes what it shows into target/screens/. Not a test: `mvn test` leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // JUnitCore honours the RunWith runner on the class, so running from main still gets the
        // Robolectric Android environment.
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Any failure trace is printed first; the exit status is 0 only when the run had no
        // failures, else 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context app = Host.app();
        step("app started; instance id " + app.getSharedPreferences("locs", Context.MODE_PRIVATE).getString("id_key", null));

        Host.installPlayServices();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(60.39);
        fix.setLongitude(5.32);
        fix.setTime(System.currentTimeMillis());
        // The fix and the address share 60.39, 5.32, so the geocoder's within-one-degree search
        // returns Bergen as the nearest place.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Address address = new Address(Locale.ENGLISH);
        address.setLatitude(60.39);
        address.setLongitude(5.32);
        address.setLocality("Bergen");
        address.setCountryName("Norway");
        HostGeocoder.add(address);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The receiver is registered before the widget exists so the update broadcasts that follow
        // reach WeatherWidget.
        Host.registerWidgetReceiver();
        step("device: Play services present, location fix 60.39, 5.32 (Bergen, Norway), location permission granted");

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        step("launcher activity shown: " + screenshot(main, "launcher.png"));

        // The widget is placed with the refreshing layout; its id then keys both the saved
        // settings and the stored forecast.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WeatherWidget.class, R.layout.widget_layout_refreshing);
        step("widget placed on the home screen: id " + widgetId);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, ConfigActivityV2.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ConfigActivityV2 config = Robolectric.buildActivity(ConfigActivityV2.class, configure).setup().get();
        // Idles the main looper once so the configuration screen's posted setup work is done
        // before the screenshot.
        Host.waitFor(() -> true);
        step("configuration screen shown: " + screenshot(config, "configuration.png"));

        // Finish is expected to save the widget's settings under its id in the locs preferences,
        // which the next line reads back.
        shadowOf(config).clickMenuItem(R.id.action_finish);
        String settings = app.getSharedPreferences("locs", Context.MODE_PRIVATE).getString(Integer.toString(widgetId), null);
        step("Finish pressed; result " + (shadowOf(config).getResultCode() == Activity.RESULT_OK ? "OK" : "not OK")
                + "; settings saved: " + settings);

        String key = Integer.toString(widgetId);
        // The refresh runs after Finish. The loop waits both for the stored forecast and for the
        // widget to show its list, since either may come first.
        Host.waitFor(() -> app.getSharedPreferences("forecasts", Context.MODE_PRIVATE).contains(key)
                && Host.widgetView(widgetId).findViewById(R.id.listView1) != null);
        // Stored forecasts are serialized strings that ObjSerialization turns back into the
        // object.
        WeatherForecastForLoc forecast = (WeatherForecastForLoc) ObjSerialization.fromString(
                app.getSharedPreferences("forecasts", Context.MODE_PRIVATE).getString(key, null));
        step("widget refreshed: " + forecast.getPlaceName() + ", " + forecast.getCountry() + "; "
                + forecast.getData().size() + " forecast rows stored");

        View row = Host.drawRow(widgetId);
        step("widget row drawn by WidgetListService's factory: " + screenshot(row, "widget-row.png"));
    }

    private static void step(String line) {
        System.out.println("[start] " + line);
    }

    private static String screenshot(Activity activity, String name) throws IOException {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    private static String screenshot(View view, String name) throws IOException {
        // A view that was never laid out has width 0, which Bitmap.createBitmap rejects. It is
        // first measured at exactly 480 px wide with free height, then laid out at its measured
        // size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill comes first, so transparent parts of the view come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File file = new File("target/screens", name);
        // mkdirs makes target/screens on the first run; FileOutputStream overwrites a file of the
        // same name on later runs.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")";
    }
}
