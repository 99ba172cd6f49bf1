/*
 * Runs three session requests against the server: logging in with email and password, checking a
 * stored session, and closing it. Each request is sent through WebService on the shared thread
 * pool, and the JSON reply comes back to the listener as either a result code or a message.
 * `usuarioTaxi` supplies the email, password and session that are sent, and the server's data is
 * written back into it. `webServiceEnCurso` records which request went out last, so
 * `exitoWebService` knows which parser to use. Only one request should be in flight at a time,
 * because a second call overwrites that field before the first reply arrives. After a successful
 * login or check, the user is saved through `SesionUsuarioTaxi.guardaSesion` using the stored
 * Context.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.NombreValor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.URLConParametros;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.WebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase almacena el usuario (proveniente del
 * login o del registro) en un archivo y se conecta a un web service
 * para verificar si la sesión del usuario sigue siendo válida, además le
 * envia la orden al servidor para que invalide e inicie una nueva sesión.
 */

public class EnviaDatosSesionWebService implements WebService.WebServiceListener {
    
    /**
     * Holds the user whose email, password and session are sent, and which is overwritten from the
     * server reply. `setUsuarioTaxi` keeps this field non-null.
     */
    private UsuarioTaxi usuarioTaxi;
    /**
     * Holds the "mensaje" text of the last parsed reply. It is passed to the listener when the
     * server reports "error" true.
     */
    private String mensaje;
    /**
     * Receives every outcome. None of the reporting paths check it for null.
     */
    private EnviaDatosSesionWebServiceListener enviaDatosSesionWebServiceListener;
    /**
     * Decides whether the check and logout requests show progress, and whether a JSON parse error
     * shows a toast. Login shows progress regardless of this flag.
     */
    private boolean activarProgreso; // Indica si se muestra la barra de progreso
    /**
     * Set only through `setActividad`. While it is null, the check and logout requests do nothing,
     * and `fracasoWebService` stays silent.
     */
    private Context actividad; // Almacena un objeto Context donde se mostará la ventada de progreso, importante que sea un miembro global
    /**
     * Set by each request method just before launching. `exitoWebService` compares it against the
     * same literal to pick a parser.
     */
    private String webServiceEnCurso; // Indica que web service se esta usando
    
    // Constantes que te serán de utilidad ver en EnviaDatosSesionWebServiceListener
    public static final String VERIFICADO = "VERIFICADO";
    /**
     * Sent to `exitoEnviaDatosSesionWebService` when login succeeds but "verificado" is not "1".
     */
    public static final String NO_VERIFICADO = "NO_VERIFICADO";
    /**
     * Sent after a session check returns a non-empty session.
     */
    public static final String SESION_CORRECTA = "SESION_CORRECTA";
    /**
     * Sent through `fracasoEnviaDatosSesionWebService` when the request fails or the reply cannot
     * be parsed. Receivers must compare against it to tell a retry apart from a readable error
     * message.
     */
    public static final String REINTENTAR = "REINTENTAR";
    /**
     * Sent when the server confirms the logout.
     */
    public static final String CERRO_SESION = "CERRO_SESION";
    
    /**
     * Starts with an empty UsuarioTaxi. The caller must fill its email and password, or its email
     * and session, through `getUsuarioTaxi` or `setUsuarioTaxi` before any request, otherwise
     * validation reports a failure.
     */
    public EnviaDatosSesionWebService(Context actividad, EnviaDatosSesionWebServiceListener enviaDatosSesionWebServiceListener, boolean activarProgreso) {
        
        setActividad(actividad);
        vaciaUsuarioTaxi();
        this.enviaDatosSesionWebServiceListener  = enviaDatosSesionWebServiceListener;
        this.activarProgreso = activarProgreso;
        
    }
    
    /**
     * A null user is replaced by an empty one, so this behaves like the other constructor in that
     * case.
     */
    public EnviaDatosSesionWebService(UsuarioTaxi usuarioTaxi, Context actividad, EnviaDatosSesionWebServiceListener enviaDatosSesionWebServiceListener, boolean activarProgreso) {
        
        setActividad(actividad);
        setUsuarioTaxi(usuarioTaxi);
        this.enviaDatosSesionWebServiceListener  = enviaDatosSesionWebServiceListener;
        this.activarProgreso = activarProgreso;
        
    }
    
