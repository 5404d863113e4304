// Stand-in for the Maps SDK's camera move factory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition posicion) {
        return new CameraUpdate(posicion);
    }

    /**
     * Works without map initialization, unlike the Maps SDK, which throws until it is initialized.
     */
    public static CameraUpdate newLatLngZoom(LatLng posicion, float zoom) {
        return new CameraUpdate(new CameraPosition.Builder().target(posicion).zoom(zoom).build());
    }
}
