package mx.talvemex.TaxiGtoUsuario.chat;

/**
 * Un mensaje del chat con el operador: texto, quien lo envía y fecha.
 */
public class Message {
    private String mensaje;
    private User user;
    private String fecha;

    public Message(String mensaje, User user, String fecha) {
        this.mensaje = mensaje;
        this.user = user;
        this.fecha = fecha;
    }

    public String getMensaje() {
        return mensaje;
    }

    public User getUser() {
        return user;
    }

    public String getFecha() {
        return fecha;
    }

    /** Un mensaje se repite si tiene el mismo texto, remitente y fecha */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Message)) return false;
        Message message = (Message) o;
        // Equality covers text, sender and date. MessageListSingleton.add relies on this to drop a
        // message that arrives twice.
        return (mensaje != null ? mensaje.equals(message.mensaje) : message.mensaje == null)
                && (user != null ? user.equals(message.user) : message.user == null)
                && (fecha != null ? fecha.equals(message.fecha) : message.fecha == null);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal messages get equal hashes. A null field
        // counts as 0.
        int result = mensaje != null ? mensaje.hashCode() : 0;
        result = 31 * result + (user != null ? user.hashCode() : 0);
        return 31 * result + (fecha != null ? fecha.hashCode() : 0);
    }
}
