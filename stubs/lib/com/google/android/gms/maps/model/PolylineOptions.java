// Stand-in for Google Maps' PolylineOptions: width, colour and the points of the line.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    /**
     * Width and colour start at 0 here; the real defaults are 10 px and opaque black.
     */
    private float width;
    private int color;
    public final List<LatLng> points = new ArrayList<>();

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }
}
