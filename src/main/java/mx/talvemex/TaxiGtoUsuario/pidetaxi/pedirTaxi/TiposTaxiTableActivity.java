/*
 * Shows a fare row for each taxi type available for a trip and sends the ride request for the row
 * the user picks. onCreate reads the origin, the destination and a "seconds,meters" string from
 * the intent, and the routes from a singleton. It prices each taxi type covered by a geofence at
 * the origin and hands the rows to a RecyclerView adapter; if any input is missing, the user goes
 * back to the route screen. A tap calls pedirTipoTaxi, then solicitarTaxi, then
 * SolicitarTaxiWebService, whose callbacks either open the trip map on ACEPTADA or start a timed
 * re-request loop guarded by mPedirTaxi. Local broadcasts received between onStart and onStop
 * update mEstadoFirebase and schedule a delayed follow-up call, while two flags block back
 * navigation and double requests during a request.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.CalculaCosto;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Geocerca;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.ListaRutasSingleton;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PreferenciasGenerales;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PreferenciasViaje;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ruta;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Tarifa;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.TarifasTiposTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.TipoTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.SolicitarTaxiWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

/**
 * Serves as the adapter's listener for row taps and as the web service's listener for success and
 * failure, so both objects call back into this activity.
 */
public class TiposTaxiTableActivity extends AppCompatActivity implements TipoTaxi2Adapter.TipoTaxi2AdapterListener, SolicitarTaxiWebService.SolicitarTaxiWebServiceListener {

    private static final boolean DEBUG  = false;

    /**
     * Intent extra keys shared with the route screen and the trip map; origin and destination
     * travel as Parcelables and the time-distance value as a string whose first part is seconds
     * and whose second part is meters.
     */
    public static final String  ARG_UBICACION_ORIGEN = "UBICACION_ORIGEN";
    public static final String  ARG_UBICACION_DESTINO = "UBICACION_DESTINO";
    public static final String  ARG_TIEMPO_DISTANCIA = "TIEMPO_DISTANCIA";
    public static final String  ARG_LISTA_RUTAS = "LISTA_RUTAS";
    /**
     * Divides the configured maximum driver response time to get the retry interval in
     * volverPedirTaxi; for example, a 40-second maximum gives 40 * 1000 / 8 = 5000 ms between
     * attempts.
     */
    public static final int     DIVISOR_TIEMPO_ACEPTAR_VIAJE = 8;

    /**
     * mPuedeRegresar gates onBackPressed and mPuedePedirTaxi gates pedirTipoTaxi; both open at the
     * end of onCreate, close when a request starts, and reopen when the request cannot be sent or
     * fails with a retryable or generic error.
     */
    private boolean mPuedeRegresar;
    private boolean mPuedePedirTaxi;

    private UsuarioTaxi mUsuarioTaxi;
    private Ubicacion mUbicacionOrigen;
    private ArrayList<TarifasTiposTaxi> mItems;
    private RecyclerView rvTipoTaxi;
    /**
     * The type and maximum fare of the tapped row are kept here so that retries through
     * solicitarTaxi(false) resend the same choice.
     */
    private String mTipoTaxiSeleccionado;
    private double mTarifaMaxima;

    private String mCodigoAleatorio;
    private Ubicacion mUbicacionDestino;
    private String mTiempoDistancia;
    private ArrayList<Ruta> mListaRutas;
    /**
     * Sent with every request; distance in km and whole seconds are filled by the three-argument
     * fare method, while the grouping id and mUsuarioDiferente keep the values set in onCreate.
     */
    int mIdAgrupacion;
    Double mDistanciaKm;
    int mTiempoSegundos;
    private Operador mOperador;
    private Vehiculo mVehiculo;
    private SolicitarTaxiWebService mSolicitarTaxiWebService;
    private ProgressDialog mProgressDialog;
    public static final boolean MOSTRAR_MAS_CERCANO = false;
    String mUsuarioDiferente;

