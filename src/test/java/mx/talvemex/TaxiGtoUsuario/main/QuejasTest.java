/*
 * Drives the complaint screens end to end on Robolectric against the test server: it signs in,
 * opens the complaints menu, finds a taxi by concession number, by QR or from a saved trip, fills
 * and sends the form with its evidence, records a voice note and looks a report up again. The
 * private helpers chain one screen into the next, each returning the activity that the previous
 * click started. State shared between steps lives in the app's SharedPreferences (saved personal
 * data, folios and passwords), in the shadow LocationManager and in the server's stored
 * complaints. GPS fixes must be simulated before the app can look a taxi up.
 */
package mx.talvemex.TaxiGtoUsuario.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import mx.talvemex.TaxiGtoUsuario.PruebaBase;
import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.lectorQR.BarcodeCaptureActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.PideTaxiMainActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.PresentarQuejaActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.PresentarQuejaEscribeActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.PresentarQuejaTaximetroActivity;
import mx.talvemex.TaxiGtoUsuario.servidor.ServidorTaxi;

/** Quejas (por número o por QR), su formulario y evidencias, notas de voz y consulta de reportes, con el servidor de prueba. */
public class QuejasTest extends PruebaBase {

    /**
     * Expected "¿Dónde?" text once the form's address lookup joins the two address lines that the
     * fake geocoder returns; it is also typed directly when no lookup is wanted.
     */
    private static final String LUGAR = "Calle Juárez 10, Guanajuato";

    /** Inicia sesión y va del menú lateral al menú principal y a "Quejas" */
    private MenuQuejasActivity menuQuejas() throws Exception {
        // Signs in through the shared base class; each following click must open exactly the
        // expected screen class.
        Activity origen = iniciaSesion();
        origen.findViewById(R.id.tv_menu_principal_drawer).performClick();
        PideTaxiMainActivity menu = siguientePantalla(origen, PideTaxiMainActivity.class);
        menu.findViewById(R.id.buttonQuejas).performClick();
        return siguientePantalla(menu, MenuQuejasActivity.class);
    }

    /** El GPS del teléfono da una ubicación en Guanajuato */
    private void ubicacion() {
        // Default fix used by most tests; only unaSolaBusqueda needs a second, slightly different
        // latitude.
        ubicacion(21.02);
    }

