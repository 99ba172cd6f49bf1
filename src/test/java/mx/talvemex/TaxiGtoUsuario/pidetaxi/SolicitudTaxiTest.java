/*
 * Robolectric tests drive the taxi request flow against the ServidorTaxi test server. They cover
 * choosing a taxi type, waiting for a driver, the map that follows the accepted taxi, cancellation
 * by either side, chat with the driver and reopening an accepted trip. Simulated time moves only
 * by idling the main looper, mostly in 5-second steps through avanza, while polling helpers
 * inherited from PruebaBase wait for views, dialogs or server state. The servicio field carries
 * the current PideTaxiService between helpers: mapa destroys the previous one before building the
 * next, and tests destroy it themselves to act as Android. Trip state is checked both in Sesion
 * under "MiViaje" and on the server by trip code.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.PruebaBase;
import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.chat.MessageListActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.DetallesViajeActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.LoginUsuarioTaxiActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.MapaPideTaxi2Activity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.MostrarRutaActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.SeleccionaOrigenActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.TiposTaxiTableActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.service.PideTaxiService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.FirebaseService;
import mx.talvemex.TaxiGtoUsuario.servidor.ServidorTaxi;

/** Pedir un taxi de un tipo, seguirlo, cancelarlo, hablar con el conductor y volver al viaje. */
public class SolicitudTaxiTest extends PruebaBase {

    // Recogida a ~2.8 km del taxi ESTANDAR libre más cercano (10102): llega en unas seis consultas
    private static final Ubicacion ORIGEN = new Ubicacion(20.9950, -101.2700, "Paseo de la Presa 120", "México", "Guanajuato", "Guanajuato", "Presa");
    private static final Ubicacion DESTINO = new Ubicacion(21.0170, -101.2560, "Jardín Unión", "México", "Guanajuato", "Guanajuato", "Centro");

    /**
     * Controller of the PideTaxiService bound to the most recent map screen; it is null until mapa
     * first runs and is replaced by each later call to it.
     */
    private ServiceController<PideTaxiService> servicio;

