// Stand-in for Google Maps' MarkerOptions under the shrunk name Home was built against.
package com.google.android.gms.maps.model;

public final class g extends MarkerOptions {
}
