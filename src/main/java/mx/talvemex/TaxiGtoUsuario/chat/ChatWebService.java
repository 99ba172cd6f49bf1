/*
 * Sends a chat message, or confirms that one was received, to the server and reports the result
 * through ChatWebServiceListener. The caller fills the fields through a constructor or setters,
 * then calls enviaMensajeChatWebService or confirmaMensajeChatWebService. Each request passes its
 * values through Utilerias.encriptaString, builds a POST and runs a WebService on the AsyncTask
 * thread pool with this object as the callback. webServiceEnProgreso records the last request
 * started, so exitoWebService and fracasoWebService can route the answer and retry that same
 * request. The static procesaMensajeChat handles a message from the operator: it stores it,
 * broadcasts it, shows a notification and confirms it.
 */
package mx.talvemex.TaxiGtoUsuario.chat;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.MapaPideTaxi2Activity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.AvisoNotificacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.NombreValor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.URLConParametros;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.WebService;

import org.json.JSONObject;

public class ChatWebService implements WebService.WebServiceListener {

    /**
     * The only two values setEnviadoPor keeps.
     */
    public static final String ENVIADO_POR_TAXISTA="TAXISTA";
    public static final String ENVIADO_POR_USUARIO="USUARIO";
    private Context actividad;
    private String codigoAleatorio;
    private String concesion;
    private String tio;
    private String token;
    private String email;
    private String enviadoPor;
    private String mensaje;
    private String fecha;
    /**
     * A single retry counter shared by both requests; it is reset to 0 on success or after the
     * final failure is reported.
     */
    private int reintentos;
    /**
     * When not null, it is passed to the WebService constructor that takes a message instead of
     * the one taking the false flag.
     */
    private String mensajeWebService;
    /**
     * Name of the request in flight, compared with the literal method names in both callbacks.
     */
    private String webServiceEnProgreso;
    public static final String REINTENTAR="REINTENTAR";
    public static final String SALIR="SALIR";
    private ChatWebServiceListener chatWebServiceListener;

    public interface ChatWebServiceListener {
        public void exitoChatWebService(String mensaje, String fecha);
        public void fracasoChatWebService(String mensaje);
        public void exitoConfirmarChatWebService(String mensaje);
    }
    /**
     * Leaves every message field null, so no request can run until setters fill the values it
     * checks.
     */
    public ChatWebService(Context actividad, ChatWebServiceListener chatWebServiceListener){
        this.reintentos=0;
        this.setCodigoAleatorio(null);
        this.setConcesion(null);
        this.setTio(null);
        this.setToken(null);
        this.setEmail(null);
        this.setEnviadoPor(null);
        this.setMensaje(null);
        this.setFecha(null);
        this.setActividad(actividad);
        this.chatWebServiceListener=chatWebServiceListener;
        this.setMensajeWebService(null);
    }
    public ChatWebService(String codigoAleatorio, String concesion, String tio, String token, String email, String enviadoPor,
                          String mensaje, Context actividad, ChatWebServiceListener chatWebServiceListener){
        this.reintentos=0;
        this.setCodigoAleatorio(codigoAleatorio);
        this.setConcesion(concesion);
        this.setTio(tio);
        this.setToken(token);
        this.setEmail(email);
        this.setEnviadoPor(enviadoPor);
        this.setMensaje(mensaje);
        this.setFecha(null);
        this.setActividad(actividad);
        this.chatWebServiceListener=chatWebServiceListener;
        this.setMensajeWebService(null);
    }
    /**
     * Same as the previous constructor, plus a mensajeWebService that selects the WebService
     * constructor taking a message.
     */
    public ChatWebService(String codigoAleatorio, String concesion, String tio, String token, String email, String enviadoPor,
                          String mensaje, Context actividad, ChatWebServiceListener chatWebServiceListener, String mensajeWebService){
        this.reintentos=0;
        this.setCodigoAleatorio(codigoAleatorio);
        this.setConcesion(concesion);
        this.setTio(tio);
        this.setToken(token);
        this.setEmail(email);
        this.setEnviadoPor(enviadoPor);
        this.setMensaje(mensaje);
        this.setFecha(null);
        this.setActividad(actividad);
        this.chatWebServiceListener=chatWebServiceListener;
        this.setMensajeWebService(mensajeWebService);
    }

