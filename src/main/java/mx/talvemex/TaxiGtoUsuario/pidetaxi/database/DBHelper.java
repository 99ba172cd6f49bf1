/*
 * Keeps the app's local SQLite store: a trip history, trip ratings, and cached geofences, fare
 * preferences and taxi types, all in one database file reached through a single shared helper.
 * Callers get the helper from getInstance, then write with the add/guarda methods and read back
 * with the read/obten/search methods. Trip and rating rows carry an enviado flag: the read methods
 * can return only rows still marked '0', and the five-day methods return rows marked '1' that are
 * older than five days. The geofence, preference and taxi-type tables are keyed by numbers the
 * caller supplies, so callers usually clear them with the borra methods and then fill them again.
 * Writes first try an update on a natural key and insert only when that update does not touch
 * exactly one row.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Calificaciones;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Geocerca;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PreferenciasViaje;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.TipoTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Viaje;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

/**
 * Extends SQLiteOpenHelper, so the database is opened lazily on the first getReadableDatabase or
 * getWritableDatabase call, and onCreate or onUpgrade run at that moment rather than at
 * construction. Each public method opens its own cursor or transaction, and no method keeps
 * database state between calls; the shared state is the one open database owned by the singleton.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Holds the CREATE TABLE statements built in the constructor from the column constants below.
     * They are used only by onCreate, which runs on a fresh database or after onUpgrade has
     * dropped every table.
     */
    private final String CREATE_TABLE_CALIFICACIONES;
    private final String CREATE_TABLE_HISTORIA;
    private final String CREATE_TABLE_GEOCERCAS;
    private final String CREATE_TABLE_PREFERENCIAS_VIAJE;
    private final String CREATE_TABLE_TIPO_TAXI;
    private static final boolean DEBUG = false;
    /**
     * Holds the one process-wide instance that getInstance creates on first use and hands back on
     * every later call.
     */
    private static DBHelper sInstance;
    public static final String DATABASE_NAME = "historiaDatabase";
    /**
     * Any change to this number makes onUpgrade drop and recreate all five tables on next open,
     * erasing stored history and ratings, so changing the schema here costs that data.
     */
    public static final int DB_VERSION = 6;

    /**
     * Columns of the ratings table. Every column except the autoincrement id is declared TEXT, so
     * numeric scores are stored under TEXT affinity and read back with getDouble.
     */
    private static final String TABLE_CALIFICACIONES = "calificaciones";
    private static final String KEY_CALIFICACIONES_ID = "id";
    private static final String KEY_CALIFICACIONES_CONCESION = "concesion";
    private static final String KEY_CALIFICACIONES_TIO = "tio";
    private static final String KEY_CALIFICACIONES_FECHA = "fecha";
    private static final String KEY_CALIFICACIONES_EMAIL = "email";
    private static final String KEY_CALIFICACIONES_VEHICULO = "calificacionVehiculo";
    private static final String KEY_CALIFICACIONES_OPERADOR = "calificacionOperador";
    private static final String KEY_CALIFICACIONES_USUARIO_TAXI = "calificacionUsuarioTaxi";
    /**
     * Holds 0 or 1 written as an int; TEXT affinity stores it as the text '0' or '1', which is
     * what the WHERE clauses in the read methods compare against.
     */
    private static final String KEY_CALIFICACIONES_ENVIADO = "enviado";
    private static final String KEY_CALIFICACIONES_TRATO_OPERADOR = "calificacionTratoOperador";
    private static final String KEY_CALIFICACIONES_PRESENTACION_OPERADOR = "calificacionPresentacionOperador";
    private static final String KEY_CALIFICACIONES_CONDUCCION_ADECUADA = "calificacionConduccionAdecuada";
    private static final String KEY_CALIFICACIONES_LIMPIEZA_VEHICULO = "calificacionLimpiezaVehiculo";
    private static final String KEY_CALIFICACIONES_ESTADO_FISICO_VEHICULO = "calificacionEstadoFisicoVehiculo";
    private static final String KEY_CALIFICACIONES_TARIFA = "calificacionTarifa";
    private static final String KEY_CALIFICACIONES_TIEMPO_ESPERA_SERVICIO = "calificacionTiempoEsperaServicio";
    private static final String KEY_CALIFICACIONES_PERCEPCION_SEGURIDAD = "calificacionPercepcionSeguridad";
    private static final String KEY_CALIFICACIONES_COMENTARIOS = "comentarios";

    /**
     * Columns of the trip history table. A trip is found again by the triple concesion, tio and
     * fecha, which the search, update and delete methods use as its natural key.
     */
    private static final String TABLE_HISTORIA = "historia";
    private static final String KEY_HISTORIA_ID = "id";
    private static final String KEY_HISTORIA_FECHA_INICIO = "fechaInicio";
    /**
     * This column drives both the descending order of readViajeFromDB and the five-day cutoff, and
     * both compare it as text.
     */
    private static final String KEY_HISTORIA_FECHA = "fecha";
    private static final String KEY_HISTORIA_TARIFA_CALCULADA = "tarifaCalculada";
    private static final String KEY_HISTORIA_TARIFA_MAXIMA = "tarifaMaxima";
    private static final String KEY_HISTORIA_DISTANCIA = "distancia";
    private static final String KEY_HISTORIA_TIEMPO = "tiempo";
    private static final String KEY_HISTORIA_ORIGEN = "origen";
    private static final String KEY_HISTORIA_LATITUD_ORIGEN = "latitudOrigen";
    private static final String KEY_HISTORIA_LONGITUD_ORIGEN = "longitudOrigen";
    private static final String KEY_HISTORIA_PAIS_ORIGEN = "paisOrigen";
    private static final String KEY_HISTORIA_ESTADO_ORIGEN = "estadoOrigen";
    private static final String KEY_HISTORIA_MUNICIPIO_ORIGEN = "municipioOrigen";
    private static final String KEY_HISTORIA_COLONIA_ORIGEN = "coloniaOrigen";
    private static final String KEY_HISTORIA_DESTINO = "destino";
    private static final String KEY_HISTORIA_LATITUD_DESTINO = "latitudDestino";
    private static final String KEY_HISTORIA_LONGITUD_DESTINO = "longitudDestino";
    private static final String KEY_HISTORIA_PAIS_DESTINO = "paisDestino";
    private static final String KEY_HISTORIA_ESTADO_DESTINO = "estadoDestino";
    private static final String KEY_HISTORIA_MUNICIPIO_DESTINO = "municipioDestino";
    private static final String KEY_HISTORIA_COLONIA_DESTINO = "coloniaDestino";
    private static final String KEY_HISTORIA_CONCESION = "concesion";
    private static final String KEY_HISTORIA_TIO = "tio";
    private static final String KEY_HISTORIA_NOMBRE = "nombre";
    private static final String KEY_HISTORIA_APELLIDO_PATERNO = "apellidoPaterno";
    private static final String KEY_HISTORIA_APELLIDO_MATERNO = "apellidoMaterno";
    private static final String KEY_HISTORIA_LICENCIA = "licencia";
    private static final String KEY_HISTORIA_URL_IMAGEN = "urlImagen";
    private static final String KEY_HISTORIA_MARCA = "marca";
    private static final String KEY_HISTORIA_LINEA = "linea";
    private static final String KEY_HISTORIA_SERIE = "serie";
    private static final String KEY_HISTORIA_PLACA = "placa";
    private static final String KEY_HISTORIA_ANIO = "anio";
    private static final String KEY_HISTORIA_TIPO_TAXI = "tipoTaxi";
    private static final String KEY_HISTORIA_CURP = "curp";
    private static final String KEY_HISTORIA_TELEFONO_OPERADOR = "telefonoOperador";
    private static final String KEY_HISTORIA_EMAIL_OPERADOR = "emailOperador";
    private static final String KEY_HISTORIA_VIGENCIA_LICENCIA = "vigenciaLicencia";
    private static final String KEY_HISTORIA_VIGENCIA_TIO = "vigenciaTIO";
    private static final String KEY_HISTORIA_URL_IDENTIFICACION_OFICIAL = "urlIdentificacionOficial";
    private static final String KEY_HISTORIA_ID_AGRUPACION = "idAgrupacion";
    private static final String KEY_HISTORIA_COLOR = "color";
    private static final String KEY_HISTORIA_URL_FOTO_FRENTE = "urlFotoFrente";
    private static final String KEY_HISTORIA_URL_FOTO_LATERAL = "urlFotoLateral";
    private static final String KEY_HISTORIA_COMBUSTIBLE = "combustible";
    private static final String KEY_HISTORIA_NUMERO_ASIENTOS = "numeroAsientos";
    private static final String KEY_HISTORIA_FOLIO_REVISTA_FISICO_MECANICA = "folioRevistaFisicoMecanica";
    private static final String KEY_HISTORIA_VIGENCIA_REVISTA_FISICO_MECANICA = "vigenciaRevistaFisicoMecanica";
    private static final String KEY_HISTORIA_POLIZA_SEGURO = "polizaSeguro";
    private static final String KEY_HISTORIA_EMAIL = "email";
    private static final String KEY_HISTORIA_USUARIO_DIFERENTE = "usuarioDiferente";
    private static final String KEY_HISTORIA_CODIGO_ALEATORIO = "codigoAleatorio";
    private static final String KEY_HISTORIA_NOMBRE_TARIFA = "nombreTarifa";
    /**
     * Same flag as in the ratings table: 0 or 1 written as int, compared as '0' or '1'.
     */
    private static final String KEY_HISTORIA_ENVIADO = "enviado";

    /**
     * Columns of the geofence table. NUMERO_GEOCERCA is an INTEGER PRIMARY KEY without
     * autoincrement, so its value comes from the caller of guardaGeocerca; the other four key
     * columns used for matching are TIPO_TAXI, NOMBRE, FECHA and TIPO.
     */
    private static final String TABLE_GEOCERCAS = "geocercas";
    private static final String KEY_GEOCERCAS_NUMERO_GEOCERCA = "NUMERO_GEOCERCA";
    private static final String KEY_GEOCERCAS_TIPO_TAXI = "TIPO_TAXI";
    private static final String KEY_GEOCERCAS_NOMBRE = "NOMBRE";
    private static final String KEY_GEOCERCAS_FECHA = "FECHA";
    private static final String KEY_GEOCERCAS_TIPO = "TIPO";
    private static final String KEY_GEOCERCAS_COORDENADAS = "COORDENADAS";
    private static final String KEY_GEOCERCAS_GEOCERCA_ORIGEN = "GEOCERCA_ORIGEN";
    private static final String KEY_GEOCERCAS_USUARIO_PUEDE_PEDIR_TAXI = "USUARIO_PUEDE_PEDIR_TAXI";
    private static final String KEY_GEOCERCAS_PRIORIDAD = "PRIORIDAD";

    /**
     * Columns of the fare preferences table. A row is matched by nombre de tarifa, tipo de taxi
     * and the start and end hours, while NUMERO_PREFERENCIA is the caller-supplied primary key
     * used to fetch it by number.
     */
    private static final String TABLE_PREFERENCIAS_VIAJE = "preferencias_viaje";
    private static final String KEY_PREFERENCIAS_VIAJE_NUMERO_PREFERENCIA = "NUMERO_PREFERENCIA";
    private static final String KEY_PREFERENCIAS_VIAJE_NOMBRE_TARIFA = "NOMBRE_TARIFA";
    private static final String KEY_PREFERENCIAS_VIAJE_TIPO_TAXI = "TIPO_TAXI";
    private static final String KEY_PREFERENCIAS_VIAJE_ACTIVAR_ANEXO_PARA_CALIBRACION = "ACTIVAR_ANEXO_PARA_CALIBRACION";
    private static final String KEY_PREFERENCIAS_VIAJE_HORA_INICIO = "HORA_INICIO";
    private static final String KEY_PREFERENCIAS_VIAJE_HORA_TERMINO = "HORA_TERMINO";
    private static final String KEY_PREFERENCIAS_VIAJE_EN_ESPERA = "EN_ESPERA";
    private static final String KEY_PREFERENCIAS_VIAJE_BANDERAZO = "BANDERAZO";
    private static final String KEY_PREFERENCIAS_VIAJE_KM_INCLUIDOS = "KM_INCLUIDOS";
    private static final String KEY_PREFERENCIAS_VIAJE_SEGUNDOS_INCLUIDOS = "SEGUNDOS_INCLUIDOS";
    private static final String KEY_PREFERENCIAS_VIAJE_ACTUALIZACION_KM = "ACTUALIZACION_KM";
    private static final String KEY_PREFERENCIAS_VIAJE_ACTUALIZACION_SEGUNDOS = "ACTUALIZACION_SEGUNDOS";
    private static final String KEY_PREFERENCIAS_VIAJE_TARIFA = "TARIFA";
    private static final String KEY_PREFERENCIAS_VIAJE_LIMITE_DISTANCIA_CORTA = "LIMITE_DISTANCIA_CORTA";
    private static final String KEY_PREFERENCIAS_VIAJE_TARIFA_MEDIA = "TARIFA_MEDIA";
    private static final String KEY_PREFERENCIAS_VIAJE_LIMITE_DISTANCIA_MEDIA = "LIMITE_DISTANCIA_MEDIA";
    private static final String KEY_PREFERENCIAS_VIAJE_TARIFA_LARGA = "TARIFA_LARGA";
    private static final String KEY_PREFERENCIAS_VIAJE_PORCENTAJE_MAXIMO_TARIFA_POR_TIEMPO = "PORCENTAJE_MAXIMO_TARIFA_POR_TIEMPO";
    private static final String KEY_PREFERENCIAS_VIAJE_TARIFA_FUERA_GEOCERCA = "TARIFA_FUERA_GEOCERCA";
    private static final String KEY_PREFERENCIAS_VIAJE_LATITUD_ASCENSO = "LATITUD_ASCENSO";
    private static final String KEY_PREFERENCIAS_VIAJE_LONGITUD_ASCENSO = "LONGITUD_ASCENSO";
    private static final String KEY_PREFERENCIAS_VIAJE_RADIO_METROS_ASCENSO = "RADIO_METROS_ASCENSO";
    private static final String KEY_PREFERENCIAS_VIAJE_FECHA_HORA_APLICACION = "FECHA_HORA_APLICACION";

    /**
     * Columns of the taxi type table. A row is matched by TIPO_TAXI alone, and NUMERO_TIPO_TAXI is
     * the caller-supplied primary key.
     */
    private static final String TABLE_TIPO_TAXI = "tipo_taxi";
    private static final String KEY_TIPO_TAXI_NUMERO = "NUMERO_TIPO_TAXI";
    private static final String KEY_TIPO_TAXI_TIPO = "TIPO_TAXI";
    private static final String KEY_TIPO_TAXI_URL_IMAGEN = "URL_IMAGEN";


    /**
     * Synchronized, so two threads calling at once cannot each build a helper. The first call
     * creates the instance and later calls ignore their context and return the same object.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept instead of the caller's, so a short-lived Activity
            // passed in here is not held alive by the static field.
            sInstance = new DBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead. 
     */
    private DBHelper(Context context) {
        // Passing a null CursorFactory uses the default cursors; the name and version decide which
        // file is opened and whether onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DB_VERSION);

        // Builds, for example, "CREATE TABLE calificaciones(id INTEGER PRIMARY KEY
        // AUTOINCREMENT,concesion TEXT,...,comentarios TEXT)". Column order here does not matter
        // to the readers, since they look up columns by name.
        CREATE_TABLE_CALIFICACIONES = "CREATE TABLE " + TABLE_CALIFICACIONES
            + "(" + KEY_CALIFICACIONES_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT"
            + ","  + KEY_CALIFICACIONES_CONCESION + " TEXT"
            + ","  + KEY_CALIFICACIONES_TIO + " TEXT"
            + ","  + KEY_CALIFICACIONES_FECHA + " TEXT"
            + ","  + KEY_CALIFICACIONES_EMAIL + " TEXT"
            + ","  + KEY_CALIFICACIONES_VEHICULO + " TEXT"
            + ","  + KEY_CALIFICACIONES_OPERADOR + " TEXT"
            + ","  + KEY_CALIFICACIONES_USUARIO_TAXI + " TEXT"
            + ","  + KEY_CALIFICACIONES_ENVIADO + " TEXT"
            + ","  + KEY_CALIFICACIONES_TRATO_OPERADOR + " TEXT"
            + ","  + KEY_CALIFICACIONES_PRESENTACION_OPERADOR + " TEXT"
            + ","  + KEY_CALIFICACIONES_CONDUCCION_ADECUADA + " TEXT"
            + ","  + KEY_CALIFICACIONES_LIMPIEZA_VEHICULO + " TEXT"
            + ","  + KEY_CALIFICACIONES_ESTADO_FISICO_VEHICULO + " TEXT"
            + ","  + KEY_CALIFICACIONES_TARIFA + " TEXT"
            + ","  + KEY_CALIFICACIONES_TIEMPO_ESPERA_SERVICIO + " TEXT"
            + ","  + KEY_CALIFICACIONES_PERCEPCION_SEGURIDAD + " TEXT"
            + ","  + KEY_CALIFICACIONES_COMENTARIOS + " TEXT"
            + ")";


        // The history table flattens a trip, its operator, its vehicle and both locations into one
        // row; readViajeFromDB and readViajesMayoresACincoDiasFromDB rebuild the nested objects
        // from these columns by name.
        CREATE_TABLE_HISTORIA = "CREATE TABLE " + TABLE_HISTORIA
                + "(" + KEY_HISTORIA_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT"
                +","  + KEY_HISTORIA_FECHA_INICIO + " TEXT"
                + ","  + KEY_HISTORIA_FECHA + " TEXT"
                + ","  + KEY_HISTORIA_TARIFA_CALCULADA + " TEXT"
                + ","  + KEY_HISTORIA_TARIFA_MAXIMA + " TEXT"
                + ","  + KEY_HISTORIA_DISTANCIA + " TEXT"
                + ","  + KEY_HISTORIA_TIEMPO + " TEXT"
                + ","  + KEY_HISTORIA_ORIGEN + " TEXT"
                + ","  + KEY_HISTORIA_LATITUD_ORIGEN + " TEXT"
                + ","  + KEY_HISTORIA_LONGITUD_ORIGEN + " TEXT"
                + ","  + KEY_HISTORIA_PAIS_ORIGEN + " TEXT"
                + ","  + KEY_HISTORIA_ESTADO_ORIGEN + " TEXT"
                + ","  + KEY_HISTORIA_MUNICIPIO_ORIGEN + " TEXT"
                + ","  + KEY_HISTORIA_COLONIA_ORIGEN + " TEXT"
                + ","  + KEY_HISTORIA_DESTINO + " TEXT"
                + ","  + KEY_HISTORIA_LATITUD_DESTINO + " TEXT"
                + ","  + KEY_HISTORIA_LONGITUD_DESTINO + " TEXT"
                + ","  + KEY_HISTORIA_PAIS_DESTINO + " TEXT"
                + ","  + KEY_HISTORIA_ESTADO_DESTINO + " TEXT"
                + ","  + KEY_HISTORIA_MUNICIPIO_DESTINO + " TEXT"
                + ","  + KEY_HISTORIA_COLONIA_DESTINO + " TEXT"
                + ","  + KEY_HISTORIA_CONCESION + " TEXT"
                + ","  + KEY_HISTORIA_TIO + " TEXT"
                + ","  + KEY_HISTORIA_NOMBRE + " TEXT"
                + ","  + KEY_HISTORIA_APELLIDO_PATERNO + " TEXT"
                + ","  + KEY_HISTORIA_APELLIDO_MATERNO + " TEXT"
                + ","  + KEY_HISTORIA_LICENCIA + " TEXT"
                + ","  + KEY_HISTORIA_URL_IMAGEN + " TEXT"
                + ","  + KEY_HISTORIA_MARCA + " TEXT"
                + ","  + KEY_HISTORIA_LINEA + " TEXT"
                + ","  + KEY_HISTORIA_SERIE + " TEXT"
                + ","  + KEY_HISTORIA_PLACA + " TEXT"
                + ","  + KEY_HISTORIA_ANIO + " TEXT"
                + ","  + KEY_HISTORIA_TIPO_TAXI + " TEXT"
                + ","  + KEY_HISTORIA_CURP + " TEXT"
                + ","  + KEY_HISTORIA_TELEFONO_OPERADOR + " TEXT"
                + ","  + KEY_HISTORIA_EMAIL_OPERADOR + " TEXT"
                + ","  + KEY_HISTORIA_VIGENCIA_LICENCIA + " TEXT"
                + ","  + KEY_HISTORIA_VIGENCIA_TIO + " TEXT"
                + ","  + KEY_HISTORIA_URL_IDENTIFICACION_OFICIAL + " TEXT"
                + ","  + KEY_HISTORIA_ID_AGRUPACION + " TEXT"
                + ","  + KEY_HISTORIA_COLOR + " TEXT"
                + ","  + KEY_HISTORIA_URL_FOTO_FRENTE + " TEXT"
                + ","  + KEY_HISTORIA_URL_FOTO_LATERAL + " TEXT"
                + ","  + KEY_HISTORIA_COMBUSTIBLE + " TEXT"
                + ","  + KEY_HISTORIA_NUMERO_ASIENTOS + " TEXT"
                + ","  + KEY_HISTORIA_FOLIO_REVISTA_FISICO_MECANICA + " TEXT"
                + ","  + KEY_HISTORIA_VIGENCIA_REVISTA_FISICO_MECANICA + " TEXT"
                + ","  + KEY_HISTORIA_POLIZA_SEGURO + " TEXT"
                + ","  + KEY_HISTORIA_EMAIL + " TEXT"
                + ","  + KEY_HISTORIA_USUARIO_DIFERENTE + " TEXT"
                + ","  + KEY_HISTORIA_CODIGO_ALEATORIO + " TEXT"
                + ","  + KEY_HISTORIA_NOMBRE_TARIFA + " TEXT"
                + ","  + KEY_HISTORIA_ENVIADO + " TEXT"
                + ")";

        // INTEGER PRIMARY KEY makes NUMERO_GEOCERCA an alias of the rowid; an insert with a number
        // already present fails, and an insert without one would get the next rowid.
        CREATE_TABLE_GEOCERCAS = "CREATE TABLE " + TABLE_GEOCERCAS
                + "("
                + KEY_GEOCERCAS_NUMERO_GEOCERCA
                + " INTEGER PRIMARY KEY"
                + ","  + KEY_GEOCERCAS_TIPO_TAXI + " TEXT"
                + ","  + KEY_GEOCERCAS_NOMBRE + " TEXT"
                + ","  + KEY_GEOCERCAS_FECHA + " TEXT"
                + ","  + KEY_GEOCERCAS_TIPO + " TEXT"
                + ","  + KEY_GEOCERCAS_COORDENADAS + " TEXT"
                + ","  + KEY_GEOCERCAS_GEOCERCA_ORIGEN + " TEXT"
                + ","  + KEY_GEOCERCAS_USUARIO_PUEDE_PEDIR_TAXI + " TEXT"
                + ","  + KEY_GEOCERCAS_PRIORIDAD + " TEXT"
                + ")";


        // Same shape as the geofence table: a caller-numbered integer key followed by TEXT columns
        // that PreferenciasViaje reads back as strings.
        CREATE_TABLE_PREFERENCIAS_VIAJE = "CREATE TABLE " + TABLE_PREFERENCIAS_VIAJE
                + "("
                + KEY_PREFERENCIAS_VIAJE_NUMERO_PREFERENCIA
                + " INTEGER PRIMARY KEY"
                + ","  + KEY_PREFERENCIAS_VIAJE_NOMBRE_TARIFA + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_TIPO_TAXI + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_ACTIVAR_ANEXO_PARA_CALIBRACION + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_HORA_INICIO + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_HORA_TERMINO + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_EN_ESPERA + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_BANDERAZO + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_KM_INCLUIDOS + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_SEGUNDOS_INCLUIDOS + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_ACTUALIZACION_KM + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_ACTUALIZACION_SEGUNDOS + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_TARIFA + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_LIMITE_DISTANCIA_CORTA + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_TARIFA_MEDIA + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_LIMITE_DISTANCIA_MEDIA + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_TARIFA_LARGA + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_PORCENTAJE_MAXIMO_TARIFA_POR_TIEMPO + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_TARIFA_FUERA_GEOCERCA + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_LATITUD_ASCENSO + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_LONGITUD_ASCENSO + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_RADIO_METROS_ASCENSO + " TEXT"
                + ","  + KEY_PREFERENCIAS_VIAJE_FECHA_HORA_APLICACION + " TEXT"
                + ")";

        // Smallest table: a caller-numbered key, the taxi type text used for matching, and an
        // image URL.
        CREATE_TABLE_TIPO_TAXI = "CREATE TABLE " + TABLE_TIPO_TAXI
                + "("
                + KEY_TIPO_TAXI_NUMERO
                + " INTEGER PRIMARY KEY"
                + ","  + KEY_TIPO_TAXI_TIPO + " TEXT"
                + ","  + KEY_TIPO_TAXI_URL_IMAGEN+ " TEXT"
                + ")";
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    /**
     * Runs once when the database file has no tables yet; the five statements run in sequence on
     * the database handle the helper passes in.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CALIFICACIONES);
        db.execSQL(CREATE_TABLE_HISTORIA);
        db.execSQL(CREATE_TABLE_GEOCERCAS);
        db.execSQL(CREATE_TABLE_PREFERENCIAS_VIAJE);
        db.execSQL(CREATE_TABLE_TIPO_TAXI);
    }

    /**
     * Performs a destructive migration: on any version change all tables are dropped and rebuilt
     * empty, with no data carried over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With equal versions there is nothing to migrate, so the tables are left as they are.
        if (oldVersion == newVersion) return;

        // IF EXISTS keeps the drop from failing when a table was never created, for instance if an
        // earlier schema lacked it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALIFICACIONES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORIA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOCERCAS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PREFERENCIAS_VIAJE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIPO_TAXI);
        // Recreating through onCreate keeps a single definition of the schema for both fresh and
        // upgraded databases.
        onCreate(db);
    }

    /**
     * Returns trips newest first by fecha. With enviar true only rows whose enviado is '0' come
     * back; with false, all rows. An empty table gives an empty list, and any exception while
     * reading stops the loop and returns the trips gathered so far.
     */
    public ArrayList<Viaje> readViajeFromDB(boolean enviar) {
        ArrayList<Viaje> historia = new ArrayList<>();

        // Ordering is by text, so "2023-01-10" sorts after "2023-01-09" only because both use the
        // same fixed-width date format; mixed formats would sort wrongly.
        String selectOrdena = String.format(" ORDER BY %s DESC", KEY_HISTORIA_FECHA);

        // The flag is compared with the text '0' because the column has TEXT affinity and the int
        // written by addOrUpdateViajeToDB is stored as text.
        String selectCondicion = (enviar) ?
                String.format(" WHERE %s = '0'", KEY_HISTORIA_ENVIADO)
                : "";

        // With enviar true this gives "SELECT * FROM historia WHERE enviado = '0' ORDER BY fecha
        // DESC"; with false the WHERE part is an empty string and all rows come back.
        String query = String.format("SELECT * FROM %s", TABLE_HISTORIA)
                + selectCondicion + selectOrdena;

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(query, null);
        try {

            // moveToFirst returns false on an empty result, which skips the loop and leaves the
            // list empty.
            if (cursor.moveToFirst()) {
                StringBuilder sb = new StringBuilder();
                // One Formatter writes into sb and is reused for every row; sb is emptied before
                // each use, otherwise each formatted amount would be appended to the last one.
                java.util.Formatter formatter = new java.util.Formatter(sb, Locale.US);

                // These start at "$0.00" and are declared outside the loop, so if formatting fails
                // for a row its Viaje gets the amounts from the previous row, or "$0.00" for the
                // first one.
                String tarifaCalculada = "$0.00";
                String tarifaMaxima = "$0.00";
                do {

                    String fechaInicio = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_FECHA_INICIO));
                    String fecha = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_FECHA));

                    try {
                        sb.setLength(0);
                        // format returns the Formatter, and String.valueOf calls its toString,
                        // which yields sb's text. With Locale.US and "$%,.2f", 1234.5 becomes
                        // "$1,234.50" and 8 becomes "$8.00".
                        tarifaCalculada = String.valueOf(formatter.format("$%,.2f", cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_HISTORIA_TARIFA_CALCULADA))));
                        // The buffer must be cleared again here, or the maximum fare would read
                        // "$1,234.50$1,500.00" instead of "$1,500.00".
                        sb.setLength(0);
                        tarifaMaxima = String.valueOf(formatter.format("$%,.2f", cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_HISTORIA_TARIFA_MAXIMA))));
                    } catch (Exception ignored) {
                    }
                    String distancia = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_DISTANCIA));
                    String tiempo = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_TIEMPO));
                    String origenDireccionUbicacion = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_ORIGEN));
                    String origenPais = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_PAIS_ORIGEN));
                    String origenEstado = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_ESTADO_ORIGEN));
                    String origenMunicipio = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_MUNICIPIO_ORIGEN));
                    String origenColonia = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_COLONIA_ORIGEN));
                    double origenLatitud = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_HISTORIA_LATITUD_ORIGEN));
                    double origenLongitud = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_HISTORIA_LONGITUD_ORIGEN));
                    String destinoDireccionUbicacion = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_DESTINO));
                    String destinoPais = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_PAIS_DESTINO));
                    String destinoEstado = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_ESTADO_DESTINO));
                    String destinoMunicipio = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_MUNICIPIO_DESTINO));
                    String destinoColonia = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_COLONIA_DESTINO));
                    double destinoLatitud = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_HISTORIA_LATITUD_DESTINO));
                    double destinoLongitud = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_HISTORIA_LONGITUD_DESTINO));
                    String concesion = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_CONCESION));
                    String tio = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_TIO));
                    String nombre = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_NOMBRE));
                    String apellidoPaterno = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_APELLIDO_PATERNO));
                    String apellidoMaterno = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_APELLIDO_MATERNO));
                    String licencia = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_LICENCIA));
                    String urlImagen = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_URL_IMAGEN));
                    String marca = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_MARCA));
                    String linea = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_LINEA));
                    String serie = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_SERIE));
                    String placa = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_PLACA));
                    String anio = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_ANIO));
                    String tipoTaxi = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_TIPO_TAXI));
                    String curp = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_CURP));
                    String telefonoOperador = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_TELEFONO_OPERADOR));
                    String emailOperador = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_EMAIL_OPERADOR));
                    String vigenciaLicencia = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_VIGENCIA_LICENCIA));
                    String vigenciaTIO = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_VIGENCIA_TIO));
                    String urlIdentificacionOficial = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_URL_IDENTIFICACION_OFICIAL));
                    // The column is TEXT, so getInt turns a stored numeric string like "3" into 3;
                    // the same applies to numeroAsientos below.
                    int idAgrupacion = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_HISTORIA_ID_AGRUPACION));
                    String color = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_COLOR));
                    String urlFotoFrente = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_URL_FOTO_FRENTE));
                    String urlFotoLateral = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_URL_FOTO_LATERAL));
                    String combustible = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_COMBUSTIBLE));
                    int numeroAsientos = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_HISTORIA_NUMERO_ASIENTOS));
                    String folioRevistaFisicoMecanica = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_FOLIO_REVISTA_FISICO_MECANICA));
                    String vigenciaRevistaFisicoMecanica = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_VIGENCIA_REVISTA_FISICO_MECANICA));
                    String polizaSeguro = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_POLIZA_SEGURO));
                    String email = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_EMAIL));
                    String usuarioDiferente = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_USUARIO_DIFERENTE));
                    String codigoAleatorio = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_CODIGO_ALEATORIO));
                    String nombreTarifa = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_NOMBRE_TARIFA));
                    String enviado = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_ENVIADO));

                    // The operator and vehicle are rebuilt only from what the history row stores;
                    // the positional arguments after urlImagen and after tipoTaxi are fixed values
                    // because the table has no columns for them.
                    Operador operador = new Operador(tio, nombre, apellidoPaterno, apellidoMaterno, licencia, urlImagen,
                            "", 0.0, 0, curp, telefonoOperador, emailOperador, vigenciaLicencia,
                            vigenciaTIO, urlIdentificacionOficial);
                    Vehiculo vehiculo = new Vehiculo(concesion, marca, linea, serie, placa, anio, tipoTaxi,
                            0.0, 0,
                            idAgrupacion, color, urlFotoFrente, urlFotoLateral,
                            combustible, numeroAsientos,
                            folioRevistaFisicoMecanica, vigenciaRevistaFisicoMecanica, polizaSeguro);
                    Ubicacion origen = new Ubicacion(origenLatitud, origenLongitud,
                            origenDireccionUbicacion, origenPais, origenEstado, origenMunicipio, origenColonia);
                    Ubicacion destino = new Ubicacion(destinoLatitud, destinoLongitud,
                            destinoDireccionUbicacion, destinoPais, destinoEstado, destinoMunicipio, destinoColonia);

                    // The amounts passed in are the formatted strings built above, not the raw
                    // numbers, so a trip read back here holds currency text such as "$1,234.50".
                    Viaje viaje = new Viaje(fechaInicio, fecha, tarifaCalculada, tarifaMaxima, distancia, tiempo,
                            operador, vehiculo, origen, destino, email, usuarioDiferente,
                            codigoAleatorio, nombreTarifa);
                    historia.add(viaje);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed in finally so it is released even when a column lookup throws
            // inside the loop.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return historia;
    }

    /**
     * Returns ratings by id descending, that is, in reverse insertion order, since ids
     * autoincrement. With enviar true only rows whose enviado is '0' are returned. On an empty
     * table or an exception the list holds whatever was read up to that point.
     */
    public ArrayList<Calificaciones> readCalificacionesFromDB(boolean enviar) {
        ArrayList<Calificaciones> calificaciones = new ArrayList<>();

        // Ordering by the autoincrement id, rather than by fecha as the history read does, gives
        // insertion order regardless of how the date strings are formatted.
        String selectOrdena = String.format(" ORDER BY %s DESC", KEY_CALIFICACIONES_ID);

        String selectCondicion = (enviar) ?
                String.format(" WHERE %s = '0'", KEY_CALIFICACIONES_ENVIADO)
                : "";

        String query = String.format("SELECT * FROM %s", TABLE_CALIFICACIONES)
                + selectCondicion
                + selectOrdena;

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {

                do {

                    String fecha = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_FECHA));
                    String concesion = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_CONCESION));
                    String tio = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_TIO));
                    String email = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_EMAIL));
                    // Scores sit in TEXT columns; getDouble converts a stored string such as "4.5"
                    // to 4.5.
                    double calificacionVehiculo = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_VEHICULO));
                    double calificacionOperador = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_OPERADOR));
                    double calificacionUsuarioTaxi = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_USUARIO_TAXI));
                    String enviado = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_ENVIADO));
                    double calificacionTratoOperador = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_TRATO_OPERADOR));
                    double calificacionPresentacionOperador = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_PRESENTACION_OPERADOR));
                    double calificacionConduccionAdecuada = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_CONDUCCION_ADECUADA));
                    double calificacionLimpiezaVehiculo = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_LIMPIEZA_VEHICULO));
                    double calificacionEstadoFisicoVehiculo = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_ESTADO_FISICO_VEHICULO));
                    double calificacionTarifa = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_TARIFA));
                    double calificacionTiempoEsperaServicio = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_TIEMPO_ESPERA_SERVICIO));
                    double calificacionPercepcionSeguridad = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_PERCEPCION_SEGURIDAD));
                    String comentarios = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_COMENTARIOS));

                    // The enviado value read above is not passed to Calificaciones, so the
                    // returned objects do not show whether a rating was sent.
                    Calificaciones registro = new Calificaciones(concesion, tio, fecha, email,
                            calificacionVehiculo,
                            calificacionOperador,
                            calificacionUsuarioTaxi,
                            calificacionTratoOperador,
                            calificacionPresentacionOperador,
                            calificacionConduccionAdecuada,
                            calificacionLimpiezaVehiculo,
                            calificacionEstadoFisicoVehiculo,
                            calificacionTarifa,
                            calificacionTiempoEsperaServicio,
                            calificacionPercepcionSeguridad,
                            comentarios);
                    calificaciones.add(registro);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return calificaciones;
    }

    /**
     * Returns trips already marked sent ('1') whose fecha is more than five days before now,
     * newest id first. Rows with enviado '0' are never returned here, whatever their age.
     */
    public ArrayList<Viaje> readViajesMayoresACincoDiasFromDB() {
        ArrayList<Viaje> historia = new ArrayList<>();

        // datetime('now','-5 day') yields UTC text such as "2024-03-10 14:00:00", and fecha is
        // compared to it as a string. So a fecha of "2024-03-04 09:00:00" counts as older, while a
        // value in another layout, such as day-month-year, would compare by its first characters
        // instead.
        String query = String.format("SELECT * FROM %s WHERE %s < datetime('now','-5 day') and %s = '1' ORDER BY %s DESC", TABLE_HISTORIA, KEY_HISTORIA_FECHA, KEY_HISTORIA_ENVIADO, KEY_HISTORIA_ID);

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(query, null);
        try {

            if (cursor.moveToFirst()) {
                StringBuilder sb = new StringBuilder();
                java.util.Formatter formatter = new java.util.Formatter(sb, Locale.US);

                // Same formatting scheme as in readViajeFromDB: one reused buffer, and amounts
                // that fall back to the previous row's values when a read fails.
                String tarifaCalculada = "$0.00";
                String tarifaMaxima = "$0.00";
                do {

                    String fechaInicio = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_FECHA_INICIO));
                    String fecha = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_FECHA));

                    try {
                        sb.setLength(0);
                        tarifaCalculada = String.valueOf(formatter.format("$%,.2f", cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_HISTORIA_TARIFA_CALCULADA))));
                        sb.setLength(0);
                        tarifaMaxima = String.valueOf(formatter.format("$%,.2f", cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_HISTORIA_TARIFA_MAXIMA))));
                    } catch (Exception ignored) {
                    }
                    String distancia = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_DISTANCIA));
                    String tiempo = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_TIEMPO));
                    String origenDireccionUbicacion = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_ORIGEN));
                    String origenPais = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_PAIS_ORIGEN));
                    String origenEstado = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_ESTADO_ORIGEN));
                    String origenMunicipio = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_MUNICIPIO_ORIGEN));
                    String origenColonia = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_COLONIA_ORIGEN));
                    double origenLatitud = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_HISTORIA_LATITUD_ORIGEN));
                    double origenLongitud = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_HISTORIA_LONGITUD_ORIGEN));
                    String destinoDireccionUbicacion = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_DESTINO));
                    String destinoPais = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_PAIS_DESTINO));
                    String destinoEstado = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_ESTADO_DESTINO));
                    String destinoMunicipio = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_MUNICIPIO_DESTINO));
                    String destinoColonia = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_COLONIA_DESTINO));
                    double destinoLatitud = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_HISTORIA_LATITUD_DESTINO));
                    double destinoLongitud = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_HISTORIA_LONGITUD_DESTINO));
                    String concesion = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_CONCESION));
                    String tio = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_TIO));
                    String nombre = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_NOMBRE));
                    String apellidoPaterno = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_APELLIDO_PATERNO));
                    String apellidoMaterno = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_APELLIDO_MATERNO));
                    String licencia = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_LICENCIA));
                    String urlImagen = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_URL_IMAGEN));
                    String marca = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_MARCA));
                    String linea = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_LINEA));
                    String serie = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_SERIE));
                    String placa = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_PLACA));
                    String anio = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_ANIO));
                    String tipoTaxi = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_TIPO_TAXI));
                    String curp = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_CURP));
                    String telefonoOperador = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_TELEFONO_OPERADOR));
                    String emailOperador = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_EMAIL_OPERADOR));
                    String vigenciaLicencia = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_VIGENCIA_LICENCIA));
                    String vigenciaTIO = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_VIGENCIA_TIO));
                    String urlIdentificacionOficial = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_URL_IDENTIFICACION_OFICIAL));
                    int idAgrupacion = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_HISTORIA_ID_AGRUPACION));
                    String color = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_COLOR));
                    String urlFotoFrente = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_URL_FOTO_FRENTE));
                    String urlFotoLateral = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_URL_FOTO_LATERAL));
                    String combustible = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_COMBUSTIBLE));
                    int numeroAsientos = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_HISTORIA_NUMERO_ASIENTOS));
                    String folioRevistaFisicoMecanica = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_FOLIO_REVISTA_FISICO_MECANICA));
                    String vigenciaRevistaFisicoMecanica = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_VIGENCIA_REVISTA_FISICO_MECANICA));
                    String polizaSeguro = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_POLIZA_SEGURO));
                    String email = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_EMAIL));
                    String usuarioDiferente = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_USUARIO_DIFERENTE));
                    String codigoAleatorio = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_CODIGO_ALEATORIO));
                    String nombreTarifa = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_NOMBRE_TARIFA));
                    String enviado = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HISTORIA_ENVIADO));

                    Operador operador = new Operador(tio, nombre, apellidoPaterno, apellidoMaterno, licencia, urlImagen,
                            "", 0.0, 0, curp, telefonoOperador, emailOperador, vigenciaLicencia,
                            vigenciaTIO, urlIdentificacionOficial);
                    Vehiculo vehiculo = new Vehiculo(concesion, marca, linea, serie, placa, anio, tipoTaxi,
                            0.0, 0,
                            idAgrupacion, color, urlFotoFrente, urlFotoLateral,
                            combustible, numeroAsientos,
                            folioRevistaFisicoMecanica, vigenciaRevistaFisicoMecanica, polizaSeguro);
                    Ubicacion origen = new Ubicacion(origenLatitud, origenLongitud,
                            origenDireccionUbicacion, origenPais, origenEstado, origenMunicipio, origenColonia);
                    Ubicacion destino = new Ubicacion(destinoLatitud, destinoLongitud,
                            destinoDireccionUbicacion, destinoPais, destinoEstado, destinoMunicipio, destinoColonia);

                    Viaje viaje = new Viaje(fechaInicio, fecha, tarifaCalculada, tarifaMaxima, distancia, tiempo,
                            operador, vehiculo, origen, destino, email, usuarioDiferente,
                            codigoAleatorio, nombreTarifa);
                    historia.add(viaje);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return historia;
    }

    /**
     * Returns ratings marked sent ('1') whose fecha, compared as text, is earlier than five days
     * before the current UTC time; the newest id comes first.
     */
    public ArrayList<Calificaciones> readCalificacionesMayoresACincoDiasFromDB() {
        ArrayList<Calificaciones> calificaciones = new ArrayList<>();

        // This relies on fecha being stored in the "YYYY-MM-DD HH:MM:SS" layout that SQLite's
        // datetime returns, since the comparison is lexicographic.
        String query = String.format("SELECT * FROM %s WHERE %s < datetime('now','-5 day') and %s = '1' ORDER BY %s DESC", TABLE_CALIFICACIONES, KEY_CALIFICACIONES_FECHA, KEY_CALIFICACIONES_ENVIADO, KEY_CALIFICACIONES_ID);

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {

                do {

                    String fecha = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_FECHA));
                    String concesion = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_CONCESION));
                    String tio = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_TIO));
                    String email = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_EMAIL));
                    double calificacionVehiculo = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_VEHICULO));
                    double calificacionOperador = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_OPERADOR));
                    double calificacionUsuarioTaxi = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_USUARIO_TAXI));
                    String enviado = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_ENVIADO));
                    double calificacionTratoOperador = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_TRATO_OPERADOR));
                    double calificacionPresentacionOperador = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_PRESENTACION_OPERADOR));
                    double calificacionConduccionAdecuada = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_CONDUCCION_ADECUADA));
                    double calificacionLimpiezaVehiculo = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_LIMPIEZA_VEHICULO));
                    double calificacionEstadoFisicoVehiculo = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_ESTADO_FISICO_VEHICULO));
                    double calificacionTarifa = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_TARIFA));
                    double calificacionTiempoEsperaServicio = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_TIEMPO_ESPERA_SERVICIO));
                    double calificacionPercepcionSeguridad = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_PERCEPCION_SEGURIDAD));
                    String comentarios = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CALIFICACIONES_COMENTARIOS));

                    Calificaciones registro = new Calificaciones(concesion, tio, fecha, email,
                            calificacionVehiculo,
                            calificacionOperador,
                            calificacionUsuarioTaxi,
                            calificacionTratoOperador,
                            calificacionPresentacionOperador,
                            calificacionConduccionAdecuada,
                            calificacionLimpiezaVehiculo,
                            calificacionEstadoFisicoVehiculo,
                            calificacionTarifa,
                            calificacionTiempoEsperaServicio,
                            calificacionPercepcionSeguridad,
                            comentarios);
                    calificaciones.add(registro);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return calificaciones;
    }

    /**
     * Looks up the id of the history row matching the trip's concesion, tio and fecha. It returns
     * -1 for a null trip, for no match, or when the query throws; with several matches the first
     * row the cursor yields wins.
     */
    public long searchViajeFromDB(Viaje viaje) {
        long idToRet = -1;
        if (viaje == null) return idToRet;

        // The values are bound through ? placeholders, so text in concesion or fecha cannot change
        // the statement. The query text is "SELECT id FROM historia WHERE concesion = ? AND tio =
        // ? AND fecha = ?".
        String query = String.format("SELECT %s FROM %s WHERE %s", KEY_HISTORIA_ID, TABLE_HISTORIA
                , KEY_HISTORIA_CONCESION + " = ? AND " + KEY_HISTORIA_TIO +
                        " = ? AND " + KEY_HISTORIA_FECHA + " = ?");

        // These calls throw if the trip has no vehicle or operator, and that exception is not
        // caught, because it happens before the try.
        String [] whereConditions ={viaje.getVehiculo().getConcesion(),viaje.getOperador().getTio(), viaje.getFecha()};

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, whereConditions);
        try {
            if (cursor.moveToFirst()) {
                // The id is read as int and widened to long, so ids beyond the int range would not
                // come back intact.
                idToRet = cursor.getInt(0);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return idToRet;
    }

    /**
     * Looks up the id of the rating that matches on concesion, tio and fecha, returning -1 when
     * the argument is null, nothing matches, or the query throws.
     */
    public long searchCalificacionesFromDB(Calificaciones calificacion) {
        long idToRet = -1;

        if (calificacion == null) return idToRet;

        String query = String.format("SELECT %s FROM %s WHERE %s", KEY_CALIFICACIONES_ID, TABLE_CALIFICACIONES
                , KEY_CALIFICACIONES_CONCESION + " = ? AND " + KEY_CALIFICACIONES_TIO +
                        " = ? AND " + KEY_CALIFICACIONES_FECHA + " = ?");

        // The order of this array must follow the order of the placeholders in the WHERE clause
        // above: concesion, tio, fecha.
        String [] whereConditions = {calificacion.getConcesion(),calificacion.getTio(), calificacion.getFecha()};

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, whereConditions);
        try {
            if (cursor.moveToFirst()) {
                idToRet = cursor.getInt(0);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return idToRet;
    }

    /**
     * Deletes the single history row found by searchViajeFromDB. It returns false when the trip is
     * null or no row matches, and true once a matching id was found, whether or not the delete
     * inside the transaction succeeds.
     */
    public boolean deleteViajeFromDB(Viaje viaje) {
        if (viaje == null) return false;

        // The search runs before the write transaction begins, so the id is resolved on a plain
        // read.
        long idToDelete = searchViajeFromDB(viaje);
        if (idToDelete < 0) return false;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting by primary key removes exactly the row the search found, even if other rows
            // share the same concesion, tio and fecha.
            db.delete(TABLE_HISTORIA
                    , KEY_HISTORIA_ID + " = ?"
                    , new String[]{String.valueOf(idToDelete)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
        // Exceptions from the delete are swallowed above, so reaching this point means only that a
        // match existed.
        return true;
    }

    /**
     * Works the same way as deleteViajeFromDB, on the ratings table: the search by concesion, tio
     * and fecha, then deletion of that one id inside a transaction.
     */
    public boolean deleteCalificacionesFromDB(Calificaciones calificacion) {
        if (calificacion == null) return false;

        long idToDelete = searchCalificacionesFromDB(calificacion);
        if (idToDelete < 0) return false;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_CALIFICACIONES
                    , KEY_CALIFICACIONES_ID + " = ?"
                    , new String[]{String.valueOf(idToDelete)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Stores a trip or refreshes its sent flag. It first updates enviado on rows matching
     * concesion, tio and fecha; if exactly one row changed, it returns that row's id. Otherwise it
     * inserts a full new row and returns the new id, and it returns -1 on null input or an
     * exception.
     */
    public long addOrUpdateViajeToDB(Viaje viaje, int enviar) {
        long idToRet = -1;
        if (viaje == null) return idToRet;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            // At this point values holds only enviado, so an existing trip keeps every other
            // stored field and only its sent flag changes.
            values.put(KEY_HISTORIA_ENVIADO, enviar);

            // Example: a trip saved with enviar 0 and later passed again with enviar 1 matches its
            // own row, so update returns 1 and the row's enviado becomes '1' without a new insert.
            int rows = db.update(TABLE_HISTORIA, values
                    , KEY_HISTORIA_CONCESION + " = ? AND " + KEY_HISTORIA_TIO
                            + " = ? AND " + KEY_HISTORIA_FECHA + " = ?"
                    , new String[]{viaje.getVehiculo().getConcesion(), viaje.getOperador().getTio(), viaje.getFecha()});

            // Only a count of exactly one counts as found; zero matches, or several rows sharing
            // the key, fall through to the insert branch and add another row.
            if (rows == 1) {
                idToRet = searchViajeFromDB(viaje);
            }
            else {

                // The insert needs every column, so the values built for the update are extended
                // here; enviado is already present and is put again below with the same value.
                values.put(KEY_HISTORIA_FECHA_INICIO, viaje.getFechaInicio());
                values.put(KEY_HISTORIA_FECHA, viaje.getFecha());
                values.put(KEY_HISTORIA_TARIFA_CALCULADA, viaje.getTarifaCalculada());
                values.put(KEY_HISTORIA_TARIFA_MAXIMA, viaje.getTarifaMaxima());
                values.put(KEY_HISTORIA_DISTANCIA, viaje.getDistancia());
                values.put(KEY_HISTORIA_TIEMPO, viaje.getTiempo());
                // Origin and destination are read through getOrigen and getDestino without checks;
                // a trip missing either throws here, the exception is swallowed, and the method
                // returns -1.
                values.put(KEY_HISTORIA_ORIGEN, viaje.getOrigen().getDireccionUbicacion());
                values.put(KEY_HISTORIA_PAIS_ORIGEN, viaje.getOrigen().getPais());
                values.put(KEY_HISTORIA_ESTADO_ORIGEN, viaje.getOrigen().getEstado());
                values.put(KEY_HISTORIA_MUNICIPIO_ORIGEN, viaje.getOrigen().getMunicipio());
                values.put(KEY_HISTORIA_COLONIA_ORIGEN, viaje.getOrigen().getColonia());
                values.put(KEY_HISTORIA_LATITUD_ORIGEN, viaje.getOrigen().getLatitud());
                values.put(KEY_HISTORIA_LONGITUD_ORIGEN, viaje.getOrigen().getLongitud());
                values.put(KEY_HISTORIA_DESTINO, viaje.getDestino().getDireccionUbicacion());
                values.put(KEY_HISTORIA_PAIS_DESTINO, viaje.getDestino().getPais());
                values.put(KEY_HISTORIA_ESTADO_DESTINO, viaje.getDestino().getEstado());
                values.put(KEY_HISTORIA_MUNICIPIO_DESTINO, viaje.getDestino().getMunicipio());
                values.put(KEY_HISTORIA_COLONIA_DESTINO, viaje.getDestino().getColonia());
                values.put(KEY_HISTORIA_LATITUD_DESTINO, viaje.getDestino().getLatitud());
                values.put(KEY_HISTORIA_LONGITUD_DESTINO, viaje.getDestino().getLongitud());
                values.put(KEY_HISTORIA_CONCESION, viaje.getVehiculo().getConcesion());
                values.put(KEY_HISTORIA_TIO, viaje.getOperador().getTio());
                values.put(KEY_HISTORIA_NOMBRE, viaje.getOperador().getNombre());
                values.put(KEY_HISTORIA_APELLIDO_PATERNO, viaje.getOperador().getApellidoPaterno());
                values.put(KEY_HISTORIA_APELLIDO_MATERNO, viaje.getOperador().getApellidoMaterno());
                values.put(KEY_HISTORIA_LICENCIA, viaje.getOperador().getLicencia());
                values.put(KEY_HISTORIA_URL_IMAGEN, viaje.getOperador().getUrlImagen());
                values.put(KEY_HISTORIA_MARCA, viaje.getVehiculo().getMarca());
                values.put(KEY_HISTORIA_LINEA, viaje.getVehiculo().getLinea());
                values.put(KEY_HISTORIA_SERIE, viaje.getVehiculo().getSerie());
                values.put(KEY_HISTORIA_PLACA, viaje.getVehiculo().getPlaca());
                values.put(KEY_HISTORIA_ANIO, viaje.getVehiculo().getAnio());
                values.put(KEY_HISTORIA_TIPO_TAXI, viaje.getVehiculo().getTipoTaxi());
                values.put(KEY_HISTORIA_CURP, viaje.getOperador().getCurp());
                values.put(KEY_HISTORIA_TELEFONO_OPERADOR, viaje.getOperador().getTelefono());
                values.put(KEY_HISTORIA_EMAIL_OPERADOR, viaje.getOperador().getEmail());
                values.put(KEY_HISTORIA_VIGENCIA_LICENCIA, viaje.getOperador().getVigenciaLicencia());
                values.put(KEY_HISTORIA_VIGENCIA_TIO, viaje.getOperador().getVigenciaTIO());
                values.put(KEY_HISTORIA_URL_IDENTIFICACION_OFICIAL, viaje.getOperador().getUrlIdentificacionOficial());
                values.put(KEY_HISTORIA_ID_AGRUPACION, viaje.getVehiculo().getIdAgrupacion());
                values.put(KEY_HISTORIA_COLOR, viaje.getVehiculo().getColor());
                values.put(KEY_HISTORIA_URL_FOTO_FRENTE, viaje.getVehiculo().getUrlFotoFrente());
                values.put(KEY_HISTORIA_URL_FOTO_LATERAL, viaje.getVehiculo().getUrlFotoLateral());
                values.put(KEY_HISTORIA_COMBUSTIBLE, viaje.getVehiculo().getCombustible());
                values.put(KEY_HISTORIA_NUMERO_ASIENTOS, viaje.getVehiculo().getNumeroAsientos());
                values.put(KEY_HISTORIA_FOLIO_REVISTA_FISICO_MECANICA, viaje.getVehiculo().getFolioRevistaFisicoMecanica());
                values.put(KEY_HISTORIA_VIGENCIA_REVISTA_FISICO_MECANICA, viaje.getVehiculo().getVigenciaRevistaFisicoMecanica());
                values.put(KEY_HISTORIA_POLIZA_SEGURO, viaje.getVehiculo().getPolizaSeguro());
                values.put(KEY_HISTORIA_EMAIL, viaje.getEmail());
                values.put(KEY_HISTORIA_USUARIO_DIFERENTE, viaje.getUsuarioDiferente());
                values.put(KEY_HISTORIA_CODIGO_ALEATORIO, viaje.getCodigoAleatorio());
                values.put(KEY_HISTORIA_NOMBRE_TARIFA, viaje.getNombreTarifa());
                values.put(KEY_HISTORIA_ENVIADO, enviar);

                // insertOrThrow raises on a constraint failure instead of returning -1 quietly,
                // and the catch below turns that into the -1 result.
                idToRet = db.insertOrThrow(TABLE_HISTORIA, null, values);
                db.setTransactionSuccessful();
            }
        } catch(Exception e) {
        }
        finally {
            db.endTransaction();
        }
        return idToRet;
    }

    /**
     * Upserts a rating on concesion, tio and fecha. Unlike the trip version, the update writes
     * every score, the comments, the email and the flag, so re-saving a rating overwrites its
     * contents. It returns the row id, or -1 on null input or failure.
     */
    public long addOrUpdateCalificacionesToDB(Calificaciones calificacion, int enviar) {
        if (calificacion == null) return -1;

        long idToRet = -1;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            // The key columns are left out of the update values, so the WHERE match decides the
            // row and the key itself never changes.
            values.put(KEY_CALIFICACIONES_EMAIL, calificacion.getEmail());
            values.put(KEY_CALIFICACIONES_VEHICULO, calificacion.getCalificacionVehiculo());
            values.put(KEY_CALIFICACIONES_OPERADOR, calificacion.getCalificacionOperador());
            values.put(KEY_CALIFICACIONES_USUARIO_TAXI, calificacion.getCalificacionUsuarioTaxi());
            values.put(KEY_CALIFICACIONES_ENVIADO, enviar);
            values.put(KEY_CALIFICACIONES_TRATO_OPERADOR, calificacion.getCalificacionTratoOperador());
            values.put(KEY_CALIFICACIONES_PRESENTACION_OPERADOR, calificacion.getCalificacionPresentacionOperador());
            values.put(KEY_CALIFICACIONES_CONDUCCION_ADECUADA, calificacion.getCalificacionConduccionAdecuada());
            values.put(KEY_CALIFICACIONES_LIMPIEZA_VEHICULO, calificacion.getCalificacionLimpiezaVehiculo());
            values.put(KEY_CALIFICACIONES_ESTADO_FISICO_VEHICULO, calificacion.getCalificacionEstadoFisicoVehiculo());
            values.put(KEY_CALIFICACIONES_TARIFA, calificacion.getCalificacionTarifa());
            values.put(KEY_CALIFICACIONES_TIEMPO_ESPERA_SERVICIO, calificacion.getCalificacionTiempoEsperaServicio());
            values.put(KEY_CALIFICACIONES_PERCEPCION_SEGURIDAD, calificacion.getCalificacionPercepcionSeguridad());
            values.put(KEY_CALIFICACIONES_COMENTARIOS, calificacion.getComentarios());

            int rows = db.update(TABLE_CALIFICACIONES, values
                    , KEY_CALIFICACIONES_CONCESION + " = ? AND " + KEY_CALIFICACIONES_TIO
                            + " = ? AND " + KEY_CALIFICACIONES_FECHA + " = ?"
                    , new String[]{calificacion.getConcesion(), calificacion.getTio(), calificacion.getFecha()});

            // When the update did not touch exactly one row, the rating is inserted as a new row,
            // so duplicates on the key also lead to an insert.
            if (rows == 1) {
                idToRet = searchCalificacionesFromDB(calificacion);
            }
            else {


                // Adds the three key columns to the values already built; the score lines that
                // follow put the same values again.
                values.put(KEY_CALIFICACIONES_CONCESION, calificacion.getConcesion());
                values.put(KEY_CALIFICACIONES_TIO, calificacion.getTio());
                values.put(KEY_CALIFICACIONES_FECHA, calificacion.getFecha());
                values.put(KEY_CALIFICACIONES_EMAIL, calificacion.getEmail());
                values.put(KEY_CALIFICACIONES_VEHICULO, calificacion.getCalificacionVehiculo());
                values.put(KEY_CALIFICACIONES_OPERADOR, calificacion.getCalificacionOperador());
                values.put(KEY_CALIFICACIONES_USUARIO_TAXI, calificacion.getCalificacionUsuarioTaxi());
                values.put(KEY_CALIFICACIONES_ENVIADO, enviar);
                values.put(KEY_CALIFICACIONES_TRATO_OPERADOR, calificacion.getCalificacionTratoOperador());
                values.put(KEY_CALIFICACIONES_PRESENTACION_OPERADOR, calificacion.getCalificacionPresentacionOperador());
                values.put(KEY_CALIFICACIONES_CONDUCCION_ADECUADA, calificacion.getCalificacionConduccionAdecuada());
                values.put(KEY_CALIFICACIONES_LIMPIEZA_VEHICULO, calificacion.getCalificacionLimpiezaVehiculo());
                values.put(KEY_CALIFICACIONES_ESTADO_FISICO_VEHICULO, calificacion.getCalificacionEstadoFisicoVehiculo());
                values.put(KEY_CALIFICACIONES_TARIFA, calificacion.getCalificacionTarifa());
                values.put(KEY_CALIFICACIONES_TIEMPO_ESPERA_SERVICIO, calificacion.getCalificacionTiempoEsperaServicio());
                values.put(KEY_CALIFICACIONES_PERCEPCION_SEGURIDAD, calificacion.getCalificacionPercepcionSeguridad());
                values.put(KEY_CALIFICACIONES_COMENTARIOS, calificacion.getComentarios());


                idToRet = db.insertOrThrow(TABLE_CALIFICACIONES, null, values);
                db.setTransactionSuccessful();
            }
        } catch(Exception e) {
            // Unlike the other upserts, the failure result is reset here explicitly, so an insert
            // that throws after idToRet was set still yields -1.
            idToRet = -1;
        }
        finally {
            db.endTransaction();
        }
        return idToRet;
    }

    /**
     * Removes every row from the history table inside a transaction. It returns true on success
     * and false if the delete throws.
     */
    public boolean deleteViajes() {
        boolean resultado = false;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {

            // The WHERE clause binds "1" to both placeholders, giving '1' = '1', which is true for
            // every row, so the whole table is cleared.
            db.delete(TABLE_HISTORIA
                    , " ? = ?"
                    , new String[]{String.valueOf(1),String.valueOf(1)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Returning from the catch still runs finally, so endTransaction is called and the
            // transaction is rolled back, since it was never marked successful.
            return resultado;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Finds the number of the stored geofence whose taxi type, name, date and type all equal the
     * given object's; it returns -1 on null input, no match, or an exception.
     */
    public long searchGeocerca(Geocerca geocerca) {
        long idToRet = -1;

        if (geocerca == null) return idToRet;

        // Coordinates, origin flag and priority are not part of the match; two geofences differing
        // only in those fields resolve to the same row.
        String query = String.format("SELECT %s FROM %s WHERE %s", KEY_GEOCERCAS_NUMERO_GEOCERCA, TABLE_GEOCERCAS
                , KEY_GEOCERCAS_TIPO_TAXI + " = ? AND "
                        + KEY_GEOCERCAS_NOMBRE + " = ? AND "
                        + KEY_GEOCERCAS_FECHA + " = ? AND "
                        + KEY_GEOCERCAS_TIPO + " = ?");

        String [] whereConditions = {geocerca.getTipoTaxi(),
                geocerca.getNombre(),
                geocerca.getFecha(),
                geocerca.getTipo()};

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, whereConditions);
        try {
            if (cursor.moveToFirst()) {
                idToRet = cursor.getInt(0);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return idToRet;
    }

    /**
     * Saves a geofence: it updates the row matching taxi type, name, date and type, and if exactly
     * one row matches it returns that row's number. Otherwise it inserts a new row under
     * numeroGeocerca. It returns -1 on null input or a failed insert, such as when that number is
     * already taken.
     */
    public long guardaGeocerca(Geocerca geocerca, long numeroGeocerca) {
        if (geocerca == null) return -1;

        long idToRet = -1;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_GEOCERCAS_TIPO_TAXI, geocerca.getTipoTaxi());
            values.put(KEY_GEOCERCAS_NOMBRE, geocerca.getNombre());
            values.put(KEY_GEOCERCAS_FECHA, geocerca.getFecha());
            values.put(KEY_GEOCERCAS_TIPO, geocerca.getTipo());
            values.put(KEY_GEOCERCAS_COORDENADAS, geocerca.getCoordenadas());
            values.put(KEY_GEOCERCAS_GEOCERCA_ORIGEN, geocerca.getGeocercaOrigen());
            values.put(KEY_GEOCERCAS_USUARIO_PUEDE_PEDIR_TAXI, geocerca.getUsuarioPuedePedirTaxi());
            values.put(KEY_GEOCERCAS_PRIORIDAD, geocerca.getPrioridad());

            // The update rewrites all the descriptive columns, so a geofence received again with
            // new coordinates or priority replaces the old values while keeping its number.
            int rows = db.update(TABLE_GEOCERCAS, values
                    , KEY_GEOCERCAS_TIPO_TAXI + " = ? AND "
                            + KEY_GEOCERCAS_NOMBRE + " = ? AND "
                            + KEY_GEOCERCAS_FECHA + " = ? AND "
                            + KEY_GEOCERCAS_TIPO + " = ?"
                    , new String[]{ geocerca.getTipoTaxi()
                    , geocerca.getNombre()
                    , geocerca.getFecha()
                    , geocerca.getTipo()});

            if (rows == 1) {
                idToRet = searchGeocerca(geocerca);
            }
            else {
                // The caller chooses the primary key; with numbers 1, 2, 3 assigned in order after
                // borraGeocercas, obtenGeocercaNumero can later fetch each by that same number.
                values.put(KEY_GEOCERCAS_NUMERO_GEOCERCA, numeroGeocerca);
                values.put(KEY_GEOCERCAS_TIPO_TAXI, geocerca.getTipoTaxi());
                values.put(KEY_GEOCERCAS_NOMBRE, geocerca.getNombre());
                values.put(KEY_GEOCERCAS_FECHA, geocerca.getFecha());
                values.put(KEY_GEOCERCAS_TIPO, geocerca.getTipo());
                values.put(KEY_GEOCERCAS_COORDENADAS, geocerca.getCoordenadas());
                values.put(KEY_GEOCERCAS_GEOCERCA_ORIGEN, geocerca.getGeocercaOrigen());
                values.put(KEY_GEOCERCAS_USUARIO_PUEDE_PEDIR_TAXI, geocerca.getUsuarioPuedePedirTaxi());
                values.put(KEY_GEOCERCAS_PRIORIDAD, geocerca.getPrioridad());

                // For a table with an INTEGER PRIMARY KEY the returned rowid equals the
                // numeroGeocerca just written, so on success the method returns the caller's own
                // number.
                idToRet = db.insertOrThrow(TABLE_GEOCERCAS, null, values);
                db.setTransactionSuccessful();
            }
        } catch(Exception e) {
        }
        finally {
            db.endTransaction();
        }
        return idToRet;
    }

    /**
     * Clears the geofence table with the same always-true '1' = '1' condition used for the history
     * table. It returns true on success and false if the delete throws.
     */
    public boolean borraGeocercas() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean resultado = false;
        try {

            db.delete(TABLE_GEOCERCAS
                    , "? = ?"
                    , new String[]{String.valueOf(1),String.valueOf(1)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return resultado;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Returns the geofence stored under the given number, or null if there is none or reading
     * fails. The number itself is not copied into the returned object.
     */
    public Geocerca obtenGeocercaNumero(long numeroGeocerca) {
        Geocerca geocerca = null;

        String query = String.format("SELECT * FROM %s WHERE %s", TABLE_GEOCERCAS
                , KEY_GEOCERCAS_NUMERO_GEOCERCA + " = ?");

        String [] whereConditions = {String.valueOf(numeroGeocerca)};

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, whereConditions);
        try {
            // Only the first row is read; since the number is the primary key there is at most
            // one.
            if (cursor.moveToFirst()) {

                geocerca = new Geocerca();

                geocerca.setTipoTaxi(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_TIPO_TAXI)));
                geocerca.setNombre(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_NOMBRE)));
                geocerca.setFecha(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_FECHA)));
                geocerca.setTipo(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_TIPO)));
                geocerca.setCoordenadas(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_COORDENADAS)));
                geocerca.setGeocercaOrigen(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_GEOCERCA_ORIGEN)));
                geocerca.setUsuarioPuedePedirTaxi(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_USUARIO_PUEDE_PEDIR_TAXI)));
                geocerca.setPrioridad(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_PRIORIDAD)));

                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return geocerca;
    }

    /**
     * Returns the first geofence matching the taxi type, the type and whether it is an origin
     * geofence, or null when either string is null or empty, nothing matches, or reading fails.
     */
    public Geocerca obtenGeocerca(String tipoTaxi, String tipo, boolean geocercaOrigen) {
        Geocerca geocerca = null;

        // "".compareTo(x) == 0 holds only when x is empty, so this guard rejects null and empty
        // inputs before any query runs.
        if (tipoTaxi == null || "".compareTo(tipoTaxi) == 0
                || tipo == null || "".compareTo(tipo) == 0) return geocerca;

        // The plain inputs are converted with Utilerias before the query; stored rows match only
        // if their TIPO_TAXI and TIPO columns hold the values this conversion produces.
        tipoTaxi = Utilerias.encriptaString(tipoTaxi);
        tipo = Utilerias.encriptaString(tipo);

        // The origin flag is compared as the converted form of 0 or 1, so the GEOCERCA_ORIGEN
        // column must have been stored using the same conversion for either value to match.
        String origenStr = Utilerias.encriptaInteger(0);

        if (geocercaOrigen) {
            origenStr = Utilerias.encriptaInteger(1);
        }

        // With several matching rows, whichever one SQLite returns first is used, since there is
        // no ORDER BY; PRIORIDAD plays no part in the choice.
        String query = String.format("SELECT * FROM %s WHERE %s", TABLE_GEOCERCAS
                , KEY_GEOCERCAS_TIPO_TAXI + " = ? AND "
                        + KEY_GEOCERCAS_TIPO + " = ? AND "
                        + KEY_GEOCERCAS_GEOCERCA_ORIGEN + " = ?");

        String [] whereConditions = {tipoTaxi, tipo, origenStr};

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, whereConditions);
        try {
            if (cursor.moveToFirst()) {

                geocerca = new Geocerca();

                // The returned object holds the stored, converted column values, not the plain
                // tipoTaxi and tipo that were passed in.
                geocerca.setTipoTaxi(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_TIPO_TAXI)));
                geocerca.setNombre(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_NOMBRE)));
                geocerca.setFecha(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_FECHA)));
                geocerca.setTipo(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_TIPO)));
                geocerca.setCoordenadas(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_COORDENADAS)));
                geocerca.setGeocercaOrigen(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_GEOCERCA_ORIGEN)));
                geocerca.setUsuarioPuedePedirTaxi(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_USUARIO_PUEDE_PEDIR_TAXI)));
                geocerca.setPrioridad(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GEOCERCAS_PRIORIDAD)));

                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return geocerca;
    }

    /**
     * Counts the stored geofences. It returns 0 for an empty table or if the query fails.
     */
    public int getNumeroGeocercasAlmacenadas() {
        // COUNT of an INTEGER PRIMARY KEY column counts every row, since that column can never be
        // NULL.
        String query = String.format("SELECT COUNT(%s) FROM %s", KEY_GEOCERCAS_NUMERO_GEOCERCA, TABLE_GEOCERCAS);

        int numero = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                numero = cursor.getInt(0);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return numero;
    }

    /**
     * Finds the number of the preference row whose tariff name, taxi type, start hour and end hour
     * equal the given object's, returning -1 on null input, no match, or an error.
     */
    public long searchPreferenciasViaje(PreferenciasViaje preferenciasViaje) {
        long idToRet = -1;

        if (preferenciasViaje == null) return idToRet;

        // The start and end hours are matched as exact text, so "08:00" and "8:00" are treated as
        // different preferences.
        String query = String.format("SELECT %s FROM %s WHERE %s", KEY_PREFERENCIAS_VIAJE_NUMERO_PREFERENCIA, TABLE_PREFERENCIAS_VIAJE
                , KEY_PREFERENCIAS_VIAJE_NOMBRE_TARIFA + " = ? AND "
                        + KEY_PREFERENCIAS_VIAJE_TIPO_TAXI + " = ? AND "
                        + KEY_PREFERENCIAS_VIAJE_HORA_INICIO + " = ? AND "
                        + KEY_PREFERENCIAS_VIAJE_HORA_TERMINO + " = ?");

        String [] whereConditions = {preferenciasViaje.getNombreTarifa(),
                preferenciasViaje.getTipoTaxi(),
                preferenciasViaje.getHoraInicio(),
                preferenciasViaje.getHoraTermino()};

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, whereConditions);
        try {
            if (cursor.moveToFirst()) {
                idToRet = cursor.getInt(0);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return idToRet;
    }

    /**
     * Saves fare preferences in the same update-then-insert way as guardaGeocerca. A row matching
     * tariff name, taxi type and the start and end hours has all its columns rewritten; otherwise
     * a row is inserted under numeroPreferenciasViaje. It returns the row number, or -1 on null
     * input or failure.
     */
    public long guardaPreferenciasViaje(PreferenciasViaje preferenciasViaje, long numeroPreferenciasViaje) {
        long idToRet = -1;

        if (preferenciasViaje == null) return idToRet;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_PREFERENCIAS_VIAJE_NOMBRE_TARIFA, preferenciasViaje.getNombreTarifa());
            values.put(KEY_PREFERENCIAS_VIAJE_TIPO_TAXI, preferenciasViaje.getTipoTaxi());
            values.put(KEY_PREFERENCIAS_VIAJE_ACTIVAR_ANEXO_PARA_CALIBRACION, preferenciasViaje.getActivarAnexoParaCalibracion());
            values.put(KEY_PREFERENCIAS_VIAJE_HORA_INICIO, preferenciasViaje.getHoraInicio());
            values.put(KEY_PREFERENCIAS_VIAJE_HORA_TERMINO, preferenciasViaje.getHoraTermino());
            values.put(KEY_PREFERENCIAS_VIAJE_EN_ESPERA, preferenciasViaje.getEnEspera());
            values.put(KEY_PREFERENCIAS_VIAJE_BANDERAZO, preferenciasViaje.getBanderazo());
            values.put(KEY_PREFERENCIAS_VIAJE_KM_INCLUIDOS, preferenciasViaje.getKmIncluidos());
            values.put(KEY_PREFERENCIAS_VIAJE_SEGUNDOS_INCLUIDOS, preferenciasViaje.getSegundosIncluidos());
            values.put(KEY_PREFERENCIAS_VIAJE_ACTUALIZACION_KM, preferenciasViaje.getActualizacionKM());
            values.put(KEY_PREFERENCIAS_VIAJE_ACTUALIZACION_SEGUNDOS, preferenciasViaje.getActualizacionSegundos());
            values.put(KEY_PREFERENCIAS_VIAJE_TARIFA, preferenciasViaje.getTarifa());
            values.put(KEY_PREFERENCIAS_VIAJE_LIMITE_DISTANCIA_CORTA, preferenciasViaje.getLimiteDistanciaCorta());
            values.put(KEY_PREFERENCIAS_VIAJE_TARIFA_MEDIA, preferenciasViaje.getTarifaMedia());
            values.put(KEY_PREFERENCIAS_VIAJE_LIMITE_DISTANCIA_MEDIA, preferenciasViaje.getLimiteDistanciaMedia());
            values.put(KEY_PREFERENCIAS_VIAJE_TARIFA_LARGA, preferenciasViaje.getTarifaLarga());
            values.put(KEY_PREFERENCIAS_VIAJE_PORCENTAJE_MAXIMO_TARIFA_POR_TIEMPO, preferenciasViaje.getPorcentajeMaximoTarifaPorTiempo());
            values.put(KEY_PREFERENCIAS_VIAJE_TARIFA_FUERA_GEOCERCA, preferenciasViaje.getTarifaFueraGeocerca());
            values.put(KEY_PREFERENCIAS_VIAJE_LATITUD_ASCENSO, preferenciasViaje.getLatitudAscenso());
            values.put(KEY_PREFERENCIAS_VIAJE_LONGITUD_ASCENSO, preferenciasViaje.getLongitudAscenso());
            values.put(KEY_PREFERENCIAS_VIAJE_RADIO_METROS_ASCENSO, preferenciasViaje.getRadioMetrosAscenso());
            values.put(KEY_PREFERENCIAS_VIAJE_FECHA_HORA_APLICACION, preferenciasViaje.getFechaHoraAplicacion());

            // Exactly one matched row means the preference already exists, and its number is then
            // read back with searchPreferenciasViaje.
            int rows = db.update(TABLE_PREFERENCIAS_VIAJE, values
                    , KEY_PREFERENCIAS_VIAJE_NOMBRE_TARIFA + " = ? AND "
                            + KEY_PREFERENCIAS_VIAJE_TIPO_TAXI + " = ? AND "
                            + KEY_PREFERENCIAS_VIAJE_HORA_INICIO + " = ? AND "
                            + KEY_PREFERENCIAS_VIAJE_HORA_TERMINO + " = ?"
                    , new String[]{ preferenciasViaje.getNombreTarifa()
                    , preferenciasViaje.getTipoTaxi()
                    , preferenciasViaje.getHoraInicio()
                    , preferenciasViaje.getHoraTermino()});

            if (rows == 1) {
                idToRet = searchPreferenciasViaje(preferenciasViaje);
            }
            else {
                // Inserting with a number that already exists makes insertOrThrow throw, which the
                // catch turns into a -1 result.
                values.put(KEY_PREFERENCIAS_VIAJE_NUMERO_PREFERENCIA, numeroPreferenciasViaje);
                values.put(KEY_PREFERENCIAS_VIAJE_NOMBRE_TARIFA, preferenciasViaje.getNombreTarifa());
                values.put(KEY_PREFERENCIAS_VIAJE_TIPO_TAXI, preferenciasViaje.getTipoTaxi());
                values.put(KEY_PREFERENCIAS_VIAJE_ACTIVAR_ANEXO_PARA_CALIBRACION, preferenciasViaje.getActivarAnexoParaCalibracion());
                values.put(KEY_PREFERENCIAS_VIAJE_HORA_INICIO, preferenciasViaje.getHoraInicio());
                values.put(KEY_PREFERENCIAS_VIAJE_HORA_TERMINO, preferenciasViaje.getHoraTermino());
                values.put(KEY_PREFERENCIAS_VIAJE_EN_ESPERA, preferenciasViaje.getEnEspera());
                values.put(KEY_PREFERENCIAS_VIAJE_BANDERAZO, preferenciasViaje.getBanderazo());
                values.put(KEY_PREFERENCIAS_VIAJE_KM_INCLUIDOS, preferenciasViaje.getKmIncluidos());
                values.put(KEY_PREFERENCIAS_VIAJE_SEGUNDOS_INCLUIDOS, preferenciasViaje.getSegundosIncluidos());
                values.put(KEY_PREFERENCIAS_VIAJE_ACTUALIZACION_KM, preferenciasViaje.getActualizacionKM());
                values.put(KEY_PREFERENCIAS_VIAJE_ACTUALIZACION_SEGUNDOS, preferenciasViaje.getActualizacionSegundos());
                values.put(KEY_PREFERENCIAS_VIAJE_TARIFA, preferenciasViaje.getTarifa());
                values.put(KEY_PREFERENCIAS_VIAJE_LIMITE_DISTANCIA_CORTA, preferenciasViaje.getLimiteDistanciaCorta());
                values.put(KEY_PREFERENCIAS_VIAJE_TARIFA_MEDIA, preferenciasViaje.getTarifaMedia());
                values.put(KEY_PREFERENCIAS_VIAJE_LIMITE_DISTANCIA_MEDIA, preferenciasViaje.getLimiteDistanciaMedia());
                values.put(KEY_PREFERENCIAS_VIAJE_TARIFA_LARGA, preferenciasViaje.getTarifaLarga());
                values.put(KEY_PREFERENCIAS_VIAJE_PORCENTAJE_MAXIMO_TARIFA_POR_TIEMPO, preferenciasViaje.getPorcentajeMaximoTarifaPorTiempo());
                values.put(KEY_PREFERENCIAS_VIAJE_TARIFA_FUERA_GEOCERCA, preferenciasViaje.getTarifaFueraGeocerca());
                values.put(KEY_PREFERENCIAS_VIAJE_LATITUD_ASCENSO, preferenciasViaje.getLatitudAscenso());
                values.put(KEY_PREFERENCIAS_VIAJE_LONGITUD_ASCENSO, preferenciasViaje.getLongitudAscenso());
                values.put(KEY_PREFERENCIAS_VIAJE_RADIO_METROS_ASCENSO, preferenciasViaje.getRadioMetrosAscenso());
                values.put(KEY_PREFERENCIAS_VIAJE_FECHA_HORA_APLICACION, preferenciasViaje.getFechaHoraAplicacion());

                idToRet = db.insertOrThrow(TABLE_PREFERENCIAS_VIAJE, null, values);
                db.setTransactionSuccessful();
            }
        } catch(Exception e) {
        }
        finally {
            db.endTransaction();
        }
        return idToRet;
    }

    /**
     * Removes all fare preferences using the always-true '1' = '1' condition. It returns true on
     * success and false if the delete throws.
     */
    public boolean borraPreferenciasViaje() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean resultado = false;
        try {

            db.delete(TABLE_PREFERENCIAS_VIAJE
                    , "? = ?"
                    , new String[]{String.valueOf(1),String.valueOf(1)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return resultado;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Returns the preferences stored under the given number, or null if there is none or reading
     * fails; every field is read back as a string.
     */
    public PreferenciasViaje obtenPreferenciasViajeDeNumeroPreferencia(long numeroPreferencia) {
        PreferenciasViaje preferenciasViaje = null;

        String query = String.format("SELECT * FROM %s WHERE %s", TABLE_PREFERENCIAS_VIAJE
                , KEY_PREFERENCIAS_VIAJE_NUMERO_PREFERENCIA + " = ?");

        String [] whereConditions = {String.valueOf(numeroPreferencia)};

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, whereConditions);
        try {
            // At most one row can match the primary key, so only the first is read.
            if (cursor.moveToFirst()) {

                preferenciasViaje = new PreferenciasViaje();

                preferenciasViaje.setNombreTarifa(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_NOMBRE_TARIFA)));
                preferenciasViaje.setTipoTaxi(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_TIPO_TAXI)));
                preferenciasViaje.setActivarAnexoParaCalibracion(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_ACTIVAR_ANEXO_PARA_CALIBRACION)));
                preferenciasViaje.setHoraInicio(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_HORA_INICIO)));
                preferenciasViaje.setHoraTermino(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_HORA_TERMINO)));
                preferenciasViaje.setEnEspera(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_EN_ESPERA)));
                preferenciasViaje.setBanderazo(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_BANDERAZO)));
                preferenciasViaje.setKmIncluidos(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_KM_INCLUIDOS)));
                preferenciasViaje.setSegundosIncluidos(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_SEGUNDOS_INCLUIDOS)));
                preferenciasViaje.setActualizacionKM(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_ACTUALIZACION_KM)));
                preferenciasViaje.setActualizacionSegundos(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_ACTUALIZACION_SEGUNDOS)));
                preferenciasViaje.setTarifa(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_TARIFA)));
                preferenciasViaje.setLimiteDistanciaCorta(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_LIMITE_DISTANCIA_CORTA)));
                preferenciasViaje.setTarifaMedia(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_TARIFA_MEDIA)));
                preferenciasViaje.setLimiteDistanciaMedia(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_LIMITE_DISTANCIA_MEDIA)));
                preferenciasViaje.setTarifaLarga(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_TARIFA_LARGA)));
                preferenciasViaje.setPorcentajeMaximoTarifaPorTiempo(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_PORCENTAJE_MAXIMO_TARIFA_POR_TIEMPO)));
                preferenciasViaje.setTarifaFueraGeocerca(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_TARIFA_FUERA_GEOCERCA)));
                preferenciasViaje.setLatitudAscenso(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_LATITUD_ASCENSO)));
                preferenciasViaje.setLongitudAscenso(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_LONGITUD_ASCENSO)));
                preferenciasViaje.setRadioMetrosAscenso(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_RADIO_METROS_ASCENSO)));
                preferenciasViaje.setFechaHoraAplicacion(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PREFERENCIAS_VIAJE_FECHA_HORA_APLICACION)));

                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return preferenciasViaje;
    }

    /**
     * Returns how many fare preference rows are stored, or 0 when the table is empty or the count
     * fails.
     */
    public int getNumeroTarifasAlmacenadas() {
        String query = String.format("SELECT COUNT(%s) FROM %s", KEY_PREFERENCIAS_VIAJE_NUMERO_PREFERENCIA, TABLE_PREFERENCIAS_VIAJE);

        int numero = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                numero = cursor.getInt(0);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return numero;
    }

    /**
     * Finds the number of the taxi-type row whose type text equals the given object's, returning
     * -1 on null input, no match, or an error.
     */
    public long searchTipoTaxi(TipoTaxi tipoTaxi) {
        long idToRet = -1;

        if (tipoTaxi == null) return idToRet;

        // Only the type text is matched, so two objects with the same type and different image
        // URLs resolve to the same row.
        String query = String.format("SELECT %s FROM %s WHERE %s", KEY_TIPO_TAXI_NUMERO, TABLE_TIPO_TAXI
                , KEY_TIPO_TAXI_TIPO + " = ?");

        String [] whereConditions = {tipoTaxi.getTipoTaxi()};

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, whereConditions);
        try {
            if (cursor.moveToFirst()) {
                idToRet = cursor.getInt(0);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return idToRet;
    }

    /**
     * Saves a taxi type: the row with the same type text gets its image URL refreshed and its
     * number returned; otherwise a row is inserted under numeroTipoTaxi. It returns -1 on null
     * input or a failed insert.
     */
    public long guardaTipoTaxi(TipoTaxi tipoTaxi, long numeroTipoTaxi) {
        long idToRet = -1;

        if (tipoTaxi == null) return idToRet;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_TIPO_TAXI_TIPO, tipoTaxi.getTipoTaxi());
            values.put(KEY_TIPO_TAXI_URL_IMAGEN, tipoTaxi.getUrlImagen());

            // Matching on the type text alone means saving an existing type with a new URL changes
            // that URL and keeps its number.
            int rows = db.update(TABLE_TIPO_TAXI, values
                    , KEY_TIPO_TAXI_TIPO + " = ?"
                    , new String[]{tipoTaxi.getTipoTaxi()});

            if (rows == 1) {
                idToRet = searchTipoTaxi(tipoTaxi);
            }
            else {
                // Caller-chosen key: after borraTiposTaxi, saving types as 1, 2, 3 lets
                // obtenTipoTaxiDeNumeroTipoTaxi fetch them back by those numbers.
                values.put(KEY_TIPO_TAXI_NUMERO, numeroTipoTaxi);
                values.put(KEY_TIPO_TAXI_TIPO, tipoTaxi.getTipoTaxi());
                values.put(KEY_TIPO_TAXI_URL_IMAGEN, tipoTaxi.getUrlImagen());

                idToRet = db.insertOrThrow(TABLE_TIPO_TAXI, null, values);
                db.setTransactionSuccessful();
            }
        } catch(Exception e) {
        }
        finally {
            db.endTransaction();
        }
        return idToRet;
    }

    /**
     * Empties the taxi type table with the always-true '1' = '1' condition. It returns true on
     * success and false if the delete throws.
     */
    public boolean borraTiposTaxi() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean resultado = false;
        try {

            db.delete(TABLE_TIPO_TAXI
                    , "? = ?"
                    , new String[]{String.valueOf(1),String.valueOf(1)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return resultado;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Returns the taxi type stored under the given number, or null when there is no such row or
     * reading fails; the number is not copied into the result.
     */
    public TipoTaxi obtenTipoTaxiDeNumeroTipoTaxi(long numeroTipoTaxi) {
        TipoTaxi tipoTaxi = null;

        String query = String.format("SELECT * FROM %s WHERE %s", TABLE_TIPO_TAXI
                , KEY_TIPO_TAXI_NUMERO + " = ?");

        String [] whereConditions = {String.valueOf(numeroTipoTaxi)};

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, whereConditions);
        try {
            if (cursor.moveToFirst()) {

                tipoTaxi = new TipoTaxi();

                tipoTaxi.setTipoTaxi(cursor.getString(cursor.getColumnIndexOrThrow(KEY_TIPO_TAXI_TIPO)));
                tipoTaxi.setUrlImagen(cursor.getString(cursor.getColumnIndexOrThrow(KEY_TIPO_TAXI_URL_IMAGEN)));

                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return tipoTaxi;
    }

    /**
     * Returns the count of stored taxi types, or 0 for an empty table or a failed query; COUNT on
     * the primary key column counts every row.
     */
    public int getNumeroTiposTaxisAlmacenados() {
        String query = String.format("SELECT COUNT(%s) FROM %s", KEY_TIPO_TAXI_NUMERO, TABLE_TIPO_TAXI);

        int numero = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                numero = cursor.getInt(0);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return numero;
    }
}
