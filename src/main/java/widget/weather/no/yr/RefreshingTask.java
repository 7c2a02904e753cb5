/*
 * Refreshes and redraws home-screen weather widgets, one widget id at a time. request posts
 * onStart onto the given Handler, so the start logic runs on that handler's thread. onStart reads
 * the widget's settings string and decides whether cached data is enough; otherwise it starts one
 * forecast action chosen by the location type and records it in runningActions until its callback
 * reaches onFinished. Current-location actions share one LocationFinder, which is created on the
 * first such request, sends its results to every running current-location action, and is torn down
 * once runningActions is empty. onFinished stores fresh results and then draws either the forecast
 * list or an error image.
 */
package widget.weather.no.yr;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import widget.weather.no.yr.data.PrefsWidgetSettings;
import widget.weather.no.yr.data.WeatherForecastForLoc;
import widget.weather.no.yr.data.WidgetListService;
import widget.weather.no.yr.gui.WeatherWidget;
import widget.weather.no.yr.gui.WidgetsImageGenerator;

public class RefreshingTask {

    private static final String TAG = RefreshingTask.class.getSimpleName();

    /**
     * Equals 3,600,000 ms: a forced refresh may fetch again only once the stored data is older
     * than this.
     */
    private static final long HOUR_OF_MILLIS = 3600l * 1000l;

    /**
     * Result codes passed to onFinished and displayError; only their distinctness matters here.
     * SUCCESS_DATA_REFRESHED carries new weather that must be stored, while SUCCESS only redraws
     * what is already cached.
     */
    public static final int ERR_TYPE_SUCCESS_DATA_REFRESHED = 15;
    public static final int ERR_TYPE_NOT_CONFIGURED = 16;
    public static final int ERR_TYPE_NO_LOC_PERMISSION = 11;
    public static final int ERR_TYPE_LOC_FAILED = 12;
    public static final int ERR_TYPE_FETCH_FAILED = 13;
    public static final int ERR_TYPE_CONFIG_ERROR = 14;
    public static final int ERR_TYPE_FETCH_FAILED_TOO_MANY_REQS = 17;
    public static final int ERR_TYPE_SUCCESS = 18;

    private Context context;

    private SharedPreferences prefs;
    private Handler handler;

    /**
     * Maps a widget id to its forecast action while that action is in flight; an entry blocks a
     * second start for the same id. The synchronized wrapper covers single calls only, so
     * iterating it requires holding the map's own lock, as onLocationFailed and onLocationFound
     * do.
     */
    private final Map<Integer, Object> runningActions = Collections.synchronizedMap(new HashMap<Integer, Object>());

    public RefreshingTask(Context context, Handler handler) {
        super();
        this.context = context;
        this.handler = handler;
        // Each widget's settings string is stored here under the widget id in decimal.
        prefs = this.context.getSharedPreferences("locs", Context.MODE_PRIVATE);

    }

    /**
     * Defers the work to the handler. post returns false when the handler's looper is exiting, and
     * then the request is dropped and only logged to Crashlytics.
     */
    public void request(final int widgetId, final boolean forceDataRefresh) {
        if (!handler.post(new Runnable() {
            @Override
            public void run() {
                onStart(widgetId, forceDataRefresh);
            }
        })) {
            Crashlytics.logException(new IllegalStateException());
        }
    }

