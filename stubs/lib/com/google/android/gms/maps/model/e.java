// Stand-in for Google Maps' MapStyleOptions under the shrunk name Home was built against.
package com.google.android.gms.maps.model;

public final class e extends MapStyleOptions {
    public e(String json) {
        super(json);
    }
}
