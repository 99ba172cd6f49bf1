/*
 * Posts ratings to the server, either one Calificaciones given by the caller or, through
 * enviaCalificacionesPendientes, a queue of pending ratings read from the local database. In queue
 * mode the first element is sent and each next send starts only from the callback of the previous
 * one, so one queue request is in flight at a time; listaCalificaciones and reintentos carry the
 * state between those callbacks. A reply with resultado OK marks the rating in the database and
 * moves on, ERROR_SESION stops the queue, and any other reply or a failure resends the same rating
 * up to three sends in all before dropping it. An optional listener hears each raw reply or error
 * text.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.NombreValor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.URLConParametros;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.WebService;

import org.json.JSONObject;

/**
 * Clase que implementa el envio de calificaciones al servidor
 */
public class EnviaCalificacionesWebService implements WebService.WebServiceListener {

    /**
     * Declaracion de atributos de la calificacion
     */
    private Calificaciones calificaciones;

    /**
     * Contexto actual donde se usa. Usualmente una actividad
     */
    private Context actividad;

    /**
     * Lista de calificaciones pendientes de envio
     */
    private ArrayList<Calificaciones> listaCalificaciones;

    /**
     * Numero de reintentos en caso de fracaso en envio
     */
    private int reintentos;

    /**
     * Listener de peticiones de envio de calificaciones al servidor
     */
    private EnviaCalificacionesWebServiceListener enviaCalificacionesWebServiceListener;

    /**
     * Mensaje a desplegar
     */
    private String mensaje;

    /**
     * CONSTRUCTORES
     */

    public EnviaCalificacionesWebService(Context context) {

        // With neither rating nor listener, replies always go to the internal queue handler, so
        // this form pairs with enviaCalificacionesPendientes.
        setActividad(context);

        setCalificaciones(null);

        this.enviaCalificacionesWebServiceListener = null;

        setMensaje(null);

    }


    /**
     * A rating and context are enough for a single send; mensaje stays null, so the task is built
     * with the constructor taking false.
     */
    public EnviaCalificacionesWebService(Calificaciones calificaciones, Context context) {

        setActividad(context);

        setCalificaciones(calificaciones);

        this.enviaCalificacionesWebServiceListener = null;

        setMensaje(null);

    }


    public EnviaCalificacionesWebService(Calificaciones calificaciones, Context context, EnviaCalificacionesWebServiceListener enviaCalificacionesWebServiceListener) {

        setActividad(context);

        setCalificaciones(calificaciones);

        this.enviaCalificacionesWebServiceListener = enviaCalificacionesWebServiceListener;

        setMensaje(null);

    }


    /**
     * A non-null mensaje selects the WebService constructor that takes this text instead of the
     * boolean one.
     */
    public EnviaCalificacionesWebService(Calificaciones calificaciones, Context context, EnviaCalificacionesWebServiceListener enviaCalificacionesWebServiceListener, String mensaje) {

        setActividad(context);

        setCalificaciones(calificaciones);

        this.enviaCalificacionesWebServiceListener = enviaCalificacionesWebServiceListener;

        setMensaje(mensaje);

    }


    /**
     * Without a rating, enviaDatosCalificacionesWebService sends nothing until setCalificaciones
     * or enviaCalificacionesPendientes supplies one; an empty pending queue is reported to this
     * listener as a failure with an empty message.
     */
    public EnviaCalificacionesWebService(Context context, EnviaCalificacionesWebServiceListener enviaCalificacionesWebServiceListener) {

        setActividad(context);

        setCalificaciones(null);

        this.enviaCalificacionesWebServiceListener = enviaCalificacionesWebServiceListener;

        setMensaje(null);

    }


    /**
     * Declaracion de meteodos publicos
     */

    public void setCalificaciones(Calificaciones calificaciones) {
        // Sets the rating the next enviaDatosCalificacionesWebService call sends; the queue code
        // calls it before each send.
        this.calificaciones = calificaciones;
    }


