// Stand-in for Google Maps' MarkerOptions, with the field names the app sets: position, title, snippet, icon.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    public LatLng a_4;
    public String b_3;
    public String c_3;
    public BitmapDescriptor d;
}
