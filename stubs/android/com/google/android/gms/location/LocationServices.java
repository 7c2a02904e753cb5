// Stand-in for Google Play services (a device service that no registry serves): the fused location
// provider hands on the fixes of the device's own LocationManager (its last known fix, then each
// new one), no faster than the request's fastest interval.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

        /**
         * The real method returns a PendingResult and delivers fused fixes. This one returns
         * nothing and relays each enabled LocationManager provider: first the newest last-known
         * fix, then new fixes, dropping any that arrive sooner than the fastest interval.
         */
        public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                           final LocationListener listener) throws SecurityException {
            final LocationManager manager = (LocationManager)
                    client.getContext().getSystemService(Context.LOCATION_SERVICE);
            removeLocationUpdates(client, listener);

            android.location.LocationListener forwarder = new android.location.LocationListener() {
                private long lastDelivered = -1;

                @Override
                public void onLocationChanged(Location location) {
                    long now = SystemClock.elapsedRealtime();
                    if (lastDelivered >= 0 && now - lastDelivered < request.getFastestInterval())
                        return;
                    lastDelivered = now;
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {}
            };
            forwarders.put(listener, forwarder);

            Location last = null;
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (last == null || fix.getTime() > last.getTime()))
                    last = fix;
                manager.requestLocationUpdates(provider, request.getInterval(), 0, forwarder,
                        Looper.getMainLooper());
            }
            if (last != null)
                forwarder.onLocationChanged(last);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = forwarders.remove(listener);
            if (forwarder != null) {
                LocationManager manager = (LocationManager)
                        client.getContext().getSystemService(Context.LOCATION_SERVICE);
                manager.removeUpdates(forwarder);
            }
        }
    }
}
