package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PreferenciasGenerales;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.VehiculoMapa;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the server for nearby taxis. Each good answer goes to the listener and schedules the next
 * request. A failure retries on the same delay until five retries in a row have been spent; then
 * the error is reported once and polling stops.
 */
public class ObtenTaxisCercanosWebService implements WebService.WebServiceListener
{
	//region VARIABLES
	
	//Atributos/variables de la clase
	private static final boolean DEBUG = false;
	private UsuarioTaxi usuarioTaxi;
	private Ubicacion ubicacion;
	private ArrayList<VehiculoMapa> taxisCercanos;
	private int numeroTaxis;
	
	//Interfaz/Interface para eventos con este web service
	private ObtenTaxisCercanosWebServiceListener obtenTaxisCercanosWebServiceListener;

	/**
	 * Holds the Activity, the Fragment's Activity or a plain Context. It must be non-null when a
	 * failure is reported, because the error text is read from its resources.
	 */
	private Context actividad;
	private String mensaje;
	private Handler handlerRealizarPeticion;
	private boolean realizarPeticion;

	//Variable que guarda el numero de errores al solicitar los taxis cercanos
	private int erroresSolicitarTaxisCercanos;
	
	//endregion VARIABLES
	
	//region INTERFAZ
	
	//Interfaz para manejar el acontecimiento de este web service
	public interface ObtenTaxisCercanosWebServiceListener
	{
		//Metodo para manejar el evento cuando se obtienen los taxis disponibles
		public void taxisDisponibles(ArrayList<VehiculoMapa> taxisCercanos, String mensaje);
	}
	
	//endregion INTERFAZ
	
	//region CONSTRUCTOR
	
	//Constructor de la clase
	public ObtenTaxisCercanosWebService(UsuarioTaxi usuarioTaxi, Ubicacion ubicacion, ObtenTaxisCercanosWebServiceListener obtenTaxisCercanosWebServiceListener, Context actividad)
	{
		//Establecemos los atributos de la clase
		setUsuarioTaxi(usuarioTaxi);
		setUbicacion(ubicacion);
		setObtenTaxisCercanosWebServiceListener(obtenTaxisCercanosWebServiceListener);
		setActividad(actividad);
		// Null becomes "", which keeps the compareTo in obtenerTaxisCercanos from throwing.
		setMensaje(null);
		taxisCercanos = new ArrayList<>();
		numeroTaxis = 0;
		// Counts consecutive failures; only a response that carries taxis resets it to zero.
		erroresSolicitarTaxisCercanos = 0;
	}

	//Constructor de la clase
	public ObtenTaxisCercanosWebService(UsuarioTaxi usuarioTaxi, Ubicacion ubicacion, ObtenTaxisCercanosWebServiceListener obtenTaxisCercanosWebServiceListener, Context actividad, String mensaje)
	{
		//Establecemos los atributos de la clase
		setUsuarioTaxi(usuarioTaxi);
		setUbicacion(ubicacion);
		setObtenTaxisCercanosWebServiceListener(obtenTaxisCercanosWebServiceListener);
		setActividad(actividad);
		setMensaje(mensaje);
		taxisCercanos = new ArrayList<>();
		numeroTaxis = 0;
		erroresSolicitarTaxisCercanos = 0;
	}

	//endregion CONSTRUCTOR
	
