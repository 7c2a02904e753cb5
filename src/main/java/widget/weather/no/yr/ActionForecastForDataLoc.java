/*
 * Fetches a forecast from a URL stored in the widget's settings string and reports it through a
 * callback. build stores the application context, handler, widget id and settings; start requires
 * a non-null callback and launches an AsyncTask. The task reads the URL, downloads only when a URL
 * exists and the device is online, applies settings to any result, maps the outcome to a
 * RefreshingTask code and posts onFin to the handler.
 */
package widget.weather.no.yr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.Nullable;

import widget.weather.no.yr.data.PrefsWidgetSettings;
import widget.weather.no.yr.data.WeatherConnection;
import widget.weather.no.yr.data.WeatherForecastForLoc;

/**
 *
 * This action generates a weather forecast for
 * a locations described in mSettings string
 *
 *
 */

public class ActionForecastForDataLoc {

    /**
     * The application context from build, used for the connectivity check on the worker thread.
     */
    private Context mAppContext;
    /**
     * onFin always runs on this handler's thread, not on the AsyncTask worker.
     */
    private Handler handler;
    private int mWidgetId;
    private String mSettings;

    private Callback mCallback;

    public static ActionForecastForDataLoc build(final Context appContext,
                                             final Handler bgHandler,
                                             final int widgetId,
                                             final String settings) {

        ActionForecastForDataLoc action = new ActionForecastForDataLoc();
        action.mWidgetId = widgetId;
        action.mSettings = settings;

        action.mAppContext = appContext.getApplicationContext();

        action.handler = bgHandler;

        return action;
    }

    /**
     * Throws IllegalArgumentException for a null callback before any background work begins.
     */
    public void start(final Callback cb) {

        mCallback = cb;

        if (null == mCallback) {
            throw new IllegalArgumentException();
        }
        new AsyncTask<Void, Void, Integer>() {

            // Written on the worker and read by the Runnable posted to the handler.
            WeatherForecastForLoc forecastForLoc;

            @Override
            protected Integer doInBackground(final Void... voids) {

                // A missing URL fetches nothing and is reported to the callback with
                // ERR_TYPE_CONFIG_ERROR.
                final String forecastURL = PrefsWidgetSettings.getURL(mSettings);

                // Reset to null so that a skipped fetch leaves no result.
                forecastForLoc = null;

                final WeatherConnection connection = new WeatherConnection();
                // With no internet connection, forecastForLoc stays null and the result is
                // ERR_TYPE_FETCH_FAILED.
                // There is no 429 handling on this path.
                if (null != forecastURL && connection.hasConnectionToInternet(mAppContext)) {
                    forecastForLoc = connection.getWeatherDataFromURL(forecastURL);
                }

                int toReturn;
                // A non-null forecast gets the chunked option and a refresh timestamp before it is
                // reported.
                if (forecastForLoc != null) {
                    forecastForLoc.applyIsChunkedOption(mSettings);
                    forecastForLoc.setLastRefresh(System.currentTimeMillis());
                    toReturn = RefreshingTask.ERR_TYPE_SUCCESS_DATA_REFRESHED;
                }
                else {
                    // A null URL yields ERR_TYPE_CONFIG_ERROR even when offline; with a URL, a
                    // failed or skipped download yields ERR_TYPE_FETCH_FAILED.
                    toReturn = null == forecastURL ? RefreshingTask.ERR_TYPE_CONFIG_ERROR : RefreshingTask.ERR_TYPE_FETCH_FAILED;
                }

                final int errorCode = toReturn;
                // onFin is delivered on the handler's thread. weatherData is null unless the code
                // is ERR_TYPE_SUCCESS_DATA_REFRESHED.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onFin(mWidgetId, errorCode, forecastForLoc);
                    }
                });

                return toReturn;
            }

        }.execute();
    }

    /**
     * onFin receives the widget id from build, the RefreshingTask code and the forecast when one
     * was fetched.
     */
    public static interface Callback {
        void onFin(final int widgetId,
                   final int errorCode,
                   @Nullable final WeatherForecastForLoc weatherData);
    }

}
