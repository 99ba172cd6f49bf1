/*
 * Sends the user's email, session and token, the vehicle's concession, the operator's tio, a
 * random code and the cancel reason to the cancel endpoint as encrypted POST parameters. The
 * request runs in a WebService task on the thread pool, with this object as the callback. The
 * reply is sorted into three outcomes for the listener: success with the server's message, failure
 * with the constant SALIR when the server marks the session as no longer valid, or failure with a
 * message. A connection failure reports REINTENTAR. The listener therefore has to compare the
 * failure string with both constants before treating it as text to show.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Le pide al servidor cancelar el taxi que ya va en camino por el usuario, con el motivo elegido.
 */
public class CancelarTaxiEnCaminoWebService implements WebService.WebServiceListener {
    /**
     * These are sentinel values passed to fracasoCancelarTaxiEnCaminoWebServiceListener in place
     * of a message. Listeners tell them apart from server text by comparing with equals against
     * these constants.
     */
    public static final String REINTENTAR = "REINTENTAR";
    public static final String SALIR = "SALIR";

    private UsuarioTaxi usuarioTaxi;
    private Operador operador;
    private Vehiculo vehiculo;
    private String codigoAleatorio;
    private String motivoCancelacion;
    private CancelarTaxiEnCaminoWebServiceListener cancelarTaxiEnCaminoWebServiceListener;
    private Context actividad;
    private String mensaje; // Mensaje de la ventana de progreso

    public CancelarTaxiEnCaminoWebService(UsuarioTaxi usuarioTaxi, Operador operador, Vehiculo vehiculo,
                                          String codigoAleatorio, String motivoCancelacion,
                                          CancelarTaxiEnCaminoWebServiceListener cancelarTaxiEnCaminoWebServiceListener,
                                          Context actividad, String mensaje) {
        // Null models become empty objects, so cancelarTaxiWebService can call their getters
        // without null checks. A null code or reason is sent as an empty string.
        this.usuarioTaxi = usuarioTaxi != null ? usuarioTaxi : new UsuarioTaxi();
        this.operador = operador != null ? operador : new Operador();
        this.vehiculo = vehiculo != null ? vehiculo : new Vehiculo();
        this.codigoAleatorio = codigoAleatorio != null ? codigoAleatorio : "";
        this.motivoCancelacion = motivoCancelacion != null ? motivoCancelacion : "";
        this.cancelarTaxiEnCaminoWebServiceListener = cancelarTaxiEnCaminoWebServiceListener;
        this.actividad = actividad;
        this.mensaje = mensaje;
    }

    public void cancelarTaxiWebService() {
        ArrayList<NombreValor> parametros = new ArrayList<>();
        parametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("YOUR_APP_KEY")));
        parametros.add(new NombreValor("correo", Utilerias.encriptaString(usuarioTaxi.getCorreo())));
        parametros.add(new NombreValor("sesion", Utilerias.encriptaString(usuarioTaxi.getSesion())));
        parametros.add(new NombreValor("token", Utilerias.encriptaString(usuarioTaxi.getToken())));
        parametros.add(new NombreValor("concesion", Utilerias.encriptaString(vehiculo.getConcesion())));
        parametros.add(new NombreValor("tio", Utilerias.encriptaString(operador.getTio())));
        parametros.add(new NombreValor("codigoAleatorio", Utilerias.encriptaString(codigoAleatorio)));
        parametros.add(new NombreValor("motivoCancelacion", Utilerias.encriptaString(motivoCancelacion)));
        URLConParametros urlConParametros = new URLConParametros("https://taxi.example/index.php/WebService/cancelarTaxiEnCamino", parametros, "POST");
        try {
            // The thread pool executor keeps this request from queuing behind other AsyncTasks. An
            // exception while starting the task is caught and not reported to the listener.
            new WebService(this, actividad, mensaje).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlConParametros);
        } catch (Exception e) {
        }
    }

    /**
     * El servidor regresa un JSON con "error" y "mensaje"; con error, "salir" indica que la sesión
     * ya no es válida.
     */
    @Override
    public void exitoWebService(String datosRecibidos) {
        try {
            JSONObject json = new JSONObject(datosRecibidos);
            boolean error = json.getBoolean("error");
            // "mensaje" is read before "salir" is checked. A reply with error true and salir true
            // but no "mensaje" therefore ends in the JSONException branch, not in SALIR.
            String mensajeRecibido = json.getString("mensaje");
            if (!error) {
                cancelarTaxiEnCaminoWebServiceListener.exitoCancelarTaxiEnCaminoWebServiceListener(mensajeRecibido);
            } else if (json.optBoolean("salir", false)) {
                cancelarTaxiEnCaminoWebServiceListener.fracasoCancelarTaxiEnCaminoWebServiceListener(SALIR);
            } else {
                cancelarTaxiEnCaminoWebServiceListener.fracasoCancelarTaxiEnCaminoWebServiceListener(mensajeRecibido);
            }
        } catch (JSONException e) {
            // An unreadable reply is reported as an ordinary message from the
            // error_datos_recibidos resource, not as REINTENTAR.
            cancelarTaxiEnCaminoWebServiceListener.fracasoCancelarTaxiEnCaminoWebServiceListener(actividad.getResources().getText(R.string.error_datos_recibidos).toString());
        }
    }

    /**
     * No se pudo conectar con el servidor: el llamador ofrece reintentar
     */
    @Override
    public void fracasoWebService(String error) {
        // The error text is dropped; only the REINTENTAR sentinel reaches the listener.
        cancelarTaxiEnCaminoWebServiceListener.fracasoCancelarTaxiEnCaminoWebServiceListener(REINTENTAR);
    }

    public interface CancelarTaxiEnCaminoWebServiceListener {
        void exitoCancelarTaxiEnCaminoWebServiceListener(String respuesta);
        void fracasoCancelarTaxiEnCaminoWebServiceListener(String error);
    }
}
