// Stand-in for Google Maps' GoogleMap under the shrunk name Home was built against.
package com.google.android.gms.maps;

public final class c extends GoogleMap {
}
