// Stand-in de com.google.android.gms.maps.GoogleMap (Google Maps SDK). No dibuja nada, pero guarda el estado
// del mapa: marcadores, polilíneas, relleno, límites de zoom, "mi ubicación", cámara y listeners.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final List<Marker> marcadores = new ArrayList<Marker>();
    private final List<Polyline> polilineas = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camara = new CameraPosition(new LatLng(0, 0), 2.0F, 0, 0);
    private int[] padding = new int[4];
    private float zoomMinimo = 2.0F;
    private float zoomMaximo = 21.0F;
    private boolean myLocationEnabled;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    /** Lo crean MapView y SupportMapFragment; una prueba puede crear uno suelto. */
    public GoogleMap() {
    }

    public Marker addMarker(MarkerOptions opciones) {
        Marker marcador = new Marker(opciones, marcadores);
        marcadores.add(marcador);
        return marcador;
    }

    public Polyline addPolyline(PolylineOptions opciones) {
        Polyline polilinea = new Polyline(opciones, polilineas);
        polilineas.add(polilinea);
        return polilinea;
    }

    public void clear() {
        marcadores.clear();
        polilineas.clear();
    }

    public void moveCamera(CameraUpdate actualizacion) {
        LatLng target = actualizacion.target != null ? actualizacion.target : camara.target;
        float zoom = Float.isNaN(actualizacion.zoom) ? camara.zoom : actualizacion.zoom;
        float tilt = Float.isNaN(actualizacion.tilt) ? camara.tilt : actualizacion.tilt;
        float bearing = Float.isNaN(actualizacion.bearing) ? camara.bearing : actualizacion.bearing;
        zoom = Math.max(zoomMinimo, Math.min(zoomMaximo, zoom));
        camara = new CameraPosition(target, zoom, tilt, bearing);
        // Como el mapa real, avisa en el hilo principal que la cámara se movió y que se detuvo.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onCameraMoveStartedListener != null) {
                    onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public void animateCamera(CameraUpdate actualizacion) {
        // Jumps at once, the same as moveCamera, where the real GoogleMap animates the camera over
        // time.
        moveCamera(actualizacion);
    }

    public CameraPosition getCameraPosition() {
        return camara;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        // The padding is only stored, whereas the real map also shifts its controls and the
        // camera's centre by it.
        padding = new int[]{left, top, right, bottom};
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Nothing is checked here, unlike the real map, which throws SecurityException when the
        // app lacks location permission.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMinZoomPreference(float zoom) {
        zoomMinimo = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        zoomMaximo = zoom;
    }

    public float getMinZoomLevel() {
        return zoomMinimo;
    }

    public float getMaxZoomLevel() {
        return zoomMaximo;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    // Accesos del stand-in para las pruebas (el SDK real no los tiene).

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(marcadores);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polilineas);
    }

    /** {izquierda, arriba, derecha, abajo} */
    public int[] getPadding() {
        return padding.clone();
    }

    public OnMyLocationButtonClickListener getOnMyLocationButtonClickListener() {
        return onMyLocationButtonClickListener;
    }
}
