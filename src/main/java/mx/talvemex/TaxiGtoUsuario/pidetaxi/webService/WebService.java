/*
 * Runs a single HTTP request on a background thread and hands the response text to a listener on
 * the UI thread. A single URLConParametros triggers a form-encoded GET or POST built from
 * name/value pairs. Two of them trigger a multipart upload, where the second element's pairs are
 * file field names and paths. An optional reachability probe can run before the request. A modal
 * progress dialog can be shown while it runs. Results that are null or that contain the error
 * marker string go to fracasoWebService, and all other results go to exitoWebService.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * As an AsyncTask, each instance can be executed only once, so a new WebService is needed for
 * every request.
 */
public class WebService extends AsyncTask<URLConParametros, Void, String>
{
	/**
	 * Timeouts are in milliseconds (15 s to connect, 10 s to read) and are shared by conexion and
	 * isAvailable.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 10000;
	private static final boolean DEBUG = false;

	private WebServiceListener webServiceListener;
	/**
	 * May be null; the progress dialog is only created and dismissed when this holds an Activity.
	 */
	private Context actividad;
	private ProgressDialog progressDialog;
	private String mensaje;
	private final String finLinea = "\r\n";
	private final String dosGuinoes = "--";
	private final String limite = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
	private boolean activarProgreso;
	/**
	 * When true, doInBackground probes the host first and skips the request if the probe fails.
	 */
	private boolean activarPing;

	public WebService(WebServiceListener webServiceListener)
	{
		this.webServiceListener = webServiceListener;
		// The listener is passed as an Object, so a listener that is an Activity or Fragment also
		// becomes the dialog's context.
		setActividad(webServiceListener);
		setMensaje(null);
		activarProgreso = true;
		activarPing = false;
	}

	public WebService(WebServiceListener webServiceListener, Context actividad)
	{
		this.webServiceListener = webServiceListener;
		setActividad(actividad);
		setMensaje(null);
		activarProgreso = true;
		activarPing = false;
	}

	public WebService(WebServiceListener webServiceListener, String mensaje)
	{
		this.webServiceListener = webServiceListener;
		setActividad(webServiceListener);
		setMensaje(mensaje);
		activarProgreso = true;
		activarPing = false;
	}

	public WebService(WebServiceListener webServiceListener, String mensaje, boolean activarProgreso)
	{
		this.webServiceListener = webServiceListener;
		setActividad(webServiceListener);
		setMensaje(mensaje);
		this.activarProgreso = activarProgreso;
		activarPing = false;
	}

	public WebService(WebServiceListener webServiceListener, Context actividad, boolean activarProgreso)
	{
		this.webServiceListener = webServiceListener;
		setActividad(actividad);
		// The field mensaje is still null at this point, so setMensaje stores the default
		// "Cargando".
		setMensaje(mensaje);
		this.activarProgreso = activarProgreso;
		activarPing = false;
	}

	public WebService(WebServiceListener webServiceListener, Context actividad, boolean activarProgreso, boolean activarPing)
	{
		this.webServiceListener = webServiceListener;
		setActividad(actividad);
		setMensaje(null);
		this.activarProgreso = activarProgreso;
		this.activarPing = activarPing;
	}

	public WebService(WebServiceListener webServiceListener, Context actividad, String mensaje)
	{
		this.webServiceListener = webServiceListener;
		setActividad(actividad);
		setMensaje(mensaje);
		activarProgreso = true;
		activarPing = false;
	}

	public WebService(WebServiceListener webServiceListener, Context actividad, String mensaje, boolean activarPing)
	{
		this.webServiceListener = webServiceListener;
		setActividad(actividad);
		setMensaje(mensaje);
		activarProgreso = true;
		this.activarPing = activarPing;
	}

	@Override
	protected String doInBackground(URLConParametros... url)
	{
		if (activarPing)
		{
			// The probe always uses port 80 with a 1000 ms socket timeout, whatever the URL's
			// scheme or port; a failed probe yields null, which is reported through
			// fracasoWebService.
			if (url != null && url.length >= 1 && !isHostReachable(url[0].getUrl(), 80, 1000))
				return null;
		}
		// With two elements, url[1]'s parametros are used as the file list and its other fields
		// are ignored.
		if (url != null && url.length == 1)
			return conexion(url[0].getUrl(), url[0].getParametros(), url[0].getMetodo());
		if (url != null && url.length == 2)
			return conexion(url[0].getUrl(), url[0].getParametros(), url[1].getParametros());
		// With no arguments or with more than two, the result is null, which is reported as a
		// failure.
		return null;
	}

