/*
 * Builds a forecast for a place stored in the settings string, holding its name, country and
 * coordinates, and reports it once through a callback. build stores the application context,
 * handler, widget id and settings, and start launches an AsyncTask after checking the callback.
 * The task reads the stored place, then fetches backend time info, using a local fallback when
 * none comes back. It then fetches the forecast, maps the HTTP response or missing data to a
 * RefreshingTask code and posts onFin to the handler. It follows the same fetch-and-report path as
 * the current-location action but needs no geocoding.
 */
package widget.weather.no.yr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Pair;

import widget.weather.no.yr.data.PrefsWidgetSettings;
import widget.weather.no.yr.data.WeatherConnection;
import widget.weather.no.yr.data.WeatherForecastForLoc;

/**
 *
 * This action generates a weather forecast for
 * a locations marked as GPS in the mSettings strings

 *
 *
 */

public class ActionForecastForGpsLoc {

    /**
     * The application context, used only for the connectivity check.
     */
    private Context mAppContext;
    /**
     * The thread that runs onFin, whatever the outcome.
     */
    private Handler handler;
    private int mWidgetId;
    private String mSettings;

    private Callback mCallback;

    public static ActionForecastForGpsLoc build(final Context appContext,
                                             final Handler bgHandler,
                                             final int widgetId,
                                             final String settings) {

        ActionForecastForGpsLoc action = new ActionForecastForGpsLoc();
        action.mWidgetId = widgetId;
        action.mSettings = settings;

        action.mAppContext = appContext.getApplicationContext();

        action.handler = bgHandler;

        return action;
    }

    /**
     * Throws IllegalArgumentException on a null callback; otherwise the whole fetch runs in the
     * background task.
     */
    public void start(final Callback cb) {

        mCallback = cb;

        if (null == mCallback) {
            throw new IllegalArgumentException();
        }
        new AsyncTask<Void, Void, Integer>() {

            // Set on the worker and read by the Runnable on the handler thread.
            WeatherForecastForLoc forecastForLoc;
            // -1 means no response code was received; only 429 gets a distinct error.
            int responseCode = -1;

            @Override
            protected Integer doInBackground(final Void... voids) {

                // The outer pair holds place name and country, the inner pair latitude and
                // longitude; all four are used without a null check.
                final Pair<Pair<String, String>, // placeName, placeCountryName
                        Pair<Double, Double>> placeOnMapInfo = PrefsWidgetSettings.getPlaceOnMapInfo(mSettings);

                final String tempPlaceName = placeOnMapInfo.first.first;
                final String tempPlaceCountryName = placeOnMapInfo.first.second;

                // Unboxing into double requires both stored coordinates to be non-null.
                final double latitude = placeOnMapInfo.second.first;
                final double longitude = placeOnMapInfo.second.second;

                // Offline, nothing is fetched, responseCode stays -1 and the result is
                // ERR_TYPE_FETCH_FAILED.
                final WeatherConnection connection = new WeatherConnection();
                // With no internet connection, forecastForLoc stays null and responseCode stays
                // -1, so the result is ERR_TYPE_FETCH_FAILED.
                if (connection.hasConnectionToInternet(mAppContext)) {
                        WeatherConnection.TimeInfo yrBackendTimeInfo
                                = connection.getTimeInfo(latitude, longitude);

                        // With no time info from the backend, a TimeInfo built from the stored
                        // coordinates keeps the forecast request going.
                        if (null == yrBackendTimeInfo) {
                            yrBackendTimeInfo = new WeatherConnection.TimeInfo(latitude, longitude);
                        }

                        // first is the HTTP status, second the forecast or null.
                        final Pair<Integer, WeatherForecastForLoc> forecastPair
                                = connection.getWeatherForecastForCoordinates(tempPlaceName,
                                                                                tempPlaceCountryName,
                                                                                yrBackendTimeInfo);

                        responseCode = forecastPair.first;
                        forecastForLoc = forecastPair.second;
                    }

                int toReturn;
                // A non-null forecast gets the chunked option from mSettings and the current time
                // as its last refresh.
                if (forecastForLoc != null) {
                    forecastForLoc.applyIsChunkedOption(mSettings);
                    forecastForLoc.setLastRefresh(System.currentTimeMillis());
                    toReturn = RefreshingTask.ERR_TYPE_SUCCESS_DATA_REFRESHED;
                }
                else {
                    //  HTTP 429: too many requests
                    if (429 == responseCode) {
                        toReturn = RefreshingTask.ERR_TYPE_FETCH_FAILED_TOO_MANY_REQS;
                    }
                    else
                        toReturn = RefreshingTask.ERR_TYPE_FETCH_FAILED;
                }

                final int errorCode = toReturn;
                // onFin runs on the handler's thread, with a null forecast unless the code is
                // ERR_TYPE_SUCCESS_DATA_REFRESHED.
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
     * onFin gets the widget id from build, a RefreshingTask code and the forecast, which is null
     * on failure.
     */
    public static interface Callback {
        void onFin(final int widgetId,
                   final int errorCode,
                   @Nullable final WeatherForecastForLoc weatherData);
    }

}
