/*
 * Requests a taxi trip's driver and vehicle data from the server and stores it as a local session.
 * A trip can be looked up by a concession code plus the caller's location
 * (enviarConcesionServidor), or by a shared random code (obtenerViajeCompartido). Each request
 * runs through WebService on the thread pool with this object as its listener, so the reply
 * arrives in exitoWebService or fracasoWebService. The field tipoSesion is set by whichever
 * request method ran last, and it decides under which session type the reply is saved or cleared.
 * Outcomes reach the caller only through InicioTurnoWebServiceListener, and toasts appear only
 * when the mensajes flag is set.
 */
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
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;

import org.json.JSONException;
import org.json.JSONObject;

public class InicioTurnoWebService implements WebService.WebServiceListener
{
	//*************************************************
	private Context actividad;
	/**
	 * When false, mostrarMensaje does nothing, so failures reach the caller only through the
	 * listener.
	 */
	private boolean mensajes;
	/**
	 * Session type passed to Sesion.guardaSesion and Sesion.borraSesion; it is "MiViaje" or
	 * "Monitorear" and is overwritten by each request method before it sends.
	 */
	private String tipoSesion;
	/**
	 * Sent as the "revisar" parameter, "SI" when true and "NO" when false, alongside the fixed 500
	 * in "metros".
	 */
	private boolean revisarDistancia;
	//*************************************************
	public static final String REINTENTAR = "REINTENTAR";
	//*************************************************
	private LatLng miUbicacion;
	//*************************************************
	private InicioTurnoWebServiceListener inicioTurnoWebServiceListener;
	//*************************************************
	private Toast ToastErrorDatos;
	//*************************************************
	public interface InicioTurnoWebServiceListener 
	{
		/**
		 * Called after the session has been saved, with the raw JSON reply unchanged.
		 */
		void exitoInicioTurnoWebService(String respuesta);
		
