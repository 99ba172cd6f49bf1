/*
 * Sends a taxi request to a remote endpoint and turns its JSON reply into calls on a
 * SolicitarTaxiWebServiceListener. The constructors store the trip data through setters that
 * replace null or negative input with defaults. solicitarTaxiWebService then builds a POST
 * parameter list, passing most values through Utilerias encryption helpers, and starts a
 * WebService task with this object as its listener. When the task ends, exitoWebService or
 * fracasoWebService reports to the listener and clears solicitandoTaxi, the flag that ignores new
 * requests while one is pending unless the caller is cancelling. A reply naming an accepted taxi
 * is also saved through Sesion.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.TaximetroUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SolicitarTaxiWebService implements WebService.WebServiceListener{
    /**
     * These constants are passed to the listener: REINTENTAR when the transport fails, SALIR when
     * the server reports an error with salir set, and ACEPTADA when a taxi with full driver and
     * vehicle data is returned.
     */
    public static final String REINTENTAR="REINTENTAR";
    public static final String SALIR="SALIR";
    public static final String ACEPTADA="ACEPTADA";
    /**
     * Context used to build the WebService and to show Toasts, save the session and read string
     * resources; setActividad stores null for anything that is not an Activity, Fragment or
     * Context.
     */
    private Context actividad;
    private ProgressDialog progressDialog;
    /**
     * Never null after setMensaje: an empty string selects the WebService constructor that takes
     * false instead of a message text.
     */
    private String mensaje;
    private SolicitarTaxiWebServiceListener solicitarTaxiWebServiceListener;
    private String tipoTaxi;
    private Ubicacion ubicacion;
    private String codigoAleatorio;
    private Ubicacion ubicacionDestino;
    private double tarifaMaxima;
    private UsuarioTaxi usuarioTaxi;
    /**
     * Set to true when a request starts and back to false when a callback finishes or the task
     * cannot be started; while true, calls without cancelar do nothing.
     */
    private boolean solicitandoTaxi;
    private double distancia;
    /**
     * Kept as the already formatted text from TaximetroUtils.formatoTiempo and sent as a string.
     */
    private String tiempo;
    private String usuarioDiferente;
    /**
     * Zero when no grouping was given or a non-positive value was passed.
     */
    private int idAgrupacion;

    /**
     * For a plain request: grouping, distance and time become zero, the alternate user becomes ""
     * and the message becomes "", so no message text reaches the WebService.
     */
    public SolicitarTaxiWebService(UsuarioTaxi usuarioTaxi, String tipoTaxi, Ubicacion ubicacion,
                                   String codigoAleatorio, Ubicacion ubicacionDestino,
                                   double tarifaMaxima,
                                   SolicitarTaxiWebServiceListener solicitarTaxiWebServiceListener,
                                   Context actividad) {
        setUsuarioTaxi(usuarioTaxi);
        setTipoTaxi(tipoTaxi);
        setUbicacion(ubicacion);
        setCodigoAleatorio(codigoAleatorio);
        setUbicacionDestino(ubicacionDestino);
        setTarifaMaxima(tarifaMaxima);
        this.solicitarTaxiWebServiceListener=solicitarTaxiWebServiceListener;
        setActividad(actividad);
        setMensaje(null);
        solicitandoTaxi=false;
        setIdAgrupacion(0);
        setDistancia(0);
        setTiempo(0);
        setUsuarioDiferente(null);
    }

    /**
     * Each argument goes through its setter, so null strings become "", null locations become new
     * objects and negative numbers become zero before the request is built.
     */
    public SolicitarTaxiWebService(UsuarioTaxi usuarioTaxi, String tipoTaxi, Ubicacion ubicacion,
                                   String codigoAleatorio, Ubicacion ubicacionDestino,
                                   double tarifaMaxima, int idAgrupacion, double distancia, int tiempo, String usuarioDiferente,
                                   SolicitarTaxiWebServiceListener solicitarTaxiWebServiceListener,
                                   Context actividad, String mensaje) {
        setUsuarioTaxi(usuarioTaxi);
        setTipoTaxi(tipoTaxi);
        setUbicacion(ubicacion);
        setCodigoAleatorio(codigoAleatorio);
        setUbicacionDestino(ubicacionDestino);
        setTarifaMaxima(tarifaMaxima);
        this.solicitarTaxiWebServiceListener=solicitarTaxiWebServiceListener;
        setActividad(actividad);
        setMensaje(mensaje);
        solicitandoTaxi=false;
        setIdAgrupacion(idAgrupacion);
        setDistancia(distancia);
        setTiempo(tiempo);
        setUsuarioDiferente(usuarioDiferente);
    }

    /**
     * M&eacute;todo para especificar la actividad que utilizara el servicio web
     *
     * @param actividad Objeto de algún tipo de <b>Activity</b>
     */
    public void setActividad(Object actividad) {
        // A Fragment is replaced by the Activity hosting it; Activity and other Context instances
        // are stored as they are, and null or any other type leaves the field null.
        if(actividad!=null && (actividad instanceof Activity) ) {
            this.actividad=(Context) actividad;
        } else if(actividad!=null && (actividad instanceof Fragment) ) {
            this.actividad=((Fragment)actividad).getActivity();
        } else if(actividad!=null && (actividad instanceof Context) ) {
            this.actividad=(Context) actividad;
        } else {
            this.actividad=null;
        }
    }

    /**
     * Método para establecer el mensaje que se mostrará mientras se obtienen los datos
     *
     * @param mensaje Mensaje descriptivo del servicio web
     */
    public void setMensaje(String mensaje) {
        if(mensaje!=null && "".compareTo(mensaje)!=0) {
            this.mensaje=mensaje;
        } else {
            this.mensaje="";
        }
    }

    public UsuarioTaxi getUsuarioTaxi() {
        return usuarioTaxi;
    }

    public void setUsuarioTaxi(UsuarioTaxi usuarioTaxi) {
        if(usuarioTaxi!=null) {
            this.usuarioTaxi=usuarioTaxi;
        } else {
            // A null user is replaced by a new UsuarioTaxi so the getters called while building
            // the parameters have an object to work on.
            this.usuarioTaxi=new UsuarioTaxi();
        }
    }

    public Ubicacion getUbicacion() {
        return ubicacion;
    }

    public void setUbicacion(Ubicacion ubicacion) {
        if(ubicacion!=null) {
            this.ubicacion=ubicacion;
        } else {
            // Same rule as setUsuarioTaxi: the origin is never null, so its latitude, address and
            // region getters can be called when the request is built.
            this.ubicacion=new Ubicacion();
        }
    }

    public String getTipoTaxi() {
        return tipoTaxi;
    }

    public void setTipoTaxi(String tipoTaxi) {
        if(tipoTaxi!=null) {
            this.tipoTaxi=tipoTaxi;
        } else {
            // Null becomes "", so the tipoTaxi parameter is always a string.
            this.tipoTaxi="";
        }
    }

    public String getCodigoAleatorio() {
        return codigoAleatorio;
    }

    public void setCodigoAleatorio(String codigoAleatorio) {
        if(codigoAleatorio!=null) {
            this.codigoAleatorio=codigoAleatorio;
        } else {
            this.codigoAleatorio="";
        }
    }

    public Ubicacion getUbicacionDestino() {
        return ubicacionDestino;
    }

    public void setUbicacionDestino(Ubicacion ubicacionDestino) {
        if(ubicacionDestino!=null) {
            this.ubicacionDestino=ubicacionDestino;
        } else {
            // The destination follows the same never-null rule as the origin.
            this.ubicacionDestino=new Ubicacion();
        }
    }

    public double getTarifaMaxima() {
        return tarifaMaxima;
    }

    public void setTarifaMaxima(double tarifaMaxima) {
        this.tarifaMaxima=tarifaMaxima;
    }

    public boolean isSolicitandoTaxi() {
        return solicitandoTaxi;
    }

    public int getIdAgrupacion() {
        return idAgrupacion;
    }

    public void setIdAgrupacion(int idAgrupacion) {
        // Only positive ids are kept; for example -3 and 0 both store 0.
        if(idAgrupacion>0) {
            this.idAgrupacion=idAgrupacion;
        } else {
            this.idAgrupacion=0;
        }
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        // Zero is kept and negative values become 0; for example -1.5 stores 0.
        if(distancia>=0) {
            this.distancia=distancia;
        } else {
            this.distancia=0;
        }
    }

    public String getTiempo() {
        return tiempo;
    }

    /**
     * Null stores the formatted form of 0, the same text the int overload produces for zero or
     * negative input.
     */
    public void setTiempo(String tiempo) {
        if(tiempo!=null) {
            this.tiempo=tiempo;
        } else {
            this.tiempo=TaximetroUtils.formatoTiempo(0);
        }
    }

    /**
     * Zero and negative values are formatted as 0; positive values are formatted as given by
     * TaximetroUtils.formatoTiempo.
     */
    public void setTiempo(int tiempo) {
        if(tiempo>0) {
            this.tiempo=TaximetroUtils.formatoTiempo(tiempo);
        } else {
            this.tiempo=TaximetroUtils.formatoTiempo(0);
        }
    }

    public String getUsuarioDiferente() {
        return usuarioDiferente;
    }

    public void setUsuarioDiferente(String usuarioDiferente) {
        if(usuarioDiferente!=null) {
            this.usuarioDiferente=usuarioDiferente;
        } else {
            this.usuarioDiferente="";
        }
    }

    /**
     * Runs when no request is pending or when cancelar is true; cancelling skips the guard so a
     * cancel can be sent while the first request is still running. The flag is set before the list
     * is built, so repeat calls without cancelar are ignored.
     */
    public void solicitarTaxiWebService(boolean cancelar) {
        if(!solicitandoTaxi || cancelar) {
            solicitandoTaxi=true;
            // En esta Lista se guarda los parámetros que se enviarán al WS
            ArrayList<NombreValor> parametros=new ArrayList<>();
            NombreValor dato;

            dato=new NombreValor("tipoTaxi",tipoTaxi);
            parametros.add(dato);
            // The application key, like most values below, is passed through a Utilerias
            // encryption helper before it is sent.
            dato=new NombreValor("aplicacion", Utilerias.encriptaString("YOUR_APP_KEY"));
            parametros.add(dato);
            dato=new NombreValor("correo", Utilerias.encriptaString(usuarioTaxi.getCorreo()));
            parametros.add(dato);
            dato=new NombreValor("sesion", Utilerias.encriptaString(usuarioTaxi.getSesion()));
            parametros.add(dato);
            dato=new NombreValor("token", Utilerias.encriptaString(usuarioTaxi.getToken()));
            parametros.add(dato);
            dato=new NombreValor("latitudOrigen",Utilerias.encriptaDouble(ubicacion.getLatitud()));
            parametros.add(dato);
            dato=new NombreValor("longitudOrigen", Utilerias.encriptaDouble(ubicacion.getLongitud()));
            parametros.add(dato);
            // The origin address is sent as it stands, without an encryption helper, as are
            // tipoTaxi and the destination address.
            dato=new NombreValor("origen",ubicacion.getDireccionUbicacion());
            parametros.add(dato);
            dato=new NombreValor("codigoAleatorio",Utilerias.encriptaString(codigoAleatorio));
            parametros.add(dato);
            dato=new NombreValor("latitudDestino", Utilerias.encriptaDouble(ubicacionDestino.getLatitud()));
            parametros.add(dato);
            dato=new NombreValor("longitudDestino", Utilerias.encriptaDouble(ubicacionDestino.getLongitud()));
            parametros.add(dato);
            dato=new NombreValor("destino",ubicacionDestino.getDireccionUbicacion());
            parametros.add(dato);
            dato=new NombreValor("tarifaMaxima",Utilerias.encriptaDouble(tarifaMaxima));
            parametros.add(dato);
            dato=new NombreValor("dispositivo", Utilerias.encriptaString("ANDROID"));
            parametros.add(dato);
            // The cancelar entry is present only when cancelling; otherwise the server receives no
            // such key.
            if(cancelar) {
                dato=new NombreValor("cancelar",Utilerias.encriptaString("CANCELAR"));
                parametros.add(dato);
            }
            // Grouping, region fields, distance, time and alternate user are added after the
            // optional cancelar entry, so the list has the same order whether or not it is
            // present.
            dato = new NombreValor("idAgrupacion", Utilerias.encriptaInteger(idAgrupacion));
            parametros.add(dato);
            dato = new NombreValor("paisOrigen", Utilerias.encriptaString(ubicacion.getPais()));
            parametros.add(dato);
            dato = new NombreValor("estadoOrigen", Utilerias.encriptaString(ubicacion.getEstado()));
            parametros.add(dato);
            dato = new NombreValor("municipioOrigen", Utilerias.encriptaString(ubicacion.getMunicipio()));
            parametros.add(dato);
            dato = new NombreValor("coloniaOrigen", Utilerias.encriptaString(ubicacion.getColonia()));
            parametros.add(dato);
            dato = new NombreValor("paisDestino", Utilerias.encriptaString(ubicacionDestino.getPais()));
            parametros.add(dato);
            dato = new NombreValor("estadoDestino", Utilerias.encriptaString(ubicacionDestino.getEstado()));
            parametros.add(dato);
            dato = new NombreValor("municipioDestino", Utilerias.encriptaString(ubicacionDestino.getMunicipio()));
            parametros.add(dato);
            dato = new NombreValor("coloniaDestino", Utilerias.encriptaString(ubicacionDestino.getColonia()));
            parametros.add(dato);
            dato = new NombreValor("distancia", Utilerias.encriptaDouble(distancia));
            parametros.add(dato);
            // The time is sent as the formatted string built by setTiempo, not as a number.
            dato = new NombreValor("tiempo", Utilerias.encriptaString(tiempo));
            parametros.add(dato);
            dato = new NombreValor("usuarioDiferente", Utilerias.encriptaString(usuarioDiferente));
            parametros.add(dato);

            // Passing "POST" makes URLConParametros.setMetodo store POST.
            URLConParametros urlConParametros=new URLConParametros("https://taxi.example/index.php/WebService/solicitarTaxi",parametros,"POST");
            try {
                WebService webService;
                // A non-empty message is handed to the WebService; an empty one uses the
                // constructor that takes false.
                if("".compareTo(mensaje)!=0) {
                    webService=new WebService(this,actividad,mensaje);
                } else {
                    webService=new WebService(this,actividad,false);
                }
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // waiting on the default serial executor.
                webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlConParametros);
            } catch (Exception exc) {
                // If the task cannot be created or started, the flag is reset so the next call may
                // try again; the listener is not told.
                solicitandoTaxi=false;
            }
        }
    }

    /**
     * M&eacute;todo para tratar el resultado al concluir el WebService en caso de &eacute;xito
     *
     * @param datosRecibidos Contenido con los datos recibidos
     */
    @Override
    public void exitoWebService(String datosRecibidos) {
        // A null reply skips parsing: no listener call is made and only the flag is cleared.
        if(datosRecibidos!=null) {
            try {
                JSONObject jsonObject = new JSONObject(datosRecibidos);
                // The "error" and "mensaje" keys are required; if either is missing, a
                // JSONException sends the listener the error_datos_recibidos resource text.
                boolean errorBoolean = jsonObject.getBoolean("error");
                String mensajeRecibido = jsonObject.getString("mensaje");
                if(!errorBoolean) {
                    // On a successful reply, taxisDisponibles, numeroTaxis and the taxi object
                    // must all exist even when no taxi is free, since they are read before the
                    // branch.
                    boolean taxisDisponibles = jsonObject.getBoolean("taxisDisponibles");
                    int numeroTaxis = jsonObject.getInt("numeroTaxis");
                    JSONObject jsonTaxi = jsonObject.getJSONObject("taxi");
                    if(taxisDisponibles) {
                        // A non-null concesion means a driver took the trip and full data follows;
                        // otherwise the request was only sent to numeroTaxis drivers.
                        if (!jsonTaxi.isNull("concesion")) {
                            // Each field is read as a string and decoded by a Utilerias helper
                            // into a string, double or int; a missing key throws JSONException.
                            String tio = Utilerias.valorStringDesencriptado(jsonTaxi.getString("tio"));
                            String nombre = Utilerias.valorStringDesencriptado(jsonTaxi.getString("nombre"));
                            String apellidoPaterno = Utilerias.valorStringDesencriptado(jsonTaxi.getString("apellidoPaterno"));
                            String apellidoMaterno = Utilerias.valorStringDesencriptado(jsonTaxi.getString("apellidoMaterno"));
                            String licencia = Utilerias.valorStringDesencriptado(jsonTaxi.getString("licencia"));
                            String urlImagen = Utilerias.valorStringDesencriptado(jsonTaxi.getString("urlImagen"));
                            double sumaCalificacionesOperador = Utilerias.valorDoubleDesencriptado(jsonTaxi.getString("sumaCalificacionesOperador"));
                            int viajesCalificadosOperador = Utilerias.valorIntDesencriptado(jsonTaxi.getString("viajesCalificadosOperador"));
                            String concesion = Utilerias.valorStringDesencriptado(jsonTaxi.getString("concesion"));
                            String marca = Utilerias.valorStringDesencriptado(jsonTaxi.getString("marca"));
                            String linea = Utilerias.valorStringDesencriptado(jsonTaxi.getString("linea"));
                            String serie = Utilerias.valorStringDesencriptado(jsonTaxi.getString("serie"));
                            String placa = Utilerias.valorStringDesencriptado(jsonTaxi.getString("placa"));
                            String anio = Utilerias.valorStringDesencriptado(jsonTaxi.getString("anio"));
                            // This local tipoTaxi hides the field, so the Vehiculo gets the
                            // server's value rather than the type that was requested.
                            String tipoTaxi = Utilerias.valorStringDesencriptado(jsonTaxi.getString("tipoTaxi"));
                            double sumaCalificacionesVehiculo = Utilerias.valorDoubleDesencriptado(jsonTaxi.getString("sumaCalificacionesVehiculo"));
                            int viajesCalificadosVehiculo = Utilerias.valorIntDesencriptado(jsonTaxi.getString("viajesCalificadosVehiculo"));
                            String curp = Utilerias.valorStringDesencriptado(jsonTaxi.getString("curp"));
                            String telefonoOperador = Utilerias.valorStringDesencriptado(jsonTaxi.getString("telefonoOperador"));
                            String emailOperador = Utilerias.valorStringDesencriptado(jsonTaxi.getString("emailOperador"));
                            String vigenciaLicencia = Utilerias.valorStringDesencriptado(jsonTaxi.getString("vigenciaLicencia"));
                            String vigenciaTIO = Utilerias.valorStringDesencriptado(jsonTaxi.getString("vigenciaTIO"));
                            String urlIdentificacionOficial = Utilerias.valorStringDesencriptado(jsonTaxi.getString("urlIdentificacionOficial"));
                            // This local idAgrupacion likewise hides the field; the value stored
                            // in the Vehiculo comes from the reply.
                            int idAgrupacion = Utilerias.valorIntDesencriptado(jsonTaxi.getString("idAgrupacion"));
                            int numeroAsientos = Utilerias.valorIntDesencriptado(jsonTaxi.getString("numeroAsientos"));
                            String color = Utilerias.valorStringDesencriptado(jsonTaxi.getString("color"));
                            String urlFotoFrente = Utilerias.valorStringDesencriptado(jsonTaxi.getString("urlFotoFrente"));
                            String urlFotoLateral = Utilerias.valorStringDesencriptado(jsonTaxi.getString("urlFotoLateral"));
                            String combustible = Utilerias.valorStringDesencriptado(jsonTaxi.getString("combustible"));
                            String folioRevistaFisicoMecanica = Utilerias.valorStringDesencriptado(jsonTaxi.getString("folioRevistaFisicoMecanica"));
                            String vigenciaRevistaFisicoMecanica = Utilerias.valorStringDesencriptado(jsonTaxi.getString("vigenciaRevistaFisicoMecanica"));
                            String polizaSeguro = Utilerias.valorStringDesencriptado(jsonTaxi.getString("polizaSeguro"));

                            // The driver is built with "" in the seventh position, a value the
                            // reply does not supply.
                            Operador operador = new Operador(tio, nombre, apellidoPaterno, apellidoMaterno, licencia, urlImagen, "",
                                    sumaCalificacionesOperador, viajesCalificadosOperador, curp, telefonoOperador, emailOperador, vigenciaLicencia,
                                    vigenciaTIO, urlIdentificacionOficial);
                            Vehiculo vehiculo = new Vehiculo(concesion, marca, linea, serie, placa, anio, tipoTaxi, sumaCalificacionesVehiculo,
                                    viajesCalificadosVehiculo, idAgrupacion, color, urlFotoFrente, urlFotoLateral, combustible, numeroAsientos,
                                    folioRevistaFisicoMecanica, vigenciaRevistaFisicoMecanica, polizaSeguro);

                            // The vehicle and driver are saved under "MiViaje" with this request's
                            // codigoAleatorio before the Toast and before the listener hears
                            // ACEPTADA.
                            Sesion.guardaSesion(actividad, vehiculo, operador, "MiViaje", codigoAleatorio, "");
                            Toast.makeText(actividad, mensajeRecibido, Toast.LENGTH_LONG).show();
                            solicitarTaxiWebServiceListener.exitoSolicitarTaxiWebServiceListener(ACEPTADA);
                        } else {
                            // Solo se mandó la solicitud a numeroTaxis No se tienen los datos del operador y vehiculo
                            solicitarTaxiWebServiceListener.exitoSolicitarTaxiWebServiceListener("Se envió la invitación");
                            // The listener is told before the Toast appears; for example
                            // numeroTaxis = 3 shows "Se está conectando con 3 taxis".
                            Toast.makeText(actividad, "Se está conectando con " + numeroTaxis + " taxis", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // No hay taxis Disponibles Mostrar el mensaje
                        solicitarTaxiWebServiceListener.fracasoSolicitarTaxiWebServiceListener(mensajeRecibido);
                    }
                } else {
                    // Error replies must include "salir"; true maps to SALIR, false forwards the
                    // server message, and a missing key falls to the JSONException branch.
                    if(jsonObject.getBoolean("salir")) {
                        solicitarTaxiWebServiceListener.fracasoSolicitarTaxiWebServiceListener(SALIR);
                    } else {
                        solicitarTaxiWebServiceListener.fracasoSolicitarTaxiWebServiceListener(mensajeRecibido);
                    }
                }
            } catch (JSONException exc) {
                // The fallback text comes from the Context's resources.
                solicitarTaxiWebServiceListener.fracasoSolicitarTaxiWebServiceListener(actividad.getResources().getText(R.string.error_datos_recibidos).toString());
            }
        }
        // Cleared on every path, but only after the listener has run, so a new
        // solicitarTaxiWebService(false) made inside a callback is ignored.
        solicitandoTaxi=false;
    }

    /**
     * M&eacute;todo para tratar el error al concluir el WebService en caso de fracaso
     * @param error	Mensaje que contiene el error que ocasionó el fracaso
     */
    @Override
    public void fracasoWebService(String error) {
        // The error text is not used: every transport failure reaches the listener as REINTENTAR.
        solicitarTaxiWebServiceListener.fracasoSolicitarTaxiWebServiceListener(REINTENTAR);
        solicitandoTaxi=false;
    }

    /**
     * Success receives ACEPTADA or the invitation text; failure receives REINTENTAR, SALIR, a
     * server message or the resource error text.
     */
    public interface SolicitarTaxiWebServiceListener {
        void exitoSolicitarTaxiWebServiceListener(String respuesta);
        void fracasoSolicitarTaxiWebServiceListener(String error);
    }
}
