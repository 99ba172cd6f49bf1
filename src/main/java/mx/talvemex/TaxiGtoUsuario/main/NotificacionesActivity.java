/*
 * Lists the stored notifications and lets the user delete them. onCreate loads them through
 * Notificacion.listar; when there are none it only shows a toast and never sets up the list.
 * Otherwise llenarLista fills a lazily created adapter in reverse order. A delete listener removes
 * one notification by id, reloads the array and refills the same adapter. The static
 * botonesEliminar list is shared across instances and reset on each creation. The back key goes to
 * the main taxi screen.
 */
package mx.talvemex.TaxiGtoUsuario.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.Objetos.AdaptadorNotificaciones;
import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.model.Notificacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.PideTaxiMainActivity;

public class NotificacionesActivity extends AppCompatActivity {


    /**
     * Compile-time switch; while false the log call in onCreate is skipped.
     */
    private static final boolean DEBUG = false;
    NotificacionesActivity actividad;
    /**
     * Static, so it is shared across instances; onCreate replaces it with a new empty list, and
     * ocultarOtrosbotones hides each non-null entry.
     */
    public static ArrayList<LinearLayout> botonesEliminar;
    ListView lista;
    AdaptadorNotificaciones adaptadorNotificaciones;
    Notificacion[] notificaciones;
    Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificaciones);
        if (DEBUG) {
            Log.d("NOTIF", "create notificaciones");
        }

        botonesEliminar = new ArrayList<>();
        this.actividad = this;
        ctx = getBaseContext();
        notificaciones = Notificacion.listar(ctx);


        // In this branch lista is never assigned and llenarLista is not called, so the screen
        // stays empty.
        if (notificaciones == null || notificaciones.length <= 0) {
            Toast.makeText(getApplication()
                            .getBaseContext(),
                    getResources().getString(R.string.no_hay_avisos),
                    Toast.LENGTH_SHORT).show();
        } else {
            lista = (ListView) findViewById(R.id.lista_notificaciones);
            llenarLista();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // After starting the main screen and finishing, the key event is still passed to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            startActivity(new Intent(this, PideTaxiMainActivity.class));
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    private void llenarLista() {

        // The adapter is created once over an empty list and attached to the ListView; later calls
        // reuse it and only replace its contents.
        if (adaptadorNotificaciones == null) {
            ArrayList<Notificacion> notificacionesArray = new ArrayList<Notificacion>();
            adaptadorNotificaciones = new AdaptadorNotificaciones
                    (this, getApplication(), R.layout.renglon_notificacion, notificacionesArray);
            lista.setAdapter(adaptadorNotificaciones);
        }


        if (notificaciones != null) {
            adaptadorNotificaciones.clear();

            // Adds from the last element to the first, so an array [a, b, c] is shown as c, b, a.
            for (int i = notificaciones.length - 1; i >= 0; i--) {
                adaptadorNotificaciones.add(notificaciones[i]);
            }

        } else {
            // A null result from listar leaves the list empty.
            adaptadorNotificaciones.clear();
        }
    }

    /**
     * Slides the layout horizontally over 500 ms. On entry it moves from one of its own widths to
     * the right back to its place, and on exit from its place to one width right. The same slide
     * becomes the layout animation, with children staggered by 0.25 of its duration, and also runs
     * on the layout itself.
     */
    private void animar(boolean esEntrada, LinearLayout layoutContenido) {
        TranslateAnimation slideAnimation;
        AnimationSet smaller = new AnimationSet(true);
        if (esEntrada) {
            slideAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f);
        } else {
            slideAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f);
        }

        LayoutAnimationController controller;

        slideAnimation.setDuration(500);
        smaller.addAnimation(slideAnimation);
        controller = new LayoutAnimationController(smaller, 0.25f);
        layoutContenido.setLayoutAnimation(controller);
        layoutContenido.startAnimation(slideAnimation);
    }

    /**
     * On tap it deletes by id, reloads from storage and refills through llenarLista, which relies
     * on the adapter made in onCreate.
     */
    public void agregarEscucha(Button btnEliminar, final String idMensaje) {
        btnEliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Notificacion.eliminarNotificacion(ctx, idMensaje);
                notificaciones = Notificacion.listar(ctx);
                llenarLista();
            }
        });

    }

    public void ocultarOtrosbotones() {
        for (int i = 0; i < botonesEliminar.size(); i++) {
            if (botonesEliminar.get(i) != null) {
                botonesEliminar.get(i).setVisibility(LinearLayout.GONE);
            }
        }
    }
}
