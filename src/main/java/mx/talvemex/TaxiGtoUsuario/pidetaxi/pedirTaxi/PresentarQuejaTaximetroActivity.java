/*
 * Runs a complaint form about a taxi ride and sends it to a web service. On start it fills the
 * vehicle, operator and complaint type from intent extras, the personal fields from the logged-in
 * user or from saved preferences, the date and time with now, and the place by reverse-geocoding
 * GPS updates until a street address arrives. Up to ten evidence slots take a picked file, a
 * photo, a video or an audio recording. On send, the form is checked field by field and turned
 * into name/value lists, and a yes/no dialog decides whether the personal data is saved before the
 * post. A successful reply stores the returned folio and opens the complaints menu. The fields
 * archivoAgregar, alertaEnviar, solicitudServidor and _pickerActivo carry state between a user
 * action and its later callback.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.Validaciones;
import mx.talvemex.TaxiGtoUsuario.main.GrabarActivity;
import mx.talvemex.TaxiGtoUsuario.main.MenuQuejasActivity;
import mx.talvemex.TaxiGtoUsuario.model.Preferencias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.servicioGPS.ServicioGPS;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.FileUtils;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.Permisos;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.NombreValor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.URLConParametros;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.WebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, focus, web-service and GPS listener, so the callbacks below
 * branch on view ids or on the solicitudServidor and alertaEnviar fields rather than using
 * separate listener objects.
 */
public class PresentarQuejaTaximetroActivity extends ActivityQuitaTeclado implements View.OnClickListener, WebService.WebServiceListener, View.OnFocusChangeListener, ServicioGPS.ServicioGPSListener{
    Button enviarInformacion;
    EditText nombreP, apellidoPaternoP, apellidoMaternoP, telefonoFijoP, celularP, correoElectronicoP;
    /**
     * placas, numeroConcesion, tio and tipoQueja are made read-only in onCreate and filled from
     * the intent extras; fecha and hora get new values only through the pickers.
     */
    EditText placas, numeroConcesion, tio, tipoQueja, fecha, hora, donde, como;
    /**
     * Set to true while a date or time dialog is open; both picker methods show nothing while it
     * is set, so a second tap cannot stack dialogs. It is cleared again on a valid selection or on
     * cancel.
     */
    boolean _pickerActivo;
    /**
     * Built by estanDatosMinimosRequeridos and read later by enviarDatosServidor, after the
     * save-data dialog has been answered.
     */
    ArrayList<NombreValor> datos;
    /**
     * Built in validarDatos from archivos, with one entry per filled evidence slot.
     */
    ArrayList<NombreValor> listaArchivos;
    /**
     * Holds one file path per evidence slot, at the same index as evidencias; null or "" means the
     * slot has no file. For photos and videos the path is written before the camera is launched,
     * and onActivityResult reads it back.
     */
    String archivos[] = new String[10];
    /**
     * solicitudServidor records which request is in flight, so exitoWebService acts only on
     * ENVIO_INFORMACION. alertaEnviar tells the shared yes/no dialog which of its two meanings is
     * being shown.
     */
    private int solicitudServidor, alertaEnviar;
    //Para la camara de video o fotografías y la galería
    private static final int PICK_FILE_REQUEST = 1;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int TAKE_PHOTO = 2;
    private static final int TAKE_VIDEO = 3;
    private static final int TAKE_AUDIO = 4;
    /**
     * Index of the evidence slot the user tapped, set in onClick before the source dialog opens.
     * onActivityResult stores the result at this index, so it must not change while a capture is
     * pending.
     */
    int archivoAgregar;
    //Para saber qué confirmación se está mostrando
    private static final int CONFIRMAR_LEER = 1;
    /**
     * Values for alertaEnviar. For the first, Yes loads the saved data. For the second, Yes saves
     * the data and then sends, while No sends without saving.
     */
    private static final int CONFIRMAR_GUARDAR = 2;
    //Para las imagenes
    ImageButton evidencias[] = new ImageButton[10];
    //Para el lugar automatico
    private ServicioGPS servicioGPS;
    /**
     * Posts runnableActivarUbicacion one second ahead, for as long as pedirActivarUbicacion stays
     * true.
     */
    private Handler handlerActivarUbicacion;
    private float latitud, longitud;
    /**
     * Counts reverse-geocoding attempts. cambioUbicacion tries only while the count is 3 or less,
     * so at most four lookups, and only while donde is still empty.
     */
    private int obtenerUbicacion;
    private String ubicacionGPS;

