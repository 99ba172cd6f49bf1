/*
 * Persists a driver-and-vehicle session in the private SharedPreferences file "SESION", with one
 * slot per suffix string that is appended to every per-field key. guardaSesion writes every
 * vehicle and operator field, plus a random code and a trip-started value, each passed through a
 * Utilerias encoding call, and records the suffix under one shared key. operadorLogeado and
 * vehiculoLogeado rebuild the objects by reading the same keys and decoding them. The
 * get/set/borra pairs touch only the code or trip key of one slot. Clearing writes empty strings
 * instead of removing keys, and every reader defaults to an empty string, so a cleared key and a
 * never-written key read back alike.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.content.Context;
import android.content.SharedPreferences;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

public class Sesion {

    /**
     * Name of the private preferences file that every method here opens; changing it leaves all
     * previously saved sessions unreachable.
     */
    public static final String PREFERENCIAS_SESION = "SESION";
    public static final String MONITOREAR = "Monitorear";
    public static final String MIVIAJE = "MiViaje";
    /**
     * Base names for the per-slot code and trip-started keys; the suffix is appended to each, so
     * with suffix "2" the code is stored under CODIGO_ALEATORIO2.
     */
    public static final String CODIGO_ALEATORIO = "CODIGO_ALEATORIO";
    public static final String VIAJE_INICIADO = "VIAJE_INICIADO";
    /**
     * Unlike the other keys this one never gets a suffix: it is a single entry holding the suffix
     * of the slot last written by guardaSesion, and it is emptied by borraSesion.
     */
    public static final String SESION_EN_CURSO = "SESION_EN_CURSO";

    public static final String SE_INICIO_VIAJE = "SE_INICIO_VIAJE";


    /**
     * Stores the whole slot in one editor batch. Key names are the field name plus sufijo, so
     * calling with sufijo "A" writes PLACAA, NOMBREA and so on, and a different sufijo leaves
     * other slots untouched. Strings, doubles and integers go through encriptaString,
     * encriptaDouble and encriptaInteger respectively, and the readers below must use the matching
     * decoding call for each key or the values will not round-trip.
     */
    public static void guardaSesion(Context context, Vehiculo vehiculo, Operador operador, String sufijo, String codigoAleatorio, String viajeIniciado) {

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // A null vehicle or operator is replaced by a default-constructed one, so every key of the
        // slot is still written and overwrites whatever an earlier save left there.
        if (vehiculo == null)
            vehiculo = new Vehiculo();

        if (operador == null)
            operador = new Operador();

        editor.putString("CONCESION" + sufijo, Utilerias.encriptaString(vehiculo.getConcesion()));
        editor.putString("MARCA" + sufijo, Utilerias.encriptaString(vehiculo.getMarca()));
        editor.putString("LINEA" + sufijo, Utilerias.encriptaString(vehiculo.getLinea()));
        editor.putString("SERIE" + sufijo, Utilerias.encriptaString(vehiculo.getSerie()));
        editor.putString("PLACA" + sufijo, Utilerias.encriptaString(vehiculo.getPlaca()));
        editor.putString("ANIO" + sufijo, Utilerias.encriptaString(vehiculo.getAnio()));
        editor.putString("TIPO_TAXI" + sufijo, Utilerias.encriptaString(vehiculo.getTipoTaxi()));
        // The rating sum and count keys carry a _VEHICULO or _OPERADOR tail because vehicle and
        // operator share the same slot and would otherwise collide.
        editor.putString("SUMA_CALIFICAIONES_VEHICULO" + sufijo, Utilerias.encriptaDouble(vehiculo.getSumaCalificaciones()));
        editor.putString("VIAJES_CALIFICADOS_VEHICULO" + sufijo, Utilerias.encriptaInteger(vehiculo.getViajesCalificados()));
        editor.putString("ID_AGRUPACION" + sufijo, Utilerias.encriptaInteger(vehiculo.getIdAgrupacion()));
        editor.putString("COLOR" + sufijo, Utilerias.encriptaString(vehiculo.getColor()));
        editor.putString("URL_FOTO_FRENTE" + sufijo, Utilerias.encriptaString(vehiculo.getUrlFotoFrente()));
        editor.putString("URL_FOTO_LATERAL" + sufijo, Utilerias.encriptaString(vehiculo.getUrlFotoLateral()));
        editor.putString("COMBUSTIBLE" + sufijo, Utilerias.encriptaString(vehiculo.getCombustible()));
        editor.putString("NUMERO_ASIENTOS" + sufijo, Utilerias.encriptaInteger(vehiculo.getNumeroAsientos()));
        editor.putString("FOLIO_REVISTA_FISICO_MECANICA" + sufijo, Utilerias.encriptaString(vehiculo.getFolioRevistaFisicoMecanica()));
        editor.putString("VIGENCIA_REVISTA_FISICO_MECANICA" + sufijo, Utilerias.encriptaString(vehiculo.getVigenciaRevistaFisicoMecanica()));
        editor.putString("POLIZA_SEGURO" + sufijo, Utilerias.encriptaString(vehiculo.getPolizaSeguro()));

        // Operator fields share the slot's key space with the vehicle fields; the key "SESION" +
        // sufijo lives inside the preferences file also named SESION, and the two names do not
        // interact.
        editor.putString("TIO" + sufijo, Utilerias.encriptaString(operador.getTio()));
        editor.putString("NOMBRE" + sufijo, Utilerias.encriptaString(operador.getNombre()));
        editor.putString("APELLIDO_PATERNO" + sufijo, Utilerias.encriptaString(operador.getApellidoPaterno()));
        editor.putString("APELLIDO_MATERNO" + sufijo, Utilerias.encriptaString(operador.getApellidoMaterno()));
        editor.putString("LICENCIA" + sufijo, Utilerias.encriptaString(operador.getLicencia()));
        editor.putString("URL_IMAGEN" + sufijo, Utilerias.encriptaString(operador.getUrlImagen()));
        editor.putString("SESION" + sufijo, Utilerias.encriptaString(operador.getSesion()));
        editor.putString("SUMA_CALIFICAIONES_OPERADOR" + sufijo, Utilerias.encriptaDouble(operador.getSumaCalificaciones()));
        editor.putString("VIAJES_CALIFICADOS_OPERADOR" + sufijo, Utilerias.encriptaInteger(operador.getViajesCalificados()));
        editor.putString("CURP" + sufijo, Utilerias.encriptaString(operador.getCurp()));
        editor.putString("TELEFONO" + sufijo, Utilerias.encriptaString(operador.getTelefono()));
        editor.putString("EMAIL" + sufijo, Utilerias.encriptaString(operador.getEmail()));
        editor.putString("VIGENCIA_LICENCIA" + sufijo, Utilerias.encriptaString(operador.getVigenciaLicencia()));
        editor.putString("VIGENCIA_TIO" + sufijo, Utilerias.encriptaString(operador.getVigenciaTIO()));
        editor.putString("URL_IDENTIFICACION_OFICIAL" + sufijo, Utilerias.encriptaString(operador.getUrlIdentificacionOficial()));

        editor.putString(CODIGO_ALEATORIO + sufijo, Utilerias.encriptaString(codigoAleatorio));
        editor.putString(VIAJE_INICIADO + sufijo, Utilerias.encriptaString(viajeIniciado));

        // Overwritten on every save, so after saving slots "A" then "B", getSesionEnCurso returns
        // "B".
        editor.putString(SESION_EN_CURSO, Utilerias.encriptaString(sufijo));

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reads right after this call already see the new values.
        editor.apply();
    }

    /**
     * Blanks every key that guardaSesion writes for the given slot, in one batch. Values are set
     * to empty strings rather than removed, matching the empty default used by all readers.
     */
    public static void borraSesion(Context context, String sufijo) {

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("CONCESION" + sufijo, "");
        editor.putString("MARCA" + sufijo, "");
        editor.putString("LINEA" + sufijo, "");
        editor.putString("SERIE" + sufijo, "");
        editor.putString("PLACA" + sufijo, "");
        editor.putString("ANIO" + sufijo, "");
        editor.putString("TIPO_TAXI" + sufijo, "");
        editor.putString("SUMA_CALIFICAIONES_VEHICULO" + sufijo, "");
        editor.putString("VIAJES_CALIFICADOS_VEHICULO" + sufijo, "");
        editor.putString("ID_AGRUPACION" + sufijo, "");
        editor.putString("COLOR" + sufijo, "");
        editor.putString("URL_FOTO_FRENTE" + sufijo, "");
        editor.putString("URL_FOTO_LATERAL" + sufijo, "");
        editor.putString("COMBUSTIBLE" + sufijo, "");
        editor.putString("NUMERO_ASIENTOS" + sufijo, "");
        editor.putString("FOLIO_REVISTA_FISICO_MECANICA" + sufijo, "");
        editor.putString("VIGENCIA_REVISTA_FISICO_MECANICA" + sufijo, "");
        editor.putString("POLIZA_SEGURO" + sufijo, "");

        editor.putString("TIO" + sufijo, "");
        editor.putString("NOMBRE" + sufijo, "");
        editor.putString("APELLIDO_PATERNO" + sufijo, "");
        editor.putString("APELLIDO_MATERNO" + sufijo, "");
        editor.putString("LICENCIA" + sufijo, "");
        editor.putString("URL_IMAGEN" + sufijo, "");
        editor.putString("SESION" + sufijo, "");
        editor.putString("SUMA_CALIFICAIONES_OPERADOR" + sufijo, "");
        editor.putString("VIAJES_CALIFICADOS_OPERADOR" + sufijo, "");
        editor.putString("CURP" + sufijo, "");
        editor.putString("TELEFONO" + sufijo, "");
        editor.putString("EMAIL" + sufijo, "");
        editor.putString("VIGENCIA_LICENCIA" + sufijo, "");
        editor.putString("VIGENCIA_TIO" + sufijo, "");
        editor.putString("URL_IDENTIFICACION_OFICIAL" + sufijo, "");

        editor.putString(CODIGO_ALEATORIO + sufijo, "");
        editor.putString(VIAJE_INICIADO + sufijo, "");

        // The shared current-slot key is emptied whatever sufijo is passed, so clearing slot "A"
        // after "B" was saved also empties the value getSesionEnCurso returns.
        editor.putString(SESION_EN_CURSO, "");

        editor.apply();
    }


    /**
     * Rebuilds the operator of a slot from its keys, decoding each with the call matching how
     * guardaSesion encoded it: double for the rating sum, int for the rated-trip count, string
     * otherwise. Nothing checks that the slot was ever saved; a missing or cleared key is read as
     * an empty string and handed to the decoder.
     */
    public static Operador operadorLogeado(Context context, String sufijo) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
        String tio = Utilerias.valorStringDesencriptado(preferences.getString("TIO" + sufijo, ""));
        String nombre = Utilerias.valorStringDesencriptado(preferences.getString("NOMBRE" + sufijo, ""));
        String apellidoPaterno = Utilerias.valorStringDesencriptado(preferences.getString("APELLIDO_PATERNO" + sufijo, ""));
        String apellidoMaterno = Utilerias.valorStringDesencriptado(preferences.getString("APELLIDO_MATERNO" + sufijo, ""));
        String licencia = Utilerias.valorStringDesencriptado(preferences.getString("LICENCIA" + sufijo, ""));
        String urlFoto = Utilerias.valorStringDesencriptado(preferences.getString("URL_IMAGEN" + sufijo, ""));
        String sesion = Utilerias.valorStringDesencriptado(preferences.getString("SESION" + sufijo, ""));
        double sumaCalificaiones = Utilerias.valorDoubleDesencriptado(preferences.getString("SUMA_CALIFICAIONES_OPERADOR" + sufijo, ""));
        int viajesCalificados = Utilerias.valorIntDesencriptado(preferences.getString("VIAJES_CALIFICADOS_OPERADOR" + sufijo, ""));
        String curp = Utilerias.valorStringDesencriptado(preferences.getString("CURP" + sufijo, ""));
        String telefono = Utilerias.valorStringDesencriptado(preferences.getString("TELEFONO" + sufijo, ""));
        String email = Utilerias.valorStringDesencriptado(preferences.getString("EMAIL" + sufijo, ""));
        String vigenciaLicencia = Utilerias.valorStringDesencriptado(preferences.getString("VIGENCIA_LICENCIA" + sufijo, ""));
        String vigenciaTIO = Utilerias.valorStringDesencriptado(preferences.getString("VIGENCIA_TIO" + sufijo, ""));
        String urlIdentificacionOficial = Utilerias.valorStringDesencriptado(preferences.getString("URL_IDENTIFICACION_OFICIAL" + sufijo, ""));
        // Argument order must match the Operador constructor's parameter order exactly, since most
        // arguments are Strings and a swap would still compile.
        Operador operador = new Operador(tio, nombre, apellidoPaterno, apellidoMaterno, licencia, urlFoto, sesion, sumaCalificaiones, viajesCalificados, curp, telefono, email, vigenciaLicencia, vigenciaTIO, urlIdentificacionOficial);
        return operador;
    }

    /**
     * Same pattern as operadorLogeado for the vehicle half of the slot; ID_AGRUPACION,
     * NUMERO_ASIENTOS and the rated-trip count are decoded as integers and the rating sum as a
     * double.
     */
    public static Vehiculo vehiculoLogeado(Context context, String sufijo) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
        String concesion = Utilerias.valorStringDesencriptado(preferences.getString("CONCESION" + sufijo, ""));
        String marca = Utilerias.valorStringDesencriptado(preferences.getString("MARCA" + sufijo, ""));
        String linea = Utilerias.valorStringDesencriptado(preferences.getString("LINEA" + sufijo, ""));
        String serie = Utilerias.valorStringDesencriptado(preferences.getString("SERIE" + sufijo, ""));
        String placa = Utilerias.valorStringDesencriptado(preferences.getString("PLACA" + sufijo, ""));
        String anio = Utilerias.valorStringDesencriptado(preferences.getString("ANIO" + sufijo, ""));
        String tipoTaxi = Utilerias.valorStringDesencriptado(preferences.getString("TIPO_TAXI" + sufijo, ""));
        double sumaCalificaiones = Utilerias.valorDoubleDesencriptado(preferences.getString("SUMA_CALIFICAIONES_VEHICULO" + sufijo, ""));
        int viajesCalificados = Utilerias.valorIntDesencriptado(preferences.getString("VIAJES_CALIFICADOS_VEHICULO" + sufijo, ""));
        int idAgrupacion = Utilerias.valorIntDesencriptado(preferences.getString("ID_AGRUPACION" + sufijo, ""));
        String color = Utilerias.valorStringDesencriptado(preferences.getString("COLOR" + sufijo, ""));
        String urlFotoFrente = Utilerias.valorStringDesencriptado(preferences.getString("URL_FOTO_FRENTE" + sufijo, ""));
        String urlFotoLateral = Utilerias.valorStringDesencriptado(preferences.getString("URL_FOTO_LATERAL" + sufijo, ""));
        String combustible = Utilerias.valorStringDesencriptado(preferences.getString("COMBUSTIBLE" + sufijo, ""));
        int numeroAsientos = Utilerias.valorIntDesencriptado(preferences.getString("NUMERO_ASIENTOS" + sufijo, ""));
        String folioRevistaFisicoMecanica = Utilerias.valorStringDesencriptado(preferences.getString("FOLIO_REVISTA_FISICO_MECANICA" + sufijo, ""));
        String vigenciaRevistaFisicoMecanica = Utilerias.valorStringDesencriptado(preferences.getString("VIGENCIA_REVISTA_FISICO_MECANICA" + sufijo, ""));
        String polizaSeguro = Utilerias.valorStringDesencriptado(preferences.getString("POLIZA_SEGURO" + sufijo, ""));
        // As with the operator, the constructor takes many same-typed Strings by position, so this
        // order is what maps each key to its field.
        Vehiculo vehiculo = new Vehiculo(concesion, marca, linea, serie, placa, anio, tipoTaxi, sumaCalificaiones, viajesCalificados, idAgrupacion, color, urlFotoFrente, urlFotoLateral, combustible, numeroAsientos, folioRevistaFisicoMecanica, vigenciaRevistaFisicoMecanica, polizaSeguro);
        return vehiculo;
    }

    /**
     * Returns the decoded random code of one slot; it reads only the key for the given sufijo, not
     * SESION_EN_CURSO.
     */
    public static String getCodigoAleatorio(Context context, String sufijo) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
        return Utilerias.valorStringDesencriptado(preferences.getString(CODIGO_ALEATORIO + sufijo, ""));
    }

    /**
     * Updates only the code key of a slot, leaving the other fields and SESION_EN_CURSO as they
     * are.
     */
    public static void setCodigoAleatorio(Context context, String codigoAleatorio, String sufijo) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Null and empty input are stored as a plain empty string instead of being encoded, which
        // is the same state borraCodigoAleatorio leaves, so both paths read back identically.
        if (codigoAleatorio == null || "".compareTo(codigoAleatorio) == 0)
            editor.putString(CODIGO_ALEATORIO + sufijo, "");
        else
            editor.putString(CODIGO_ALEATORIO + sufijo, Utilerias.encriptaString(codigoAleatorio));
        editor.apply();
    }

    /**
     * Same effect as setCodigoAleatorio with an empty value.
     */
    public static void borraCodigoAleatorio(Context context, String sufijo) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CODIGO_ALEATORIO + sufijo, "");
        editor.apply();
    }

    /**
     * Reads the trip-started value of a slot with the string decoder that matches encriptaString
     * in the setters.
     */
    public static String getViajeIniciado(Context context, String sufijo) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
        return Utilerias.valorStringDesencriptado(preferences.getString(VIAJE_INICIADO + sufijo, ""));
    }

    /**
     * Mirrors setCodigoAleatorio for the trip-started key: null or empty stores an unencoded empty
     * string, and anything else is encoded.
     */
    public static void setViajeIniciado(Context context, String viajeIniciado, String sufijo) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (viajeIniciado == null || "".compareTo(viajeIniciado) == 0)
            editor.putString(VIAJE_INICIADO + sufijo, "");
        else
            editor.putString(VIAJE_INICIADO + sufijo, Utilerias.encriptaString(viajeIniciado));
        editor.apply();
    }

    /**
     * Same effect as setViajeIniciado with an empty value; the rest of the slot is kept.
     */
    public static void borraViajeIniciado(Context context, String sufijo) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(VIAJE_INICIADO + sufijo, "");
        editor.apply();
    }

    /**
     * Takes no suffix because the key is global; callers can pass the result as sufijo to the slot
     * readers to load the most recently saved session.
     */
    public static String getSesionEnCurso(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
        return Utilerias.valorStringDesencriptado(preferences.getString(SESION_EN_CURSO, ""));
    }

}
