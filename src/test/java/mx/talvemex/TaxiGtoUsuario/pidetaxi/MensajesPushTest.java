package mx.talvemex.TaxiGtoUsuario.pidetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.PruebaBase;
import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.model.Notificacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.DetallesViajeActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.InicioTurnoActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.FirebaseService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;
import mx.talvemex.TaxiGtoUsuario.servidor.ServidorTaxi;

/** Los mensajes push del viaje (la prueba hace la parte de la nube de Firebase). */
public class MensajesPushTest extends PruebaBase {

    // Los datos del conductor en taxi-acepto, cifrados como los manda el servidor (los que no se dan van vacíos)
    private static final String CONDUCTOR = "tio=55001 nombre=Juan apellidoPaterno=Pérez apellidoMaterno=López licencia urlImagen"
            + " sumaCalificacionesOperador viajesCalificadosOperador concesion=10101 marca=Nissan linea=Tsuru serie placa=GUA-101-A anio"
            + " tipoTaxi=ESTANDAR sumaCalificacionesVehiculo viajesCalificadosVehiculo curp telefonoOperador emailOperador vigenciaLicencia"
            + " vigenciaTIO urlIdentificacionOficial idAgrupacion numeroAsientos color urlFotoFrente urlFotoLateral combustible"
            + " folioRevistaFisicoMecanica vigenciaRevistaFisicoMecanica polizaSeguro";

    /**
     * Messages for another trip change nothing. taxi-acepto stores the driver silently. Every
     * later motive adds exactly one notification, in order, and only non-chat motives start the
     * alert sound.
     */
    @Test
    public void cadaMotivoDelViajeAvisaYSuenaYElViajeTermina() throws Exception {
        iniciaSesion();
        List<ShadowMediaPlayer> alertas = new ArrayList<>();
        // Registers the raw alert resource with a 100 ms duration and no preparation delay, so the
        // player the app creates for it can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alerta)),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        // Every player created is kept, so after each message the most recently created one is the
        // one checked.
        ShadowMediaPlayer.setCreateListener((reproductor, sombra) -> alertas.add(sombra));
        // La solicitud del usuario (su código guardado como lo guarda TiposTaxiTableActivity) la toma el taxi 10101
        String codigo = ServidorTaxi.conductorIniciaViaje("10101", CORREO, 21.0286, -101.2591);
        // The service only acts on pushes whose codigoAleatorio matches the code stored under
        // MIVIAJE.
        Sesion.setCodigoAleatorio(app, codigo, Sesion.MIVIAJE);
        FirebaseService nube = Robolectric.buildService(FirebaseService.class).create().get();

        // Mensajes de otro viaje: nada cambia
        nube.onMessageReceived(push("Taxi-20201-9", "taxi-acepto", conductor()));
        nube.onMessageReceived(push("Taxi-20201-9", "taxi-en-camino"));
        assertTrue(Vehiculo.esVehiculoVacio(Sesion.vehiculoLogeado(app, Sesion.MIVIAJE)));
        assertEquals(0, Notificacion.listar(app).length);
        assertTrue(alertas.isEmpty());

        // taxi-acepto: los datos del conductor quedan en la sesión del viaje, sin aviso ni sonido
        nube.onMessageReceived(push(codigo, "taxi-acepto", conductor()));
        assertEquals("GUA-101-A", Sesion.vehiculoLogeado(app, Sesion.MIVIAJE).getPlaca());
        assertEquals("Juan", Sesion.operadorLogeado(app, Sesion.MIVIAJE).getNombre());
        assertEquals(0, Notificacion.listar(app).length);
        // By now a player has been created (get(0) would throw otherwise), but taxi-acepto must
        // not start it.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, alertas.get(0).getState());

        // Con la pantalla del viaje abierta ("Ver taxímetro")
        DetallesViajeActivity viaje = ViajeTest.pantallaDelViaje(app, Robolectric.buildActivity(InicioTurnoActivity.class).setup().get());
        // Waits until the trip screen has loaded, so the later pushes reach it while it is open.
        esperaHasta(() -> "Distancia: 0.50 Km".equals(((TextView) viaje.findViewById(R.id.tvDistanciaDetallesViaje)).getText().toString()));
        ServidorTaxi.mensajeDelConductor(codigo, "Ya casi llego");
        // The chat push carries the server's own timestamp for the pending message; the final
        // check expects the pending chat list to be empty afterwards.
        String fecha = ServidorTaxi.viaje(codigo).getJSONArray("chatPendiente").getJSONObject(0).getString("fecha");
        // Each row holds the motive, the expected notification title, then optional field/value
        // pairs. taxi-termino-viaje must stay last because it ends the trip.
        String[][] casos = {{"taxi-en-camino", "El vehículo está en camino"}, {"taxi-llegando", "El vehículo está llegando"},
                {"chat", "Mensaje del operador", "fecha", fecha, "mensaje", "Ya casi llego"}, {"taxi-inicio-viaje", "Se inició el viaje"},
                {"taxi-cancelo", "El operador canceló el servicio"}, {"taxi-termino-viaje", "Se finalizó el viaje"}};
        for (int i = 0; i < casos.length; i++) {
            // For two-element rows the copied range is empty, so only motivo and codigoAleatorio
            // are sent.
            nube.onMessageReceived(push(codigo, casos[i][0], Arrays.copyOfRange(casos[i], 2, casos[i].length)));
            // The lambda below needs an effectively final copy of the expected count.
            int avisos = i + 1;
            esperaHasta(() -> Notificacion.listar(app).length == avisos);
            assertEquals(casos[i][1], Notificacion.listar(app)[i].getTitulo());
            // El chat suena con su notificación; los demás tocan la alerta
            assertEquals(casos[i][0], !"chat".equals(casos[i][0]), alertas.get(alertas.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        }
        // El mensaje del chat se confirmó al servidor, y el fin del viaje lo pidió la pantalla del viaje (finDeViaje)
        esperaHasta(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Viaje terminado".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(0, ServidorTaxi.viaje(codigo).getJSONArray("chatPendiente").length());
        assertEquals("TERMINADO", ServidorTaxi.viaje(codigo).getString("estado"));
    }

    /** El mensaje de datos que manda la nube: motivo, código del viaje y pares campo, valor */
    private static RemoteMessage push(String codigo, String motivo, String... datos) {
        // Every message carries motivo and codigoAleatorio; the extra pairs are added after them.
        RemoteMessage.Builder mensaje = new RemoteMessage.Builder("app").addData("motivo", motivo).addData("codigoAleatorio", codigo);
        // datos must have an even length; an odd one throws ArrayIndexOutOfBoundsException on
        // datos[i + 1].
        for (int i = 0; i < datos.length; i += 2) {
            mensaje.addData(datos[i], datos[i + 1]);
        }
        return mensaje.build();
    }

    private static String[] conductor() {
        // Fields are separated by single spaces. split("=", 2) keeps any later '=' in the value,
        // and a field without '=' gets an encrypted empty value.
        String[] campos = CONDUCTOR.split(" ");
        // Each field takes two slots: its name, then its encrypted value.
        String[] datos = new String[campos.length * 2];
        for (int i = 0; i < campos.length; i++) {
            String[] campo = campos[i].split("=", 2);
            datos[2 * i] = campo[0];
            datos[2 * i + 1] = Utilerias.encriptaString(campo.length > 1 ? campo[1] : "");
        }
        return datos;
    }
}
