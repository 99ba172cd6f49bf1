// Stand-in de com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging). Quien entrega
// un push (en una prueba, la prueba misma) llama a onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
