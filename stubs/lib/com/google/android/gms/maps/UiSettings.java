// Stand-in for Google Maps' UiSettings: the two switches the screens set.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean zoomControls;
    public boolean gestures;

    public void a(boolean enabled) {
        zoomControls = enabled;
    }

    public void a() {
        gestures = true;
    }
}
