/*
 * Splash screen that animates its layout on creation. After onPostCreate, a Handler posts a
 * delayed runnable that calls salir, which opens the login screen and finishes this one. salir is
 * also the AlertaFragment listener callback. showAlertaFragment can display a welcome alert
 * fragment, first removing any earlier one with the same tag.
 */
package mx.talvemex.TaxiGtoUsuario.main;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import mx.talvemex.TaxiGtoUsuario.Animacion;
import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.AlertaFragment;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.LoginUsuarioTaxiActivity;

public class SplashActivity extends AppCompatActivity implements AlertaFragment.AlertaFragmentListener {
    private static final boolean AUTO_HIDE = true;

    /**
     * Milisegundos que se muestra la pantalla de inicio antes de pasar al inicio de sesión.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 1500;

    /**
     * Created on the thread that builds the activity, so the delayed runnable later runs on that
     * thread's looper.
     */
    private final Handler mHideHandler = new Handler();

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            salir();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_animado_splash);
        Animacion.animarMenu(linearLayout, 1000);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Pasa al inicio de sesión tras una breve espera.
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
    }

    private void delayedHide(int delayMillis) {
        // Cancels any pending post first, so repeated calls keep only one scheduled transition and
        // salir runs once.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    private void muestraMunicipios() {
        showAlertaFragment();
    }

    /**
     * Returns a new runnable on each call rather than mHideRunnable, so removeCallbacks in
     * delayedHide does not cancel it.
     */
    public Runnable cambiaActividad() {
        return new Runnable() {
            @Override
            public void run() {
                salir();
            }
        };
    }

    @Override
    public void salir() {
        Intent intento = new Intent(this, LoginUsuarioTaxiActivity.class);
        startActivity(intento);
        finish();
    }

    void showAlertaFragment() {
        // This transaction only removes the earlier tagged fragment and adds a back-stack entry;
        // committing with state loss allowed avoids an exception if state has already been saved.
        android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Desasigna el fragment anterior.
        Fragment prev = getFragmentManager().findFragmentByTag("alertaFragment");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        // Crea y muestra el fragment
        transaction.commitAllowingStateLoss();
        AlertaFragment alertaFragment = AlertaFragment.newInstance(getString(R.string.bienvenido), getString(R.string.cobertura), getString(R.string.proximamente), getString(R.string.aceptar));

        // Skips showing the dialog once the activity is finishing, for example after salir has
        // run.
        if (!isFinishing()) {
            alertaFragment.show(getSupportFragmentManager(), "alertaFragment");
        }
    }
}
