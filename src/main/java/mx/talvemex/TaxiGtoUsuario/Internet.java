/*
 * Reports whether a Wi-Fi or mobile network is connected, using the activity only to reach the
 * connectivity system service.
 */
package mx.talvemex.TaxiGtoUsuario;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Internet {
    //Verifica si hay conexión a Internet
    public static boolean isActive(Activity pActivity) {
        boolean connected = false;

        // With no active network at all, the method returns false without checking any specific
        // network type.
        if (((ConnectivityManager) pActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) {
            NetworkInfo mWifi = ((ConnectivityManager) pActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo infoMobil = ((ConnectivityManager) pActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (mWifi != null && mWifi.isConnected()) {
                connected = true;
            } else if (infoMobil != null && infoMobil.isConnected()) {
                connected = true;
            } else {
                connected = false;
            }
        }

        return connected;
    }
}
