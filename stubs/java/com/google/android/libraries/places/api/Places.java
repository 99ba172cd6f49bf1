// Stand-in de com.google.android.libraries.places.api.Places (Places SDK): solo recuerda que ya se inicializó.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static boolean inicializado;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        // The key is ignored here; the SDK uses it for its requests.
        inicializado = true;
    }

    public static synchronized boolean isInitialized() {
        return inicializado;
    }
}
