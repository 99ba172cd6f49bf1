/*
 * Holds the date and time, folio number and password of a submitted report; they are set once in
 * the constructor and only read afterward.
 */
package mx.talvemex.TaxiGtoUsuario.model;

/**
 * Folio de un reporte (queja) presentado, con su contraseña de consulta.
 */
public class Folio {
    private String fechaHora;
    private String folio;
    private String contrasena;

    public Folio(String fechaHora, String folio, String contrasena) {
        this.fechaHora = fechaHora;
        this.folio = folio;
        this.contrasena = contrasena;
    }

    public String getFechaHora() {
        return fechaHora;
    }

    public String getFolio() {
        return folio;
    }

    public String getContraseña() {
        return contrasena;
    }
}