	/**
	 * 
	 * @param direccion
	 * @param parametros
	 * @param metodo
	 * @return null si hubo algún error al conectarse, de lo contrario retorna un String con la respuesta del servidor.
	 */
	private String conexion(final String direccion, final List<NombreValor> parametros, final String metodo)
	{
		HttpURLConnection con = null;
		BufferedReader bufferedReader = null;

		if (direccion == null)
			return null;

		try
		{
			// Stays null when parametros is null, so no query string or body is added.
			String parametrosTemp = null;

			if (parametros != null)
			{
				parametrosTemp = "";
				for (int i = 0; i < parametros.size(); i++)
				{
					// Only the first GET pair gets "?"; e.g. [(a,1),(b,2)] with GET gives
					// "?a=1&b=2", while with POST every pair gets "&", giving the body "&a=1&b=2".
					// A null metodo throws here or below, and the exception is caught, giving
					// null.
					if (metodo.compareToIgnoreCase("GET") == 0 && i == 0)
						parametrosTemp += "?" + URLEncoder.encode(parametros.get(i).getNombre(), "UTF-8") + "=" + URLEncoder.encode(parametros.get(i).getValor(), "UTF-8");
					else
						parametrosTemp += "&" + URLEncoder.encode(parametros.get(i).getNombre(), "UTF-8") + "=" + URLEncoder.encode(parametros.get(i).getValor(), "UTF-8");
				}
			}

			final String direccionTemp;
			if (metodo.compareToIgnoreCase("GET") == 0)
				direccionTemp = direccion + (parametrosTemp != null ? parametrosTemp : "");
			else
				direccionTemp = direccion;
			con = (HttpURLConnection) (new URL(direccionTemp)).openConnection();

			con.setRequestMethod(metodo);
			con.setConnectTimeout(CONNECT_TIMEOUT);
			con.setReadTimeout(READ_TIMEOUT);

			// Methods other than GET and POST send no parameters at all and only connect.
			if (metodo.compareToIgnoreCase("POST") == 0)
			{
				con.setDoOutput(true);
				// The body is encoded before Content-Length is set, so the header equals the exact
				// byte count.
				final byte[] postData = (parametrosTemp != null ? parametrosTemp : "").getBytes("UTF-8");
				con.setConnectTimeout(CONNECT_TIMEOUT);
				con.setReadTimeout(READ_TIMEOUT);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				con.setRequestProperty("charset", "UTF-8");
				con.setRequestProperty("Content-Length", Integer.toString(postData.length));

				final OutputStream os = con.getOutputStream();
				os.write(postData);
				os.flush();
				os.close();
				// Reading the response code forces the request to be sent before getInputStream is
				// read.
				con.getResponseCode();
			} else
				con.connect();

			// HttpURLConnection throws IOException here for error statuses (400 and up), and that
			// exception is turned into null by the catch.
			final InputStream inputStream = con.getInputStream();
			final StringBuffer buffer = new StringBuffer();
			
			if (inputStream == null)
				return null;

			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

			String line;
			// readLine drops line terminators, so a multi-line response is joined into one line.
			while ((line = bufferedReader.readLine()) != null)
				buffer.append(line);

			if (buffer.length() == 0)
				return null;

			return buffer.toString();
		} catch (Exception ex)
		{
			// Any failure, such as a malformed URL, a timeout or an HTTP error status, yields
			// null.
			return null;
		} finally
		{
			if (con != null)
				con.disconnect();
			if (bufferedReader != null)
				try
				{
					bufferedReader.close();
				} catch (Exception ex)
				{
				}
		}
	}

	/**
	 * Función que realiza la conexión con el servidor. La razón por la que se
	 * requiere MultipartUtility es para cargar archivos a un servidor a través
	 * de POST
	 * 
	 * @param direccion
	 * @param parametros
	 * @param archivos
	 * @return null si hubo algún error al conectarse, de lo contrario retorna
	 *         un String con la respuesta del servidor.
	 */
	private String conexion(final String direccion, final List<NombreValor> parametros, final List<NombreValor> archivos)
	{
		String respuesta = null;

		try
		{
			// se asigna el webservice
			final URL url = new URL(direccion);

			// se crea la clase que ayudara a cargar archivos
			MultipartUtility multiparteDeArchivos = new MultipartUtility(url);

			// se cargan los parametros POST
			if (parametros != null)
				for (int i = 0; i < parametros.size(); i++)
					multiparteDeArchivos.addFormField(parametros.get(i).getNombre(), parametros.get(i).getValor());

			// se cargan los archivos POST
			if (archivos != null)
				for (int i = 0; i < archivos.size(); i++)
					try
					{
						final File file = new File(archivos.get(i).getValor());
						// A path that is not a regular file aborts the upload and returns the
						// error marker with a 1-based index; e.g. a bad third file gives "El
						// archivo 3 no se pudo leer."
						if (!file.isFile())
							return "mx.talvemex.InstitutoQueretanoTransporte.WebServiceErrors: El archivo " + (i + 1) + " no se pudo leer.";
						// Other exceptions while adding a file are swallowed, so that file is
						// skipped and the upload continues.
						multiparteDeArchivos.addFilePart(archivos.get(i).getNombre(), file);
					} catch (Exception excepcion)
					{
					}

			// se obtiene el resultado del POST
			respuesta = multiparteDeArchivos.finish();
		} catch (Exception excepcion)
		{
		}

		// Exceptions from URL, MultipartUtility or finish() are swallowed and leave respuesta
		// null, which is reported as a failure.
		if (respuesta == null)
			return null;
		return respuesta.toString();
	}

