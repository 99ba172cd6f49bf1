/*
 * Fetches the user's trip history from the server and stores it in the local database.
 * obtenViajesWebService posts the encrypted app id and user email through a WebService task on the
 * thread pool; that task then calls back exitoWebService or fracasoWebService. On success, each
 * JSON trip becomes an Operador, a Vehiculo, an origin and a destination Ubicacion, and a Viaje,
 * which is written through DBHelper before the listener is told. Failures reach the listener with
 * one of three kinds of text: REINTENTAR for a transport failure, the server's own message when it
 * flags an error, or a fixed text when the body cannot be parsed. The constructor must run before
 * obtenViajesWebService, because the request reads usuarioTaxi and actividad.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Viaje;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the WebService callback target, so the outcome of each request arrives here rather than
 * at the caller, and is then relayed through ObtenViajesWebServiceListener.
 */
public class ObtenViajesWebService implements WebService.WebServiceListener
{
    //region VARIABLES

    //Variables/Atributos de la clase
    private static final boolean DEBUG = false;
    /**
     * Never null after setUsuarioTaxi; only its email is sent in the request.
     */
    private UsuarioTaxi usuarioTaxi;
    /**
     * Passed unchanged to the WebService constructor, and also decides whether a parse failure
     * shows a toast.
     */
    private boolean mensajes;

    // Respuesta cuando regresa algún problema de conexión
    public static final String REINTENTAR = "REINTENTAR";

    //Interfaz para los eventos de este web service
    private ObtenViajesWebServiceListener obtenViajesWebServiceListener;

    //Actividad donde se va a mostrar los mensajes
    private Context actividad;

    //endregion VARIABLES

    //region INTERFAZ

    //Interfaz para controlar los eventos del web service de obtener viajes
    public interface ObtenViajesWebServiceListener
    {
        //Metodo que se ejecuta cuando se termina de solicitar viajes web service
        public void exitoObtenViajesWebService(String mensaje);

        //Metodo que se ejecuta cuando hubo algun error al solicitar viajes web service
        public void fracasoObtenViajesWebService(String mensajeError);
    }

    //endregion INTERFAZ

    //region CONSTRUCTOR

    //Constructor de la clase
    public ObtenViajesWebService(UsuarioTaxi usuarioTaxi, Context actividad, ObtenViajesWebServiceListener obtenViajesWebServiceListener, boolean mensajes)
    {
        //Obtenemos los datos ingresados por el usuario
        setUsuarioTaxi(usuarioTaxi);
        // Must be resolved before a request, since the same context goes to WebService, to
        // DBHelper for every stored trip, and to the error toast.
        setActividad(actividad);
        this.obtenViajesWebServiceListener = obtenViajesWebServiceListener;
        this.mensajes = mensajes;
    }

    //endregion CONSTRUCTOR

    //region SETS Y GETS

    public void setActividad(Object actividad)
    {
        // Resolves the argument to a Context: an Activity is kept, a Fragment is replaced by the
        // activity it is attached to, any other Context is kept, and anything else (including
        // null) leaves actividad null; for example a Fragment argument stores
        // fragment.getActivity(), which is null while the fragment is detached.
        if (actividad != null && actividad instanceof Activity)
        {
            this.actividad = (Activity) actividad;
        }
        else if (actividad != null && actividad instanceof Fragment)
        {
            Fragment fragment = (Fragment) actividad;
            this.actividad = fragment.getActivity();
        }
        else if(actividad != null && actividad instanceof Context)
        {
            this.actividad = (Context) actividad;
        }
        else
        {
            this.actividad = null;
        }
    }

    public UsuarioTaxi getUsuarioTaxi()
    {
        return usuarioTaxi;
    }

    /**
     * A null user is replaced with a new UsuarioTaxi, so usuarioTaxi.getCorreo() in the request
     * never dereferences null.
     */
    public void setUsuarioTaxi(UsuarioTaxi usuarioTaxi)
    {
        if(usuarioTaxi != null)
        {
            this.usuarioTaxi = usuarioTaxi;
        }
        else
        {
            this.usuarioTaxi = new UsuarioTaxi();
        }
    }

    //endregion SETS Y GETS

    //region MANEJADORES WEB SERVICE

