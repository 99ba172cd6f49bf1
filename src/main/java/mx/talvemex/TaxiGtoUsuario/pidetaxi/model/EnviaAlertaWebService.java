/*
 * Sends an alert for the current taxi session to the server and reports the outcome through its
 * own listener. The constructor takes a snapshot of the session type, the logged-in vehicle and
 * operator, a random code and the logged-in user; enviaDatosAlertaWebService then encrypts those
 * values into POST parameters and starts a WebService task with this object as its listener. The
 * task calls back exitoWebService or fracasoWebService, which turn the JSON reply or the failure
 * into exitoEnviaAlertaWebService or fracasoEnviaAlertaWebService.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.NombreValor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.URLConParametros;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.WebService;

import org.json.JSONException;
import org.json.JSONObject;

public class EnviaAlertaWebService implements WebService.WebServiceListener {

    /**
     * Despite the name it may hold any Context; setActividad resolves it, and it stays null when
     * none could be found, which stops sending and failure reporting.
     */
    private Context mActividad;

    private UsuarioTaxi mUsuarioTaxi;

    private String mTipoSesion;

    private Vehiculo mVehiculoLogueado;

    private Operador mOperadorLogueado;

    /**
     * Read from Sesion for the same session type as the vehicle and operator, and sent encrypted
     * as codigoAleatorio.
     */
    private String mCodigoAleatorio;

    // Variable que indica si debe activarse el progreso o no
    private boolean mActivarProgreso;

    private EnviaAlertaWebServiceListener enviaAlertaWebServiceListener;


    //creamos un constructor que recibe un contexto
    public EnviaAlertaWebService(Context context, EnviaAlertaWebServiceListener enviaAlertaWebServiceListener, boolean activarProgreso) {

        setActividad(context);

        this.enviaAlertaWebServiceListener = enviaAlertaWebServiceListener;

        mActivarProgreso  = activarProgreso;

        // Obtenemos el tipo de sesion en curso
        mTipoSesion = Sesion.getSesionEnCurso(context);

        // These lookups run once here, so a send uses the session as it was when this object was
        // built, not at send time; the session type read just above selects which stored vehicle,
        // operator and code come back.
        mVehiculoLogueado  = Sesion.vehiculoLogeado(context,mTipoSesion);
        mOperadorLogueado = Sesion.operadorLogeado(context,mTipoSesion);
        mCodigoAleatorio = Sesion.getCodigoAleatorio(context,mTipoSesion);

        mUsuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(context);

    }

    // Definicion de interfase para la deteccion de eventos
    public interface EnviaAlertaWebServiceListener {

        public void exitoEnviaAlertaWebService(String mensaje);

        public void fracasoEnviaAlertaWebService(String mensaje);
    }


    /**
     * Metodo que permite establecer la pantalla desde la que se llama el servicio web
     * @param actividad Pantalla
     */
    public void setActividad(Object actividad) {
        // Activity and plain Context are stored as they are; a Fragment is replaced by its host
        // activity, which Android returns as null when the fragment is not attached.
        if (actividad != null && actividad instanceof Activity){
            mActividad = (Context) actividad;
        } else if (actividad != null && actividad instanceof Fragment){
            mActividad = ((Fragment) actividad).getActivity();
        } else if (actividad != null && actividad instanceof Context){
            mActividad = (Context) actividad;
        } else mActividad = null;
    }

    /**
     * Metodo que permite establecer los valores iniciales para el servicio web
     */
    public void enviaDatosAlertaWebService() {

        if (mActividad != null) {

            // Construimos la lista de parámetros
            ArrayList<NombreValor> parametros = new ArrayList<>();
            // Each value passes through Utilerias.encriptaString before being added, so the server
            // receives only the encrypted form of concession, tio, email, code and application id.
            parametros.add(new NombreValor("concesion", Utilerias.encriptaString(mVehiculoLogueado.getConcesion())));
            parametros.add(new NombreValor("tio", Utilerias.encriptaString(mOperadorLogueado.getTio())));
            parametros.add(new NombreValor("correo", Utilerias.encriptaString(mUsuarioTaxi.getCorreo())));
            parametros.add(new NombreValor("codigoAleatorio", Utilerias.encriptaString(mCodigoAleatorio)));

            // Agregamos el id de la aplicación
            parametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_ID_PLACEHOLDER")));

            URLConParametros urlConParams = new URLConParametros("https://taxi.example/index.php/WebService/alertaUsuarioTaxi", parametros, "POST");

            try {
                WebService tarea = new WebService(this, mActividad, mActivarProgreso);
                // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
                // waiting in the default serial queue.
                tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlConParams);
            } catch (Exception exc) {
            }
        }

    }


    @Override
    public void exitoWebService(String resultado) {
        JSONObject jsonObject;
        try {
            // A null reply ends here with neither listener method called.
            if (resultado != null) {
                jsonObject = new JSONObject(resultado);
                // Both keys are read before the branch, so a reply lacking mensaje throws and
                // takes the catch path even when error is false.
                boolean Error = jsonObject.getBoolean("error");
                String mensaje = jsonObject.getString("mensaje");
                if (Error == false) {
                    // Success carries an empty message; only a failure forwards the server's
                    // mensaje text.
                    enviaAlertaWebServiceListener.exitoEnviaAlertaWebService("");
                } else {
                    enviaAlertaWebServiceListener.fracasoEnviaAlertaWebService(mensaje);
                }
            }
        } catch (JSONException e) {
            // The toast appears only when progress display was requested, keeping background sends
            // silent; the listener is then told through fracasoWebService.
            if (mActivarProgreso && mActividad != null){
                Toast.makeText(mActividad, mActividad.getResources().getText(R.string.error_datos_servidor),
                        Toast.LENGTH_SHORT).show();
            }
            fracasoWebService(resultado);
        }
    }

    @Override
    public void fracasoWebService(String resultado) {
        if (mActividad != null){
            // The listener receives the localized server-error text, not the raw reply, and
            // nothing is reported when no context is held.
            enviaAlertaWebServiceListener.fracasoEnviaAlertaWebService(mActividad.getResources().getText(R.string.errorRespuestaServidor).toString());
        }
    }
}
