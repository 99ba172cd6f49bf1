package mx.talvemex.TaxiGtoUsuario.chat;

/**
 * Quien escribe un mensaje del chat: el operador ("OPERADOR") o el usuario.
 */
public class User {
    private String nombre;
    private String urlImagen;
    private String tipo;

    public User(String nombre, String urlImagen, String tipo) {
        this.nombre = nombre;
        this.urlImagen = urlImagen;
        this.tipo = tipo;
    }

    public String getNombre() {
        return nombre;
    }

    public String getUrlImagen() {
        return urlImagen;
    }

    public String getTipo() {
        return tipo;
    }

    /** Dos remitentes son el mismo si tienen el mismo nombre y tipo */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        User user = (User) o;
        // urlImagen is not compared. The same sender with a different picture URL is still equal,
        // so repeated messages are still caught.
        return (nombre != null ? nombre.equals(user.nombre) : user.nombre == null)
                && (tipo != null ? tipo.equals(user.tipo) : user.tipo == null);
    }

    @Override
    public int hashCode() {
        // Uses only nombre and tipo, matching equals.
        int result = nombre != null ? nombre.hashCode() : 0;
        return 31 * result + (tipo != null ? tipo.hashCode() : 0);
    }
}