    @Before
    public void preparaSonido() {
        // Robolectric's ShadowMediaPlayer needs media info registered for every data source it is
        // handed, so the alert sound resource gets a 100 ms duration and no preparation delay
        // before any test plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alerta),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @Test
    public void pideTaxiDeUnTipo() throws Exception {
        ActivityController<TiposTaxiTableActivity> pantalla = tiposTaxi();
        TiposTaxiTableActivity tipos = pantalla.get();

        pide(tipos, "ACCESIBLE");
        esperaHasta(() -> mensaje().startsWith("Por el momento no hay taxis ACCESIBLE libres"));

        pide(tipos, "ESTANDAR");
        Dialog espera = esperaRespuesta();
        String codigo = Sesion.getCodigoAleatorio(app, "MiViaje");
        assertEquals("INVITACION", estado(codigo));
        // Cancelling the progress dialog is the user giving up the wait; the trip must become
        // CANCELADO on the server while the types screen stays open for another request.
        espera.cancel();
        esperaHasta(() -> "Se canceló la solicitud del taxi".equals(mensaje()));
        assertEquals("CANCELADO", estado(codigo));
        assertFalse(tipos.isFinishing());

        MapaPideTaxi2Activity mapa = acepta(pantalla);
        // The code is read from the session again after the accepted request instead of reusing
        // the value of the cancelled invitation.
        codigo = Sesion.getCodigoAleatorio(app, "MiViaje");
        assertEquals("EN_CAMINO", estado(codigo));
        // The taxi with concession 10102 is the nearest free ESTANDAR taxi to ORIGEN, so it is the
        // one expected to accept.
        assertEquals("10102", ServidorTaxi.viaje(codigo).getString("concesion"));
        assertEquals("María Hernández Ruiz", texto(mapa, R.id.tvNombreChofer));
        assertTrue(texto(mapa, R.id.tvConcesionChofer).endsWith("10102"));
        assertTrue(texto(mapa, R.id.tvPlacasChofer).endsWith("GUA-102-A"));
    }

    @Test
    public void conUnConductorEnLaSesionNoSePideYSePuedeRegresar() throws Exception {
        TiposTaxiTableActivity tipos = tiposTaxi().get();
        Operador conductor = new Operador();
        conductor.setTio("TIO-10102");
        // Only the operator is set: no vehicle, an empty trip code and an empty trip state.
        Sesion.guardaSesion(app, null, conductor, Sesion.MIVIAJE, "", "");
        pide(tipos, "ESTANDAR");
        tipos.onBackPressed();
        assertEquals(MostrarRutaActivity.class.getName(), shadowOf(tipos).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tipos.isFinishing());
    }

    @Test
    public void sigueAlTaxiHastaQueArrancaElTaximetro() throws Exception {
        MapaPideTaxi2Activity mapa = taxiAceptado();
        GoogleMap mapaGoogle = mapaDe(mapa);
        // La primera posición traza la ruta del taxi a la recogida y arranca la cuenta regresiva
        esperaHasta(() -> !mapaGoogle.getPolylines().isEmpty() && texto(mapa, R.id.tvTiempoLlegada).startsWith("Llega en: "));
        // The last polyline drawn is the taxi's route; its final point must be the pickup within
        // 1e-4 degrees.
        List<LatLng> ruta = mapaGoogle.getPolylines().get(mapaGoogle.getPolylines().size() - 1).getPoints();
        assertEquals(ORIGEN.getLatitud(), ruta.get(ruta.size() - 1).latitude, 1e-4);
        assertEquals(ORIGEN.getLongitud(), ruta.get(ruta.size() - 1).longitude, 1e-4);
        String cuenta = texto(mapa, R.id.tvTiempoLlegada);
        // Las siguientes mueven el marcador del taxi hacia la recogida, sin dejar reproductores de sonido abiertos
        List<ShadowMediaPlayer> sonidos = new ArrayList<>();
        // Every MediaPlayer created from here on adds its shadow to the list; each must reach END,
        // the state a released player is in.
        ShadowMediaPlayer.setCreateListener((reproductor, sombra) -> sonidos.add(sombra));
        // Two consecutive new positions of the 10102 marker; the later one must lie nearer to
        // ORIGEN, and the countdown text must have changed meanwhile.
        LatLng antes = posicionTaxi(mapaGoogle);
        LatLng despues = posicionTaxi(mapaGoogle);
        assertTrue(distancia(despues, ORIGEN) < distancia(antes, ORIGEN));
        assertNotEquals(cuenta, texto(mapa, R.id.tvTiempoLlegada));
        assertFalse(sonidos.isEmpty());
        for (ShadowMediaPlayer sonido : sonidos) assertEquals(ShadowMediaPlayer.State.END, sonido.getState());

        // A data message with motivo taxi-llegando and the current trip code is handed straight to
        // a new FirebaseService, the way a push message would arrive.
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(new RemoteMessage.Builder("usuario")
                .addData("motivo", "taxi-llegando").addData("codigoAleatorio", Sesion.getCodigoAleatorio(app, "MiViaje")).build());
        esperaHasta(() -> "El taxi está cerca".equals(ShadowToast.getTextOfLatestToast()));

        // Al arrancar el taxímetro se abre el detalle del viaje, y ninguna otra pantalla
        List<Intent> abiertas = new ArrayList<>();
        // Each round advances one query and drains every started activity, so any extra screen
        // opened along the way is caught; exactly one, DetallesViajeActivity with from=MiViaje, is
        // expected.
        esperaHasta(() -> {
            avanza();
            for (Intent abierta; (abierta = shadowOf(mapa).getNextStartedActivity()) != null; ) abiertas.add(abierta);
            return !abiertas.isEmpty();
        });
        assertEquals(1, abiertas.size());
        assertEquals(DetallesViajeActivity.class.getName(), abiertas.get(0).getComponent().getClassName());
        assertEquals("MiViaje", abiertas.get(0).getStringExtra("from"));
        assertEquals("SE_INICIO_VIAJE", Sesion.getViajeIniciado(app, "MiViaje"));
        assertEquals("EN_VIAJE", estado(Sesion.getCodigoAleatorio(app, "MiViaje")));
        assertTrue(mapa.isFinishing());
        // Android destruye el servicio del mapa cerrado; un cambio de red ya no vuelve a consultar al taxi
        servicio.destroy();
        // After the broadcast, ten rounds of 5 s of looper time, each with 100 ms of real time for
        // work off the main thread, give a stray query room to run and open a screen.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 10; i++) {
            avanza();
            Thread.sleep(100);
        }
        assertNull(shadowOf(mapa).getNextStartedActivity());
    }

