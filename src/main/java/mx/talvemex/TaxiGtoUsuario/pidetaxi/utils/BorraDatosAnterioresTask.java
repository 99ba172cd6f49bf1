/*
 * Background task that deletes the trips and ratings that DBHelper reports as older than five
 * days, one row at a time.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Calificaciones;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Viaje;

/**
 * Borra de la base local los viajes y calificaciones ya enviados con más de cinco días.
 */
public class BorraDatosAnterioresTask extends AsyncTask<Void, Void, Void> {

    private Context contexto;

    public BorraDatosAnterioresTask(Activity actividad) {
        // Keeps the application context rather than the activity, so the running task does not
        // hold the activity.
        this.contexto = actividad.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... parametros) {
        DBHelper db = DBHelper.getInstance(contexto);
        // Each row returned by the read query is removed with its own delete call.
        for (Viaje viaje : db.readViajesMayoresACincoDiasFromDB()) {
            db.deleteViajeFromDB(viaje);
        }
        for (Calificaciones calificacion : db.readCalificacionesMayoresACincoDiasFromDB()) {
            db.deleteCalificacionesFromDB(calificacion);
        }
        return null;
    }
}