    //Metodo para obtener todos los viajss registrados
    public void obtenViajesWebService()
    {
        //Configuramos el web service
        ArrayList<NombreValor> nombreValorArray = new ArrayList<>();
        // Both request values go through Utilerias.encriptaString; the request carries only these
        // two parameters.
        nombreValorArray.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_ID_PLACEHOLDER")));
        nombreValorArray.add(new NombreValor("correo",Utilerias.encriptaString(usuarioTaxi.getCorreo())));
        // Sent as a POST to the trip-list endpoint; the WebService task performs it off the
        // calling thread.
        URLConParametros urlConParametros = new URLConParametros("https://servidor-taxis.example/index.php/WebService/obtenViajes", nombreValorArray, "POST");

        //Ejecutamos el web service para acceder al servicio
        try
        {
            (new WebService(this, actividad, mensajes)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlConParametros);
        }
        catch(Exception error)
        {
        }
    }

    /**
     * Parses the body, stores every trip, then reports success; any exception thrown while parsing
     * or storing skips the rest and ends in the catch below.
     */
    @Override
    public void exitoWebService(String respuestaJson)
    {
        try
        {
            //Obtenemos el resultado del servidor
            JSONObject json = new JSONObject(respuestaJson);
            // getBoolean and getString throw if the key is missing, so a body without "error" or
            // "mensaje" is handled as a parse failure.
            boolean error = json.getBoolean("error");
            // Read before the error check, but on success the listener receives an empty string
            // rather than this value.
            String mensaje = json.getString("mensaje");

            //Verificamos si todo se envio bien al servidor
            if(!error)
            {
                //Obtenemos los datos de la matriz
                JSONArray datos = json.getJSONArray("viajes");

                //Obtenemos la cantidad de registros
                Integer cantidad = datos.length();
                //Recorremos todos los viajes del json array
                for(int i = 0; i < cantidad; i++)
                {
                    //Obtenemos el json individual de cada viaje
                    JSONObject jsonDato = datos.getJSONObject(i);

                    //Obtenemos los valores de cada viaje
                    String concesion = jsonDato.getString("concesion");
                    String tio = jsonDato.getString("tio");
                    String fechaInicio = jsonDato.getString("fechaInicio");
                    String fecha = jsonDato.getString("fecha");
                    String tarifaCalculada = jsonDato.getString("tarifaCalculada");
                    String tarifaMaxima = jsonDato.getString("tarifaMaxima");
                    String distancia = jsonDato.getString("distancia");
                    String tiempo = jsonDato.getString("tiempo");
                    String direccionOrigen = jsonDato.getString("origen");
                    // Coordinates must be numeric; org.json getDouble also accepts numeric
                    // strings, and anything else throws and aborts the loop.
                    double latitudOrigen = jsonDato.getDouble("latitudOrigen");
                    double longitudOrigen = jsonDato.getDouble("longitudOrigen");
                    String direccionDestino = jsonDato.getString("destino");
                    double latitudDestino = jsonDato.getDouble("latitudDestino");
                    double longitudDestino = jsonDato.getDouble("longitudDestino");
                    String email = jsonDato.getString("email");
                    String codigoAleatorio = jsonDato.getString("codigoAleatorio");
                    String nombreTarifa = jsonDato.getString("nombreTarifa");
                    int idAgrupacion = jsonDato.getInt("idAgrupacion");

                    String paisOrigen = jsonDato.getString("paisOrigen");
                    String estadoOrigen = jsonDato.getString("estadoOrigen");
                    String municipioOrigen = jsonDato.getString("municipioOrigen");
                    String coloniaOrigen = jsonDato.getString("coloniaOrigen");

                    String paisDestino = jsonDato.getString("paisDestino");
                    String estadoDestino = jsonDato.getString("estadoDestino");
                    String municipioDestino = jsonDato.getString("municipioDestino");
                    String coloniaDestino = jsonDato.getString("coloniaDestino");

                    String usuarioDiferente = jsonDato.getString("usuarioDiferente");
                    String tipoTaxi = jsonDato.getString("tipoTaxi");
                    String urlFotoFrente = jsonDato.getString("urlFotoFrente");
                    String urlFotoLateral = jsonDato.getString("urlFotoLateral");
                    String placa = jsonDato.getString("placa");
                    String marca = jsonDato.getString("marca");
                    String linea = jsonDato.getString("linea");
                    String serie = jsonDato.getString("serie");
                    String anio = jsonDato.getString("anio");
                    String color = jsonDato.getString("color");

                    String nombreAgrupacion = jsonDato.getString("nombreAgrupacion");
                    String estado = jsonDato.getString("estado");
                    String municipio = jsonDato.getString("municipio");

                    String  operadorNombre = jsonDato.getString("operadorNombre");
                    String  operadorApellidoPaterno = jsonDato.getString("operadorApellidoPaterno");
                    String  operadorApellidoMaterno = jsonDato.getString("operadorApellidoMaterno");
                    String  operadorUrlImagen = jsonDato.getString("operadorUrlImagen");
                    String  operadorTelefono = jsonDato.getString("operadorTelefono");
                    String  operadorEmail = jsonDato.getString("operadorEmail");
                    String  licencia = jsonDato.getString("licencia");

                    String  usuarioNombre = jsonDato.getString("usuarioNombre");
                    String  usuarioApellidoPaterno = jsonDato.getString("usuarioApellidoPaterno");
                    String  usuarioApellidoMaterno = jsonDato.getString("usuarioApellidoMaterno");
                    String  usuarioUrlImagen = jsonDato.getString("usuarioUrlImagen");
                    String  ussuarioTelefono = jsonDato.getString("usuarioTelefono");
                    
                    // Only fields present in the response are filled; the remaining constructor
                    // slots get empty strings and zeros.
                    Operador operador = new Operador(
                            tio,
                            operadorNombre,
                            operadorApellidoPaterno,
                            operadorApellidoMaterno,
                            licencia,
                            operadorUrlImagen,
                            "",
                            0.0,
                            0,
                            "",
                            operadorTelefono,
                            operadorEmail,
                            "",
                            "",
                            "");

                    // Built the same way, with idAgrupacion from the trip and empty or zero values
                    // for slots the response does not supply.
                    Vehiculo vehiculo = new Vehiculo(
                            concesion,
                            marca,
                            linea,
                            serie,
                            placa,
                            anio,
                            tipoTaxi,
                            0.0,
                            0,
                            idAgrupacion,
                            color,
                            urlFotoFrente,
                            urlFotoLateral,
                            "",
                            0,
                            "",
                            "",
                            "");

                    // Combines coordinates, address text and the
                    // country/state/municipality/neighbourhood fields into the pickup location.
                    Ubicacion ubiOrigen = new Ubicacion(
                            latitudOrigen,
                            longitudOrigen,
                            direccionOrigen,
                            paisOrigen,
                            estadoOrigen,
                            municipioOrigen,
                            coloniaOrigen);

                    // Same shape as the origin, filled from the destination keys.
                    Ubicacion ubiDestino = new Ubicacion(
                            latitudDestino,
                            longitudDestino,
                            direccionDestino,
                            paisDestino,
                            estadoDestino,
                            municipioDestino,
                            coloniaDestino);


                    // Groups dates, fare, distance and time (all kept as strings), together with
                    // the operator, vehicle and both locations, into one record.
                    Viaje viaje = new Viaje(
                            fechaInicio,
                            fecha,
                            tarifaCalculada,
                            tarifaMaxima,
                            distancia,
                            tiempo,
                            operador,
                            vehiculo,
                            ubiOrigen,
                            ubiDestino,
                            email,
                            usuarioDiferente,
                            codigoAleatorio,
                            nombreTarifa);

                    // Writes each trip as soon as it is built, so if trip three of five has a
                    // missing key, trips one and two remain stored even though the listener then
                    // receives a failure.
                    DBHelper.getInstance(actividad).addOrUpdateViajeToDB(viaje,1);
                }

                // Called even when the "viajes" array is empty, so zero trips still counts as
                // success.
                obtenViajesWebServiceListener.exitoObtenViajesWebService("");
            }
            else
            {
                //Verificamos si tiene mensaje que mostrar
                if(mensaje != null && !"".equals(mensaje))
                {
                    // Only a non-empty server message is forwarded; when "error" is true and
                    // "mensaje" is empty, neither listener method is called.
                    obtenViajesWebServiceListener.fracasoObtenViajesWebService(mensaje);
                }
            }
        }
        catch(Exception error)
        {
            // The toast needs both the mensajes flag and a resolved context; with a Fragment that
            // was detached at construction, actividad is null and no toast appears.
            if(mensajes && actividad != null)
            {
                Toast.makeText(actividad, actividad.getResources().getText(R.string.error_datos_servidor), Toast.LENGTH_SHORT).show();
            }

            // This fixed text differs from REINTENTAR, so the listener can tell a parse failure
            // apart from a transport failure.
            obtenViajesWebServiceListener.fracasoObtenViajesWebService("No se obtuvieron las preferencias del servidor");
        }
    }

    /**
     * Invoked by WebService when the request itself fails, before any JSON is available.
     */
    @Override
    public void fracasoWebService(String error)
    {
        // Sends the public REINTENTAR constant instead of the error text, so callers can compare
        // against ObtenViajesWebService.REINTENTAR to detect connection problems.
        obtenViajesWebServiceListener.fracasoObtenViajesWebService(REINTENTAR);
    }

    //endregion MANEJADORES WEB SERVICE
}
