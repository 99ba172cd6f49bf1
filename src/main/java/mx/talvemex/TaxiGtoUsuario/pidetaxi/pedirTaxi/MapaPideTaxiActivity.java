/*
 * Runs a passenger's taxi request from choosing a fare to tracking the assigned car. On a fresh
 * start it shows the origin/destination text, route map and fare fragments, and turns the route's
 * time and distance into a fare range. It sends the request through SolicitarTaxiWebService and
 * repeats it on a timer until the server answers ACEPTADA. It then binds PideTaxiService, whose
 * events come back as results of a PendingIntent and are handled in onActivityResult. Trip state
 * (vehicle, operator, random code, trip-started flag) is shared with other screens through Sesion
 * under the "MiViaje" key, and it decides which branch onCreate takes.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.chat.MessageListActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PreferenciasGenerales;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PreferenciasViaje;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Tarifa;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.service.PideTaxiService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.ListaDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.CancelarTaxiEnCaminoWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.SolicitarTaxiWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

/**
 * Acts as listener for its four fragments and for both web-service callbacks, so every fragment
 * event and server answer returns here and changes the shared fields below.
 */
public class MapaPideTaxiActivity extends AppCompatActivity implements MostrarRutaFragment.MostrarRutaFragmentListener,
                                                                        OrigenDestinoTextFragment.OrigenDestinoTextFragmentListener,
                                                                        TarifaFragment.TarifaFragmentListener,
                                                                        SolicitarTaxiWebService.SolicitarTaxiWebServiceListener,
                                                                        ChoferTaxiFragment.ChoferTaxiFragmentListener, CancelarTaxiEnCaminoWebService.CancelarTaxiEnCaminoWebServiceListener {

    private static final boolean DEBUG = false;

    /**
     * Set and cleared only by the ServiceConnection callbacks; stays null until the asynchronous
     * bind completes.
     */
    private PideTaxiService mPideTaxiService;
    /**
     * Checked by conectarServicio, desconectarServicio and intentaConexion so that a second bind
     * or an unbind without a bind is not attempted.
     */
    private boolean mIsServiceBound;

    /**
     * Upper bound of the fare range from calculaCostoRutaOptima; it is reset to 0 at the start of
     * each calculation and sent with the request.
     */
    private double mTarifaMaxima;
    private float mZoomInicial;
    private int mTiltInicial;
    private String mTipoTaxiSeleccionado;
    private Vehiculo mVehiculo;
    private Operador mOperador;
    private UsuarioTaxi mUsuarioTaxi;
    /**
     * Random code that names the current request; it is persisted in Sesion so a cancellation made
     * after a restart uses the same code.
     */
    private String mCodigoAleatorio;
    private Ubicacion mUbicacionOrigen;
    private Ubicacion mUbicacionDestino;
    /**
     * Route time and distance text handed to ChoferTaxiFragment, null until the route fragment
     * reports a route.
     */
    private String mTiempoDistanciaTraslado;
    /**
     * Reason sent with a cancellation; dialogs and service results fill it in before
     * cancelarViajePedido runs.
     */
    private String mMotivoCancelacion;
    /**
     * While false, the back key cancels the request instead of leaving; it becomes false once a
     * request is sent and true again after a failure or cancellation.
     */
    private boolean mPuedeRegresar;

    private Handler mHandlerPedirTaxi;
    /**
     * Guards mRunnablePedirTaxi: a retry that is already posted does nothing once pararPedirTaxi
     * has cleared this flag.
     */
    private boolean mPedirTaxi;
    private ProgressDialog mProgressDialog;

    private OrigenDestinoTextFragment mOrigenDestinoTextFragment;
    private MostrarRutaFragment mMostrarRutaFragment;
    private TarifaFragment mTarifaFragment;
    private ChoferTaxiFragment mChoferTaxiFragment;

    /**
     * One instance is kept and reused so that the delayed calls, the broadcast receiver and the
     * service results all act on the last request's data.
     */
    private SolicitarTaxiWebService mSolicitarTaxiWebService;

    // Handler que se utiliza para ejecutar una tarea después de cierto tiempo.
    private Handler ejecutarTareaRetrasada;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa_pide_taxi);

        // Camera settings given to every MostrarRutaFragment that this activity creates.
        mZoomInicial = 15f;
        mTiltInicial = 0;
        mTarifaMaxima = 0;
        mPuedeRegresar = true;
        // Origin and destination come from the launching screen; if the extras are missing they
        // stay null.
        if(getIntent() != null){
            mUbicacionOrigen = getIntent().getParcelableExtra("UBICACION_ORIGEN");
            mUbicacionDestino = getIntent().getParcelableExtra("UBICACION_DESTINO");
        }
        mTiempoDistanciaTraslado = null;
        // Vehicle and operator are read from the saved trip, so after a restart the activity can
        // resume a trip that already had a driver.
        mVehiculo = Sesion.vehiculoLogeado(this, "MiViaje");
        mOperador = Sesion.operadorLogeado(this, "MiViaje");
        mUsuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(this);
        String viajeIniciado = Sesion.getViajeIniciado(this, "MiViaje");
        mMotivoCancelacion = "";

        // Three start paths: a driver assigned and the trip marked started goes straight to the
        // trip details; a driver assigned but not started resumes tracking; anything else,
        // including an empty random code, begins a new request.
        if(!Vehiculo.esVehiculoVacio(mVehiculo) && "".compareTo(Sesion.getCodigoAleatorio(this, "MiViaje")) != 0 && "SE_INICIO_VIAJE".compareTo(viajeIniciado) == 0)
            mostrarDetallesViaje();
        else if(!Vehiculo.esVehiculoVacio(mVehiculo) && "".compareTo(Sesion.getCodigoAleatorio(this, "MiViaje")) != 0 && "SE_INICIO_VIAJE".compareTo(viajeIniciado) != 0){
            // The fragments must be placed before binding, because position results from the
            // service update mMostrarRutaFragment.
            muestraFragmentoOperador();
            obtenerPosicionTaxiEnCamino();
        }
        else
            displayFragment();

    }

    /**
     * Waits 2000 ms and then calls the request web service with true, the same call made directly
     * when a driver accepts; the Handler is reused and its pending posts are cleared in onDestroy.
     */
    private void solicitaTaxiWebServiceConDelay(){
        if(ejecutarSolicitaTaxiWebServiceConDelay == null)
            ejecutarSolicitaTaxiWebServiceConDelay = new Handler();
        ejecutarSolicitaTaxiWebServiceConDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The instance may not exist when the delay ends, for example if the activity was
                // opened directly into tracking; then nothing is sent.
                if(mSolicitarTaxiWebService != null)
                    mSolicitarTaxiWebService.solicitarTaxiWebService(true);
            }
        }, 2000);
    }

    private Handler ejecutarSolicitaTaxiWebServiceConDelay;

    // Reception of custom FCM messages in the onReceive() method:
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "taxi-acepto" action triggers the delayed call; other actions on the same
            // broadcast are ignored.
            if (intent.getAction().equals("DATOS_RECIBIDOS_FIREBASE") && "taxi-acepto".compareTo(intent.getExtras().getString("ACCION")) == 0) {
                // acción que se ejecuta al recibir el mensaje
                solicitaTaxiWebServiceConDelay();
            }
        }
    };


    /**
     * Puts the three starting fragments in their containers in one transaction; it runs only on a
     * fresh start, so the containers are assumed to be empty.
     */
    public void displayFragment(){
        mOrigenDestinoTextFragment = OrigenDestinoTextFragment.newInstance(mUbicacionOrigen, mUbicacionDestino);
        mMostrarRutaFragment = MostrarRutaFragment.newInstance(mZoomInicial, mTiltInicial, mUbicacionOrigen, mUbicacionDestino);
        mTarifaFragment = TarifaFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragmentSuperiorMapaPideTaxi, mOrigenDestinoTextFragment).addToBackStack(null);
        fragmentTransaction.add(R.id.fragmentInferiorMapaPideTaxi, mTarifaFragment).addToBackStack(null);
        fragmentTransaction.add(R.id.fragmentMostrarRutaPideTaxi, mMostrarRutaFragment).addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Restores the request screen after a cancellation. Each fragment is created if it is missing
     * and put back if it is not added, but the route fragment is rebuilt only when it is currently
     * added, so a new instance replaces the map with the current origin and destination.
     */
    private void muestraNuevamenteFragmentosIniciales(){
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();


        if(mOrigenDestinoTextFragment != null){
            if(!mOrigenDestinoTextFragment.isAdded())
                fragmentTransaction.replace(R.id.fragmentSuperiorMapaPideTaxi, mOrigenDestinoTextFragment).addToBackStack(null);
        }else{
            mOrigenDestinoTextFragment = OrigenDestinoTextFragment.newInstance(mUbicacionOrigen, mUbicacionDestino);
            fragmentTransaction.replace(R.id.fragmentSuperiorMapaPideTaxi, mOrigenDestinoTextFragment).addToBackStack(null);
        }

        if(mMostrarRutaFragment != null){
            if(mMostrarRutaFragment.isAdded()){
                mMostrarRutaFragment = MostrarRutaFragment.newInstance(mZoomInicial, mTiltInicial, mUbicacionOrigen, mUbicacionDestino);
                fragmentTransaction.replace(R.id.fragmentMostrarRutaPideTaxi, mMostrarRutaFragment).addToBackStack(null);
            }
        }else{
            mMostrarRutaFragment = MostrarRutaFragment.newInstance(mZoomInicial, mTiltInicial, mUbicacionOrigen, mUbicacionDestino);
            fragmentTransaction.replace(R.id.fragmentMostrarRutaPideTaxi, mMostrarRutaFragment).addToBackStack(null);
        }

        if(mTarifaFragment != null){
            if(!mTarifaFragment.isAdded())
                fragmentTransaction.replace(R.id.fragmentInferiorMapaPideTaxi, mTarifaFragment).addToBackStack(null);
        }else{
            mTarifaFragment = TarifaFragment.newInstance();
            fragmentTransaction.replace(R.id.fragmentInferiorMapaPideTaxi, mTarifaFragment).addToBackStack(null);
        }

        // State loss is allowed because this runs from server and service callbacks that can
        // arrive after the activity has saved its state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Switches to the driver view: removes the address text, clears the drawn route and puts
     * ChoferTaxiFragment in the lower container. The driver fragment is created only when both
     * vehicle and operator are filled in; otherwise the lower container keeps whatever it had.
     */
    private void muestraFragmentoOperador(){
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if(mOrigenDestinoTextFragment != null){
            if(mOrigenDestinoTextFragment.isAdded())
                fragmentTransaction.remove(mOrigenDestinoTextFragment);
        }

        if(mMostrarRutaFragment != null){
            if(mMostrarRutaFragment.isAdded())
                mMostrarRutaFragment.quitaPolylinea();
        }else{
            // When the activity starts directly into tracking, the map is built without an origin
            // and only the destination is known until the service sends position data.
            mMostrarRutaFragment = MostrarRutaFragment.newInstance(mZoomInicial, mTiltInicial, null, mUbicacionDestino);
            fragmentTransaction.add(R.id.fragmentMostrarRutaPideTaxi, mMostrarRutaFragment).addToBackStack(null);
        }

        if(mTarifaFragment != null){
            if(mTarifaFragment.isAdded()){
                if(!Vehiculo.esVehiculoVacio(mVehiculo) && !Operador.esOperadorVacio(mOperador)){
                    mChoferTaxiFragment = ChoferTaxiFragment.newInstance(mVehiculo, mOperador, mTiempoDistanciaTraslado);
                    fragmentTransaction.replace(R.id.fragmentInferiorMapaPideTaxi, mChoferTaxiFragment).addToBackStack(null);
                }
            }
        }else{
            if(!Vehiculo.esVehiculoVacio(mVehiculo) && !Operador.esOperadorVacio(mOperador)) {
                mChoferTaxiFragment = ChoferTaxiFragment.newInstance(mVehiculo, mOperador, mTiempoDistanciaTraslado);
                fragmentTransaction.add(R.id.fragmentInferiorMapaPideTaxi, mChoferTaxiFragment).addToBackStack(null);
            }
        }

        fragmentTransaction.commitAllowingStateLoss();
    }



    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the retry timer, clears every delayed post and unbinds before super.onDestroy, so
        // no Runnable or service result reaches a destroyed activity.
        pararPedirTaxi();
        if(ejecutarTareaRetrasada != null)
            ejecutarTareaRetrasada.removeCallbacksAndMessages(null);
        if(ejecutarSolicitaTaxiWebServiceConDelay != null)
            ejecutarSolicitaTaxiWebServiceConDelay.removeCallbacksAndMessages(null);
        desconectarServicio();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back has three outcomes: with a request pending and no driver, it cancels with a fixed
        // reason; with a driver assigned, it asks for a reason first; otherwise it returns to
        // destination selection with the current locations.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(!mPuedeRegresar && Vehiculo.esVehiculoVacio(mVehiculo)){
                mMotivoCancelacion = "Ningún chofer ha aceptado el servicio, este caso no se puede dar";
                cancelarViajePedido();
                // Returning here skips super.onKeyDown, so the activity is not closed by the
                // default back handling.
                return false;
            }else if(!mPuedeRegresar && !Vehiculo.esVehiculoVacio(mVehiculo)){
                muestraDialogoCancelarViaje();
                return false;
            }
            Intent intent = new Intent(this, SeleccionaDestinoActivity.class);
            intent.putExtra("UBICACION_ORIGEN", mUbicacionOrigen);
            intent.putExtra("UBICACION_DESTINO", mUbicacionDestino);
            startActivity(intent);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The cancel reasons come from PreferenciasGenerales. Answering yes stores the chosen reason
     * and cancels; answering no clears any reason from an earlier attempt.
     */
    private void muestraDialogoCancelarViaje() {
        ListaDialog listaDialog = new ListaDialog(new ListaDialog.ListaDialogListener() {
            @Override
            public void respuestaSIListaDialog(String respuesta) {
                mMotivoCancelacion = respuesta;
                cancelarViajePedido();
            }

            @Override
            public void respuestaNoListaDialog(String respuesta) {
                mMotivoCancelacion = "";
            }
        });

        // Showing a dialog on a finishing activity would fail because its window is going away.
        if (!isFinishing()) {
            PreferenciasGenerales preferenciasGenerales = PreferenciasGenerales.obtenPreferenciasGenerales(this);
            listaDialog.confirmar(this, getString(R.string.app_name), preferenciasGenerales.getMotivosCancelacionUsuarioArreglo(), "Si", "No", 500);
        }
    }

    /**
     * Called when the route fragment has a route. It refreshes the fare for the selected taxi type
     * and, if the driver view is showing, passes on the new time and distance and restarts its
     * counter.
     */
    @Override
    public void onObtenerRutaOptima() {
        if(mMostrarRutaFragment != null && mTarifaFragment != null){
            mTipoTaxiSeleccionado = mTarifaFragment.getTipoTaxi();
            calculaCostoRutaOptima(mMostrarRutaFragment.getTiempoDistancia(), mTipoTaxiSeleccionado);
        }
        if(mChoferTaxiFragment != null){
            if(mMostrarRutaFragment != null)
                mTiempoDistanciaTraslado = mMostrarRutaFragment.getTiempoDistancia();
            mChoferTaxiFragment.setmTiempoDistanciaTraslado(mTiempoDistanciaTraslado);
            mChoferTaxiFragment.contador();
        }
    }

    @Override
    public void onPedirTaxi() {
        solicitarTaxi(true);
    }

    @Override
    public void onEstablecerAltura(int pixeles) {
        if(mMostrarRutaFragment != null)
            mMostrarRutaFragment.setMapPadding(pixeles);
    }

    @Override
    public void onTipoTaxiSeleccionado() {
        if(mMostrarRutaFragment != null && mTarifaFragment != null){
            mTipoTaxiSeleccionado = mTarifaFragment.getTipoTaxi();
            calculaCostoRutaOptima(mMostrarRutaFragment.getTiempoDistancia(), mTarifaFragment.getTipoTaxi());
        }
    }

    @Override
    public void onEstablecerAlturaChoferTaxiFragment(int pixeles) {
        if(mMostrarRutaFragment != null)
            mMostrarRutaFragment.setMapPadding(pixeles);
    }

    /**
     * Empty: a route change from the text fragment has no effect here.
     */
    @Override
    public void onCambiarRuta() {

    }

    @Override
    public void onCancelarTaxiPedido() {
        muestraDialogoCancelarViaje();
    }

    @Override
    public void onAbrirChat() {
        Intent intent = new Intent(this, MessageListActivity.class);
        intent.putExtra("UBICACION_ORIGEN", mUbicacionOrigen);
        intent.putExtra("UBICACION_DESTINO", mUbicacionDestino);
        startActivity(intent);
        finish();
    }

    /**
     * Calcula la tarifa minima y maxima del tramo seleccionado por el usuario.
     * @param tiempoDistancia
     * @param tipoTaxi
     */
    public void calculaCostoRutaOptima(String tiempoDistancia, String tipoTaxi){
        // Clearing first means that if the input cannot be used, 0 is what solicitarTaxi sends as
        // the upper fare.
        mTarifaMaxima = 0;
        if(tiempoDistancia != null && tipoTaxi != null) {
            // Expects "time,distance" with the distance in meters; a part that is not numeric
            // throws NumberFormatException, which this method does not catch.
            String[] datos = tiempoDistancia.split(",");
            if (datos != null && datos.length >= 2) {
                Double tiempo = Double.parseDouble(datos[0]);
                Double distancia = Double.parseDouble(datos[1]);
                // Meters to kilometers: "600,5200" gives a time of 600 and a distance of 5.2.
                distancia = distancia / 1000.0;
                Tarifa baseTarifa = PreferenciasViaje.obtenTarifa(this, Utilerias.obtenFechaActual(), mUbicacionOrigen.getLatitud(), mUbicacionOrigen.getLongitud(), tipoTaxi, false);
                // With no fare for the current date, place and type, the only button of the dialog
                // goes to the login screen.
                if (baseTarifa == null)
                    new AccionesDialog().confirmar(this, getString(R.string.app_name), getString(R.string.tarifa_no_valida), "Aceptar", "", cerrarMapa(), null);
                else {
                    double tarifaMinima = Tarifa.calculaTarifaMinimaDeTarifa(baseTarifa, distancia);
                    // The upper bound is computed from the minimum before rounding: a minimum of
                    // 48.3 with 20 percent gives ceil(57.96) = 58, and the minimum is then shown
                    // as 49.
                    double tarifaMaxima = Math.ceil(tarifaMinima * (1 + baseTarifa.getPorcentajeMaximoTarifaPorTiempo() / 100d));
                    tarifaMinima = Math.ceil(tarifaMinima);
                    mTarifaMaxima = tarifaMaxima;
                    mTarifaFragment.setTvTarifaEstimada(tarifaMinima, tarifaMaxima, distancia, tiempo);
                }
            }
        }
    }
    /**
     * Passed to dialogs as the accept action; it only opens login and closes this activity.
     */
    public Runnable cerrarMapa(){
        return new Runnable() {
            @Override
            public void run() {
                salirActividad();
            }
        };
    }
    private void salirActividad(){
        Intent intent = new Intent(this, LoginUsuarioTaxiActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Sends a request only while no operator is saved for the trip; once a driver is assigned,
     * later timer runs do nothing. It marks the screen as having a pending request so back cancels
     * it.
     */
    private void solicitarTaxi(boolean esReintento){
        mPuedeRegresar = false;
        mOperador = Sesion.operadorLogeado(getBaseContext(), "MiViaje");
        mCodigoAleatorio = Sesion.getCodigoAleatorio(this, "MiViaje");
        if(Operador.esOperadorVacio(mOperador)){
            if(mUsuarioTaxi == null) {
                mUsuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(this);
            }
            // A new code is made when none is saved or when the caller asks for a retry; timer and
            // dialog retries pass false and keep the same code, so the server sees the same
            // request again.
            if (mCodigoAleatorio == null || "".compareTo(mCodigoAleatorio) == 0 || esReintento) {
                mCodigoAleatorio = Utilerias.generarSesionAleatoria(mUsuarioTaxi.getCorreo());
                Sesion.setCodigoAleatorio(this, mCodigoAleatorio, "MiViaje");
            }

            // The first call builds the service with all request data; later calls update that
            // same instance through setters, so the delayed calls and service results elsewhere
            // see current values.
            if(mSolicitarTaxiWebService == null)
                mSolicitarTaxiWebService = new SolicitarTaxiWebService(mUsuarioTaxi, mTipoTaxiSeleccionado, mUbicacionOrigen, mCodigoAleatorio, mUbicacionDestino, mTarifaMaxima, 0, 0, 0, null, this, this, getResources().getString(R.string.enviando_peticion_taxi));
            else {
                mSolicitarTaxiWebService.setUsuarioTaxi(mUsuarioTaxi);
                mSolicitarTaxiWebService.setTipoTaxi(mTipoTaxiSeleccionado);
                mSolicitarTaxiWebService.setUbicacion(mUbicacionOrigen);
                mSolicitarTaxiWebService.setCodigoAleatorio(mCodigoAleatorio);
                mSolicitarTaxiWebService.setUbicacionDestino(mUbicacionDestino);
                mSolicitarTaxiWebService.setTarifaMaxima(mTarifaMaxima);
                mSolicitarTaxiWebService.setMensaje(getResources().getString(R.string.enviando_peticion_taxi));
            }
            mSolicitarTaxiWebService.solicitarTaxiWebService(false);
        }
    }

    /**
     * Metodo invocado cuando el servidor respondió a la solicitud del taxi.
     * @param respuesta
     */
    @Override
    public void exitoSolicitarTaxiWebServiceListener(String respuesta) {
        // Any answer other than ACEPTADA is treated as "no driver yet" and starts another timed
        // wait.
        if("ACEPTADA".compareTo(respuesta) == 0)
            obtenerPosicionTaxiEnCamino();
        else
            volverPedirTaxi();
    }

    /**
     * Metodo invocado cuando hubo un error al solicitar el taxi al servidor
     * @param mensaje
     */
    @Override
    public void fracasoSolicitarTaxiWebServiceListener(String mensaje) {
        // Stops the retry loop before any dialog so no timed request fires while the error is
        // shown.
        pararPedirTaxi();
        AccionesDialog msgPopUp = new AccionesDialog();
        // "SALIR" means the session is no longer valid and ends at login; "REINTENTAR" offers to
        // resend; any other text is shown as it is. In the last two cases back is allowed again.
        if("SALIR".compareTo(mensaje) == 0)
            msgPopUp.confirmar(this, getString(R.string.app_name), "No hay una sesión válida", "Aceptar", null, salir(), null);
        else if("REINTENTAR".compareTo(mensaje) == 0){
            mPuedeRegresar=true;
            msgPopUp.confirmar(this, getString(R.string.app_name), getString(R.string.error_datos_servidor_reintentar), "Sí", "No", reintentar(), null);
        }else{
            mPuedeRegresar=true;
            msgPopUp.confirmar(this, getString(R.string.app_name), mensaje, "Aceptar", null, null, null);
        }
    }

    /**
     * Clears the user's session before going to login, so the next launch asks for credentials.
     */
    public Runnable salir(){
        return new Runnable() {
            @Override
            public void run() {
                SesionUsuarioTaxi.borraSesion(getBaseContext());
                salirActividad();
            }
        };
    }

    /**
     * Resends with false, keeping the saved random code.
     */
    public Runnable reintentar(){
        return new Runnable() {
            @Override
            public void run() {
                solicitarTaxi(false);
            }
        };
    }

    /**
     * Shows a cancelable wait dialog and posts one retry after the configured maximum driver
     * response time; 30.0 seconds becomes 30000 ms. Existing posts of the same Runnable are
     * removed first, so repeated non-accepted answers do not pile up retries.
     */
    public void volverPedirTaxi(){
        dismissProgressDialog();
        showProgressDialog("Esperando respuesta de algún conductor.", true);
        mPedirTaxi = true;
        if(mHandlerPedirTaxi == null)
            mHandlerPedirTaxi = new Handler();
        mHandlerPedirTaxi.removeCallbacks(mRunnablePedirTaxi);
        PreferenciasGenerales preferenciasGenerales = PreferenciasGenerales.obtenPreferenciasGenerales(this);
        long tiempoEspera = (long)(preferenciasGenerales.getTiempoMaximoRespuestaTaxistaDouble() * 1000);
        mHandlerPedirTaxi.postDelayed(mRunnablePedirTaxi, tiempoEspera);
    }

    /**
     * Checks the flag at run time because pararPedirTaxi may have cleared it after the post was
     * made.
     */
    private Runnable mRunnablePedirTaxi = new Runnable() {
        @Override
        public void run() {
            if(mPedirTaxi)
                solicitarTaxi(false);
        }
    };

    /**
     * The Handler is dropped after its callbacks are removed; the next volverPedirTaxi creates a
     * new one.
     */
    public void pararPedirTaxi(){
        dismissProgressDialog();
        mPedirTaxi = false;
        if(mHandlerPedirTaxi != null)
            mHandlerPedirTaxi.removeCallbacks(mRunnablePedirTaxi);
        mHandlerPedirTaxi = null;
    }

    /**
     * Any exception from dismissing, such as a dialog whose window has already gone, is ignored.
     */
    private void dismissProgressDialog() {
        try {
            if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new dialog on each call and keeps it in mProgressDialog, which
     * dismissProgressDialog later closes.
     */
    private void showProgressDialog(String mensaje, Boolean esCancelable) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(mensaje);
        mProgressDialog.setCancelable(esCancelable); // The user can cancel the dialog
        // Cancelling with back while the loop is active stops the loop and calls the web service
        // with true, the same call made when a driver accepts.
        if(esCancelable)
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mPedirTaxi){
                    pararPedirTaxi();
                    if (mSolicitarTaxiWebService != null)
                        mSolicitarTaxiWebService.solicitarTaxiWebService(true);
                }
            }
        });
        // Touches outside the dialog do not cancel it; only the back key does, when it is
        // cancelable.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    @Override
    protected void onStart() {
        // Receives app-local broadcasts named "DATOS_RECIBIDOS_FIREBASE"; broadcasts from other
        // apps are not delivered through LocalBroadcastManager.
        super.onStart();
        // Registra el receptor de los datos recibidos por Firebase.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("DATOS_RECIBIDOS_FIREBASE"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }


    /**
     * Used as the "Sí" action of the retry dialog after a failed cancellation.
     */
    public Runnable cancelarViaje(){
        return new Runnable() {
            @Override
            public void run() {
                cancelarViajePedido();
            }
        };
    }

    /**
     * Unbinds first so the service stops reporting events during the cancellation; the code is
     * read again from Sesion because mCodigoAleatorio is not set when the activity started
     * directly in tracking.
     */
    public void cancelarViajePedido(){
        desconectarServicio();
        mCodigoAleatorio = Sesion.getCodigoAleatorio(this, "MiViaje");
        new CancelarTaxiEnCaminoWebService(mUsuarioTaxi, mOperador, mVehiculo, mCodigoAleatorio, mMotivoCancelacion, this, this, "Cancelando el vehículo solicitado").cancelarTaxiWebService();
    }

    @Override
    public void exitoCancelarTaxiEnCaminoWebServiceListener(String mensaje) {
        AccionesDialog msgPopUp = new AccionesDialog();
        msgPopUp.confirmar(this, getString(R.string.app_name), "Ha cancelado el viaje", "Aceptar", null, null, null);
        seCanceloTaxiEnCamino();
    }

    /**
     * After the session is cleared, the reloads leave mVehiculo and mOperador as whatever Sesion
     * now returns for an empty trip, so the back key and solicitarTaxi treat the screen as a new
     * request.
     */
    private void seCanceloTaxiEnCamino(){
        Sesion.borraSesion(getBaseContext(), "MiViaje");
        mVehiculo = Sesion.vehiculoLogeado(getBaseContext(), "MiViaje");
        mOperador = Sesion.operadorLogeado(getBaseContext(), "MiViaje");
        muestraNuevamenteFragmentosIniciales();
        mPuedeRegresar = true;
    }

    @Override
    public void fracasoCancelarTaxiEnCaminoWebServiceListener(String mensaje) {
        conectarServicio();
        AccionesDialog msgPopUp = new AccionesDialog();
        if("SALIR".compareTo(mensaje) == 0)
            msgPopUp.confirmar(this, getString(R.string.app_name), "No hay una sesión válida", "Aceptar", null, salir(), null);
        else if("REINTENTAR".compareTo(mensaje) == 0){
            msgPopUp.confirmar(this, getString(R.string.app_name), getString(R.string.error_datos_servidor_reintentar), "Sí", "No", cancelarViaje(), null);
        }else
            msgPopUp.confirmar(this, getString(R.string.app_name), mensaje, "Aceptar", null, null, null);
    }

    /**
     * Stops the request loop, reloads the assigned driver from Sesion and shows the driver view
     * before binding.
     */
    private void obtenerPosicionTaxiEnCamino(){
        pararPedirTaxi();
        mPuedeRegresar = false;
        mVehiculo = Sesion.vehiculoLogeado(this, "MiViaje");
        mOperador = Sesion.operadorLogeado(this, "MiViaje");
        muestraFragmentoOperador();

         // A service that is already running is given 3000 ms before binding; a stopped service is
         // bound at once.
         if(!Utilerias.isServiceRunning(this, PideTaxiService.class))
            intentaConexion(0);
        else
            intentaConexion(3000);
    }

    /**
     * Does nothing while bound. The delayed post uses ejecutarTareaRetrasada, whose posts are
     * cleared in onDestroy, and conectarServicio checks the bound flag again when it runs.
     */
    private void intentaConexion(final int retraso){
        if(! mIsServiceBound) {
            if(retraso <= 0){
                conectarServicio();
            }else{
                if(ejecutarTareaRetrasada == null)
                    ejecutarTareaRetrasada = new Handler();
                ejecutarTareaRetrasada.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        conectarServicio();
                    }
                }, retraso);
            }
        }
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Extra key under which the service receives the PendingIntent that it uses to report back.
     */
    public final static String PARAM_INTENT = "pendingIntent";

    /**
     * Extra keys read from position results in onActivityResult.
     */
    public final static String LATITUD_TAXI = "LATITUD_TAXI";
    public final static String LONGITUD_TAXI = "LONGITUD_TAXI";
    public final static String VELOCIDAD_TAXI = "VELOCIDAD_TAXI";
    public final static String BEARING_TAXI = "BEARING_TAXI";

    /**
     * Result codes matched against resultCode in onActivityResult; the position code is also the
     * request code of the PendingIntent.
     */
    public final static int PARAM_CODE_POSICION_TAXI = 3245;
    public final static int PARAM_CODE_CERRAR_SESION_TAXI = 3248;
    public final static int PARAM_CODE_ERROR_DESCONOCIDO = 3249;
    public final static int PARAM_CODE_TAXI_ACEPTO = 3250;
    public final static int PARAM_CODE_TAXI_CANCELO = 3251;
    public final static int PARAM_CODE_TAXI_INICIO_VIAJE = 3252;
    public final static int PARAM_CODE_TAXI_LLEGANDO = 3253;
    public final static int PARAM_CODE_TAXI_EN_CAMINO = 3254;


    /**
     * createPendingResult makes a PendingIntent whose results arrive in onActivityResult; it is
     * passed to the service so its events reach this activity. BIND_AUTO_CREATE starts the service
     * if it is not running. The flag changes only when onServiceConnected runs.
     */
    private void conectarServicio() {
        if (!mIsServiceBound) {
            Intent intent = new Intent();
            PendingIntent pendingIntent = createPendingResult(PARAM_CODE_POSICION_TAXI, intent, 0);
            intent = new Intent(getApplicationContext(), PideTaxiService.class);
            intent.putExtra(PARAM_INTENT, pendingIntent);

            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Tells the service to stop sending results before unbinding. The flag is cleared here because
     * onServiceDisconnected is not called for a normal unbind.
     */
    private void desconectarServicio() {
        if (mIsServiceBound) {
            if(mPideTaxiService != null)
                mPideTaxiService.setMandarRespuestas(false);
            unbindService(connection);
            mIsServiceBound = false;
        }
    }

    /**
     * Recibe las respuestas que PideTaxiService envía mediante el PendingIntent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AccionesDialog msgPopUp = new AccionesDialog();
        switch (resultCode) {
            case PARAM_CODE_CERRAR_SESION_TAXI:
                // An invalid session cancels the trip on the server with a fixed reason.
                try {
                    mMotivoCancelacion = "La sesión del usuario no es válida";
                    cancelarViajePedido();
                }catch (Exception ex){

                }
                break;
            case PARAM_CODE_ERROR_DESCONOCIDO:
                try {
                    mMotivoCancelacion = "Ocurrió un error desconocido";
                    cancelarViajePedido();
                    msgPopUp.confirmar(this, getString(R.string.app_name), mMotivoCancelacion, "Aceptar", null,null, null);
                }catch (Exception ex){

                }
                break;
            case PARAM_CODE_TAXI_ACEPTO:
                try {
                    // A driver accepted: the request call is repeated with true.
                    if (mSolicitarTaxiWebService != null)
                        mSolicitarTaxiWebService.solicitarTaxiWebService(true);
                }catch (Exception ex){

                }
                break;
            case PARAM_CODE_TAXI_CANCELO:
                try {
                    // The driver cancelled: tracking stops and the request screen returns.
                    cancelarTaxiEnCamino();
                }catch (Exception ex){

                }
                break;
            case PARAM_CODE_TAXI_INICIO_VIAJE:
                try {
                    // The trip started: tracking moves to the details screen.
                    mostrarDetallesViaje();
                }catch (Exception ex){

                }
                break;
            case PARAM_CODE_TAXI_LLEGANDO:
                try {
                    // Arriving and en-route events can come when the activity started without a
                    // driver loaded. In that case the web service is called after 2 s, and if no
                    // instance exists one is built with an empty type, code and locations and a
                    // fare of 0.
                    if(Vehiculo.esVehiculoVacio(mVehiculo) || Operador.esOperadorVacio(mOperador)){
                        if(mSolicitarTaxiWebService != null){
                            solicitaTaxiWebServiceConDelay();
                        }else if(mSolicitarTaxiWebService == null){
                            mSolicitarTaxiWebService = new SolicitarTaxiWebService(mUsuarioTaxi, "", new Ubicacion(), "", new Ubicacion(), 0, 0, 0, 0, null, this, this, getResources().getString(R.string.enviando_peticion_taxi));
                            solicitaTaxiWebServiceConDelay();
                        }
                    }
                    Toast.makeText(this, getResources().getString(R.string.el_taxi_esta_cerca), Toast.LENGTH_SHORT).show();
                }catch (Exception ex){

                }
                break;
            case PARAM_CODE_TAXI_EN_CAMINO:
                try {
                    if(Vehiculo.esVehiculoVacio(mVehiculo) || Operador.esOperadorVacio(mOperador)){
                        if(mSolicitarTaxiWebService != null){
                            solicitaTaxiWebServiceConDelay();
                        }else if(mSolicitarTaxiWebService == null){
                            mSolicitarTaxiWebService = new SolicitarTaxiWebService(mUsuarioTaxi, "", new Ubicacion(), "", new Ubicacion(), 0, 0, 0, 0, null, this, this, getResources().getString(R.string.enviando_peticion_taxi));
                            solicitaTaxiWebServiceConDelay();
                        }
                    }
                }catch (Exception ex){

                }
                break;
            // Missing extras default to 0; the origin and destination sent by the service replace
            // the local ones before the taxi marker is drawn with its bearing and concession.
            case PARAM_CODE_POSICION_TAXI:
                try {
                    if (data != null) {
                        // Obtener los datos actualizados
                        double latitudTaxi = data.getDoubleExtra(LATITUD_TAXI, 0);
                        double longitudTaxi = data.getDoubleExtra(LONGITUD_TAXI, 0);
                        float bearing = data.getFloatExtra(BEARING_TAXI, 0);
                        float velocidad = data.getFloatExtra(VELOCIDAD_TAXI, 0);
                        mUbicacionOrigen = data.getParcelableExtra("UBICACION_ORIGEN");
                        mUbicacionDestino = data.getParcelableExtra("UBICACION_DESTINO");
                        if (mMostrarRutaFragment != null){
                            mMostrarRutaFragment.setmUbicacionOrigen(mUbicacionOrigen);
                            mMostrarRutaFragment.setmUbicacionDestino(mUbicacionDestino);
                            mMostrarRutaFragment.ponMarcadorTaxiEnCamino(new LatLng(latitudTaxi, longitudTaxi), bearing, mVehiculo.getConcesion());
                        }
                    }
                }catch (Exception ex){}
                break;
            default:
                break;
        }
    }

    /**
     * The trip is reset before the dialog, and the dialog's accept action decides whether this
     * screen can stay open.
     */
    private void cancelarTaxiEnCamino() {
        desconectarServicio();
        AccionesDialog msgPopUp = new AccionesDialog();
        seCanceloTaxiEnCamino();
        msgPopUp.confirmar(this, getString(R.string.app_name), "Se canceló el viaje por parte del conductor", "Aceptar", null, revisarSiHayDatosViaje(), null);
    }

    public Runnable revisarSiHayDatosViaje(){
        return new Runnable() {
            @Override
            public void run() {
                regresaSiNoHayDatos();
            }
        };
    }

    /**
     * Without both locations the request screen cannot be used, so the user is sent to choose an
     * origin; otherwise the restored fragments stay.
     */
    private void regresaSiNoHayDatos() {
        if(mUbicacionOrigen == null || mUbicacionDestino == null){
            desconectarServicio();
            Intent intent = new Intent(this, SeleccionaOrigenActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Marks the trip as started in Sesion, so a later onCreate opens the details screen at once,
     * then unbinds and hands over with "from" set to "MiViaje".
     */
    private void mostrarDetallesViaje() {
        desconectarServicio();
        Sesion.setViajeIniciado(this, "SE_INICIO_VIAJE", "MiViaje");
        Intent intent = new Intent(this, DetallesViajeActivity.class);
        intent.putExtra("from", "MiViaje");
        startActivity(intent);
        finish();
    }

    /**
     * The cast to LocalBinder works only because the service runs in the same process; the bound
     * flag is set here, once the connection exists.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PideTaxiService.LocalBinder binder = (PideTaxiService.LocalBinder) service;
            mPideTaxiService = binder.getService();
            mIsServiceBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mPideTaxiService = null;
            mIsServiceBound = false;
        }
    };

}
