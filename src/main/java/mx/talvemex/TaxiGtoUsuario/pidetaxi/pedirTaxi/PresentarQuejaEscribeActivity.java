package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.main.MenuQuejasActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.servicioGPS.ServicioGPS;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.ObtenerDatosQuejaWebService;

/**
 * Pantalla encargada de leer el código del vehículo, después busca el vehículo
 * en el servidor obtenemos los datos del operador y vehículo,
 a su vez, permitimos que seleccione el tipo de queja. */
public class PresentarQuejaEscribeActivity extends ActivityQuitaTeclado implements ObtenerDatosQuejaWebService.ObtenerDatosQuejaWebServiceListener,
        ServicioGPS.ServicioGPSListener, EscribeConcesionFragment.EscribeConcesionFragmentListener, SeleccionarTipoQuejaFragment.SeleccionarTipoQuejaListener {

    private static final boolean DEBUG = false;

    private ProgressDialog progressDialog;
    private boolean mEstaEnViaje;
    private String mMensajeServidor;
    private boolean mEncriptada;
    /**
     * Until a fix arrives the position is (0,0), which cambioUbicacion also reads as "no
     * position"; a lookup sent before then carries that value.
     */
    private LatLng miubicacion;
    private Operador mOperador;
    private Vehiculo mVehiculo;

    private ServicioGPS servicioGPS;

    //  Manejo el tiempo para reintentar la activación del GPS.
    private Handler handlerActivarUbicacion;
    /**
     * Checked by the runnable, so a retry that fires after detenerSolicitarActivarUbicacion has
     * cleared it does nothing.
     */
    private boolean pedirActivarUbicacion;

    /**
     * Manejador para volver a reiniciar la búsqueda del GPS.
     */
    private Runnable runnableActivarUbicacion = new Runnable() {
        @Override
        public void run() {
            if (pedirActivarUbicacion) {
                //  Volver a activar el manejador del GPS.
                activaGPS();
            }
        }
    };

    /**
     * The concession fragment is added before GPS starts, so that cambioUbicacion can find it in
     * the container. The waiting dialog cannot be cancelled and stays until a non-zero fix, a
     * server reply or onPause dismisses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentar_queja_escribe);

        //  Ubicacion falso
        miubicacion = new LatLng(0.0, 0.0);

        displayFragment();

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        //  Activo el manejo del GPS.
        activaGPS();

        iniciarProgressDialog();

        //  Evitar problemas por cerrar aplicación y el cliente se quede con QR incorrecto.
        mEncriptada = false;
    }

    /**
     * Ids given to ActivityQuitaTeclado; only the economic-number box is listed.
     */
    @Override
    public List<Integer> listaIDSCajasTexto() {
        List<Integer> listaIDCajas = new ArrayList<>();
        listaIDCajas.add(R.id.etNumeroEconomico);

        return listaIDCajas;
    }

    /**
     * Put on the back stack, but onBackPressed is overridden, so the back key opens
     * MenuQuejasActivity instead of popping this fragment.
     */
    public void displayFragment() {
        EscribeConcesionFragment fragment =
                EscribeConcesionFragment.newInstance(getString(R.string.titulo_presentar_queja),
                        getString(R.string.escribir_numero_economico_vehiculo),false);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentPrincipalQuejaEscribe, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void closeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentPrincipalQuejaEscribe);
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.remove(fragment).commit();
        }
    }

    /**
     * Método encargado de mantener activo el gps para acción en la actividad.
     */
    public void activaGPS() {
        // The existing ServicioGPS is reused; a new one is built only after
        // detenerSolicitarActivarUbicacion has set it to null. Each call re-arms the one-second
        // retry, which calls back here, so while pedirActivarUbicacion holds, location requests
        // are renewed about every second.
        if (servicioGPS == null) {
            servicioGPS = new ServicioGPS(this, this, 5000, 5);
            servicioGPS.activarPeticionesUbicacion();
        } else {
            servicioGPS.activarPeticionesUbicacion();

        }

        comenzarSolicitarActivarUbicacion();
    }

    /**
     * Método encargado de detener el timer de la notificación del GPS.
     */
    public void detenerSolicitarActivarUbicacion() {
        //  Cerrar el progress dialog anterior.
        dismissProgressDialog();

        //  Detener el manejador del notificador de GPS.
        pedirActivarUbicacion = false;
        if (handlerActivarUbicacion != null) {
            handlerActivarUbicacion.removeCallbacks(runnableActivarUbicacion);
        }
        handlerActivarUbicacion = null;

        if (servicioGPS != null) {
            servicioGPS.desactivarPeticionesUbicacion();
        }
        // With the service null, cambioUbicacion drops any later fixes and the next activaGPS
        // builds a fresh service.
        servicioGPS = null;
    }

    /**
     * Método encargado de iniciar el timer de la notificación del GPS.
     */
    public void comenzarSolicitarActivarUbicacion() {
        pedirActivarUbicacion = true;

        //  Configurar el manejador para repetir reconsulta de GPS.
        if (handlerActivarUbicacion == null) {
            handlerActivarUbicacion = new Handler();
        }
        // Removing before posting keeps at most one pending retry, however often this runs.
        handlerActivarUbicacion.removeCallbacks(runnableActivarUbicacion);
        handlerActivarUbicacion.postDelayed(runnableActivarUbicacion, 1000);
    }


    /**
     * cerrar restarts the retry loop; abrir stops it, dismisses the dialog and releases the GPS
     * service.
     */
    @Override
    public void cerrar() {
        comenzarSolicitarActivarUbicacion();
    }

    @Override
    public void abrir() {
        detenerSolicitarActivarUbicacion();
    }

    @Override
    protected void onPause() {
        // Stopping here keeps the retry loop from running while paused; onResume starts it again
        // through activaGPS.
        super.onPause();

        //  Cerrar el progress dialog anterior.
        detenerSolicitarActivarUbicacion();

        //  Desactivar el GPS.
        if (servicioGPS != null) {
            servicioGPS.desactivarPeticionesUbicacion();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //  Cerrar el progress dialog anterior.
        dismissProgressDialog();
        detenerSolicitarActivarUbicacion();

        //  Desactivar el GPS.
        if (servicioGPS != null) {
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
        // This always leaves for MenuQuejasActivity and finishes, whatever fragment is showing.
        startActivity(new Intent(PresentarQuejaEscribeActivity.this, MenuQuejasActivity.class));
        finish();
    }

    @Override
    public void cambioUbicacion(Location location) {
        // A null service means updates were stopped, so fixes that arrive afterwards are ignored.
        if (servicioGPS == null || location == null) {
            return;
        }

        // (0,0) means no position, matching the initial value of miubicacion.
        if (location.getLatitude() == 0 && location.getLongitude() == 0) {
            Toast.makeText(getBaseContext(), "GPS desactivado", Toast.LENGTH_SHORT).show();
        } else {
            miubicacion = new LatLng(location.getLatitude(), location.getLongitude());
            // Both coordinates must be non-zero; a fix with only one zero coordinate updates
            // miubicacion and does nothing else.
            if (miubicacion.latitude != 0 && miubicacion.longitude != 0) {
                //  Detener el diálogo automáticamente.
                dismissProgressDialog();

                // When a vehicle is stored under "MiViaje", its concession is looked up at once
                // and GPS is stopped, so this runs only once. Otherwise the fragment is allowed to
                // accept input.
                Vehiculo vehiculo = Sesion.vehiculoLogeado(this, "MiViaje");
                if (Vehiculo.esVehiculoVacio(vehiculo)) {
                    Fragment escribeConcesionFragment =
                            getSupportFragmentManager().findFragmentById(R.id.fragmentPrincipalQuejaEscribe);
                    if (escribeConcesionFragment instanceof EscribeConcesionFragment) {
                        ((EscribeConcesionFragment) escribeConcesionFragment).setmPuedeEscanear(true);
                    }
                } else {
                    mEncriptada = false;
                    detenerSolicitarActivarUbicacion();
                    resultadoEscritura(vehiculo.getConcesion());
                }
                return;
            }
        }
    }

    /**
     * A null reading only shows a toast. The lookup uses miubicacion as it stands at the moment of
     * the call.
     */
    @Override
    public void resultadoEscritura(String concesionEscrita) {
        //  Permitiremos que siempre se pueda consultar por número económico / concesión en vez de por QR.
        //  La desventaja es que si ponen un caracter extraño, buscará en el servidor y tardará la consulta.
        if (concesionEscrita != null) {
            //  Eliminar espacios extras al inicio y final del texto.
            String concesionEscritaAux = concesionEscrita.trim();
            // When mEncriptada is set, the decoded value replaces the trimmed text; a null decode
            // shows the error dialog.
            if (mEncriptada) {
                concesionEscritaAux = Vehiculo.obtenCodigoLeidoDeQR(concesionEscrita);
            }

            if (concesionEscritaAux != null) {
                //  Sé que se ingresó un cógido vàlido y autorizamos el consultar el servicio.
                new ObtenerDatosQuejaWebService(miubicacion, this, this, true, false, mEncriptada).
                        obtenerConcesionQuejaServidor(concesionEscritaAux);
            } else {
                //  Mostrar mensaje de que el código es incorrecto.
                new AccionesDialog().confirmar(this, getString(R.string.app_name),
                        getResources().getText(R.string.error_codigo_vehiculo).toString(),
                        "Aceptar", null, null, null);
            }
        } else {
            Toast.makeText(this, getString(R.string.barcode_failure), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void noPuedeEnviar() {
        Toast.makeText(this, "Espere a que sea detectada su ubicación", Toast.LENGTH_LONG).show();
    }

    @Override
    public void exitoObtenerDatosQuejaWebService(Operador operador, Vehiculo vehiculo, boolean estaEnViaje,
                                                 String mensajeServidor, boolean errorServidor) {
        // An empty string is used instead, so the type fragment and hacerReporte never receive a
        // null message.
        if (mensajeServidor == null) {
            mensajeServidor = "";
        }

        //  Quitar el diálogo de espera.
        dismissProgressDialog();

        //  Registro los valores para poder asignarlos cuando seleccione el tipo de queja.
        mOperador = operador;
        mVehiculo = vehiculo;
        mEstaEnViaje = estaEnViaje;
        mMensajeServidor = mensajeServidor;

        //  Muestro la lista de tipo de queja para que realice la selección del tipo de queja.
        muestraFragmentoTipoQueja(estaEnViaje, mensajeServidor);
    }

    @Override
    public void fracasoObtenerDatosQuejaWebService(String error) {
        //  Quitar el diálogo de espera.
        dismissProgressDialog();
        //  Si el usuario lo canceló, no mostrará errores, de lo contrario, mostrar el mensaje.
        if (error != null) {
            //  Mostrar el mensaje para que cancele y reinicie la lectura del QR.
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Método encargado de poner el fragmento de tipos de queja.
     */
    private void muestraFragmentoTipoQueja(boolean estaEnViaje, String mensajeServidor) {
        // If the container is empty, the transaction commits with no operations and the type list
        // is not shown. commitAllowingStateLoss lets this run when the reply arrives after state
        // was saved.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentPrincipalQuejaEscribe);
        if (fragment != null) {
            //  Cerrar el anterior.
            fragmentTransaction.remove(fragment);

            //  Mostrar la lista del tipo de queja.
            fragmentTransaction
                    .add(R.id.fragmentPrincipalQuejaEscribe,
                            SeleccionarTipoQuejaFragment.newInstance(estaEnViaje, mensajeServidor))
                    .addToBackStack(null);
        }

        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void tipoQuejaSeleccionada(String tipoQueja) {
        // Uses the values from the last successful lookup; they stay null if none arrived.
        PresentarQuejaActivity.hacerReporte(mOperador, mVehiculo,
                mEstaEnViaje, tipoQueja, mMensajeServidor, this);
    }

    /**
     * Método encargado de iniciar y mostrar el dialog de espera.
     */
    public void iniciarProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Método encargado de terminar y ocultar el dialog de espera.
     */
    public void dismissProgressDialog() {
        try {
            // Does nothing while the activity is finishing or when no dialog is showing.
            if (!this.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }
}
