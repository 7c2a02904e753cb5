// Stand-in for the Google Maps client (part of Google Play services, which no registry serves).
package com.google.android.gms.maps.model;

public class MarkerOptions {

    LatLng position = new LatLng(0, 0);
    boolean draggable;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