    private void ubicacion(double latitud) {
        // Stamping the fix with the current time makes it a fresh reading; longitude is fixed, so
        // only latitude varies between calls.
        Location lugar = new Location(LocationManager.GPS_PROVIDER);
        lugar.setLatitude(latitud);
        lugar.setLongitude(-101.255);
        lugar.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(lugar);
        // Idling the main looper delivers the simulated fix to every registered listener before
        // the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Espera la lista de tipos de queja del vehículo encontrado, elige uno y da el formulario */
    private static PresentarQuejaTaximetroActivity eligeTipo(Activity pantalla, String mensaje, String tipo) {
        // The list of types appears only after the asynchronous server lookup answers, so the
        // helper waits for the container rather than checking it at once.
        esperaHasta(() -> pantalla.findViewById(R.id.llTiposQueja) != null);
        assertEquals(mensaje, texto(pantalla, R.id.tvMensajeServidorTipoQueja));
        LinearLayout tipos = pantalla.findViewById(R.id.llTiposQueja);
        // Clicks every child whose label equals the requested type; if none matches, no click
        // happens and no form is started.
        for (int i = 0; i < tipos.getChildCount(); i++) {
            if (tipo.equals(((TextView) tipos.getChildAt(i)).getText().toString())) {
                tipos.getChildAt(i).performClick();
            }
        }
        return siguientePantalla(pantalla, PresentarQuejaTaximetroActivity.class);
    }

    /**
     * Assumes the id exists on this screen and is a TextView; a missing view gives a
     * NullPointerException and a different widget a ClassCastException.
     */
    private static String texto(Activity pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    /**
     * Types the concession and presses send; any validation or server result shows up as a toast
     * or as the types list.
     */
    private static void enviaConcesion(PresentarQuejaEscribeActivity escribe, String concesion) {
        escribe(escribe, R.id.etNumeroEconomico, concesion);
        escribe.findViewById(R.id.buttonEnviarNumeroEconomico).performClick();
    }

    /** Menú de quejas → "Presentar reporte" → concesión 10101 → "Cobro indebido" */
    private PresentarQuejaTaximetroActivity formulario() throws Exception {
        // The GPS fix is simulated only after the write screen is open and before sending, because
        // without a location the app refuses to search and asks the user to wait.
        MenuQuejasActivity menu = menuQuejas();
        menu.findViewById(R.id.buttonPresentarReporte).performClick();
        PresentarQuejaEscribeActivity escribe = siguientePantalla(menu, PresentarQuejaEscribeActivity.class);
        ubicacion();
        enviaConcesion(escribe, "10101");
        return eligeTipo(escribe, "Taxi 10101", "Cobro indebido");
    }

    private static void envia(PresentarQuejaTaximetroActivity forma, String error) {
        // Presses send on a form that should fail validation and checks that the newest toast is
        // the expected message.
        forma.findViewById(R.id.enviarQuejaTaxi).performClick();
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    /** Escribe "¿Cómo?", envía (guardando o no los datos personales) y da el menú con el acuse */
    private static MenuQuejasActivity quejaEnviada(PresentarQuejaTaximetroActivity forma, int guardarDatos) {
        // guardarDatos is a DialogInterface button constant: BUTTON_POSITIVE stores the personal
        // data (HayDatos becomes "SI") and BUTTON_NEGATIVE skips saving.
        escribe(forma, R.id.comoQuejaTaxi, "Me cobró 200 pesos por un viaje corto");
        forma.findViewById(R.id.enviarQuejaTaxi).performClick();
        // After send the app asks whether to keep the personal data; that choice finishes the form
        // and returns to the complaints menu.
        ShadowAlertDialog.getLatestAlertDialog().getButton(guardarDatos).performClick();
        return siguientePantalla(forma, MenuQuejasActivity.class);
    }

    @Test
    public void quejaPorElNumeroDelTaxi() throws Exception {
        MenuQuejasActivity menu = menuQuejas();
        // A fresh session holds no trip, so "report last trip" only shows a dialog.
        menu.findViewById(R.id.buttonReportarUltimoViaje).performClick();
        assertEquals("No hay un viaje registrado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        menu.findViewById(R.id.buttonPresentarReporte).performClick();
        PresentarQuejaEscribeActivity escribe = siguientePantalla(menu, PresentarQuejaEscribeActivity.class);
        enviaConcesion(escribe, "10101");
        // Sending before any GPS fix gives a toast and no search.
        assertEquals("Espere a que sea detectada su ubicación", ShadowToast.getTextOfLatestToast());
        ubicacion();
        enviaConcesion(escribe, "99999");
        // The unknown concession is checked on the server, so the test polls until the toast
        // arrives.
        esperaHasta(() -> "No se encontró un taxi con esa concesión".equals(ShadowToast.getTextOfLatestToast()));

        // Surrounding spaces are tolerated: the form later shows the trimmed "10101".
        enviaConcesion(escribe, " 10101 ");
        PresentarQuejaTaximetroActivity forma = eligeTipo(escribe, "Taxi 10101", "Queja del servicio");
        assertEquals("10101", texto(forma, R.id.numeroConcesionQuejaTaxi));
        assertEquals("GUA-101-A", texto(forma, R.id.placasQuejaTaxi));
        assertEquals("55001", texto(forma, R.id.tioQuejaTaxi));
        assertEquals("Queja del servicio", texto(forma, R.id.tipoQuejaQuejaTaxi));
    }

    @Test
    public void laPantallaOcultaDejaDePedirLaUbicacionAunqueEsteApagada() throws Exception {
        MenuQuejasActivity menu = menuQuejas();
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Snapshot of listeners registered before the write screen opens, so only that screen's
        // own listeners are compared.
        HashSet<LocationListener> antes = new HashSet<>(gps.getLocationUpdateListeners());
        menu.findViewById(R.id.buttonPresentarReporte).performClick();
        // The screen is built from the intent the menu started and taken through create, start and
        // resume.
        ActivityController<PresentarQuejaEscribeActivity> escribe = Robolectric.buildActivity(PresentarQuejaEscribeActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        // Resuming the screen adds exactly two location listeners.
        assertEquals(antes.size() + 2, gps.getLocationUpdateListeners().size());
        // El usuario apaga la ubicación del teléfono y deja la pantalla
        gps.setLocationEnabled(false);
        // Pausing must remove both listeners even though location is now disabled; the set then
        // equals the snapshot again.
        escribe.pause();
        assertEquals(antes, new HashSet<>(gps.getLocationUpdateListeners()));
    }

    @Test
    public void quejaPorElCodigoQrDelTaxi() throws Exception {
        MenuQuejasActivity menu = menuQuejas();
        menu.findViewById(R.id.btnPresentarReporteQR).performClick();
        PresentarQuejaActivity queja = siguientePantalla(menu, PresentarQuejaActivity.class);
        ubicacion();
        queja.findViewById(R.id.btnEscaner).performClick();
        // The scanner is started for a result, so its intent is kept to pair the reply with the
        // request.
        Intent pedido = shadowOf(queja).getNextStartedActivityForResult().intent;

        // La cámara ve el QR pegado en el taxi 20202
        BarcodeCaptureActivity lector = leeQr(pedido, "https://taxi.guanajuato.gob.mx/consulta_concesion.php?k=V20202NC1");
        // The scanner finishes as soon as it reads a code.
        assertTrue(lector.isFinishing());
        // Feeding the scanner's result code and data back into the complaint screen starts the
        // lookup of taxi 20202.
        shadowOf(queja).receiveResult(pedido, shadowOf(lector).getResultCode(), shadowOf(lector).getResultIntent());

        PresentarQuejaTaximetroActivity forma = eligeTipo(queja, "Taxi 20202", "Felicitación");
        assertEquals("20202", texto(forma, R.id.numeroConcesionQuejaTaxi));
        assertEquals("GUA-202-B", texto(forma, R.id.placasQuejaTaxi));
        assertEquals("55005", texto(forma, R.id.tioQuejaTaxi));
    }

    @Test
    public void conUnViajeGuardadoSuTaxiSeBuscaUnaSolaVez() throws Exception {
        MenuQuejasActivity menu = menuQuejas();
        // Stores a trip whose vehicle has only concession 10101 set; every other field is null or
        // zero.
        Sesion.guardaSesion(app, new Vehiculo("10101", null, null, null, null, null, null, 0, 0, 0, null, null, null, null, 0, null, null, null),
                null, Sesion.MIVIAJE, "", "");
        menu.findViewById(R.id.buttonPresentarReporte).performClick();
        // The write entry point and the QR entry point are each checked to search for the saved
        // trip's taxi once.
        unaSolaBusqueda(siguientePantalla(menu, PresentarQuejaEscribeActivity.class), R.id.fragmentPrincipalQuejaEscribe);
        menu.findViewById(R.id.btnPresentarReporteQR).performClick();
        unaSolaBusqueda(siguientePantalla(menu, PresentarQuejaActivity.class), R.id.fragmentPrincipalQueja);
    }

    /** Con la ubicación se busca el taxi del viaje guardado; la del GPS unos pasos y segundos después ya no cambia la lista de tipos */
    private void unaSolaBusqueda(AppCompatActivity queja, int contenedor) {
        // The first fix starts the lookup of the saved trip's taxi without typing a concession.
        ubicacion();
        esperaHasta(() -> queja.findViewById(R.id.llTiposQueja) != null);
        // Holds the fragment shown with the types so it can be compared by identity at the end.
        Fragment tipos = queja.getSupportFragmentManager().findFragmentById(contenedor);
        // Six seconds of main-looper time pass before the second fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Moving 0.001 degrees of latitude is roughly 111 metres.
        ubicacion(21.021);
        // Waits until the AsyncTask pool has no running task, so any second search would already
        // have finished.
        esperaHasta(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // Delivers any posted results of such a search to the UI before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The same fragment instance means the list of types was not replaced by a new search.
        assertSame(tipos, queja.getSupportFragmentManager().findFragmentById(contenedor));
    }

    /** Toca la evidencia, elige la opción del diálogo y da lo que la app le pidió al sistema */
    private static Intent evidencia(PresentarQuejaTaximetroActivity forma, int id, int opcion) {
        // In these tests option 0 opens the file chooser (ACTION_GET_CONTENT), 1 the camera with
        // an output Uri and 3 the voice recorder.
        forma.findViewById(id).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(opcion);
        return shadowOf(forma).getNextStartedActivityForResult().intent;
    }

    private static void acepta(AlertDialog dialogo) {
        // Pressing the positive button then idling lets the date or time listener run before the
        // caller reads the field.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seLlenaYSeEnviaLaQuejaConSusEvidencias() throws Exception {
        // El servicio de direcciones del teléfono: la ubicación de los hechos está en LUGAR, en dos líneas
        Address direccion = new Address(Locale.getDefault());
        direccion.setAddressLine(0, "Calle Juárez 10,");
        direccion.setAddressLine(1, "Guanajuato");
        GeocoderDePrueba.lugares = Collections.singletonList(direccion);
        PresentarQuejaTaximetroActivity forma = formulario();
        // Name, phone and email come prefilled from the signed-in user.
        assertEquals("Ana", texto(forma, R.id.nombrePQuejaTaxi));
        assertEquals(TELEFONO, texto(forma, R.id.celularPQuejaTaxi));
        assertEquals(CORREO, texto(forma, R.id.correoElectronicoPQuejaTaxi));

        // Fecha (una futura no se acepta y el calendario se vuelve a abrir) y hora de los hechos
        Calendar dia = Calendar.getInstance();
        forma.findViewById(R.id.fechaQuejaTaxi).performClick();
        DatePickerDialog calendario = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, so this picks 15 January of next year, which the form rejects.
        calendario.updateDate(dia.get(Calendar.YEAR) + 1, 0, 15);
        acepta(calendario);
        assertEquals("La fecha no puede ser posterior a hoy", ShadowToast.getTextOfLatestToast());
        // A rejected date reopens the calendar as a new dialog, which the next lines use.
        assertNotSame(calendario, ShadowDialog.getLatestDialog());
        // Three days before today is accepted.
        dia.add(Calendar.DAY_OF_MONTH, -3);
        calendario = (DatePickerDialog) ShadowDialog.getLatestDialog();
        calendario.updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        acepta(calendario);
        // "%tF" formats as year-month-day with zero padding; Locale.US keeps the digits ASCII,
        // matching what the form and the server store.
        String fecha = String.format(Locale.US, "%tF", dia);
        assertEquals(fecha, texto(forma, R.id.fechaQuejaTaxi));
        forma.findViewById(R.id.horaQuejaTaxi).performClick();
        TimePickerDialog reloj = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 9 h 5 min is shown zero-padded with seconds as "09:05:00".
        reloj.updateTime(9, 5);
        acepta(reloj);
        assertEquals("09:05:00", texto(forma, R.id.horaQuejaTaxi));

        // Una foto: la cámara la escribe donde la app le pidió
        Intent camara = evidencia(forma, R.id.evidencia1QuejaTaxi, 1);
        Uri foto = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stands in for the camera: the bytes are written to the file the app named, assumed to be
        // under PresentaReporte in the external files dir with the Uri's last path segment as
        // name.
        try (OutputStream salida = new FileOutputStream(new File(forma.getExternalFilesDir(null), "PresentaReporte/" + foto.getLastPathSegment()))) {
            salida.write("foto JPEG".getBytes());
        }
        // The camera returns an empty intent because the photo is already at the output Uri.
        shadowOf(forma).receiveResult(camara, Activity.RESULT_OK, new Intent());
        // Each accepted evidence reveals the next evidence slot.
        assertEquals(View.VISIBLE, forma.findViewById(R.id.evidencia2QuejaTaxi).getVisibility());
        // Un archivo elegido en el explorador
        Intent selector = evidencia(forma, R.id.evidencia2QuejaTaxi, 0);
        // The chooser is a generic get-content request; the result then carries the chosen file's
        // Uri.
        assertEquals(Intent.ACTION_GET_CONTENT, selector.getAction());
        File boleta = new File(app.getCacheDir(), "boleta.pdf");
        try (OutputStream salida = new FileOutputStream(boleta)) {
            salida.write("%PDF-1.4".getBytes());
        }
        shadowOf(forma).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(boleta)));
        assertEquals(View.VISIBLE, forma.findViewById(R.id.evidencia3QuejaTaxi).getVisibility());
        // Una foto más, pero el usuario cancela la cámara: no se agrega nada
        shadowOf(forma).receiveResult(evidencia(forma, R.id.evidencia3QuejaTaxi, 1), Activity.RESULT_CANCELED, null);
        // Un archivo de tipo no permitido se rechaza y no se envía
        Intent otro = evidencia(forma, R.id.evidencia3QuejaTaxi, 0);
        File tarifas = new File(app.getCacheDir(), "tarifas.exe");
        tarifas.createNewFile();
        // An .exe is refused with a toast and the fourth slot stays hidden.
        shadowOf(forma).receiveResult(otro, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tarifas)));
        assertEquals("Tipo de archivo no permitido", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, forma.findViewById(R.id.evidencia4QuejaTaxi).getVisibility());

        // Errores: sin nombre, teléfono de 3 dígitos, sin "¿Dónde?" (aún no hay ubicación)
        escribe(forma, R.id.nombrePQuejaTaxi, " ");
        envia(forma, "Escribe tu nombre");
        escribe(forma, R.id.nombrePQuejaTaxi, "Ana");
        // Three digits fail the 10-digit rule for the landline.
        escribe(forma, R.id.telefonoFijoPQuejaTaxi, "123");
        envia(forma, "El teléfono debe tener 10 dígitos");
        escribe(forma, R.id.telefonoFijoPQuejaTaxi, "4737654321");
        escribe(forma, R.id.correoElectronicoPQuejaTaxi, "ana@mi-correo.com.mx");
        // This form has had no fix yet, so "¿Dónde?" is still empty and sending stops there.
        envia(forma, "Escribe dónde ocurrieron los hechos");

        // El GPS da la ubicación y el geocoder su dirección; se guardan los datos personales
        ubicacion();
        // The fix plus the fake geocoder fill "¿Dónde?"; trim allows for surrounding whitespace.
        assertEquals(LUGAR, texto(forma, R.id.dondeQuejaTaxi).trim());
        MenuQuejasActivity menu = quejaEnviada(forma, DialogInterface.BUTTON_POSITIVE);
        assertEquals("SI", app.getSharedPreferences("Datos", Context.MODE_PRIVATE).getString("HayDatos", ""));
        // Each sent complaint's folio is stored under the Folios preferences; folio0 is the first
        // one.
        String folio = app.getSharedPreferences("Folios", Context.MODE_PRIVATE).getString("folio0", "");
        AlertDialog acuse = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reporte recibido", shadowOf(acuse).getTitle().toString());
        assertTrue(shadowOf(acuse).getMessage().toString().contains(folio));
        // Reads the complaint as the test server stored it, to check what was actually sent.
        JSONObject queja = ServidorTaxi.queja(folio);
        assertEquals("4737654321", queja.getString("telefono"));
        assertEquals("ana@mi-correo.com.mx", queja.getString("email"));
        assertEquals("10101", queja.getString("numeroEconomico"));
        assertEquals("Cobro indebido", queja.getString("tipoQueja"));
        assertEquals(fecha, queja.getString("fecha"));
        assertEquals("09:05:00", queja.getString("hora"));
        assertEquals(LUGAR, queja.getString("lugar"));
        // Only the photo and the PDF were sent; the cancelled photo and the rejected .exe were
        // not, and the PDF is second, after the photo.
        assertEquals(2, queja.getJSONArray("archivos").length());
        assertEquals("boleta.pdf", queja.getJSONArray("archivos").getJSONObject(1).getString("nombre"));
    }

    @Test
    public void grabaUnaNotaDeVozYRegresaSuRutaAlFormulario() throws Exception {
        PresentarQuejaTaximetroActivity forma = formulario();
        Intent pedido = evidencia(forma, R.id.evidencia1QuejaTaxi, 3);
        // The recorder is built from the intent the form started.
        GrabarActivity grabar = Robolectric.buildActivity(GrabarActivity.class, pedido).setup().get();
        grabar.findViewById(R.id.cancelar).performClick();
        shadowOf(forma).receiveResult(pedido, shadowOf(grabar).getResultCode(), shadowOf(grabar).getResultIntent());
        // Cancelling records nothing, so no new evidence slot appears.
        assertFalse(forma.findViewById(R.id.evidencia2QuejaTaxi).getVisibility() == View.VISIBLE);

        // Regresar mientras graba: al cerrarse la pantalla suelta el micrófono
        ActivityController<GrabarActivity> grabando = Robolectric.buildActivity(GrabarActivity.class, evidencia(forma, R.id.evidencia1QuejaTaxi, 3)).setup();
        grabando.get().findViewById(R.id.play).performClick();
        // The recorder is read by reflection so its state can be checked after the screen is gone.
        MediaRecorder microfono = ReflectionHelpers.getField(grabando.get(), "recorder");
        // Back is sent as a key-down followed by a key-up while recording.
        grabando.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        grabando.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(grabando.get().isFinishing());
        // Running the rest of the lifecycle through destroy is what must release the recorder.
        grabando.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microfono).getState());

        // El micrófono graba y la nota dura un segundo al reproducirla
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        pedido = evidencia(forma, R.id.evidencia1QuejaTaxi, 3);
        grabar = Robolectric.buildActivity(GrabarActivity.class, pedido).setup().get();
        grabar.findViewById(R.id.play).performClick();
        assertEquals("Grabando", texto(grabar, R.id.estado));
        grabar.findViewById(R.id.stop).performClick();
        assertEquals("Listo para reproducir", texto(grabar, R.id.estado));
        grabar.findViewById(R.id.reproducir).performClick();
        assertEquals("Reproduciendo", texto(grabar, R.id.estado));
        // Accepting is disabled while the note plays.
        assertFalse(grabar.findViewById(R.id.ok).isEnabled());
        // Two seconds exceed the one-second note, so completion fires and the state becomes
        // "Listo".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Listo", texto(grabar, R.id.estado));
        grabar.findViewById(R.id.ok).performClick();
        String ruta = shadowOf(grabar).getResultIntent().getStringExtra("ruta");
        // The recorder stores the note under PresentaTuDenuncia in the external files dir and
        // returns its path in the "ruta" extra.
        assertTrue(ruta.startsWith(grabar.getExternalFilesDir(null) + "/PresentaTuDenuncia/"));
        shadowOf(forma).receiveResult(pedido, shadowOf(grabar).getResultCode(), shadowOf(grabar).getResultIntent());
        // A returned path counts as evidence and reveals the second slot.
        assertEquals(View.VISIBLE, forma.findViewById(R.id.evidencia2QuejaTaxi).getVisibility());
    }

