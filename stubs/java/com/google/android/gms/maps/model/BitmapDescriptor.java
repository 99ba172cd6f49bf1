// Stand-in de com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK): recuerda de qué se hizo el icono.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int idRecurso; // 0 si es el marcador por defecto
    private final float tono;    // -1 si viene de un recurso

    BitmapDescriptor(int idRecurso, float tono) {
        this.idRecurso = idRecurso;
        this.tono = tono;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitmapDescriptor)) {
            return false;
        }
        BitmapDescriptor otro = (BitmapDescriptor) o;
        return idRecurso == otro.idRecurso && tono == otro.tono;
    }

    @Override
    public int hashCode() {
        return 31 * idRecurso + Float.floatToIntBits(tono);
    }
}
