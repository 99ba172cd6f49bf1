package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes one point with the platform Geocoder off the UI thread; run it with
 * execute(latitud, longitud). An empty string is the only failure signal, whatever the cause.
 */
public class ObtenerDireccionTask extends AsyncTask<Double, Void, String>
{
    private Context actividad;
    private ProgressDialog progressDialog;
    private String mensaje;
    private ObtenerDireccionTaskListener obtenerDireccionTaskListener;
    private boolean activarProgreso;

    /**
     * constructor que toma como parametro el objeto que recibira el resultado
     * y que implementa el {@link ObtenerDireccionTask.ObtenerDireccionTaskListener}
     *
     * @param actividad el objeto que recibira el resultado, este objeto debe de tener un Context donde poder cargar el progressDialog
     *                  el objeto debe implementar el {@link ObtenerDireccionTask.ObtenerDireccionTaskListener}
     */
    public ObtenerDireccionTask(ObtenerDireccionTaskListener actividad)
    {
        // The listener also serves as the Context source. If it is not an Activity, Fragment or
        // Context, actividad stays null, no dialog is shown and the result is always empty.
        this.obtenerDireccionTaskListener = actividad;
        setActividad(actividad);
        setMensaje(null);
        activarProgreso = true;
    }

    /**
     * constructor que toma como parametros el objeto que recibira el resultado
     * y que implementa el {@link ObtenerDireccionTask.ObtenerDireccionTaskListener}
     *
     * @param actividad el objeto que recibira el resultado, este objeto debe de tener un Context donde poder cargar el progressDialog
     *                  el objeto debe implementar el {@link ObtenerDireccionTask.ObtenerDireccionTaskListener}
     * @param mensaje   el mensaje durante la transicion
     */
    public ObtenerDireccionTask(ObtenerDireccionTaskListener actividad, String mensaje)
    {
        this.obtenerDireccionTaskListener = actividad;
        setActividad(actividad);
        setMensaje(mensaje);
        activarProgreso = true;
    }

    /**
     * constructor que toma como parametros el
     * {@link ObtenerDireccionTask.ObtenerDireccionTaskListener} y el Context
     *
     * @param obtenerDireccionTaskListener el listener que recibira el resultado
     * @param actividad el Context donde poder cargar el progressDialog
     */
    public ObtenerDireccionTask(ObtenerDireccionTaskListener obtenerDireccionTaskListener, Context actividad)
    {
        this.obtenerDireccionTaskListener = obtenerDireccionTaskListener;
        setActividad(actividad);
        setMensaje(null);
        activarProgreso = true;
    }

    /**
     * constructor que toma como parametros el
     * {@link ObtenerDireccionTask.ObtenerDireccionTaskListener}, el Context y el mensaje
     *
     * @param obtenerDireccionTaskListener el listener que recibira el resultado
     * @param actividad el Context donde poder cargar el progressDialog
     * @param mensaje   el mensaje durante la transicion
     */
    public ObtenerDireccionTask(ObtenerDireccionTaskListener obtenerDireccionTaskListener, Context actividad, String mensaje)
    {
        this.obtenerDireccionTaskListener = obtenerDireccionTaskListener;
        setActividad(actividad);
        setMensaje(mensaje);
        activarProgreso = true;
    }

    /**
     * constructor que toma como parametros el
     * {@link ObtenerDireccionTask.ObtenerDireccionTaskListener}, el Context y si se muestra el progressDialog
     *
     * @param obtenerDireccionTaskListener el listener que recibira el resultado
     * @param actividad el Context donde poder cargar el progressDialog
     * @param activarProgreso indica si se muestra el progressDialog
     */
    public ObtenerDireccionTask(ObtenerDireccionTaskListener obtenerDireccionTaskListener, Context actividad, boolean activarProgreso)
    {
        this.obtenerDireccionTaskListener = obtenerDireccionTaskListener;
        setActividad(actividad);
        // The mensaje field is still null at this point, so this always sets the default
        // "Cargando".
        setMensaje(mensaje);
        this.activarProgreso = activarProgreso;
    }

