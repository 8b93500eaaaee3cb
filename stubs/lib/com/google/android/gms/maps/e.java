// Stand-in for Google Maps' OnMapReadyCallback under the shrunk name Home was built against.
package com.google.android.gms.maps;

public interface e {
    void a(c map);
}
