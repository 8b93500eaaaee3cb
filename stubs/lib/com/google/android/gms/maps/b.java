// Stand-in for Google Maps' CameraUpdateFactory under the shrunk name Home was built against.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class b {
    public static CameraUpdate a(LatLng target, float zoom) {
        return CameraUpdateFactory.newLatLngZoom(target, zoom);
    }

    public static CameraUpdate a(float zoom) {
        return CameraUpdateFactory.a(zoom);
    }
}
