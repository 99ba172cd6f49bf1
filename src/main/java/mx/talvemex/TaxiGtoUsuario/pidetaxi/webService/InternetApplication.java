/*
 * Application subclass that exposes itself through a static getInstance set in onCreate, and
 * stores a connectivity listener in ConnectivityReceiver's static field.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.app.Application;

public class InternetApplication extends Application {
    private static InternetApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();

        // Until this runs, getInstance returns null.
        mInstance = this;
    }

    public static synchronized InternetApplication getInstance() {
        return mInstance;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }
}
