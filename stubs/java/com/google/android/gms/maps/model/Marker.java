// Stand-in de com.google.android.gms.maps.model.Marker (Google Maps SDK): un marcador puesto en el GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> marcadoresDelMapa;
    private LatLng position;
    private String title;
    private final BitmapDescriptor icon;
    private float rotation;
    private boolean infoWindowShown;

    /** Lo crea GoogleMap.addMarker; marcadoresDelMapa es la lista del mapa que lo contiene. */
    public Marker(MarkerOptions opciones, List<Marker> marcadoresDelMapa) {
        this.marcadoresDelMapa = marcadoresDelMapa;
        // A null position is kept; the SDK's addMarker rejects it.
        this.position = opciones.position;
        this.title = opciones.title;
        this.icon = opciones.icon;
        this.rotation = opciones.rotation;
    }

    public void remove() {
        marcadoresDelMapa.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
