/*
 * Shows a trip in progress on a map together with its distance, time and fare. The session name in
 * mFrom chooses between the user's own trip and a monitored one. The activity binds to
 * DetallesViajeService, hands it a PendingResult created with createPendingResult, and tells it to
 * start its requests once connected. The service's answers arrive in onActivityResult, where the
 * result code picks the action: update the data, show a message, finish the trip or leave. Trip
 * data and the map can be ready in either order, so the latest data is kept in mDatosViaje and
 * drawn whenever both are available. Leaving always goes through salirActividad, which clears the
 * session and opens the login screen.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.EnviaAlertaWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Viaje;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.service.DetallesViajeService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;

/**
 * Viaje en curso ("MiViaje": el viaje del usuario; "Monitorear": un viaje compartido con él).
 * Los datos llegan de DetallesViajeService por medio de un PendingResult.
 */
public class DetallesViajeActivity extends AppCompatActivity implements OnMapReadyCallback,
        RatingFragmentIconos.RatingFragmentListener, EnviaAlertaWebService.EnviaAlertaWebServiceListener {

    // PendingResult Variables.
    public static final String PARAM_INTENT = "pendingIntent";
    /**
     * onActivityResult switches on the result code, so these values name the kind of answer.
     * PARAM_CODE_DATOS_VIAJE is also the request code given to createPendingResult.
     */
    public static final int PARAM_CODE_DATOS_VIAJE = 4334;
    public static final int PARAM_CODE_MENSAJE = 4335;
    public static final int PARAM_CODE_FIN_VIAJE = 4336;
    public static final int PARAM_CODE_ERROR_VIAJE = 4337;
    public static final int PARAM_CODE_BORRAR_SESION = 4338;
    public static final int PARAM_CODE_FIN_VIAJE_SIN_DATOS = 4339;

    /**
     * The session name ("MiViaje" or "Monitorear" in the callers shown). It is passed to every
     * Sesion call and to the service.
     */
    private String mFrom;
    private GoogleMap mMap;
    /**
     * Stays null until the first data is drawn on a ready map. Its being null decides whether the
     * markers are created or only moved.
     */
    private Marker mTaxiMarker;
    // Últimos datos recibidos del viaje, se dibujan cuando el mapa esté listo
    private Intent mDatosViaje;
    private TextView tvDistancia;
    private TextView tvTiempo;
    private TextView tvTarifa;

    // ServiceConnection & Binder
    private ServiceConnection connection;
    /**
     * unbindService throws IllegalArgumentException for a connection that is not bound, so
     * onDestroy only unbinds when this is true.
     */
    private boolean mIsServiceBound;

    /**
     * The connection is built in the constructor but is only used by bindService in onCreate.
     * mFrom is assigned before that call, so comienzaPeticiones receives the session name.
     */
    public DetallesViajeActivity() {
        connection = new ServiceConnection() {

            public void onServiceDisconnected(ComponentName name) {
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                DetallesViajeService.LocalBinder binder = (DetallesViajeService.LocalBinder) service;
                binder.getService().comienzaPeticiones(mFrom);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalles_viaje);

        // Desde la notificación del servicio se llega sin el extra: se usa la sesión en curso
        mFrom = getIntent().getStringExtra("from");
        // Without the extra, the activity falls back to the session stored as in progress.
        if (mFrom == null) mFrom = Sesion.getSesionEnCurso(this);

        tvDistancia = (TextView) findViewById(R.id.tvDistanciaDetallesViaje);
        tvTiempo = (TextView) findViewById(R.id.tvTiempoDetallesViaje);
        tvTarifa = (TextView) findViewById(R.id.tvTarifaDetallesViaje);

        findViewById(R.id.btnAlertaDetallesViaje).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new EnviaAlertaWebService(DetallesViajeActivity.this, DetallesViajeActivity.this, true).enviaDatosAlertaWebService();
            }
        });

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapDetallesViaje)).getMapAsync(this);

        // The service gets this PendingIntent in the bind Intent. Every result it sends through it
        // is delivered to onActivityResult with its own result code.
        PendingIntent pendingResult = createPendingResult(PARAM_CODE_DATOS_VIAJE, new Intent(), 0);
        Intent intent = new Intent(getApplicationContext(), DetallesViajeService.class).putExtra(PARAM_INTENT, pendingResult);
        // BIND_AUTO_CREATE starts the service if it is not already running. The binding lasts
        // until onDestroy.
        mIsServiceBound = bindService(intent, connection, BIND_AUTO_CREATE);
    }

    // Al salir solo se desconecta del servicio, no se detiene
    @Override
    protected void onDestroy() {
        if (mIsServiceBound) {
            unbindService(connection);
            mIsServiceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Covers the case where data arrived before the map was ready: the stored data is drawn
        // now.
        if (mDatosViaje != null) muestraDatosViaje();
    }

    // Respuestas de DetallesViajeService
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unknown codes are ignored. PARAM_CODE_BORRAR_SESION and PARAM_CODE_FIN_VIAJE_SIN_DATOS
        // both end the screen without a summary.
        switch (resultCode) {
            case PARAM_CODE_DATOS_VIAJE:
                mDatosViaje = data;
                muestraDatosViaje();
                break;
            case PARAM_CODE_MENSAJE:
                Toast.makeText(this, data.getStringExtra("MENSAJE"), Toast.LENGTH_LONG).show();
                break;
            case PARAM_CODE_FIN_VIAJE:
                finalizoViaje(data);
                break;
            case PARAM_CODE_ERROR_VIAJE:
                Toast.makeText(this, getString(R.string.detalles_viaje_error), Toast.LENGTH_LONG).show();
                break;
            case PARAM_CODE_BORRAR_SESION:
            case PARAM_CODE_FIN_VIAJE_SIN_DATOS:
                salirActividad();
                break;
        }
    }

    /**
     * The text fields are always updated. The map part waits until onMapReady, which calls this
     * method again.
     */
    private void muestraDatosViaje() {
        tvDistancia.setText("Distancia: " + mDatosViaje.getStringExtra("DISTANCIA_TAXI") + " Km");
        tvTiempo.setText("Tiempo: " + mDatosViaje.getStringExtra("TIEMPO_TAXI"));
        tvTarifa.setText("Tarifa: $" + mDatosViaje.getStringExtra("TARIFA_CALCULADA_TAXI") + " Mxn");

        if (mMap == null) return;
        // Missing coordinates default to 0.0, which places the marker at latitude 0, longitude 0.
        LatLng posicionTaxi = new LatLng(mDatosViaje.getDoubleExtra("LATITUD_TAXI", 0.0), mDatosViaje.getDoubleExtra("LONGITUD_TAXI", 0.0));
        float bearing = mDatosViaje.getFloatExtra("BEARING_TAXI", 0.0f);
        // The first draw adds three markers, for the taxi, the origin and the destination, and
        // jumps the camera to zoom 15. Later updates only rotate and move the taxi marker and pan
        // the camera, keeping the zoom. The origin and destination markers are not drawn again.
        if (mTaxiMarker == null) {
            mTaxiMarker = mMap.addMarker(new MarkerOptions()
                    .rotation(bearing)
                    .position(posicionTaxi)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.auto_taxi)));
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(mDatosViaje.getDoubleExtra("LATITUD_ORIGEN", 0.0), mDatosViaje.getDoubleExtra("LONGITUD_ORIGEN", 0.0)))
                    .title(mDatosViaje.getStringExtra("ORIGEN_TAXI"))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.add_marker)));
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(mDatosViaje.getDoubleExtra("LATITUD_DESTINO", 0.0), mDatosViaje.getDoubleExtra("LONGITUD_DESTINO", 0.0)))
                    .title(mDatosViaje.getStringExtra("DESTINO_TAXI"))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.add_marker)));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(posicionTaxi, 15.0f));
        } else {
            mTaxiMarker.setRotation(bearing);
            mTaxiMarker.setPosition(posicionTaxi);
            mMap.animateCamera(CameraUpdateFactory.newLatLng(posicionTaxi));
        }
    }

    // Muestra el resumen del viaje; el viaje propio se guarda en la historia y se califica
    private void finalizoViaje(Intent data) {
        // Any trip shows this summary. Only the user's own trip is also saved to the history and
        // followed by the rating dialog before leaving.
        String fecha = data.getStringExtra("FECHA_VIAJE_TAXI");
        String resumen = "Fecha: " + fecha
                + "\nOrigen: " + data.getStringExtra("ORIGEN_TAXI")
                + "\nDestino: " + data.getStringExtra("DESTINO_TAXI")
                + "\nDistancia: " + data.getStringExtra("DISTANCIA_TAXI") + " Km"
                + "\nTiempo: " + data.getStringExtra("TIEMPO_TAXI")
                + "\nTarifa: $" + data.getStringExtra("TARIFA_CALCULADA_TAXI") + " Mxn";

        // By default, accepting the summary exits. For the user's own trip this is replaced below
        // by the rating step.
        Runnable accion = salir();
        // The constant comes first, so a null mFrom gives false here instead of throwing.
        if (Sesion.MIVIAJE.equals(mFrom)) {
            Operador operador = Sesion.operadorLogeado(this, mFrom);
            Vehiculo vehiculo = Sesion.vehiculoLogeado(this, mFrom);
            String email = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(this).getCorreo();
            // Only coordinates and the name are known for the locations. The other four Ubicacion
            // strings are left empty.
            Ubicacion origen = new Ubicacion(data.getDoubleExtra("LATITUD_ORIGEN", 0.0), data.getDoubleExtra("LONGITUD_ORIGEN", 0.0),
                    data.getStringExtra("ORIGEN_TAXI"), "", "", "", "");
            Ubicacion destino = new Ubicacion(data.getDoubleExtra("LATITUD_DESTINO", 0.0), data.getDoubleExtra("LONGITUD_DESTINO", 0.0),
                    data.getStringExtra("DESTINO_TAXI"), "", "", "", "");
            Viaje viaje = new Viaje(data.getStringExtra("FECHA_INICIO"), fecha,
                    data.getStringExtra("TARIFA_CALCULADA_TAXI"), data.getStringExtra("TARIFA_MAXIMA_TAXI"),
                    data.getStringExtra("DISTANCIA_TAXI"), data.getStringExtra("TIEMPO_TAXI"),
                    operador, vehiculo, origen, destino, email, data.getStringExtra("USUARIO_DIFERENTE"),
                    Sesion.getCodigoAleatorio(this, mFrom), data.getStringExtra("NOMBRE_TARIFA"));
            // Los datos vienen del servidor: se guardan como ya enviados
            DBHelper.getInstance(this).addOrUpdateViajeToDB(viaje, 1);
            // The rating needs the concession, the driver's tio, the date and the email. Both
            // vehiculo and operador must be present in the session at this point.
            accion = calificar(vehiculo.getConcesion(), operador.getTio(), fecha, email);
        }
        // The action is handed to the dialog, so leaving or rating happens from the dialog rather
        // than immediately.
        new AccionesDialog().confirmar(this, getString(R.string.detalles_viaje_terminado), resumen,
                getString(R.string.aceptar), null, accion, null);
    }

    private Runnable calificar(final String concesion, final String tio, final String fecha, final String email) {
        return new Runnable() {
            @Override
            public void run() {
                // After the user rates, the fragment calls onSetRating, which then leaves the
                // screen.
                RatingFragmentIconos.newInstance(concesion, tio, fecha, email, 5, 5, -1, 5, 5, 5, 5, 5, 5, 5, 5)
                        .show(getSupportFragmentManager(), "RatingFragmentIconos");
            }
        };
    }

    @Override
    public void onSetRating() {
        salirActividad();
    }

    public Runnable salir() {
        return new Runnable() {
            @Override
            public void run() {
                salirActividad();
            }
        };
    }

    // Borra la sesión del viaje y regresa al inicio
    private void salirActividad() {
        // La salida ya esta en curso
        if (isFinishing()) return;
        // The session is cleared before the login screen starts.
        Sesion.borraSesion(this, mFrom);
        startActivity(new Intent(this, LoginUsuarioTaxiActivity.class));
        finish();
    }

    // Escuchador de la alerta
    @Override
    public void exitoEnviaAlertaWebService(String mensaje) {
        // Reports success of the alert sent by the alert button. The server's message is not
        // shown.
        new AccionesDialog().confirmar(this, getString(R.string.app_name), getString(R.string.detalles_viaje_alerta_enviada),
                getString(R.string.aceptar), null, null, null);
    }

    @Override
    public void fracasoEnviaAlertaWebService(String mensaje) {
        // On failure, the message returned by the web service is shown as it is.
        new AccionesDialog().confirmar(this, getString(R.string.app_name), mensaje,
                getString(R.string.aceptar), null, null, null);
    }
}
