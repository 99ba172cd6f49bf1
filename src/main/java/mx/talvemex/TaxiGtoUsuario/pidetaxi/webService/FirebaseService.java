/*
 * Handles Firebase data messages about the user's current taxi trip. A message is acted on only
 * when it has a "motivo" and its "codigoAleatorio" equals the code stored in the "MiViaje"
 * session. The status motives play an alert and show a notification that opens
 * LoginUsuarioTaxiActivity. They also send a local broadcast with action DATOS_RECIBIDOS_FIREBASE,
 * whose ACCION extra is the motive itself. An acceptance fills the session with operator and
 * vehicle data when none is assigned, and chat messages go to ChatWebService. Any exception drops
 * the message without notice.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.content.Intent;
import android.media.MediaPlayer;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.chat.ChatWebService;
import mx.talvemex.TaxiGtoUsuario.mapas.BaseDatos;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.LoginUsuarioTaxiActivity;

import org.json.JSONObject;

/**
 * Esta clase Recibe todos lo mensajes desde firebase
 */
public class FirebaseService extends FirebaseMessagingService {

    /**
     * Data key whose value picks the branch in onMessageReceived.
     */
    public static final String MOTIVO = "motivo";
    /**
     * The motive values below also serve as the ACCION extra in the broadcast, so receivers
     * compare against these same constants.
     */
    public static final String TAXI_EN_CAMINO = "taxi-en-camino";
    public static final String TAXI_CANCELO = "taxi-cancelo";
    public static final String TAXI_ACEPTO = "taxi-acepto";
    public static final String TAXI_LLEGANDO = "taxi-llegando";
    public static final String TAXI_SOLICITANDO = "taxi-solicitando";
    public static final String TAXI_INICIO_VIAJE = "taxi-inicio-viaje";
    public static final String TAXI_TERMINO_VIAJE = "taxi-termino-viaje";
    public static final String CHAT = "chat";
    /**
     * Data keys read only for chat messages.
     */
    public static final String MENSAJE = "mensaje";
    public static final String FECHA = "fecha";
    public static final String MENSAJE_CHAT = "mensaje_chat";

    /**
     * Intent action of every local broadcast sent here; receivers register on it through
     * LocalBroadcastManager.
     */
    public final static String DATOS_RECIBIDOS_FIREBASE = "DATOS_RECIBIDOS_FIREBASE";
    /**
     * Extra key holding the motive that triggered the broadcast.
     */
    public final static String ACCION = "ACCION";

    private static final boolean DEBUG         = false;

    private LocalBroadcastManager broadcaster;

    private BaseDatos dataBase;
    private String nomDB = "administracion";
    private int version = 1;

    NotificationCompat.Builder builder;