    /**
     * Latest trip state taken from a broadcast; the failure callback offers the retry dialog only
     * while this is still taxi-solicitando.
     */
    private String mEstadoFirebase;

    /**
     * True while the timed re-request loop runs; mRunnablePedirTaxi checks it, so a callback that
     * is already posted does nothing after pararPedirTaxi.
     */
    private boolean mPedirTaxi;
    private Handler mHandlerPedirTaxi;
    private Handler ejecutarSolicitaTaxiWebServiceConDelay;

    /**
     * Posts one follow-up web service call with argument true two seconds later; the handler is
     * created on first use and reused afterwards.
     */
    private void solicitaTaxiWebServiceConDelay() {
        if (ejecutarSolicitaTaxiWebServiceConDelay == null)
            ejecutarSolicitaTaxiWebServiceConDelay = new Handler();
        ejecutarSolicitaTaxiWebServiceConDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If no request has been made yet, the service is still null and the follow-up
                // does nothing.
                if ( mSolicitarTaxiWebService != null )
                    mSolicitarTaxiWebService.solicitarTaxiWebService(true);
            }
        }, 2000);
    }

    /**
     * Handles DATOS_RECIBIDOS_FIREBASE broadcasts. It first resets the state to taxi-solicitando,
     * then maps taxi-en-camino and taxi-acepto to taxi-acepto and taxi-llegando to taxi-llegando,
     * and each of those schedules a delayed call; any other ACCION leaves the state at
     * taxi-solicitando and schedules nothing.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mEstadoFirebase = "taxi-solicitando";
            if ( intent.getAction().equals( "DATOS_RECIBIDOS_FIREBASE" ) ) {
                String accion = intent.getExtras().getString("ACCION");
                if ( "taxi-en-camino".compareTo( accion ) == 0) {
                    mEstadoFirebase = "taxi-acepto";
                    solicitaTaxiWebServiceConDelay();
                } else if ( "taxi-acepto".compareTo( accion ) == 0) {
                    mEstadoFirebase = "taxi-acepto";
                    solicitaTaxiWebServiceConDelay();
                } else if ( "taxi-llegando".compareTo( accion ) == 0) {
                    mEstadoFirebase = "taxi-llegando";
                    solicitaTaxiWebServiceConDelay();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipos_taxi_table);

        // These defaults are set on every creation and are what the request carries unless the
        // fare method overwrites distance and time.
        mEstadoFirebase = "taxi-solicitando";
        mIdAgrupacion = 0;
        mDistanciaKm = 0.0;
        mTiempoSegundos = 0;
        mUsuarioDiferente = "";

        if ( getIntent() != null ) {
            mUbicacionOrigen = getIntent().getParcelableExtra(ARG_UBICACION_ORIGEN);
            mUbicacionDestino = getIntent().getParcelableExtra(ARG_UBICACION_DESTINO);
            mTiempoDistancia = getIntent().getStringExtra(ARG_TIEMPO_DISTANCIA);
            // The routes come from the shared singleton, not from the intent, so the singleton
            // must hold them when this screen starts or the check below redirects.
            mListaRutas = ListaRutasSingleton.getInstance().getListaRutas();
        }

        // A null or empty time-distance string, no route list, or a missing origin or destination
        // sends the user back to the route screen with whatever locations arrived, and this
        // activity finishes.
        if ( mTiempoDistancia == null || "".compareTo(mTiempoDistancia) == 0 || mListaRutas == null || mUbicacionOrigen == null || mUbicacionDestino == null ) {
            Intent intent = new Intent(this, MostrarRutaActivity.class);
            intent.putExtra(ARG_UBICACION_ORIGEN, mUbicacionOrigen );
            intent.putExtra(ARG_UBICACION_DESTINO, mUbicacionDestino );
            startActivity( intent );

            finish();
        } else {
            // The result may be null (bad inputs) or empty (no matching geofence or tariff), and
            // it goes to the adapter as it is.
            mItems = obtenTarifasDeTiempoDistancia(mTiempoDistancia, mListaRutas, mUbicacionOrigen);
        }

        rvTipoTaxi = (RecyclerView) findViewById(R.id.rvTipoTaxi);
        rvTipoTaxi.setHasFixedSize( true );
        LinearLayoutManager llm = new LinearLayoutManager( this, LinearLayoutManager.VERTICAL, false );
        rvTipoTaxi.setLayoutManager( llm );
        // The adapter gets this activity, which implements its listener interface, so taps reach
        // pedirTipoTaxi.
        TipoTaxi2Adapter adapter = new TipoTaxi2Adapter( mItems, this, this );
        rvTipoTaxi.setAdapter( adapter );

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//mantiene el brillo (no apagar la pantalla)

        // Both flags open only after setup, so the first tap can request a taxi and back
        // navigation is allowed.
        mPuedeRegresar = true;
        mPuedePedirTaxi = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * ********************************
     * Diseño de la barra superior
     * ********************************
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts like the back key, so it is blocked as well while a request is
        // in flight.
        switch ( item.getItemId() ) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default: {
                return super.onOptionsItemSelected( item );
            }
        }
    }

    /**
     * ********************************
     * Métodos del ciclo de vida del
     * Activity.
     * ********************************
     */

    @Override
    public void onBackPressed() {
        // Ignored while a request is in progress; otherwise it starts the route screen with the
        // same origin and destination and finishes this one, rather than popping the back stack.
        if ( mPuedeRegresar ) {
            dismissProgressDialog();
            Intent intent = new Intent(this, MostrarRutaActivity.class);
            intent.putExtra(ARG_UBICACION_ORIGEN, mUbicacionOrigen );
            intent.putExtra(ARG_UBICACION_DESTINO, mUbicacionDestino );
            startActivity( intent );
            finish();
        }
    }

    /**
     * ********************************
     * Métodos que crean la clase necesaria
     * para obtener las tarifas de cada tipo de
     * taxi.
     * ********************************
     */

    private ArrayList<TarifasTiposTaxi> obtenTarifasDeTiempoDistancia(String tiempoDistancia) {
        if ( tiempoDistancia == null || "".compareTo( tiempoDistancia ) == 0 ) return null;

        String[] datos = tiempoDistancia.split( "," );
        if ( datos == null || datos.length < 2 ) return null;

        //Obtenemos el tiempo y la distancia
        Double tiempoSegundos = Double.parseDouble( datos[ 0 ] );
        Double distanciaKm = Double.parseDouble( datos[ 1 ] );
        distanciaKm = distanciaKm / 1000;

        //Obtiene la fecha actual
        String fechaActual = Utilerias.obtenFechaActual();

        DBHelper db = DBHelper.getInstance( this );
        if ( db == null ) return null;
        ArrayList<TarifasTiposTaxi> tarifasTiposTaxis = new ArrayList<>();
        int numeroTipoTaxi = db.getNumeroTiposTaxisAlmacenados();
        String tipoTaxi, urlImagenTaxi;
        double tarifaMinima, tarifaMaxima, tarifaMinimaMenor, tarifaMaximaMayor;
        tarifaMinimaMenor = tarifaMaximaMayor = 0;
        TipoTaxi tipoTaxiDeLista;
        String enTexto;
        Tarifa tarifaDelTipoTaxi;
        for ( int i = 0; i < numeroTipoTaxi; i++ ) {
            tipoTaxiDeLista = TipoTaxi.obtenTipoTaxi( this, i );
            urlImagenTaxi = "https://taxi.guanajuato.gob.mx/" + tipoTaxiDeLista.getUrlImagenDesencriptada();
            tipoTaxi = tipoTaxiDeLista.getTipoTaxiDesencriptado();

            tarifaDelTipoTaxi = PreferenciasViaje.obtenTarifa(this, fechaActual, mUbicacionOrigen.getLatitud(), mUbicacionOrigen.getLongitud(), tipoTaxi, false);
            if ( tarifaDelTipoTaxi == null ) return null;

            tarifaMinima = Tarifa.calculaTarifaMinimaDeTarifa( tarifaDelTipoTaxi, distanciaKm );
            // La tarifa máxima se calcula sobre la tarifa mínima sin redondear
            tarifaMaxima = (1 + (tarifaDelTipoTaxi.getPorcentajeMaximoTarifaPorTiempo() / 100.0)) * tarifaMinima;
            tarifaMaxima = Math.ceil( tarifaMaxima );
            tarifaMinima = Math.ceil( tarifaMinima );
            enTexto = Utilerias.generaStringTarifa(getBaseContext(), tarifaMinima, tarifaMaxima, distanciaKm, tiempoSegundos);
            tarifasTiposTaxis.add( new TarifasTiposTaxi(tipoTaxi, urlImagenTaxi, tarifaMinima, tarifaMaxima, enTexto) );
            //Inicia información para el despliegue de la tarifa Min y Max en MAS CERCANO.
            if ( i == 0 ) {
                tarifaMinimaMenor = tarifaMinima;
                tarifaMaximaMayor = tarifaMaxima;
            } else {
                if ( tarifaMinimaMenor > tarifaMinima ) tarifaMinimaMenor = tarifaMinima;
                if ( tarifaMaximaMayor < tarifaMaxima ) tarifaMaximaMayor = tarifaMaxima;
            } //Termina información para el despliegue de la tarifa Min y Max  en MAS CERCANO.
        }
        // Genera la opción a escoger por el usuario sin especificar el tipo de taxi
        tarifasTiposTaxis.add(
                0,
                new TarifasTiposTaxi(
                        "MAS CERCANO",
                        "https://taxi.guanajuato.gob.mx/images/MAS_CERCANO.png",
                        tarifaMinimaMenor,
                        tarifaMaximaMayor,
                        Utilerias.generaStringTarifa(
                                getBaseContext(),
                                tarifaMinimaMenor,
                                tarifaMaximaMayor,
                                distanciaKm,
                                tiempoSegundos
                        )
                )
        );
        return tarifasTiposTaxis;
    }

    /**
     * Builds the rows the adapter shows. The string "600,4500" gives 600 s and 4500 / 1000 = 4.5
     * km, which are also stored for the request. Prices are computed along the shortest route's
     * coordinates, and a row is added only for taxi types that match a geofence covering the
     * origin. Returns null for missing inputs or fewer than two parts; a non-numeric part throws
     * NumberFormatException.
     */
    private ArrayList<TarifasTiposTaxi> obtenTarifasDeTiempoDistancia(String tiempoDistancia, ArrayList<Ruta> listaRutas, Ubicacion ubicacionOrigen) {
        if ( tiempoDistancia == null || "".compareTo( tiempoDistancia ) == 0 || listaRutas == null || listaRutas.size() <= 0 ) return null;
        if ( ubicacionOrigen == null ) return null;

        String[] datos = tiempoDistancia.split( "," );
        if ( datos == null || datos.length < 2 ) return null;

        //Obtenemos el tiempo y la distancia
        double tiempo = Double.parseDouble( datos[ 0 ] );
        double distancia = Double.parseDouble( datos[ 1 ] );
        distancia = distancia / 1000.0;//Metros_a_Km
        mDistanciaKm = distancia;
        // The cast drops the fraction, so 600.9 s becomes 600.
        mTiempoSegundos = (int) tiempo;
        //Obtiene la fecha actual
        String fechaActual = Utilerias.obtenFechaActual();

        //Encuentra la ruta con menor distancia
        int posRutaMenorDist = Ruta.encuentraMenorDistancia( listaRutas );
        List<LatLng> coorLatLng = listaRutas.get( posRutaMenorDist ).getListaCoordenadasLatLng();
        listaRutas.get( posRutaMenorDist ).getTiempoSegundos();
        listaRutas.get( posRutaMenorDist ).getDistanciaMetros();

        //Revisamos cuáles geocercas nos cubren para calcular los costos
        List<Geocerca> geocercas = Geocerca.obtenListaDeGeocercasOrigen(this, ubicacionOrigen.getCoordenadaLatLng() );
        List<TipoTaxi> tiposTaxis = TipoTaxi.obtenTiposTaxi( this );
        // When more than one geofence covers the origin, one named type is dropped before pricing;
        // removing through the iterator lets the list shrink while it is walked.
        if ( tiposTaxis != null && geocercas != null && geocercas.size() > 1 ) {
            Iterator<TipoTaxi> itTipoTaxi = tiposTaxis.iterator();
            while (itTipoTaxi.hasNext()) {
                TipoTaxi tipoTaxi = itTipoTaxi.next();
                if ( "QUERETARO GENERAL".compareTo( tipoTaxi.getTipoTaxiDesencriptado() ) == 0 ) itTipoTaxi.remove();
            }
        }

        ArrayList<TarifasTiposTaxi> tarifasTiposTaxis = new ArrayList<>();
        // If either list is null, the method returns an empty list, not null.
        if ( tiposTaxis != null && geocercas != null ) {
            String tipoTaxi, urlImagenTaxi;
            double tarifaMinimaMenor, tarifaMaximaMayor, tarifa, tarifaMaxima;
            tarifaMinimaMenor = tarifaMaximaMayor = 0;
            Tarifa tarifaDelTipoTaxi;
            String enTexto;
            boolean primerTarifaValida = false;
            // A type gets one row for each covering geofence whose decrypted type equals its name,
            // so a type listed in two covering geofences yields two rows.
            for ( int i = 0; i < tiposTaxis.size(); i++ ) {
                tipoTaxi = tiposTaxis.get( i ).getTipoTaxiDesencriptado();
                urlImagenTaxi = "https://taxi.guanajuato.gob.mx/" + tiposTaxis.get( i ).getUrlImagenDesencriptada();
                for ( int j = 0; j < geocercas.size(); j++ ) {
                    if ( tipoTaxi.compareTo( geocercas.get( j ).getTipoTaxiDesencriptado() ) == 0 ) {
                        tarifaDelTipoTaxi = PreferenciasViaje.obtenTarifa(this, fechaActual, ubicacionOrigen.getLatitud(), ubicacionOrigen.getLongitud(), tipoTaxi, false);
                        // A type with no tariff for the current date and origin is skipped and
                        // gets no row.
                        if ( tarifaDelTipoTaxi == null ) continue;
                        CalculaCosto calculaCosto = CalculaCosto.calculaCostoDeRuta(this, coorLatLng, tarifaDelTipoTaxi);
                        tarifa = calculaCosto.getPrecio();
                        // The maximum adds the tariff's percentage on top; a price of 85.40 with
                        // 20 percent gives 1.2 * 85.40 = 102.48, which is rounded up to 103, while
                        // the base price is stored unrounded.
                        tarifaMaxima = (1 + (tarifaDelTipoTaxi.getPorcentajeMaximoTarifaPorTiempo() / 100.0)) * tarifa;
                        tarifaMaxima = Math.ceil( tarifaMaxima );
                        // The display text is built from the maximum, the km distance and the
                        // seconds only.
                        enTexto = Utilerias.generaStringTarifaPrecio(this.getBaseContext(), tarifaMaxima, distancia, tiempo);
                        // Genera el precio, precio máximo y la cadena a mostrar de este tipo de taxi
                        tarifasTiposTaxis.add( new TarifasTiposTaxi(tipoTaxi, urlImagenTaxi, tarifa, tarifaMaxima, enTexto) );
                        if ( tipoTaxi.toUpperCase().contains( "ENVIOS" ) ) continue;
                        //Inicia información para el despliegue de la tarifa Min y Max en MAS CERCANO.
                        if ( !primerTarifaValida ) {
                            tarifaMinimaMenor = tarifa;
                            tarifaMaximaMayor = tarifaMaxima;
                            primerTarifaValida = true;
                        } else {
                            if ( tarifaMinimaMenor > tarifa ) tarifaMinimaMenor = tarifa;
                            if ( tarifaMaximaMayor < tarifaMaxima ) tarifaMaximaMayor = tarifaMaxima;
                        } //Termina información para el despliegue de la tarifa Min y Max  en MAS CERCANO.
                    }
                }
            }
        }

        return tarifasTiposTaxis;
    }

    /**
     * ********************************
     * Método para realizar la solicitud
     * de un servicio de taxi.
     * ********************************
     */

    @Override
    public void pedirTipoTaxi(String tipoTaxi, double tarifaMaxima) {
        // Only the first tap counts; the flag closes here and reopens only if solicitarTaxi cannot
        // send or a failure callback reopens it.
        if ( mPuedePedirTaxi ) {
            mTipoTaxiSeleccionado = tipoTaxi;
            mTarifaMaxima = tarifaMaxima;
            mPuedePedirTaxi = false;

            // Passing true forces a fresh session code for this new request.
            solicitarTaxi(true);
        }
    }

    /**
     * Sends or resends the request only when Operador.esOperadorVacio reports no operator under
     * MiViaje. It loads the passenger, makes sure a session code exists, then creates the web
     * service once or refreshes every field on the existing one, so retries reuse it. With cerrar
     * true (a new tap) a new code is always made; with false (timer or retry dialog) the stored
     * code is kept unless it is empty.
     */
    private void solicitarTaxi(boolean cerrar) {
        mPuedeRegresar = false;

        mOperador = Sesion.operadorLogeado(getBaseContext(), "MiViaje");//Verificamos si es un operador
        mCodigoAleatorio = Sesion.getCodigoAleatorio(this, "MiViaje");
        if ( Operador.esOperadorVacio( mOperador ) ) {
            // The passenger is loaded once and cached for later retries.
            if ( mUsuarioTaxi == null )
                mUsuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(this);
            if (
                    mCodigoAleatorio == null || "".compareTo( mCodigoAleatorio ) == 0 ||
                    cerrar
                ) {
                // The new code is generated from the passenger's email and saved under MiViaje, so
                // later retries read it back.
                mCodigoAleatorio = Utilerias.generarSesionAleatoria( mUsuarioTaxi.getCorreo() );
                Sesion.setCodigoAleatorio( this, mCodigoAleatorio, "MiViaje" );
            }

            if ( mSolicitarTaxiWebService == null )
                mSolicitarTaxiWebService =
                        new SolicitarTaxiWebService(
                                mUsuarioTaxi, //usuario taxi
                                mTipoTaxiSeleccionado, //tipo de taxi solicitado
                                mUbicacionOrigen,
                                mCodigoAleatorio,//codigo de sesion
                                mUbicacionDestino,//ubicacion destino
                                mTarifaMaxima,//Tarifa Máxima
                                mIdAgrupacion,
                                mDistanciaKm,
                                mTiempoSegundos,
                                mUsuarioDiferente,
                                this,
                                this,
                                getResources().getString( R.string.enviando_peticion_taxi));
            else {
                mSolicitarTaxiWebService.setUsuarioTaxi( mUsuarioTaxi );
                mSolicitarTaxiWebService.setTipoTaxi( mTipoTaxiSeleccionado );
                mSolicitarTaxiWebService.setUbicacion(mUbicacionOrigen);
                mSolicitarTaxiWebService.setCodigoAleatorio( mCodigoAleatorio );
                mSolicitarTaxiWebService.setUbicacionDestino( mUbicacionDestino );
                mSolicitarTaxiWebService.setTarifaMaxima( mTarifaMaxima );
                mSolicitarTaxiWebService.setMensaje( getResources().getString( R.string.enviando_peticion_taxi) );
                mSolicitarTaxiWebService.setIdAgrupacion(mIdAgrupacion);
                mSolicitarTaxiWebService.setDistancia(mDistanciaKm);
                mSolicitarTaxiWebService.setTiempo(mTiempoSegundos);
                mSolicitarTaxiWebService.setUsuarioDiferente(mUsuarioDiferente);
            }
            // Sends with false, unlike the broadcast follow-up and the cancel listener, which pass
            // true.
            mSolicitarTaxiWebService.solicitarTaxiWebService( false );
        } else {
            // When an operator is logged in, nothing is sent and both flags reopen.
            mPuedePedirTaxi = true;
            mPuedeRegresar = true;
        }
    }

    @Override
    public void exitoSolicitarTaxiWebServiceListener(String respuesta) {
        // Only the exact answer ACEPTADA opens the trip map, passing on origin, destination and
        // time-distance; any other answer schedules another attempt through volverPedirTaxi.
        if ( "ACEPTADA" .compareTo( respuesta ) == 0 ) {
            dismissProgressDialog();

            Intent intent = new Intent( this, MapaPideTaxi2Activity.class );
            intent.putExtra(ARG_UBICACION_ORIGEN, mUbicacionOrigen );
            intent.putExtra(ARG_UBICACION_DESTINO, mUbicacionDestino );
            intent.putExtra(ARG_TIEMPO_DISTANCIA, mTiempoDistancia );
            startActivity( intent );

            finish();
        } else {
            volverPedirTaxi();
        }
    }

    @Override
    public void fracasoSolicitarTaxiWebServiceListener(String error) {
        // Every failure first stops the retry loop and hides the progress dialog.
        pararPedirTaxi();
        AccionesDialog dialog = new AccionesDialog();
        // SALIR offers a single button that clears the stored passenger session and opens login;
        // the request flags stay closed.
        if ( error != null && "SALIR" .compareTo( error ) == 0 ) {
            String titulo = getString( R.string.app_name );
            String mensaje = "No hay una sesión válida";
            String okTexto = "Aceptar";
            String cancelTexto = null;
            dialog.confirmar(this, titulo, mensaje, okTexto, cancelTexto, salir(), null);
        } else if ( error != null && "REINTENTAR" .compareTo( error ) == 0 ) {
            // A retry is offered only while no broadcast has moved the trip past taxi-solicitando;
            // otherwise nothing is shown and the flags stay closed.
            if ( "taxi-solicitando".compareTo( mEstadoFirebase ) == 0 ) {
                mPuedePedirTaxi = true;
                mPuedeRegresar = true;
                String titulo = getString( R.string.app_name );
                String mensaje = getString(R.string.error_datos_servidor_reintentar);
                String okTexto = "Sí";
                String cancelTexto = "No";
                // Choosing yes runs solicitarTaxi(false), which reuses the stored session code.
                dialog.confirmar(this, titulo, mensaje, okTexto, cancelTexto, reintentar(), null);
            }
        } else {
            mPuedePedirTaxi = true;
            mPuedeRegresar = true;
            // A null error is shown as a generic no-response message.
            if ( error == null ) error = "Sin respuesta del servidor";
            String titulo = getString( R.string.app_name );
            String mensaje = error;
            String okTexto = "Aceptar";
            String cancelTexto = null;
            dialog.confirmar(this, titulo, mensaje, okTexto, cancelTexto, null, null);
        }
    }

    /**
     * Returned as a Runnable so AccionesDialog can run it when the user confirms.
     */
    public Runnable salir() {
        return new Runnable() {
            @Override
            public void run() {
                SesionUsuarioTaxi.borraSesion( getBaseContext() );
                salirActividad();
            }
        };
    }

    private void salirActividad() {
        dismissProgressDialog();
        // Finishing after starting login means back does not return to this screen.
        startActivity(new Intent(this, LoginUsuarioTaxiActivity.class));
        finish();
    }

    public Runnable reintentar() {
        return new Runnable() {
            @Override
            public void run() {
                solicitarTaxi( false );
            }
        };
    }

    /** Método que pide el Taxi y crea el progressDialog con el mensaje "Esperando respuesta de algún conductor." y la opción de cancelar*/
    public void volverPedirTaxi() {
        // Swaps any open dialog for a cancellable waiting dialog and arms a single delayed retry;
        // removing pending callbacks first keeps only one retry queued. When it fires,
        // solicitarTaxi(false) runs, and an answer other than ACEPTADA calls back here, so the
        // loop ends only on acceptance, failure or cancel.
        dismissProgressDialog();
        showProgressDialog("Esperando respuesta de algún conductor.", true);
        mPedirTaxi = true;
        if ( mHandlerPedirTaxi == null ) mHandlerPedirTaxi = new Handler();
        else mHandlerPedirTaxi.removeCallbacks( mRunnablePedirTaxi );
        PreferenciasGenerales preferenciasGenerales = PreferenciasGenerales.obtenPreferenciasGenerales( this );
        // The delay is the maximum driver response time in seconds, times 1000, divided by 8, in
        // milliseconds.
        long tiempo = (long) (preferenciasGenerales.getTiempoMaximoRespuestaTaxistaDouble() * 1000 / DIVISOR_TIEMPO_ACEPTAR_VIAJE);
        mHandlerPedirTaxi.postDelayed( mRunnablePedirTaxi, tiempo );
    }

    private Runnable mRunnablePedirTaxi = new Runnable() {
        @Override
        public void run() {
            if ( mPedirTaxi )
                solicitarTaxi( false );
        }
    };

    /**
     * Ends the loop: clearing mPedirTaxi stops a callback that is already running, and dropping
     * the handler makes the next volverPedirTaxi create a new one.
     */
    public void  pararPedirTaxi() {
        dismissProgressDialog();
        mPedirTaxi = false;
        if ( mHandlerPedirTaxi != null ) mHandlerPedirTaxi.removeCallbacks( mRunnablePedirTaxi );
        mHandlerPedirTaxi = null;
    }

    /** Método que destruye el progressDialog si existe uno*/
    private void dismissProgressDialog() {
        // Skips dismissal while the activity is finishing and swallows any exception, so callers
        // may call it at any time, even with no dialog open.
        try {
            if ( !isFinishing() )
                if ( mProgressDialog != null && mProgressDialog.isShowing() )
                    mProgressDialog.dismiss();
        } catch ( Exception e ) {
        }
    }

    /** Método que crea el progressDialog*/
    private void showProgressDialog(String mensaje, Boolean esCancelable) {
        // Each call creates a new dialog and replaces the reference, so callers dismiss the
        // previous one first, as volverPedirTaxi does.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(mensaje);
        mProgressDialog.setCancelable(esCancelable);
        if (esCancelable) {
            // Cancelling with the back key acts only while the loop is active: it stops the loop
            // and then makes one web service call with true.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if ( mPedirTaxi ) {
                        pararPedirTaxi();
                        if ( mSolicitarTaxiWebService != null )
                            mSolicitarTaxiWebService.solicitarTaxiWebService(true);
                    }
                }
            });
        }
        // Taps outside never cancel; only the back key does, and only when the dialog is
        // cancellable.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the activity is visible, so broadcasts that arrive while it is
        // stopped are not received and schedule no follow-up.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBroadcastReceiver, new IntentFilter("DATOS_RECIBIDOS_FIREBASE")
        );
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering does not remove a follow-up that solicitaTaxiWebServiceConDelay has
        // already posted.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

}
