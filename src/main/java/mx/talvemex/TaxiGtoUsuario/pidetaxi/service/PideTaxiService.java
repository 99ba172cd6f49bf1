/*
 * Runs a foreground Android service that polls a web service for the assigned taxi's position and
 * relays the results, and trip events, to a bound client through a PendingIntent. Connectivity
 * changes start or stop polling. Each successful reply stores the position, bearing, speed, origin
 * and destination, sends them to the client and schedules the next request after a delay read from
 * general preferences. Failure strings are mapped to cancel, trip-start, logout or unknown-error
 * result codes. A local broadcast receiver turns pushed actions into the same codes. The
 * pendingIntent field is set only in onBind, so a bind must happen before any reply or broadcast
 * is relayed.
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

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PreferenciasGenerales;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.LoginUsuarioTaxiActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.MapaPideTaxi2Activity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.ConnectivityReceiver;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.InternetApplication;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.ObtenerPosicionTaxiWebService;

public class PideTaxiService extends Service implements ConnectivityReceiver.ConnectivityReceiverListener,
        ObtenerPosicionTaxiWebService.ObtenerPosicionTaxiWebServiceListener {

    private final static boolean DEBUG = false;

    /**
     * Used by both startForeground and updateNotification, so an update replaces the foreground
     * notification instead of adding a second one.
     */
    private int notifyId    = 1338;
    private static final String CHANNEL_ID = "TaxiGtoUsuario_channel";
    private final IBinder binder = new PideTaxiService.LocalBinder();
    private Context context;
    private UsuarioTaxi usuarioTaxi;
    private PendingIntent pendingIntent;

    private ObtenerPosicionTaxiWebService obtenerPosicionTaxiWebService;
    private double latitud;
    private double longitud;
    private float bearing;
    private float velocidad;
    private Ubicacion ubicacionOrigen;
    private Ubicacion ubicacionDestino;
    private Handler handlerPedirPosicionTaxi;
    /**
     * Checked by runnablePedirPosicionTaxi when it fires; clearing it makes a callback that is
     * already queued do nothing.
     */
    boolean pedirPosicionTaxi;
    private Operador operador;
    private Vehiculo vehiculo;
    /**
     * Set to true only when the web service reports SALIR; clients read it through
     * isCerrarSesionUsuarioTaxi.
     */
    private boolean cerrarSesionUsuarioTaxi;
    /**
     * Gates the CANCELADA and unknown-error reports in
     * fracasoObtenerPosicionTaxiWebServiceListener; onCreate starts it at true.
     */
    private boolean mandarRespuestas;

    @Override
    public IBinder onBind(Intent intent) {
        // Every later send goes through this PendingIntent, taken from the bind intent's
        // "pendingIntent" extra; each new bind replaces it.
        pendingIntent = intent.getParcelableExtra("pendingIntent");
        return binder;
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Intent intentSalida = new Intent();

            if(action.equals("DATOS_RECIBIDOS_FIREBASE")) {
                // Unmatched ACCION values are ignored. intentSalida carries no extras, so the
                // client acts on the result code alone.
                String accion = intent.getExtras().getString("ACCION");

                if("taxi-en-camino".compareTo(accion) == 0) {
                    try {
                        // A CanceledException means the client's PendingIntent is no longer valid;
                        // the event is dropped.
                        pendingIntent.send(PideTaxiService.this, MapaPideTaxi2Activity.PARAM_CODE_TAXI_EN_CAMINO, intentSalida);
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                else if("taxi-cancelo".compareTo(accion) == 0) {
                    try {
                        pendingIntent.send(PideTaxiService.this, MapaPideTaxi2Activity.PARAM_CODE_TAXI_CANCELO, intentSalida);
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                else if("taxi-llegando".compareTo(accion) == 0) {
                    try {
                        pendingIntent.send(PideTaxiService.this, MapaPideTaxi2Activity.PARAM_CODE_TAXI_LLEGANDO, intentSalida);
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                else if("taxi-inicio-viaje".compareTo(accion) == 0) {
                    try {
                        pendingIntent.send(PideTaxiService.this, MapaPideTaxi2Activity.PARAM_CODE_TAXI_INICIO_VIAJE, intentSalida);
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
            }
        }
    };

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public float getBearing() {
        return bearing;
    }

    public float getVelocidad() {
        return velocidad;
    }

    public boolean isCerrarSesionUsuarioTaxi() {
        return cerrarSesionUsuarioTaxi;
    }

    public boolean isMandarRespuestas() {
        return this.mandarRespuestas;
    }

    public void setMandarRespuestas(boolean mandarRespuestas) {
        this.mandarRespuestas = mandarRespuestas;
    }

    /**
     * Lets in-process clients get the service object itself and call its public getters and
     * setters directly.
     */
    public class LocalBinder extends Binder {
        public PideTaxiService getService() {
            // Return this instance so clients can call public methods
            return PideTaxiService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The filter matches only DATOS_RECIBIDOS_FIREBASE, so broadcastReceiver only sees that
        // action.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("DATOS_RECIBIDOS_FIREBASE"));

        context = getApplicationContext();
        pedirPosicionTaxi = false;
        cerrarSesionUsuarioTaxi = false;
        latitud = 0;
        longitud = 0;
        bearing = 0;
        velocidad = 0;
        mandarRespuestas = true;

        // Registers this service for connectivity callbacks; onDestroy clears the listener only if
        // it still points at this instance.
        InternetApplication.getInstance().setConnectivityListener(this);

        Notification notification = createNotification("Taxi en camino");
        // Promotes the service to the foreground with the notification built just above, under
        // notifyId.
        startForeground(notifyId, notification);
        // Starts polling at once only when a connection exists; otherwise the first request waits
        // for onNetworkConnectionChanged.
        checkConnection();
    }

    @Override
    public void onDestroy() {
        // Removes any queued poll before teardown so no request starts after the service is gone.
        pararPedirPosicionTaxi();
        if (ConnectivityReceiver.connectivityReceiverListener == this) {
            InternetApplication.getInstance().setConnectivityListener(null);
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Packs the last stored fix into a fill-in intent and sends it with PARAM_CODE_POSICION_TAXI;
     * before the first reply the coordinates are the zeros set in onCreate.
     */
    private void enviaActualizacion() {
        Intent intent = new Intent();
        intent.putExtra("LATITUD_TAXI", latitud);
        intent.putExtra("LONGITUD_TAXI", longitud);
        intent.putExtra("BEARING_TAXI", bearing);
        intent.putExtra("VELOCIDAD_TAXI", velocidad);
        intent.putExtra("UBICACION_ORIGEN", ubicacionOrigen);
        intent.putExtra("UBICACION_DESTINO", ubicacionDestino);

        try {
            pendingIntent.send(this, MapaPideTaxi2Activity.PARAM_CODE_POSICION_TAXI, intent);
        } catch (PendingIntent.CanceledException e) {
        }

    }

    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        if(isConnected) {
            solicitarPosicionTaxi();
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // A reconnect triggers an immediate request; a disconnect clears the flag and cancels the
        // queued poll.
        if (isConnected) {
            solicitarPosicionTaxi();
        } else {
            pararPedirPosicionTaxi();
        }
    }

    /**
     * Builds the notification channel under CHANNEL_ID. createNotification calls it only on
     * Android 8 and above, where NotificationChannel exists, and it calls it each time a
     * notification is built.
     */
    public static void createChannel(@NonNull Context context) {
        // create android channel
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = context.getResources().getText(R.string.app_name);
        String description = context.getResources().getText(R.string.descripcion_app).toString();
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        // Configure the notification channel.
        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(mChannel);
    }
    private Notification createNotification(String texto) {
        Intent intent = new Intent(this, MapaPideTaxi2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(LoginUsuarioTaxiActivity.class);
        stackBuilder.addNextIntent(intent);
        // Tapping the notification rebuilds a back stack with the parents of
        // LoginUsuarioTaxiActivity below MapaPideTaxi2Activity; CLEAR_TOP reuses an existing map
        // activity.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Bitmap originalBitmap = null;
        originalBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon);

        // A partir de Android 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(this);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setLargeIcon(originalBitmap)
                .setContentTitle(this.getResources().getText(R.string.app_name).toString())
                .setContentText(texto)
                .setAutoCancel(false)
                .setTicker(texto)
                .setContentIntent(pendingIntent)
                .getNotification();
        // Assigning, not OR-ing, replaces the builder's flags with FLAG_ONGOING_EVENT, so the
        // notification cannot be swiped away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    private void updateNotification(String texto) {
        Notification notification = createNotification(texto);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, notification);
    }

    // Metodos para servicio ObtenerPosicionTaxi

    /**
     * Solicita al servicio la posición del taxi.
     */
    private void solicitarPosicionTaxi() {
        // Session objects are loaded once and then reused on every later request.
        if(this.usuarioTaxi == null) {
            this.usuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(this);
        }
        if(this.operador == null) {
            this.operador = Sesion.operadorLogeado(this, "MiViaje");
        }
        if(this.vehiculo == null) {
            this.vehiculo = Sesion.vehiculoLogeado(this, "MiViaje");
        }
        // The web service object is created on the first request; later requests push the current
        // session objects into it before asking again.
        if(this.obtenerPosicionTaxiWebService == null) {
            this.obtenerPosicionTaxiWebService  = new ObtenerPosicionTaxiWebService(this.usuarioTaxi, this.operador, this.vehiculo, this, context);
        } else {
            this.obtenerPosicionTaxiWebService.setUsuarioTaxi(this.usuarioTaxi);
            this.obtenerPosicionTaxiWebService.setOperador(this.operador);
            this.obtenerPosicionTaxiWebService.setVehiculo(this.vehiculo);
        }
        // The reply arrives in exitoObtenerPosicionTaxiWebServiceListener or
        // fracasoObtenerPosicionTaxiWebServiceListener, which decide whether to schedule the next
        // poll.
        this.obtenerPosicionTaxiWebService.obtenerPosicionTaxiPedido();
    }

    public void pararPedirPosicionTaxi() {
        pedirPosicionTaxi = false;
        if(this.handlerPedirPosicionTaxi != null) {
            this.handlerPedirPosicionTaxi.removeCallbacks(this.runnablePedirPosicionTaxi);
        }
        // Dropping the handler makes volverPedirPosicionTaxi build a fresh one on the next
        // schedule.
        this.handlerPedirPosicionTaxi = null;
    }

    public void volverPedirPosicionTaxi() {
        if(this.handlerPedirPosicionTaxi == null) {
            // new Handler() binds to the Looper of the calling thread, so polls run on the thread
            // that first schedules them.
            this.handlerPedirPosicionTaxi = new Handler();
        }
        this.pedirPosicionTaxi = true;
        // Removing before posting keeps at most one poll queued, even if replies overlap.
        this.handlerPedirPosicionTaxi.removeCallbacks(this.runnablePedirPosicionTaxi);
        PreferenciasGenerales preferenciasGenerales = PreferenciasGenerales.obtenPreferenciasGenerales(this);
        // The seconds value is cast to long before multiplying, so a setting of 7.9 becomes 7
        // seconds, giving a 7000 ms delay; a setting of 0 polls again immediately.
        long delay = ((long)preferenciasGenerales.getActualizacionSegundosWebDouble()) *1000;
        this.handlerPedirPosicionTaxi.postDelayed(runnablePedirPosicionTaxi, delay);
    }

    // Callback para ObtenerPosicionTaxiWebServiceListener

    public void exitoObtenerPosicionTaxiWebServiceListener(double latitud, double longitud, float bearing, float velocidad, Ubicacion ubicacionOrigen, Ubicacion ubicacionDestino) {
        // These fields back the public getters, so a client can read the last fix without waiting
        // for a broadcast.
        this.latitud = latitud;
        this.longitud = longitud;
        this.bearing = bearing;
        this.velocidad = velocidad;
        this.ubicacionOrigen = ubicacionOrigen;
        this.ubicacionDestino = ubicacionDestino;

        // The update is sent first, then the next poll is scheduled, so polling continues even if
        // the send fails.
        enviaActualizacion();

        volverPedirPosicionTaxi();
    }

    public void fracasoObtenerPosicionTaxiWebServiceListener(String error) {

        // CANCELADA stops polling and reports a cancel only while mandarRespuestas is true.
        if ("CANCELADA".compareTo(error) == 0 && mandarRespuestas) {
            pararPedirPosicionTaxi();
            Intent intentSalida = new Intent();
            try {
                pendingIntent.send(this, MapaPideTaxi2Activity.PARAM_CODE_TAXI_CANCELO, intentSalida);
            } catch (PendingIntent.CanceledException e) {
            }
            mandarRespuestas = true;
        }
        else if("INICIOTAXIMETRO".compareTo(error) == 0) {
            pararPedirPosicionTaxi();
            Intent intentSalida = new Intent();
            try {
                // The trip start is reported only when an operator is loaded; with an empty
                // operator, polling resumes and the flag is set again.
                if(!Operador.esOperadorVacio(operador)) {
                    pendingIntent.send(this, MapaPideTaxi2Activity.PARAM_CODE_TAXI_INICIO_VIAJE, intentSalida);
                } else {
                    volverPedirPosicionTaxi();
                }
            } catch (PendingIntent.CanceledException e) {
            }
        }
        else if("SALIR".compareTo(error) == 0) {
            pararPedirPosicionTaxi();
            // The logout flag is set before the send, so a client that checks
            // isCerrarSesionUsuarioTaxi on receipt sees true.
            cerrarSesionUsuarioTaxi = true;
            Intent intentSalida = new Intent();
            try {
                pendingIntent.send(this, MapaPideTaxi2Activity.PARAM_CODE_CERRAR_SESION_TAXI, intentSalida);
            } catch (PendingIntent.CanceledException e) {
            }
        } else if(mandarRespuestas) {
            // Unknown errors keep polling at the usual delay and tell the client through
            // PARAM_CODE_ERROR_DESCONOCIDO.
            volverPedirPosicionTaxi();
            Intent intentSalida = new Intent();
            try {
                pendingIntent.send(this, MapaPideTaxi2Activity.PARAM_CODE_ERROR_DESCONOCIDO, intentSalida);
            } catch (PendingIntent.CanceledException e) {
            }
            mandarRespuestas = true;
        }

    }

    // Tareas asincronas

    /**
     * Periodicamente pide al servicio la posición del taxi.
     */
    private Runnable runnablePedirPosicionTaxi = new Runnable() {
        @Override
        public void run() {
            // The flag check lets pararPedirPosicionTaxi cancel a poll that has already been
            // handed to the handler.
            if (pedirPosicionTaxi) {
                solicitarPosicionTaxi();
            }
        }
    };
}
