package widget.weather.no.yr;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import widget.weather.no.yr.gui.WeatherWidget;

import static org.robolectric.Shadows.shadowOf;

/** The host's part that Android does for the app: device state, the widget receiver, waiting. */
public class Host {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Google Play services as a device has them: their package is installed. */
    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Registers the manifest's WeatherWidget receiver once the app has started (see README). */
    public static WeatherWidget registerWidgetReceiver() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AppWidgetManager.ACTION_APPWIDGET_UPDATE,
                AppWidgetManager.ACTION_APPWIDGET_DELETED, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED,
                WeatherWidget.TRIGGER_REFRESH, WeatherWidget.ITEM_CLICKED})
            filter.addAction(action);
        WeatherWidget receiver = new WeatherWidget();
        app().registerReceiver(receiver, filter);
        return receiver;
    }

    /** Runs the main looper, and waits for the app's threads, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
