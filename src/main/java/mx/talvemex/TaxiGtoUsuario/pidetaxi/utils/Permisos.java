package mx.talvemex.TaxiGtoUsuario.pidetaxi.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Revisión y solicitud de los permisos que usa la aplicación.
 */
public class Permisos {

    // Ubicación, para pedir el taxi
    public static final String[] PERMISOS_BASICOS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Evidencias de un reporte: fotos, videos, archivos y audio
    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /** @return {@code true} si todos los permisos dados están concedidos */
    public static boolean hasPermissions(Context context, String... permisos) {
        // Returns true when no permissions are given.
        for (String permiso : permisos) {
            if (ContextCompat.checkSelfPermission(context, permiso) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean checaPermisoCamara(Activity actividad) {
        // Request codes 10 to 13 are distinct so that onRequestPermissionsResult can tell which
        // permission was answered.
        return checaPermiso(actividad, Manifest.permission.CAMERA, 10);
    }

    // Desde Android 13 estos permisos ya no existen para las apps: se elige con el selector del sistema
    public static boolean checaPermisoGaleria(Activity actividad) {
        // On Android 13 and later this returns true without asking.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || checaPermiso(actividad, Manifest.permission.READ_EXTERNAL_STORAGE, 11);
    }

    public static boolean checaPermisoAlmacenamientoExterno(Activity actividad) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || checaPermiso(actividad, Manifest.permission.WRITE_EXTERNAL_STORAGE, 12);
    }

    public static boolean checaPermisoGrabarAudio(Activity actividad) {
        return checaPermiso(actividad, Manifest.permission.RECORD_AUDIO, 13);
    }

    /**
     * @return {@code true} si el permiso está concedido; si no, lo pide y regresa {@code false}
     */
    private static boolean checaPermiso(Activity actividad, String permiso, int codigo) {
        // False means "not yet". The user's answer arrives later in the activity's
        // onRequestPermissionsResult, where the action must be retried.
        if (ContextCompat.checkSelfPermission(actividad, permiso) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(actividad, new String[]{permiso}, codigo);
        return false;
    }
}
