package mx.talvemex.TaxiGtoUsuario.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista única de los mensajes del chat del viaje en curso, en el orden en que llegaron.
 */
public class MessageListSingleton {
    /**
     * Created on first use in getInstance and kept for the life of the process. The messages
     * outlive the chat screen until clear() is called.
     */
    private static MessageListSingleton instancia;
    private final List<Message> mensajes;

    private MessageListSingleton() {
        mensajes = new ArrayList<>();
    }

    public static synchronized MessageListSingleton getInstance() {
        if (instancia == null) {
            instancia = new MessageListSingleton();
        }
        return instancia;
    }

    /**
     * Agrega un mensaje a la lista
     * @return {@code false} si el mensaje ya estaba (mismo texto, remitente y fecha) y no se agregó
     */
    public synchronized boolean add(Message mensaje) {
        // contains uses Message.equals, so a repeat with the same text, sender and date is
        // dropped. The check scans the whole list.
        if (mensajes.contains(mensaje)) {
            return false;
        }
        return mensajes.add(mensaje);
    }

    /** Borra todos los mensajes (al terminar o cancelar el viaje) */
    public synchronized void clear() {
        mensajes.clear();
    }

    /** Copia de los mensajes, en orden de llegada, para mostrarlos */
    public synchronized List<Message> getMessages() {
        // Returns a copy, so callers can keep it while other threads add messages.
        return new ArrayList<>(mensajes);
    }
}
