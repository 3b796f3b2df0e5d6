// Stand-in for Google Maps (not the real library, which needs the Play services app): see README.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line to draw: its points, width and colour. */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();
    private float width;
    private int color;

    public PolylineOptions add(LatLng... latLngs) {
        for (LatLng point : latLngs)
            points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    @Override
    public String toString() {
        return "points=" + points + " width=" + width + " color=#" + Integer.toHexString(color);
    }
}
