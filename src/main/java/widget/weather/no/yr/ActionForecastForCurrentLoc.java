/*
 * Produces a forecast for the device's current position and reports it once through a callback.
 * build stores the application context, a handler, a widget id and a settings string, and start
 * takes the callback and asks it for a location. If a location exists, work begins at once;
 * otherwise the caller must later call onLocationFound or onLocationFailed, and mIsFired lets only
 * the first of those take effect. On the found path an AsyncTask reverse-geocodes the position,
 * fetches time info and the forecast off the main thread, maps the outcome to a RefreshingTask
 * code, and posts onFin to the handler.
 */
package widget.weather.no.yr;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Pair;

import widget.weather.no.yr.data.Geocoding;
import widget.weather.no.yr.data.WeatherConnection;
import widget.weather.no.yr.data.WeatherForecastForLoc;

/**
 *
 * This action does the following:
 *
 * 1) Gets current device location
 * 2) Converts from coordinates to a place name
 * 3) Gets weather info for coordinates
 *
 *
 */

public class ActionForecastForCurrentLoc {

    /**
     * build stores getApplicationContext() here, so the action does not keep the caller's own
     * context alive while the task runs.
     */
    private Context mAppContext;
    /**
     * Handler whose thread runs the successful-path onFin; onLocationFailed calls back on the
     * caller's thread instead.
     */
    private Handler handler;
    private int mWidgetId;
    private String mSettings;

    /**
     * Set by the first of onLocationFound or onLocationFailed; later calls to either only log and
     * return.
     */
    private boolean mIsFired = false;

    private Callback mCallback;

    /**
     * start must be called before onLocationFound or onLocationFailed, because both dereference
     * mCallback.
     */
    public static ActionForecastForCurrentLoc build(final Context appContext,
                                             final Handler bgHandler,
                                             final int widgetId,
                                             final String settings) {

        ActionForecastForCurrentLoc action = new ActionForecastForCurrentLoc();
        action.mWidgetId = widgetId;
        action.mSettings = settings;

        action.mAppContext = appContext.getApplicationContext();

        action.handler = bgHandler;

        return action;
    }

    /**
     * The callback is polled for a location only once, here; a null location only logs, leaving
     * the result to a later onLocationFound or onLocationFailed.
     */
    public void start(final Callback cb) {

        mCallback = cb;

        if (null == mCallback)
            throw new IllegalArgumentException();


        final Location currentLocation = mCallback.getCurrentLocation();
        if (null == currentLocation) {
            Log.i("ActionForecastForCurrentLoc started, " +
                    "but the location is not yet available; waiting");
        }
        else {
            //  we have a coordinate! go full steam ahead
            onLocationFound(currentLocation);
        }



    }


    /**
     * Passes errorCode through unchanged with a null forecast, synchronously on the calling
     * thread.
     */
    public void onLocationFailed(final int errorCode) {
        if (mIsFired) {
            Log.i("ActionForecastForCurrentLoc onLocationFailed -> is-fired == true");
            return;
        }
        mIsFired = true;
        mCallback.onFin(mWidgetId, errorCode, null);
    }

    public void onLocationFound(final Location location) {
        if (mIsFired) {
            Log.i("ActionForecastForCurrentLoc onLocationFound -> is-fired == true");
            return;
        }
        // The flag is set before the null check, so a null location throws but still blocks any
        // later onLocationFailed.
        mIsFired = true;

        if (null == location)
            throw new IllegalArgumentException();

        new AsyncTask<Void, Void, Integer>() {

            // Written on the AsyncTask worker and read later by the Runnable posted to the
            // handler.
            WeatherForecastForLoc forecastForLoc;
            // -1 marks that no HTTP response code was recorded; only 429 gets its own error code.
            int responseCode = -1;

            @Override
            protected Integer doInBackground(final Void... voids) {

                //  convert from coordinates to a human readable place name
                final Address address = Geocoding.reverseGeocode(mAppContext, location);

                // "-" placeholders mean the forecast request always gets non-null names, even when
                // reverse geocoding returns no address or no place name.
                String tempPlaceName = "-";
                String tempPlaceCountryName = "-";

                if (null != address) {

                    final String placeName = Geocoding.getPlaceName(address);

                    if (null != placeName)
                        tempPlaceName = placeName;

                    // An empty country name is treated like a missing one and keeps the "-"
                    // placeholder.
                    if (address.getCountryName() != null
                            && address.getCountryName().length() > 0)
                        tempPlaceCountryName = address.getCountryName();
                }

                final WeatherConnection connection = new WeatherConnection();
                // With no internet connection, forecastForLoc stays null and responseCode stays
                // -1, so the result is ERR_TYPE_FETCH_FAILED.
                if (connection.hasConnectionToInternet(mAppContext)) {
                        WeatherConnection.TimeInfo yrBackendTimeInfo
                                = connection.getTimeInfo(location.getLatitude(),
                                                        location.getLongitude());

                        // When the backend gives no time info, a TimeInfo built from the
                        // coordinates alone is used, so the forecast fetch still runs.
                        if (null == yrBackendTimeInfo) {
                            yrBackendTimeInfo = new WeatherConnection.TimeInfo(
                                    location.getLatitude(),
                                    location.getLongitude());
                        }

                        // first holds the HTTP response code and second the parsed forecast, which
                        // may be null.
                        final Pair<Integer, WeatherForecastForLoc> forecastPair
                                = connection.getWeatherForecastForCoordinates(tempPlaceName,
                                                                            tempPlaceCountryName,
                                                                            yrBackendTimeInfo);
                        responseCode = forecastPair.first;
                        forecastForLoc = forecastPair.second;
                }

                int toReturn;
                // Only a non-null forecast counts as success; it gets the chunked option from
                // mSettings and is stamped with the current time.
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

                // Copied to a final local so the anonymous Runnable can capture it.
                final int errorCode = toReturn;

                // onFin runs on the handler's thread, not on the AsyncTask worker. weatherData is
                // non-null only with ERR_TYPE_SUCCESS_DATA_REFRESHED.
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
     * getCurrentLocation is read once in start; onFin gets the widget id from build, a
     * RefreshingTask code and the forecast.
     */
    public static interface Callback {
        Location getCurrentLocation();
        void onFin(final int widgetId,
                   final int errorCode,
                   @Nullable final WeatherForecastForLoc weatherData);
    }

}