		/**
		 * Receives one of three things: the server's mensaje when the server reported an error,
		 * null when the vehicle is not on a trip, or REINTENTAR when the reply could not be read
		 * or the request failed.
		 */
		void fracasoInicioTurnoWebService(String respuesta);
	}
	//*************************************************
	public InicioTurnoWebService(LatLng miUbicacion,Context actividad,InicioTurnoWebServiceListener inicioTurnoWebServiceListener,boolean mensajes,boolean revisarDistancia) 
	{
		// setMiUbicacion turns a null location into (0,0), so miUbicacion is never null
		// afterwards.
		setMiUbicacion(miUbicacion);
		setActividad(actividad);
		this.inicioTurnoWebServiceListener=inicioTurnoWebServiceListener;
		this.mensajes=mensajes;
		this.revisarDistancia=revisarDistancia;

		// Tests the parameter rather than the field, because the field already holds (0,0) for a
		// null location; a null location selects "Monitorear".
		if(miUbicacion!=null)
		{
			this.tipoSesion="MiViaje";
		}
		else
		{
			this.tipoSesion="Monitorear";
		}
	}
	//*************************************************
	public void setActividad(Object actividad) 
	{
		if(actividad!=null&&actividad instanceof android.app.Activity)
		{
			this.actividad=(Activity)actividad;
		}
		else if(actividad!=null&&actividad instanceof android.app.Fragment)
		{
			// A Fragment is replaced by its host Activity, which is null if the fragment is not
			// attached at this moment.
			this.actividad=((Fragment)actividad).getActivity();
		}
		else if(actividad!=null&&actividad instanceof Context)
		{
			this.actividad=(Context)actividad;
		}
		else if(actividad!=null)
		{
			this.actividad=(Context)actividad;
		}
		else
		{
			this.actividad=null;
		}
	}
	//************************************************
	public LatLng getMiUbicacion() 
	{
		return miUbicacion;
	}
	//*************************************************
	public void setMiUbicacion(LatLng mUbicacion) 
	{
		if(mUbicacion!=null)
		{
			this.miUbicacion=mUbicacion;
		}
		else
		{
			// With no location, latitud and longitud are later sent as 0 and 0.
			this.miUbicacion=new LatLng(0,0);
		}
	}
	//************************************************
	public void enviarConcesionServidor(String concesion)
	{
		// Set before sending so that the reply is saved or cleared as a "MiViaje" session.
		this.tipoSesion="MiViaje";
		//****************************************************
		ArrayList<NombreValor> nombreValors=new ArrayList<NombreValor>();
		nombreValors.add(new NombreValor("aplicacion",Utilerias.encriptaString("YOUR_APP_KEY")));
		// The concession code is sent as given, while the other values pass through Utilerias
		// first.
		nombreValors.add(new NombreValor("codigoConcesion",concesion));
		
		if(this.revisarDistancia)
		{
			nombreValors.add(new NombreValor("revisar",Utilerias.encriptaString("SI")));
		}
		else
		{
			nombreValors.add(new NombreValor("revisar",Utilerias.encriptaString("NO")));
		}
		// Without a real location these are the (0,0) values stored by setMiUbicacion.
		nombreValors.add(new NombreValor("latitud",Utilerias.encriptaDouble(miUbicacion.latitude)));
		nombreValors.add(new NombreValor("longitud",Utilerias.encriptaDouble(miUbicacion.longitude)));
		nombreValors.add(new NombreValor("metros",Utilerias.encriptaInteger(500)));
		//****************************************************
		UsuarioTaxi usuario=SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(actividad);
		nombreValors.add(new NombreValor("correo",Utilerias.encriptaString(usuario.getCorreo())));
		//****************************************************
		URLConParametros urlConParametros=new URLConParametros
			("https://taxi.example/index.php/WebService/obtenerViajeQR",nombreValors,"POST");
		//***************************************************
		try
		{
			// The reply is delivered to exitoWebService or fracasoWebService on this object.
			WebService webService=new WebService(this,"Verificando datos ...",true);
			webService.executeOnExecutor
				(AsyncTask.THREAD_POOL_EXECUTOR,urlConParametros);
		}
		catch(Exception e)
		{
			// A failure to start the task is only printed; neither listener method is called in
			// that case.
			e.printStackTrace();
		}
	}
	//**************************************************
	public void obtenerViajeCompartido(String codigoAleatorio)
	{
		// Set before sending so that the reply is saved or cleared as a "Monitorear" session.
		this.tipoSesion="Monitorear";
		//****************************************************
		ArrayList<NombreValor> nombreValors=new ArrayList<NombreValor>();
		nombreValors.add(new NombreValor("aplicacion",Utilerias.encriptaString("YOUR_APP_KEY")));
		nombreValors.add(new NombreValor("codigoAleatorio",Utilerias.encriptaString(codigoAleatorio)));
		//******************************************************
		URLConParametros urlConParametros=new URLConParametros
				("https://taxi.example/index.php/WebService/obtenerViajeCompartido",nombreValors,"POST");
		//******************************************************
		try
		{
			WebService webService=new WebService(this,"Verificando datos ...",true);
			webService.executeOnExecutor
					(AsyncTask.THREAD_POOL_EXECUTOR,urlConParametros);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	//***************************************************
	@Override
	public void exitoWebService(String respuesta) 
	{
		// A null reply ends here, with no listener call and no toast.
		if(respuesta!=null)
		{
			try
			{
				// The reply needs top-level error and mensaje, a viaje object with enViaje, and,
				// on success, every driver and vehicle field at the top level as an encoded
				// string. Any missing key throws JSONException and ends in the REINTENTAR branch.
				JSONObject json=new JSONObject(respuesta);
				boolean error=json.getBoolean("error");
				// Read before error is tested, so a reply without mensaje is treated as unreadable
				// even when error is false.
				String mensajeServidor=json.getString("mensaje");
				//**************************************************
				if(!error)
				{
					//**********************************************
					JSONObject jviaje = json.getJSONObject("viaje");
					// Compared as a string: "1" or "2" counts as on a trip, and anything else, for
					// example "0", takes the not-on-trip branch. On a trip, the fields are
					// decoded, Operador and Vehiculo are built, and the session is stored before
					// exitoInicioTurnoWebService is called.
					String enViaje=jviaje.getString("enViaje");
					//**********************************************
					if("1".equals(enViaje) || "2".equals(enViaje))
					{
						//************************************************
						String tio = Utilerias.valorStringDesencriptado
								(json.getString("tio"));
						//*****************************************
						String nombre = Utilerias.valorStringDesencriptado
								(json.getString("nombre"));
						//*********************************************
						String apellidoPaterno = Utilerias.valorStringDesencriptado
								(json.getString("apellidoPaterno"));
						//******************************************
						String apellidoMaterno = Utilerias.valorStringDesencriptado
								(json.getString("apellidoMaterno"));
						//*****************************************
						String licencia = Utilerias.valorStringDesencriptado
								(json.getString("licencia"));
						//*****************************************
						String urlImagen=Utilerias.valorStringDesencriptado
								(json.getString("urlImagen"));
						//*****************************************************
						double sumaCalificaciones = Utilerias.valorDoubleDesencriptado
								(json.getString("sumaCalificacionesOperador"));
						//*****************************************************
						int viajesCalificados= Utilerias.valorIntDesencriptado
								(json.getString("viajesCalificadosOperador"));
						//**************************************************************
						String curp = Utilerias.valorStringDesencriptado
								(json.getString("curp"));
						//*****************************************************
						String telefonoOperador= Utilerias.valorStringDesencriptado
								(json.getString("telefonoOperador"));
						//****************************************************************
						String emailOperador= Utilerias.valorStringDesencriptado
								(json.getString("emailOperador"));
						//****************************************************************
						String vigenciaLicencia= Utilerias.valorStringDesencriptado
								(json.getString("vigenciaLicencia"));
						//************************************************
						String vigenciaTIO= Utilerias.valorStringDesencriptado
								(json.getString("vigenciaTIO"));
						//****************************************************************
						String urlIdentificacionOficial= Utilerias.valorStringDesencriptado
								(json.getString("urlIdentificacionOficial"));
						//********************************************************
						String concesion = Utilerias.valorStringDesencriptado
								(json.getString("concesion"));
						//*******************************************************
						String marca = Utilerias.valorStringDesencriptado
								(json.getString("marca"));
						//******************************************************
						String linea = Utilerias.valorStringDesencriptado
								(json.getString("linea"));
						//******************************************************
						String serie = Utilerias.valorStringDesencriptado
								(json.getString("serie"));
						//******************************************************
						String placa = Utilerias.valorStringDesencriptado
								(json.getString("placa"));
						//**********************************************************
						String anio = Utilerias.valorStringDesencriptado
								(json.getString("anio"));
						//******************************************************
						String tipoTaxi = Utilerias.valorStringDesencriptado
								(json.getString("tipoTaxi"));
						//**********************************************************
						String codigoAleatorio = Utilerias.valorStringDesencriptado
								(json.getString("codigoAleatorio"));
						//*******************************************************
						double sumaCalificacionesV = Utilerias.valorDoubleDesencriptado
								(json.getString("sumaCalificacionesVehiculo"));
						//*****************************************************
						int viajesCalificadosV= Utilerias.valorIntDesencriptado
								(json.getString("viajesCalificadosVehiculo"));
						//**************************************************************
						int idAgrupacion = Utilerias.valorIntDesencriptado
								(json.getString("idAgrupacion"));
						//*******************************************************
						String color= Utilerias.valorStringDesencriptado
								(json.getString("color"));
						//****************************************************************
						String urlFotoFrente= Utilerias.valorStringDesencriptado
								(json.getString("urlFotoFrente"));
						//****************************************************************
						String urlFotoLateral= Utilerias.valorStringDesencriptado
								(json.getString("urlFotoLateral"));
						//****************************************************************
						String combustible= Utilerias.valorStringDesencriptado
								(json.getString("combustible"));
						//**************************************************************
						int numeroAsientos= Utilerias.valorIntDesencriptado
								(json.getString("numeroAsientos"));
						//**************************************************************
						String folioRevistaFisicoMecanica= Utilerias.valorStringDesencriptado
								(json.getString("folioRevistaFisicoMecanica"));
						//**************************************************************
						String vigenciaRevistaFisicoMecanica= Utilerias.valorStringDesencriptado
								(json.getString("vigenciaRevistaFisicoMecanica"));
						//**************************************************************
						String polizaSeguro= Utilerias.valorStringDesencriptado
								(json.getString("polizaSeguro"));
						//****************************************************
						Operador operador=new Operador(tio,nombre,apellidoPaterno,apellidoMaterno,
							licencia,urlImagen,"",sumaCalificaciones,viajesCalificados,curp,telefonoOperador,
							emailOperador,vigenciaLicencia,vigenciaTIO,urlIdentificacionOficial);

						//=================================================
						Vehiculo vehiculo=new Vehiculo(concesion,marca,linea,serie,placa,anio,
							tipoTaxi,sumaCalificacionesV,viajesCalificadosV,idAgrupacion,
							color,urlFotoFrente,urlFotoLateral,combustible,numeroAsientos
						,folioRevistaFisicoMecanica,vigenciaRevistaFisicoMecanica,polizaSeguro);

						//***************************************************
						Sesion.guardaSesion(actividad,vehiculo,operador,this.tipoSesion,
							codigoAleatorio,"SE_INICIO_VIAJE");
						//*******************************************************
						inicioTurnoWebServiceListener.exitoInicioTurnoWebService(respuesta);
					}
					else
					{
						// Not on a trip: any stored session of this type is cleared, and failure
						// is reported with null instead of a server message.
						mostrarMensaje("Este vehiculo no se encuentra en viaje por el momento");
						// Clears the session under the tipoSesion of the most recent request.
						Sesion.borraSesion(actividad,this.tipoSesion);
						inicioTurnoWebServiceListener.fracasoInicioTurnoWebService(null);
					}
				}
				else
				{
					// Server-side error: the session is cleared and the server's mensaje is passed
					// on unchanged, with no toast.
					Sesion.borraSesion(actividad,this.tipoSesion);
					inicioTurnoWebServiceListener.fracasoInicioTurnoWebService(mensajeServidor);
				}
			} 
			catch (JSONException e)
			{
				// A reply that cannot be read shows the generic data-error text and asks the
				// caller to retry through REINTENTAR; this path does not call borraSesion.
				mostrarMensaje(actividad.getResources().getText(R.string.error_datos_servidor).toString());
				inicioTurnoWebServiceListener.fracasoInicioTurnoWebService(InicioTurnoWebService.REINTENTAR);
			}
		}
	}
	//**************************************************
	@Override
	public void fracasoWebService(String respuesta) 
	{
		// Transport failure: respuesta is not inspected, and the caller gets REINTENTAR plus, if
		// enabled, the generic toast.
		mostrarMensaje(actividad.getResources().getText(R.string.error_datos_servidor).toString());
		inicioTurnoWebServiceListener.fracasoInicioTurnoWebService(InicioTurnoWebService.REINTENTAR);
	}
	//**************************************************
	private void mostrarMensaje(String mensaje)
	{
		// Toasts appear only when the mensajes flag is true and a context is available.
		if(mensajes)
		{
			if(actividad!=null)
			{
				if(ToastErrorDatos!=null)
				{
					// Cancelling the previous toast stops repeated failures from queuing toasts
					// one after another.
					ToastErrorDatos.cancel();
				}
				ToastErrorDatos=Toast.makeText
						(actividad,mensaje,Toast.LENGTH_SHORT);
				ToastErrorDatos.show();
			}
		}
	}
	//***************************************************
}
