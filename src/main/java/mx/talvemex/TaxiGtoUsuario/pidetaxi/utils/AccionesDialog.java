package mx.talvemex.TaxiGtoUsuario.pidetaxi.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Diálogo de confirmación con uno o dos botones; cada botón ejecuta su acción (si la tiene) y cierra.
 */
public class AccionesDialog {

    /**
     * Muestra el diálogo
     * @param textoNo Texto del segundo botón; sin segundo botón si es null o vacío
     * @param accionSi Acción del primer botón; null solo cierra
     * @param accionNo Acción del segundo botón; null solo cierra
     */
    public void confirmar(Activity actividad, String titulo, String mensaje, String textoSi, String textoNo,
                          final Runnable accionSi, final Runnable accionNo) {
        // A finishing activity gets no dialog; the call simply does nothing.
        if (actividad == null || actividad.isFinishing()) {
            return;
        }
        // Not cancelable, so back and outside touches do nothing and the user must press a button.
        // The dialog closes after the button's action runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(actividad)
                .setTitle(titulo)
                .setMessage(mensaje)
                .setCancelable(false)
                .setPositiveButton(textoSi, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (accionSi != null) {
                            accionSi.run();
                        }
                    }
                });
        // An empty text means no second button, the same as null.
        if (textoNo != null && !"".equals(textoNo)) {
            builder.setNegativeButton(textoNo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (accionNo != null) {
                        accionNo.run();
                    }
                }
            });
        }
        builder.show();
    }
}
