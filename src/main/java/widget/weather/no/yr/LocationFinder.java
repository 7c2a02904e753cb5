/*
 * Supplies continuous device locations through Google Play services' fused location API.
 * startLooking checks the coarse location permission and reports onFailedMissingPermission if it
 * is missing. Otherwise it builds a balanced-power request and connects a GoogleApiClient, which
 * requests updates when connected. Each update is stored for getLocation and forwarded to the
 * callback until cleanup removes updates, disconnects and drops the callback. A failed connection
 * reports onFailed.
 */
package widget.weather.no.yr;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationFinder {

    /**
     * Stays null when permission is missing, which makes cleanup return early.
     */
    private GoogleApiClient googleApiClient = null;
    private LocationRequest locationRequest;
    /**
     * The most recent update; getLocation returns null until the first one arrives.
     */
    private Location foundLocation;

    private Context context;
    private Callback callback;

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks
            = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            Log.i("successfully connected to GoogleApiClient");
            // Updates are requested only after the client connects, using the request built in
            // start.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                    locationRequest, locationListener);
        }

        @Override
        public void onConnectionSuspended(int i) {
            // Suspension is only logged; the callback is not told.
            Log.i("GoogleApiClient onConnectionSuspended");
        }
    };

    private GoogleApiClient.OnConnectionFailedListener
            connectionFailedListener
            = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Log.i("GoogleApiClient onConnectionFailed");
            // The callback set in startLooking is told of the failure; no retry is made.
            callback.onFailed();
        }
    };

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stored before forwarding, so getLocation already returns this location while the
            // callback runs.
            foundLocation = location;
            callback.onLocationUpdated(location);

            //  do not stop looking; we continue picking new locations
        }
    };

    /**
     * Throws IllegalArgumentException for a null context or callback; a missing permission is
     * reported through the callback, not by an exception.
     */
    public void startLooking(final Context context, final Callback callback) {

        if (null == callback || null == context)
            throw new IllegalArgumentException();

        this.context = context;

        this.callback = callback;

        start();
    }

    /**
     * Does nothing if start never created a client; otherwise it stops updates before
     * disconnecting, since removeLocationUpdates needs the client.
     */
    public void cleanup() {

        if (null == googleApiClient)
            return;

        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient,
                locationListener);
        googleApiClient.disconnect();
        callback = null;
    }

    public Location getLocation() {
        return foundLocation;
    }

    private void start() {


        // The check runs before any client exists, so a missing permission yields only
        // onFailedMissingPermission and no connection attempt.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Log.i("have permission ACCESS_COARSE_LOCATION");
        }
        else {
            Log.i("don't have permission ACCESS_COARSE_LOCATION");
            callback.onFailedMissingPermission();
            return;
        }


        locationRequest = LocationRequest.create();

        // priorities: PRIORITY_HIGH_ACCURACY
        // slow updates: PRIORITY_LOW_POWER
        // very slow updates: PRIORITY_NO_POWER
        // "city block accuracy": PRIORITY_BALANCED_POWER_ACCURACY
        // ^-- This is good enough for our purpose: getting
        // the location so that we can retrieve a weather place
        // for user as a whole

        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Requests an update about every 5000 ms and accepts them as often as every 1000 ms.
        locationRequest.setInterval(5*1000);
        locationRequest.setFastestInterval(1000);

        googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
        googleApiClient.connect();
    }

    /**
     * onLocationUpdated may fire many times; onFailed and onFailedMissingPermission report the two
     * failure paths.
     */
    interface Callback {
        void onLocationUpdated(Location location);
        void onFailed();
        void onFailedMissingPermission();
    }

}
