// Stand-in de com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging): guarda los temas a
// los que está suscrita la app.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCIA = new FirebaseMessaging();

    private final Set<String> temas = new LinkedHashSet<String>();

    public static FirebaseMessaging getInstance() {
        return INSTANCIA;
    }

    /**
     * Applies at once and returns no Task, unlike Firebase's asynchronous call.
     */
    public synchronized void subscribeToTopic(String topic) {
        temas.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        temas.remove(topic);
    }

    /** Acceso del stand-in para las pruebas: los temas suscritos. */
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(temas));
    }
}
