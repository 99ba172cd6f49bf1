package mx.talvemex.TaxiGtoUsuario.mapas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.model.Preferencias;

/**
 * SQLite helper for route map data. Every column is declared as text, so coordinates are read back
 * as strings.
 */
public class BaseDatos extends SQLiteOpenHelper {

    private static final boolean DEBUG = false;
    private Context apk;

    public BaseDatos(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
        super(contexto, nombre, factory, version);
        apk = contexto;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table RECORRIDO (idRecorrido text, nombreRuta text, sentido text, latitud text, longitud text)");
        db.execSQL("create table RUTA (nombreRuta text, fecha text, descripcion text)");
        db.execSQL("create table NOTIFICACIONES (idMensaje text, fecha text, titulo text, mensaje text)");
        db.execSQL("create table PARADA (idParada text, latitud text, longitud text)");
        db.execSQL("create table RUTA_PARADA (idParada text, nombreRuta text, sentido text, anterior text, siguiente text)");

        // The loop is bounded by the file list, and file i loads into table i, so the two lists
        // must stay aligned by index.
        List<String> nombreArchivoTxt = new ArrayList<>();

        List<String> nombreTabla = new ArrayList<>();
        nombreTabla.add("RUTA");
        nombreTabla.add("RECORRIDO");
        nombreTabla.add("PARADA");
        nombreTabla.add("RUTA_PARADA");

        for (int i = 0; i < nombreArchivoTxt.size(); i++) {
            cargarArchivo(db, nombreArchivoTxt.get(i), nombreTabla.get(i));
        }

    }

