package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import mx.talvemex.TaxiGtoUsuario.mapas.BaseDatos;
import mx.talvemex.TaxiGtoUsuario.model.Notificacion;

/**
 * Avisos al usuario en la barra de notificaciones. Cada aviso se guarda además en la tabla
 * NOTIFICACIONES de la base "administracion", que es la que lista NotificacionesActivity.
 */
public class AvisoNotificacion {

    private static final String CANAL = "avisos_viaje";

    /**
     * Publica una notificación y la guarda en la lista de avisos
     * @param destino Activity que abre la notificación
     * @param padre Activity que queda detrás de destino (al regresar)
     * @param icono Drawable del icono pequeño
     * @param sonido Recurso raw del sonido
     */
    public static void enviarNotificacion(Context contexto, String titulo, String mensaje, Class<?> destino,
                                          Class<?> padre, int icono, int sonido) {
        // Current time in ms folded into int range. It serves as the notification id, the stored
        // id and the request code. Two calls in the same millisecond share it, and the later
        // notification replaces the earlier one.
        int idNotificacion = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);

        // Stored before posting, so the notice is listed even when notifications are disabled.
        BaseDatos baseDatos = new BaseDatos(contexto, "administracion", null, 1);
        Notificacion.insertarNotificacion(baseDatos, new Notificacion(String.valueOf(idNotificacion),
                Utilerias.obtenFechaActual(), titulo, mensaje));
        baseDatos.close();

        Uri uriSonido = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + contexto.getPackageName() + "/" + sonido);
        NotificationManager manager = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android 8. Creating an existing channel again does not change the
        // sound or importance it already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canal = new NotificationChannel(CANAL, "Avisos del viaje", NotificationManager.IMPORTANCE_HIGH);
            canal.setSound(uriSonido, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            manager.createNotificationChannel(canal);
        }

        // Al tocarla se abre destino, con padre detrás
        TaskStackBuilder pila = TaskStackBuilder.create(contexto);
        // When padre and destino are the same class it is added once, so back does not reopen the
        // same screen.
        if (padre != destino) {
            pila.addNextIntent(new Intent(contexto, padre));
        }
        pila.addNextIntent(new Intent(contexto, destino));
        // The per-notification request code keeps each PendingIntent separate. FLAG_IMMUTABLE is
        // required when targeting Android 12 or later.
        PendingIntent pendingIntent = pila.getPendingIntent(idNotificacion,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Sound and priority set here apply before Android 8; from 8 on, the channel's settings
        // apply.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(contexto, CANAL)
                .setSmallIcon(icono)
                .setContentTitle(titulo)
                .setContentText(mensaje)
                .setSound(uriSonido)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(idNotificacion, builder.build());
    }

    /** Quita de la barra todas las notificaciones de la aplicación */
    public static void clearNotification(Context contexto) {
        NotificationManager manager = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes this app's notifications from the bar only. The saved list in the database
        // remains.
        manager.cancelAll();
    }

    /**
     * @return {@code true} si las notificaciones de la aplicación (y su canal de avisos) están activas
     */
    public static boolean verificaEstadoNotificaciones(Activity actividad) {
        if (!NotificationManagerCompat.from(actividad).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) actividad.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel canal = manager.getNotificationChannel(CANAL);
            // A channel not yet created counts as enabled, because the first notification creates
            // it with high importance.
            return canal == null || canal.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    /** Abre los ajustes de notificaciones de la aplicación */
    public static void abreAjusteNotificaciones(Activity actividad) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, actividad.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + actividad.getPackageName()));
        }
        actividad.startActivity(intent);
    }
}
