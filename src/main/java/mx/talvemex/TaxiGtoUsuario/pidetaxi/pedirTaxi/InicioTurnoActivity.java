/*
 * Starts a shift by linking the vehicle read from a QR code to the current location. On first
 * creation it adds an EscaneaFragment with scanning off. It then branches on the vehicle in the
 * "MiViaje" session. Without a vehicle it starts GPS, and a loop on a Handler calls activaGPS
 * again every second. With a vehicle but an empty random code it clears the session and goes back
 * to login. Otherwise it opens the trip details. The first location with both coordinates nonzero
 * turns scanning on. The scanned code goes with that location to InicioTurnoWebService, and
 * success opens DetallesViajeActivity.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.servicioGPS.ServicioGPS;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.InicioTurnoWebService;

public class InicioTurnoActivity extends DrawerActivity implements
        ServicioGPS.ServicioGPSListener, InicioTurnoWebService.InicioTurnoWebServiceListener,
        EscaneaFragment.EscaneaFragmentListener {

    private static final boolean DEBUG = false;

    /**
     * Starts at (0,0) and is what gets sent to the server; only cambioUbicacion replaces it.
     */
    private LatLng miubicacion;
    /**
     * Keeps the one-second loop alive; detenerSolicitarActivarUbicacion clears it.
     */
    private boolean pedirActivarUbicacion;
    private Handler handlerActivarUbicacion;
    private ServicioGPS servicioGPS;
    /**
     * Calls activaGPS while the flag is set, and activaGPS posts this runnable again, so it
     * repeats every 1000 ms until the flag is cleared and the callbacks are removed.
     */
    private Runnable runnableActivarUbicacion =
            new Runnable() {
                @Override
                public void run() {
                    if (pedirActivarUbicacion) {
                        activaGPS();
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Establecemos el contenido de la vista
        setContentView(R.layout.activity_inicio_turno);
        miubicacion = new LatLng(0,0);
        Vehiculo vehiculo = Sesion.vehiculoLogeado(this, "MiViaje");
        // desplegamos el fragmento para leer el QR
        if (savedInstanceState == null) {
            displayFragment();
        }

        // Si no hay un vehiculo asignado
        if(Vehiculo.esVehiculoVacio(vehiculo)) {
            // permitAll lifts the main thread's StrictMode restrictions, such as disk and network
            // access, for the rest of this thread's life.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            activaGPS();
        } else if (!Vehiculo.esVehiculoVacio(vehiculo)
                && "".compareTo(Sesion.getCodigoAleatorio(this, "MiViaje")) == 0){
            Sesion.borraSesion(this, "MiViaje");
            mostrarMensaje(getResources().getString(R.string.conductor_no_inicia_viaje));
            goToStart();
        } else {
            mostrarDetallesViaje();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Tints the inherited mIvBotonMenu white after the new layout is set.
        mIvBotonMenu.setColorFilter(ContextCompat.getColor(this,R.color.colorBlanco));
    }

    public void displayFragment() {
        String titulo = getString(R.string.datos_vehiculo);
        String instruccion = getString(R.string.leer_qr_vehiculo);
        // Scanning starts off and is switched on by cambioUbicacion once a usable location
        // arrives.
        EscaneaFragment fragment = EscaneaFragment.newInstance(titulo, instruccion, false);
        // A back-stack entry is recorded, but onBackPressed here goes to login instead of popping
        // it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentEscanea, fragment).addToBackStack(null).commit();
    }

    public void closeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        EscaneaFragment fragmento =
                (EscaneaFragment) fm.findFragmentById(R.id.fragmentEscanea);
        if (fragmento != null) {
            fm.beginTransaction().remove(fragmento).commit();
        }
    }

    public void mostrarMensaje(String mensaje) {
        Toast toast = Toast.makeText(this, mensaje, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void goToStart() {
        Intent intent = new Intent(this, LoginUsuarioTaxiActivity.class);
        startActivity(intent);
        finish();
    }

    // ***********************************************************************
    // Inicia metodos relacionados al GPS

    public void activaGPS() {
        if (servicioGPS == null) {
            // The service is created once and then reused; both branches restart location requests
            // before the retry loop is scheduled.
            servicioGPS = new ServicioGPS(this, this, 5000, 5);
            servicioGPS.activarPeticionesUbicacion();
        } else {
            servicioGPS.activarPeticionesUbicacion();
        }
        comenzarSolicitarActivarUbicacion();
    }

    // Detenemos las peticiones para checar si el GPS ya fue activado
    public void detenerSolicitarActivarUbicacion() {
        pedirActivarUbicacion = false;
        if (handlerActivarUbicacion != null) {
            handlerActivarUbicacion.removeCallbacks(runnableActivarUbicacion);
        }
        // The handler and the service are dropped, so the next activaGPS builds new ones.
        handlerActivarUbicacion = null;
        if (servicioGPS != null) {
            servicioGPS.desactivarPeticionesUbicacion();
        }
        servicioGPS = null;
    }

    // Iniciamos peticiones paar checar si se activo el GPS
    public void comenzarSolicitarActivarUbicacion() {
        pedirActivarUbicacion = true;
        if (handlerActivarUbicacion == null) {
            handlerActivarUbicacion = new Handler();
        }
        // Removing first leaves at most one pending runnable, even when this is called again
        // before the previous one has run.
        handlerActivarUbicacion.removeCallbacks(runnableActivarUbicacion);
        handlerActivarUbicacion.postDelayed(runnableActivarUbicacion, 1000);
    }

    // Fin de los metodos relacionados al GPS
    // ***********************************************************************

    @Override
    public void cerrar() {
        // cerrar restarts the retry loop; abrir stops it and the location requests.
        comenzarSolicitarActivarUbicacion();
    }

    @Override
    public void abrir() {
        detenerSolicitarActivarUbicacion();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the loop and the location updates while the screen is hidden; onResume starts them
        // again through activaGPS.
        detenerSolicitarActivarUbicacion();
        if (servicioGPS != null) {
            servicioGPS.desactivarPeticionesUbicacion();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        detenerSolicitarActivarUbicacion();
        if (servicioGPS != null) {
            servicioGPS.desactivarPeticionesUbicacion();
        }
        // The scanner fragment is removed when the activity is destroyed.
        closeFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activaGPS();
    }

    private void mostrarDetallesViaje() {
        Intent intent = new Intent(this, DetallesViajeActivity.class);
        // "from" carries the same session name used in this screen, "MiViaje".
        intent.putExtra("from","MiViaje");
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Regresamos a la pantalla principal
        Intent intent = new Intent(this, LoginUsuarioTaxiActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void cambioUbicacion(Location location) {
        // Updates are ignored once the service has been stopped and set to null.
        if (servicioGPS != null) {
            if (location != null) {
                // A fix of exactly (0,0) is taken to mean the GPS is off, and only a toast is
                // shown.
                if (location.getLatitude() == 0 && location.getLongitude() == 0) {
                    Toast.makeText(getBaseContext(), "GPS desactivado", Toast.LENGTH_SHORT).show();
                } else {
                    miubicacion = new LatLng(location.getLatitude(),location.getLongitude());
                    // Both coordinates must be nonzero to enable scanning; for example, latitude
                    // 21.0 with longitude 0 is stored but leaves the button off.
                    if(miubicacion.latitude != 0 && miubicacion.longitude != 0){
                        FragmentManager fm = getSupportFragmentManager();
                        EscaneaFragment fragmento = (EscaneaFragment) fm.findFragmentById(R.id.fragmentEscanea);
                        if(fragmento != null){
                            // Scanning is only ever switched on here, never off again.
                            fragmento.setmPuedeEscanear(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void resultadoEscaner(String contenido) {
        if(contenido != null) {
            // A null result means the content is not a valid vehicle code, and an error dialog is
            // shown instead of calling the server.
            String resultado = Vehiculo.obtenCodigoLeidoDeQR(contenido);
            if (resultado != null) {
                // Sends the latest miubicacion together with the parsed code.
                InicioTurnoWebService inicioTurnoWebService = new InicioTurnoWebService(miubicacion,
                        this, this, true, true);
                inicioTurnoWebService.enviarConcesionServidor(resultado);
            } else {
                AccionesDialog accionesDialog = new AccionesDialog();
                accionesDialog.confirmar(this, getString(R.string.app_name),
                        getResources().getText(R.string.error_codigo_vehiculo).toString(),
                        "Aceptar", null, null, null);
            }
        } else {
            // A null scan result shows the barcode failure toast.
            Toast.makeText(this, getString(R.string.barcode_failure), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void noPuedeEscanear() {
        // Shown when the button is tapped before any usable location has enabled scanning.
        Toast.makeText(this, "Espere a que sea detectada su ubicación", Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public void exitoInicioTurnoWebService(String mensaje) {
        mostrarDetallesViaje();
    }

    @Override
    public void fracasoInicioTurnoWebService(String mensaje) {
        // A null failure message shows nothing; otherwise it appears in a dialog with a single
        // button.
        if(mensaje != null) {
            AccionesDialog accionesDialog = new AccionesDialog();
            accionesDialog.confirmar(this, getString(R.string.app_name), mensaje,
                    "Aceptar", null, null, null);
        }
    }

    @Override
    public List<Integer> listaIDSCajasTexto() {
        return null;
    }
}