    private void onStart(final int widgetId, final boolean forceDataRefresh) {
        Log.i("onStart widgetId:" + widgetId);

        // A widget with no stored settings gets the not-configured image. This is checked before
        // the running check, so such a widget is redrawn on every request.
        String settingsStr = prefs.getString(Integer.toString(widgetId), null);
        if (settingsStr == null) {
            displayError(widgetId, ERR_TYPE_NOT_CONFIGURED);
            return;
        }

        if (runningActions.containsKey(widgetId)) {
            // already running
            Log.i("returning, already running");
            return;
        }

        // Example: data retrieved 30 minutes ago gives timeDiff 1,800,000, which is not above
        // 3,600,000, so enoughTimePassed is false.
        long timeDataOld = WeatherForecastForLoc.getTimeDataRetrieved(context, widgetId);
        long timeDiff = System.currentTimeMillis() - timeDataOld;
        boolean enoughTimePassed = timeDiff > 1l * HOUR_OF_MILLIS;

        // A forced refresh that comes too soon shows a toast and redraws the cached data without
        // fetching. No action was registered, but onFinished may still release the location finder
        // if nothing else is running.
        if (forceDataRefresh && (!enoughTimePassed)) {
            Crashlytics.log("requested data refresh, but not enough time has passed");
            Toast.makeText(App.getContext(), R.string.data_refresh_not_allowed, Toast.LENGTH_SHORT).show();
            onFinished(widgetId, ERR_TYPE_SUCCESS, null);
            return;
        }

        // A request that is not forced never fetches; it only redraws the cached forecast.
        if (!forceDataRefresh) {
            onFinished(widgetId, ERR_TYPE_SUCCESS, null);
            return;
        }

        // getLocTypeSelection returns only valid enum names (falling back to GPS_CURRENT), so
        // valueOf does not fail on a bad stored value. The default branch throws for any constant
        // that has no case.
        String locTypeSelectionStr = PrefsWidgetSettings.getLocTypeSelection(settingsStr);
        PrefsWidgetSettings.LocTypeSelection locTypeSelection = PrefsWidgetSettings.LocTypeSelection.valueOf(locTypeSelectionStr);

        switch (locTypeSelection) {

            case DATA_LOC:
                ActionForecastForDataLoc actionForDataLoc =
                        ActionForecastForDataLoc.build(context, handler, widgetId, settingsStr);
                // The action is registered before start. If its callback ran synchronously inside
                // start, onFinished's remove would otherwise run first and leave a stale entry
                // that blocks this widget from ever starting again.
                runningActions.put(widgetId, actionForDataLoc);
                actionForDataLoc.start(new ActionForecastForDataLoc.Callback() {
                    @Override
                    public void onFin(int widgetId, int errCode, WeatherForecastForLoc weather) {
                        onFinished(widgetId, errCode, weather);
                    }
                });
                break;

            case GPS_LOC:
                ActionForecastForGpsLoc actionForGpsLoc =
                        ActionForecastForGpsLoc.build(context, handler, widgetId, settingsStr);
                runningActions.put(widgetId, actionForGpsLoc);
                actionForGpsLoc.start(new ActionForecastForGpsLoc.Callback() {
                    @Override
                    public void onFin(int widgetId, int errCode, WeatherForecastForLoc weather) {
                        onFinished(widgetId, errCode, weather);
                    }
                });
                break;

            case GPS_CURRENT:
                ActionForecastForCurrentLoc actionForCurrentLoc =
                        ActionForecastForCurrentLoc.build(context, handler, widgetId, settingsStr);
                runningActions.put(widgetId, actionForCurrentLoc);
                actionForCurrentLoc.start(new ActionForecastForCurrentLoc.Callback() {
                    @Override
                    public Location getCurrentLocation() {
                        return RefreshingTask.this.getLocation();
                    }
                    @Override
                    public void onFin(int widgetId, int errCode, WeatherForecastForLoc weather) {
                        onFinished(widgetId, errCode, weather);
                    }
                });
                // The finder starts only after the action is in runningActions, so onLocationFound
                // can reach it. Until then, getCurrentLocation gets null. Later current-location
                // requests reuse the running finder.
                initLocationFinder();
                break;

            default:
                throw new IllegalArgumentException();
        }

    }

    /**
     * Returns the shared finder's location, or null when no finder is running.
     */
    public Location getLocation() {
        if (locFinder == null) {
            return null;
        }

        return locFinder.getLocation();
    }

    /**
     * Non-null only from the first current-location request until runningActions becomes empty.
     */
    private LocationFinder locFinder;

    private void initLocationFinder() {
        if (locFinder != null) {
            Log.i("LocationFinder is already initialized");
            return;
        }

        Log.i("initializing LocationFinder");
        locFinder = new LocationFinder();
        locFinder.startLooking(context, new LocationFinder.Callback() {
            @Override
            public void onLocationUpdated(Location location) {
                Log.i("RefreshingTask onLocationUpdated " + location);
                onLocationFound(location);
            }

            @Override
            public void onFailedMissingPermission() {
                // A missing permission is reported one second later through the handler, whereas
                // onFailed reports at once on the calling thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("RefreshingTask LocationFinder onFailedMissingPermission");
                        onLocationFailed(ERR_TYPE_NO_LOC_PERMISSION);
                    }
                }, 1000);

            }

