// Stand-in for the Maps SDK's map controls: it keeps what it is told.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls, compass;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public boolean isCompassEnabled() {
        return compass;
    }
}