    @Test
    public void cancelaElTaxiAceptadoOLoCancelaElConductor() throws Exception {
        MapaPideTaxi2Activity mapa = taxiAceptado();
        String codigo = Sesion.getCodigoAleatorio(app, "MiViaje");
        // Como el usuario, ve primero la ruta del taxi en el mapa
        GoogleMap mapaGoogle = mapaDe(mapa);
        esperaHasta(() -> !mapaGoogle.getPolylines().isEmpty());
        // Regresar pide el motivo; "No" deja el taxi en camino
        mapa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog motivos = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"El taxi tarda demasiado", "Cambié de planes", "Pedí el taxi por error"}, shadowOf(motivos).getItems());
        motivos.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("EN_CAMINO", estado(codigo));
        // El botón de la tarjeta: se elige un motivo y se cancela
        mapa.findViewById(R.id.btnCancelarTaxi).performClick();
        motivos = ShadowAlertDialog.getLatestAlertDialog();
        // Item index 1 is the second reason, which the server must store as motivoCancelacion.
        shadowOf(motivos).clickOnItem(1);
        motivos.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperaHasta(() -> "Ha cancelado el viaje".equals(mensaje()));
        assertEquals("CANCELADO", estado(codigo));
        assertEquals("Cambié de planes", ServidorTaxi.viaje(codigo).getString("motivoCancelacion"));
        assertSinViaje();
        // Accepting the message dialog must open TiposTaxiTableActivity, whose controller serves
        // for the next request.
        ActivityController<TiposTaxiTableActivity> tipos = aceptaDialogo(mapa);

        // Se pide otro y ahora lo cancela el conductor
        mapa = acepta(tipos);
        // The app learns of this cancellation only through its periodic query, so each poll
        // advances one 5 s step.
        ServidorTaxi.conductorCancela(Sesion.getCodigoAleatorio(app, "MiViaje"));
        esperaHasta(() -> {
            avanza();
            return "Se canceló el viaje por parte del conductor".equals(mensaje());
        });
        assertSinViaje();
        aceptaDialogo(mapa);
    }

    @Test
    public void hablaConElConductor() throws Exception {
        MapaPideTaxi2Activity mapa = taxiAceptado();
        String codigo = Sesion.getCodigoAleatorio(app, "MiViaje");
        mapa.findViewById(R.id.btnChatChofer).performClick();
        MessageListActivity chat = siguientePantalla(mapa, MessageListActivity.class);
        escribe(chat, R.id.etMensaje, "Estoy en la esquina");
        chat.findViewById(R.id.btnEnviarMensaje).performClick();
        esperaHasta(() -> mensajesDelChat(chat).contains("Estoy en la esquina"));
        // The first chat entry on the server is the user's, marked USUARIO.
        assertEquals("USUARIO", ServidorTaxi.viaje(codigo).getJSONArray("chat").getJSONObject(0).getString("enviadoPor"));

        ServidorTaxi.mensajeDelConductor(codigo, "Voy en camino");
        esperaHasta(() -> {
            avanza();
            // An empty chatPendiente on the server means the driver's message was collected by the
            // app.
            return mensajesDelChat(chat).contains("Voy en camino") && viaje(codigo).optJSONArray("chatPendiente").length() == 0;
        });
        // Two extra queries after delivery must neither show the message a second time nor post a
        // second notification for it.
        avanza();
        avanza();
        assertEquals(1, Collections.frequency(mensajesDelChat(chat), "Voy en camino"));
        int avisos = 0;
        // Counts posted notifications whose EXTRA_TEXT equals the driver's message.
        for (Notification aviso : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("Voy en camino".equals(String.valueOf(aviso.extras.getCharSequence(Notification.EXTRA_TEXT)))) avisos++;
        }
        assertEquals(1, avisos);
        // Regresar vuelve al mapa que ya está abierto, sin abrir otro encima
        chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Intent vuelta = shadowOf(chat).getNextStartedActivity();
        assertEquals(MapaPideTaxi2Activity.class.getName(), vuelta.getComponent().getClassName());
        // Both flags must be set so the open map is brought forward and reused; the mask lets
        // other flags be present too.
        int mismoMapa = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(mismoMapa, vuelta.getFlags() & mismoMapa);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void vuelveAlTaxiAceptadoAlEntrarDeNuevo() throws Exception {
        taxiAceptado();
        LoginUsuarioTaxiActivity login = Robolectric.buildActivity(LoginUsuarioTaxiActivity.class).setup().get();
        SeleccionaOrigenActivity origen = siguientePantalla(login, SeleccionaOrigenActivity.class);
        MapaPideTaxi2Activity mapa = mapa(origen);
        assertEquals("María Hernández Ruiz", texto(mapa, R.id.tvNombreChofer));
        GoogleMap mapaGoogle = mapaDe(mapa);
        esperaHasta(() -> !mapaGoogle.getPolylines().isEmpty() && texto(mapa, R.id.tvTiempoLlegada).startsWith("Llega en: "));
    }

    // Pasos comunes

    /** Sesión iniciada, ruta calculada en MostrarRutaActivity y su "Siguiente": la pantalla de los tipos de taxi */
    private ActivityController<TiposTaxiTableActivity> tiposTaxi() throws Exception {
        // ORIGEN and DESTINO go to MostrarRutaActivity as extras, and the test waits for
        // btnSiguiente to become VISIBLE before clicking it.
        iniciaSesion();
        MostrarRutaActivity ruta = Robolectric.buildActivity(MostrarRutaActivity.class, new Intent(app, MostrarRutaActivity.class)
                .putExtra("UBICACION_ORIGEN", ORIGEN).putExtra("UBICACION_DESTINO", DESTINO)).setup().get();
        View siguiente = ruta.findViewById(R.id.btnSiguiente);
        esperaHasta(() -> siguiente.getVisibility() == View.VISIBLE);
        siguiente.performClick();
        return abre(ruta, TiposTaxiTableActivity.class);
    }

    /**
     * Opens the types screen and has the nearest ESTANDAR driver accept, returning the map screen.
     */
    private MapaPideTaxi2Activity taxiAceptado() throws Exception {
        return acepta(tiposTaxi());
    }

    /** Pide un ESTANDAR; la espera repite la solicitud, el conductor más cercano acepta y el sistema cierra la pantalla */
    private MapaPideTaxi2Activity acepta(ActivityController<TiposTaxiTableActivity> tipos) {
        pide(tipos.get(), "ESTANDAR");
        esperaRespuesta();
        // Idles the main looper for 40 seconds divided by DIVISOR_TIEMPO_ACEPTAR_VIAJE, an integer
        // division, the simulated wait during which requests repeat until one is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40 / TiposTaxiTableActivity.DIVISOR_TIEMPO_ACEPTAR_VIAJE));
        MapaPideTaxi2Activity mapa = mapa(tipos.get());
        // The types screen must finish itself once the map opens; its controller then runs pause,
        // stop and destroy as the system would.
        assertTrue(tipos.get().isFinishing());
        tipos.pause().stop().destroy();
        return mapa;
    }

    /**
     * Waits until the list holds a card whose tvTipoTaxi reads exactly tipo, then clicks that
     * card's btnPedirTaxi; the one-element array lets the lambda hand the button out, and with
     * duplicate types the last card wins.
     */
    private void pide(TiposTaxiTableActivity tipos, String tipo) {
        ViewGroup tarjetas = tipos.findViewById(R.id.rvTipoTaxi);
        View[] boton = new View[1];
        esperaHasta(() -> {
            for (int i = 0; i < tarjetas.getChildCount(); i++) {
                View tarjeta = tarjetas.getChildAt(i);
                if (tipo.equals(((TextView) tarjeta.findViewById(R.id.tvTipoTaxi)).getText().toString())) {
                    boton[0] = tarjeta.findViewById(R.id.btnPedirTaxi);
                }
            }
            return boton[0] != null;
        });
        boton[0].performClick();
    }

    /**
     * Waits for the newest dialog to be a showing ProgressDialog with the driver-wait message; the
     * cast to AlertDialog holds because ProgressDialog extends it.
     */
    private static Dialog esperaRespuesta() {
        esperaHasta(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()
                && "Esperando respuesta de algún conductor.".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * La parte del sistema al enlazar PideTaxiService (BIND_AUTO_CREATE): el binder del servicio queda registrado antes
     * del bindService de MapaPideTaxi2Activity; luego el servicio se crea y recibe en onBind el Intent de ese enlace, con
     * su PendingIntent. Cada mapa tiene un servicio nuevo: el anterior quedó sin clientes y se destruye.
     */
    private MapaPideTaxi2Activity mapa(Activity desde) {
        if (servicio != null) servicio.destroy();
        servicio = Robolectric.buildService(PideTaxiService.class);
        // A throwaway onBind with an empty Intent supplies the binder that Robolectric returns to
        // the map's bindService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PideTaxiService.class), servicio.get().onBind(new Intent()));
        MapaPideTaxi2Activity mapa = siguientePantalla(desde, MapaPideTaxi2Activity.class);
        Intent enlace = null;
        // Of the recorded service intents, the last one for PideTaxiService is taken as the map's
        // bind request.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (PideTaxiService.class.getName().equals(intent.getComponent().getClassName())) enlace = intent;
        }
        // Como Android: onCreate y onBind seguidos, sin que el hilo principal atienda antes la respuesta de su consulta
        servicio.get().onCreate();
        servicio.get().onBind(enlace);
        return mapa;
    }

    /**
     * Clicks the positive button of the latest alert dialog and returns the controller of the
     * TiposTaxiTableActivity that must then open.
     */
    private ActivityController<TiposTaxiTableActivity> aceptaDialogo(Activity actividad) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return abre(actividad, TiposTaxiTableActivity.class);
    }

    /** Como siguientePantalla, pero da el controlador de la pantalla, para que el sistema la pueda detener */
    private static <T extends Activity> ActivityController<T> abre(Activity desde, Class<T> clase) {
        // Drains started activities until one for clase appears, dropping the rest; setup() then
        // runs create, start, resume and visible.
        Intent[] intent = new Intent[1];
        esperaHasta(() -> {
            Intent abierta = shadowOf(desde).getNextStartedActivity();
            if (abierta != null && clase.getName().equals(abierta.getComponent().getClassName())) intent[0] = abierta;
            return intent[0] != null;
        });
        return Robolectric.buildActivity(clase, intent[0]).setup();
    }

    /** Una consulta más de la posición del taxi (el servicio consulta cada actualizacionSegundosWeb = 5 s) */
    private static void avanza() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Espera la siguiente posición del marcador del taxi */
    private static LatLng posicionTaxi(GoogleMap mapa) {
        LatLng[] posicion = new LatLng[1];
        // The baseline is the marker's current position, or null when the taxi has no marker yet,
        // so the first reported position also counts as new.
        LatLng anterior = marcadorTaxi(mapa) == null ? null : marcadorTaxi(mapa).getPosition();
        esperaHasta(() -> {
            avanza();
            Marker taxi = marcadorTaxi(mapa);
            posicion[0] = taxi == null ? null : taxi.getPosition();
            return posicion[0] != null && !posicion[0].equals(anterior);
        });
        return posicion[0];
    }

    private static Marker marcadorTaxi(GoogleMap mapa) {
        for (Marker marcador : mapa.getMarkers()) {
            // The taxi marker is identified by its title, the concession 10102.
            if ("10102".equals(marcador.getTitle())) return marcador;
        }
        return null;
    }

    private static GoogleMap mapaDe(AppCompatActivity actividad) {
        // The map is nested: the activity's route fragment holds the SupportMapFragment, and
        // getMapAsync delivers the map to a callback that is polled for.
        Fragment ruta = actividad.getSupportFragmentManager().findFragmentById(R.id.fragmentMostrarRutaPideTaxi2);
        GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) ruta.getChildFragmentManager().findFragmentById(R.id.mapFragmentMostrarRuta)).getMapAsync(m -> mapa[0] = m);
        esperaHasta(() -> mapa[0] != null);
        return mapa[0];
    }

    private static List<String> mensajesDelChat(MessageListActivity chat) {
        ViewGroup lista = chat.findViewById(R.id.rvMensajes);
        List<String> textos = new ArrayList<>();
        // Only rows currently laid out as children are read, so the list holds what is displayed
        // rather than every message.
        for (int i = 0; i < lista.getChildCount(); i++) {
            textos.add(((TextView) lista.getChildAt(i).findViewById(R.id.tvTextoMensaje)).getText().toString());
        }
        return textos;
    }

    private static double distancia(LatLng punto, Ubicacion ubicacion) {
        // Plain distance in degrees, not meters, used only to compare which of two points is
        // nearer; a point 0.01 north and 0.01 east of the pickup gives about 0.0141.
        return Math.hypot(punto.latitude - ubicacion.getLatitud(), punto.longitude - ubicacion.getLongitud());
    }

    private void assertSinViaje() {
        // No trip left: an empty vehicle for MiViaje and an empty trip code.
        assertTrue(Vehiculo.esVehiculoVacio(Sesion.vehiculoLogeado(app, "MiViaje")));
        assertEquals("", Sesion.getCodigoAleatorio(app, "MiViaje"));
    }

    private static String mensaje() {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the empty string when there is no dialog, it is hidden or it has no message, so
        // callers compare text without null checks.
        return dialogo == null || !dialogo.isShowing() || shadowOf(dialogo).getMessage() == null ? "" : shadowOf(dialogo).getMessage().toString();
    }

    private static String texto(Activity actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    private static JSONObject viaje(String codigo) {
        // Checked exceptions from the server lookup are rethrown unchecked so the helper can be
        // called inside polling lambdas.
        try {
            return ServidorTaxi.viaje(codigo);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String estado(String codigo) {
        // optString yields the empty string when the trip has no estado.
        return viaje(codigo).optString("estado");
    }
}
