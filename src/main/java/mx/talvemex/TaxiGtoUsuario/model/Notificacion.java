/*
 * Holds one notification (id, date, title and text) and reads, inserts and deletes such rows in
 * the NOTIFICACIONES table of the SQLite database reached through BaseDatos. listar and
 * eliminarNotificacion each open the "administracion" database at version 1 themselves and close
 * it when done. insertarNotificacion instead works on a BaseDatos that the caller supplies.
 * Deletion matches rows by idMensaje, which is how an object in memory is tied to its stored row.
 */
package mx.talvemex.TaxiGtoUsuario.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;

import mx.talvemex.TaxiGtoUsuario.mapas.BaseDatos;

public class Notificacion {
    private String idMensaje;
    private String fecha;
    private String titulo;
    private String mensaje;

    /**
     * Optional view button tied to this notification; the constructor leaves it null and only the
     * setter fills it.
     */
    private Button botonEliminar;

    public Notificacion(String idMensaje, String fecha, String titulo, String mensaje){
        setIdMensaje(idMensaje);
        setFecha(fecha);
        setTitulo(titulo);
        setMensaje(mensaje);
    }

    //Getters y Setters
    public Button getBotonEliminar() {
        return botonEliminar;
    }

    public void setBotonEliminar(Button botonEliminar) {
        this.botonEliminar = botonEliminar;
    }



    public String getIdMensaje() {
        return idMensaje;
    }

    public void setIdMensaje(String idMensaje) {
        this.idMensaje = idMensaje;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    @Override
    public String toString() {
        return "Notificacion{" +
                "idMensaje='" + idMensaje + '\'' +
                ", fecha='" + fecha + '\'' +
                ", titulo='" + titulo + '\'' +
                ", mensaje='" + mensaje + '\'' +
                '}';
    }

    /**
     * Builds one object per row, in cursor order. With no rows the array is empty, and if the
     * query throws before the array is created, null is returned.
     */
    public static Notificacion[] listar(Context mContext) {
        Notificacion[] notificacion = null;
        //Abre o crea la base datos en modo lectura/escritura
        BaseDatos admin = new BaseDatos(mContext, "administracion", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        try {
            String SQL = "SELECT * FROM NOTIFICACIONES";
            Cursor c = bd.rawQuery(SQL, null);

            notificacion = new Notificacion[c.getCount()];
            int i = 0;
            if (c.moveToFirst()) {
                do {
                    // Columns are read by position, so the table's column order must be idMensaje,
                    // fecha, titulo, mensaje for each field to get the right value.
                    String idMensaje = c.getString(0);
                    String fecha = c.getString(1);
                    String titulo = c.getString(2);
                    String mensaje = c.getString(3);

                    notificacion[i] = new Notificacion(idMensaje, fecha, titulo, mensaje);
                    i++;
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
        } finally {
            bd.close();
        }

        return notificacion;
    }

    /**
     * Writes the four fields as one row inside a transaction. True only means no exception reached
     * this method, because the row id returned by insert is not checked.
     */
    public static boolean insertarNotificacion(BaseDatos bdt, Notificacion notificacion) {
        //Abre o crea la base datos en modo lectura/escritura
        SQLiteDatabase bd = bdt.getWritableDatabase();

        try {
            bd.beginTransaction();
            ContentValues registro = new ContentValues();

            registro.put("idMensaje", notificacion.getIdMensaje());
            registro.put("fecha", notificacion.getFecha());
            registro.put("titulo", notificacion.getTitulo());
            registro.put("mensaje", notificacion.getMensaje());
            // Inserting Row
            bd.insert("NOTIFICACIONES", null, registro);
            // Marking success before endTransaction is what keeps the row; when an exception skips
            // this line, endTransaction rolls the insert back.
            bd.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            bd.endTransaction();
        }
        return true;
    }

    /**
     * Removes every row whose idMensaje equals the argument. Returns true even when nothing
     * matched, and false only when an exception is caught.
     */
    public static boolean eliminarNotificacion(Context mContext, String idMensaje) {
        //Abre o crea la base datos en modo lectura/escritura
        BaseDatos admin = new BaseDatos(mContext, "administracion", null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        try {
            bd.beginTransaction();
            // The id is bound to the ? placeholder as an argument rather than spliced into the SQL
            // text.
            bd.delete("NOTIFICACIONES", "idMensaje=?", new String[]{idMensaje});
            bd.setTransactionSuccessful();
        } catch (Exception ex) {
            return false;
        } finally {
            // The finally block still runs after the catch returns false, so the transaction is
            // ended and the database closed on both paths.
            bd.endTransaction();
            bd.close();
        }
        return true;
    }
}
