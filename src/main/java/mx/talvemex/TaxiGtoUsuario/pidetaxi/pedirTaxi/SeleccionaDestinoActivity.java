/*
 * Shows a location picker fragment for choosing the trip destination, carrying along the origin
 * from the previous screen. The origin and any earlier destination arrive as Parcelable extras,
 * and the picker is added only on a first create. When the picker reports its button press, both
 * locations go to MostrarRutaActivity, while Back sends them to SeleccionaOrigenActivity; either
 * way this screen finishes.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;

/**
 * Pantala en la que se selecciona el destino para la solicitud del servicio.
 */
public class SeleccionaDestinoActivity extends DrawerActivity
        implements LocationPickerFragment.LocationPickerFragmentListener {
    /**
     * Both locations are read from the intent and passed forward or back. The destination is
     * replaced by the picker's choice.
     */
    private Ubicacion mUbicacionOrigen;
    private Ubicacion mUbicacionDestino;
    /**
     * Initial zoom and tilt handed to LocationPickerFragment.newInstance.
     */
    private float mZoomInicial;
    private int mTiltInicial;
    private static final boolean VERSION_MAPA = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selecciona_destino);

        mZoomInicial = 15;
        mTiltInicial = 0;

        if (getIntent() != null) {
            mUbicacionOrigen = getIntent().getParcelableExtra("UBICACION_ORIGEN");
            mUbicacionDestino = getIntent().getParcelableExtra("UBICACION_DESTINO");
        }

        if (mUbicacionDestino != null) {
            mZoomInicial = 15;
            mTiltInicial = 0;
        }
        // savedInstanceState is non-null on recreation, when the FragmentManager has already
        // restored the picker, so adding it again would put a second copy in the container.
        if (savedInstanceState == null) displayFragment();
    }

    /**
     * Tints the menu icon white right after the layout is set. mIvBotonMenu is inherited from
     * DrawerActivity and is used after super.setContentView returns.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        mIvBotonMenu.setColorFilter(ContextCompat.getColor(this, R.color.colorBlanco));
    }


    @Override
    public void seEstablecioUbicacion(Ubicacion location) {

    }

    /**
     * Picker callback for the next button: the chosen location becomes the destination, and both
     * locations go to the route screen.
     */
    @Override
    public void onClickButtonSiguiente(Ubicacion location) {
        mUbicacionDestino = location;

        Intent intent = new Intent(this, MostrarRutaActivity.class);
        intent.putExtra("UBICACION_ORIGEN", mUbicacionOrigen);
        intent.putExtra("UBICACION_DESTINO", this.mUbicacionDestino);
        startActivity(intent);
        finish();
    }

    public void displayFragment() {
        LocationPickerFragment fragment = LocationPickerFragment.newInstance(mZoomInicial, mTiltInicial,
                getString(R.string.texto_pregunta_destino), getString(R.string.texto_boton_destino), mUbicacionDestino, true);

        // The add is recorded on the back stack, but onBackPressed here is overridden to open the
        // origin screen instead of popping it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentSelecionaDestino, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Removes the picker if one is attached to the container; if none is found, nothing happens.
     */
    public void closeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        LocationPickerFragment fragment = (LocationPickerFragment) fm.findFragmentById(R.id.fragmentSelecionaDestino);

        if (fragment != null)
            getSupportFragmentManager().beginTransaction()
                    .remove(fragment).commit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeFragment();
    }

    /**
     * Back passes both locations to the origin screen so the choices are kept, then finishes.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, SeleccionaOrigenActivity.class);
        intent.putExtra("UBICACION_ORIGEN", mUbicacionOrigen);
        intent.putExtra("UBICACION_DESTINO", mUbicacionDestino);
        startActivity(intent);

        finish();
    }

    @Override
    public List<Integer> listaIDSCajasTexto() {
        return null;
    }
}
