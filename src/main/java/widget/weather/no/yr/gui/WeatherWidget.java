/*
 * Widget provider that draws a refreshing placeholder image for each affected widget and then
 * hands the widget id to a RefreshingTask, which is expected to supply the real content. onUpdate,
 * onAppWidgetOptionsChanged and the custom TRIGGER_REFRESH and ITEM_CLICKED broadcasts all end in
 * onWidgetUpdatedRequested, except clicks that open a browser or the settings screen. Per-widget
 * state lives in the "locs" and "forecasts" shared preferences, keyed by the widget id as a
 * decimal string, and onDeleted clears those keys. Broadcast work is posted to a Handler rather
 * than run inside onReceive.
 */
package widget.weather.no.yr.gui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;

import widget.weather.no.yr.App;
import widget.weather.no.yr.Log;
import widget.weather.no.yr.R;
import widget.weather.no.yr.RefreshingTask;
import widget.weather.no.yr.data.PrefsWidgetSettings;
import widget.weather.no.yr.data.WeatherForecastForLoc;

/**
 * The widget's provider. Updates show a refreshing image and then request data through
 * the RefreshingTask. Broadcasts are handled in onReceive:
 * 1. TRIGGER_REFRESH refreshes one widget or all widgets
 * 2. ITEM_CLICKED opens a link, the settings activity or refreshes the widget
 */
public class WeatherWidget extends AppWidgetProvider {

    /**
     * Fallback width in pixels, used when the reported minimum width converts to 0 px.
     */
    public static final int WIDGET_WIDTH_DEFAULT = 200;

    /**
     * Each provider instance builds its own task from the App-wide context and background handler.
     */
    private RefreshingTask refreshingTask
            = new RefreshingTask(App.getContext(), App.getBgHandler());
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the provider; work posted from onReceive runs after onReceive has returned.
     */
    private Handler handler = new Handler();

    // Values for uniquely identifying different list item click types
    public static final String LIST_ITEM_CLICK_KEY = "LIST_ITEM_CLICK";
    /**
     * The values 1 to 3 must stay distinct and differ from -1, the default onReceive uses when the
     * extra is missing, so a click without a type matches no branch and is ignored.
     */
    public static final int LIST_ITEM_CLICK_TYPE_LINK = 1;
    public static final int LIST_ITEM_CLICK_TYPE_REFRESH = 2;
    public static final int LIST_ITEM_CLICK_TYPE_SETTINGS = 3;

