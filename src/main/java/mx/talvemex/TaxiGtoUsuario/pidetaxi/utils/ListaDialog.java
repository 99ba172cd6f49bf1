/*
 * Shows a single-choice list dialog, and both buttons report the chosen option's text to
 * ListaDialogListener. The choice is kept in the seleccion field, which is reset to 0 by each
 * confirmar and updated on each tap in the list, so all dialogs from one instance share that
 * state. Once shown, the dialog's window width is set from a dp value, capped at the screen width.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

/**
 * Diálogo con una lista de opciones de la que se elige una; la respuesta se avisa al listener.
 */
public class ListaDialog {

    private ListaDialogListener listaDialogListener;
    private int seleccion;

    public ListaDialog(ListaDialogListener listaDialogListener) {
        this.listaDialogListener = listaDialogListener;
    }

    /**
     * Muestra la lista con la primera opción elegida
     * @param ancho Ancho del diálogo en dp (a lo más el de la pantalla)
     */
    public void confirmar(Activity actividad, String titulo, final String[] opciones, String textoSi,
                          String textoNo, int ancho) {
        // Reset so that a reused instance starts from the first option, matching the checked item
        // passed to setSingleChoiceItems.
        seleccion = 0;
        AlertDialog dialogo = new AlertDialog.Builder(actividad)
                .setTitle(titulo)
                .setCancelable(false)
                .setSingleChoiceItems(opciones, seleccion, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping an option only records it. The dialog stays open until a button
                        // is pressed.
                        seleccion = which;
                    }
                })
                .setPositiveButton(textoSi, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listaDialogListener.respuestaSIListaDialog(opcionElegida(opciones));
                    }
                })
                .setNegativeButton(textoNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The No button also passes the chosen option, so the listener knows what
                        // was highlighted when the user declined.
                        listaDialogListener.respuestaNoListaDialog(opcionElegida(opciones));
                    }
                })
                .show();
        // Converts dp to pixels. For example, 300 dp at density 2.0 gives 600 px, and on a 540 px
        // wide screen the next line caps that at 540.
        int anchoPx = (int) (ancho * actividad.getResources().getDisplayMetrics().density);
        anchoPx = Math.min(anchoPx, actividad.getResources().getDisplayMetrics().widthPixels);
        // Runs after show() so the width applies to the window actually displayed, and the height
        // still follows the content.
        dialogo.getWindow().setLayout(anchoPx, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private String opcionElegida(String[] opciones) {
        // Returns "" instead of failing when opciones is null or the index is out of range. For
        // example, an empty array with seleccion 0 gives "".
        if (opciones == null || seleccion >= opciones.length) {
            return "";
        }
        return opciones[seleccion];
    }

    public interface ListaDialogListener {
        void respuestaSIListaDialog(String respuesta);
        void respuestaNoListaDialog(String respuesta);
    }
}