    @Override
    public void onCreate() {
        // The broadcaster is obtained once here, and every branch below sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A message without data pairs skips all handling below.
        Map<String, String> params = remoteMessage.getData();

        try {
            String motivo = null;
            String codigoAleatorio = null;

            if (params.size() > 0) {
                JSONObject mensaje = new JSONObject(params);

                if (mensaje.has(MOTIVO)) {
                    motivo = mensaje.getString(MOTIVO);
                    // A message with no code is compared as an empty string against the stored
                    // trip code.
                    codigoAleatorio = "";
                    if (mensaje.has("codigoAleatorio")) {
                        codigoAleatorio = mensaje.getString("codigoAleatorio");
                    }

                    // Filters out messages meant for other trips. With stored code "A1", a message
                    // carrying "A1" is handled, while "B2" or a missing code is ignored.
                    if (Sesion.getCodigoAleatorio(this, "MiViaje").compareTo(codigoAleatorio) == 0) {
                        // A player is created for every matching message. Started players release
                        // themselves on completion; the acceptance and chat branches release
                        // theirs directly without playing.
                        MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.alerta);
                        mp.setOnCompletionListener(MediaPlayer::release);
                        if (TAXI_EN_CAMINO.equals(motivo)) {
                            mp.start();
                            AvisoNotificacion.enviarNotificacion(this, "El vehículo está en camino",
                                    "El vehículo va por usted", LoginUsuarioTaxiActivity.class,
                                    LoginUsuarioTaxiActivity.class, R.drawable.icon_taxi, R.raw.alerta);

                            Intent intent = new Intent(DATOS_RECIBIDOS_FIREBASE);
                            intent.putExtra(ACCION, TAXI_EN_CAMINO);
                            broadcaster.sendBroadcast(intent);
                        } else if (TAXI_ACEPTO.equals(motivo)) {
                            // Solo se toman los datos si aún no hay vehículo asignado en la sesión.
                            if (Vehiculo.esVehiculoVacio(Sesion.vehiculoLogeado(this, "MiViaje"))) {
                                // Only "tio" and "concesion" are checked. If any other key below
                                // is missing, getString throws and the outer catch drops the whole
                                // message, so neither the session nor the broadcast is updated.
                                if (mensaje.has("tio") && mensaje.has("concesion")) {
                                    // Each value is passed through the Utilerias helper matching
                                    // its target type: string, double or int.
                                    String tio = Utilerias.valorStringDesencriptado(mensaje.getString("tio"));
                                    String nombreTaxista = Utilerias.valorStringDesencriptado(mensaje.getString("nombre"));
                                    String apellidoPaternoTaxista = Utilerias.valorStringDesencriptado(mensaje.getString("apellidoPaterno"));
                                    String apellidoMaternoTaxista = Utilerias.valorStringDesencriptado(mensaje.getString("apellidoMaterno"));
                                    String licencia = Utilerias.valorStringDesencriptado(mensaje.getString("licencia"));
                                    String rutaImagenTaxista = Utilerias.valorStringDesencriptado(mensaje.getString("urlImagen"));
                                    double sumaCalificacionesOperador = Utilerias.valorDoubleDesencriptado(mensaje.getString("sumaCalificacionesOperador"));
                                    int viajesCalificadosOperador = Utilerias.valorIntDesencriptado(mensaje.getString("viajesCalificadosOperador"));
                                    String concesion = Utilerias.valorStringDesencriptado(mensaje.getString("concesion"));
                                    String marcaVehiculo = Utilerias.valorStringDesencriptado(mensaje.getString("marca"));
                                    String linea = Utilerias.valorStringDesencriptado(mensaje.getString("linea"));
                                    String serie = Utilerias.valorStringDesencriptado(mensaje.getString("serie"));
                                    String placa = Utilerias.valorStringDesencriptado(mensaje.getString("placa"));
                                    String anio = Utilerias.valorStringDesencriptado(mensaje.getString("anio"));
                                    String tipoTaxi = Utilerias.valorStringDesencriptado(mensaje.getString("tipoTaxi"));
                                    double sumaCalificacionesVehiculo = Utilerias.valorDoubleDesencriptado(mensaje.getString("sumaCalificacionesVehiculo"));
                                    int viajesCalificadosVehiculo = Utilerias.valorIntDesencriptado(mensaje.getString("viajesCalificadosVehiculo"));
                                    String curp = Utilerias.valorStringDesencriptado(mensaje.getString("curp"));
                                    String telefonoOperador = Utilerias.valorStringDesencriptado(mensaje.getString("telefonoOperador"));
                                    String emailOperador = Utilerias.valorStringDesencriptado(mensaje.getString("emailOperador"));
                                    String vigenciaLicencia = Utilerias.valorStringDesencriptado(mensaje.getString("vigenciaLicencia"));
                                    String vigenciaTio = Utilerias.valorStringDesencriptado(mensaje.getString("vigenciaTIO"));
                                    String urlIdentificacionOficial = Utilerias.valorStringDesencriptado(mensaje.getString("urlIdentificacionOficial"));

                                    int idAgrupacion = Utilerias.valorIntDesencriptado(mensaje.getString("idAgrupacion"));
                                    int numeroAsientos = Utilerias.valorIntDesencriptado(mensaje.getString("numeroAsientos"));
                                    String color = Utilerias.valorStringDesencriptado(mensaje.getString("color"));
                                    String urlFotoFrente = Utilerias.valorStringDesencriptado(mensaje.getString("urlFotoFrente"));
                                    String urlFotoLateral = Utilerias.valorStringDesencriptado(mensaje.getString("urlFotoLateral"));
                                    String combustible = Utilerias.valorStringDesencriptado(mensaje.getString("combustible"));
                                    String folioRevistaFisicoMecanica = Utilerias.valorStringDesencriptado(mensaje.getString("folioRevistaFisicoMecanica"));
                                    String vigenciaRevistaFisicoMecanica = Utilerias.valorStringDesencriptado(mensaje.getString("vigenciaRevistaFisicoMecanica"));
                                    String polizaSeguro = Utilerias.valorStringDesencriptado(mensaje.getString("polizaSeguro"));

                                    // The operator's ratings are kept as a sum and a count of
                                    // rated trips, like the vehicle's below.
                                    Operador taxista = new Operador(tio, nombreTaxista, apellidoPaternoTaxista, apellidoMaternoTaxista, licencia, rutaImagenTaxista, "", sumaCalificacionesOperador,
                                            viajesCalificadosOperador, curp, telefonoOperador, emailOperador, vigenciaLicencia, vigenciaTio, urlIdentificacionOficial);


                                    Vehiculo vehiculo = new Vehiculo(concesion, marcaVehiculo, linea, serie, placa, anio, tipoTaxi, sumaCalificacionesVehiculo,
                                            viajesCalificadosVehiculo, idAgrupacion, color, urlFotoFrente, urlFotoLateral, combustible, numeroAsientos,
                                            folioRevistaFisicoMecanica, vigenciaRevistaFisicoMecanica, polizaSeguro);

                                    // Stores the vehicle, the operator and the current trip code
                                    // under "MiViaje", where the screens receiving the broadcast
                                    // can read them.
                                    Sesion.guardaSesion(this, vehiculo, taxista, "MiViaje", codigoAleatorio, "");
                                }

                                // This broadcast goes out even when "tio" or "concesion" was
                                // absent, as long as the session had no vehicle; with a vehicle
                                // already assigned, the branch sends nothing.
                                Intent intent = new Intent(DATOS_RECIBIDOS_FIREBASE);
                                intent.putExtra(ACCION, TAXI_ACEPTO);
                                broadcaster.sendBroadcast(intent);
                            }
                            mp.release();
                        } else if (TAXI_CANCELO.equals(motivo)) {
                            mp.start();
                            // Every status branch follows the same order: alert sound,
                            // notification opening LoginUsuarioTaxiActivity, then the broadcast
                            // with the motive as ACCION.
                            AvisoNotificacion.enviarNotificacion(this, "El operador canceló el servicio",
                                    "El operador cancelo el servicio.", LoginUsuarioTaxiActivity.class,
                                    LoginUsuarioTaxiActivity.class, R.drawable.icon_taxi, R.raw.alerta);

                            Intent intent = new Intent(DATOS_RECIBIDOS_FIREBASE);
                            intent.putExtra(ACCION, TAXI_CANCELO);
                            broadcaster.sendBroadcast(intent);
                        } else if (TAXI_LLEGANDO.equals(motivo)) {
                            mp.start();
                            AvisoNotificacion.enviarNotificacion(this, "El vehículo está llegando",
                                    "El vehículo está a unos metros de llegar", LoginUsuarioTaxiActivity.class,
                                    LoginUsuarioTaxiActivity.class, R.drawable.icon_taxi, R.raw.alerta);

                            Intent intent = new Intent(DATOS_RECIBIDOS_FIREBASE);
                            intent.putExtra(ACCION, TAXI_LLEGANDO);
                            broadcaster.sendBroadcast(intent);
                        } else if (TAXI_INICIO_VIAJE.equals(motivo)) {
                            mp.start();
                            AvisoNotificacion.enviarNotificacion(this, "Se inició el viaje",
                                    "El operador inició el viaje en la aplicación",
                                    LoginUsuarioTaxiActivity.class, LoginUsuarioTaxiActivity.class, R.drawable.icon_taxi, R.raw.alerta);

                            Intent intent = new Intent(DATOS_RECIBIDOS_FIREBASE);
                            intent.putExtra(ACCION, TAXI_INICIO_VIAJE);
                            broadcaster.sendBroadcast(intent);
                        } else if (TAXI_TERMINO_VIAJE.equals(motivo)) {
                            mp.start();
                            AvisoNotificacion.enviarNotificacion(this, "Se finalizó el viaje",
                                    "El operador finalizó el viaje en la aplicación",
                                    LoginUsuarioTaxiActivity.class, LoginUsuarioTaxiActivity.class, R.drawable.icon_taxi, R.raw.alerta);

                            Intent intent = new Intent(DATOS_RECIBIDOS_FIREBASE);
                            intent.putExtra(ACCION, TAXI_TERMINO_VIAJE);
                            broadcaster.sendBroadcast(intent);
                        } else if (CHAT.equals(motivo)) {
                            // Both "fecha" and "mensaje" must be present; a missing key throws and
                            // the chat message is dropped.
                            String fecha = mensaje.getString(FECHA);
                            String mensaje_chat = mensaje.getString(MENSAJE);

                            if (mensaje_chat != null && fecha != null) {
                                // Chat messages get no local broadcast from here; display and
                                // storage are left to ChatWebService.
                                ChatWebService.procesaMensajeChat(this, "Mensaje del operador", mensaje_chat, fecha);
                            }
                            mp.release();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Errors from parsing, missing keys, session access or the player are all ignored
            // here, so a failed message leaves no trace.
            ;
        }
    }
}
