/*
 * Turns each connectivity broadcast into a call on one static listener, saying whether an active
 * network is connected or connecting. isConnected gives the same answer on demand, using the
 * InternetApplication instance as the context. Both paths share hayRed.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Recibe los cambios de conectividad y los avisa al escuchador que registra InternetApplication.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * This static field is shared by every receiver instance. Setting it replaces the previous
     * listener, and broadcasts that arrive while it is null are ignored.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(hayRed(context));
        }
    }

    /** @return {@code true} si hay una red activa */
    public static boolean isConnected() {
        return hayRed(InternetApplication.getInstance());
    }

    private static boolean hayRed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo redActiva = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as no
        // connection. A network that is still connecting counts as connected.
        return redActiva != null && redActiva.isConnectedOrConnecting();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
