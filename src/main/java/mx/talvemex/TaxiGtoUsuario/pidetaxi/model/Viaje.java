/*
 * Holds one finished trip as it is stored in the trip history. Every field is set once by the
 * constructor and read through getters, with no setters. DetallesViajeActivity builds it from the
 * service's end-of-trip extras plus the logged-in operator, vehicle and user, and passes it to
 * DBHelper.addOrUpdateViajeToDB. Dates, distance and time are kept as the strings the service
 * sent, not parsed values.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

/**
 * Modelo de un viaje ya realizado (historial): fechas, tarifa, distancia, tiempo,
 * operador, vehículo, origen y destino.
 * CLASE MODELO
 */
public class Viaje {

    private String fechaInicio;
    /**
     * Date the trip ended. In DetallesViajeActivity it comes from the FECHA_VIAJE_TAXI extra,
     * while fechaInicio comes from FECHA_INICIO.
     */
    private String fecha;
    // Tarifas ya con formato ("$x.xx")
    private String tarifaCalculada;
    private String tarifaMaxima;
    private String distancia;
    private String tiempo;
    private Operador operador;
    private Vehiculo vehiculo;
    private Ubicacion origen;
    private Ubicacion destino;
    // Correo del usuario que pidió el viaje
    private String email;
    /**
     * Filled from the USUARIO_DIFERENTE extra of the service's end-of-trip result.
     */
    private String usuarioDiferente;
    /**
     * Taken from Sesion.getCodigoAleatorio for the session the trip belongs to.
     */
    private String codigoAleatorio;
    private String nombreTarifa;

    /**
     * Nothing is checked, so null values are stored as given. Many parameters are adjacent
     * Strings, so a call that swaps fechaInicio and fecha, or the two fares, still compiles and
     * stores the values in the wrong fields.
     */
    public Viaje(String fechaInicio, String fecha, String tarifaCalculada, String tarifaMaxima
            , String distancia, String tiempo, Operador operador, Vehiculo vehiculo
            , Ubicacion origen, Ubicacion destino, String email, String usuarioDiferente
            , String codigoAleatorio, String nombreTarifa) {
        this.fechaInicio = fechaInicio;
        this.fecha = fecha;
        this.tarifaCalculada = tarifaCalculada;
        this.tarifaMaxima = tarifaMaxima;
        this.distancia = distancia;
        this.tiempo = tiempo;
        this.operador = operador;
        this.vehiculo = vehiculo;
        this.origen = origen;
        this.destino = destino;
        this.email = email;
        this.usuarioDiferente = usuarioDiferente;
        this.codigoAleatorio = codigoAleatorio;
        this.nombreTarifa = nombreTarifa;
    }

    public String getFechaInicio() {
        return fechaInicio;
    }

    public String getFecha() {
        return fecha;
    }

    public String getTarifaCalculada() {
        return tarifaCalculada;
    }

    public String getTarifaMaxima() {
        return tarifaMaxima;
    }

    public String getDistancia() {
        return distancia;
    }

    public String getTiempo() {
        return tiempo;
    }

    public Operador getOperador() {
        return operador;
    }

    public Vehiculo getVehiculo() {
        return vehiculo;
    }

    public Ubicacion getOrigen() {
        return origen;
    }

    public Ubicacion getDestino() {
        return destino;
    }

    public String getEmail() {
        return email;
    }

    public String getUsuarioDiferente() {
        return usuarioDiferente;
    }

    public String getCodigoAleatorio() {
        return codigoAleatorio;
    }

    public String getNombreTarifa() {
        return nombreTarifa;
    }
}
