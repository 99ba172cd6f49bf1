/*
 * Handles a broadcast by cancelling the notification whose id arrives in the "notificationId"
 * extra.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Without that extra the id defaults to 0, so notification 0 is cancelled.
        int idNotificacion=intent.getIntExtra("notificationId",0);
        NotificationManager notificationManager=
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(idNotificacion);
    }
}
