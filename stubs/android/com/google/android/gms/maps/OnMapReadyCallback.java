// Stand-in for the Google Maps client (part of Google Play services, which no registry serves).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
