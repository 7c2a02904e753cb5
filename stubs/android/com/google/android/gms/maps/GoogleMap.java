// Stand-in for the Google Maps client (part of Google Play services, which no registry serves).
// Not a map renderer: a plain view that maps its area onto the world (x: longitude -180..180,
// y: latitude 90..-90), draws a grid and the markers, and lets the user press on a marker and drag
// it, as the real map does.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private OnMarkerDragListener dragListener;
    private OnMarkerClickListener clickListener;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * This and the next two setters are empty in this stub. The real map turns its buildings,
     * indoor and traffic layers on or off.
     */
    public void setBuildingsEnabled(boolean enabled) {}

    public void setIndoorEnabled(boolean enabled) {}

    public void setTrafficEnabled(boolean enabled) {}

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        dragListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        clickListener = listener;
    }

    class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density = getResources().getDisplayMetrics().density;
        private Marker pressed;
        private boolean dragging;
        private float downX, downY;

        MapView(Context context) {
            super(context);
            paint.setTextSize(14 * density);
        }

        float x(LatLng p) { return (float) ((p.longitude + 180) / 360 * getWidth()); }

        float y(LatLng p) { return (float) ((90 - p.latitude) / 180 * getHeight()); }

        LatLng toLatLng(float x, float y) {
            double lng = Math.max(-180, Math.min(180, x / getWidth() * 360 - 180));
            double lat = Math.max(-90, Math.min(90, 90 - y / getHeight() * 180));
            return new LatLng(lat, lng);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(170, 210, 240));
            paint.setColor(Color.rgb(120, 160, 190));
            for (int deg = -150; deg <= 150; deg += 30) {
                float gx = x(new LatLng(0, deg)), gy = y(new LatLng(deg / 2.0, 0));
                canvas.drawLine(gx, 0, gx, getHeight(), paint);
                canvas.drawLine(0, gy, getWidth(), gy, paint);
            }
            for (Marker marker : markers) {
                float mx = x(marker.getPosition()), my = y(marker.getPosition());
                paint.setColor(Color.RED);
                canvas.drawCircle(mx, my, 8 * density, paint);
                if (marker.infoWindowShown && marker.title != null) {
                    paint.setColor(Color.BLACK);
                    canvas.drawText(marker.title, mx + 10 * density, my - 10 * density, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pressed = null;
                    dragging = false;
                    downX = event.getX();
                    downY = event.getY();
                    for (Marker marker : markers) {
                        if (Math.hypot(x(marker.getPosition()) - downX, y(marker.getPosition()) - downY) <= 24 * density)
                            pressed = marker;
                    }
                    return pressed != null;
                case MotionEvent.ACTION_MOVE:
                    if (pressed == null || !pressed.draggable)
                        return false;
                    // Here a drag starts once the pointer moves 4 dp from where it went down; the
                    // real map starts a marker drag with a long press.
                    if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) < 4 * density)
                        return true;
                    if (!dragging && dragListener != null)
                        dragListener.onMarkerDragStart(pressed);
                    dragging = true;
                    pressed.setPosition(toLatLng(event.getX(), event.getY()));
                    if (dragListener != null)
                        dragListener.onMarkerDrag(pressed);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (pressed == null)
                        return false;
                    if (dragging) {
                        pressed.setPosition(toLatLng(event.getX(), event.getY()));
                        if (dragListener != null)
                            dragListener.onMarkerDragEnd(pressed);
                    } else if (clickListener == null || !clickListener.onMarkerClick(pressed)) {
                        // With no listener, or one returning false, only the info window opens
                        // here; the real map also moves the camera to the marker.
                        pressed.showInfoWindow();
                    }
                    pressed = null;
                    dragging = false;
                    return true;
                default:
                    return false;
            }
        }
    }
}
