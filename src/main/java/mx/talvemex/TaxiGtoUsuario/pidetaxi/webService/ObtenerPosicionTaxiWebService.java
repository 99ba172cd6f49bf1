/*
 * Polls the server for the live position of the taxi assigned to a ride and passes the result to a
 * listener. Callers build it with the session, operator and vehicle, then call
 * obtenerPosicionTaxiPedido. That call sends the encrypted credentials in an asynchronous POST
 * through WebService, which calls back exitoWebService or fracasoWebService. Those callbacks parse
 * the JSON reply, pass any operator chat messages to ChatWebService, and report to
 * ObtenerPosicionTaxiWebServiceListener either the coordinates with origin and destination or a
 * reason string. The solicitandoPosicion flag lets only one request run at a time and is cleared
 * when each request ends.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.chat.ChatWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObtenerPosicionTaxiWebService implements WebService.WebServiceListener {
	private Context actividad;
	private String mensaje;
	private UsuarioTaxi usuarioTaxi;
	private Operador operador;
	private Vehiculo vehiculo;
	/**
	 * True from the moment a request is sent until its callback has finished; while it is set,
	 * further calls to obtenerPosicionTaxiPedido do nothing.
	 */
	private boolean solicitandoPosicion;

	private ObtenerPosicionTaxiWebServiceListener obtenerPosicionTaxiWebServiceListener;

	/**
	 * These three values are passed to the failure callback as reason codes, so the listener can
	 * tell them apart from free-text server messages.
	 */
	public static final String INICIOTAXIMETRO = "INICIOTAXIMETRO";
	public static final String CANCELADA = "CANCELADA";
	public static final String SALIR = "SALIR";

	/**
	 * Constructor donde se inicializa todos los elementos para el servicio 
	 * 
	 * @param usuarioTaxi sesion del usuario
	 * @param operador informacion del operador
	 * @param vehiculo informacion del vehiculo
	 * @param obtenerPosicionTaxiWebServiceListener listener donde se retornaran las respuestas de la petición
	 * @param actividad actividad para mostrar mensaje de progreso
	 * @param mensaje adicional a mostrar en mensaje de progreso
	 */
	public ObtenerPosicionTaxiWebService(UsuarioTaxi usuarioTaxi, Operador operador, Vehiculo vehiculo, ObtenerPosicionTaxiWebServiceListener obtenerPosicionTaxiWebServiceListener, Context actividad, String mensaje) {
		this.setUsuarioTaxi(usuarioTaxi);
		this.setOperador(operador);
		this.setVehiculo(vehiculo);
		this.obtenerPosicionTaxiWebServiceListener = obtenerPosicionTaxiWebServiceListener;
		this.setActividad(actividad);
		this.setMensaje(mensaje);
		// Uses the setters rather than plain assignment, so null models become empty objects and a
		// null message becomes "", which the request code relies on.
		this.solicitandoPosicion = false;
	}

	/**
	 * Constructor donde se inicializa todos los elementos para el servicio 
	 * 
	 * @param usuarioTaxi sesion del usuario
	 * @param operador informacion del operador
	 * @param vehiculo informacion del vehiculo
	 * @param obtenerPosicionTaxiWebServiceListener listener donde se retornaran las respuestas de la petición
	 * @param actividad actividad para mostrar mensaje de progreso
	 */
	public ObtenerPosicionTaxiWebService(UsuarioTaxi usuarioTaxi, Operador operador, Vehiculo vehiculo, ObtenerPosicionTaxiWebServiceListener obtenerPosicionTaxiWebServiceListener, Context actividad) {
		this.setUsuarioTaxi(usuarioTaxi);
		this.setOperador(operador);
		this.setVehiculo(vehiculo);
		this.obtenerPosicionTaxiWebServiceListener = obtenerPosicionTaxiWebServiceListener;
		this.setActividad(actividad);
		this.setMensaje(null);
		this.solicitandoPosicion = false;
	}

	/**
	 * Procesa el objeto enviado por la actividad o fragmento
	 * 
	 * @param actividad actividad solicitada
	 */
	public void setActividad(Object actividad) {
		// A Fragment is not a Context, so it is resolved to its host activity; that can be null if
		// the fragment is detached. Any other Context is kept as is, and everything else gives
		// null.
		if (actividad != null && ((actividad instanceof Activity) == true)) {
			this.actividad = (Context) actividad;
		} else if (actividad != null && ((actividad instanceof Fragment) == true)) {
			this.actividad = ((Fragment) actividad).getActivity();
		} else if (actividad != null && ((actividad instanceof Context) == true)) {
			this.actividad = (Context) actividad;
		} else {
			this.actividad = null;
		}
	}

	/**
	 * Procesa el mensaje para el progreso
	 * 
	 * @param mensaje mensaje a mostrar durante el progreso de la obtención de la posición
	 */
	public void setMensaje(String mensaje) {
		// Null and empty both end up as "", so mensaje is never null and the check in
		// obtenerPosicionTaxiPedido can compare it directly.
		if (mensaje != null && "".compareTo(mensaje) != 0) {
			this.mensaje = mensaje;
		} else {
			this.mensaje = "";
		}
	}

	public UsuarioTaxi getUsuarioTaxi() {
		return usuarioTaxi;
	}

	public void setUsuarioTaxi(UsuarioTaxi usuarioTaxi) {
		if (usuarioTaxi != null) {
			this.usuarioTaxi = usuarioTaxi;
		} else {
			this.usuarioTaxi = new UsuarioTaxi();
		}
	}

	public Operador getOperador() {
		return operador;
	}

	public void setOperador(Operador operador) {
		if (operador != null) {
			this.operador = operador;
		} else {
			this.operador = new Operador();
		}
	}
	
	public Vehiculo getVehiculo() {
		return vehiculo;
	}

	public void setVehiculo(Vehiculo vehiculo) {
		if(vehiculo != null){
			this.vehiculo = vehiculo;
		}
		else{
			this.vehiculo = new Vehiculo();
		}
		
	}

	public boolean isSolicitandoPosicion() {
		return solicitandoPosicion;
	}

	public void obtenerPosicionTaxiPedido() {
		// The flag is set before anything is sent, so repeated polling calls made while a reply is
		// pending are dropped instead of stacking up requests.
		if (solicitandoPosicion == false) {
			this.solicitandoPosicion = true;
			ArrayList<NombreValor> nombreValores = new ArrayList<NombreValor>();
			// Each of the six parameters is passed through Utilerias.encriptaString before it is
			// added to the POST body.
			nombreValores.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_ID_PLACEHOLDER")));
			nombreValores.add(new NombreValor("correo", Utilerias.encriptaString(this.usuarioTaxi.getCorreo())));
			nombreValores.add(new NombreValor("sesion", Utilerias.encriptaString(this.usuarioTaxi.getSesion())));
			nombreValores.add(new NombreValor("token", Utilerias.encriptaString(this.usuarioTaxi.getToken())));
			nombreValores.add(new NombreValor("concesion", Utilerias.encriptaString(this.vehiculo.getConcesion())));
			nombreValores.add(new NombreValor("tio", Utilerias.encriptaString(this.operador.getTio())));
			final String direccioncompleta = "https://taxi.example/index.php/WebService/obtenerPosicionTaxiPedido";
			URLConParametros urlConParametros = new URLConParametros(direccioncompleta, nombreValores, "POST");
			try {
				WebService webService;
				// A non-empty message selects the WebService constructor that takes the progress
				// text; otherwise the constructor with the false flag is used.
				if ("".compareTo(this.mensaje) != 0) {
					webService = new WebService(this, this.actividad, this.mensaje);
				} else {
					webService = new WebService(this, this.actividad, false);
				}
				// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
				// waiting behind them on the default serial executor.
				webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlConParametros);
			} catch (Exception e) {
				// If the request could not be started, the flag is cleared here so the next poll
				// can try again.
				this.solicitandoPosicion = false;
			}
		}
	}

	@Override
	public void exitoWebService(String respuestaWebService) {
		JSONObject chatJson;
		double latitudOrigen;
		double longitudOrigen;
		double latitudDestino;
		double longitudDestino;
		String mensaje;
		String fecha;
		if (respuestaWebService != null) {
			try {
				JSONObject json = new JSONObject(respuestaWebService);
				boolean error = json.getBoolean("error");
				mensaje = json.getString("mensaje");
				// A reply with error false but a null posicion means the taxi has no position to
				// show, and this is reported as INICIOTAXIMETRO rather than as a failure message.
				if (error == false) {
					if(json.isNull("posicion")==false){
						JSONObject pos = json.getJSONObject("posicion");
						double latitud = pos.getDouble("latitud");
						double longitud = pos.getDouble("longitud");
						// Bearing and speed are narrowed to float to match the listener signature.
						float bearing = (float) pos.getDouble("bearing");
						float velocidad = (float) pos.getDouble("velocidad");
						String direccionOrigen=pos.getString("origen");
						latitudOrigen=pos.getDouble("latitudOrigen");
						longitudOrigen=pos.getDouble("longitudOrigen");
						String direccionDestino=pos.getString("destino");
						latitudDestino=pos.getDouble("latitudDestino");
						longitudDestino=pos.getDouble("longitudDestino");


						Ubicacion origen=new Ubicacion(latitudOrigen,longitudOrigen,direccionOrigen,null,null,null,null);
						Ubicacion destino=new Ubicacion(latitudDestino,longitudDestino,direccionDestino,null,null,null,null);

						// mensajesChat is read with getJSONArray, so if it is absent the
						// JSONException path reports an error even though the position parsed
						// correctly.
						JSONArray chatJsonArray = json.getJSONArray("mensajesChat");
						for (int i = 0; i < chatJsonArray.length(); i++) {
							chatJson = chatJsonArray.getJSONObject(i);
							String textoChat = chatJson.getString("mensaje");
							fecha = chatJson.getString("fecha");
							if (actividad != null && textoChat != null && fecha != null) {
								ChatWebService.procesaMensajeChat(actividad,"Mensaje del operador", textoChat, fecha);
							}
						}

						// Chat messages are handled before the position is reported, and all of
						// this runs while solicitandoPosicion is still true.
						obtenerPosicionTaxiWebServiceListener.exitoObtenerPosicionTaxiWebServiceListener(latitud,longitud,bearing,velocidad,origen,destino);
					}
					else{
						obtenerPosicionTaxiWebServiceListener.fracasoObtenerPosicionTaxiWebServiceListener(INICIOTAXIMETRO);
					}

				} else {
					boolean salir;
					boolean cancelado;
					// When error is true, salir is checked before cancelado, so if both are true
					// the listener gets SALIR. Only a cancellation also shows the server text as a
					// toast.
					salir = json.getBoolean("salir");
					cancelado = json.getBoolean("cancelado");
					if (salir == true) {
						obtenerPosicionTaxiWebServiceListener.fracasoObtenerPosicionTaxiWebServiceListener(SALIR);
					} else if (cancelado == true) {
						Toast.makeText(this.actividad, mensaje, Toast.LENGTH_SHORT).show();
						obtenerPosicionTaxiWebServiceListener.fracasoObtenerPosicionTaxiWebServiceListener(CANCELADA);
					} else {
						obtenerPosicionTaxiWebServiceListener.fracasoObtenerPosicionTaxiWebServiceListener(mensaje);
					}
				}
			} catch (JSONException e) {
				// A reply that is not valid JSON, or lacks a required field, is reported with the
				// app's localized data error text.
				obtenerPosicionTaxiWebServiceListener.fracasoObtenerPosicionTaxiWebServiceListener(this.actividad.getResources().getText(R.string.error_datos_recibidos).toString());
			}
		}
		// Cleared after every listener call, so a new poll started from inside a callback is still
		// ignored. A null reply clears the flag without notifying the listener.
		this.solicitandoPosicion = false;
	}

	@Override
	public void fracasoWebService(String motivoError) {
		// The motivoError from WebService is dropped, and the listener always receives the same
		// fixed text.
		this.obtenerPosicionTaxiWebServiceListener.fracasoObtenerPosicionTaxiWebServiceListener("Error desconocido");
		this.solicitandoPosicion = false;
	}

	/**
	 * The caller implements this to receive either the taxi position with ride endpoints or one
	 * reason string per request.
	 */
	public interface ObtenerPosicionTaxiWebServiceListener {
		void exitoObtenerPosicionTaxiWebServiceListener(double latitud, double longitud, float bearing, float velocidad, Ubicacion origen, Ubicacion destino);
		void fracasoObtenerPosicionTaxiWebServiceListener(String motivoError);
	}
}