    /**
     * Para ejecutar el AsyncTask se requere un Context donde se
     * mostrará la ventana de progreso, por lo que siempre se debe
     * llamar al método setActividad() para que asigne el Activity o Fragment,
     * si es un Fragment se asigna automaticamente con getActivity().
     */
    public void setActividad( Object actividad ) {
        
        // Activity is tested before the generic Context branch because an Activity is also a
        // Context. A Fragment is not a Context, so it needs its own branch.
        if((null != actividad) && (actividad instanceof Activity)) {
            
            this.actividad = (Context)actividad;
            
        } else if((null != actividad) && (actividad instanceof Fragment)) {
            
            Fragment fragment = (Fragment)actividad;
            // If the fragment is not attached, this stores null. The check and logout requests
            // then return without doing anything.
            this.actividad = fragment.getActivity();
            
        } else if((null != actividad) && (actividad instanceof Context)) {
            
            this.actividad = (Context)actividad;
            
        } else {
            
            // Null or any other type clears the Context.
            this.actividad = null;
            
        }
        
    }
    
    /**
     * Resets to an empty user rather than null, which preserves the non-null invariant that the
     * request methods rely on.
     */
    public void vaciaUsuarioTaxi() {
        
        setUsuarioTaxi(null);
        
    }
    
    public UsuarioTaxi getUsuarioTaxi() {
        
        return usuarioTaxi;
        
    }
    
    public void setUsuarioTaxi(UsuarioTaxi usuarioTaxi) {
        
        if(null != usuarioTaxi) {
            
            this.usuarioTaxi = usuarioTaxi;
            
        } else {
            
            this.usuarioTaxi = new UsuarioTaxi();
            
        }
        
    }
    
    /**
     * Le solicita al servidor loguear al usuario y si es
     * exitoso el servidor regresara un error false, una sesión vigente
     * y el valor habilitado queda a true.
     * 
     */
    public void loginUsuarioTaxi() {
        
        // `"".compareTo(x)` is 0 only when x is empty, so login requires both email and password.
        // A null getter result would throw NullPointerException here. Unlike the other two
        // requests, login does not check the Context.
        if( (null != usuarioTaxi) && (0 != "".compareTo(usuarioTaxi.getPassword())) && (0 != "".compareTo(usuarioTaxi.getCorreo())) ) {
            
            // Must be set before the launch so the reply is parsed by the login branch.
            webServiceEnCurso = "loginUsuarioTaxi";
            ArrayList<NombreValor> webServiceParametrosArray = new ArrayList<NombreValor>();
            // Every value, including the fixed application identifier, is passed through
            // `Utilerias.encriptaString` before it is added to the POST parameters.
            webServiceParametrosArray.add(new NombreValor( "aplicacion", Utilerias.encriptaString("APP_ID_PLACEHOLDER") ));
            webServiceParametrosArray.add(new NombreValor( "correo", Utilerias.encriptaString(usuarioTaxi.getCorreo()) ));
            webServiceParametrosArray.add(new NombreValor( "contrasena", Utilerias.encriptaString(usuarioTaxi.getPassword()) ));
            URLConParametros urlConWebServiceParametros = new URLConParametros( "https://api.servidor.example/index.php/WebService/loginUsuarioTaxi", webServiceParametrosArray, "POST" );
            
            try {
                
                // The third argument is fixed to true, so login always shows progress. An
                // exception thrown while launching is caught with no listener callback.
                new WebService(this, actividad, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlConWebServiceParametros);
                
            } catch (Exception e) {
                
            }
            
        } else {
            
            // Empty credentials are reported synchronously and no request is sent.
            enviaDatosSesionWebServiceListener.fracasoEnviaDatosSesionWebService("El usuario y la contraseña no pueden ir vacíos");
            
        }
        
    }
    
