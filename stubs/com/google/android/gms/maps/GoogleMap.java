// Stand-in for the Maps SDK's map (the map renderer does not run here): it keeps what it is told,
// so that the map type, camera, circles, marker and listeners can be read back; animateCamera
// finishes at once and snapshot hands over a plain bitmap of the map view's size.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final View vista;
    private final UiSettings uiSettings = new UiSettings();
    private int mapType;
    private boolean myLocation;
    private CameraPosition camara;
    public final List<CircleOptions> circulos = new ArrayList<>();
    public MarkerOptions marca;
    public OnMapClickListener oyenteClick;
    public OnMapLongClickListener oyenteClickLargo;

    GoogleMap(View vista) {
        this.vista = vista;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocation = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocation;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Null until the camera is first moved, unlike the Maps SDK, which always reports a position.
     */
    public CameraPosition getCameraPosition() {
        return camara;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        oyenteClick = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        oyenteClickLargo = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camara = update.posicion;
    }

    public void animateCamera(CameraUpdate update) {
        camara = update.posicion;
    }

    /**
     * Calls onFinish before returning, whereas the Maps SDK animates and calls back later.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        camara = update.posicion;
        callback.onFinish();
    }

    public void clear() {
        circulos.clear();
        marca = null;
    }

    /**
     * Returns nothing, where the Maps SDK returns a Circle.
     */
    public void addCircle(CircleOptions options) {
        circulos.add(options);
    }

    public void addMarker(MarkerOptions options) {
        marca = options;
    }

    /**
     * Calls back at once with a flat one-colour bitmap, not a rendered map.
     */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, vista.getWidth()), Math.max(1, vista.getHeight()),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 230, 200));
        callback.onSnapshotReady(bitmap);
    }
}
