// Stand-in for Google Maps' BitmapDescriptor under the shrunk name Home was built against.
package com.google.android.gms.maps.model;

public final class a extends BitmapDescriptor {
    a(int resourceId) {
        super(resourceId);
    }
}