    public void setActividad(Object actividad) {
        // Same resolution as in EnviaAlertaWebService: a Fragment yields its host activity,
        // possibly null when detached, and anything that is not a Context yields null.
        if (actividad != null && actividad instanceof Activity) {
            this.actividad = (Context) actividad;
        } else if (actividad != null && actividad instanceof Fragment) {
            this.actividad = ((Fragment) actividad).getActivity();
        } else if (actividad != null && actividad instanceof Context) {
            this.actividad = (Context) actividad;
        } else this.actividad = null;
    }


    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }


    /**
     * Metodo que permite establecer los valores iniciales para el servicio web
     */
    public void enviaDatosCalificacionesWebService() {

        // Nothing is sent, and no callback fires, when either the context or the current rating is
        // missing.
        if (actividad != null && calificaciones != null) {

            // Construimos la lista de parámetros
            ArrayList<NombreValor> parametros = new ArrayList<>();
            // Unlike the alert request, values are added without Utilerias.encriptaString; doubles
            // become text through String.valueOf, so a rating of 5 is sent as 5.0.
            parametros.add(new NombreValor("concesion", calificaciones.getConcesion()));
            parametros.add(new NombreValor("tio", calificaciones.getTio()));
            parametros.add(new NombreValor("fecha", calificaciones.getFecha()));
            parametros.add(new NombreValor("email", calificaciones.getEmail()));
            parametros.add(new NombreValor("calificacionVehiculo", String.valueOf(calificaciones.getCalificacionVehiculo())));
            parametros.add(new NombreValor("calificacionOperador", String.valueOf(calificaciones.getCalificacionOperador())));
            parametros.add(new NombreValor("calificacionUsuarioTaxi", String.valueOf(calificaciones.getCalificacionUsuarioTaxi())));
            parametros.add(new NombreValor("calificacionTratoOperador", String.valueOf(calificaciones.getCalificacionTratoOperador())));
            parametros.add(new NombreValor("calificacionPresentacionOperador", String.valueOf(calificaciones.getCalificacionPresentacionOperador())));
            parametros.add(new NombreValor("calificacionConduccionAdecuada", String.valueOf(calificaciones.getCalificacionConduccionAdecuada())));
            parametros.add(new NombreValor("calificacionLimpiezaVehiculo", String.valueOf(calificaciones.getCalificacionLimpiezaVehiculo())));
            parametros.add(new NombreValor("calificacionEstadoFisicoVehiculo", String.valueOf(calificaciones.getCalificacionEstadoFisicoVehiculo())));
            parametros.add(new NombreValor("calificacionTarifa", String.valueOf(calificaciones.getCalificacionTarifa())));
            parametros.add(new NombreValor("calificacionTiempoEsperaServicio", String.valueOf(calificaciones.getCalificacionTiempoEsperaServicio())));
            parametros.add(new NombreValor("calificacionPercepcionSeguridad", String.valueOf(calificaciones.getCalificacionPercepcionSeguridad())));
            parametros.add(new NombreValor("comentarios", String.valueOf(calificaciones.getComentarios())));

            // Agregamos el id de la aplicación
            parametros.add(new NombreValor("aplicacion", "APP_ID_PLACEHOLDER"));

            URLConParametros urlConParams = new URLConParametros("https://taxi.example/index.php/WebService/guardaCalificaciones", parametros, "POST");

            try {
                WebService tarea;
                // Either form registers this object, so the reply returns to exitoWebService or
                // fracasoWebService below.
                if (mensaje == null) tarea = new WebService(this, actividad, false);
                else tarea = new WebService(this, actividad, mensaje);
                tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlConParams);
            } catch (Exception exc) {
            }
        }

    }


    /**
     * Metodo sobrecargado de interface de webService
     *
     * @param jsonResponse
     */
    @Override
    public void exitoWebService(String jsonResponse) {

        if (enviaCalificacionesWebServiceListener != null){
            enviaCalificacionesWebServiceListener.exitoEnviaCalificacionesWebService(jsonResponse);
        }
        // The internal queue handler runs when there is no listener or when
        // enviaCalificacionesPendientes loaded a queue; with a listener and no queue, only the
        // listener sees the reply.
        if (enviaCalificacionesWebServiceListener == null || listaCalificaciones != null) exitoEnviaCalificacionesWebService(jsonResponse);

    }


    /**
     * Metodo sobrecargado de interface de webService
     *
     * @param msgError
     */
    @Override
    public void fracasoWebService(String msgError) {

        if (enviaCalificacionesWebServiceListener != null){
            // A null error reaches the listener as an empty string; the internal handler below
            // receives the original value, which it does not read.
            if (msgError != null){
                enviaCalificacionesWebServiceListener.fracasoEnviaCalificacionesWebService(msgError);
            } else enviaCalificacionesWebServiceListener.fracasoEnviaCalificacionesWebService("");

        }
        if (enviaCalificacionesWebServiceListener == null || listaCalificaciones != null) fracasoEnviaCalificacionesWebService(msgError);

    }

    public void enviaCalificacionesPendientes(){

        // Replaces any previous queue; the true argument is passed as given to DBHelper, and a
        // null or empty result ends here with a failure report.
        listaCalificaciones = DBHelper.getInstance(actividad).readCalificacionesFromDB(true);

        if (listaCalificaciones != null && !listaCalificaciones.isEmpty()) {
            // The retry count restarts for each new queue, so a count left from an earlier run
            // cannot cut short the first rating's attempts.
            reintentos = 0;
            enviaCalificaciones(listaCalificaciones.get(0));
        } else {
            if (enviaCalificacionesWebServiceListener != null){
                enviaCalificacionesWebServiceListener.fracasoEnviaCalificacionesWebService("");
            }
        }

    }

    /**
     * Every queue send goes through here with element 0, so the current rating matches
     * listaCalificaciones.get(0) while its reply is pending.
     */
    private void enviaCalificaciones(Calificaciones calificacionesTemp){

        setCalificaciones(calificacionesTemp);
        enviaDatosCalificacionesWebService();

    }

    private void exitoEnviaCalificacionesWebService(String jsonResponse) {

        String mResultado = "";
        try {
            // A reply that is not JSON or lacks resultado leaves an empty result, which falls to
            // the retry branch below.
            JSONObject jsonObject = new JSONObject(jsonResponse);
            mResultado = jsonObject.getString("resultado");
        } catch (Exception exc) {
            mResultado = "";
        }

        try {

            if ("OK".compareTo(mResultado) == 0) {
                reintentos = 0;
                // The sent rating and the value 1 go to DBHelper before the rating leaves the
                // queue, so the database update happens before the next send starts.
                DBHelper.getInstance(actividad).addOrUpdateCalificacionesToDB(listaCalificaciones.get(0), 1);
                listaCalificaciones.remove(0);
                if (!listaCalificaciones.isEmpty()) {
                    enviaCalificaciones(listaCalificaciones.get(0));
                }
            } else if ("ERROR_SESION".compareTo(mResultado) == 0) {
                reintentos = 0;
                // A session error drops every remaining rating of this run without retries; this
                // code marks none of them in the database.
                listaCalificaciones.clear();
            } else {
                // Worked example: the first bad reply raises the count to 1 and resends, the
                // second to 2 and resends, the third to 3, which fails the check below, so the
                // rating is dropped and the count reset; each rating thus gets three sends.
                reintentos = reintentos + 1;
                if (reintentos < 3 && !listaCalificaciones.isEmpty()){
                    enviaCalificaciones(listaCalificaciones.get(0));
                } else {
                    reintentos = 0;
                    // A dropped rating leaves only this in-memory list; it is not marked in the
                    // database here.
                    listaCalificaciones.remove(0);
                    if (!listaCalificaciones.isEmpty()) {
                        enviaCalificaciones(listaCalificaciones.get(0));
                    }
                }
            }

        } catch (Exception exc) {
        }

    }

    private void fracasoEnviaCalificacionesWebService(String msgError) {

        try {

            // Transport failures share the counter with bad replies, so any mix of the two on one
            // rating also totals three sends before it is dropped.
            reintentos = reintentos + 1;
            if (reintentos < 3 && !listaCalificaciones.isEmpty()){
                enviaCalificaciones(listaCalificaciones.get(0));
            } else {
                reintentos = 0;
                listaCalificaciones.remove(0);
                if (!listaCalificaciones.isEmpty()) {
                    enviaCalificaciones(listaCalificaciones.get(0));
                }
            }

        } catch (Exception exc) {
        }

    }


    /**
     * Interfaz para el manejo de eventos al recibir respuesta de servicios web
     */
    public interface EnviaCalificacionesWebServiceListener {

        /**
         * Receives the raw reply text whatever its resultado, so the listener must interpret it
         * itself.
         */
        public void exitoEnviaCalificacionesWebService(String jsonResponse);

        /**
         * Receives the error text, or an empty string when that text was null or when no pending
         * ratings were found.
         */
        public void fracasoEnviaCalificacionesWebService(String msgError);
    }

}
