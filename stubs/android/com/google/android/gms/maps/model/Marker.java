// Stand-in for the Google Maps client (part of Google Play services, which no registry serves): a
// marker on the stand-in map; showing its info window draws its title beside it.
package com.google.android.gms.maps.model;

import android.view.View;

public class Marker {

    private LatLng position;
    public final boolean draggable;
    public final String title;
    public boolean infoWindowShown;
    private final View mapView;

    public Marker(MarkerOptions options, View mapView) {
        position = options.position;
        draggable = options.draggable;
        title = options.title;
        this.mapView = mapView;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        mapView.invalidate();
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        mapView.invalidate();
    }
}
