/*
 * Robolectric tests run a trip already under way against the ServidorTaxi test server. They check
 * the live distance, time and fare, the end summary, the rating sent or kept pending, the alert,
 * and that queries stop once the trip screen's service is gone. entraAlViaje creates the trip on
 * the server and stores it in Sesion. pantallaDelViaje then takes Android's place, binding
 * DetallesViajeService to the DetallesViajeActivity that the login screen opens. Simulated time
 * moves by idling the main looper, in 500 ms steps inside conReloj, and the static servicio field
 * keeps the last service so a test can destroy it.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import mx.talvemex.TaxiGtoUsuario.PruebaBase;
import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Calificaciones;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.EnviaAlertaWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.EnviaCalificacionesWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.DetallesViajeActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.LoginUsuarioTaxiActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.RatingFragmentIconos;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.service.DetallesViajeService;
import mx.talvemex.TaxiGtoUsuario.servidor.ServidorTaxi;

/** El viaje en curso contra el servidor de prueba: el recorrido, su fin y la calificación, y la alerta. */
public class ViajeTest extends PruebaBase {

    /**
     * Trip code returned by the server in entraAlViaje, read by the assertions of the same test.
     */
    private String codigo;

    /** El DetallesViajeService que Android creó para la última pantalla del viaje */
    static ServiceController<DetallesViajeService> servicio;