	//region SETS Y GETS
	public void setActividad(Object actividad)
	{
		// The Activity and Context branches store the same reference. The android.app.Fragment
		// branch is needed because a Fragment is not a Context.
		if (actividad != null && actividad instanceof Activity)
		{
			this.actividad = (Activity) actividad;
		}
		else if (actividad != null && actividad instanceof Fragment)
		{
			Fragment fragment = (Fragment) actividad;
			// Resolved once, at this moment; if the fragment is not attached yet, this stores
			// null.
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
	
	public ObtenTaxisCercanosWebServiceListener getObtenTaxisCercanosWebServiceListener()
	{
		return obtenTaxisCercanosWebServiceListener;
	}

	public void setObtenTaxisCercanosWebServiceListener(ObtenTaxisCercanosWebServiceListener obtenTaxisCercanosWebServiceListener)
	{
		this.obtenTaxisCercanosWebServiceListener = obtenTaxisCercanosWebServiceListener;
	}

	public void setMensaje(String mensaje)
	{
		// Null and empty both end up as "", which later means no message is passed to WebService.
		if(mensaje != null && !"".equals(mensaje))
		{
			this.mensaje = mensaje;
		}
		else
		{
			this.mensaje = "";
		}
	}

	public UsuarioTaxi getUsuarioTaxi()
	{
		return usuarioTaxi;
	}
	
	public void setUsuarioTaxi(UsuarioTaxi usuarioTaxi)
	{
		// Null is replaced by an empty user, so building the request never dereferences null.
		if(usuarioTaxi != null)
		{
			this.usuarioTaxi = usuarioTaxi;
		}
		else
		{
			this.usuarioTaxi = new UsuarioTaxi();
		}
	}
	
	public Ubicacion getUbicacion()
	{
		return ubicacion;
	}
	
	public void setUbicacion(Ubicacion ubicacion)
	{
		if(ubicacion != null)
		{
			this.ubicacion = ubicacion;
		}
		else
		{
			this.ubicacion = new Ubicacion();
		}
	}
	//endregion SETS Y GETS
	
	//region MANEJADORES WEB SERVICE
	
	public void obtenerTaxisCercanos()
	{
		//Configuramos el web service
		ArrayList<NombreValor> nombreValorArray = new ArrayList<>();
		nombreValorArray.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_ID_PLACEHOLDER")));
		nombreValorArray.add(new NombreValor("correo",Utilerias.encriptaString(usuarioTaxi.getCorreo())));
		nombreValorArray.add(new NombreValor("sesion",Utilerias.encriptaString(usuarioTaxi.getSesion())));
		nombreValorArray.add(new NombreValor("token",Utilerias.encriptaString(usuarioTaxi.getToken())));
		nombreValorArray.add(new NombreValor("latitudOrigen", Utilerias.encriptaDouble(ubicacion.getLatitud())));
		nombreValorArray.add(new NombreValor("longitudOrigen", Utilerias.encriptaDouble(ubicacion.getLongitud())));
		nombreValorArray.add(new NombreValor("origen", ubicacion.getDireccionUbicacion()));
		// A new WebService task is built on every poll, since an AsyncTask can execute only once.
		// THREAD_POOL_EXECUTOR lets it run alongside other tasks instead of queueing behind them.
		// If starting it throws, that counts against the same retry budget.
		URLConParametros urlConParametros = new URLConParametros("https://servidor-taxis.example/index.php/WebService/listaTaxisDisponibles", nombreValorArray, "POST");

		//Ejecutamos el web service para acceder al servicio
		try
		{
			(("".compareTo(mensaje) != 0)?
					new WebService(
							this,
							actividad,
							mensaje):
					new WebService(
							this,
							actividad,
							false)
			).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlConParametros);
		}
		catch(Exception error)
		{
			//Verificamos si ya se intento obtener los taxis cercanos
			if(erroresSolicitarTaxisCercanos < 5)
			{
				//Volvemos a realizar la peticion
				realizarPeticionWebObtenerTaxisCercanos();

				//Incrementamos el numero de peticiones con error
				erroresSolicitarTaxisCercanos = erroresSolicitarTaxisCercanos + 1;
			}
			else
			{
				// Reached on the sixth consecutive failure. The listener gets a null list and the
				// error text, and nothing is rescheduled, so polling ends here.
				if(obtenTaxisCercanosWebServiceListener != null)
				{
					obtenTaxisCercanosWebServiceListener.taxisDisponibles(null, actividad.getResources().getText(R.string.error_datos_servidor).toString());
				}
			}
		}
	}

	@Override
	public void exitoWebService(String respuestaJson)
	{
		/*----- INICIO DE REGION -----*/
		{
			// A null response neither reschedules nor notifies, so polling stops without a report.
			if(respuestaJson != null)
			{
				try
				{
					//Obtenemos el resultado del servidor
					JSONObject json = new JSONObject(respuestaJson);
					// The keys error, salir, mensaje and numeroTaxis are all required. A missing
					// one throws JSONException and takes the retry path.
					boolean error = json.getBoolean("error");
					boolean cerrarSesion = json.getBoolean("salir");
					String mensaje = json.getString("mensaje");

					//Asignamos el numero de taxis
					numeroTaxis = json.getInt("numeroTaxis");

					//Verificamos si todo se envio bien al servidor
					if(!error)
					{
						//Verificamos si llegaron datos
						if(!json.isNull("taxis"))
						{
							//Limpiamos los taxis cercanos
							taxisCercanos.clear();

							//Obtenemos el array de taxis
							JSONArray taxis = json.getJSONArray("taxis");

							//Recorremos todos los taxis cercanos
							for(int i = 0; i < taxis.length(); i++)
							{
								//Obtenemos el objeto que tiene los datos del taxi
								JSONObject taxi = taxis.getJSONObject(i);

								//Obtenemos los datos que nos interesan del objeto
								String idPlaca = taxi.getString("concesion");
								String idOperador = taxi.getString("tio");
								double latitud = taxi.getDouble("latitudActual");
								double longitud = taxi.getDouble("longitudActual");
								float angulo = (float)taxi.getDouble("bearing");
								float velocidad =  (float)taxi.getDouble("velocidad");
								String tipoTaxi = taxi.getString("tipoTaxi");
								float distancia = (float) taxi.getDouble("distancia");

								//Creamos el objeto que nos sirve para ponerlo en la el mapa
								VehiculoMapa vehiculoMapa;
								// Every taxi field is required. A bad entry throws mid-loop, which
								// leaves taxisCercanos partly refilled and the listener not called
								// for this response.
								vehiculoMapa = new VehiculoMapa(idPlaca, idOperador, latitud, longitud, angulo, velocidad, tipoTaxi, distancia);

								//Agregamos el vehiculo  a los taxis cercanos
								taxisCercanos.add(vehiculoMapa);
							}

							//Avisamos que se termino bien
							if(obtenTaxisCercanosWebServiceListener != null)
							{
								// The same list instance is cleared and refilled on each poll, so
								// a listener that keeps it will see its contents change. Copy it
								// to keep a snapshot.
								obtenTaxisCercanosWebServiceListener.taxisDisponibles(taxisCercanos, mensaje);
							}

							//Reiniciamos el los errores de solicitar taxis cercanos
							erroresSolicitarTaxisCercanos = 0;

							//Volvemos a realizar la peticion
							realizarPeticionWebObtenerTaxisCercanos();
						}
						//Ya no hay datos para obtener del servidor
						else
						{
							//Verificamos si ya se intentaron obtener los taxis cercanos
							if(erroresSolicitarTaxisCercanos < 5)
							{
								//Volvemos a realizar la peticion
								realizarPeticionWebObtenerTaxisCercanos();

								//Incrementamos el numero de peticiones con error
								erroresSolicitarTaxisCercanos = erroresSolicitarTaxisCercanos + 1;
							}
							else
							{
								// A null "taxis" with error false counts as a failure and uses the
								// same five-retry budget.
								if(obtenTaxisCercanosWebServiceListener != null)
								{
									obtenTaxisCercanosWebServiceListener.taxisDisponibles(null, actividad.getResources().getText(R.string.error_datos_servidor).toString());
								}
							}
						}
					}
					//Hubo errores en el servidor
					else
					{
						//Verificamos si ya se intentaron obtener los taxis cercanos
						if(erroresSolicitarTaxisCercanos < 5)
						{
							//Volvemos a realizar la peticion
							realizarPeticionWebObtenerTaxisCercanos();

							//Incrementamos el numero de peticiones con error
							erroresSolicitarTaxisCercanos = erroresSolicitarTaxisCercanos + 1;
						}
						else
						{
							if(obtenTaxisCercanosWebServiceListener != null)
							{
								obtenTaxisCercanosWebServiceListener.taxisDisponibles(null, actividad.getResources().getText(R.string.error_datos_servidor).toString());
							}
						}
					}
				}
				catch(JSONException error)
				{
					//Verificamos si ya se intentaron obtener los taxis cercanos
					if(erroresSolicitarTaxisCercanos < 5)
					{
						//Volvemos a realizar la peticion
						realizarPeticionWebObtenerTaxisCercanos();

						//Incrementamos el numero de peticiones con error
						erroresSolicitarTaxisCercanos = erroresSolicitarTaxisCercanos + 1;
					}
					else
					{
						if(obtenTaxisCercanosWebServiceListener != null)
						{
							obtenTaxisCercanosWebServiceListener.taxisDisponibles(null, actividad.getResources().getText(R.string.error_datos_servidor).toString());
						}
					}
				}
			}
		}
		/*----- FIN DE REGION -----*/
	}

	/**
	 * Transport failures share one retry budget with server errors and parse errors.
	 */
	@Override
	public void fracasoWebService(String error)
	{
		//Verificamos si ya se intentaron obtener los taxis cercanos
		if(erroresSolicitarTaxisCercanos < 5)
		{
			//Volvemos a realizar la peticion
			realizarPeticionWebObtenerTaxisCercanos();

			//Incrementamos el numero de peticiones con error
			erroresSolicitarTaxisCercanos = erroresSolicitarTaxisCercanos + 1;
		}
		else
		{
			if(obtenTaxisCercanosWebServiceListener != null)
			{
				obtenTaxisCercanosWebServiceListener.taxisDisponibles(null, actividad.getResources().getText(R.string.error_datos_servidor).toString());
			}
		}
	}
	
	//endregion MANEJADORES WEB SERVICE

	//region HANDLERS PETICIONES

	public void iniciarPeticiones()
	{
		//Cancelamos los metodos handler en ejecucion
		cancelarPeticiones();

		//Indicamos que se debe realizar la siguiente peticion
		realizarPeticion = true;

		//Realizamos la peticion de obtener los valores del servidor
		obtenerTaxisCercanos();
	}

	/**
	 * Clearing the flag matters as much as removing the callback. A response still in flight calls
	 * realizarPeticionWebObtenerTaxisCercanos afterwards, which posts again, and only the flag
	 * keeps that post from sending a request.
	 */
	public void cancelarPeticiones()
	{
		//Marcamos que no se permite ejecutar la siguiente peticion
		realizarPeticion = false;

		//Cancelamos que no se permite realizar la peticion de obtener los taxis cercanos
		if(handlerRealizarPeticion != null)
		{
			handlerRealizarPeticion.removeCallbacks(runnableRealizarPeticion);
		}

		// Dropping the handler makes the next schedule create a new one on the calling thread's
		// Looper.
		handlerRealizarPeticion = null;
	}

	/**
	 * The flag is checked when the runnable runs, not when it is posted, so cancelling after a
	 * post still suppresses the request.
	 */
	private Runnable runnableRealizarPeticion = new Runnable()
	{
		@Override
		public void run()
		{
			//Verificamos si puede realizar la peticion de obtener los taxis cercanos
			if(realizarPeticion)
			{
				obtenerTaxisCercanos();//Realizamos la peticion de obtener los taxis cercanos
			}
		}
	};

	/**
	 * Keeps at most one pending poll by removing any earlier post before adding the new one. The
	 * delay is the preference in seconds times 1000: 2.5 s gives 2500 ms, and fractions of a
	 * millisecond are truncated.
	 */
	public void realizarPeticionWebObtenerTaxisCercanos()
	{
		//Obtenemos las preferencias generales
		PreferenciasGenerales preferenciasGenerales = PreferenciasGenerales.obtenPreferenciasGenerales(actividad);

		//Obtenemos el tiempo en milisegundos para realizar la siguientes peticion para obtener los taxis cercanos
		long tiempoRealizarSig = (long)(preferenciasGenerales.getActualizacionSegundosWebDouble() * 1000L);

		//Verificamos si no se ha inicializado el handler y lo inicializamos
		if(handlerRealizarPeticion == null)
		{
			// new Handler() binds to the Looper of the current thread, so the first schedule must
			// come from a thread that has one.
			handlerRealizarPeticion = new Handler();
		}

		//Configuramos para que se realize la peticion
		handlerRealizarPeticion.removeCallbacks(runnableRealizarPeticion);
		handlerRealizarPeticion.postDelayed(runnableRealizarPeticion, tiempoRealizarSig);
	}

	//endregion HANLDERS PETICIONES
}
