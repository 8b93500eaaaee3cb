// Stand-in for Google Maps' BitmapDescriptorFactory under the shrunk name Home was built against.
package com.google.android.gms.maps.model;

public final class b {
    public static a a(int resourceId) {
        return new a(resourceId);
    }
}
