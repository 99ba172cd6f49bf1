/*
 * Shows the route between an origin and a destination received as Parcelable intent extras, with a
 * text fragment on top and a route map fragment below. Once the map fragment reports its optimal
 * route through onObtenerRutaOptima, the activity copies the time-distance text and route list,
 * publishes the list in ListaRutasSingleton, pads the map and reveals the Next button. Next
 * forwards origin, destination and time-distance to TiposTaxiTableActivity, Back returns to
 * SeleccionaDestinoActivity with both locations, and missing locations send the user to
 * SeleccionaOrigenActivity. Each of these exits finishes this activity. On creation it also clears
 * the chat message list and the notification and greets the logged-in user in a header.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.chat.MessageListSingleton;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.ListaRutasSingleton;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ruta;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.AvisoNotificacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

public class MostrarRutaActivity extends DrawerActivity implements MostrarRutaFragment.MostrarRutaFragmentListener,
        OrigenDestinoTextFragment.OrigenDestinoTextFragmentListener {

    private static final boolean DEBUG = false;

    private static final boolean MOSTRAR_ENCABEZADO = true;
    private static final boolean OCULTAR_ENCABEZADO = false;
    private static final int OCULTA_ENCABEZADO_DELAY_MILLIS = 2000;

    private OrigenDestinoTextFragment mOrigenDestinoTextFragment;
    private MostrarRutaFragment mMostrarRutaFragment;
    private RelativeLayout mVistaEncabezado;
    private TextView mTvEncabezado;

    /**
     * Both locations come only from the launching intent and are passed on unchanged to whichever
     * activity comes next.
     */
    private Ubicacion mUbicacionOrigen;
    private Ubicacion mUbicacionDestino;
    /**
     * Null until onObtenerRutaOptima runs; the Next button stays hidden until then, so it is set
     * before Next can forward it.
     */
    private String mTiempoDistancia;

    private ArrayList<Ruta> mListaRutas;
    private Button mButtonSiguiente;

    /**
     * Camera zoom and tilt handed to MostrarRutaFragment.newInstance.
     */
    private float mZoomInicial;
    private int mTiltInicial;

    private final Handler mOcultaEncabezadoHandler = new Handler();

    private final Runnable mOcultaEncabezadoRunnable = new Runnable() {
        @Override
        public void run() {
            ocultaEncabezado();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mostrar_ruta);

        // Must be assigned before displayFragment at the end of this method, which passes them to
        // the map fragment.
        mZoomInicial = 15.0f;
        mTiltInicial = 0;

        // Discards any stored chat messages and the current notification each time this screen is
        // created.
        MessageListSingleton.getInstance().clear();
        AvisoNotificacion.clearNotification(getBaseContext());

        if (getIntent() != null) {
            // Keys must match the extras written by the caller and by the Next and Back handlers;
            // a missing extra leaves the field null.
            mUbicacionOrigen = getIntent().getParcelableExtra("UBICACION_ORIGEN");
            mUbicacionDestino = getIntent().getParcelableExtra("UBICACION_DESTINO");
        }

        mButtonSiguiente = findViewById(R.id.btnSiguiente);
        // Hidden until a route is ready, so the user cannot continue without a time-distance
        // value.
        mButtonSiguiente.setVisibility(View.GONE);

        mButtonSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MostrarRutaActivity.this, TiposTaxiTableActivity.class);
                intent.putExtra("UBICACION_ORIGEN", mUbicacionOrigen);
                intent.putExtra("UBICACION_DESTINO", mUbicacionDestino);
                intent.putExtra("TIEMPO_DISTANCIA", mTiempoDistancia);

                startActivity(intent);
                // Finishing keeps this screen off the back stack once the user moves on.
                finish();
            }
        });

        mTvEncabezado = findViewById(R.id.tvEncabezado);
        mVistaEncabezado = findViewById(R.id.vistaEncabezado);
        String bienvenida;
        // With no logged-in user the greeting falls back to the bare word.
        UsuarioTaxi usuario = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(this);
        if (usuario != null) {
            bienvenida = "Bienvenido " + usuario.getNombre();
        } else {
            bienvenida = "Bienvenido";
        }
        mTvEncabezado.setText(bienvenida);

        mVistaEncabezado.setVisibility(View.VISIBLE);

        displayFragment();
    }

    public void ocultaEncabezado() {
        mVistaEncabezado.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mIvBotonMenu.setColorFilter(ContextCompat.getColor(this, R.color.colorBlanco));
    }

    public void displayFragment() {

        /* Para agregar los fragmentos, primero se necesita obtener el administrador de fragmentos,
         * con el método getSupportFragmentManager(). Se da inicio a una transacción con el
         * método beginTransaction(). Después se agregan los fragmentos y se hace un commit
         * para ejecutar la transacción. */

        regresaSiNoHayDatos();

        // Both fragments get the same origin and destination objects, so the top text and the map
        // describe one trip.
        mOrigenDestinoTextFragment = OrigenDestinoTextFragment.newInstance(mUbicacionOrigen, mUbicacionDestino);

        mMostrarRutaFragment = MostrarRutaFragment.newInstance(mZoomInicial, mTiltInicial, mUbicacionOrigen, mUbicacionDestino);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Each add is recorded on the back stack, and both go in one transaction that is committed
        // together below.
        fragmentTransaction.add(R.id.fragmentSuperiorMostrarRuta, mOrigenDestinoTextFragment)
                .addToBackStack(null);

        fragmentTransaction.add(R.id.fragmentMostrarRutaMostrarRuta, mMostrarRutaFragment)
                .addToBackStack(null);

        fragmentTransaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is replaced by a jump to destination selection carrying both locations and finishes
        // this activity; the event still reaches the default handler afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, SeleccionaDestinoActivity.class);
            intent.putExtra("UBICACION_ORIGEN", mUbicacionOrigen);
            intent.putExtra("UBICACION_DESTINO", mUbicacionDestino);

            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void regresaSiNoHayDatos() {
        // Either location missing means no route can be drawn, so the flow restarts at origin
        // selection.
        if (mUbicacionOrigen == null || mUbicacionDestino == null) {
            Intent intent = new Intent(this, SeleccionaOrigenActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCambiarRuta() {
        // no se ocupa en el activity
    }

    @Override
    public void onObtenerRutaOptima() {
        // The fragment field is null only before displayFragment has run.
        if (mMostrarRutaFragment != null) {

            mTiempoDistancia = mMostrarRutaFragment.getTiempoDistancia();

            mListaRutas = mMostrarRutaFragment.getListaRutas();

            // The singleton is emptied before the new list is stored.
            ListaRutasSingleton.getInstance().clear();
            ListaRutasSingleton.getInstance().setListaRutas(mListaRutas);

            // The padding value is 120 passed through Utilerias.convertDpToPixel for this context.
            mMostrarRutaFragment.setMapPadding((int) Utilerias.convertDpToPixel(120, this));

            mButtonSiguiente.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public List<Integer> listaIDSCajasTexto(){
        // Returns null, so callers of this interface method get no text-box IDs from this
        // activity.
        return null;
    }
}
