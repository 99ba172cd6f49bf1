/*
 * Holds one entry per taxi type: an image URL, a minimum and maximum fare, and a text of trip
 * details. Both constructors go through the setters, which turn null strings into "" and negative
 * fares into 0. As a result, the default constructor yields empty strings and zero fares.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

public class TarifasTiposTaxi {

    private String tipoTaxi;
    private String urlImagen;
    private double tarifaMinima;
    private double tarifaMaxima;
    private String datosViaje;

    public TarifasTiposTaxi( String tipoTaxi, String urlImagen, double tarifaMinima, double tarifaMaxima,
            String datosViaje)
    {
        setTipoTaxi(tipoTaxi);
        setUrlImagen(urlImagen);
        setTarifaMinima(tarifaMinima);
        setTarifaMaxima(tarifaMaxima);
        setDatosViaje(datosViaje);
    }

    public TarifasTiposTaxi()
    {
        setTipoTaxi(null);
        setUrlImagen(null);
        setTarifaMinima(0);
        setTarifaMaxima(0);
        setDatosViaje(null);
    }


    public String getTipoTaxi() {
        return tipoTaxi;
    }

    public void setTipoTaxi(String tipoTaxi)
    {
        // Null becomes an empty string; the URL and trip-data setters below follow the same rule.
        if (tipoTaxi!=null)
            this.tipoTaxi = tipoTaxi;
        else
            this.tipoTaxi = "";
    }

    public String getUrlImagen() {
        return urlImagen;
    }

    public void setUrlImagen(String urlImagen)
    {
        if (urlImagen!=null)
            this.urlImagen = urlImagen;
        else
            this.urlImagen = "";
    }

    public double getTarifaMinima() {
        return tarifaMinima;
    }

    public void setTarifaMinima(double tarifaMinima) {
        // A negative fare such as -3.5 is stored as 0, while zero and positive values are kept as
        // given; the maximum-fare setter applies the same rule.
        if (tarifaMinima >= 0)
            this.tarifaMinima = tarifaMinima;
        else
            this.tarifaMinima = 0;
    }

    public double getTarifaMaxima() {
        return tarifaMaxima;
    }

    public void setTarifaMaxima(double tarifaMaxima) {
        if (tarifaMaxima >= 0)
            this.tarifaMaxima = tarifaMaxima;
        else
            this.tarifaMaxima = 0;
    }

    public String getDatosViaje() {
        return datosViaje;
    }

    public void setDatosViaje(String datosViaje)
    {
        if (datosViaje!=null)
            this.datosViaje = datosViaje;
        else
            this.datosViaje = "";
    }
}
