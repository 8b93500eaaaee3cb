// Stand-in for Google Maps' GoogleMap (a map renderer with Google's services behind it): draws nothing,
// keeps what the screens put on it: markers, lines, camera, style and switches.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<PolylineOptions> polylines = new ArrayList<>();
    public final UiSettings uiSettings = new UiSettings();
    public CameraUpdate camera;
    public MapStyleOptions style;
    public boolean myLocationEnabled;
    public boolean trafficEnabled;

    /** Clears markers and lines. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void animateCamera(CameraUpdate update) {
        // Takes effect at once; on the real map the camera reaches the target after an animation.
        camera = update;
    }

    public void b() {
        myLocationEnabled = true;
    }

    public void c() {
        trafficEnabled = true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapStyle(MapStyleOptions options) {
        style = options;
    }
}
