/*
 * Shows the map for a requested taxi and follows the ride until the driver cancels, the user
 * cancels or the trip starts. onCreate reads the stored "MiViaje" trip session and takes one of
 * three paths: open the trip details if the trip already started, show the driver panel and route
 * map and bind PideTaxiService if a driver is assigned, or show only the route map. The bound
 * service sends results back through a PendingIntent, and onActivityResult handles them as codes
 * for taxi position, acceptance, driver cancellation, arrival, trip start or an invalid session. A
 * user cancel unbinds the service first and calls CancelarTaxiEnCaminoWebService. Its success
 * callback clears the trip session, while its failure callback rebinds and shows a dialog.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.chat.MessageListActivity;
import mx.talvemex.TaxiGtoUsuario.chat.MessageListSingleton;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PreferenciasGenerales;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.service.PideTaxiService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.ListaDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.AvisoNotificacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.CancelarTaxiEnCaminoWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.SolicitarTaxiWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

public class MapaPideTaxi2Activity extends AppCompatActivity implements MostrarRutaFragment.MostrarRutaFragmentListener, ChoferTaxiFragment.ChoferTaxiFragmentListener, CancelarTaxiEnCaminoWebService.CancelarTaxiEnCaminoWebServiceListener {

    private static final boolean DEBUG = false;

    // PendingResult Variables.
    public static final String PARAM_INTENT = "pendingIntent";
    /**
     * Request code for the PendingIntent given to the service, and also the result code for a
     * position update; the codes below are matched against the result code in onActivityResult.
     */
    public static final int PARAM_CODE_POSICION_TAXI = 3245;
    public static final int PARAM_CODE_CERRAR_SESION_TAXI = 3248;
    public static final int PARAM_CODE_ERROR_DESCONOCIDO = 3249;
    public static final int PARAM_CODE_TAXI_ACEPTO = 3250;
    public static final int PARAM_CODE_TAXI_CANCELO = 3251;
    public static final int PARAM_CODE_TAXI_INICIO_VIAJE = 3252;
    public static final int PARAM_CODE_TAXI_LLEGANDO = 3253;
    public static final int PARAM_CODE_TAXI_EN_CAMINO = 3254;
    /**
     * Extra keys in the service's result Intent for the taxi's live position, bearing and speed;
     * each is read with a 0 default when missing.
     */
    public static final String LATITUD_TAXI = "LATITUD_TAXI";
    public static final String LONGITUD_TAXI = "LONGITUD_TAXI";
    public static final String BEARING_TAXI = "BEARING_TAXI";
    public static final String VELOCIDAD_TAXI = "VELOCIDAD_TAXI";

    // Variables
    private float mZoomInicial;
    private int mTiltInicial;
    private double mTarifaMaxima;
    private String mTiempoDistancia;
    private Ubicacion mUbicacionOrigen;
    private Ubicacion mUbicacionDestino;
    private UsuarioTaxi mUsuarioTaxi;
    private Vehiculo mVehiculo;
    private Operador mOperador;
    private SolicitarTaxiWebService mSolicitarTaxiWebService;
    private String mMotivoCancelacion;
    /**
     * False while a driver is on the way, so Back opens the cancel dialog instead of leaving; set
     * back to true once a cancellation completes.
     */
    private boolean mPuedeRegresar;
    private String mTiempoDistanciaTraslado;
    /**
     * Endpoints of the taxi's approach route; both stay null until the first position result,
     * which sets the origin to the taxi and the destination to the passenger's pickup.
     */
    private Ubicacion mUbicacionOrigenTaxi;
    private Ubicacion mUbicacionDestinoTaxi;
    /**
     * Trip code read again from the "MiViaje" session just before each cancel request.
     */
    private String mCodigoAleatorio;

    // Fragments
    private MostrarRutaFragment mMostrarRutaFragment;
    private ChoferTaxiFragment mChoferTaxiFragment;

    // ServiceConnection & Binder
    private ServiceConnection connection;
    /**
     * Changed only by the connection callbacks and desconectarServicio; it stops a second unbind
     * and skips binding while already bound.
     */
    private boolean mIsServiceBound;
    private PideTaxiService mPideTaxiService;

    // Handlers
    private Handler ejecutarTareaRetrasada;

    // Constructor de la clase MapaPideTaxi2Activity
    public MapaPideTaxi2Activity() {
        // The connection is built in the constructor so it exists before any bindService call;
        // unbindService must get this same instance.
        connection = new ServiceConnection() {

            public void onServiceDisconnected(ComponentName name) {
                mPideTaxiService = null;
                mIsServiceBound = false;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to PideTaxiService.LocalBinder to reach the service object
                // directly.
                PideTaxiService.LocalBinder binder = (PideTaxiService.LocalBinder) service;
                mPideTaxiService = binder.getService();
                mIsServiceBound = true;
            }

        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa_pide_taxi2);

        // Default camera zoom and tilt passed to every MostrarRutaFragment created here.
        mZoomInicial = 15.0f;
        mTiltInicial = 0;
        mTarifaMaxima = 0;

        mPuedeRegresar = true;
        if (getIntent() != null) {
            mUbicacionOrigen = getIntent().getParcelableExtra("UBICACION_ORIGEN");
            mUbicacionDestino = getIntent().getParcelableExtra("UBICACION_DESTINO");
            mTiempoDistancia = getIntent().getStringExtra("TIEMPO_DISTANCIA");
        }

        mUbicacionOrigenTaxi = null;
        mUbicacionDestinoTaxi = null;
        mTiempoDistanciaTraslado = null;
        // Vehicle and operator come from the "MiViaje" trip session and are checked below to see
        // if a driver is assigned.
        mVehiculo = Sesion.vehiculoLogeado(this, "MiViaje");
        mOperador = Sesion.operadorLogeado(this, "MiViaje");
        mUsuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(this);

        String lNavigationStatus = Sesion.getViajeIniciado(this, "MiViaje");
        mMotivoCancelacion = "";

        // Trip already started means a vehicle is stored, a trip code exists and the status is
        // SE_INICIO_VIAJE, so the activity goes straight to DetallesViajeActivity; the return also
        // skips the keep-screen-on flag.
        if (!Vehiculo.esVehiculoVacio(mVehiculo)
                && "".compareTo(Sesion.getCodigoAleatorio(this, "MiViaje")) != 0
                && "SE_INICIO_VIAJE".compareTo(lNavigationStatus) == 0
                ) {
            mostrarDetallesViaje();
            return;
        } else {
            // Driver assigned but trip not started: show the fragments and track the taxi; in
            // every other case only the route map is shown.
            if (!Vehiculo.esVehiculoVacio(mVehiculo)
                    && "".compareTo(Sesion.getCodigoAleatorio(this, "MiViaje")) != 0
                    && "SE_INICIO_VIAJE".compareTo(lNavigationStatus) != 0
                    ){
                // obtenerPosicionTaxiEnCamino calls this again after reloading the session; the
                // null checks on both fragments stop the second call from adding them twice.
                muestraFragmentoOperador();
                obtenerPosicionTaxiEnCamino();
            } else {
                displayFragment();
            }
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Funcion para desplegar fragment del mapa
    public void displayFragment() {
        // Route map between the origin and destination received in the launch Intent, added to the
        // back stack.
        mMostrarRutaFragment = MostrarRutaFragment.newInstance(mZoomInicial, mTiltInicial, mUbicacionOrigen, mUbicacionDestino);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragmentMostrarRutaPideTaxi2, mMostrarRutaFragment).addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void muestraFragmentoOperador() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The driver panel is added once, and only when both the vehicle and the operator are
        // non-empty.
        if (mChoferTaxiFragment == null && !Vehiculo.esVehiculoVacio(mVehiculo) && !Operador.esOperadorVacio(mOperador)){
            mChoferTaxiFragment = ChoferTaxiFragment.newInstance(mVehiculo, mOperador, mTiempoDistanciaTraslado);
            fragmentTransaction.add(R.id.fragmentInferiorMapaPideTaxi2, mChoferTaxiFragment).addToBackStack(null);
        }
        if (mMostrarRutaFragment != null) {
            if (!mMostrarRutaFragment.isAdded()) {
            }
        } else {
            // The route map starts without an origin; the first taxi position in onActivityResult
            // supplies it.
            mMostrarRutaFragment = MostrarRutaFragment.newInstance(mZoomInicial, mTiltInicial, null, mUbicacionDestino);
            fragmentTransaction.add(R.id.fragmentMostrarRutaPideTaxi2, mMostrarRutaFragment).addToBackStack(null);
        }
        // commitAllowingStateLoss does not throw if the activity's state was already saved, but
        // such a commit may be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes pending delayed binds so conectarServicio does not run after the activity is
        // destroyed.
        if (ejecutarTareaRetrasada != null) {
            ejecutarTareaRetrasada.removeCallbacksAndMessages(null);
        }
        desconectarServicio();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((!mPuedeRegresar)&&(Vehiculo.esVehiculoVacio(mVehiculo))){//Esto no se puede dar
                mMotivoCancelacion = "Ningún chofer ha aceptado el servicio, este caso no se puede dar";
                cancelarViajePedido();
                // Returning false here skips super.onKeyDown, so the default Back action does not
                // close the activity.
                return false;
            } else {
                if ((!mPuedeRegresar)&&(!Vehiculo.esVehiculoVacio(mVehiculo))){
                    // A driver is on the way: Back only asks for a cancellation reason.
                    muestraDialogoCancelarViaje();
                    return false;
                } else {
                    // Nothing blocks leaving: go back to the taxi type list, which also finishes
                    // this activity.
                    regresarTiposTaxiTableActivity();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void muestraDialogoCancelarViaje() {
        // "Si" stores the chosen reason and cancels the trip; "No" clears any reason.
        ListaDialog lDialogo = new ListaDialog(new ListaDialog.ListaDialogListener() {
            @Override
            public void respuestaSIListaDialog(String motivoCancelacion) {
                mMotivoCancelacion = motivoCancelacion;
                cancelarViajePedido();
            }

            @Override
            public void respuestaNoListaDialog(String motivoCancelacion) {
                mMotivoCancelacion = "";
            }
        });
        if (!isFinishing()) {
            PreferenciasGenerales lPreferenciasGenerales = PreferenciasGenerales.obtenPreferenciasGenerales(this);
            // Cancellation reasons come from the general preferences.
            lDialogo.confirmar(this, getString(R.string.cancelar), lPreferenciasGenerales.getMotivosCancelacionUsuarioArreglo(), "Si", "No", 500);
        }
    }

    // Regresar a TiposTaxiTableActivity y manda los datos que contenia
    private void regresarTiposTaxiTableActivity(){
        // Clears the notification and reopens the taxi type screen with the current origin,
        // destination and time-distance text so the user can choose again.
        AvisoNotificacion.clearNotification(getBaseContext());
        Intent i = new Intent(MapaPideTaxi2Activity.this, TiposTaxiTableActivity.class);
        i.putExtra("UBICACION_ORIGEN", mUbicacionOrigen);
        i.putExtra("UBICACION_DESTINO", mUbicacionDestino);
        i.putExtra("TIEMPO_DISTANCIA", mTiempoDistancia);
        startActivity(i);
        finish();
    }

    // Implementacion de interfaz MostrarRutaFragment.MostrarRutaFragmentListener
    @Override
    public void onObtenerRutaOptima() {
        // MostrarRutaFragment calls this once a route is computed; it copies the route's time and
        // distance into the driver panel and calls contador on it. It does nothing until the
        // driver panel exists.
        if (mChoferTaxiFragment != null) {
            if (mMostrarRutaFragment != null) {
                mTiempoDistanciaTraslado = mMostrarRutaFragment.getTiempoDistancia();
            }
            mChoferTaxiFragment.setmTiempoDistanciaTraslado(mTiempoDistanciaTraslado);
            mChoferTaxiFragment.contador();
        }
    }

    @Override
    public void onEstablecerAlturaChoferTaxiFragment(int ALTURA) {
        if (mMostrarRutaFragment != null) {
            // The driver panel's height is passed to the map as padding.
            mMostrarRutaFragment.setMapPadding(ALTURA);
        }
    }

    @Override
    public void onCancelarTaxiPedido() {
        muestraDialogoCancelarViaje();
    }

    @Override
    public void onAbrirChat() {
        // Opens the chat with the same trip extras; this activity is not finished, so it stays
        // beneath the chat.
        Intent i = new Intent(MapaPideTaxi2Activity.this, MessageListActivity.class);
        i.putExtra("UBICACION_ORIGEN", mUbicacionOrigen);
        i.putExtra("UBICACION_DESTINO", mUbicacionDestino);
        i.putExtra("TIEMPO_DISTANCIA", mTiempoDistancia);
        startActivity(i);
    }

    /**
     * Wraps salirActividad as a Runnable so it can serve as a dialog button action.
     */
    public Runnable cerrarMapa() {
        return new Runnable() {
            @Override
            public void run() {
                salirActividad();
            }
        };
    }

    private void salirActividad(){

        // Goes to the login screen and finishes this activity.
        Intent i = new Intent(MapaPideTaxi2Activity.this, LoginUsuarioTaxiActivity.class);
        startActivity(i);
        finish();
    }

    public Runnable salir() {
        return new Runnable() {
            @Override
            public void run() {
                // Clears the user session before going to login; used when the server reports no
                // valid session.
                SesionUsuarioTaxi.borraSesion(getBaseContext());
                salirActividad();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Termina el viaje pedido
    public Runnable cancelarViaje() {
        // Runnable for the retry button of the failed-cancel dialog.
        return new Runnable() {
            @Override
            public void run() {
                cancelarViajePedido();
            }
        };
    }

    public void cancelarViajePedido() {
        // Unbinds first so the service stops sending results during the cancel;
        // fracasoCancelarTaxiEnCaminoWebServiceListener binds again if the request fails.
        desconectarServicio();
        mCodigoAleatorio = Sesion.getCodigoAleatorio(this, "MiViaje");
        // The outcome arrives in exitoCancelarTaxiEnCaminoWebServiceListener or
        // fracasoCancelarTaxiEnCaminoWebServiceListener.
        CancelarTaxiEnCaminoWebService lCancelarTaxiEnCaminoWebService =
                new CancelarTaxiEnCaminoWebService(mUsuarioTaxi, mOperador, mVehiculo, mCodigoAleatorio, mMotivoCancelacion, this, this, "Cancelando el vehículo solicitado");
        lCancelarTaxiEnCaminoWebService.cancelarTaxiWebService();
    }

    // Escuchador para el Cancelar el taxi en camino
    @Override
    public void exitoCancelarTaxiEnCaminoWebServiceListener(String mensaje) {
        // The session is cleared right away by seCanceloTaxiEnCamino, before the user taps
        // Aceptar, which then returns to the taxi type screen.
        new AccionesDialog()
                .confirmar(this,
                        getString(R.string.app_name),
                        "Ha cancelado el viaje",
                        "Aceptar",
                        null,
                        regresarSolicitarTaxi(),
                        null);
        seCanceloTaxiEnCamino();
    }

    private void seCanceloTaxiEnCamino() {
        // Wipes the trip session, then reads vehicle and operator from it again so both show the
        // cleared state, empties the chat history and lets Back leave again.
        Sesion.borraSesion(getBaseContext(), "MiViaje");
        mVehiculo = Sesion.vehiculoLogeado(getBaseContext(), "MiViaje");
        mOperador = Sesion.operadorLogeado(getBaseContext(), "MiViaje");
        MessageListSingleton.getInstance().clear();
        mPuedeRegresar = true;
    }

    // Escuchador de Cancelar el taxi en camino
    @Override
    public void fracasoCancelarTaxiEnCaminoWebServiceListener(String MensajeError) {
        // Binds again to resume taxi updates, because the cancel attempt unbound the service.
        // "SALIR" clears the user session and goes to login, "REINTENTAR" offers to send the
        // cancel again, and any other text is shown as the error message.
        conectarServicio();
        AccionesDialog lAccionesDialog = new AccionesDialog();
        if ("SALIR".compareTo(MensajeError)==0) {
            lAccionesDialog.confirmar(this, getString(R.string.app_name), "No hay una sesión válida", "Aceptar", null, salir(), null);
        } else {
            if ("REINTENTAR".compareTo(MensajeError)==0) {
                lAccionesDialog.confirmar(this, getString(R.string.app_name), getString(R.string.error_datos_servidor_reintentar), "Sí", "No", cancelarViaje(), null);
            } else {
                lAccionesDialog.confirmar(this,
                        getString(R.string.app_name),
                        MensajeError,
                        "Aceptar",
                        null,
                        null,
                        null);
            }
        }
    }

    private void obtenerPosicionTaxiEnCamino() {
        // Blocks leaving with Back and reloads vehicle and operator from the session before the
        // fragments are shown.
        mPuedeRegresar = false;
        mVehiculo = Sesion.vehiculoLogeado(this, "MiViaje");
        mOperador = Sesion.operadorLogeado(this, "MiViaje");
        muestraFragmentoOperador();
        // Binds at once when the service is not running; when it is already running, the bind
        // waits 3000 ms.
        if (!Utilerias.isServiceRunning(this, PideTaxiService.class)) {
            intentaConexion(0);
        } else {
            intentaConexion(3000);
        }
    }

    private void intentaConexion(int TiempoRetraso) {
        // Does nothing while bound. A delay of zero or less binds now; otherwise the bind is
        // posted on one Handler that is created once and reused, so onDestroy can cancel it.
        if (!mIsServiceBound) {
            if (TiempoRetraso <= 0) {
                conectarServicio();
            } else {
                if (ejecutarTareaRetrasada == null) {
                    ejecutarTareaRetrasada = new Handler();
                }
                ejecutarTareaRetrasada.postDelayed(new Runnable() {
                    public void run() {
                        conectarServicio();
                    }
                }, TiempoRetraso);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void conectarServicio() {
        if (!mIsServiceBound) {
            // createPendingResult lets the service deliver Intents to this activity's
            // onActivityResult; the service chooses the result code for each message.
            PendingIntent pendingResult = createPendingResult(PARAM_CODE_POSICION_TAXI,
                    new Intent(),
                    0);
            Intent intent = new Intent(getApplicationContext(), PideTaxiService.class).putExtra(PARAM_INTENT, pendingResult);
            // BIND_AUTO_CREATE starts the service if it is not already running.
            bindService(intent, connection, BIND_AUTO_CREATE);
        }
    }

    private void desconectarServicio() {
        if (mIsServiceBound) {
            if (mPideTaxiService != null){
                // Stops the service from sending responses before unbinding.
                mPideTaxiService.setMandarRespuestas(false);
            }
            unbindService(connection);
            // The flag is reset here because onServiceDisconnected is not called on a normal
            // unbind.
            mIsServiceBound = false;
        }
    }

    // Necesitaremos que nos manden respuestas y actuar segun sea la respuesta.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AccionesDialog lAccionesDialog = new AccionesDialog();
        MediaPlayer lMediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.alerta);
        // The switch uses the result code, which the service sets to one of the PARAM_CODE values;
        // each branch catches its own exceptions, so a failing branch does not stop the media
        // player release below.
        switch (resultCode) {
            case PARAM_CODE_POSICION_TAXI:
                try{
                    double lLatitud = data.getDoubleExtra(LATITUD_TAXI, 0.0);
                    double lLongitud = data.getDoubleExtra(LONGITUD_TAXI, 0.0);
                    float lBearing = data.getFloatExtra(BEARING_TAXI, 0.0f);
                    float lVelocidad = data.getFloatExtra(VELOCIDAD_TAXI, 0.0f);
                    mUbicacionOrigen = data.getParcelableExtra("UBICACION_ORIGEN");
                    mUbicacionDestino = data.getParcelableExtra("UBICACION_DESTINO");

                    // First position: the taxi's location becomes the route origin and the
                    // passenger's pickup the destination, and the route is computed once.
                    if (mUbicacionOrigenTaxi == null || mUbicacionDestinoTaxi == null){
                        mUbicacionOrigenTaxi = new Ubicacion(lLatitud, lLongitud);
                        mUbicacionDestinoTaxi = mUbicacionOrigen;
                        if (mMostrarRutaFragment != null) {
                            mMostrarRutaFragment.setmUbicacionOrigen(mUbicacionOrigenTaxi);
                            mMostrarRutaFragment.setmUbicacionDestino(mUbicacionDestinoTaxi);
                            mMostrarRutaFragment.obtenRutaOptima();
                        }
                    } else {
                        // Later positions do not recompute the route; they only move the taxi
                        // marker, using the reported bearing and the vehicle's concession.
                        if (mMostrarRutaFragment != null){
                            mMostrarRutaFragment.setmUbicacionOrigen(mUbicacionOrigen);
                            mMostrarRutaFragment.setmUbicacionDestino(mUbicacionDestino);
                            mMostrarRutaFragment.ponMarcadorTaxiEnCamino(
                                    new LatLng(lLatitud, lLongitud),
                                    lBearing,
                                    mVehiculo.getConcesion()
                            );
                        }
                    }
                } catch (Exception e) {
                }
                break;
            // The driver accepted: send the taxi request again with true, if a request object is
            // set.
            case PARAM_CODE_TAXI_ACEPTO:
                try{
                    if (mSolicitarTaxiWebService != null) {
                        mSolicitarTaxiWebService.solicitarTaxiWebService(true);
                    }
                } catch (Exception e){
                }
                break;
            // The driver cancelled from their side.
            case PARAM_CODE_TAXI_CANCELO:
                try {
                    cancelarTaxiEnCamino();
                } catch (Exception e) {
                }
                break;
            // The trip started: switch to the trip details screen.
            case PARAM_CODE_TAXI_INICIO_VIAJE:
                try{
                    mostrarDetallesViaje();
                } catch (Exception e) {
                }
                break;
            case PARAM_CODE_TAXI_LLEGANDO:
                try{
                    // Without vehicle or operator data, go back to the taxi type screen; the "taxi
                    // is near" toast is shown in both cases.
                    if (!Vehiculo.esVehiculoVacio(mVehiculo) && !Operador.esOperadorVacio(mOperador)) {
                    } else {
                        regresarTiposTaxiTableActivity();
                    }
                    Toast.makeText(this, getResources().getString(R.string.el_taxi_esta_cerca), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
                break;
            case PARAM_CODE_TAXI_EN_CAMINO:
                try{
                    // Taxi on the way but the session has no driver data, so go back to choosing a
                    // taxi.
                    if (Vehiculo.esVehiculoVacio(mVehiculo) || Operador.esOperadorVacio(mOperador)) {
                        regresarTiposTaxiTableActivity();
                    }
                } catch (Exception e) {
                }
                break;
            case PARAM_CODE_CERRAR_SESION_TAXI:
                try {
                    // The server rejected the user session, so the trip is cancelled with this
                    // reason.
                    mMotivoCancelacion = "La sesión del usuario no es válida";
                    cancelarViajePedido();
                } catch (Exception e) {
                }

                break;
        }
        if (lMediaPlayer != null) {
            lMediaPlayer.release();
        }
    }

    private void cancelarTaxiEnCamino() {
        // A driver-side cancel needs no server call: unbind, clear the session, then show the
        // notice whose Aceptar returns to the taxi type screen.
        desconectarServicio();
        AccionesDialog lAccionesDialog = new AccionesDialog();
        seCanceloTaxiEnCamino();
        lAccionesDialog.confirmar(this,
                getString(R.string.app_name),
                "Se canceló el viaje por parte del conductor",
                "Aceptar",
                null,
                regresarSolicitarTaxi(),
                null);
    }

    public Runnable regresarSolicitarTaxi() {
        return new Runnable() {
            @Override
            public void run() {
                regresarTiposTaxiTableActivity();
            }
        };
    }

    private void mostrarDetallesViaje() {
        // Unbinds and marks the trip as started so a later onCreate jumps straight to details,
        // then replaces this activity with DetallesViajeActivity and passes the session name in
        // "from".
        desconectarServicio();
        Sesion.setViajeIniciado(this, "SE_INICIO_VIAJE", "MiViaje");
        Intent i = new Intent(MapaPideTaxi2Activity.this, DetallesViajeActivity.class);
        i.putExtra("from", "MiViaje");
        startActivity(i);
        finish();
    }


}
