// Stand-in de com.google.firebase.FirebaseApp (Firebase): no hay proyecto de Firebase que configurar.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instancia;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Always gives an instance; Firebase gives null when no default options are found.
        if (instancia == null) {
            instancia = new FirebaseApp();
        }
        return instancia;
    }
}