    /**
     * Le solicita al servidor revisar la sesión, para que valide de nuevo al usuario; para esto necesita
     * que previamente el usuario halla iniciado sesión y que la variable sesion y correo contengan valores válidos.
     * 
     */
    public void revisaSesionWebService() {
        
        // Without a Context, the method returns and the listener is not notified.
        if(null != actividad) {
            
            // Requires the session value from an earlier login, plus the email.
            if((null != usuarioTaxi)&&(0 != "".compareTo(usuarioTaxi.getSesion()))&&(0 != "".compareTo(usuarioTaxi.getCorreo()))) {
                
                webServiceEnCurso = "revisaSesion";
                ArrayList<NombreValor> webServiceParametrosArray = new ArrayList<NombreValor>();
                webServiceParametrosArray.add(new NombreValor( "aplicacion", Utilerias.encriptaString("APP_ID_PLACEHOLDER") ));
                webServiceParametrosArray.add(new NombreValor( "correo", Utilerias.encriptaString(usuarioTaxi.getCorreo()) ));
                webServiceParametrosArray.add(new NombreValor( "sesion", Utilerias.encriptaString(usuarioTaxi.getSesion()) ));
                URLConParametros urlConWebServiceParametros = new URLConParametros( "https://api.servidor.example/index.php/WebService/revisaSesionUsuarioTaxi", webServiceParametrosArray, "POST" );
                
                try {
                    
                    // Progress here follows `activarProgreso`, unlike login.
                    new WebService(this, actividad, activarProgreso, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlConWebServiceParametros);
                    
                } catch (Exception e) {
                    
                }
                
            } else {
                
                enviaDatosSesionWebServiceListener.fracasoEnviaDatosSesionWebService("No se ha iniciado sesión");
                
            }
            
        }
        
    }
    
    /**
     * Le solicita al servidor finalizar la sesión del usuario,
     * para su correcto funcionamiento necesita que el usuario halla iniciado
     * previamente una sesión y que las variables sesión y correo contengan
     * valores válidos.
     * 
     */
    public void finalizarSesionWebService() {
        
        if(null != actividad) {
            
            // Same preconditions as the session check: a Context, a session value and an email.
            if((null != usuarioTaxi)&&(0 != "".compareTo(usuarioTaxi.getSesion()))&&(0 != "".compareTo(usuarioTaxi.getCorreo()))) {
                
                webServiceEnCurso = "finalizarSesion";
                ArrayList<NombreValor> webServiceParametrosArray = new ArrayList<NombreValor>();
                webServiceParametrosArray.add(new NombreValor( "aplicacion", Utilerias.encriptaString("APP_ID_PLACEHOLDER") ));
                webServiceParametrosArray.add(new NombreValor( "correo", Utilerias.encriptaString(usuarioTaxi.getCorreo()) ));
                webServiceParametrosArray.add(new NombreValor( "sesion", Utilerias.encriptaString(usuarioTaxi.getSesion()) ));
                URLConParametros urlConWebServiceParametros = new URLConParametros( "https://api.servidor.example/index.php/WebService/finalizarSesionUsuarioTaxi", webServiceParametrosArray, "POST" );
                
                try {
                    
                    // If launching throws, the exception is caught and the listener gets no
                    // callback.
                    new WebService(this, actividad, activarProgreso, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlConWebServiceParametros);
                    
                } catch (Exception e) {
                    
                }
                
            } else {
                
                enviaDatosSesionWebServiceListener.fracasoEnviaDatosSesionWebService("No se ha iniciado sesión");
                
            }
            
        }
        
    }
    
