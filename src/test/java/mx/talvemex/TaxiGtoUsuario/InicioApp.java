/*
 * Drives the app from its launcher intent under Robolectric, with the in-process ServidorTaxi
 * started. arranca opens the launcher activity, then repeatedly advances the main looper and opens
 * whatever activity the current one started, until none is started. It then prints the last
 * activity's class name and its visible non-empty texts, lays out its window at 1080 by 1920, and
 * writes it to a PNG file. abre builds and sets up each activity from the intent that names it.
 */
package mx.talvemex.TaxiGtoUsuario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import mx.talvemex.TaxiGtoUsuario.servidor.ServidorTaxi;

/**
 * Arranca la aplicacion como lo hace Android: el lanzador abre la actividad MAIN/LAUNCHER del
 * manifiesto, se deja pasar la pantalla de inicio y se muestra la pantalla que sigue (su nombre,
 * sus textos visibles y una imagen en target/pantalla.png). No es una prueba: se corre con
 * mvn -q test -Dtest=InicioApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InicioApp {

    @Test
    public void arranca() throws Exception {
        ServidorTaxi.iniciar();
        Application app = RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity actividad = abre(lanzador);
        // Each pass moves the main looper clock 500 ms ahead so delayed posts run. The loop ends
        // at the first pass in which the current activity started nothing.
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent siguiente = shadowOf(actividad).getNextStartedActivity();
            if (siguiente == null) {
                break;
            }
            // An implicit intent names no class to build, so it is only printed and the same
            // activity is polled again.
            if (siguiente.getComponent() == null) {
                // La peticion de permisos la atiende el sistema.
                System.out.println("El sistema recibe: " + siguiente.getAction());
                continue;
            }
            actividad = abre(siguiente);
        }
        System.out.println("Pantalla: " + actividad.getClass().getSimpleName());
        View raiz = actividad.getWindow().getDecorView();
        imprimeTextos(raiz);
        // The decor view is measured and laid out at exactly 1080 by 1920 so draw has a size to
        // render. The bitmap has the same size, so nothing is cropped or left blank.
        raiz.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        raiz.layout(0, 0, 1080, 1920);
        Bitmap imagen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        // The path is relative to the working directory of the run. try-with-resources closes the
        // file even if compress throws.
        try (FileOutputStream salida = new FileOutputStream("target/pantalla.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Imagen: target/pantalla.png");
    }

    private static Activity abre(Intent intento) throws ClassNotFoundException {
        // abre needs an explicit intent, since a null component would throw here, which is why
        // arranca skips those. asSubclass throws ClassCastException if the named class is not an
        // Activity.
        Class<? extends Activity> clase = Class.forName(intento.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(clase, intento).setup().get();
    }

    private static void imprimeTextos(View vista) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there. Texts print
        // depth-first, in child order.
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            System.out.println("  " + ((TextView) vista).getText());
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                imprimeTextos(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
