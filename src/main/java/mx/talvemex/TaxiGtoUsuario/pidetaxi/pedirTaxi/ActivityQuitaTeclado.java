package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * Actividad que quita el teclado: al tocar la pantalla fuera de las cajas de texto
 * que indica la subclase se oculta el teclado y se quita el foco.
 */
public abstract class ActivityQuitaTeclado extends AppCompatActivity {

    /**
     * @return los ids de las cajas de texto de la pantalla, o null si no tiene
     */
    public abstract List<Integer> listaIDSCajasTexto();

    @Override
    public boolean dispatchTouchEvent(MotionEvent evento) {
        // Only ACTION_DOWN is checked, so a drag or lift does not hide the keyboard again. A touch
        // on a listed box keeps the keyboard open.
        if (evento.getAction() == MotionEvent.ACTION_DOWN && !tocaCajaTexto(evento)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            View enfocada = getWindow().getCurrentFocus();
            if (enfocada != null) {
                enfocada.clearFocus();
            }
        }
        // The event is always passed on, so the touched view still gets it after the keyboard is
        // hidden.
        return super.dispatchTouchEvent(evento);
    }

    /**
     * Indica si el toque cae dentro de alguna de las cajas de texto visibles de la pantalla.
     */
    private boolean tocaCajaTexto(MotionEvent evento) {
        List<Integer> ids = listaIDSCajasTexto();
        if (ids == null) {
            return false;
        }
        // Raw coordinates are screen coordinates, the same frame as getLocationOnScreen. The
        // bounds are half-open: x from left up to, but not including, left + width.
        int x = (int) evento.getRawX();
        int y = (int) evento.getRawY();
        int[] posicion = new int[2];
        for (Integer id : ids) {
            View caja = findViewById(id);
            // Missing or hidden boxes are skipped, so touching where a hidden box would be still
            // hides the keyboard.
            if (caja != null && caja.isShown()) {
                caja.getLocationOnScreen(posicion);
                if (x >= posicion[0] && x < posicion[0] + caja.getWidth()
                        && y >= posicion[1] && y < posicion[1] + caja.getHeight()) {
                    return true;
                }
            }
        }
        return false;
    }
}