    /**
     * Accepts an Activity, a Fragment (its hosting activity is stored) or any other Context;
     * anything else stores null, and then both request methods return without calling the
     * listener.
     */
    public void setActividad(Object actividad){
        if(actividad!=null && actividad instanceof Activity){
            this.actividad=(Activity)actividad;
        }
        else if(actividad!=null && actividad instanceof Fragment){
            this.actividad=((Fragment)actividad).getActivity();
        }
        else if(actividad!=null && actividad instanceof Context){
            this.actividad=((Context)actividad);
        }
        else{
            this.actividad=null;
        }
    }
    public String getCodigoAleatorio() {
        return codigoAleatorio;
    }
    public void setCodigoAleatorio(String codigoAleatorio) {
        this.codigoAleatorio = codigoAleatorio;
    }
    public String getConcesion() {
        return concesion;
    }
    public void setConcesion(String concesion) {
        this.concesion = concesion;
    }
    public String getTio() {
        return tio;
    }
    public void setTio(String tio) {
        this.tio = tio;
    }
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getEnviadoPor() {
        return enviadoPor;
    }
    /**
     * Any value other than the two constants, including one in different case, is stored as null,
     * and a null enviadoPor stops enviaMensajeChatWebService from sending.
     */
    public void setEnviadoPor(String enviadoPor) {
        if(enviadoPor!=null && (ENVIADO_POR_TAXISTA.compareTo(enviadoPor)==0 || ENVIADO_POR_USUARIO.compareTo(enviadoPor)==0)) {
            this.enviadoPor = enviadoPor;
        }
        else {
            this.enviadoPor = null;
        }
    }
    public String getMensaje() {
        return mensaje;
    }
    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }
    public String getFecha() {
        return fecha;
    }
    public void setFecha(String fecha) {
        this.fecha = fecha;
    }
    public String getMensajeWebService() {
        return mensajeWebService;
    }
    public void setMensajeWebService(String mensajeWebService) {
        this.mensajeWebService=mensajeWebService;
    }

    /**
     * The in-progress name is set before the checks, so a call that fails them still changes which
     * request the callbacks treat as current.
     */
    public void enviaMensajeChatWebService(){
        this.webServiceEnProgreso="enviaMensajeChatWebService";
        // All nine values must be non-null; otherwise nothing is sent and no listener method runs.
        if(this.actividad!=null && this.chatWebServiceListener!=null && this.codigoAleatorio!=null &&
                this.concesion!=null && this.tio!=null && this.token!=null && this.email!=null &&
                this.enviadoPor!=null && this.mensaje!=null){
            ArrayList<NombreValor> parametros= new ArrayList<NombreValor>();
            parametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_KEY_PLACEHOLDER")));
            parametros.add(new NombreValor("codigoAleatorio",Utilerias.encriptaString(this.codigoAleatorio)));
            parametros.add(new NombreValor("concesion",Utilerias.encriptaString(this.concesion)));
            parametros.add(new NombreValor("tio",Utilerias.encriptaString(this.tio)));
            parametros.add(new NombreValor("token",Utilerias.encriptaString(this.token)));
            parametros.add(new NombreValor("email",Utilerias.encriptaString(this.email)));
            parametros.add(new NombreValor("enviadoPor",Utilerias.encriptaString(this.enviadoPor)));
            parametros.add(new NombreValor("mensaje",Utilerias.encriptaString(this.mensaje)));
            URLConParametros conexion=new URLConParametros("https://taxi-service.example/index.php/WebService/enviarMensajeChat",parametros,"POST");
            WebService webService=null;
            if(this.mensajeWebService==null){
                webService=new WebService(this,this.actividad,false);
            }
            else{
                webService=new WebService(this,this.actividad,this.mensajeWebService);
            }
            try{
                // An exception while starting the task is dropped, so the listener hears nothing
                // for that attempt.
                webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,conexion);
            }
            catch (Exception e){
            }
        }
    }
    public void confirmaMensajeChatWebService(){
        this.webServiceEnProgreso="confirmaMensajeChatWebService";
        // fecha is null after every constructor, so setFecha must be called first, as
        // procesaMensajeChat does.
        if(this.actividad!=null && this.chatWebServiceListener!=null && this.codigoAleatorio!=null && this.fecha!=null){
            ArrayList<NombreValor> parametros= new ArrayList<NombreValor>();
            parametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_KEY_PLACEHOLDER")));
            parametros.add(new NombreValor("codigoAleatorio",Utilerias.encriptaString(this.codigoAleatorio)));
            parametros.add(new NombreValor("fecha",Utilerias.encriptaString(this.fecha)));
            URLConParametros conexion=new URLConParametros("https://taxi-service.example/index.php/WebService/confirmarMensajeChat",parametros,"POST");
            WebService webService=null;
            if(this.mensajeWebService==null){
                webService=new WebService(this,this.actividad,false);
            }
            else{
                webService=new WebService(this,this.actividad,this.mensajeWebService);
            }
            try{
                webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,conexion);
            }
            catch (Exception e){
            }
        }
    }

    @Override
    public void exitoWebService(String mensaje) {
        JSONObject objetoJSON;
        boolean error;
        String mensajeSalida;
        // A null response body is ignored and no callback runs.
        if(mensaje!=null){
            try {
                objetoJSON=new JSONObject(mensaje);
                error=objetoJSON.getBoolean("error");
                mensajeSalida=objetoJSON.getString("mensaje");
                // Only the request named by webServiceEnProgreso is handled; on success the
                // server's fecha is passed on with an empty message.
                if("enviaMensajeChatWebService".compareTo(this.webServiceEnProgreso)==0){
                    if(!error){
                        String fecha=objetoJSON.getString("fecha");
                        this.reintentos=0;
                        this.chatWebServiceListener.exitoChatWebService("",fecha);
                    }
                    else{
                        // Three retries one second apart: errors 1, 2 and 3 resend the request and
                        // the fourth error in a row reports the server's mensaje, so a request is
                        // tried at most four times.
                        if(this.reintentos<3) {
                            this.reintentos+=1;
                            Thread.sleep(1000);
                            this.enviaMensajeChatWebService();
                        }
                        else{
                            this.reintentos=0;
                            this.chatWebServiceListener.fracasoChatWebService(mensajeSalida);
                        }
                    }
                }
                else if("confirmaMensajeChatWebService".compareTo(this.webServiceEnProgreso)==0){
                    if(!error){
                        this.reintentos=0;
                        this.chatWebServiceListener.exitoConfirmarChatWebService("");
                    }
                    else{
                        if(this.reintentos<3) {
                            this.reintentos+=1;
                            Thread.sleep(1000);
                            this.confirmaMensajeChatWebService();
                        }
                        else{
                            this.reintentos=0;
                            this.chatWebServiceListener.fracasoChatWebService(mensajeSalida);
                        }
                    }
                }
            } catch (Exception e) {
                // A missing key, bad JSON, an interrupted sleep or an exception thrown by a
                // listener callback all end here with the generic server-data error string.
                mensajeSalida = this.actividad.getResources().getText(R.string.error_datos_servidor).toString();
                this.chatWebServiceListener.fracasoChatWebService(mensajeSalida);
            }
        }
    }

    /**
     * Transport failures follow the same three-retry rule, but the final report always uses the
     * generic server-data error string, not the error text received.
     */
    @Override
    public void fracasoWebService(String error) {
        // Any exception here, such as an interrupted sleep, is caught and dropped, and the
        // listener gets no report.
        try{
            if("enviaMensajeChatWebService".compareTo(this.webServiceEnProgreso)==0) {
                if(this.reintentos<3) {
                    this.reintentos+=1;
                    Thread.sleep(1000);
                    this.enviaMensajeChatWebService();
                }
                else{
                    this.reintentos=0;
                    this.chatWebServiceListener.fracasoChatWebService(this.actividad.getResources().getText(R.string.error_datos_servidor).toString());
                }
            }
            else if("confirmaMensajeChatWebService".compareTo(this.webServiceEnProgreso)==0){
                if(this.reintentos<3) {
                    this.reintentos+=1;
                    Thread.sleep(1000);
                    this.confirmaMensajeChatWebService();
                }
                else{
                    this.reintentos=0;
                    this.chatWebServiceListener.fracasoChatWebService(this.actividad.getResources().getText(R.string.error_datos_servidor).toString());
                }
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Does nothing unless an operator is stored in the MiViaje session.
     */
    public static void procesaMensajeChat(Context context, String titulo, String mensaje, String fecha){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Operador operador=Sesion.operadorLogeado(context,"MiViaje");
        if(operador!=null){
            String operadorNombre=operador.getNombre()+" "+operador.getApellidoPaterno()+" "+operador.getApellidoMaterno();
            // The operator's three name parts, joined by spaces, and the image URL become the
            // sender shown in the chat list.
            User user=new User(operadorNombre,operador.getUrlImagen(),"OPERADOR");
            // The broadcast, notification and confirmation run only when the singleton's add
            // returns true.
            boolean mensajeAgregado=MessageListSingleton.getInstance().add(new Message(mensaje, user, fecha));
            if(mensajeAgregado) {
                // Local broadcast inside this process saying chat data arrived, tagged with ACCION
                // mensaje_chat.
                Intent intent = new Intent("DATOS_RECIBIDOS_FIREBASE");
                intent.putExtra("ACCION", "mensaje_chat");
                localBroadcastManager.sendBroadcast(intent);
                AvisoNotificacion.enviarNotificacion(context,titulo, mensaje, MessageListActivity.class, MapaPideTaxi2Activity.class, R.drawable.icon_taxi, R.raw.alerta);
                UsuarioTaxi usuarioTaxi=SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(context);
                Vehiculo vehiculo = Sesion.vehiculoLogeado(context, "MiViaje");
                String codigoAleatorio = Sesion.getCodigoAleatorio(context, "MiViaje");
                // Only codigoAleatorio and fecha reach the server on confirmation; the other
                // values given to the constructor are not sent by that request. The listener
                // ignores every outcome, so a failed confirmation goes unreported.
                ChatWebService chatWebService = new ChatWebService(codigoAleatorio, vehiculo.getConcesion(),
                        operador.getTio(), usuarioTaxi.getToken(), usuarioTaxi.getCorreo(),
                        ChatWebService.ENVIADO_POR_USUARIO, mensaje, context, new ChatWebService.ChatWebServiceListener() {
                    @Override
                    public void exitoChatWebService(String mensajeSalida, String fecha) {
                    }
                    @Override
                    public void fracasoChatWebService(String mensajeSalida) {
                    }
                    @Override
                    public void exitoConfirmarChatWebService(String mensajeSalida) {
                    }
                });
                // fecha must be set before confirming, because the constructor leaves it null and
                // the confirmation would otherwise send nothing.
                chatWebService.setFecha(fecha);
                chatWebService.confirmaMensajeChatWebService();
            }
        }
    }


}