	/**
	 * Oculta el iniciador de progreso.
	 */
	private void dismissProgressDialog()
	{
		try
		{
			// Skips dismissal once the Activity is finishing, and any exception from dismiss is
			// ignored.
			if (actividad instanceof Activity && !((Activity) actividad).isFinishing() && progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception excepcion)
		{
		}
	}

	@Override
	protected void onPostExecute(final String resultado)
	{
		// The dialog is closed before either listener callback runs.
		if (activarProgreso)
			dismissProgressDialog();

		// A null result here covers a failed probe, a wrong argument count, a connection error and
		// an empty body.
		if (resultado == null)
		{
			webServiceListener.fracasoWebService(resultado);
			return;
		}

		// Any response containing the marker anywhere, including the one built for an unreadable
		// file, goes to fracasoWebService with its full text.
		if (resultado.contains("mx.talvemex.InstitutoQueretanoTransporte.WebServiceErrors"))
		{
			webServiceListener.fracasoWebService(resultado);
			return;
		}

		webServiceListener.exitoWebService(resultado);
	}

	@Override
	protected void onPreExecute()
	{
		if (actividad != null && actividad instanceof Activity && activarProgreso)
		{
			progressDialog = new ProgressDialog(actividad);
			progressDialog.setMessage(mensaje);
			// The dialog cannot be cancelled by the back key or by touch, so it stays up until
			// onPostExecute.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	public void setActividad(Object actividad)
	{
		// For a Fragment, getActivity() is stored; it is null when the fragment is not attached,
		// which disables the dialog.
		if (actividad != null && actividad instanceof Activity)
			this.actividad = (Context) actividad;
		else if (actividad != null && actividad instanceof Fragment)
			this.actividad = ((Fragment) actividad).getActivity();
		else if (actividad != null && actividad instanceof Context)
			this.actividad = (Context) actividad;
		else
			this.actividad = null;
	}

	public void setMensaje(String mensaje)
	{
		// A null or empty message falls back to "Cargando".
		if (mensaje == null || "".compareTo(mensaje) == 0)
			this.mensaje = "Cargando";
		else
			this.mensaje = mensaje;
	}

	public static boolean isAvailable(final String urlString)
	{
		try
		{
			// Only checks that a connection opens, without looking at the status code; a malformed
			// URL is also an IOException and returns false.
			final HttpURLConnection con = (HttpURLConnection) (new URL(urlString)).openConnection();

			con.setConnectTimeout(CONNECT_TIMEOUT);
			con.setReadTimeout(READ_TIMEOUT);

			con.connect();
			con.disconnect();
			return true;
		} catch (IOException excepcion)
		{
			return false;
		}
	}

	private boolean isHostOnline(final String urlString)
	{
		try
		{
			final URL url = new URL(urlString);
			final InetAddress address = InetAddress.getByName(url.getHost());

			final Process p1 = Runtime.getRuntime().exec("/system/bin/ping -c 1 " + address.getHostAddress());
			final int returnVal = p1.waitFor();
			p1.destroy();
			if (returnVal == 0)
				return true;
			return false;
		} catch (final Exception excepcion)
		{
			return false;
		}
	}

	public static boolean isHostReachable(final String urlString, final int port, final int timeOut)
	{
		// Try-with-resources closes the socket on every path.
		boolean respuesta = false;
		// se crea un Socket
		try (Socket socket = new Socket())
		{
			// se obtiene la URL a validar
			final URL url = new URL(urlString);
			// se trata de transformar la URL a una dirección IP
			final InetAddress address = InetAddress.getByName(url.getHost());
			// se obtiene la IP del servidor si es válida
			final String ipAddress = address.getHostAddress();
			// se trata de conectar
			socket.connect(new InetSocketAddress(ipAddress, port), timeOut);
			
			if (socket.isConnected())
			{
				respuesta = true;
				socket.close();
			}
		} catch (final IOException socketException)
		{
			// si falla el socket se intenta con una conexión HTTP
		}
		// Falls back to an HTTP connect with the longer timeouts, so an unreachable host can take
		// about 1 s plus up to 15 s to connect.
		if (!respuesta)
			return isAvailable(urlString);
		return respuesta;
	}

	// metodo para obtener la url base
	public static String getDomainName(final String url) throws URISyntaxException
	{
		final URI uri = new URI(url);
		final String domain = uri.getHost();
		return domain.startsWith("www.") ? domain.substring(4) : domain;
	}

	/**
	 * exitoWebService receives a non-null body without the marker; fracasoWebService receives null
	 * or the marker text.
	 */
	public interface WebServiceListener
	{
		public void exitoWebService(String resultado);

		public void fracasoWebService(String resultado);
	}
}