    @Test
    public void recorridoHastaElDestinoYCalificacionEnviada() throws Exception {
        DetallesViajeActivity viaje = entraAlViaje(false);
        GoogleMap mapa = mapa(viaje);
        LatLng inicio = null;
        for (String[] paso : new String[][]{{"0.50", "00:01:00", "38.00"}, {"1.00", "00:02:00", "38.00"}, {"1.50", "00:03:00", "44.00"}}) {
            conReloj(() -> texto(viaje, R.id.tvDistanciaDetallesViaje).equals("Distancia: " + paso[0] + " Km"));
            assertEquals("Tiempo: " + paso[1], texto(viaje, R.id.tvTiempoDetallesViaje));
            assertEquals("Tarifa: $" + paso[2] + " Mxn", texto(viaje, R.id.tvTarifaDetallesViaje));
            JSONArray ruta = ServidorTaxi.viaje(codigo).getJSONArray("ruta");
            LatLng taxi = mapa.getMarkers().get(0).getPosition();
            assertEquals(ruta.getJSONObject(ruta.length() - 1).getDouble("lat"), taxi.latitude, 1e-9);
            // In the first round inicio is null, so only the later rounds prove the marker moved.
            assertNotEquals(inicio, taxi);
            inicio = taxi;
        }
        // En el destino: el resumen, el viaje en la historia y la calificación
        AlertDialog resumen = resumen();
        String mensaje = shadowOf(resumen).getMessage().toString();
        assertTrue(mensaje, mensaje.contains("Distancia: 2.10 Km") && mensaje.contains("Tarifa: $49.00 Mxn"));
        assertEquals(codigo, DBHelper.getInstance(app).readViajeFromDB(false).get(0).getCodigoAleatorio());
        resumen.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        califica(viaje);
        // Once sent, one rating is listed by readCalificacionesFromDB(false) and none by
        // readCalificacionesFromDB(true); the server holds the three stars as 3.0 in
        // calificacionTratoOperador next to 4.6 in calificacionOperador.
        esperaHasta(() -> DBHelper.getInstance(app).readCalificacionesFromDB(false).size() == 1);
        assertTrue(DBHelper.getInstance(app).readCalificacionesFromDB(true).isEmpty());
        JSONObject enviada = ServidorTaxi.cuenta(CORREO).getJSONArray("calificaciones").getJSONObject(0);
        assertEquals("3.0", enviada.getString("calificacionTratoOperador"));
        assertEquals("4.6", enviada.getString("calificacionOperador"));
        assertEquals("", Sesion.getCodigoAleatorio(app, Sesion.MIVIAJE));
        assertEquals(LoginUsuarioTaxiActivity.class.getName(), shadowOf(viaje).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void calificacionSinServidorSeEnviaAlIniciarSesion() throws Exception {
        DetallesViajeActivity viaje = entraAlViaje(true);
        resumen().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServidorTaxi.detener();
        califica(viaje);
        esperaHasta(() -> DBHelper.getInstance(app).readCalificacionesFromDB(true).size() == 1);
        assertEquals("", Sesion.getCodigoAleatorio(app, Sesion.MIVIAJE));
        ServidorTaxi.iniciar();
        iniciaSesion();
        esperaHasta(() -> DBHelper.getInstance(app).readCalificacionesFromDB(true).isEmpty());
        assertEquals(1, ServidorTaxi.cuenta(CORREO).getJSONArray("calificaciones").length());
    }

    /** La pantalla gira mientras se envía la calificación sin servidor: la app no se cierra y la calificación queda pendiente */
    @Test
    public void calificacionSinServidorAunqueGireLaPantalla() throws Exception {
        DetallesViajeActivity viaje = entraAlViaje(true);
        resumen().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServidorTaxi.detener();
        califica(viaje);
        // The ActivityController is read from ShadowActivity's controller field by reflection,
        // since the test only holds the activity.
        ReflectionHelpers.<ActivityController<?>>getField(shadowOf(viaje), "controller").recreate(); // antes de la respuesta
        esperaHasta(() -> DBHelper.getInstance(app).readCalificacionesFromDB(true).size() == 1);
    }

    @Test
    public void lasCalificacionesPendientesSeEnvianTodasAunConEscuchador() throws Exception {
        ServidorTaxi.cuentaRegistrada(CORREO, CONTRASENA, TELEFONO);
        for (String fecha : new String[]{"2024-05-01 10:00:00", "2024-05-02 10:00:00"}) {
            DBHelper.getInstance(app).addOrUpdateCalificacionesToDB(new Calificaciones("10101", "55001", fecha, CORREO,
                    4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, ""), 0);
        }
        new EnviaCalificacionesWebService(app, new EnviaCalificacionesWebService.EnviaCalificacionesWebServiceListener() {
            public void exitoEnviaCalificacionesWebService(String respuesta) {}
            public void fracasoEnviaCalificacionesWebService(String error) {}
        }).enviaCalificacionesPendientes();
        esperaHasta(() -> DBHelper.getInstance(app).readCalificacionesFromDB(true).isEmpty());
        assertEquals(2, ServidorTaxi.cuenta(CORREO).getJSONArray("calificaciones").length());
    }

    @Test
    public void alertaDesdeElViaje() throws Exception {
        // The alert button must lead to the sent-alert message and to an alert on the trip
        // carrying the user's email.
        DetallesViajeActivity viaje = entraAlViaje(false);
        viaje.findViewById(R.id.btnAlertaDetallesViaje).performClick();
        esperaHasta(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && viaje.getString(R.string.detalles_viaje_alerta_enviada).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(CORREO, ServidorTaxi.viaje(codigo).getJSONArray("alertas").getJSONObject(0).getString("correo"));
        // Sin servidor el viaje sabe que la alerta no se envió, aunque no se muestre el progreso
        ServidorTaxi.detener();
        // A new EnviaAlertaWebService given the trip activity twice and false must still end in
        // the server error dialog.
        new EnviaAlertaWebService(viaje, viaje, false).enviaDatosAlertaWebService();
        dialogo(viaje.getString(R.string.errorRespuestaServidor));
    }

    @Test
    public void alSalirDelViajeUnCambioDeRedYaNoLoConsulta() throws Exception {
        DetallesViajeActivity viaje = entraAlViaje(false);
        conReloj(() -> texto(viaje, R.id.tvDistanciaDetallesViaje).equals("Distancia: 0.50 Km"));
        int consultas = ServidorTaxi.viaje(codigo).getJSONArray("ruta").length();
        // La pantalla se cierra y Android destruye el servicio; luego cambia la red
        servicio.destroy();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(100);
        }
        assertEquals(consultas, ServidorTaxi.viaje(codigo).getJSONArray("ruta").length());
    }

    /**
     * El conductor del taxi 10101 arranca el taxímetro rumbo a un destino a 2.1 km (o ya llegó) y la app
     * guardó el viaje como lo hace tras leer el QR; al entrar de nuevo se abre la pantalla del viaje
     */
    private DetallesViajeActivity entraAlViaje(boolean yaTermino) throws Exception {
        iniciaSesion();
        codigo = ServidorTaxi.conductorIniciaViaje("10101", CORREO, 21.0186 + 0.0189, -101.2591);
        // With yaTermino the server also ends the trip, so the app finds it already finished.
        if (yaTermino) {
            ServidorTaxi.conductorTerminaViaje(codigo);
        }
        Vehiculo vehiculo = new Vehiculo();
        vehiculo.setConcesion("10101");
        Operador operador = new Operador();
        operador.setTio("55001");
        // The session holds vehicle 10101, operator 55001, the trip code and SE_INICIO_VIAJE, so
        // the login screen opens the trip screen.
        Sesion.guardaSesion(app, vehiculo, operador, Sesion.MIVIAJE, codigo, Sesion.SE_INICIO_VIAJE);
        return pantallaDelViaje(app, Robolectric.buildActivity(LoginUsuarioTaxiActivity.class).setup().get());
    }

    private AlertDialog resumen() {
        // Polls with the clock running until the latest alert dialog is titled Viaje terminado.
        conReloj(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Viaje terminado".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Tres estrellas al trato del operador y se envía */
    private void califica(DetallesViajeActivity viaje) {
        // The rating fragment is added later, so the test waits for its tag before using it.
        esperaHasta(() -> viaje.getSupportFragmentManager().findFragmentByTag("RatingFragmentIconos") != null);
        RatingFragmentIconos calificacion = (RatingFragmentIconos) viaje.getSupportFragmentManager().findFragmentByTag("RatingFragmentIconos");
        // btnTrato selects the treatment rating before the bar is set to 3 and buttonEnviar is
        // clicked.
        calificacion.getView().findViewById(R.id.btnTrato).performClick();
        ((RatingBar) calificacion.getView().findViewById(R.id.ratingBarCalificacion)).setRating(3);
        calificacion.getView().findViewById(R.id.buttonEnviar).performClick();
    }

    private static String texto(Activity actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    private static GoogleMap mapa(DetallesViajeActivity viaje) {
        GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) viaje.getSupportFragmentManager().findFragmentById(R.id.mapDetallesViaje)).getMapAsync(m -> mapa[0] = m);
        esperaHasta(() -> mapa[0] != null);
        return mapa[0];
    }

    /** Como esperaHasta, pero el reloj avanza (las consultas del viaje se repiten cada actualizacionSegundosWeb) */
    static void conReloj(BooleanSupplier condicion) {
        esperaHasta(() -> {
            // Each poll idles 500 ms of looper time before checking the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condicion.getAsBoolean();
        });
    }

    /**
     * Arranca la pantalla del viaje que abrió la actividad; Android le liga DetallesViajeService con el
     * Intent que ella manda (la parte del sistema)
     */
    static DetallesViajeActivity pantallaDelViaje(Application app, Activity origen) {
        // The service is created first, and its binder, from an onBind with an empty Intent, is
        // registered so the activity's bindService finds it.
        servicio = Robolectric.buildService(DetallesViajeService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DetallesViajeService.class), servicio.get().onBind(new Intent()));
        Intent[] abierto = new Intent[1];
        esperaHasta(() -> {
            // Drains every activity started by origen, keeping the last DetallesViajeActivity
            // intent.
            for (Intent i; (i = shadowOf(origen).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && DetallesViajeActivity.class.getName().equals(i.getComponent().getClassName())) {
                    abierto[0] = i;
                }
            }
            return abierto[0] != null;
        });
        // Only create() runs before the bind, so the activity's bind request is recorded while
        // start and resume still wait.
        ActivityController<DetallesViajeActivity> pantalla = Robolectric.buildActivity(DetallesViajeActivity.class, abierto[0]).create();
        Intent ligado = shadowOf(app).getNextStartedService();
        // Skips recorded service intents for other classes until the DetallesViajeService one.
        while (!DetallesViajeService.class.getName().equals(ligado.getComponent().getClassName())) {
            ligado = shadowOf(app).getNextStartedService();
        }
        // The service receives the activity's own bind intent, and only then does the activity
        // continue through start, postCreate, resume and visible.
        servicio.get().onBind(ligado);
        return pantalla.start().postCreate(null).resume().visible().get();
    }
}