    /** Menú de quejas → "Consultar reporte" → la opción del diálogo */
    private static void consultar(MenuQuejasActivity menu, int opcion) {
        // Option 0 of the dialog opens the folio-and-password form and option 1 the list of saved
        // folios.
        menu.findViewById(R.id.buttonConsultarReporte).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, opcion, opcion);
    }

    private static void consulta(ConsultaDenunciaFormaActivity forma, String folio, String contrasena) {
        // Empty strings are typed too, so both validation toasts can be reached.
        escribe(forma, R.id.editTextFolio, folio);
        escribe(forma, R.id.editTextPass, contrasena);
        forma.findViewById(R.id.botonConsultar).performClick();
    }

    private static void esLaConsulta(DenunciaActivity denuncia, String folio) {
        // Expected view for a newly filed "Cobro indebido" complaint on the test server, whose
        // status starts at "01. Procesando queja".
        assertEquals("Consulta de reporte", texto(denuncia, R.id.tituloAcuse));
        assertEquals("Folio: " + folio, texto(denuncia, R.id.folio_acuse));
        assertEquals("Estatus: 01. Procesando queja", texto(denuncia, R.id.contrasena));
        assertEquals("Cobro indebido", texto(denuncia, R.id.texto).trim());
    }

    @Test
    public void consultaUnReportePorFolioYContrasenaYDesdeLosFoliosGuardados() throws Exception {
        PresentarQuejaTaximetroActivity queja = formulario();
        // The location is typed by hand, so this test needs no geocoder answer.
        escribe(queja, R.id.dondeQuejaTaxi, LUGAR);
        // BUTTON_NEGATIVE sends without saving the personal data; the folio and its password are
        // still stored.
        MenuQuejasActivity menu = quejaEnviada(queja, DialogInterface.BUTTON_NEGATIVE);
        String folio = app.getSharedPreferences("Folios", Context.MODE_PRIVATE).getString("folio0", "");
        String contrasena = app.getSharedPreferences("Folios", Context.MODE_PRIVATE).getString("contrasena0", "");

        consultar(menu, 1);
        ConsultaDenunciaActivity folios = siguientePantalla(menu, ConsultaDenunciaActivity.class);
        ListView lista = folios.findViewById(R.id.listView);
        // The ListView builds its rows only after measure and layout; without them getChildAt(0)
        // returns null.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 1920);
        assertEquals("Folio: " + folio, ((TextView) lista.getChildAt(0).findViewById(R.id.textViewFolio)).getText().toString());
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        DenunciaActivity denuncia = siguientePantalla(folios, DenunciaActivity.class);
        esLaConsulta(denuncia, folio);

        // Atrás dos veces: a la lista de folios y al menú; ahora por folio y contraseña
        folios = siguientePantalla(atras(denuncia), ConsultaDenunciaActivity.class);
        menu = siguientePantalla(atras(folios), MenuQuejasActivity.class);
        consultar(menu, 0);
        ConsultaDenunciaFormaActivity forma = siguientePantalla(menu, ConsultaDenunciaFormaActivity.class);
        // With both fields empty the folio is checked first.
        consulta(forma, "", "");
        assertEquals("Escribe el folio", ShadowToast.getTextOfLatestToast());
        consulta(forma, folio, "");
        assertEquals("Escribe la contraseña", ShadowToast.getTextOfLatestToast());
        consulta(forma, folio, "000000");
        // A wrong password is checked by the server, so the test polls for its toast.
        esperaHasta(() -> "El folio o la contraseña no son correctos".equals(ShadowToast.getTextOfLatestToast()));
        consulta(forma, folio, contrasena);
        esLaConsulta(siguientePantalla(forma, DenunciaActivity.class), folio);
    }

    private static Activity atras(Activity pantalla) {
        // Dispatches only a key-down of Back and returns the same screen, so the call can be
        // passed straight to siguientePantalla.
        pantalla.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return pantalla;
    }
}