    public static final String ITEM_CLICKED = "widget.weather.no.yr.ITEM_CLICKED";
    public static final String TRIGGER_REFRESH = "widget.weather.no.yr.TRIGGER_REFRESH";
    public static final String KEY_FORCE_RELOAD = "force_reload";
    public static final String URL_KEY = "URL_KEY";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i("WeatherWidget#onUpdate");
        for (int appWidgetId : appWidgetIds) {
            // System updates always force a data refresh for every listed widget.
            onWidgetUpdatedRequested(appWidgetManager, context, appWidgetId, true);
        }
    }

    /**
     * The placeholder is pushed before the request so the widget shows progress while the task
     * works. The location string may be null for a widget with no entry in "locs"; it is passed to
     * the image generator as is.
     */
    private void onWidgetUpdatedRequested(final AppWidgetManager appWidgetManager, final Context context, int appWidgetId, boolean forceDataRefresh) {
        // show a refreshing image while the data is requested
        SharedPreferences locsSettings = context.getSharedPreferences("locs", Context.MODE_PRIVATE);
        String locString = locsSettings.getString(Integer.toString(appWidgetId), null);
        int widgetWidthPx = getWidgetsWidth(context, appWidgetId);
        RemoteViews progressBar = new RemoteViews(context.getPackageName(), R.layout.widget_layout_refreshing);
        progressBar.setImageViewBitmap(R.id.widgetRefreshingImgView, new WidgetsImageGenerator(context, locString, widgetWidthPx).generateImageWithText(R.string.widget_refreshing, appWidgetId));
        appWidgetManager.updateAppWidget(appWidgetId, progressBar);
        Log.i("WeatherWidget onWidgetUpdatedRequested widgetId:" + appWidgetId + " forceDataRefresh:" + forceDataRefresh);
        refreshingTask.request(appWidgetId, forceDataRefresh);
    }

    /**
     * A resize or other options change only redraws at the new width and lets the task reuse
     * existing data, since forceDataRefresh is false.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        onWidgetUpdatedRequested(appWidgetManager, context, appWidgetId, false);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i("WeatherWidget#onReceive action:" + intent.getAction());
        // The superclass dispatches the standard widget actions to onUpdate, onDeleted and
        // onAppWidgetOptionsChanged; only the two custom actions reach the branches below.
        super.onReceive(context, intent);
        if (TRIGGER_REFRESH.equals(intent.getAction())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A broadcast without a widget id yields INVALID_APPWIDGET_ID, which
                    // updateWidget treats as "refresh all widgets".
                    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    boolean forceRefresh = intent.getBooleanExtra(KEY_FORCE_RELOAD, false);
                    updateWidget(context, appWidgetId, forceRefresh);
                }
            });
        } else if (ITEM_CLICKED.equals(intent.getAction())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int listItemClickType = intent.getIntExtra(LIST_ITEM_CLICK_KEY, -1);
                    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

                    if (listItemClickType == LIST_ITEM_CLICK_TYPE_LINK) {
                        SharedPreferences sharedPrefRetrievedLocs = context.getSharedPreferences("locs", Context.MODE_PRIVATE);
                        String recentLocSelection = sharedPrefRetrievedLocs.getString(Integer.toString(appWidgetId), null);
                        String desiredUrl = null;
                        // The URL carried by the click is used only for the DATA_LOC location
                        // type; every other type falls back to the root site.
                        if (PrefsWidgetSettings.getLocTypeSelection(recentLocSelection).equals(PrefsWidgetSettings.LocTypeSelection.DATA_LOC.name())) {
                            desiredUrl = intent.getStringExtra(URL_KEY);
                        }
                        if (desiredUrl == null || !isWebUrl(desiredUrl)) { // no web url for this loc
                            desiredUrl = "http://www.yr.no"; // just go to the root url
                        }
                        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
                        browseIntent.setData(Uri.parse(desiredUrl));
                        // Starting an activity from a non-Activity context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        browseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(browseIntent);
                    } else if (listItemClickType == LIST_ITEM_CLICK_TYPE_SETTINGS) {
                        Intent configActivityIntent = new Intent();
                        configActivityIntent.setClass(context, ConfigActivityV2.class);
                        // The settings screen receives the widget id so it edits this widget's
                        // configuration.
                        configActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        configActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        configActivityIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(configActivityIntent);
                    } else if (listItemClickType == LIST_ITEM_CLICK_TYPE_REFRESH) {
                        updateWidget(context, appWidgetId, true);
                    }
                }
            });
        }
    }

    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes the location entry of every deleted widget; apply writes asynchronously.
        SharedPreferences locsSettings = context.getSharedPreferences("locs", Context.MODE_PRIVATE);
        SharedPreferences.Editor locsEditor = locsSettings.edit();
        for (int i : appWidgetIds) {
            locsEditor.remove(Integer.toString(i));
        }
        locsEditor.apply();

        SharedPreferences forecastsSettings = context.getSharedPreferences("forecasts", Context.MODE_PRIVATE);
        SharedPreferences.Editor forecastsEditor = forecastsSettings.edit();
        for (int i : appWidgetIds) {
            forecastsEditor.remove(Integer.toString(i));
            // The rate-limit and retrieval-time entries use the widget id with a prefix, so widget
            // 7 also drops TOO_MANY_REQUESTS + "7" and MILLIS_DATA_RETRIEVED + "7".
            forecastsEditor.remove(WeatherForecastForLoc.TOO_MANY_REQUESTS + Integer.toString(i));
            forecastsEditor.remove(WeatherForecastForLoc.MILLIS_DATA_RETRIEVED + Integer.toString(i));
        }
        forecastsEditor.apply();
    }

    /**
     * Updates the widget's content
     *
     * @param context     used to generate the images
     * @param appWidgetId the widget to update, or AppWidgetManager.INVALID_APPWIDGET_ID to update all widgets
     */
    private void updateWidget(Context context, int appWidgetId, boolean forceRefresh) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // INVALID_APPWIDGET_ID selects every widget instance registered for this provider class.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // update the passed widgetId
            onWidgetUpdatedRequested(appWidgetManager, context, appWidgetId, forceRefresh);
        } else {
            // update all widgets
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WeatherWidget.class));
            for (int id : ids) {
                onWidgetUpdatedRequested(appWidgetManager, context, id, forceRefresh);
            }
        }
    }

    /**
     * Gets the widget's minimum width in pixels.
     *
     * @param appWidgetId The widget Id to get the width for
     * @return the width in pixels, or WIDGET_WIDTH_DEFAULT if it could not be calculated
     */
    public static int getWidgetsWidth(Context context, int appWidgetId) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        Bundle widgetSizeOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Bundle.getInt returns 0 when the option is absent, which leads to the default width
        // below.
        int minimumWidthDp = widgetSizeOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        // Converts dp to px with truncation, e.g. 180 dp × density 2.0 = 360 px.
        int widgetWidthInPx = (int) (minimumWidthDp * metrics.density);
        int widgetWidth = widgetWidthInPx;
        // Only an exact 0 triggers the fallback, e.g. a missing option or a width under 1 px after
        // truncation; any positive result is returned unchanged.
        if (widgetWidthInPx == 0) {
            Crashlytics.log("could not calculate the ");
            widgetWidth = WIDGET_WIDTH_DEFAULT;
        }

        return widgetWidth;
    }
}