    @Override
    protected String doInBackground(Double... params)
    {
                String output = "";

                // Without a Geocoder backend on the device the task fails immediately with "".
                if(!Geocoder.isPresent()){
                    return "";
                }

                if(actividad == null)
                {
                    return "";
                }

                // Needs at least two values, [0] latitude then [1] longitude; further values are
                // ignored and fewer yield "".
                if (params != null && params.length > 1) {

                    double latitude = params[0];
                    double longitude = params[1];

                    Geocoder geocoder = new Geocoder(actividad, Locale.getDefault());
                    try {
                        // getFromLocation blocks until the lookup finishes, which is why it runs
                        // in doInBackground; an IOException leaves output empty.
                        List<Address> addresses = geocoder.getFromLocation(
                                latitude,
                                longitude,
                                1); // Only retrieve 1 address
                        if(addresses != null && !addresses.isEmpty()) {
                            Address address = addresses.get(0);

                            StringBuilder sb = new StringBuilder();

                            // Address line indexes start at 0, so a max index of 1 means two
                            // lines. For example, lines "Calle 1" and "Centro" give "Calle 1
                            // Centro " with a trailing space.
                            if (address.getMaxAddressLineIndex() > 0) {
                                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                    sb.append(address.getAddressLine(i)).append(" ");
                                }
                            } else {
                                try {
                                    sb.append(address.getAddressLine(0)).append(" ");
                                } catch (Exception e) {}
                            }

                            output = sb.toString();
                        }
                    } catch (IOException e) {
                    }

                }
                return output;
                
    }

    /**
     * Runs on the UI thread. Errors from dismiss are swallowed so the listener is still notified.
     */
    protected void onPostExecute(String result)
    {
        if(activarProgreso)
        {
            if(progressDialog != null)
            {
                try
                {
                    //cierra el progress dialog
                    progressDialog.dismiss();
                } catch(Exception e)
                {

                }
            }
        }
        // The failure callback receives the empty string, never a description of the error.
        if(result == null || "".equals(result))
        {
            obtenerDireccionTaskListener.fracasoObtenerDireccionTaskListener(result);
        }
        else
        {

            obtenerDireccionTaskListener.exitoObtenerDireccionTaskListener(result);
        }
    }

    /**
     * The dialog needs a Context; without one the task runs with no visible progress. Neither back
     * nor an outside tap closes it, so it stays until onPostExecute.
     */
    protected void onPreExecute()
    {
        //si se necesita mostrar el progress dialog
        if(activarProgreso)
        {
            //se necesita el context para implementarlo en el progress dialog
            if(actividad != null)
            {
                progressDialog = new ProgressDialog(actividad);
                //agrega el mensaje al progress dialog
                progressDialog.setMessage(mensaje);
                //le indica que no se pueda salir con el boton back de android del progress dialog
                progressDialog.setCancelable(false);
                //le indica que tambien no se pueda salir si le hacen clic fuera del progress dialog
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Unlike the variant in ObtenerDatosQuejaWebService, any object that is not an Activity,
     * Fragment or Context leaves actividad null.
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
        } else
        {
            this.actividad = null;
        }
    }

    /**
     * Null or empty messages fall back to "Cargando".
     */
    public void setMensaje(String mensaje)
    {
        if(mensaje != null && !"".equals(mensaje))
        {
            this.mensaje = mensaje;
        }
        else
        {
            this.mensaje = "Cargando";
        }
    }

    /**
     * interface que se implementa en el objeto que solicita la direccion
     * para poder obtener el resultado; si la busqueda fue exitosa
     * entonces se llama al exitoObtenerDireccionTaskListener, si no fue
     * exitosa se llama al fracasoObtenerDireccionTaskListener para que el
     * listener realice las acciones que se deban en caso de la respuesta cual sea.
     */
    public interface ObtenerDireccionTaskListener
    {
        /**
         * metodo que se llama cuando la obtencion de la direccion fue exitosa
         *
         * @param nombreDireccion el nombre de la direccion
         */
        void exitoObtenerDireccionTaskListener(String nombreDireccion);

        /**
         * metodo que se llama cuando la direccion fue erronea o contiene un error la busqueda
         * de la direccion
         *
         * @param nombreDireccion el nombre de la direccion o los errores obtenidos
         */
        void fracasoObtenerDireccionTaskListener(String nombreDireccion);
    }

}