    /**
     * El servidor regresa un JSON con "error" y "mensaje"; si no hay error,
     * en "data" vienen los datos del usuario, que se guardan en la sesión
     * y se notifica el resultado al listener.
     * 
     */
    @Override
    public void exitoWebService(String resultado) {
        
        // Dispatches on the request recorded at launch. In every branch a null result produces no
        // callback at all.
        if(0 == "loginUsuarioTaxi".compareTo(webServiceEnCurso)) {
            
            if(null != resultado) {
                
                try {
                    
                    JSONObject mResult = new JSONObject(resultado);
                    // A missing "error" or "mensaje" key throws JSONException. That path shows the
                    // toast and then reports REINTENTAR through `fracasoWebService`.
                    boolean error = mResult.getBoolean("error");
                    mensaje = mResult.getString("mensaje");
                    
                    if(!error) {
                        
                        // Se entro a la cuenta de correo y contraseña
                        
                        JSONObject datos = new JSONObject(mResult.getString("data"));
                        
                        // "habilitado" must equal the string "1". Any other value reports the
                        // disabled-account message without touching or saving the user.
                        if(0 == "1".compareTo(datos.getString("habilitado"))) {
                            
                            // "verificado" equal to "1" means verified. Any other value marks the
                            // user as not verified.
                            if(0 == "1".compareTo(datos.getString("verificado"))) {
                                
                                usuarioTaxi.setVerificado(true);
                                
                            } else {
                                
                                usuarioTaxi.setVerificado(false);
                                
                            }
                            
                            // A missing key in "data" throws partway through these setters. The
                            // user is then left partly updated but not saved, and the call ends in
                            // REINTENTAR.
                            usuarioTaxi.setCorreo( datos.getString("email") );
                            usuarioTaxi.setNombre( datos.getString("nombre") );
                            usuarioTaxi.setApellidoPaterno( datos.getString("apellidoPaterno") );
                            usuarioTaxi.setApellidoMaterno( datos.getString("apellidoMaterno") );
                            usuarioTaxi.setCodigoPais( datos.getString("codigoPais") );
                            usuarioTaxi.setTelefono( datos.getString("telefono") );
                            usuarioTaxi.setUrlImagen( datos.getString("urlImagen") );
                            usuarioTaxi.setToken( datos.getString("token") );
                            usuarioTaxi.setSesion( datos.getString("sesion") );
                            usuarioTaxi.setSumaCalificaciones( datos.getDouble("sumaCalificaciones") );
                            usuarioTaxi.setViajesCalificados( datos.getInt("viajesCalificados") );
                            // Guardamos los datos del usuario
                            SesionUsuarioTaxi.guardaSesion(actividad, usuarioTaxi);
                            
                            // The user is saved before this check, so a reply with an empty
                            // "sesion" is still stored, and only afterwards reported as an invalid
                            // session.
                            if(0 == "".compareTo(usuarioTaxi.getSesion())) {
                                
                                enviaDatosSesionWebServiceListener.fracasoEnviaDatosSesionWebService("No se obtuvo una sesión válida");
                                
                            } else if(usuarioTaxi.isVerificado()) {
                                
                                // Ya aceptó los términos y condiciones
                                enviaDatosSesionWebServiceListener.exitoEnviaDatosSesionWebService(VERIFICADO);
                                
                            } else {
                                
                                // No ha aceptado los términos y condiciones
                                enviaDatosSesionWebServiceListener.exitoEnviaDatosSesionWebService(NO_VERIFICADO);
                            }
                            
                        } else {
                            
                            enviaDatosSesionWebServiceListener.fracasoEnviaDatosSesionWebService("Su cuenta ha sido deshabilitada. Comunicate con nuestras oficinas para más información.");
                            
                        }
                        
                    } else {
                        
                        enviaDatosSesionWebServiceListener.fracasoEnviaDatosSesionWebService(mensaje);
                        
                    }
                    
                } catch (JSONException e) {
                    
                    // The toast needs both progress enabled and a Context. The REINTENTAR report
                    // additionally depends only on the Context.
                    if(activarProgreso && (null != actividad)) {
                        Toast.makeText(actividad, actividad.getResources().getText(R.string.error_datos_servidor), Toast.LENGTH_SHORT).show();
                    }
                    fracasoWebService(resultado);
                    
                }
                
            }
            
        } else if(0 == "revisaSesion".compareTo(webServiceEnCurso)) {
            
            if(null != resultado) {
                
                try {
                    
                    JSONObject mResult = new JSONObject(resultado);
                    boolean error = mResult.getBoolean("error");
                    mensaje = mResult.getString("mensaje");
                    
                    if(!error) {
                        
                        // La sesión del correo aun existe 
                        
                        JSONObject datos = new JSONObject(mResult.getString("data"));
                        // Both "correo" and "sesion" must be present at the top level of the
                        // reply, not inside "data". If either is missing, JSONException leads to
                        // REINTENTAR.
                        mResult.getString("correo");
                        // In this branch the session comes from the top-level object, while the
                        // profile fields come from "data". The "habilitado" and "verificado" flags
                        // are not reread.
                        String sesion = mResult.getString("sesion");
                        usuarioTaxi.setSesion(sesion);
                        usuarioTaxi.setCorreo( datos.getString("email") );
                        usuarioTaxi.setNombre( datos.getString("nombre") );
                        usuarioTaxi.setApellidoPaterno( datos.getString("apellidoPaterno") );
                        usuarioTaxi.setApellidoMaterno( datos.getString("apellidoMaterno") );
                        usuarioTaxi.setCodigoPais( datos.getString("codigoPais") );
                        usuarioTaxi.setTelefono( datos.getString("telefono") );
                        usuarioTaxi.setUrlImagen( datos.getString("urlImagen") );
                        usuarioTaxi.setToken( datos.getString("token") );
                        usuarioTaxi.setSumaCalificaciones( datos.getDouble("sumaCalificaciones") );
                        usuarioTaxi.setViajesCalificados( datos.getInt("viajesCalificados") );
                        // Guardamos los datos del usuario
                        SesionUsuarioTaxi.guardaSesion(actividad, usuarioTaxi);
                        
                        // As with login, the user is saved first, so an empty session is stored
                        // and then reported as a failure.
                        if(0 == "".compareTo(usuarioTaxi.getSesion())) {
                            
                            enviaDatosSesionWebServiceListener.fracasoEnviaDatosSesionWebService("No se obtuvo una sesión válida");
                            
                        } else {
                            
                            enviaDatosSesionWebServiceListener.exitoEnviaDatosSesionWebService(SESION_CORRECTA);
                            
                        }
                        
                    } else {
                        
                        enviaDatosSesionWebServiceListener.fracasoEnviaDatosSesionWebService(mensaje);
                        
                    }
                    
                } catch (JSONException e) {
                    
                    if(activarProgreso && (null != actividad)) {
                        Toast.makeText(actividad, actividad.getResources().getText(R.string.error_datos_servidor), Toast.LENGTH_SHORT).show();
                    }
                    fracasoWebService(resultado);
                    
                }
                
            }
            
        } else if(0 == "finalizarSesion".compareTo(webServiceEnCurso)) {
            
            if(null != resultado) {
                
                try {
                    
                    JSONObject mResult = new JSONObject(resultado);
                    boolean error = mResult.getBoolean("error");
                    mensaje = mResult.getString("mensaje");
                    
                    if(!error) {
                        
                        // A successful logout only notifies the listener. Neither `usuarioTaxi`
                        // nor the saved session is changed here.
                        enviaDatosSesionWebServiceListener.exitoEnviaDatosSesionWebService(CERRO_SESION);
                        
                    } else {
                        
                        enviaDatosSesionWebServiceListener.fracasoEnviaDatosSesionWebService(mensaje);
                        
                    }
                    
                } catch (JSONException e) {
                    
                    if(activarProgreso && (null != actividad)) {
                        Toast.makeText(actividad, actividad.getResources().getText(R.string.error_datos_servidor), Toast.LENGTH_SHORT).show();
                    }
                    fracasoWebService(resultado);
                    
                }
                
            }
            
        }
        
    }
    
    /**
     * Called by WebService on request failure and by the JSON error paths above. The "resultado"
     * parameter is ignored, and REINTENTAR is sent only when a Context exists.
     */
    @Override
    public void fracasoWebService(String resultado) {
        
        if( null != actividad ) {
            
            enviaDatosSesionWebServiceListener.fracasoEnviaDatosSesionWebService(REINTENTAR);
            
        }
        
    }
    
    /**
     * `exitoEnviaDatosSesionWebService` always receives one of the code constants.
     * `fracasoEnviaDatosSesionWebService` receives either REINTENTAR, the server's "mensaje" text,
     * or a fixed message.
     */
    public interface EnviaDatosSesionWebServiceListener {
        
        public void exitoEnviaDatosSesionWebService( String mensaje );
        public void fracasoEnviaDatosSesionWebService( String mensaje );
        
    }
    
}
