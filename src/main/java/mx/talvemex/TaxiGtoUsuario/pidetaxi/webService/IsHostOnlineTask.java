/*
 * Checks on a background thread whether a URL's host can be reached, then reports the outcome on
 * the UI thread through IsHostOnlineTaskListener. doInBackground tries a TCP connection to port 80
 * with a one-second timeout. If that fails, it falls back to opening an HTTP connection with
 * longer timeouts. While the check runs, a non-cancelable ProgressDialog is shown only when
 * progress is enabled and the context is an Activity that is not finishing; onPostExecute
 * dismisses it before calling the listener. The static helpers can also be called directly, but
 * they block on network I/O, so they belong off the UI thread.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class IsHostOnlineTask extends AsyncTask<String,Void,Boolean>
{
    private static final boolean DEBUG = false;
    /**
     * Read timeout for isAvailable, in milliseconds (10 seconds).
     */
    private static final int READ_TIMEOUT = 10000;
    /**
     * Connect timeout for isAvailable, in milliseconds (15 seconds), far longer than the 1-second
     * socket probe in doInBackground.
     */
    private static final int CONNECT_TIMEOUT = 15000;

    //==========================================
    private Context actividad;
    /**
     * Dialog text; setMensaje replaces null or empty text with "Cargando".
     */
    private String mensaje;
    /**
     * When false, onPreExecute shows no dialog and onPostExecute skips dismissing one; only the
     * constructor taking a boolean can turn it off.
     */
    private boolean activarProgreso;
    //==============================================
    private IsHostOnlineTaskListener isHostOnlineTaskListener;
    //**********************************************
    private ProgressDialog progressDialog;
    //***********************************************
    public interface IsHostOnlineTaskListener
    {
        /**
         * Called on the UI thread from onPostExecute after any dialog is dismissed; each run calls
         * exactly one of the two methods.
         */
        void exitoIsHostOnlineTaskListener();
        void fracasoIsHostOnlineTaskListener();
    }
    //***********************************************
    public IsHostOnlineTask(IsHostOnlineTaskListener isHostOnlineTaskListener)
    {
        //**************************************
        this.isHostOnlineTaskListener=isHostOnlineTaskListener;
        //**************************************
        setActividad(isHostOnlineTaskListener);
        // Because setActividad is given the listener, a dialog appears only when the listener is
        // itself an Activity or an attached Fragment.
        setMensaje(null);
        //**************************************
        this.activarProgreso=true;
    }
    //***********************************************
    public IsHostOnlineTask(IsHostOnlineTaskListener isHostOnlineTaskListener,String mensaje)
    {
        //**************************************
        this.isHostOnlineTaskListener=isHostOnlineTaskListener;
        //**************************************
        setActividad(isHostOnlineTaskListener);
        setMensaje(mensaje);
        //**************************************
        this.activarProgreso=true;
    }
    //***********************************************
    public IsHostOnlineTask(IsHostOnlineTaskListener isHostOnlineTaskListener,Context actividad)
    {
        //**************************************
        this.isHostOnlineTaskListener=isHostOnlineTaskListener;
        //**************************************
        setActividad(actividad);
        setMensaje(null);
        //**************************************
        this.activarProgreso=true;
    }
    //***********************************************
    public IsHostOnlineTask(IsHostOnlineTaskListener isHostOnlineTaskListener,Context actividad,String mensaje)
    {
        //**************************************
        this.isHostOnlineTaskListener=isHostOnlineTaskListener;
        //**************************************
        setActividad(actividad);
        setMensaje(mensaje);
        //**************************************
        this.activarProgreso=true;
    }
    //***********************************************
    public IsHostOnlineTask(IsHostOnlineTaskListener isHostOnlineTaskListener,Context actividad,boolean activarProgreso)
    {
        //**************************************
        this.isHostOnlineTaskListener=isHostOnlineTaskListener;
        //**************************************
        setActividad(actividad);
        // this.mensaje is still null at this point, so the dialog text becomes "Cargando".
        setMensaje(this.mensaje);
        //**************************************
        this.activarProgreso=activarProgreso;
    }
    //***********************************************
    @Override
    protected Boolean doInBackground(String... direcciones)
    {
        // Starts false, so a null array or an array with more than one address also returns false;
        // only a single address is checked.
        Boolean resultado=false;
        //*********************************************
        if((direcciones!=null&&direcciones.length<1))
        {
            return resultado;
        }
        //*********************************************
        if((direcciones!=null&&direcciones.length==1))
        {
            String direccion=direcciones[0];
            // Probes port 80 with a 1000 ms connect timeout; isHostReachable falls back to an HTTP
            // connect if the probe fails.
            resultado=isHostReachable(direccion,80,1000);
        }
        //*********************************************
        return resultado;
    }
    //***********************************************
    @Override
    protected void onPostExecute(Boolean resultado)
    {
        if(this.activarProgreso)
        {
            if(progressDialog!=null)
            {
                try
                {
                    // dismiss can throw if the Activity's window is already gone; the exception is
                    // swallowed so that the listener is still called.
                    progressDialog.dismiss();
                }
                catch(Exception e)
                {

                }
            }
        }
        //************************************
        if(resultado)
        {
            this.isHostOnlineTaskListener.exitoIsHostOnlineTaskListener();
        }
        else
        {
            this.isHostOnlineTaskListener.fracasoIsHostOnlineTaskListener();
        }
    }
    //***********************************************
    @Override
    protected void onPreExecute()
    {
        if(this.activarProgreso)
        {
            // Only an Activity that is not finishing hosts the dialog; a plain Context, a detached
            // Fragment or a null context shows nothing.
            if(this.actividad instanceof Activity&&!((Activity)this.actividad).isFinishing())
            {
                progressDialog=new ProgressDialog(actividad);
                progressDialog.setMessage(mensaje);
                // Neither the back key nor outside taps close the dialog, so it stays open until
                // onPostExecute.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }
    }
    //***********************************************
    public void setActividad(Object actividad)
    {
        if(actividad!=null&&actividad instanceof Activity)
        {
            this.actividad=(Activity)actividad;
        }
        else if(actividad!=null&&actividad instanceof Fragment)
        {
            // A Fragment stands for its host Activity, which is null when the fragment is not
            // attached.
            this.actividad=((Fragment)actividad).getActivity();
        }
        else if(actividad!=null&&actividad instanceof Context)
        {
            this.actividad=(Context)actividad;
        }
        else
        {
            // Any other object, such as a listener that is not a Context, leaves actividad null.
            this.actividad=null;
        }
    }
    //***********************************************
    public void setMensaje(String mensaje)
    {
        // Null or empty text falls back to "Cargando".
        if(mensaje!=null&&!"".equals(mensaje)&&"".compareTo(mensaje)!=0)
        {
            this.mensaje=mensaje;
        }
        else
        {
            this.mensaje="Cargando";
        }
    }
    //**********************************************
    public static boolean isAvailable(String url)
    {
        try
        {
            // Expects an http or https URL, since the connection is cast to HttpURLConnection.
            HttpURLConnection urlConnection = (HttpURLConnection)
                    (new URL(url).openConnection());
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            // The response status is never read, so true means a connection was opened, not that
            // the server answered with any particular status.
            urlConnection.connect();
            urlConnection.disconnect();
            return true;
        }
        catch (IOException e)
        {
            // Any IOException gives false, including a malformed URL, an unknown host or a
            // timeout.
            return false;
        }
    }
    //***********************************************
    public static boolean isHostOnline(String url)
    {
        try
        {
            URL urlx = new URL(url);
            String host = urlx.getHost();

            InetAddress address = InetAddress.getByName(host);

            String ip = address.getHostAddress();
            // Runs the system ping binary once against the resolved address; exit code 0 means a
            // reply came back.
            String run = "/system/bin/ping -c 1 " + ip;

            Process p1 = Runtime.getRuntime().exec(run);
            // Blocks until ping exits.
            int returnVal = p1.waitFor();
            p1.destroy();
            boolean reachable = (returnVal==0);
            if(reachable)
            {
                return true;
            }
            else {
                // A failed ping, for example when ICMP is blocked, falls back to the HTTP connect
                // in isAvailable.
                return isAvailable(url);
            }
        }
        catch (Exception e)
        {
            // Any error while parsing, resolving or running ping also falls back to the HTTP
            // check.
            return isAvailable(url);
        }
    }
    //***********************************************
    public static boolean isHostReachable(String url,int port,int timeout)
    {
        boolean conectado=false;

        // try-with-resources closes the socket on every path, including failures.
        try(Socket socket = new Socket())
        {
            URL urlx = new URL(url);
            String host = urlx.getHost();

            InetAddress address = InetAddress.getByName(host);

            String siteName=address.getHostAddress();
            InetSocketAddress inetsocketaddress = new InetSocketAddress( siteName, port );
            // Blocks for up to timeout milliseconds and throws on refusal or timeout. For example,
            // an unreachable host with timeout 1000 fails after about one second, then isAvailable
            // may wait up to 15 more seconds.
            socket.connect( inetsocketaddress, timeout );
            if ( socket.isConnected() ) {
                conectado=true;
                socket.close();
            }
        }
        catch (IOException ex)
        {
            // Falls back to the HTTP check below
        }
        // The port comes from the caller, not the URL: doInBackground passes 80 even for an https
        // URL, so a host listening only on 443 is judged by isAvailable.
        if(!conectado)
        {
            return isAvailable(url);
        }
        return conectado;
    }
    //*************************************************
    public static String getDomainName(String url) throws URISyntaxException
    {
        URI uri = new URI(url);
        String domain = uri.getHost();
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }
    //**********************************************
}
