/*
 * Foreground service that follows a taxi trip in progress by repeatedly asking a web endpoint for
 * the taxi's position and fare, and passes each result to the bound activity through a
 * PendingIntent received at binding time. A client binds with a "pendingIntent" extra, gets the
 * instance through LocalBinder, then calls comienzaPeticiones to load session data and start the
 * first request if the device is online. webServiceEnCurso chooses both which request
 * realizarPeticionWeb sends and how exitoWebService reads the reply. Each successful position
 * reply reschedules the next request on a Handler. An error reply, a "taxi-termino-viaje" local
 * broadcast or a direct call moves the service to requesting the end of the trip, and connectivity
 * changes pause or resume the cycle.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PreferenciasGenerales;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.DetallesViajeActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.ConnectivityReceiver;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.InternetApplication;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.NombreValor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.URLConParametros;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.WebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for both WebService replies and connectivity changes, so all network
 * results and network state arrive in this one instance.
 */
public class DetallesViajeService
     extends Service
  implements WebService.WebServiceListener,
             ConnectivityReceiver.ConnectivityReceiverListener
{
  private static final boolean DEBUG      = false;
  /**
   * Channel id passed to the notification builder on every Android version, but registered as a
   * channel only on Android 8.0 and later.
   */
  private static final String  CHANNEL_ID = "detallesViaje_channel";

  private Context context;
  /**
   * Created lazily in volverRealizarPeticionWeb and set back to null in detenerRealizarPeticion,
   * so null means no request is scheduled.
   */
  private Handler handlerRealizarPeticion;

  /**
   * Assigned only in onBind; every message to the activity goes through it and is silently dropped
   * while it is null.
   */
  private PendingIntent pendingIntent;

  /**
   * Checked by runnableRealizarPeticion when it fires, so a stop also takes effect for a callback
   * that is already running.
   */
  private boolean realizarPeticion;

  /**
   * Holds either "obtenerPosicionTaxiEnViaje" (set in onCreate) or "finDeViaje" (set in
   * solicitarFinViaje); the shown code never switches it back.
   */
  private String webServiceEnCurso,
                 nombreTarifa,
                 codigoAleatorio,
                 tiempo,
                 distancia,
                 tarifaCalculada,
                 tarifaMaxima,
                 usuarioDiferente,
                 fechaInicio,
                 fecha;
  private float bearing,
                velocidad;

  private double latitud,
                 longitud,
                 latitudOrigen,
                 longitudOrigen,
                 latitudDestino,
                 longitudDestino;

  private String origen, destino, tipoSesion;
  private int idAgrupacion;

  private Operador operadorLogueado;
  private Vehiculo vehiculoLogueado;


  //IDs de las notificaciones
  private int notifyId = 1339;

  // Binder given to clients
  private final IBinder binder = new LocalBinder();

  @Override
  public IBinder onBind(Intent intent)
  {
    // Bindings made later with an equal Intent can get the cached binder without another onBind
    // call, so the PendingIntent from the first binding stays in use.
    pendingIntent = intent.getParcelableExtra("pendingIntent");

    return binder;
  }

  /**
   * Gives in-process clients a direct reference to the service, so they can call
   * comienzaPeticiones and the getters.
   */
  public class LocalBinder
       extends Binder
  {
    public DetallesViajeService getService()
    {
      return DetallesViajeService.this;
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // The application context is used to look up the error string when a reply cannot be read.
    this.context = this.getApplicationContext();
    this.webServiceEnCurso = "obtenerPosicionTaxiEnViaje";

    //Se registra el broadcastReceiver para los datos recidos de firebase
    LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("DATOS_RECIBIDOS_FIREBASE"));

    // Placeholder values so the getters return something before the first reply arrives, for
    // example tiempo "00:00:00" and tarifaCalculada "0.00".
    this.latitud          = 0;
    this.longitud         = 0;
    this.bearing          = 0;
    this.velocidad        = 0;
    this.tarifaCalculada  = "0.00";
    this.tarifaMaxima     = "0.00";
    this.tiempo           = "00:00:00";
    this.distancia        = "0.00";
    this.idAgrupacion     = 0;
    this.fechaInicio      = "";

    // Registers this service as the connectivity listener; onDestroy clears it only if it is still
    // this service.
    InternetApplication.getInstance().setConnectivityListener(DetallesViajeService.this);

    // Creando la notificación
    startForeground(notifyId, createNotification("En viaje"));
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Stops the request cycle before anything else, so no queued callback starts a request on a
    // destroyed service.
    detenerRealizarPeticion();
    // The listener is cleared only when it is still this service, so a listener that another
    // component registered later stays in place.
    if(ConnectivityReceiver.connectivityReceiverListener == this) {
      InternetApplication.getInstance().setConnectivityListener(null);
    }
    // Passing true also removes the ongoing trip notification.
    stopForeground(true);

    //Se quita de escuchar el broadcastReceiver para los datos recibidos de firebase
    LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
  }

  /**
   * Each getter returns the last value stored by exitoWebService or finalizoViaje, or the onCreate
   * default if none has been stored yet.
   */
  public double getLatitud()
  {
    return this.latitud;
  }

  public double getLongitud()
  {
    return this.longitud;
  }

  public float getBearing()
  {
    return this.bearing;
  }

  public float getVelocidad()
  {
    return this.velocidad;
  }

  public String getTarifaCalculada()
  {
    return this.tarifaCalculada;
  }

  public String getDistancia()
  {
    return this.distancia;
  }

  public String getTarifaMaxima()
  {
    return this.tarifaMaxima;
  }

  public String getTiempo()
  {
    return this.tiempo;
  }

  /**
   * Must run after binding and before any request, because both request builders read the vehicle,
   * operator and code loaded here. If the device is offline, nothing starts until
   * onNetworkConnectionChanged(true).
   */
  public void comienzaPeticiones(String tipoSesion)
  {
    this.tipoSesion = tipoSesion;
    this.vehiculoLogueado = Sesion.vehiculoLogeado(this, tipoSesion);
    this.operadorLogueado = Sesion.operadorLogeado(this, tipoSesion);
    this.codigoAleatorio = Sesion.getCodigoAleatorio(this, tipoSesion);

    this.checkConnection();
  }

  /**
   * Copies the whole current trip state into a fill-in Intent and sends it with
   * PARAM_CODE_DATOS_VIAJE; the code tells the receiver which kind of message it is.
   */
  private void enviaActualizacion()
  {
    Intent intent = new Intent();
    intent.putExtra("LATITUD_TAXI", this.latitud);
    intent.putExtra("LONGITUD_TAXI", this.longitud);
    intent.putExtra("BEARING_TAXI", this.bearing);
    intent.putExtra("VELOCIDAD_TAXI", this.velocidad);
    intent.putExtra("DISTANCIA_TAXI", this.distancia);
    intent.putExtra("TIEMPO_TAXI", this.tiempo);
    intent.putExtra("TARIFA_CALCULADA_TAXI", this.tarifaCalculada);
    intent.putExtra("TARIFA_MAXIMA_TAXI", this.tarifaMaxima);
    intent.putExtra("ORIGEN_TAXI", this.origen);
    intent.putExtra("LATITUD_ORIGEN", this.latitudOrigen);
    intent.putExtra("LONGITUD_ORIGEN", this.longitudOrigen);
    intent.putExtra("DESTINO_TAXI", this.destino);
    intent.putExtra("LATITUD_DESTINO", this.latitudDestino);
    intent.putExtra("LONGITUD_DESTINO", this.longitudDestino);
    intent.putExtra("FECHA_INICIO", this.fechaInicio);
    intent.putExtra("ID_AGRUPACION", this.idAgrupacion);

    if(this.pendingIntent != null) {
      try {
        this.pendingIntent.send(this, DetallesViajeActivity.PARAM_CODE_DATOS_VIAJE, intent);
      } catch (PendingIntent.CanceledException e) {
        // No es necesario cachar la excepción. El usuario ya no se encuentra en la aplicación.
      }
    }
  }

  /**
   * A null argument only tells the activity that the trip ended without data. Otherwise the final
   * trip fields are stored and sent with PARAM_CODE_FIN_VIAJE.
   */
  private void finalizoViaje(final JSONObject jsonViaje)
  {
    // Sin datos del viaje solo se avisa a la actividad
    if (jsonViaje == null) {
      if(this.pendingIntent != null) {
        try {
          Intent intent = new Intent();
          this.pendingIntent.send(this, DetallesViajeActivity.PARAM_CODE_FIN_VIAJE_SIN_DATOS, intent);
        } catch (PendingIntent.CanceledException e) {
          // No es necesario cachar la excepción. El usuario ya no se encuentra en la aplicación.
        }
      }
      return;
    }

    // All keys are read before the Intent is built, so a missing or mistyped key aborts before
    // anything is sent. Fields read before the failing key have already been overwritten.
    try {
      this.distancia       = jsonViaje.getString("distancia");
      this.tiempo          = jsonViaje.getString("tiempo");
      this.tarifaCalculada = jsonViaje.getString("tarifaCalculada");
      this.tarifaMaxima    = jsonViaje.getString("tarifaMaxima");
      this.fecha           = jsonViaje.getString("fecha");
      this.origen          = jsonViaje.getString("origen");
      this.latitudOrigen   = jsonViaje.getDouble("latitudOrigen");
      this.longitudOrigen  = jsonViaje.getDouble("longitudOrigen");
      this.destino         = jsonViaje.getString("destino");
      this.latitudDestino  = jsonViaje.getDouble("latitudDestino");
      this.longitudDestino = jsonViaje.getDouble("longitudDestino");
      this.nombreTarifa    = jsonViaje.getString("nombreTarifa");
      this.fechaInicio     = jsonViaje.getString("fechaInicio");
      this.idAgrupacion    = jsonViaje.getInt("idAgrupacion");
      this.usuarioDiferente = jsonViaje.getString("usuarioDiferente");

      // Unlike enviaActualizacion, this leaves out position, bearing and speed and adds fecha,
      // nombreTarifa and usuarioDiferente.
      Intent intent = new Intent();
      intent.putExtra("DISTANCIA_TAXI", this.distancia);
      intent.putExtra("TIEMPO_TAXI", this.tiempo);
      intent.putExtra("TARIFA_CALCULADA_TAXI", this.tarifaCalculada);
      intent.putExtra("TARIFA_MAXIMA_TAXI", this.tarifaMaxima);
      intent.putExtra("FECHA_VIAJE_TAXI", this.fecha);
      intent.putExtra("ORIGEN_TAXI", this.origen);
      intent.putExtra("LATITUD_ORIGEN", this.latitudOrigen);
      intent.putExtra("LONGITUD_ORIGEN", this.longitudOrigen);
      intent.putExtra("DESTINO_TAXI", this.destino);
      intent.putExtra("LATITUD_DESTINO", this.latitudDestino);
      intent.putExtra("LONGITUD_DESTINO", this.longitudDestino);
      intent.putExtra("NOMBRE_TARIFA", this.nombreTarifa);
      intent.putExtra("FECHA_INICIO", this.fechaInicio);
      intent.putExtra("ID_AGRUPACION", this.idAgrupacion);
      intent.putExtra("USUARIO_DIFERENTE", this.usuarioDiferente);

      if(this.pendingIntent != null) {
        try {
          this.pendingIntent.send(this, DetallesViajeActivity.PARAM_CODE_FIN_VIAJE, intent);
        } catch (PendingIntent.CanceledException e) {
          // No es necesario cachar la excepción. El usuario ya no se encuentra en la aplicación.
        }
      }
    } catch (Exception e) {
      // On a parse failure a retry is scheduled. Because webServiceEnCurso is usually "finDeViaje"
      // at this point, the retry repeats the end-of-trip request after the configured interval.
      this.mostrarMensaje(this.context.getResources().getText(R.string.error_datos_servidor).toString());
      this.volverRealizarPeticionWeb();
    }
  }

  /**
   * The text travels under the "MENSAJE" extra with PARAM_CODE_MENSAJE.
   */
  private void mostrarMensaje(String mensaje) {
    Intent intent = new Intent();
    intent.putExtra("MENSAJE", mensaje);

    if(this.pendingIntent != null) {
      try {
        this.pendingIntent.send(this, DetallesViajeActivity.PARAM_CODE_MENSAJE, intent);
      } catch (PendingIntent.CanceledException e) {
        // No es necesario cachar la excepción. El usuario ya no se encuentra en la aplicación.
      }
    }
  }

  /**
   * Sends an empty Intent; the result code PARAM_CODE_ERROR_VIAJE is the whole message.
   */
  private void errorViaje() {
    Intent intent = new Intent();

    if(this.pendingIntent != null) {
      try {
        this.pendingIntent.send(this, DetallesViajeActivity.PARAM_CODE_ERROR_VIAJE, intent);
      } catch (PendingIntent.CanceledException e) {
        // No es necesario cachar la excepción. El usuario ya no se encuentra en la aplicación.
      }
    }
  }

  /**
   * Sent only when the server reports an error and no codigoAleatorio is loaded; the empty Intent
   * asks the activity to clear the session.
   */
  private void borrarDatosSesion() {
    Intent intent = new Intent();

    if(this.pendingIntent != null) {
      try {
        this.pendingIntent.send(this, DetallesViajeActivity.PARAM_CODE_BORRAR_SESION, intent);
      } catch (PendingIntent.CanceledException e) {
        // No es necesario cachar la excepción. El usuario ya no se encuentra en la aplicación.
      }
    }
  }

  /**
   * When offline nothing is sent and nothing is scheduled; onNetworkConnectionChanged starts the
   * first request once the connection returns.
   */
  private void checkConnection() {
    boolean isConnected = ConnectivityReceiver.isConnected();
    if(isConnected) {
      this.realizarPeticionWeb();
    }
  }

  /**
   * A new connection sends a request at once with the current webServiceEnCurso; losing the
   * connection cancels any scheduled request.
   */
  @Override
  public void onNetworkConnectionChanged(boolean isConnected) {
    if(isConnected) {
      this.realizarPeticionWeb();
    } else {
      this.detenerRealizarPeticion();
    }
  }

  /**
   * Called only on Android 8.0 and later, where NotificationChannel exists. Creating the same
   * channel id again with unchanged settings has no effect.
   */
  private void createChannel()
  {
    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // The user-visible name of the channel.
    CharSequence name = this.getResources().getText(R.string.app_name);

    // The user-visible description of the channel.
    String description = this.getResources().getText(R.string.descripcion_app).toString();

    int importance = NotificationManager.IMPORTANCE_DEFAULT;

    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

    // Configure the notification channel.
    mChannel.setDescription(description);

    // No launcher badge, and the content stays visible on the lock screen.
    mChannel.setShowBadge(false);
    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

    mNotificationManager.createNotificationChannel(mChannel);
  }

  /**
   * Tapping the notification opens DetallesViajeActivity over its parent stack. FLAG_CLEAR_TOP
   * brings back an existing instance instead of stacking a new one.
   */
  private Notification createNotification(String mensaje)
  {
    //Creando los intents
    Intent notificationIntent = new Intent(this, DetallesViajeActivity.class);
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    stackBuilder.addParentStack(DetallesViajeActivity.class);
    stackBuilder.addNextIntent(notificationIntent);
    // Request code 0 with FLAG_UPDATE_CURRENT means each call updates the same PendingIntent
    // instead of creating a new one. Android 12 and later require a mutability flag to be stated.
    PendingIntent intent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

    Bitmap iconoApp = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);

    NotificationCompat.Builder builder;
    // Both branches build the same notification. Only the channel creation differs, and the
    // channel id has no effect on older versions.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      //levanta channel
      this.createChannel();

      //Creando notificacion
      builder = new NotificationCompat.Builder(this, CHANNEL_ID)
          .setSmallIcon(android.R.drawable.ic_media_play)
          .setLargeIcon(iconoApp)
          .setContentTitle(getResources().getText(R.string.app_name).toString())
          .setContentText(mensaje)
          .setAutoCancel(false)
          .setTicker(mensaje)
          .setContentIntent(intent);
    } else {
      //Creando notificacion
      builder = new NotificationCompat.Builder(this, CHANNEL_ID)
          .setSmallIcon(android.R.drawable.ic_media_play)
          .setLargeIcon(iconoApp)
          .setContentTitle(getResources().getText(R.string.app_name).toString())
          .setContentText(mensaje)
          .setAutoCancel(false)
          .setTicker(mensaje)
          .setContentIntent(intent);
    }

    Notification note = builder.getNotification();
    // Assigning the flags replaces any flags the builder set, leaving only FLAG_ONGOING_EVENT,
    // which keeps the user from swiping the notification away.
    note.flags=Notification.FLAG_ONGOING_EVENT;

    return note;
  }

  /**
   * Reuses notifyId, so the foreground notification's text is replaced in place.
   */
  private void updateNotification(String msg)
  {
    Notification n = createNotification(msg);
    NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    mNM.notify(notifyId, n);
  }

  /**
   * Any value of webServiceEnCurso other than the two names listed here sends nothing.
   */
  public void realizarPeticionWeb()
  {
    if ( "obtenerPosicionTaxiEnViaje".compareTo(webServiceEnCurso) == 0 ) {
      enviarDatosServidor(codigoAleatorio);
    } else if ( "finDeViaje".compareTo(webServiceEnCurso) == 0 ) {
      solicitarFinViaje();
    }
  }

  /**
   * Clears the flag, removes the pending runnable and drops the handler, so the next
   * volverRealizarPeticionWeb builds a fresh Handler.
   */
  public void detenerRealizarPeticion()
  {
    this.realizarPeticion = false;

    if(this.handlerRealizarPeticion != null) {
      this.handlerRealizarPeticion.removeCallbacks(this.runnableRealizarPeticion);
    }
    this.handlerRealizarPeticion = null;
  }

  /**
   * Fires only while realizarPeticion is true, and then repeats whichever request
   * webServiceEnCurso selects.
   */
  private Runnable runnableRealizarPeticion = new Runnable() {
    @Override
    public void run() {
      if(DetallesViajeService.this.realizarPeticion) {
        DetallesViajeService.this.realizarPeticionWeb();
      }
    }
  };

  /**
   * Removes any queued run before posting a new one, so at most one request waits at a time. The
   * Handler is bound to the calling thread's Looper.
   */
  public void volverRealizarPeticionWeb()
  {
    if(this.handlerRealizarPeticion == null) this.handlerRealizarPeticion = new Handler();
    this.realizarPeticion = true;
    this.handlerRealizarPeticion.removeCallbacks(this.runnableRealizarPeticion);
    // The cast applies before the multiplication, so fractional seconds are dropped: a setting of
    // 2.5 gives (long)2.5 = 2, then 2 * 1000 = 2000 ms.
    long delay = (long) PreferenciasGenerales.obtenPreferenciasGenerales(this).getActualizacionSegundosWebDouble() * 1000L;
    this.handlerRealizarPeticion.postDelayed(runnableRealizarPeticion, delay);
  }

  /**
   * Sends each parameter value through Utilerias.encriptaString in a POST request; the reply comes
   * back asynchronously through exitoWebService or fracasoWebService.
   */
  private void enviarDatosServidor(String codigo) {
    ArrayList<NombreValor> parametros = new ArrayList<NombreValor>();

    parametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("YOUR_APP_KEY")));
    parametros.add(new NombreValor("concesion", Utilerias.encriptaString(this.vehiculoLogueado.getConcesion())));
    parametros.add(new NombreValor("tio", Utilerias.encriptaString(this.operadorLogueado.getTio())));
    parametros.add(new NombreValor("codigoAleatorio", Utilerias.encriptaString(codigo)));

    URLConParametros urlParametros = new URLConParametros("https://api.example/index.php/WebService/obtenerPosicionTaxiEnViaje", parametros, "POST");
    WebService webService = null;
    try {
      webService = new WebService(DetallesViajeService.this,"null",false);
      webService.execute(urlParametros);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stops polling first, so no position request overlaps the end request. If the operator is
   * empty, nothing is sent, polling stays stopped and webServiceEnCurso does not change.
   */
  public void solicitarFinViaje() {
    this.detenerRealizarPeticion();

    if(!Operador.esOperadorVacio(this.operadorLogueado)) {
      this.webServiceEnCurso = "finDeViaje";

      ArrayList<NombreValor> parametros = new ArrayList<NombreValor>();

      parametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("YOUR_APP_KEY")));
      parametros.add(new NombreValor("concesion", Utilerias.encriptaString(this.vehiculoLogueado.getConcesion())));
      parametros.add(new NombreValor("tio", Utilerias.encriptaString(this.operadorLogueado.getTio())));
      parametros.add(new NombreValor("codigoAleatorio", Utilerias.encriptaString(this.codigoAleatorio)));

      URLConParametros urlParametros = new URLConParametros("https://api.example/index.php/WebService/finDeViaje", parametros, "POST");
      WebService webService = null;
      try {
        webService = new WebService(DetallesViajeService.this,"null",false);
        webService.execute(urlParametros);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * A null reply is ignored and schedules nothing, so the request cycle stops until something else
   * restarts it.
   */
  @Override
  public void exitoWebService(final String responseService)
  {
    if ( responseService != null )
    {
      try {
        JSONObject obj = new JSONObject(responseService);
        // Every reply must carry "error" and "mensaje"; if either is missing, a JSONException
        // follows and a retry is scheduled.
        boolean error = obj.getBoolean("error");
        final String mensaje = obj.getString("mensaje");

        if ("obtenerPosicionTaxiEnViaje".compareTo(webServiceEnCurso) == 0) {
          if ( !error )
          {
            // On a successful position reply, "viaje" is a single object with the live position
            // and fare.
            JSONObject jsonViaje = obj.getJSONObject("viaje");
            this.distancia       = jsonViaje.getString("distancia");
            this.tiempo          = jsonViaje.getString("tiempo");
            this.tarifaCalculada = jsonViaje.getString("tarifaCalculada");
            this.tarifaMaxima    = jsonViaje.getString("tarifaMaxima");
            this.latitud         = jsonViaje.getDouble("latitudActual");
            this.longitud        = jsonViaje.getDouble("longitudActual");
            this.bearing         = (float)jsonViaje.getDouble("bearing");
            this.velocidad       = (float)jsonViaje.getDouble("velocidad");
            this.origen          = jsonViaje.getString("origen");
            this.latitudOrigen   = jsonViaje.getDouble("latitudOrigen");
            this.longitudOrigen  = jsonViaje.getDouble("longitudOrigen");
            this.destino         = jsonViaje.getString("destino");
            this.latitudDestino  = jsonViaje.getDouble("latitudDestino");
            this.longitudDestino = jsonViaje.getDouble("longitudDestino");
            this.fechaInicio     = jsonViaje.getString("fechaInicio");
            this.idAgrupacion    = jsonViaje.getInt("idAgrupacion");

            // Pushing the update and then rescheduling is what keeps the polling loop going.
            this.enviaActualizacion();
            this.volverRealizarPeticionWeb();
          }
          else
          {
            // Any error reply to a position request stops polling before the case is chosen.
            this.detenerRealizarPeticion();

            // An error with an empty message means the trip is over. In that case "viaje" is an
            // array and its first element holds the final data.
            if ( "".compareTo(mensaje) == 0 )
            {
              JSONArray jsonArrayViajes = obj.getJSONArray("viaje");
              this.finalizoViaje(jsonArrayViajes.getJSONObject(0));
            } else {
              // With a message and a loaded code, the service waits 5000 ms, then shows the
              // message and asks for the end of the trip.
              if ( this.codigoAleatorio != null && "".compareTo(this.codigoAleatorio) != 0)
              {
                Handler handlerMensajeAviso = new Handler();
                Runnable runnableMensajeAviso = new Runnable()
                {
                  @Override
                  public void run()
                  {
                    DetallesViajeService.this.mostrarMensaje(mensaje);
                    DetallesViajeService.this.solicitarFinViaje();
                  }
                };

                handlerMensajeAviso.postDelayed(runnableMensajeAviso, 5000);
              } else {
                // With a message but no code, the activity is only asked to clear the session; no
                // end request is made.
                this.borrarDatosSesion();
              }
            }
          }
        } else if("finDeViaje".compareTo(webServiceEnCurso) == 0) {
          // An end reply without error carries the final trip as the first element of the "viaje"
          // array.
          if ( !error )
          {
            JSONArray jsonArrayViajes = obj.getJSONArray("viaje");
            this.finalizoViaje(jsonArrayViajes.getJSONObject(0));
          }
          else
          {
            // On an error the server's message is shown, then the activity is told the trip ended
            // without data.
            this.mostrarMensaje(mensaje);
            this.finalizoViaje(null);
          }
        }
      } catch (JSONException e) {
        // Malformed JSON or a missing key shows the generic error and retries after the interval
        // with the same request type.
        mostrarMensaje(this.context.getResources().getText(R.string.error_datos_servidor).toString());
        volverRealizarPeticionWeb();
      }
    }
  }

  @Override
  public void fracasoWebService(String responseService)
  {
    // Failures keep scheduling retries at the configured interval for as long as they continue.
    mostrarMensaje(this.context.getResources().getText(R.string.error_datos_servidor).toString());
    volverRealizarPeticionWeb();
  }

  /**
   * Registered in onCreate and removed in onDestroy. Only the ACCION extra "taxi-termino-viaje"
   * has an effect, which is to request the end of the trip.
   */
  BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if(intent.getAction().equals("DATOS_RECIBIDOS_FIREBASE")) {
        if ( "taxi-termino-viaje".compareTo(intent.getExtras().getString("ACCION")) == 0 ) {
          DetallesViajeService.this.solicitarFinViaje();
        }
      }
    }
  };
}
