package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Coordenada;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PuntoDeColor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PuntoDeColorGeocerca;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ruta;

import org.json.JSONObject;

/**
 * Asks the server for routes between origen and destino, parses the JSON in a second AsyncTask and
 * delivers one Ruta per route. Every failure reaches the listener as "Error".
 */
public class ObtenerPolylineaTask implements WebService.WebServiceListener
{
    private Context actividad;
    private ObtenerPolylineaTaskListener obtenerPolylineaTaskListener;
    private Coordenada origen;
    private Coordenada destino;
    private String urlDireccions;
    private String mensaje;


    public ObtenerPolylineaTask(Context actividad, ObtenerPolylineaTaskListener obtenerPolylineaTaskListener,
                                Coordenada origen,Coordenada destino,String mensaje)
    {
        setActividad(actividad);
        this.obtenerPolylineaTaskListener = obtenerPolylineaTaskListener;
        setOrigen(origen);
        setDestino(destino);
        setMensaje(mensaje);
    }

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
        } else
        {
            this.actividad = null;
        }
    }

    public Coordenada getOrigen() {
        return origen;
    }

    /**
     * origen is never null, so obtenPolyLinea can read its coordinates without a check; setDestino
     * keeps the same rule for destino.
     */
    public void setOrigen(Coordenada origen) {

        if(origen != null) {
            this.origen = origen;
        }
        else
        {
            this.origen = new Coordenada();
        }
    }

    public Coordenada getDestino() {
        return destino;
    }

    public void setDestino(Coordenada destino) {
        if(destino != null) {
            this.destino = destino;
        }
        else
        {
            this.destino = new Coordenada();
        }
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public void obtenPolyLinea()
    {
        // Coordinates go out as plain String.valueOf text, with no Utilerias encryption, and so
        // does "aplicacion".
        String latorigenString = String.valueOf(origen.getLatitud());
        String longorigenString = String.valueOf(origen.getLongitud());
        String latdestinoString = String.valueOf(destino.getLatitud());
        String longdestinoString = String.valueOf(destino.getLongitud());

        //Lista de parametros para enviar al servidor
        ArrayList<NombreValor> listaDeParametros = new ArrayList<NombreValor>();
        listaDeParametros.add(new NombreValor("aplicacion", "APP_TOKEN_PLACEHOLDER"));
        listaDeParametros.add(new NombreValor("latitudOrigen", latorigenString));
        listaDeParametros.add(new NombreValor("longitudOrigen", longorigenString));
        listaDeParametros.add(new NombreValor("latitudDestino", latdestinoString));
        listaDeParametros.add(new NombreValor("longitudDestino", longdestinoString));

        //cargar URLConParametros del WebService que obtiene la ruta entre origen y destino
        URLConParametros validaURL = new URLConParametros("https://api.example/index.php/WebService/obtenDirections", listaDeParametros, "POST");
        try
        {
            WebService webService = new WebService(this,actividad,mensaje);
            // If building or launching throws, nothing is reported and neither listener method is
            // called.
            webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, validaURL);
        } catch(Exception e)
        {

        }
    }

    /**
     * Parsing runs in its own AsyncTask so the JSON work stays off the UI thread; execute uses the
     * default serial executor.
     */
    public void exitoWebService(String result)
    {
        // Invokes the thread for parsing the JSON data
        ParserTask parserTask = new ParserTask();
        parserTask.execute(result);
    }

    /**
     * The argument is ignored and the listener always receives "Error". The toast is skipped when
     * there is no Context.
     */
    public void fracasoWebService(String error)
    {
        if(actividad != null)
        {
            Toast.makeText(actividad,actividad.getResources().getText(R.string.error_datos_servidor),Toast.LENGTH_SHORT).show();
        }
        this.obtenerPolylineaTaskListener.fracasoObtenerPolylineaTask("Error");
    }

    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        // parser de la respuesta de directions
        DirectionsJSONParser parser;

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            // Stays null on any exception, which onPostExecute treats as failure.
            List<List<HashMap<String, String>>> routes = null;

            try{
                jObject = new JSONObject(jsonData[0]);
                parser = new DirectionsJSONParser();
                // Starts parsing data
                routes = parser.parse(jObject);
            }catch(Exception e){
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result)
        {
            ArrayList<Ruta> listaPolylineas = new ArrayList<Ruta>();

            if(parser != null && result != null)
            {
                // Each entry is "tiempo,distancia", matched to routes by index. For example,
                // "620,4300" gives 620 seconds and 4300 meters.
                List<String> listaRutas = parser.getListaDistanciaDuracion();

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(actividad);

                // recorre toda la lista resultante del webservice
                for(int i=0;i<result.size();i++)
                {
                    Ruta ruta = new Ruta();

                    // A route without a matching entry keeps Ruta's default time and distance.
                    if(listaRutas.size() > i)
                    {
                        String dato = listaRutas.get(i);
                        String[] tiempoyDistancia = dato.split(",");
                        Double tiempo = Double.parseDouble(tiempoyDistancia[0]);
                        Double distancia = Double.parseDouble(tiempoyDistancia[1]);

                        ruta.setTiempoSegundos(tiempo);
                        ruta.setDistanciaMetros(distancia);
                    }

                    // Obtenemos una lista de coordenadas correspondientes a la ruta actual
                    List<HashMap<String, String>> path = result.get(i);

                    //recorre todas las coordenadas para agregarlas a la ruta con su color e indicar que no se han dibujado
                    for(int j=0;j<path.size();j++)
                    {
                        HashMap<String, String> punto = path.get(j);
                        // Every point needs numeric "lat" and "lng" strings; nothing here catches
                        // a parse failure.
                        String latitudPinta = punto.get("lat");
                        String longitudPinta = punto.get("lng");
                        double lat = Double.parseDouble(latitudPinta);
                        double lng = Double.parseDouble(longitudPinta);

                        //crea la coordenada del punto
                        LatLng latLng = new LatLng(lat, lng);

                        // Routes are black by default; with the dark theme preference on, they are
                        // drawn in light green.
                        int colorDeLaGeocerca = Color.BLACK;

                        if(settings.getBoolean("temaObscuroPreferences",false))
                        {
                            colorDeLaGeocerca = actividad.getResources().getColor(R.color.colorVerdeClaro);
                        }

                        ruta.getListaCoordenadas().add(new PuntoDeColorGeocerca(new PuntoDeColor(latLng , colorDeLaGeocerca), false));
                    }
                    // Agregamos todos los puntos en la ruta a la lista de polylineas
                    listaPolylineas.add(ruta);
                }
                //manda llamar el listener para indicar que se obtuvo exitosamente todos los puntos de la lista
                obtenerPolylineaTaskListener.exitoObtenerPolylineaTask(listaPolylineas);
            }
            else
            {
                // The text passed here is not forwarded; the listener gets "Error".
                fracasoWebService("Error, no se obtuvo la ruta en el parser");
            }
        }
    }

    /**
     * interface que se implementa en el objeto que solicita la polylinea
     * para poder obtener el resultado; si la busqueda fue exitosa
     * entonces se llama al exitoObtenerPolylineaTask, si no fue
     * exitosa se llama al fracasoObtenerPolylineaTask para que el
     * listener realice las acciones que se deban en caso de la respuesta cual sea.
     */
    public interface ObtenerPolylineaTaskListener
    {
        /**
         * metodo que se llama cuando la obtencion de la polylinea fue exitosa
         *
         * @param listaPolylineas la lista de rutas obtenidas
         */
        void exitoObtenerPolylineaTask(ArrayList<Ruta> listaPolylineas);

        /**
         * metodo que se llama cuando la polylinea fue erronea o contiene un error la busqueda
         * de la ruta
         *
         * @param error el error obtenido
         */
        void fracasoObtenerPolylineaTask(String error);

    }
}
