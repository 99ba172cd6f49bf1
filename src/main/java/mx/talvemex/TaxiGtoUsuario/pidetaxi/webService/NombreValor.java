package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

/**
 * Par nombre/valor de un parámetro que se envía al servidor (o que se guarda en preferencias).
 */
public class NombreValor {
    private String nombre;
    private String valor;

    /**
     * There are no setters, so a pair cannot change after it is added to a parameter list.
     */
    public NombreValor(String nombre, String valor) {
        this.nombre = nombre;
        this.valor = valor;
    }

    public String getNombre() {
        return nombre;
    }

    public String getValor() {
        return valor;
    }
}
