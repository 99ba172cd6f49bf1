package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a concession code, the user's position and the session email to the server, then hands the
 * decrypted operator and vehicle data, or a failure, to the listener. Every outgoing value goes
 * through Utilerias encryption except a concession that arrives already encrypted.
 */
public class ObtenerDatosQuejaWebService implements WebService.WebServiceListener{

    //constante que controla la recursividad del webService
    public static final String REINTENTAR = "REINTENTAR";

    //LatLng que guarda mi ubicacion
    private LatLng miUbicacion;

    //Listener de la actividad que instancie esta clase, que mandara llamar el metodo exitoWebService
    private ObtenerDatosQuejaWebServiceListener obtenerDatosQuejaWebServiceListener;

    //avisa si se debe lanzar un mensaje dependiendo la respuesta que se recibe del servidor
    private boolean mensajes;

    //controla si se revisara la distancia a la que se encuentra el usuario del punto seleccionado
    private boolean revisarDistancia;

    //controla si la concesionQueja enviada viene encriptada o no
    private boolean encriptada;

    /**
     * Used for toasts, string resources and the session lookup; it can be null when setActividad
     * received null or a detached fragment.
     */
    private Context actividad;

    /**
     * Kept so mostrarMensaje can cancel the last toast before showing a new one.
     */
    private Toast ToastErrorDatos;

    /**
     * A null position ends up as (0,0) through setMiUbicacion, so obtenerConcesionQuejaServidor
     * can always read latitude and longitude.
     */
    public ObtenerDatosQuejaWebService(LatLng miUbicacion, Context actividad, ObtenerDatosQuejaWebServiceListener obtenerDatosQuejaWebServiceListener, boolean mensajes, boolean revisarDistancia, boolean encriptada)
    {
        if(miUbicacion != null) {
            setMiUbicacion(miUbicacion);
        }
        else
        {
            setMiUbicacion(null);
        }
        setActividad(actividad);
        this.obtenerDatosQuejaWebServiceListener = obtenerDatosQuejaWebServiceListener;
        this.mensajes = mensajes;
        this.revisarDistancia = revisarDistancia;
        this.encriptada = encriptada;
    }

    /**
     * An android.app.Fragment is not a Context, so it is resolved to its host activity;
     * getActivity() returns null while the fragment is detached, which leaves actividad null.
     */
    public void setActividad(Object actividad) {
        if(actividad != null && actividad instanceof Activity)
        {
            this.actividad = (Context) actividad;
        } else if(actividad != null && actividad instanceof Fragment)
        {
            this.actividad = ((Fragment) actividad).getActivity();
        } else if(actividad != null && actividad instanceof Context)
        {
            this.actividad = (Context) actividad;
        } else if(actividad != null)
        {
            this.actividad = (Context) actividad;
        } else
        {
            this.actividad = null;
        }
    }

    public LatLng getMiUbicacion() {
        return miUbicacion;
    }

