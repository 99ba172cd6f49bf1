/*
 * A non-cancelable dialog that asks the user to turn on location, plus static helpers that report
 * whether a location provider is on, whether location permission is held, and whether a permission
 * explanation should be shown. The Ajustes button either requests fine-location permission, if it
 * is not yet granted, or opens the system location settings. Salir only dismisses the dialog.
 * Permission requests are issued on the hosting activity, so their results reach that activity and
 * not the empty override here.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.servicioGPS;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

@SuppressLint("ValidFragment")
public class GpsDeshabilitadoDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Request codes passed to requestPermissions; code that handles permission results compares
     * requestCode against these values.
     */
    public static final int PERMISO_ACCESS_FINE_LOCATION = 2;
    public static final int PERMISO_ACCESS_COARSE_LOCATION = 3;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("No se puede determinar la ubicación");
        builder.setMessage("Activa la ubicación de los satélites GPS");
        builder.setPositiveButton("Ajustes", this);
        builder.setNegativeButton("Salir", this);
        // Back presses and taps outside the dialog do not close it, so it closes only through one
        // of its two buttons.
        setCancelable(false);
        return builder.create();

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // i is the id of the pressed button, compared with the Dialog button constants.
        switch (i) {
            case Dialog.BUTTON_POSITIVE:
                // When fine location is not granted, Ajustes requests it with code 2 instead of
                // opening settings. Settings open only once that permission is held.
                if (ContextCompat.checkSelfPermission(
                        getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(
                            getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISO_ACCESS_FINE_LOCATION);
                } else {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
                break;
            case Dialog.BUTTON_NEGATIVE:
                dismiss();
                break;
            default:
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
    }

    /*Manejo de permisos*/

    // Devuelve si la ubicación está habilitada o no.
    public static boolean estaHabilitadaUbicacion(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough: GPS off but network on gives true, and only both off gives
        // false.
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                || (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean tienePermisoGPS(Context context) {
        // Holding either fine or coarse location counts as having permission.
        return (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Recomendación de mostrar explicación.
     * Aquí tenemos el caso de que el permiso se ha pedido y negado previamente.
     *
     * @return True implica que una explicación necesita ser desplegada.
     */
    public static boolean seDebeMostrarExplicacion(Activity activity) {
        // Besides answering, this call can start permission requests. If no rationale is due for
        // fine location, it requests fine (code 2) and then checks coarse. If no rationale is due
        // for coarse either, it also requests coarse (code 3). So the false path issues two
        // requests.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            return true;
        } else {
            // No tenemos acceso FINE, se solicita el permiso
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISO_ACCESS_FINE_LOCATION);
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                return true;
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISO_ACCESS_COARSE_LOCATION);
                return false;
            }
        }
    }
}