    /**
     * Loads one comma-separated asset into a table inside a single transaction. Reading stops at
     * end of file or at the first empty line.
     */
    public void cargarArchivo(SQLiteDatabase db, String nombreArchivo, String nombreTabla) {
        if (DEBUG) {
            Log.d("MAPA", "Ingreso a cargar datos");
        }

        InputStream is = null;
        try {
            is = apk.getAssets().open(nombreArchivo);

            if (is != null) {
                if (DEBUG) {
                    Log.d("MAPA", "Obtuvo el inputStream");
                }
                db.beginTransaction();

                BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
                String line = buffer.readLine();
                while (!(TextUtils.isEmpty(line))) {
                    ContentValues contenido = new ContentValues();

                    // split drops trailing empty fields. For example, "a,b," gives two elements,
                    // so a row with too few fields throws and is caught below.
                    String[] info = line.split(",");

                    // Each table needs a fixed field count per line: RUTA 3, RECORRIDO 5, PARADA
                    // 3, RUTA_PARADA 5.
                    if (nombreTabla.equals("RUTA")) {
                        contenido.put("nombreRuta", info[0]);
                        contenido.put("fecha", info[1]);
                        contenido.put("descripcion", info[2]);
                    } else if (nombreTabla.equals("RECORRIDO")) {
                        contenido.put("idRecorrido", info[0]);
                        contenido.put("nombreRuta", info[1]);
                        contenido.put("sentido", info[2]);
                        contenido.put("latitud", info[3]);
                        contenido.put("longitud", info[4]);
                    } else if (nombreTabla.equals("PARADA")) {
                        contenido.put("idParada", info[0]);
                        contenido.put("latitud", info[1]);
                        contenido.put("longitud", info[2]);
                    } else if (nombreTabla.equals("RUTA_PARADA")) {
                        contenido.put("idParada", info[0]);
                        contenido.put("nombreRuta", info[1]);
                        contenido.put("sentido", info[2]);
                        contenido.put("anterior", info[3]);
                        contenido.put("siguiente", info[4]);
                    }
                    if (DEBUG) {
                        Log.d("MAPA", "debug insert:" + db.insert(nombreTabla, null, contenido));
                    } else {
                        db.insert(nombreTabla, null, contenido);
                    }

                    line = buffer.readLine();
                }
                // Only reached when every line was inserted. Any exception skips it, and
                // endTransaction then rolls back all rows from this file.
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            if (DEBUG) {
                Log.d("MAPA", "Excepcion base de datos: " + e.getMessage());
            }
        } finally {
            db.endTransaction();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (DEBUG) {
            Log.d("MAPA", "Salio a cargar datos");
        }
    }

    /**
     * Builds a literal INSERT. Fields are single-quoted, except RECORRIDO fields from index 2 on.
     * For example, PARADA with "7,21.1,-101.6" gives INSERT INTO PARADA VALUES
     * ('7','21.1','-101.6');
     */
    public String crearQueryV2(String tabla, String renglon) {
        String queryString = null;

        String[] info = renglon.split(",");

        queryString = "INSERT INTO " + tabla + " VALUES (";

        for (int i = 0; i < info.length; i++) {
            if (i != info.length - 1) {
                if (tabla.equals("RECORRIDO") && i > 1) {
                    queryString += info[i] + ",";
                } else {
                    queryString += "'" + info[i] + "',";
                }
            } else {
                if (tabla.equals("RECORRIDO")) {
                    queryString += info[i];
                } else {
                    queryString += "'" + info[i] + "'";
                }
            }

        }

        queryString += ");";

        if (DEBUG) {
            Log.d("MAPA", "query:" + queryString);
        }
        return queryString;
    }

    /**
     * Builds one placeholder per field. For example, "a,b,c" gives INSERT INTO T VALUES ( ? , ? ,
     * ? ); and the values must be bound separately in the same order.
     */
    public String crearQuery(String tabla, String renglon) {
        String queryString = null;

        String[] info = renglon.split(",");

        queryString = "INSERT INTO " + tabla + " VALUES (";

        for (int i = 0; i < info.length; i++) {
            if (i != info.length - 1) {
                queryString += " ? ,";
            } else {
                queryString += " ? ";
            }
        }

        queryString += ");";
        if (DEBUG) {
            Log.d("MAPA", "query value: " + queryString);
        }
        return queryString;
    }

    /**
     * No migration steps. Rebuilding is done by CargandoBaseDatos, which deletes the database
     * file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int versionOld, int versionNueva) {
    }

    /**
     * Background task that recreates the "administracion" database while the stored version number
     * is below PrimeraVez + 1, that is 4 or lower.
     */
    public static class CargandoBaseDatos extends AsyncTask<String, String, Boolean> {

        Activity actividad;
        String nomDB = "administracion";
        int version = 1;
        ProgressDialog progress;
        BaseDatos dataBase;
        int numeroVersion, PrimeraVez;

        public CargandoBaseDatos(Activity actividad, String texto) {
            this.actividad = actividad;
            this.PrimeraVez = 4;
            numeroVersion = Preferencias.getNumeroVersion(actividad.getSharedPreferences("Version", actividad.MODE_PRIVATE));

            // The progress dialog only exists when a rebuild is due, which is why the later calls
            // check for null.
            if (numeroVersion < PrimeraVez + 1) {
                progress = new ProgressDialog(this.actividad);
                progress.setMessage("Este proceso puede tardar algunos minutos, por favor espere, creando base de datos de rutas ...");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (numeroVersion < PrimeraVez + 1) {
                    if (progress != null) {
                        progress.show();
                        progress.setCancelable(false);
                        progress.setCanceledOnTouchOutside(false);
                    }
                }
            } catch (Exception ignored) {

            }

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                if (numeroVersion < PrimeraVez + 1) {
                    // Deleting the file first means the next open of this helper runs onCreate on
                    // an empty database.
                    actividad.deleteDatabase(nomDB);
                    dataBase = new BaseDatos(actividad, nomDB, null, version);
                    // Stores 5, so later launches skip the rebuild. It is not stored if an earlier
                    // step throws.
                    Preferencias.setNumeroVersion(PrimeraVez + 1, actividad.getSharedPreferences("Version", actividad.MODE_PRIVATE));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (DEBUG) {
                    Log.d("MAPA", e.getLocalizedMessage());
                }
                return false;
            }

            return true;
        }

        private void dismissProgressDialog() {
            try {
                // The dialog is not dismissed on a finishing activity, and any exception from
                // dismissing is swallowed.
                if (!actividad.isFinishing()) {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                }
            } catch (Exception ignored) {

            }
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            dismissProgressDialog();

            // False only when the rebuild step threw an exception.
            if (!res) {
                Toast.makeText(actividad.getBaseContext(), "Ocurrió un problema al cargar las rutas", Toast.LENGTH_LONG).show();
            }
        }
    }

}
