// Stand-in de com.google.android.gms.maps.model.Polyline (Google Maps SDK): una línea puesta en el GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> polilineasDelMapa;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final boolean geodesic;

    /** La crea GoogleMap.addPolyline; polilineasDelMapa es la lista del mapa que la contiene. */
    public Polyline(PolylineOptions opciones, List<Polyline> polilineasDelMapa) {
        this.polilineasDelMapa = polilineasDelMapa;
        this.points = new ArrayList<LatLng>(opciones.points);
        this.color = opciones.color;
        this.width = opciones.width;
        this.geodesic = opciones.geodesic;
    }

    public void remove() {
        polilineasDelMapa.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isGeodesic() {
        return geodesic;
    }
}
