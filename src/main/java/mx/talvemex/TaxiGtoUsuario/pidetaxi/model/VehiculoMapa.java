package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

/**
 * Taxi cercano que se pinta en el mapa (posición y rumbo).
 * CLASE MODELO
 */
public class VehiculoMapa {

    private String concesion;
    private double latitud;
    private double longitud;
    // Rumbo en grados, para girar el marcador
    private float bearing;

    /**
     * Constructor con los datos que manda el servidor de cada taxi disponible; el mapa solo usa
     * la concesión, la posición y el rumbo.
     */
    public VehiculoMapa(String concesion, String tio, double latitud, double longitud, float bearing
            , float velocidad, String tipoTaxi, float distancia) {
        // Only concesion, position and bearing are stored. tio, velocidad, tipoTaxi and distancia
        // are dropped and cannot be read back. No value is range-checked.
        this.concesion = concesion;
        this.latitud = latitud;
        this.longitud = longitud;
        this.bearing = bearing;
    }

    public String getConcesion() {
        return concesion;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public float getBearing() {
        return bearing;
    }
}
