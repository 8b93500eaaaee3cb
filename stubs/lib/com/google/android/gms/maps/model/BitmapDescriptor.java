// Stand-in for Google Maps' BitmapDescriptor: names the resource a marker is drawn with.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final int resourceId;

    public BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