    /**
     * Keeps miUbicacion non-null; for example, a missing location is sent to the server as
     * latitude 0.0 and longitude 0.0.
     */
    public void setMiUbicacion(LatLng miUbicacion) {
        if(miUbicacion != null) {
            this.miUbicacion = miUbicacion;
        }
        else
        {
            this.miUbicacion = new LatLng(0,0);
        }
    }
    /**
     * Metodo que recibe como parametro la concesionQueja, busca al operador a una distancia de 500 metros
     * e inicializara el proceso de enviar los datos al servidor, elaborar la
     * llamada al WebService y elaborar el URLConParametros requerido por el WebService
     *
     * @param concesionQueja    concesion del operador que se desea buscar y obtener sus datos
     */
    public void obtenerConcesionQuejaServidor(String concesionQueja)
    {
        //Lista de parametros para enviar al servidor
        ArrayList<NombreValor> listaDeParametros = new ArrayList<NombreValor>();
        // Requires a logged-in session: the user's email is appended at the end of this list, and
        // the returned usuario is used without a null check.
        listaDeParametros.add(new NombreValor("aplicacion",Utilerias.encriptaString("APP_TOKEN_PLACEHOLDER")));

        //si la concesionQueja viene encriptada la cargamos directamente a la lista de parametros
        if(encriptada)
        {
            // With encriptada true the code is sent exactly as received, so the caller must pass
            // it already encrypted; the "encriptada" parameter below tells the server which form
            // it got.
            listaDeParametros.add(new NombreValor("codigoConcesion", concesionQueja));
        }
        //si no necesitamos encriptar la concesionQueja y cargarla a la lista de parametros
        else
        {
            listaDeParametros.add(new NombreValor("codigoConcesion", Utilerias.encriptaString(concesionQueja)));
        }

        if(revisarDistancia)
        {
            // "revisar" asks the server to check the user's distance to the point; it is paired
            // with the 500-meter radius sent in "metros".
            listaDeParametros.add(new NombreValor("revisar",Utilerias.encriptaString("SI")));
        }
        else
        {
            listaDeParametros.add(new NombreValor("revisar",Utilerias.encriptaString("NO")));
        }

        listaDeParametros.add(new NombreValor("latitud",Utilerias.encriptaDouble(miUbicacion.latitude)));
        listaDeParametros.add(new NombreValor("longitud",Utilerias.encriptaDouble(miUbicacion.longitude)));
        listaDeParametros.add(new NombreValor("metros",Utilerias.encriptaInteger(500)));

        if(encriptada)
        {
            listaDeParametros.add(new NombreValor("encriptada",Utilerias.encriptaString("SI")));
        }
        else
        {
            listaDeParametros.add(new NombreValor("encriptada",Utilerias.encriptaString("NO")));
        }

        //obtenemos el correo del usuario en sesion
        UsuarioTaxi usuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(actividad);
        //Agregamos el correo del usuario a los parametros
        listaDeParametros.add(new NombreValor("correo",Utilerias.encriptaString(usuarioTaxi.getCorreo())));

        //cargar URLConParametros del WebService que obtiene los datos de la concesion
        URLConParametros validaURL = new URLConParametros("https://api.example/index.php/WebService/obtenerConcesionQueja", listaDeParametros, "POST");
        // After a successful launch, exitoWebService or fracasoWebService reports the result. If
        // construction or launch throws, the exception is only printed and the listener hears
        // nothing.
        try
        {
            //ejecuta el webService
            WebService webService = new WebService(this,"Verificando datos ...",true);
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, validaURL);
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Metodo CallBack cuando el WebService fue exitoso este metodo se llama directamente del webService.java
     * se procesa la informacion enviada para saber si fue exitosa o mostrar un mensaje de...
     *
     * @param datos    contiene los datos enviados por el WebService en un String para ser procesados como tal
     */
    public void exitoWebService(String datos)
    {
        // A null response ends here without calling either listener method.
        if(datos != null)
        {
            // Declared outside the try so the catch can still show the server's message when
            // "mensaje" was read and a later key failed.
            String respuestaServidor = null;
            try
            {
                JSONObject parentObject = new JSONObject(datos);
                // A missing "error" or "mensaje" key throws JSONException, and the listener then
                // gets REINTENTAR.
                boolean error_server = parentObject.getBoolean("error");
                respuestaServidor = parentObject.getString("mensaje");

                if(!error_server)
                {
                    // On success the response must contain a "viaje" object; only its optional
                    // "enViaje" field is read.
                    JSONObject jsonObjectviaje = parentObject.getJSONObject("viaje");

                    // Without "enViaje" the default "0" makes esViaje false; only "1" or "2" count
                    // as being in a trip.
                    String esViajeString = "0";
                    //Verifica que existe el campo enViaje para validar si es viaje activo o viaje inactivo el viaje inactivo se refiere a que acepto el operador recientemente el taxi que solicitamos por lo tanto nuestro viaje ya esta enmarcado con un idViajeLlamado pero falta que el operador marque cuando empiece el viaje para convertirlo en viaje activo
                    if(jsonObjectviaje.has("enViaje"))
                    {
                        esViajeString = jsonObjectviaje.getString("enViaje");
                    }

                    //si enViaje es uno o dos se refiere a que el usuario se encuentra en un viaje
                    boolean esViaje = "1".equals(esViajeString) || "2".equals(esViajeString);

                    // All operator and vehicle fields are read from the top level, not from
                    // "viaje", and each one is decrypted. Any missing key throws JSONException, so
                    // the listener gets REINTENTAR instead of partial data.
                    String tio = Utilerias.valorStringDesencriptado(parentObject.getString("tio"));
                    String nombre = Utilerias.valorStringDesencriptado(parentObject.getString("nombre"));
                    String apellidoPaterno = Utilerias.valorStringDesencriptado(parentObject.getString("apellidoPaterno"));
                    String apellidoMaterno = Utilerias.valorStringDesencriptado(parentObject.getString("apellidoMaterno"));
                    String licencia = Utilerias.valorStringDesencriptado(parentObject.getString("licencia"));
                    String urlImagen = Utilerias.valorStringDesencriptado(parentObject.getString("urlImagen"));
                    double operadorCalificacionSuma = Utilerias.valorDoubleDesencriptado(parentObject.getString("sumaCalificacionesOperador"));
                    int operadorCalificacionTotal = Utilerias.valorIntDesencriptado(parentObject.getString("viajesCalificadosOperador"));
                    String concesionString = Utilerias.valorStringDesencriptado(parentObject.getString("concesion"));
                    String marca = Utilerias.valorStringDesencriptado(parentObject.getString("marca"));
                    String linea = Utilerias.valorStringDesencriptado(parentObject.getString("linea"));
                    String serie = Utilerias.valorStringDesencriptado(parentObject.getString("serie"));
                    String placas = Utilerias.valorStringDesencriptado(parentObject.getString("placa"));
                    String anio = Utilerias.valorStringDesencriptado(parentObject.getString("anio"));
                    String tipoTaxi = Utilerias.valorStringDesencriptado(parentObject.getString("tipoTaxi"));
                    String codigoAleatorio = Utilerias.valorStringDesencriptado(parentObject.getString("codigoAleatorio"));
                    double vehiculoCalificacionSuma = Utilerias.valorDoubleDesencriptado(parentObject.getString("sumaCalificacionesVehiculo"));
                    int vehiculoCalificacionTotal = Utilerias.valorIntDesencriptado(parentObject.getString("viajesCalificadosVehiculo"));

                    // An empty string and nulls fill the Operador fields this response does not
                    // carry.
                    Operador operador = new Operador(tio, nombre, apellidoPaterno, apellidoMaterno, licencia,
                            urlImagen, "", operadorCalificacionSuma, operadorCalificacionTotal, null,
                            null, null, null, null, null);

                    // Zeros and nulls fill the Vehiculo fields this response does not carry. The
                    // listener call after this always receives errorServidor false, since this
                    // branch runs only when "error" is false.
                    Vehiculo vehiculo = new Vehiculo(concesionString, marca, linea, serie, placas, anio,
                            tipoTaxi, vehiculoCalificacionSuma, vehiculoCalificacionTotal, 0, null, null,
                            null, null, 0, null, null, null);

                    //Si la consulta fue exitosa entonces se lanza el métodoObtenerDatosQueja indicando que regreso error el webService y el objeto que contiene todos los datos para mostrar información de operador y vehículo.
                    obtenerDatosQuejaWebServiceListener.exitoObtenerDatosQuejaWebService(operador, vehiculo, esViaje, respuestaServidor, error_server);

                }
                else
                {
                    //Si la respuesta fue con errores se avisa al listener enviandole el mensaje del servidor
                    obtenerDatosQuejaWebServiceListener.fracasoObtenerDatosQuejaWebService(respuestaServidor);
                }

            } catch(JSONException e)
            {
                //muestra el mensaje del servidor si se obtuvo, si no un mensaje de error de datos del servidor
                if(respuestaServidor != null && !"".equals(respuestaServidor))
                {
                    mostrarMensaje(respuestaServidor);
                } else
                {
                    mostrarMensaje(actividad.getResources().getText(R.string.error_datos_servidor).toString());
                }
                //Si hubo un error del servidor se lanza fracasoWebService indicándole un REINTENTAR para volver a consultar si existe ese operador.
                obtenerDatosQuejaWebServiceListener.fracasoObtenerDatosQuejaWebService(REINTENTAR);
            }
        }

    }

    /**
     * Metodo CallBack cuando el WebService fallo este metodo se llama directamente del webService.java
     * se muestra un mensaje si el WebService fallo
     *
     * @param error    contiene el error que se pudo obtener del WebService
     */
    public void fracasoWebService(String error)
    {
        // The received error text is not shown. The user always sees the generic server-data
        // message, and the listener gets REINTENTAR so the caller can repeat the same query.
        mostrarMensaje(actividad.getResources().getText(R.string.error_datos_servidor).toString());
        //Si hubo un error del servidor se lanza fracasoWebService indicándole un REINTENTAR para volver a consultar si existe ese operador.
        obtenerDatosQuejaWebServiceListener.fracasoObtenerDatosQuejaWebService(REINTENTAR);
    }

    /**
     * Metodo CallBack cuando necesita mostrar un mensaje a el usuario.
     * *
     * @param mensaje    contiene el mensaje que se desea mostrar a el usuario.
     */
    private void mostrarMensaje(String mensaje)
    {
        //si debe mostrar mensajes y se tiene una actividad entonces entra el control para asi evitar que marque error
        if(mensajes && actividad != null)
        {
            // Cancels the previous toast so repeated failures replace the message instead of
            // queuing several toasts.
            if(ToastErrorDatos != null)
            {
                ToastErrorDatos.cancel();
            }
            //Muestra el mensaje al usuario
            ToastErrorDatos = Toast.makeText(actividad,mensaje,Toast.LENGTH_SHORT);
            ToastErrorDatos.show();
        }
    }

    /**
     * interface del que va a obtener todos los eventos de cuando los WebServices de consultar operador regresen una respuesta.
     */
    public interface ObtenerDatosQuejaWebServiceListener
    {
        /**
         * método de exitoWebService que se llamara cuando se reciba respuesta exitosa del WebService y se obtuvieron los datos correctamente poder mostrarlos correctamente.
         *
         * @param operador  contiene los datos correctos para poder mostrar la información del operador en la actividad.
         * @param vehiculo  contiene los datos correctos para poder mostrar la información del vehiculo en la actividad.
         * @param esViaje   contiene si se debe realizar una acción cuando el usuario se encuentra en un viaje la actividad debe decidir dependiendo lo que se deberá realizar.
         * @param errorServidor que indica si hubo un error de parte del servidor o fue éxitoso solo dará true o false
         * @param mensaje contiene el mensaje respuesta del servidor acerca de lo que ocurrió al consultar los datos
         */
        void exitoObtenerDatosQuejaWebService(Operador operador, Vehiculo vehiculo, boolean esViaje, String mensaje, boolean errorServidor);
        /**
         * método de fracasoWebService que se llamara cuando no se obtenga resultado del WebService y NO se obtuvieron los datos correctamente.
         *
         * @param mensaje contiene el mensaje del servidor o REINTENTAR si se debe volver a realizar la consulta.
         */
        void fracasoObtenerDatosQuejaWebService(String mensaje);
    }

}
