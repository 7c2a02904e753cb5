package widget.weather.no.yr;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;

import widget.weather.no.yr.data.WidgetListService;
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

    public static View widgetView(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
    }

    /** The bitmap an ImageView of the widget (or of a drawn row) shows, or null. */
    public static Bitmap image(View root, int imageViewId) {
        ImageView view = root == null ? null : root.findViewById(imageViewId);
        return view == null || !(view.getDrawable() instanceof BitmapDrawable) ? null
                : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The intent the widget's list was given for WidgetListService, as a launcher reads it. */
    public static Intent listServiceIntent(int widgetId) {
        View list = widgetView(widgetId).findViewById(R.id.listView1);
        return list == null ? null : ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mRemoteAdapter"), "mIntent");
    }

    /** The widget's list row as a launcher gets it: from the service's factory for that intent. */
    public static RemoteViews row(int widgetId) {
        WidgetListService service = Robolectric.setupService(WidgetListService.class);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(listServiceIntent(widgetId));
        factory.onCreate();
        factory.onDataSetChanged();
        return factory.getViewAt(0);
    }

    public static View drawRow(int widgetId) {
        return row(widgetId).apply(app(), new FrameLayout(app()));
    }

    /** The fill-in intent a row gives one of its views for clicks. */
    public static Intent fillInIntent(RemoteViews row, int viewId) {
        for (Object action : ReflectionHelpers.<List<?>>getField(row, "mActions")) {
            if (ReflectionHelpers.<Integer>getField(action, "mViewId") == viewId && hasField(action, "mResponse"))
                return ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
        }
        return null;
    }

    private static boolean hasField(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
            for (java.lang.reflect.Field field : c.getDeclaredFields())
                if (field.getName().equals(name))
                    return true;
        return false;
    }
}