            @Override
            public void onFailed() {
                onLocationFailed(ERR_TYPE_LOC_FAILED);
            }

        });
    }

    /**
     * Clearing the field makes the next current-location request build and start a fresh finder.
     */
    private void cleanupLocationFinder() {
        if (locFinder == null) {
            return;
        }
        locFinder.cleanup();
        locFinder = null;
    }

    /**
     * Passes the failure to every running current-location action and skips actions of the other
     * kinds.
     */
    private void onLocationFailed(int errCode) {
        synchronized (runningActions) {
            for (Map.Entry<Integer, Object> actionEntry : runningActions.entrySet()) {
                Object actionObj = actionEntry.getValue();
                if (!(actionObj instanceof ActionForecastForCurrentLoc)) {
                    continue;
                }
                ActionForecastForCurrentLoc action = (ActionForecastForCurrentLoc) actionObj;
                action.onLocationFailed(errCode);
            }
        }
    }

    /**
     * Delivers each location update to all running current-location actions at once, so they share
     * one fix.
     */
    private void onLocationFound(Location location) {
        synchronized (runningActions) {
            for (Map.Entry<Integer, Object> actionEntry : runningActions.entrySet()) {
                Object actionObj = actionEntry.getValue();
                if (!(actionObj instanceof ActionForecastForCurrentLoc)) {
                    continue;
                }
                ActionForecastForCurrentLoc action = (ActionForecastForCurrentLoc) actionObj;
                action.onLocationFound(location);
            }
        }
    }

    private void onFinished(int widgetId, int errCode, WeatherForecastForLoc weather) {

        // Removal comes first so that the size check at the end sees this action as gone.
        runningActions.remove(widgetId);

        // SUCCESS redraws cached data. REFRESHED stores the weather and time, clears the
        // too-many-requests flag and redraws. TOO_MANY_REQS sets that flag and draws the data as
        // old. FETCH_FAILED draws old data. Any other code shows an error image, which is why
        // displayError needs no case for the fetch-result codes.
        if (ERR_TYPE_SUCCESS == errCode) {
            displayWeather(widgetId, false);

        } else if (ERR_TYPE_SUCCESS_DATA_REFRESHED == errCode) {
            {
                // also store the result/weather
                WeatherForecastForLoc.saveDataForOfflineUse(context, widgetId, weather);
            }
            {
                // This timestamp starts the one-hour window that onStart checks before it allows
                // another forced fetch.
                WeatherForecastForLoc.saveTimeDataRetrieved(context, widgetId, System.currentTimeMillis());
            }
            {
                WeatherForecastForLoc.saveTooManyRequestsInfo(context, widgetId, false);
            }
            displayWeather(widgetId, false);
        } else if (ERR_TYPE_FETCH_FAILED_TOO_MANY_REQS == errCode) {
            WeatherForecastForLoc.saveTooManyRequestsInfo(context, widgetId, true);
            displayWeather(widgetId, true);
        } else if (ERR_TYPE_FETCH_FAILED == errCode) {
            displayWeather(widgetId, true);

        } else {
            displayError(widgetId, errCode);
        }

        // Once the last action is done, the shared location finder is released.
        if (runningActions.size() == 0) {
            cleanupLocationFinder();
            stopSelf();
        }
    }

    /**
     * Draws a text image on the refreshing layout and sets what a tap does. Codes without a case
     * below, including ERR_TYPE_SUCCESS and the too-many-requests code, throw
     * IllegalArgumentException; onFinished sends those codes elsewhere.
     */
    private void displayError(int widgetId, int errCode) {
        Log.i("displayError(" + widgetId + ", .., " + errCode + ")");

        String settingsStr = prefs.getString(Integer.toString(widgetId), null);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int widthPx = WeatherWidget.getWidgetsWidth(context, widgetId);

        String packageName = context.getPackageName();
        RemoteViews views = new RemoteViews(packageName, R.layout.widget_layout_refreshing);

        WidgetsImageGenerator widgetGen = new WidgetsImageGenerator(context, settingsStr, widthPx);

        int stringId = 0;

        switch (errCode) {
            case ERR_TYPE_NO_LOC_PERMISSION:
                stringId = R.string.no_loc_perm;
                break;
            case ERR_TYPE_LOC_FAILED:
                stringId = R.string.loc_fail;
                break;
            case ERR_TYPE_FETCH_FAILED:
                stringId = R.string.fail;
                break;
            case ERR_TYPE_CONFIG_ERROR:
                stringId = R.string.config_err;
                break;
            case ERR_TYPE_SUCCESS_DATA_REFRESHED:
                stringId = R.string.succ;
                break;
            case ERR_TYPE_NOT_CONFIGURED:
                stringId = R.string.not_configured_2;
                break;
            default:
                throw new IllegalArgumentException();
        }

        views.setImageViewBitmap(R.id.widgetRefreshingImgView,
                widgetGen.generateImageWithText(stringId, widgetId));

        if (ERR_TYPE_NO_LOC_PERMISSION == errCode) {
            Intent intentGrantPerm = new Intent(context, GrantPermissionActivity.class);
            intentGrantPerm.putExtra(GrantPermissionActivity.KEY_WIDGET_ID, widgetId);
            // Using widgetId as the request code keeps each widget's PendingIntent separate.
            // FLAG_CANCEL_CURRENT replaces an earlier one so that the new extras take effect.
            PendingIntent piGrantPermission = PendingIntent.getActivity(context, widgetId, intentGrantPerm, PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.widgetRefreshingImgView, piGrantPermission);
        }
        else {
            // The refresh broadcast names no component; it reaches whichever receivers listen for
            // the TRIGGER_REFRESH action.
            Intent refreshIntent = new Intent();
            refreshIntent.setAction(WeatherWidget.TRIGGER_REFRESH);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            PendingIntent piRefresh = PendingIntent.getBroadcast(context, widgetId, refreshIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.widgetRefreshingImgView, piRefresh);
        }

        appWidgetManager.updateAppWidget(widgetId, views);
    }

    private void stopSelf() {
    }

    /**
     * Builds the list layout whose rows come from WidgetListService. isOldData is passed to that
     * service in the intent.
     */
    private void displayWeather(int widgetId, boolean isOldData) {
        Log.i("displayWeather {widgetId:" + widgetId + ", isOldData:" + isOldData + ")");

        String settingsStr = prefs.getString(Integer.toString(widgetId), null);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int widthPx = WeatherWidget.getWidgetsWidth(context, widgetId);
        String packageName = context.getPackageName();

        RemoteViews views = new RemoteViews(packageName, R.layout.widget_layout_default);

        // We need to notify that the data changed to make the forecasts to be actually populated;
        // the unique_key extra and the intent's data uri make each service intent distinct
        Intent svcIntent = new Intent(context, WidgetListService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        svcIntent.putExtra("unique_key", System.currentTimeMillis());
        svcIntent.putExtra(WidgetListService.KEY_SHOWING_OLD_DATA, isOldData);
        // Intent.filterEquals ignores extras but compares the data Uri. Embedding the whole
        // intent, including the unique_key timestamp, therefore makes each call's intent differ.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.listView1, svcIntent);

        WidgetsImageGenerator widgetGen = new WidgetsImageGenerator(context, settingsStr, widthPx);

        // The empty view shows a loading image until the list has rows.
        views.setImageViewBitmap(R.id.emptyImageView,
                widgetGen.generateImageWithText(R.string.loading, widgetId));

        // A blank bitmap, widthPx wide and 10 pixels tall, fills the emptyCenterHack view.
        views.setImageViewBitmap(R.id.emptyCenterHack, Bitmap.createBitmap(widthPx, 10, Bitmap.Config.ARGB_8888));

        views.setEmptyView(R.id.listView1, R.id.empty_view);

        // Each row's fill-in intent is merged into this broadcast to WeatherWidget when the row is
        // tapped.
        Intent templateIntent = new Intent(context, WeatherWidget.class);
        templateIntent.setAction(WeatherWidget.ITEM_CLICKED);
        PendingIntent piTemplate = PendingIntent.getBroadcast(context, widgetId, templateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setPendingIntentTemplate(R.id.listView1, piTemplate);

        appWidgetManager.updateAppWidget(widgetId, views);
    }

}
