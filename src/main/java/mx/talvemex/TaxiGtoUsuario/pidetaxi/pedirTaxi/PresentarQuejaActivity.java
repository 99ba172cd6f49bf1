/*
 * Starts a complaint by identifying a taxi. The activity shows a scanning fragment and starts GPS,
 * and the progress dialog stays up until a position other than (0,0) arrives. If a vehicle from
 * the current trip is stored, scanning is skipped and that vehicle's concession is sent as an
 * unencrypted code. Otherwise the scanner is enabled, and a scanned QR is decoded and sent to
 * ObtenerDatosQuejaWebService. On success, the server data is cached and the container switches to
 * a complaint-type selector. The chosen type is then forwarded, with the cached data, to
 * PresentarQuejaTaximetroActivity.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.main.MenuQuejasActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.servicioGPS.ServicioGPS;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.ListaDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.ObtenerDatosQuejaWebService;

public class PresentarQuejaActivity extends AppCompatActivity
        implements ObtenerDatosQuejaWebService.ObtenerDatosQuejaWebServiceListener,
        ServicioGPS.ServicioGPSListener, EscaneaFragment.EscaneaFragmentListener,
        SeleccionarTipoQuejaFragment.SeleccionarTipoQuejaListener {


    private static final boolean DEBUG = false;
    /**
     * Latest usable position, sent with the vehicle code to the server. (0,0) means no fix yet.
     */
    private LatLng miubicacion;

    private ProgressDialog progressDialog;
    private ServicioGPS servicioGPS;

    /**
     * The handler, flag and Runnable form a loop. The Runnable calls activaGPS, which posts the
     * Runnable again one second later. Clearing the flag stops a post that is already queued.
     */
    private Handler handlerActivarUbicacion;
    private boolean pedirActivarUbicacion;
    private Runnable runnableActivarUbicacion = new Runnable() {
        @Override
        public void run() {
            if(pedirActivarUbicacion){
                activaGPS();
            }
        }
    };

    //Datos obtenidos del servidor
    private Operador mOperador;
    /**
     * Cached from the server's success callback and read later by tipoQuejaSeleccionada when the
     * user picks a type.
     */
    private Vehiculo mVehiculo;
    private boolean mEstaEnViaje;
    private String mMensajeServidor;

    //Indica si el codigo leido viene encriptado
    private boolean mEncriptada;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentar_queja);

        // Starts at (0,0), the value cambioUbicacion rejects, so nothing proceeds before a real
        // fix.
        miubicacion = new LatLng(0, 0);

        // The scan fragment is added before GPS starts, so it is in the container when the first
        // fix looks it up.
        displayFragment();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        activaGPS();
        iniciarProgressDialog();
        // Scanned codes are treated as encrypted by default. Only the stored-vehicle path in
        // cambioUbicacion clears this flag.
        mEncriptada = true;
    }

    public void displayFragment() {
        String titulo = getString(R.string.titulo_presentar_queja);
        String mensaje = getString(R.string.leer_qr_vehiculo);
        EscaneaFragment fragment = EscaneaFragment.newInstance(titulo, mensaje, false);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentPrincipalQueja, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Removes whatever fragment holds the container; does nothing if it is empty.
     */
    public void closeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentPrincipalQueja);
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Activa las peticiones de GPS
     */
    public void activaGPS(){
        long INTERVALO = 5000;
        float DISTANCIA_MINIMA = 5;
        // The service is built once and reused; later calls only re-enable its requests.
        if(null == servicioGPS){
            servicioGPS = new ServicioGPS(this, this, INTERVALO, DISTANCIA_MINIMA);
            servicioGPS.activarPeticionesUbicacion();
        }else{
            servicioGPS.activarPeticionesUbicacion();
        }
        // Each activation restarts the one-second loop, so while the flag is set, requests are
        // re-enabled about every second.
        comenzarSolicitarActivarUbicacion();
    }

    /**
     * Detiene las peticiones de GPS
     * y del handler
     *
     */
    public void detenerSolicitarActivarUbicacion(){
        // Stopping also dismisses the progress dialog, so abrir and a valid stored vehicle both
        // hide the loading state.
        dismissProgressDialog();
        pedirActivarUbicacion = false;

        if(null != handlerActivarUbicacion){
            handlerActivarUbicacion.removeCallbacks(runnableActivarUbicacion);
        }
        handlerActivarUbicacion = null;

        if(null != servicioGPS){
            servicioGPS.desactivarPeticionesUbicacion();
        }
        // With the service null, cambioUbicacion ignores any further fixes, and the next activaGPS
        // builds a fresh service.
        servicioGPS = null;
    }

    /**
     * Inicia el handler que revisara si hay GPS activo
     */
    public void comenzarSolicitarActivarUbicacion(){
        pedirActivarUbicacion = true;
        // Removing callbacks before posting keeps at most one pending post, so repeated calls
        // never run parallel loops.
        if(null == handlerActivarUbicacion) handlerActivarUbicacion = new Handler();
        handlerActivarUbicacion.removeCallbacks(runnableActivarUbicacion);
        handlerActivarUbicacion.postDelayed(runnableActivarUbicacion, 1000);
    }

    @Override
    public void cerrar() {
        // The GPS listener's cerrar restarts the check loop, while abrir stops the loop and the
        // location requests.
        comenzarSolicitarActivarUbicacion();
    }

    @Override
    public void abrir() {
        detenerSolicitarActivarUbicacion();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location work stops while paused; onResume restarts it through activaGPS.
        detenerSolicitarActivarUbicacion();
        if(null != servicioGPS) {
            servicioGPS.desactivarPeticionesUbicacion();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        detenerSolicitarActivarUbicacion();
        if(null != servicioGPS){
            servicioGPS.desactivarPeticionesUbicacion();
        }
        closeFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activaGPS();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the flow to the complaints menu instead of popping fragments.
        startActivity(new Intent(this, MenuQuejasActivity.class));
        finish();
    }

    @Override
    public void cambioUbicacion(Location ubicacion) {
        // Fixes are ignored once the service has been stopped or when no location is given.
        if ((null != servicioGPS) && ubicacion != null) {
            // An exact (0,0) fix is reported to the user as GPS being off.
            if (0 == ubicacion.getLatitude() && 0 == ubicacion.getLongitude()) {
                Toast.makeText(getBaseContext(), "GPS desactivado", Toast.LENGTH_SHORT).show();
            } else {
                miubicacion = new LatLng(ubicacion.getLatitude(), ubicacion.getLongitude());
                // Both coordinates must be nonzero. For example, latitude 0 with longitude -101 is
                // stored but triggers nothing.
                if (0 != miubicacion.latitude && 0 != miubicacion.longitude) {
                    dismissProgressDialog();
                    // A vehicle saved for the current trip lets the user skip the QR scan.
                    Vehiculo vehiculoLocal = Sesion.vehiculoLogeado(this, "MiViaje");
                    if(!Vehiculo.esVehiculoVacio(vehiculoLocal)) {
                        //Debe saltarse la parte de pedir la concesion
                        mEncriptada = false;
                        // GPS stops before the request so later fixes cannot send it again.
                        detenerSolicitarActivarUbicacion();
                        resultadoEscaner(vehiculoLocal.getConcesion());
                    } else {
                        // Without a stored vehicle, the scanner is unlocked only if the scan
                        // fragment is the one in the container.
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentPrincipalQueja);
                        if (fragment instanceof EscaneaFragment) {
                            ((EscaneaFragment) fragment).setmPuedeEscanear(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void resultadoEscaner(String resultado) {
        // A null result means the scan failed, and only a toast is shown.
        if (resultado != null) {
            String codigoVehiculo = null;
            // Encrypted codes are decoded from the QR text; a null decode leads to the error
            // dialog instead of a request.
            if(mEncriptada){
                codigoVehiculo = Vehiculo.obtenCodigoLeidoDeQR(resultado);
            }else {
                codigoVehiculo = resultado;
            }

            if(null != codigoVehiculo) {

                // The current position and the encryption flag go to the service along with the
                // code.
                ObtenerDatosQuejaWebService obtenerDatosQuejaWebService =
                        new ObtenerDatosQuejaWebService(miubicacion, this, this, true, false, mEncriptada);
                obtenerDatosQuejaWebService.obtenerConcesionQuejaServidor(codigoVehiculo);
            } else {
                AccionesDialog ad = new AccionesDialog();
                String titulo = getString(R.string.app_name);
                String mensaje = getResources().getText(R.string.error_codigo_vehiculo).toString();
                ad.confirmar(this, titulo, mensaje, "Aceptar", null, null, null);
            }
        } else {
            Toast.makeText(this, getString(R.string.barcode_failure), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void noPuedeEscanear() {
        Toast.makeText(this, "Espere a que sea detectada su ubicación", Toast.LENGTH_LONG).show();
    }

    @Override
    public void exitoObtenerDatosQuejaWebService(Operador operador, Vehiculo vehiculo,
                                                 boolean estaEnViaje, String mensajeServidor,
                                                 boolean errorServidor) {
        // A null server message becomes "", so the selector fragment and later intent extras get a
        // non-null string.
        if(mensajeServidor ==null) {
            mensajeServidor = "";
        }
        dismissProgressDialog();
        mOperador = operador;
        mVehiculo = vehiculo;
        mEstaEnViaje = estaEnViaje;
        mMensajeServidor = mensajeServidor;
        muestraFragmentoTipoQueja(estaEnViaje, mensajeServidor);
    }

    @Override
    public void fracasoObtenerDatosQuejaWebService(String motivoFracaso) {
        dismissProgressDialog();
        // A null reason shows nothing, but the dialog is still dismissed.
        if(null != motivoFracaso) {
            Toast.makeText(this, motivoFracaso, Toast.LENGTH_LONG).show();
        }
    }

    private void muestraFragmentoTipoQueja(boolean estaEnViaje, String mensajeServidor) {

        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();

        Fragment fragmentSeleccionarTipoQueja =
                getSupportFragmentManager().findFragmentById(R.id.fragmentPrincipalQueja);
        // The selector is added only when something occupies the container; if it is empty, the
        // commit is an empty transaction and nothing appears.
        if (null != fragmentSeleccionarTipoQueja) {
            transaction.remove(fragmentSeleccionarTipoQueja);
            transaction.add(R.id.fragmentPrincipalQueja,
                    SeleccionarTipoQuejaFragment.newInstance(estaEnViaje, mensajeServidor)
            ).addToBackStack(null);
        }
        // Allowing state loss lets a late server callback commit even after the activity state was
        // saved; that change may then not be restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void tipoQuejaSeleccionada(String tipoQuejaSeleccionado) {
        // Uses the values cached by exitoObtenerDatosQuejaWebService, so it relies on that
        // callback having run first.
        hacerReporte(
                mOperador, mVehiculo, mEstaEnViaje, tipoQuejaSeleccionado,
                mMensajeServidor, PresentarQuejaActivity.this);
    }

    /**
     * Crea un progressDialog nuevo y lo muestra.
     */
    public void iniciarProgressDialog(){
        // Each call builds a new dialog and replaces the reference. It cannot be cancelled, so the
        // user waits until it is dismissed.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Cacha Exception cuando no asocia el progress a un contexto.
     */
    public void dismissProgressDialog(){
        try {
            // Dismissal is skipped while the activity is finishing.
            if(!isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception ex){
        }
    }

    /**
     * Muestra un dialog para que el usuario seleccione el tipo de reporte que se va a hacer, y
     * lo noptifica con un listener, indicando el tipo de queja seleccionado, de lo contrario
     * cancela el reporte.
     */
    public static void muestraDialogoHacerReporte(final Operador operador, final Vehiculo vehiculo,
                                            final boolean estaEnViaje, String mensaje,
                                            final AppCompatActivity contexto) {
        // The string given to the confirm callback becomes the complaint type, and the server
        // message sent is "". The cancel callback does nothing.
        ListaDialog ld = new ListaDialog(
                new ListaDialog.ListaDialogListener() {
                    @Override
                    public void respuestaSIListaDialog(String respuesta){
                        hacerReporte(
                                operador, vehiculo, estaEnViaje, respuesta,
                                "", contexto);
                    }

                    @Override
                    public void respuestaNoListaDialog(String respuesta) {}
                }
        );

        // The dialog is shown only if the activity is not finishing, offering five complaint types
        // from resources.
        if(!contexto.isFinishing()){
            String[] tiposQuejas = {
                    contexto.getString(R.string.no_utilizo_taximetro),
                    contexto.getString(R.string.cobro_mal),
                    contexto.getString(R.string.queja_servicio),
                    contexto.getString(R.string.felicitacion),
                    contexto.getString(R.string.otro)
            };
            ld.confirmar(
                    contexto,
                    contexto.getString(R.string.tipo_queja),
                    tiposQuejas, "Aceptar", "Cancelar", 500);
        }
    }

    /**
     * Hace el reporte indicado iniciando la actividad correspondiente
     */
    public static void hacerReporte(Operador operador, Vehiculo vehiculo,
                                     boolean estaEnViaje, String tipoQuejaSeleccionado,
                                     String mensajeServidor, AppCompatActivity contexto) {
        // The key strings must match what PresentarQuejaTaximetroActivity reads. Operador and
        // Vehiculo are passed as extras, so they must be Parcelable or Serializable.
        Intent intent = new Intent(contexto, PresentarQuejaTaximetroActivity.class);

        intent.putExtra("ARG_OPERADOR", operador);
        intent.putExtra("ARG_VEHICULO", vehiculo);
        intent.putExtra("ARG_ESTA_EN_VIAJE", estaEnViaje);
        intent.putExtra("ARG_MENSAJE_SERVIDOR", mensajeServidor);
        intent.putExtra("ARG_TIPO_QUEJA", tipoQuejaSeleccionado);


        contexto.startActivity(intent);
        // Finishing the caller means leaving the report screen does not return to this flow.
        contexto.finish();
    }
}
