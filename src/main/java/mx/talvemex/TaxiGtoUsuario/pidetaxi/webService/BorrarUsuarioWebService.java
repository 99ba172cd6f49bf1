/*
 * Builds a POST request holding the app code and the user's email and session, each passed through
 * Utilerias.encriptaString, and runs it in a WebService task with this object as the callback.
 * When the task reports back, exitoWebService reads the JSON reply and passes its "mensaje" to the
 * listener's success or failure method. A connection failure or an unreadable reply sends the
 * listener a localized generic error instead. The listener and context are used in these callbacks
 * without null checks, so both must be set.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Le pide al servidor borrar la cuenta del usuario taxi con sesión
 * y avisa el resultado al listener.
 */
public class BorrarUsuarioWebService implements WebService.WebServiceListener {

    private UsuarioTaxi usuarioTaxi;
    private Context actividad;
    private BorrarUsuarioWebServiceListener borrarUsuarioWebServiceListener;
    private boolean mensajes; // Indica si se muestra la ventana de progreso

    public BorrarUsuarioWebService(UsuarioTaxi usuarioTaxi, Context actividad,
                                   BorrarUsuarioWebServiceListener borrarUsuarioWebServiceListener, boolean mensajes) {
        // A null user becomes an empty UsuarioTaxi, so borrarUsuarioTaxi can call getCorreo and
        // getSesion without a null check.
        this.usuarioTaxi = usuarioTaxi != null ? usuarioTaxi : new UsuarioTaxi();
        this.actividad = actividad;
        this.borrarUsuarioWebServiceListener = borrarUsuarioWebServiceListener;
        this.mensajes = mensajes;
    }

    /**
     * Envía al servidor el correo y la sesión del usuario para que borre su cuenta
     */
    public void borrarUsuarioTaxi() {
        ArrayList<NombreValor> parametros = new ArrayList<NombreValor>();
        parametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_ID_PLACEHOLDER")));
        parametros.add(new NombreValor("correo", Utilerias.encriptaString(usuarioTaxi.getCorreo())));
        parametros.add(new NombreValor("sesion", Utilerias.encriptaString(usuarioTaxi.getSesion())));
        URLConParametros urlConParametros = new URLConParametros("https://api.servidor.example/index.php/WebService/borrarUsuarioTaxi", parametros, "POST");
        try {
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // waiting in the default serial queue. An exception while starting the task is caught
            // here and not reported to the listener.
            new WebService(this, actividad, mensajes).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlConParametros);
        } catch (Exception e) {
        }
    }

    /**
     * El servidor regresa un JSON con "error" y "mensaje"
     */
    @Override
    public void exitoWebService(String resultado) {
        try {
            JSONObject json = new JSONObject(resultado);
            // getBoolean and getString throw JSONException when a key is missing, so a reply
            // without "error" or "mensaje" ends in the generic error branch. For example,
            // {"error":false,"mensaje":"Cuenta borrada"} calls
            // exitoBorrarUsuarioWebService("Cuenta borrada").
            boolean error = json.getBoolean("error");
            String mensaje = json.getString("mensaje");
            if (!error) {
                borrarUsuarioWebServiceListener.exitoBorrarUsuarioWebService(mensaje);
            } else {
                borrarUsuarioWebServiceListener.fracasoBorrarUsuarioWebService(mensaje);
            }
        } catch (JSONException e) {
            borrarUsuarioWebServiceListener.fracasoBorrarUsuarioWebService(actividad.getResources().getText(R.string.error_datos_servidor).toString());
        }
    }

    /**
     * No se pudo conectar con el servidor
     */
    @Override
    public void fracasoWebService(String resultado) {
        // The failure text in resultado is not passed on; the listener gets the same string
        // resource as for an unreadable reply.
        borrarUsuarioWebServiceListener.fracasoBorrarUsuarioWebService(actividad.getResources().getText(R.string.error_datos_servidor).toString());
    }

    /**
     * Each callback from WebService ends in one of these two calls, always with a message for the
     * user.
     */
    public interface BorrarUsuarioWebServiceListener {
        void exitoBorrarUsuarioWebService(String mensaje);
        void fracasoBorrarUsuarioWebService(String mensaje);
    }
}
