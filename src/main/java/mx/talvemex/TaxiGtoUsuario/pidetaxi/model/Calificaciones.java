/*
 * Holds one rating of a taxi service: identifying strings (concesion, tio, a date string and the
 * rater's email), eleven numeric scores and free-text comments. The constructor routes every value
 * through the setters, so the null-to-default rules of the string setters apply from the start and
 * the string getters never return null for an object built here. EnviaCalificacionesWebService
 * reads each getter and posts the value under a parameter of the same name. The class only stores
 * values; it checks no ranges and computes nothing.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

public class Calificaciones {


    /**
     * Sent as the concesion parameter; EnviaCalificacionesWebService hands it to NombreValor as
     * stored, with no encryption step, unlike the alert request.
     */
    private String concesion;

    private String tio;

    /**
     * Kept as text, not a date type; no format is checked, and only a null input is replaced, by
     * the fixed default in setFecha.
     */
    private String fecha;

    /**
     * Rater's address, posted as the email parameter; a null input is stored as an empty string.
     */
    private String email;

    /**
     * The rating fields accept any double, negative or NaN included, because their setters store
     * the value unchanged; when posted, each becomes text through String.valueOf, so a score of 4
     * is sent as 4.0 and 4.5 stays 4.5.
     */
    private double calificacionVehiculo;

    private double calificacionOperador;

    private double calificacionUsuarioTaxi;

    private double calificacionTratoOperador;

    private double calificacionPresentacionOperador;

    private double calificacionConduccionAdecuada;

    private double calificacionLimpiezaVehiculo;

    private double calificacionEstadoFisicoVehiculo;

    private double calificacionTarifa;

    private double calificacionTiempoEsperaServicio;

    private double calificacionPercepcionSeguridad;

    /**
     * Free text; because the setter turns null into an empty string, the String.valueOf call
     * applied before posting yields the text itself rather than the word null.
     */
    private String comentarios;



    /**
     * Arguments follow the field order, and eleven of them are doubles in a row, so swapping two
     * scores still compiles; callers must keep this exact order.
     */
    public Calificaciones(String concesion, String tio, String fecha, String email, double calificacionVehiculo, double calificacionOperador, double calificacionUsuarioTaxi, double calificacionTratoOperador, double calificacionPresentacionOperador, double calificacionConduccionAdecuada, double calificacionLimpiezaVehiculo, double calificacionEstadoFisicoVehiculo, double calificacionTarifa, double calificacionTiempoEsperaServicio, double calificacionPercepcionSeguridad, String comentarios) {
        setConcesion(concesion);
        setTio(tio);
        setFecha(fecha);
        setEmail(email);

        setCalificacionVehiculo(calificacionVehiculo);
        setCalificacionOperador(calificacionOperador);
        setCalificacionUsuarioTaxi(calificacionUsuarioTaxi);
        setCalificacionTratoOperador(calificacionTratoOperador);
        setCalificacionPresentacionOperador(calificacionPresentacionOperador);
        setCalificacionConduccionAdecuada(calificacionConduccionAdecuada);
        setCalificacionLimpiezaVehiculo(calificacionLimpiezaVehiculo);
        setCalificacionEstadoFisicoVehiculo(calificacionEstadoFisicoVehiculo);
        setCalificacionTarifa(calificacionTarifa);
        setCalificacionTiempoEsperaServicio(calificacionTiempoEsperaServicio);
        setCalificacionPercepcionSeguridad(calificacionPercepcionSeguridad);
        setComentarios(comentarios);
    }

    public String getConcesion() {
        return concesion;
    }

    /**
     * Replaces null with an empty string so later use, such as building request parameters, never
     * meets a null concession; setTio, setEmail and setComentarios follow the same rule.
     */
    public void setConcesion(String concesion) {
        if (concesion != null){
            this.concesion = concesion;
        } else this.concesion = "";

    }

    public String getTio() {
        return tio;
    }

    public void setTio(String tio) {
        if (tio!= null) {
            this.tio = tio;
        } else this.tio = "";
    }

    public String getFecha() {
        return fecha;
    }

    /**
     * Unlike the other string setters, null is replaced by a fixed date-time shaped default rather
     * than an empty string, so a missing date still yields a value in the same shape as a real
     * one.
     */
    public void setFecha(String fecha) {
        if (fecha != null){
            this.fecha = fecha;
        } else this.fecha = "2000-01-01 00:00:00";
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        if (email != null){
            this.email = email;
        } else this.email = "";
    }

    public double getCalificacionVehiculo() {
        return calificacionVehiculo;
    }

    /**
     * Stores the value as given; every rating setter below does the same, none clamps or
     * validates.
     */
    public void setCalificacionVehiculo(double calificacionVehiculo) {
        this.calificacionVehiculo = calificacionVehiculo;
    }

    public double getCalificacionOperador() {
        return calificacionOperador;
    }

    public void setCalificacionOperador(double calificacionOperador) {
        this.calificacionOperador = calificacionOperador;
    }

    public double getCalificacionUsuarioTaxi() {
        return calificacionUsuarioTaxi;
    }

    public void setCalificacionUsuarioTaxi(double calificacionUsuarioTaxi) {
        this.calificacionUsuarioTaxi = calificacionUsuarioTaxi;
    }

    public double getCalificacionTratoOperador() {
        return calificacionTratoOperador;
    }

    public void setCalificacionTratoOperador(double calificacionTratoOperador) {
        this.calificacionTratoOperador = calificacionTratoOperador;
    }

    public double getCalificacionPresentacionOperador() {
        return calificacionPresentacionOperador;
    }

    public void setCalificacionPresentacionOperador(double calificacionPresentacionOperador) {
        this.calificacionPresentacionOperador = calificacionPresentacionOperador;
    }

    public double getCalificacionConduccionAdecuada() {
        return calificacionConduccionAdecuada;
    }

    public void setCalificacionConduccionAdecuada(double calificacionConduccionAdecuada) {
        this.calificacionConduccionAdecuada = calificacionConduccionAdecuada;
    }

    public double getCalificacionLimpiezaVehiculo() {
        return calificacionLimpiezaVehiculo;
    }

    public void setCalificacionLimpiezaVehiculo(double calificacionLimpiezaVehiculo) {
        this.calificacionLimpiezaVehiculo = calificacionLimpiezaVehiculo;
    }

    public double getCalificacionEstadoFisicoVehiculo() {
        return calificacionEstadoFisicoVehiculo;
    }

    public void setCalificacionEstadoFisicoVehiculo(double calificacionEstadoFisicoVehiculo) {
        this.calificacionEstadoFisicoVehiculo = calificacionEstadoFisicoVehiculo;
    }

    public double getCalificacionTarifa() {
        return calificacionTarifa;
    }

    public void setCalificacionTarifa(double calificacionTarifa) {
        this.calificacionTarifa = calificacionTarifa;
    }

    public double getCalificacionTiempoEsperaServicio() {
        return calificacionTiempoEsperaServicio;
    }

    public void setCalificacionTiempoEsperaServicio(double calificacionTiempoEsperaServicio) {
        this.calificacionTiempoEsperaServicio = calificacionTiempoEsperaServicio;
    }

    public double getCalificacionPercepcionSeguridad() {
        return calificacionPercepcionSeguridad;
    }

    public void setCalificacionPercepcionSeguridad(double calificacionPercepcionSeguridad) {
        this.calificacionPercepcionSeguridad = calificacionPercepcionSeguridad;
    }

    public String getComentarios() {
        return comentarios;
    }

    public void setComentarios(String comentarios) {
        if (comentarios != null) {
            this.comentarios = comentarios;
        } else this.comentarios = "";
    }

    @Override
    public String toString() {
        // Builds a debugging string where text fields are wrapped in single quotes and numbers are
        // not, for example concesion='A1', calificacionVehiculo=4.0; quotes inside values are not
        // escaped and the result is not JSON.
        return "Calificaciones{" +
                "concesion='" + concesion + '\'' +
                ", tio='" + tio + '\'' +
                ", fecha='" + fecha + '\'' +
                ", email='" + email + '\'' +
                ", calificacionVehiculo=" + calificacionVehiculo +
                ", calificacionOperador=" + calificacionOperador +
                ", calificacionUsuarioTaxi=" + calificacionUsuarioTaxi +
                ", calificacionTratoOperador=" + calificacionTratoOperador +
                ", calificacionPresentacionOperador=" + calificacionPresentacionOperador +
                ", calificacionConduccionAdecuada=" + calificacionConduccionAdecuada +
                ", calificacionLimpiezaVehiculo=" + calificacionLimpiezaVehiculo +
                ", calificacionEstadoFisicoVehiculo=" + calificacionEstadoFisicoVehiculo +
                ", calificacionTarifa=" + calificacionTarifa +
                ", calificacionTiempoEsperaServicio=" + calificacionTiempoEsperaServicio +
                ", calificacionPercepcionSeguridad=" + calificacionPercepcionSeguridad +
                ", comentarios='" + comentarios + '\'' +
                '}';
    }
}