    //Para recibir los parametros
    public static final String ARG_OPERADOR = "ARG_OPERADOR";
    /**
     * Intent extra keys read in onCreate; the operator and the vehicle arrive as Parcelables.
     */
    public static final String ARG_VEHICULO = "ARG_VEHICULO";
    public static final String ARG_ESTA_EN_VIAJE = "ARG_ESTA_EN_VIAJE";
    public static final String ARG_MENSAJE_SERVIDOR = "ARG_MENSAJE_SERVIDOR";
    public static final String ARG_TIPO_QUEJA = "ARG_TIPO_QUEJA";
    private boolean mEstaEnViaje;
    /**
     * mMensajeAdicionalComo is built in onCreate from the operator's tio, the complaint type and
     * the server message. On send it is appended after a blank line to the user's description.
     */
    private String mMensajeServidor, mMensajeAdicionalComo;
    private Operador mOperador;
    private Vehiculo mVehiculo;
    private String mTipoQueja;
    /**
     * The value stored in solicitudServidor while the complaint post is running.
     */
    private static final int ENVIO_INFORMACION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentar_queja_taximetro);
        // Permissions are requested with code 1, but onRequestPermissionsResult only calls super,
        // so the form does not wait for the answer; each media action checks its permissions
        // again.
        if (!Permisos.hasPermissions(this, Permisos.PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Permisos.PERMISSIONS, 1);
        }

        // A missing extra gives null, or false for the boolean. Each later fill step checks for
        // null before using the value.
        if (getIntent() != null){
            mOperador = getIntent().getParcelableExtra(ARG_OPERADOR);
            mVehiculo = getIntent().getParcelableExtra(ARG_VEHICULO);
            mEstaEnViaje = getIntent().getBooleanExtra(ARG_ESTA_EN_VIAJE, false);
            mMensajeServidor = getIntent().getStringExtra(ARG_MENSAJE_SERVIDOR);
            mTipoQueja = getIntent().getStringExtra(ARG_TIPO_QUEJA);
        }
        enviarInformacion = (Button)findViewById(R.id.enviarQuejaTaxi);
        enviarInformacion.setOnClickListener(this);
        _pickerActivo = false;
        apellidoPaternoP = (EditText) findViewById(R.id.apellidoPaternoPQuejaTaxi);
        apellidoMaternoP = (EditText) findViewById(R.id.apellidoMaternoPQuejaTaxi);
        nombreP = (EditText) findViewById(R.id.nombrePQuejaTaxi);
        telefonoFijoP = (EditText) findViewById(R.id.telefonoFijoPQuejaTaxi);
        telefonoFijoP.setOnFocusChangeListener(this);
        celularP = (EditText) findViewById(R.id.celularPQuejaTaxi);
        celularP.setOnFocusChangeListener(this);
        correoElectronicoP = (EditText) findViewById(R.id.correoElectronicoPQuejaTaxi);
        correoElectronicoP.setOnFocusChangeListener(this);
        placas = (EditText) findViewById(R.id.placasQuejaTaxi);
        // Removing the key listener blocks typing while setText from code still works, which keeps
        // these intent-filled fields fixed.
        placas.setKeyListener(null);
        numeroConcesion = (EditText) findViewById(R.id.numeroConcesionQuejaTaxi);
        numeroConcesion.setKeyListener(null);
        tio = (EditText) findViewById(R.id.tioQuejaTaxi);
        tio.setKeyListener(null);
        tipoQueja = (EditText) findViewById(R.id.tipoQuejaQuejaTaxi);
        tipoQueja.setKeyListener(null);
        fecha = (EditText) findViewById(R.id.fechaQuejaTaxi);
        //Para no permitir que muestre la entrada para introducir el dato; solo el selector
        fecha.setText(obtenFecha());
        fecha.setInputType(InputType.TYPE_NULL);
        fecha.setOnClickListener(this);
        fecha.setOnFocusChangeListener(this);
        hora = (EditText) findViewById(R.id.horaQuejaTaxi);
        // Starts with the current time as HH:mm:00; the seconds are always zero.
        hora.setText(obtenHora());
        hora.setOnClickListener(this);
        hora.setInputType(InputType.TYPE_NULL);
        hora.setOnFocusChangeListener(this);
        donde = (EditText) findViewById(R.id.dondeQuejaTaxi);
        // While donde has focus, the parent is asked not to intercept touches, so dragging inside
        // the multi-line field scrolls its own text instead of the screen. A scroll action hands
        // control back to the parent. Returning false lets the EditText still handle the touch
        // normally.
        donde.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (donde.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_SCROLL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                }
                return false;
            }
        });
        como = (EditText) findViewById(R.id.comoQuejaTaxi);
        // Same scrolling handling as donde, applied to the description field.
        como.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (como.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_SCROLL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                }
                return false;
            }
        });
        evidencias[0] = (ImageButton) findViewById(R.id.evidencia1QuejaTaxi);
        evidencias[1] = (ImageButton) findViewById(R.id.evidencia2QuejaTaxi);
        evidencias[2] = (ImageButton) findViewById(R.id.evidencia3QuejaTaxi);
        evidencias[3] = (ImageButton) findViewById(R.id.evidencia4QuejaTaxi);
        evidencias[4] = (ImageButton) findViewById(R.id.evidencia5QuejaTaxi);
        evidencias[5] = (ImageButton) findViewById(R.id.evidencia6QuejaTaxi);
        evidencias[6] = (ImageButton) findViewById(R.id.evidencia7QuejaTaxi);
        evidencias[7] = (ImageButton) findViewById(R.id.evidencia8QuejaTaxi);
        evidencias[8] = (ImageButton) findViewById(R.id.evidencia9QuejaTaxi);
        evidencias[9] = (ImageButton) findViewById(R.id.evidencia10QuejaTaxi);
        // All ten buttons share onClick, which finds the tapped slot by comparing view ids.
        for(int i = 0; i < evidencias.length; i ++)
            evidencias[i].setOnClickListener(this);
        //Para guardar datos del usuario de manera automática
        //Primero averiguaremos si hay datos guardados
        Context context = this;
        // The "Datos" preferences file is shared with guardaDatosPersonales and colocaDatos. A
        // first entry of "NO" means nothing has been saved, so no dialog is shown.
        SharedPreferences sharedPref = context.getSharedPreferences("Datos", Context.MODE_PRIVATE);
        ArrayList<String> regDatos = Preferencias.datosGuardados(sharedPref);
        if (!regDatos.get(0).equals("NO")) {
            alertaEnviar = CONFIRMAR_LEER;
            // The dialog returns at once. The logged-in user's values below are written first, and
            // the saved data replaces them only if the user later taps Yes.
            mensajeConfirmacion(this, "Datos personales", "Desea usar los datos guardados en el reporte anterior.");
        }

        // Cleared here, but activaGPS sets it to true again through
        // comenzarSolicitarActivarUbicacion.
        pedirActivarUbicacion = false;
        //Para la ubicación del evento
        obtenerUbicacion = 0;
        activaGPS();
        // If a user is logged in, their names, phone and email pre-fill the personal fields; the
        // landline is left as it is.
        UsuarioTaxi usuario = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(this);
        if (usuario != null){
            apellidoPaternoP.setText(usuario.getApellidoPaterno());
            apellidoMaternoP.setText(usuario.getApellidoMaterno());
            nombreP.setText(usuario.getNombre());
            celularP.setText(usuario.getTelefono());
            correoElectronicoP.setText(usuario.getCorreo());
        }
        if (mVehiculo != null){
            placas.setText(mVehiculo.getPlaca());
            numeroConcesion.setText(mVehiculo.getConcesion());
        }
        if (mTipoQueja != null){
            tipoQueja.setText(mTipoQueja);
        }
        mMensajeAdicionalComo = "";
        // With tio A1, type "Cobro" and server text S, the result is "No. tarjetón: A1\nCobro\nS".
        // Each part is skipped when its source is null.
        if (mOperador != null){
            tio.setText(mOperador.getTio());
            mMensajeAdicionalComo += "No. tarjetón: "  + mOperador.getTio() + "\n";
        }
        if (mTipoQueja != null){
            mMensajeAdicionalComo += mTipoQueja + "\n";
        }
        if (mMensajeServidor != null){
            mMensajeAdicionalComo += mMensajeServidor;
        }
    }

    /**
     * Creates the GPS service once, with this activity as both context and listener and an
     * interval of 30 * 1000 = 30000 ms, and otherwise just turns its requests on again. It then
     * starts the one-second retry loop. Because the retry runnable calls this method again,
     * requests are switched on again every second until the loop is stopped.
     */
    public void activaGPS(){
        if (servicioGPS == null){
            servicioGPS = new ServicioGPS(this, this, 30 * 1000, 5);
            servicioGPS.activarPeticionesUbicacion();
        }
        else {
            servicioGPS.activarPeticionesUbicacion();
        }
        comenzarSolicitarActivarUbicacion();
    }

    /**
     * Stops the retry loop, turns off location requests and drops the service. The next activaGPS
     * call therefore builds a new ServicioGPS.
     */
    public void detenerSolicitarActivarUbicacion(){
        pedirActivarUbicacion = false;
        if (handlerActivarUbicacion != null){
            handlerActivarUbicacion.removeCallbacks(runnableActivarUbicacion);
        }
        handlerActivarUbicacion = null;

        if (servicioGPS != null){
            servicioGPS.desactivarPeticionesUbicacion();
        }
        servicioGPS = null;
    }

    private boolean pedirActivarUbicacion;
    //Reintenta activar el GPS después de un momento mientras siga pendiente la solicitud.
    private Runnable runnableActivarUbicacion = new Runnable() {
        @Override
        public void run() {
            // The flag check lets a run that was already posted do nothing once
            // detenerSolicitarActivarUbicacion has cleared the request.
            if (pedirActivarUbicacion){
                activaGPS();
            }
        }
    };

    /**
     * Removing pending callbacks before posting keeps at most one retry queued, so repeated calls
     * do not multiply the one-second loop. The Handler binds to the thread that creates it, which
     * is the UI thread when called from onCreate or onResume.
     */
    public void comenzarSolicitarActivarUbicacion(){
        pedirActivarUbicacion = true;
        if (handlerActivarUbicacion == null){
            handlerActivarUbicacion = new Handler();
        }
        handlerActivarUbicacion.removeCallbacks(runnableActivarUbicacion);
        handlerActivarUbicacion.postDelayed(runnableActivarUbicacion, 1000);
    }

    @Override
    public void cambioUbicacion(Location location){
        if (servicioGPS != null && location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            if (latitude == 0 && longitude == 0) {
                Toast.makeText(getBaseContext(), "GPS desactivado", Toast.LENGTH_SHORT).show();
            } else {
                // Geocoding stops when the user has already typed a place, or after the fourth
                // attempt (counts 0 through 3).
                if (obtenerUbicacion <= 3 && donde.getText().toString().equals("")) {
                    obtenerUbicacion ++;
                    Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                    try {
                        List<Address> addressList;
                        // An IOException from the geocoder is swallowed below. The next location
                        // update tries again while the counter allows.
                        addressList = geocoder.getFromLocation(latitude, longitude, 1);
                        if (addressList != null && !addressList.isEmpty()) {
                            Address address = addressList.get(0);
                            StringBuilder sb = new StringBuilder();
                            if (address.getMaxAddressLineIndex() > 0) {
                                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++){
                                    sb.append(address.getAddressLine(i)).append(" ");
                                }
                            } else {
                                try {
                                    sb.append(address.getAddressLine(0)).append(" ");
                                } catch (Exception ex) {
                                }
                            }
                            donde.setText(sb.toString());
                            // This nulls servicioGPS, so the check on the next lines finds nothing
                            // left to turn off.
                            detenerSolicitarActivarUbicacion();
                            if (servicioGPS != null){
                                servicioGPS.desactivarPeticionesUbicacion();
                            }
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    @Override
    public void cerrar() {
        comenzarSolicitarActivarUbicacion();
    }

    @Override
    public void abrir() {
        detenerSolicitarActivarUbicacion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The && chain stops early, so the audio permission is checked only when the camera,
        // gallery and storage checks all pass. Location requests are then restarted.
        if (Permisos.checaPermisoCamara(this) && Permisos.checaPermisoGaleria(this) && Permisos.checaPermisoAlmacenamientoExterno(this))
            Permisos.checaPermisoGrabarAudio(this);
        //Vuelve a pedir la ubicación al regresar a la pantalla
        activaGPS();
    }

    @Override
    protected void onPause() {
        // Stops the retry loop and location requests so no GPS work runs while the screen is
        // hidden; onDestroy repeats the same cleanup.
        super.onPause();
        //Deja de pedir la ubicación mientras la pantalla está oculta
        detenerSolicitarActivarUbicacion();
        if (servicioGPS != null){
            servicioGPS.desactivarPeticionesUbicacion();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        detenerSolicitarActivarUbicacion();
        if (servicioGPS != null){
            servicioGPS.desactivarPeticionesUbicacion();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called only from the Yes button of the save-data dialog. It writes the "HayDatos" = "SI"
     * marker and six personal fields, then sends the report, so datos and listaArchivos must
     * already have been built by validarDatos.
     */
    public void guardaDatosPersonales(){
        //Guardaremos los datos personales para la siguiente vez.
        ArrayList<NombreValor> datosGuardar = new ArrayList();
        datosGuardar.add(new NombreValor("HayDatos", "SI"));
        datosGuardar.add(new NombreValor("nombreP", nombreP.getText().toString()));
        datosGuardar.add(new NombreValor("apellidoPaternoP", apellidoPaternoP.getText().toString()));
        datosGuardar.add(new NombreValor("apellidoMaternoP", apellidoMaternoP.getText().toString()));
        datosGuardar.add(new NombreValor("telefonoFijoP", telefonoFijoP.getText().toString()));
        datosGuardar.add(new NombreValor("celularP", celularP.getText().toString()));
        datosGuardar.add(new NombreValor("correoElectronicoP", correoElectronicoP.getText().toString()));
        Context context = this;
        SharedPreferences sharedPref = context.getSharedPreferences("Datos", Context.MODE_PRIVATE);
        Preferencias.guardaDatosPersonales(datosGuardar, sharedPref);
        enviarDatosServidor(datos, listaArchivos);
    }

    /**
     * Reads saved values by position from the list returned by Preferencias.datosGuardados
     * (indices 1 to 3 and 11 to 13). Any change to that list's order must be mirrored here.
     */
    public void colocaDatos(){
        Context context = this;
        SharedPreferences sharedPref = context.getSharedPreferences("Datos", Context.MODE_PRIVATE);
        ArrayList<String> regDatos = Preferencias.datosGuardados(sharedPref);
        nombreP.setText(regDatos.get(1));
        apellidoPaternoP.setText(regDatos.get(2));
        apellidoMaternoP.setText(regDatos.get(3));
        telefonoFijoP.setText(regDatos.get(11));
        celularP.setText(regDatos.get(12));
        correoElectronicoP.setText(regDatos.get(13));
    }

    /**
     * Trims every field in place, so the user sees the trimmed text. It then runs the checks in a
     * fixed order: name, some contact, phone formats, email, complaint type, date, time, place,
     * description. The first check that fails shows a toast, focuses that field and returns false.
     * datos is rebuilt only when every check passes.
     */
    public boolean estanDatosMinimosRequeridos() {
        //Se piden datos mínimos: el nombre y un teléfono o un correo electrónico.
        nombreP.setText(nombreP.getText().toString().trim());
        apellidoPaternoP.setText(apellidoPaternoP.getText().toString().trim());
        apellidoMaternoP.setText(apellidoMaternoP.getText().toString().trim());
        telefonoFijoP.setText(telefonoFijoP.getText().toString().trim());
        celularP.setText(celularP.getText().toString().trim());
        correoElectronicoP.setText(correoElectronicoP.getText().toString().trim());
        placas.setText(placas.getText().toString().trim());
        numeroConcesion.setText(numeroConcesion.getText().toString().trim());
        tio.setText(tio.getText().toString().trim());
        tipoQueja.setText(tipoQueja.getText().toString().trim());
        fecha.setText(fecha.getText().toString().trim());
        hora.setText(hora.getText().toString().trim());
        donde.setText(donde.getText().toString().trim());
        como.setText(como.getText().toString().trim());
        if (nombreP.getText().toString().equals("")) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.errorCapturaPromovente), Toast.LENGTH_SHORT).show();
            nombreP.requestFocus();
            return false;
        }
        // At least one of landline, mobile or email must be filled. Focus goes to the landline
        // whichever one the user meant to fill.
        if (telefonoFijoP.getText().toString().compareTo("") == 0 && celularP.getText().toString().compareTo("") == 0 && correoElectronicoP.getText().toString().compareTo("") == 0) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.errorContacto), Toast.LENGTH_SHORT).show();
            telefonoFijoP.requestFocus();
            return false;
        }
        //Validaciones del promovente
        if (telefonoFijoP.getText().toString().compareTo("") != 0 && !Validaciones.validaTelefono(telefonoFijoP.getText().toString())) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.errorTelefono), Toast.LENGTH_SHORT).show();
            telefonoFijoP.requestFocus();
            return false;
        }
        if (celularP.getText().toString().compareTo("") != 0 && !Validaciones.validaTelefono(celularP.getText().toString())) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.errorCelular), Toast.LENGTH_SHORT).show();
            celularP.requestFocus();
            return false;
        }
        if (!correoElectronicoP.getText().toString().equals("")) {
            if (!Validaciones.correoValido(correoElectronicoP.getText().toString())) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.error_correo), Toast.LENGTH_SHORT).show();
                correoElectronicoP.requestFocus();
                return false;
            }
        }
        if (tipoQueja.getText().toString().equals("")) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.error_tipo_queja), Toast.LENGTH_SHORT).show();
            tipoQueja.requestFocus();
            return false;
        }
        if (fecha.getText().toString().equals("")) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.errorCapturaFecha), Toast.LENGTH_SHORT).show();
            fecha.requestFocus();
            return false;
        }
        // The date is checked three times: not empty, then in a valid format, then esFechaValida,
        // whose failure shows the future-date message.
        if (!Validaciones.formatoFechaValida(fecha.getText().toString())) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.error_fecha), Toast.LENGTH_SHORT).show();
            fecha.requestFocus();
            return false;
        }
        if (!Validaciones.esFechaValida(fecha.getText().toString())) {
            Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.errorFechaFutura), Toast.LENGTH_SHORT).show();
            fecha.requestFocus();
            return false;
        }
        if (hora.getText().toString().equals("")) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.errorCapturaHora), Toast.LENGTH_SHORT).show();
            hora.requestFocus();
            return false;
        }
        if (!Validaciones.formatoHoraValida(hora.getText().toString())) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.error_hora), Toast.LENGTH_SHORT).show();
            hora.requestFocus();
            return false;
        }
        if (donde.getText().toString().equals("")) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.errorDonde), Toast.LENGTH_SHORT).show();
            donde.requestFocus();
            return false;
        }
        if (como.getText().toString().equals("")) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.errorComo), Toast.LENGTH_SHORT).show();
            como.requestFocus();
            return false;
        }
        datos = new ArrayList();
        // The first pair identifies the application through a value encoded by
        // Utilerias.encriptaString; the remaining pairs are the form fields under the keys the
        // server expects.
        datos.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_KEY_PLACEHOLDER")));
        datos.add(new NombreValor("nombre", nombreP.getText().toString()));
        datos.add(new NombreValor("apellidoPaterno", apellidoPaternoP.getText().toString()));
        datos.add(new NombreValor("apellidoMaterno", apellidoMaternoP.getText().toString()));
        datos.add(new NombreValor("telefono", telefonoFijoP.getText().toString()));
        datos.add(new NombreValor("celular", celularP.getText().toString()));
        datos.add(new NombreValor("email", correoElectronicoP.getText().toString()));
        datos.add(new NombreValor("placa", placas.getText().toString()));
        // The concession field's text is sent under the key numeroEconomico.
        datos.add(new NombreValor("numeroEconomico", numeroConcesion.getText().toString()));
        datos.add(new NombreValor("tio", tio.getText().toString()));
        datos.add(new NombreValor("tipoQueja", tipoQueja.getText().toString()));
        datos.add(new NombreValor("fecha", fecha.getText().toString()));
        datos.add(new NombreValor("hora", hora.getText().toString()));
        datos.add(new NombreValor("lugar", donde.getText().toString()));
        String descripcion = como.getText().toString();
        // With the user text "T" and extra text "E", the description sent is "T\n\nE".
        descripcion += "\n\n" + mMensajeAdicionalComo;
        datos.add(new NombreValor("descripcion", descripcion));
        return true;
    }

    @Override
    public List<Integer> listaIDSCajasTexto(){
        List<Integer> lista = new ArrayList<>();
        lista.add(R.id.nombrePQuejaTaxi);
        lista.add(R.id.apellidoPaternoPQuejaTaxi);
        lista.add(R.id.apellidoMaternoPQuejaTaxi);
        lista.add(R.id.telefonoFijoPQuejaTaxi);
        lista.add(R.id.celularPQuejaTaxi);
        lista.add(R.id.correoElectronicoPQuejaTaxi);
        lista.add(R.id.placasQuejaTaxi);
        lista.add(R.id.numeroConcesionQuejaTaxi);
        lista.add(R.id.tioQuejaTaxi);
        lista.add(R.id.tipoQuejaQuejaTaxi);
        lista.add(R.id.fechaQuejaTaxi);
        lista.add(R.id.horaQuejaTaxi);
        lista.add(R.id.comoQuejaTaxi);
        lista.add(R.id.dondeQuejaTaxi);
        return lista;
    }

    //Veces que se ha mostrado el calendario
    int muestracalendarioveces = 0;

    /**
     * Calendar.MONTH counts from 0 and both parts are zero-padded, so a day of 5 with MONTH 2
     * becomes "05" and "03" in AAAA-MM-DD.
     */
    public String obtenFecha() {
        Calendar c = Calendar.getInstance();
        String AAAA, MM, DD;
        String Fecha;
        int anio = c.get(Calendar.YEAR);
        int mes = c.get(Calendar.MONTH);
        int dia = c.get(Calendar.DAY_OF_MONTH);
        //Los meses empiezan en 0
        mes += 1;
        DD = String.valueOf(dia);
        MM = String.valueOf(mes);
        AAAA = String.valueOf(anio);
        if (dia < 10)
            DD = "0" + String.valueOf(dia);
        if (mes < 10)
            MM = "0" + String.valueOf(mes);
        Fecha = AAAA + "-" + MM + "-" + DD;
        return Fecha;
    }

    /**
     * Uses the 24-hour field, so 9 h 7 min becomes "09:07:00", the same form the time picker
     * produces.
     */
    public String obtenHora() {
        Calendar c = Calendar.getInstance();
        //Para hora y minuto
        String sHora;
        int hora = c.get(Calendar.HOUR_OF_DAY);
        int minuto = c.get(Calendar.MINUTE);
        if (hora < 10) {
            sHora = "0" + hora + ":";
        } else
            sHora = hora + ":";
        if (minuto < 10) {
            sHora += "0" + minuto;
        } else
            sHora += minuto;
        //Para agregar los segundos
        sHora += ":00";
        return sHora;
    }

    /**
     * Opens on today's date. A selected date is formatted like obtenFecha; if esFechaValida
     * rejects it, a toast is shown and the picker reopens. The flag must be cleared before that
     * recursive call, or the guard would stop the picker from showing again.
     */
    public void muestraCalendario() {
        muestracalendarioveces += 1;
        Calendar c = Calendar.getInstance();
        int anio = c.get(Calendar.YEAR);
        int mes = c.get(Calendar.MONTH);
        int dia = c.get(Calendar.DAY_OF_MONTH);
        if (_pickerActivo == false) {
            _pickerActivo = true;
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int anioX, int mesX, int diaX) {
                    String AAAA, MM, DD;
                    String Fecha;
                    DD = String.valueOf(diaX);
                    MM = String.valueOf(mesX + 1);
                    AAAA = String.valueOf(anioX);
                    if (diaX < 10)
                        DD = "0" + String.valueOf(diaX);
                    if (mesX + 1 < 10)
                        MM = "0" + String.valueOf(mesX + 1);
                    Fecha = AAAA + "-" + MM + "-" + DD;
                    if (Validaciones.esFechaValida(Fecha)) {
                        fecha.setText(AAAA + "-" + MM + "-" + DD);
                        fecha.clearFocus();
                        _pickerActivo = false;
                    } else {
                        Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.errorFechaFutura), Toast.LENGTH_SHORT).show();
                        fecha.clearFocus();
                        _pickerActivo = false;
                        muestraCalendario();
                    }
                }
            }, anio, mes, dia);
            // Without resetting the flag on cancel, no date or time picker could open again.
            datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    fecha.clearFocus();
                    _pickerActivo = false;
                }
            });
            datePickerDialog.show();
        }
    }

    /**
     * Opens a 24-hour clock on the current time. A valid choice is written as HH:mm:00 and both
     * date and time fields lose focus, so the next tap opens a picker again.
     */
    public void muestraTimePicker() {
        Calendar c = Calendar.getInstance();
        int hora = c.get(Calendar.HOUR_OF_DAY);
        int minuto = c.get(Calendar.MINUTE);
        if (_pickerActivo == false) {
            _pickerActivo = true;
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, AlertDialog.THEME_TRADITIONAL, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int horaNueva, int minutosNuevos) {
                    String sHora, sMinutos;
                    String formatoCompleto;
                    sHora = String.valueOf(horaNueva);
                    sMinutos = String.valueOf(minutosNuevos);
                    if (horaNueva < 10) {
                        sHora = "0" + String.valueOf(horaNueva);
                    }
                    if (minutosNuevos < 10) {
                        sMinutos = "0" + String.valueOf(minutosNuevos);
                    }
                    formatoCompleto = sHora + ":" + sMinutos + ":00";
                    if (Validaciones.formatoHoraValida(formatoCompleto)) {
                        PresentarQuejaTaximetroActivity.this.hora.setText(sHora + ":" + sMinutos + ":00");
                        PresentarQuejaTaximetroActivity.this.hora.clearFocus();
                        fecha.clearFocus();
                        _pickerActivo = false;
                    } else {
                        Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.error_hora), Toast.LENGTH_SHORT).show();
                        muestraTimePicker();
                    }
                }
            }, hora, minuto, true);
            timePickerDialog.setTitle(getResources().getString(R.string.horaHechos));
            // Resetting the flag here keeps the time and date fields usable after the dialog is
            // dismissed.
            timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    _pickerActivo = false;
                    PresentarQuejaTaximetroActivity.this.hora.clearFocus();
                    fecha.clearFocus();
                }
            });
            timePickerDialog.show();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.telefonoFijoPQuejaTaxi) {
            if (!hasFocus) {
                EditText edit = (EditText) v;
                if (edit.getText().toString().compareTo("") != 0 && !Validaciones.validaTelefono(edit.getText().toString()) ){
                    Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.errorTelefono), Toast.LENGTH_SHORT).show();
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            telefonoFijoP.requestFocus();
                        }
                    });
                }
            }
        } else if (v.getId() == R.id.celularPQuejaTaxi) {
            if (!hasFocus) {
                EditText edit = (EditText) v;
                if (edit.getText().toString().compareTo("") != 0 && !Validaciones.validaTelefono(edit.getText().toString()) ){
                    Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.errorCelular), Toast.LENGTH_SHORT).show();
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            celularP.requestFocus();
                        }
                    });
                }
            }
        }  else if (v.getId() == R.id.correoElectronicoPQuejaTaxi) {
            if (!hasFocus) {
                EditText edit = (EditText) v;
                if (edit.getText().toString().compareTo("") != 0 && !Validaciones.correoValido(correoElectronicoP.getText().toString()) ){
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.error_correo), Toast.LENGTH_SHORT).show();
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            correoElectronicoP.requestFocus();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fechaQuejaTaxi) {
            muestraCalendario();
        } else if (view.getId() == R.id.horaQuejaTaxi) {
            muestraTimePicker();
        } else if (view.getId() == R.id.enviarQuejaTaxi) {
            validarDatos();
        }
        for(int i = 0; i < evidencias.length; i++) {
            if (view.getId() == evidencias[i].getId()) {
                archivoAgregar = i;
                dialogoSeleccionarArchivo();
            }
        }
    }

    /**
     * Paths are named by slot rather than by count, so with slots 0 and 2 filled the server gets
     * archivo1 and archivo3. The post itself happens only after the user answers the save-data
     * dialog.
     */
    private void validarDatos(){
        //Para la validacion de los datos
        if (estanDatosMinimosRequeridos()) {
            listaArchivos = new ArrayList<NombreValor>();
            if (archivos != null)
                for (int i = 0; i < archivos.length; i++) {
                    if (archivos[i] != null && "".compareTo(archivos[i]) != 0) {
                        String campo;
                        campo = "archivo" + (i + 1);
                        listaArchivos.add(new NombreValor(campo, archivos[i]));
                    }
                }
            alertaEnviar = CONFIRMAR_GUARDAR;
            mensajeConfirmacion(this, "Datos personales", "Desea guardar sus datos personales en el dispositivo para no llenarlos la próxima vez.");
        }
    }

    /**
     * One dialog serves both questions, and what its buttons do depends on alertaEnviar when they
     * are tapped. It cannot be dismissed without a choice. For CONFIRMAR_GUARDAR both buttons lead
     * to a send; for CONFIRMAR_LEER, No does nothing.
     */
    public void mensajeConfirmacion(Activity activity, String titulo, String texto){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titulo);
        builder.setMessage(texto);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (alertaEnviar == CONFIRMAR_LEER) {
                    colocaDatos();
                }
                if (alertaEnviar == CONFIRMAR_GUARDAR) {
                    guardaDatosPersonales();
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (alertaEnviar == CONFIRMAR_GUARDAR) {
                    enviarDatosServidor(datos, listaArchivos);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Importante");
        builder.setMessage(getResources().getString(R.string.seguro));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PresentarQuejaTaximetroActivity.this, MenuQuejasActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * The form fields and the file list are wrapped as two POST requests to the same URL and
     * handed to one WebService run. The reply comes back through exitoWebService or
     * fracasoWebService. solicitudServidor is set first so the success handler knows which request
     * answered. Exceptions from starting the request are only printed.
     */
    private void enviarDatosServidor(ArrayList<NombreValor> datos, ArrayList<NombreValor> listaArchivos) {
        String url = "https://servicio-quejas.example/index.php/WebService/agregarQueja";
        URLConParametros urlConParametros = new URLConParametros(url, datos, "POST");
        URLConParametros urlConParametrosFiles = new URLConParametros(url, listaArchivos, "POST");
        solicitudServidor = ENVIO_INFORMACION;
        try {
            WebService webService = new WebService(this, "Enviando reporte");
            webService.execute(urlConParametros, urlConParametrosFiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void exitoWebService(String resp) {
        if (solicitudServidor == ENVIO_INFORMACION) {
            boolean jsonOK = true;
            JSONObject jsonRootObject;
            String error = "", grabadoOK = "", folio = "";
            String contrasena = "", mensaje = "", fecha = "";
            try {
                jsonRootObject = new JSONObject(resp);
                error = jsonRootObject.getString("error");
                grabadoOK = jsonRootObject.getString("grabadoOK");
                folio = jsonRootObject.getString("folio");
                contrasena = jsonRootObject.getString("contrasena");
                fecha = jsonRootObject.getString("fecha");
                fecha = Utilerias.quitaCerosFecha(fecha);
                //Se recibe aunque no se usa
                String nombre_p = jsonRootObject.getString("nombre_p");
                mensaje = jsonRootObject.getString("texto");
            } catch (JSONException e) {
                jsonOK = false;
            }
            if (!jsonOK) {
                Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.errorRespuestaServidor), Toast.LENGTH_LONG).show();
            } else {
                if (("false").compareTo(grabadoOK) == 0) {
                    //Hubo un problema y no se pudo grabar el reporte
                    if ("".compareTo(error) != 0) {
                        Toast.makeText(getApplication().getBaseContext(), error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //Si se guardó el reporte
                    Context context = this;
                    SharedPreferences sharedPref = context.getSharedPreferences("Folios", Context.MODE_PRIVATE);
                    Preferencias.addFolio(fecha, folio, contrasena, sharedPref);
                    Intent intent = new Intent(this, MenuQuejasActivity.class);
                    intent.putExtra("ARG_MENSAJE_RECIBIDO", mensaje);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    @Override
    public void fracasoWebService(String resp) {
        if (resp == null){
            Toast.makeText(this, "Error al conectar", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, getResources().getString(R.string.errorRespuestaServidor), Toast.LENGTH_SHORT).show();
        }
    }

    //Para ACTIVIDAD DE LA CAMARA Y LA GALERÍA
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent itData) {
        super.onActivityResult(requestCode, resultCode, itData);
        // A cancelled photo or video clears the path that realizarActividad wrote before launching
        // the camera, so the slot is not sent.
        if (resultCode != RESULT_OK && (requestCode == TAKE_PHOTO || requestCode == TAKE_VIDEO)) {
            archivos[archivoAgregar] = null;
        }
        // The recorder returns its path in the "ruta" extra. A non-empty path shows the audio icon
        // and reveals the next slot; each file type below does the same on success.
        if (resultCode == RESULT_OK && requestCode == TAKE_AUDIO) {
            String rutaAudio = itData.getStringExtra("ruta");
            archivos[archivoAgregar] = rutaAudio;
            if (rutaAudio != null && !rutaAudio.equals("")) {
                evidencias[archivoAgregar].setBackgroundColor(Color.WHITE);
                evidencias[archivoAgregar].setBackgroundResource(R.drawable.audio_icon);
                if (archivoAgregar + 1 < evidencias.length) {
                    evidencias[archivoAgregar + 1].setVisibility(View.VISIBLE);
                }
            }
        }
        if (resultCode == RESULT_OK && requestCode == TAKE_VIDEO) {
            // The camera does not return a path; the one recorded before launch is trusted to hold
            // the video.
            String rutaVideo = archivos[archivoAgregar];
            if (rutaVideo != null && !rutaVideo.equals("")) {
                evidencias[archivoAgregar].setBackgroundColor(Color.WHITE);
                evidencias[archivoAgregar].setBackgroundResource(R.drawable.video);
                if (archivoAgregar + 1 < evidencias.length) {
                    evidencias[archivoAgregar + 1].setVisibility(View.VISIBLE);
                }
            }
        }
        if (resultCode == RESULT_OK && requestCode == TAKE_PHOTO) {
            String rutaImagen = archivos[archivoAgregar];
            if (rutaImagen != null && !rutaImagen.equals("")) {
                Bitmap bitmap = BitmapFactory.decodeFile(archivos[archivoAgregar]);
                // The photo is decoded and scaled to a square of the tamanio_img_evidencia
                // dimension. A failed decode still leaves the path stored, so the file is sent
                // without a thumbnail.
                int altura = (int) this.getResources().getDimension(R.dimen.tamanio_img_evidencia), anchura = (int) this.getResources().getDimension(R.dimen.tamanio_img_evidencia);
                bitmap = Utilerias.redimensionarImagenBitmap(bitmap, altura, anchura);
                evidencias[archivoAgregar].setBackgroundColor(Color.WHITE);
                if (bitmap != null) {
                    evidencias[archivoAgregar].setImageBitmap(bitmap);
                }
                if (archivoAgregar + 1 < evidencias.length) {
                    evidencias[archivoAgregar + 1].setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.error_subir_archivo), Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == PICK_FILE_REQUEST && resultCode == Activity.RESULT_OK) {
            if (itData == null) {
                return;
            }
            Uri uri = itData.getData();
            // FileUtils turns the content URI into a file path. Images get a thumbnail, other
            // types accepted by Utilerias.esArchivoValido get the book icon, and anything else
            // clears the slot and shows the extension error.
            String path = FileUtils.getPath(this, uri);
            archivos[archivoAgregar] = FileUtils.getPath(this, uri);
            if (path != null && !path.equals("")) {
                if (Utilerias.esImagen(path)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(archivos[archivoAgregar]);
                    int altura = (int) this.getResources().getDimension(R.dimen.tamanio_img_evidencia), anchura = (int) this.getResources().getDimension(R.dimen.tamanio_img_evidencia);
                    bitmap = Utilerias.redimensionarImagenBitmap(bitmap, altura, anchura);
                    if (bitmap != null) {
                        evidencias[archivoAgregar].setBackgroundColor(Color.WHITE);
                        evidencias[archivoAgregar].setImageBitmap(bitmap);
                        if (archivoAgregar + 1 < evidencias.length) {
                            evidencias[archivoAgregar + 1].setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A picked image that cannot be decoded is dropped from the slot so it is
                        // not sent.
                        archivos[archivoAgregar] = null;
                        Toast.makeText(this, getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                    }
                } else if (Utilerias.esArchivoValido(path)) {
                    Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.book);
                    int altura = (int) this.getResources().getDimension(R.dimen.tamanio_img_evidencia), anchura = (int) this.getResources().getDimension(R.dimen.tamanio_img_evidencia);
                    bitmap = Utilerias.redimensionarImagenBitmap(bitmap, altura, anchura);
                    if (bitmap != null) {
                        evidencias[archivoAgregar].setBackgroundColor(Color.WHITE);
                        evidencias[archivoAgregar].setImageBitmap(bitmap);
                    }
                    if (archivoAgregar + 1 < evidencias.length) {
                        evidencias[archivoAgregar + 1].setVisibility(View.VISIBLE);
                    }
                } else {
                    archivos[archivoAgregar] = null;
                    Toast.makeText(this, getResources().getString(R.string.error_extension), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.error_crear_archivo), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The option order matters: positions 0 to 3 match the opcion branches in realizarActividad
     * (file, photo, video, audio).
     */
    public void dialogoSeleccionarArchivo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence opcionesDialog[] = {"Seleccionar imagen o archivo", "Tomar foto", "Grabar video", "Grabar Audio"};
        builder.setTitle(getResources().getString(R.string.seleccionarOpcion)).setItems(opcionesDialog, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                realizarActividad(which);
            }
        });
        builder.show();
    }

    /**
     * Every option needs gallery and storage permission; photo and video also need the camera, and
     * audio needs recording permission. A missing permission shows a toast and launches nothing.
     */
    private void realizarActividad(int opcion) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Permisos.checaPermisoGaleria(this) && Permisos.checaPermisoAlmacenamientoExterno(this)) {
            if (opcion == 0) {
                try {
                    // Any openable file type may be picked. If no app can handle the request, a
                    // dialog asks the user to install a file explorer.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, PICK_FILE_REQUEST);
                } catch (ActivityNotFoundException ex) {
                    new AccionesDialog().confirmar(this, getString(R.string.app_name), getString(R.string.instalar_explorador_archivos), "Aceptar", null, null, null);
                }
            } else if (opcion == 1){
                if (Permisos.checaPermisoCamara(this)) {
                    // Math.random() * 1000 + 1 lies in [1, 1001), so the cast gives 1 to 1000. The
                    // name is the prefix, then the day, month and year from Validaciones, then
                    // that number.
                    int randomNumber = (int) ((Math.random() * 1000) + 1);
                    String name = "IMG_" + Validaciones.diaActual() + Validaciones.mesActual() + Validaciones.anioActual() + randomNumber + ".jpg";
                    // The path is stored before launch because the camera writes to the
                    // EXTRA_OUTPUT URI and returns no path. The URI comes from FileProvider with
                    // the authority in R.string.fileprovider.
                    archivos[archivoAgregar] = (getExternalFilesDir(null).getAbsolutePath() + "/PresentaReporte/" + name);
                    File mediaStorageDir = new File(getExternalFilesDir(null).getAbsolutePath(), "PresentaReporte");
                    mediaStorageDir.mkdirs();
                    File mediaFile = new File(mediaStorageDir, name);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getBaseContext(), getBaseContext().getString(R.string.fileprovider), mediaFile));
                    startActivityForResult(takePictureIntent, TAKE_PHOTO);
                }
                else {
                    Toast.makeText(this, getResources().getString(R.string.error_permiso_general), Toast.LENGTH_SHORT).show();
                }
            } else if (opcion == 2){
                if (Permisos.checaPermisoCamara(this)) {
                    takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    int randomNumber = (int) ((Math.random() * 1000) + 1);
                    String name = "VID_" + Validaciones.diaActual() + Validaciones.mesActual() + Validaciones.anioActual() + randomNumber + ".mp4";
                    archivos[archivoAgregar] = (getExternalFilesDir(null).getAbsolutePath() + "/PresentaReporte/" + name);
                    File mediaStorageDir = new File(getExternalFilesDir(null).getAbsolutePath(), "PresentaReporte");
                    mediaStorageDir.mkdirs();
                    File mediaFile = new File(mediaStorageDir, name);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getBaseContext(), getBaseContext().getString(R.string.fileprovider), mediaFile));
                    // An EXTRA_VIDEO_QUALITY of 0 asks the camera app for low-quality video, which
                    // keeps the uploaded file small.
                    takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    startActivityForResult(takePictureIntent, TAKE_VIDEO);
                }
                else {
                    Toast.makeText(this, getResources().getString(R.string.error_permiso_general), Toast.LENGTH_SHORT).show();
                }
            } else if (opcion == 3){
                if (Permisos.checaPermisoGrabarAudio(this)) {
                    // Audio is recorded by GrabarActivity, which returns its file path in the
                    // "ruta" extra read in onActivityResult.
                    Intent intentGrabar = new Intent(this, GrabarActivity.class);
                    startActivityForResult(intentGrabar,TAKE_AUDIO);
                }
                else {
                    Toast.makeText(this, getResources().getString(R.string.error_permiso_general), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            Toast.makeText(this, getResources().getString(R.string.error_permiso_general), Toast.LENGTH_SHORT).show();
        }
    }
}
