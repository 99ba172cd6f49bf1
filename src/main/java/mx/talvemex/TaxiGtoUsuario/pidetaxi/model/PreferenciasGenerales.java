/*
 * Holds eleven general configuration values as raw strings and persists them in an app-private
 * SharedPreferences file named by PREFERENCIAS_GENERALES. guardaPreferenciasGenerales writes every
 * field under its key constant, obtenPreferenciasGenerales reads them back into a new instance,
 * and borraPreferenciasGenerales nulls every key so a later read yields an all-null instance.
 * Typed getters pass the stored string to Utilerias on each call to get a double, int, string or
 * pipe-split array, so an instance never caches a converted value. sonPreferenciasGeneralesVacias
 * treats a null actualizacionSegundosWeb as "nothing loaded". putDouble and getDouble are
 * standalone helpers that keep a double as its long bit pattern.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.content.Context;
import android.content.SharedPreferences;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

/**
 * Clase contenedora de las variables generales de configuración para la
 * aplicación.
 */
public class PreferenciasGenerales {
    /**
     * Name of the preferences file; guardaPreferenciasGenerales, borraPreferenciasGenerales and
     * obtenPreferenciasGenerales all open it with MODE_PRIVATE, so they must share this exact
     * value to see the same data.
     */
    public static final String PREFERENCIAS_GENERALES =
            "PREFERENCIAS_GENERALES";
    /**
     * Each key constant below is used both when writing and when reading; changing a key's text
     * leaves values saved under the old text unread, and obtenPreferenciasGenerales then returns
     * null for that field.
     */
    public static final String ACTUALIZACION_SEGUNDOS_WEB =
            "ACTUALIZACION_SEGUNDOS_WEB";
    public static final String RECONEXION_HORAS_WEB =
            "RECONEXION_HORAS_WEB";
    public static final String TIEMPO_MAXIMO_RESPUESTA_TAXISTA =
            "TIEMPO_MAXIMO_RESPUESTA_TAXISTA";
    public static final String NUMERO_TARIFAS_ALMACENADAS =
            "NUMERO_TARIFAS_ALMACENADAS";
    public static final String NUMERO_TIPOS_TAXIS_ALMACENADOS =
            "NUMERO_TIPOS_TAXIS_ALMACENADOS";
    public static final String NUMERO_MAXIMO_CANCELACIONES =
            "NUMERO_MAXIMO_CANCELACIONES";
    public static final String NUMERO_MINUTOS_MANTENER_RESTRICCION =
            "NUMERO_MINUTOS_MANTENER_RESTRICCION";
    public static final String NUMERO_MINUTOS_RESETEAR_CANCELACIONES =
            "NUMERO_MINUTOS_RESETEAR_CANCELACIONES";
    public static final String MOTIVOS_CANCELACION_CONDUCTOR =
            "MOTIVOS_CANCELACION_CONDUCTOR";
    public static final String MOTIVOS_CANCELACION_USUARIO =
            "MOTIVOS_CANCELACION_USUARIO";
    public static final String TELEFONO_WHATSAPP =
            "TELEFONO_WHATSAPP";

    /**
     * Every field keeps the string exactly as it was stored. Numeric and array views are computed
     * on demand by the getters through Utilerias, so setting a field changes what those getters
     * return on their next call.
     */
    private String actualizacionSegundosWeb;
    private String reconexionHorasWeb;
    private String tiempoMaximoRespuestaTaxista;
    private String numeroTarifasAlmacenadas;
    private String numeroTiposTaxisAlmacenados;
    private String numeroMaximoCancelaciones;
    private String numeroMinutosMantenerRestriccion;
    private String numeroMinutosResetearCancelaciones;
    /**
     * The two cancellation-reason fields are split on '|' by their array getters after Utilerias
     * processes them, so the text that Utilerias returns must use '|' between reasons.
     */
    private String motivosCancelacionConductor;
    private String motivosCancelacionUsuario;
    private String telefonoWhatsApp;

    /**
     * Método para guardar un valor double en un objeto Editor de las
     * preferencias.
     *
     * @param spe Objeto editor de las preferencias.
     * @param key Nombre de la llave para identificar el valor double que se va
     * a guardar.
     * @param val Valor double que se va a guardar.
     *
     * @return Objeto Editor modificado con los datos de las preferencias.
     */
    public static SharedPreferences.Editor putDouble(
            SharedPreferences.Editor spe, final String key, final double val) {
        // The double is stored as its IEEE 754 bit pattern in a long, e.g. 1.0 becomes
        // 0x3FF0000000000000L, because the editor has no double setter. Raw bits keep NaN payloads
        // unchanged, so getDouble returns the identical value. The editor is returned for
        // chaining; nothing is persisted until the caller runs apply or commit.
        return spe.putLong(key, Double.doubleToRawLongBits(val));
    }

    /**
     * Método para obtener un valor double de un objeto SharedPreferences.
     *
     * @param sp Objeto SharedPreferences del cual se va a obtener el valor
     * double.
     * @param key Llave con la que se identifica el valor double que se va a
     * obtener.
     * @param defaultValue Valor que será devuelto si la llave no existe en las
     * preferencias.
     *
     * @return Valor double almacenado o el valor por defecto si la llave no
     * existe.
     */
    public static double getDouble(final SharedPreferences sp,
                                   final String key,
                                   final double defaultValue) {
        // The contains check is needed because without it a missing key would hit the getLong
        // default of 0, which decodes to 0.0 rather than the caller's defaultValue.
        if (sp.contains(key) == false) {
            return defaultValue;
        }

        // The key is known to exist here, so the 0 default is never used; the stored long is
        // turned back into the same double that putDouble wrote.
        return Double.longBitsToDouble(sp.getLong(key, 0));
    }

    /**
     * Método para almacenar las preferencias generales por medio de
     * SharedPreferences.
     *
     * @param context Contexto lógico de la aplicación.
     * @param preferenciasObject Objeto que contiene las modificaciones a las
     * preferencias generales que requieren ser almacenadas para persistir los
     * cambios.
     */
    public static void guardaPreferenciasGenerales(Context context,
                                                   PreferenciasGenerales preferenciasObject) {
        // MODE_PRIVATE restricts the file to this application; the same name and mode are used by
        // the read and clear methods.
        SharedPreferences sharedpreferences = context.getSharedPreferences(
                PREFERENCIAS_GENERALES,
                Context.MODE_PRIVATE);
        // All eleven writes go into one editor so they are applied together by the single apply
        // call at the end.
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // Each getter returns the raw stored string, not a converted value, so the file holds
        // exactly what the object holds, nulls included.
        editor.putString(ACTUALIZACION_SEGUNDOS_WEB,
                preferenciasObject.getActualizacionSegundosWeb());
        editor.putString(RECONEXION_HORAS_WEB,
                preferenciasObject.getReconexionHorasWeb());
        editor.putString(TIEMPO_MAXIMO_RESPUESTA_TAXISTA,
                preferenciasObject.getTiempoMaximoRespuestaTaxista());
        editor.putString(NUMERO_TARIFAS_ALMACENADAS,
                preferenciasObject.getNumeroTarifasAlmacenadas());
        editor.putString(NUMERO_TIPOS_TAXIS_ALMACENADOS,
                preferenciasObject.getNumeroTiposTaxisAlmacenados());
        editor.putString(NUMERO_MAXIMO_CANCELACIONES,
                preferenciasObject.getNumeroMaximoCancelaciones());
        editor.putString(NUMERO_MINUTOS_MANTENER_RESTRICCION,
                preferenciasObject.getNumeroMinutosMantenerRestriccion());
        editor.putString(NUMERO_MINUTOS_RESETEAR_CANCELACIONES,
                preferenciasObject.getNumeroMinutosResetearCancelaciones());
        editor.putString(MOTIVOS_CANCELACION_CONDUCTOR,
                preferenciasObject.getMotivosCancelacionConductor());
        editor.putString(MOTIVOS_CANCELACION_USUARIO,
                preferenciasObject.getMotivosCancelacionUsuario());
        editor.putString(TELEFONO_WHATSAPP,
                preferenciasObject.getTelefonoWhatsApp());

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following obtenPreferenciasGenerales in the same process already sees these values.
        editor.apply();
    }

    /**
     * Método para borrar las preferencias generales por medio de SharedPreferences.
     *
     * @param context Contexto lógico de la aplicación.
     */
    public static void borraPreferenciasGenerales(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(
                PREFERENCIAS_GENERALES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // Putting null for a string key has the same effect as removing it, so afterwards
        // getString with a null default returns null for every key.
        editor.putString(ACTUALIZACION_SEGUNDOS_WEB, null);
        editor.putString(RECONEXION_HORAS_WEB, null);
        editor.putString(TIEMPO_MAXIMO_RESPUESTA_TAXISTA, null);
        editor.putString(NUMERO_TARIFAS_ALMACENADAS, null);
        editor.putString(NUMERO_TIPOS_TAXIS_ALMACENADOS, null);
        editor.putString(NUMERO_MAXIMO_CANCELACIONES, null);
        editor.putString(NUMERO_MINUTOS_MANTENER_RESTRICCION, null);
        editor.putString(NUMERO_MINUTOS_RESETEAR_CANCELACIONES, null);
        editor.putString(MOTIVOS_CANCELACION_CONDUCTOR, null);
        editor.putString(MOTIVOS_CANCELACION_USUARIO, null);
        editor.putString(TELEFONO_WHATSAPP, null);

        // After this apply, obtenPreferenciasGenerales returns an instance whose fields are all
        // null, which sonPreferenciasGeneralesVacias reports as empty.
        editor.apply();
    }

    /**
     * Método para obtener las preferencias generales por medio de
     * SharedPreferences.
     *
     * @param context Contexto lógico de la aplicación.
     *
     * @return Objeto que contiene las preferencias generales de la aplicación.
     */
    public static PreferenciasGenerales obtenPreferenciasGenerales(
            Context context) {
        // These empty-string starting values survive only for keys not yet read when an exception
        // stops the try block; a normal read replaces them, including with null for absent keys.
        String actualizacionSegundosWeb = "";
        String reconexionHorasWeb = "";
        String tiempoMaximoRespuestaTaxista = "";
        String numeroTarifasAlmacenadas = "";
        String numeroTiposTaxisAlmacenados = "";
        String numeroMaximoCancelaciones = "";
        String numeroMinutosMantenerRestriccion = "";
        String numeroMinutosResetearCancelaciones = "";
        String motivosCancelacionConductor = "";
        String motivosCancelacionUsuario = "";
        String telefonoWhatsApp = "";

        SharedPreferences sharedpreferences = context.getSharedPreferences(
                PREFERENCIAS_GENERALES,
                Context.MODE_PRIVATE);

        // getString throws ClassCastException if a key holds a non-string value. The catch then
        // keeps the values read up to that point and leaves the remaining ones as "", so the
        // instance is still built instead of failing.
        try {
            actualizacionSegundosWeb =
                    sharedpreferences.getString(ACTUALIZACION_SEGUNDOS_WEB, null);
            reconexionHorasWeb =
                    sharedpreferences.getString(RECONEXION_HORAS_WEB, null);
            tiempoMaximoRespuestaTaxista =
                    sharedpreferences.getString(TIEMPO_MAXIMO_RESPUESTA_TAXISTA, null);
            numeroTarifasAlmacenadas =
                    sharedpreferences.getString(NUMERO_TARIFAS_ALMACENADAS, null);
            numeroTiposTaxisAlmacenados =
                    sharedpreferences.getString(NUMERO_TIPOS_TAXIS_ALMACENADOS, null);
            numeroMaximoCancelaciones =
                    sharedpreferences.getString(NUMERO_MAXIMO_CANCELACIONES, null);
            numeroMinutosMantenerRestriccion =
                    sharedpreferences.getString(NUMERO_MINUTOS_MANTENER_RESTRICCION, null);
            numeroMinutosResetearCancelaciones =
                    sharedpreferences.getString(NUMERO_MINUTOS_RESETEAR_CANCELACIONES, null);
            motivosCancelacionConductor =
                    sharedpreferences.getString(MOTIVOS_CANCELACION_CONDUCTOR, null);
            motivosCancelacionUsuario =
                    sharedpreferences.getString(MOTIVOS_CANCELACION_USUARIO, null);
            telefonoWhatsApp =
                    sharedpreferences.getString(TELEFONO_WHATSAPP, null);
        } catch (Exception ex) {
            /* Información predeterminada. */
        }

        // Arguments follow the constructor's parameter order; the trailing comments name each
        // slot, since all eleven are Strings and a swap would not be caught by the compiler.
        return new PreferenciasGenerales(
                actualizacionSegundosWeb,   // actualizacionSegundosWeb
                reconexionHorasWeb,         // reconexionHorasWeb
                tiempoMaximoRespuestaTaxista,   // tiempoMaximoRespuestaTaxista
                numeroTarifasAlmacenadas,       // numeroTarifasAlmacenadas
                numeroTiposTaxisAlmacenados,    // numeroTiposTaxisAlmacenados
                numeroMaximoCancelaciones,      // numeroMaximoCancelaciones
                numeroMinutosMantenerRestriccion,       // numeroMinutosMantenerRestriccion
                numeroMinutosResetearCancelaciones,     // numeroMinutosResetearCancelaciones
                motivosCancelacionConductor,    // motivosCancelacionConductor
                motivosCancelacionUsuario,      // motivosCancelacionUsuario
                telefonoWhatsApp);         // telefonoWhatsApp
    }

    /**
     * Constructor de la clase PreferenciasGenerales
     *
     * @param actualizacionSegundosWeb Tiempo en segundos para actualizar la
     * información por medio del web service.
     * @param reconexionHorasWeb Tiempo en horas para reconectar con el web
     * service.
     * @param tiempoMaximoRespuestaTaxista Tiempo máximo de respuesta del
     * taxista.
     * @param numeroTarifasAlmacenadas Número de tarifas almacenadas.
     * @param numeroTiposTaxisAlmacenados Número de tipos de taxi almacenados.
     * @param numeroMaximoCancelaciones Número máximo de cancelaciones.
     * @param numeroMinutosMantenerRestriccion Número de minutos durante los
     * cuales se mantiene la restricción.
     * @param numeroMinutosResetearCancelaciones Número de minutos que debe
     * transcurrir para reiniciar el conteo de cancelaciones.
     * @param motivosCancelacionConductor Información de los motivos del
     * conductor para cancelar un viaje.
     * @param motivosCancelacionUsuario Información de los motivos del
     * usuario final para cancelar un viaje.
     * @param telefonoWhatsApp Teléfono de WhatsApp.
     */
    public PreferenciasGenerales(String actualizacionSegundosWeb,
                                 String reconexionHorasWeb,
                                 String tiempoMaximoRespuestaTaxista,
                                 String numeroTarifasAlmacenadas,
                                 String numeroTiposTaxisAlmacenados,
                                 String numeroMaximoCancelaciones,
                                 String numeroMinutosMantenerRestriccion,
                                 String numeroMinutosResetearCancelaciones,
                                 String motivosCancelacionConductor,
                                 String motivosCancelacionUsuario,
                                 String telefonoWhatsApp) {
        // Fields are filled through the setters, so any logic later added to a setter also runs
        // during construction.
        this.setActualizacionSegundosWeb(actualizacionSegundosWeb);
        this.setReconexionHorasWeb(reconexionHorasWeb);
        this.setTiempoMaximoRespuestaTaxista(tiempoMaximoRespuestaTaxista);
        this.setNumeroTarifasAlmacenadas(numeroTarifasAlmacenadas);
        this.setNumeroTiposTaxisAlmacenados(numeroTiposTaxisAlmacenados);
        this.setNumeroMaximoCancelaciones(numeroMaximoCancelaciones);
        this.setNumeroMinutosMantenerRestriccion(numeroMinutosMantenerRestriccion);
        this.setNumeroMinutosResetearCancelaciones(numeroMinutosResetearCancelaciones);
        this.setMotivosCancelacionConductor(motivosCancelacionConductor);
        this.setMotivosCancelacionUsuario(motivosCancelacionUsuario);
        this.setTelefonoWhatsApp(telefonoWhatsApp);
    }

    /**
     * Constructor de la clase PreferenciasGenerales
     */
    public PreferenciasGenerales() {
        // The all-null state matches what obtenPreferenciasGenerales returns after
        // borraPreferenciasGenerales, and sonPreferenciasGeneralesVacias builds this form to
        // compare against.
        this.setActualizacionSegundosWeb(null);
        this.setReconexionHorasWeb(null);
        this.setTiempoMaximoRespuestaTaxista(null);
        this.setNumeroTarifasAlmacenadas(null);
        this.setNumeroTiposTaxisAlmacenados(null);
        this.setNumeroMaximoCancelaciones(null);
        this.setNumeroMinutosMantenerRestriccion(null);
        this.setNumeroMinutosResetearCancelaciones(null);
        this.setMotivosCancelacionConductor(null);
        this.setMotivosCancelacionUsuario(null);
        this.setTelefonoWhatsApp(null);
    }

    /**
     * This is the only typed getter with its own fallback: when nothing is stored, 5.0 is returned
     * without calling Utilerias.
     */
    public double getActualizacionSegundosWebDouble() {
        if (this.actualizacionSegundosWeb == null) {
            return 5.0;
        }

        // For a non-null value the stored string is converted by Utilerias on each call; nothing
        // is cached.
        return Utilerias.valorDoubleDesencriptado(this.actualizacionSegundosWeb);
    }

    public String getActualizacionSegundosWeb() {
        return actualizacionSegundosWeb;
    }

    public void setActualizacionSegundosWeb(String actualizacionSegundosWeb) {
        this.actualizacionSegundosWeb = actualizacionSegundosWeb;
    }

    public double getReconexionHorasWebDouble() {
        // The field, null included, goes straight to Utilerias, so the result for a missing value
        // depends entirely on how Utilerias.valorDoubleDesencriptado treats null.
        return Utilerias.valorDoubleDesencriptado(this.reconexionHorasWeb);
    }

    public String getReconexionHorasWeb() {
        return reconexionHorasWeb;
    }

    public void setReconexionHorasWeb(String reconexionHorasWeb) {
        this.reconexionHorasWeb = reconexionHorasWeb;
    }

    public double getTiempoMaximoRespuestaTaxistaDouble() {
        // Same conversion as the other double getters, repeated on each call from the raw field.
        return Utilerias.valorDoubleDesencriptado(this.tiempoMaximoRespuestaTaxista);
    }

    public String getTiempoMaximoRespuestaTaxista() {
        return tiempoMaximoRespuestaTaxista;
    }

    public void setTiempoMaximoRespuestaTaxista(String tiempoMaximoRespuestaTaxista) {
        this.tiempoMaximoRespuestaTaxista = tiempoMaximoRespuestaTaxista;
    }

    public int getNumeroTarifasAlmacenadasInteger() {
        // The int form is produced by Utilerias from the stored string on each call; the string
        // getter below returns the unconverted text.
        return Utilerias.valorIntDesencriptado(this.numeroTarifasAlmacenadas);
    }

    public String getNumeroTarifasAlmacenadas() {
        return numeroTarifasAlmacenadas;
    }

    public void setNumeroTarifasAlmacenadas(String numeroTarifasAlmacenadas) {
        this.numeroTarifasAlmacenadas = numeroTarifasAlmacenadas;
    }

    public int getNumeroTiposTaxisAlmacenadosInteger() {
        // Same int conversion as for the stored tariffs, applied to this field's raw string.
        return Utilerias.valorIntDesencriptado(this.numeroTiposTaxisAlmacenados);
    }

    public String getNumeroTiposTaxisAlmacenados() {
        return numeroTiposTaxisAlmacenados;
    }

    public void setNumeroTiposTaxisAlmacenados(String numeroTiposTaxisAlmacenados) {
        this.numeroTiposTaxisAlmacenados = numeroTiposTaxisAlmacenados;
    }

    public String getNumeroMaximoCancelaciones() {
        return numeroMaximoCancelaciones;
    }

    public int getNumeroMaximoCancelacionesInteger() {
        // The string getter above and this int getter read the same field; only this one goes
        // through Utilerias.
        return Utilerias.valorIntDesencriptado(this.numeroMaximoCancelaciones);
    }

    public void setNumeroMaximoCancelaciones(String numeroMaximoCancelaciones) {
        this.numeroMaximoCancelaciones = numeroMaximoCancelaciones;
    }

    public String getNumeroMinutosMantenerRestriccion() {
        return numeroMinutosMantenerRestriccion;
    }

    public int getNumeroMinutosMantenerRestriccionInteger() {
        // Converted to int by Utilerias on each call, like the other counters.
        return Utilerias.valorIntDesencriptado(this.numeroMinutosMantenerRestriccion);
    }

    public void setNumeroMinutosMantenerRestriccion(String numeroMinutosMantenerRestriccion) {
        this.numeroMinutosMantenerRestriccion = numeroMinutosMantenerRestriccion;
    }

    public String getNumeroMinutosResetearCancelaciones() {
        return numeroMinutosResetearCancelaciones;
    }

    public int getNumeroMinutosResetearCancelacionesInteger() {
        // Converted to int by Utilerias on each call, like the other counters.
        return Utilerias.valorIntDesencriptado(this.numeroMinutosResetearCancelaciones);
    }

    public void setNumeroMinutosResetearCancelaciones(String numeroMinutosResetearCancelaciones) {
        this.numeroMinutosResetearCancelaciones = numeroMinutosResetearCancelaciones;
    }

    public String getMotivosCancelacionConductor() {
        return motivosCancelacionConductor;
    }

    public String[] getMotivosCancelacionConductorArreglo() {
        // Starts as a zero-length array so callers get an empty array, not null, when there are no
        // reasons.
        String [] retorno = new String[] {};

        // The stored field is first turned into plain text by Utilerias; only that result is
        // tested and split.
        String temporalString = Utilerias.valorStringDesencriptado(this.motivosCancelacionConductor);

        // split takes a regex, and '|' alone means alternation, so it is escaped. Example: "A|B|C"
        // gives {"A","B","C"}, "A||B" gives {"A","","B"}, and "A|B|" gives {"A","B"} because split
        // drops trailing empty strings.
        if ("".compareTo(temporalString) != 0) {
            retorno = temporalString.split("\\|");
        }

        return retorno;
    }

    public void setMotivosCancelacionConductor(String motivosCancelacionConductor) {
        this.motivosCancelacionConductor = motivosCancelacionConductor;
    }

    public String getMotivosCancelacionUsuario() {
        return motivosCancelacionUsuario;
    }

    public String[] getMotivosCancelacionUsuarioArreglo() {
        // Same empty-array default as the driver reasons getter, so callers can loop over the
        // result without a null check.
        String [] retorno = new String[] {};

        String temporalString = Utilerias.valorStringDesencriptado(this.motivosCancelacionUsuario);

        // Same '|' splitting as for the driver reasons; an empty string after Utilerias yields the
        // zero-length array.
        if ("".compareTo(temporalString) != 0) {
            retorno = temporalString.split("\\|");
        }

        return retorno;
    }

    public void setMotivosCancelacionUsuario(String motivosCancelacionUsuario) {
        this.motivosCancelacionUsuario = motivosCancelacionUsuario;
    }

    public String getTelefonoWhatsAppDesencriptado() {
        // Returns the text produced by Utilerias from the stored field, while getTelefonoWhatsApp
        // returns the field as stored.
        return Utilerias.valorStringDesencriptado(telefonoWhatsApp);
    }

    public String getTelefonoWhatsApp() {
        return telefonoWhatsApp;
    }

    public void setTelefonoWhatsApp(String telefonoWhatsApp) {
        this.telefonoWhatsApp = telefonoWhatsApp;
    }

    /**
     * Método para indicar si el objeto que contiene los datos de las
     * preferencias generales se encuentra vacío o no.
     *
     * @param preferencias Objeto a analizar si contiene o no valores que
     * indiquen datos de las preferencias generales de la aplicación.
     */
    public static boolean sonPreferenciasGeneralesVacias(
            PreferenciasGenerales preferencias) {
        // A null object counts as empty, so callers can pass the result of a lookup directly.
        if (preferencias == null) {
            return true;
        }

        // actualizacionSegundosWeb acts as the marker for loaded data: a null value here means
        // empty regardless of the other ten fields.
        if (preferencias.getActualizacionSegundosWeb() == null) {
            return true;
        }

        // An all-null instance is built as the reference for "empty".
        PreferenciasGenerales generalesVacias = new PreferenciasGenerales();

        // At this point actualizacionSegundosWeb is non-null while the reference's is null, so
        // equals fails on the first field compared and this returns false.
        return generalesVacias.equals(preferencias);
    }

    @Override
    public boolean equals(Object o) {
        // Compares all eleven fields in declaration order; two nulls count as equal and a null
        // never equals a non-null value.
        if (this == o) return true;
        // instanceof also rejects null, so equals(null) returns false without a separate check.
        if (!(o instanceof PreferenciasGenerales)) return false;

        PreferenciasGenerales that = (PreferenciasGenerales) o;

        if (actualizacionSegundosWeb != null ? !actualizacionSegundosWeb.equals(that.actualizacionSegundosWeb) : that.actualizacionSegundosWeb != null)
            return false;
        if (reconexionHorasWeb != null ? !reconexionHorasWeb.equals(that.reconexionHorasWeb) : that.reconexionHorasWeb != null)
            return false;
        if (tiempoMaximoRespuestaTaxista != null ? !tiempoMaximoRespuestaTaxista.equals(that.tiempoMaximoRespuestaTaxista) : that.tiempoMaximoRespuestaTaxista != null)
            return false;
        if (numeroTarifasAlmacenadas != null ? !numeroTarifasAlmacenadas.equals(that.numeroTarifasAlmacenadas) : that.numeroTarifasAlmacenadas != null)
            return false;
        if (numeroTiposTaxisAlmacenados != null ? !numeroTiposTaxisAlmacenados.equals(that.numeroTiposTaxisAlmacenados) : that.numeroTiposTaxisAlmacenados != null)
            return false;
        if (numeroMaximoCancelaciones != null ? !numeroMaximoCancelaciones.equals(that.numeroMaximoCancelaciones) : that.numeroMaximoCancelaciones != null)
            return false;
        if (numeroMinutosMantenerRestriccion != null ? !numeroMinutosMantenerRestriccion.equals(that.numeroMinutosMantenerRestriccion) : that.numeroMinutosMantenerRestriccion != null)
            return false;
        if (numeroMinutosResetearCancelaciones != null ? !numeroMinutosResetearCancelaciones.equals(that.numeroMinutosResetearCancelaciones) : that.numeroMinutosResetearCancelaciones != null)
            return false;
        if (motivosCancelacionConductor != null ? !motivosCancelacionConductor.equals(that.motivosCancelacionConductor) : that.motivosCancelacionConductor != null)
            return false;
        if (motivosCancelacionUsuario != null ? !motivosCancelacionUsuario.equals(that.motivosCancelacionUsuario) : that.motivosCancelacionUsuario != null)
            return false;
        // The last field's result is returned directly instead of through another if.
        return telefonoWhatsApp != null ? telefonoWhatsApp.equals(that.telefonoWhatsApp) : that.telefonoWhatsApp == null;

    }

    @Override
    public int hashCode() {
        // Uses the same eleven fields as equals, so equal objects get equal hashes. Each step
        // multiplies by 31 and adds the next field's hash, with null counting as 0; an all-null
        // instance hashes to 0.
        int result = actualizacionSegundosWeb != null ? actualizacionSegundosWeb.hashCode() : 0;
        result = 31 * result + (reconexionHorasWeb != null ? reconexionHorasWeb.hashCode() : 0);
        result = 31 * result + (tiempoMaximoRespuestaTaxista != null ? tiempoMaximoRespuestaTaxista.hashCode() : 0);
        result = 31 * result + (numeroTarifasAlmacenadas != null ? numeroTarifasAlmacenadas.hashCode() : 0);
        result = 31 * result + (numeroTiposTaxisAlmacenados != null ? numeroTiposTaxisAlmacenados.hashCode() : 0);
        result = 31 * result + (numeroMaximoCancelaciones != null ? numeroMaximoCancelaciones.hashCode() : 0);
        result = 31 * result + (numeroMinutosMantenerRestriccion != null ? numeroMinutosMantenerRestriccion.hashCode() : 0);
        result = 31 * result + (numeroMinutosResetearCancelaciones != null ? numeroMinutosResetearCancelaciones.hashCode() : 0);
        result = 31 * result + (motivosCancelacionConductor != null ? motivosCancelacionConductor.hashCode() : 0);
        result = 31 * result + (motivosCancelacionUsuario != null ? motivosCancelacionUsuario.hashCode() : 0);
        result = 31 * result + (telefonoWhatsApp != null ? telefonoWhatsApp.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the raw stored strings, not the values produced by Utilerias, and shows null
        // fields as 'null' inside the quotes.
        return "PreferenciasGenerales{" +
                "actualizacionSegundosWeb='" + actualizacionSegundosWeb + '\'' +
                ", reconexionHorasWeb='" + reconexionHorasWeb + '\'' +
                ", tiempoMaximoRespuestaTaxista='" + tiempoMaximoRespuestaTaxista + '\'' +
                ", numeroTarifasAlmacenadas='" + numeroTarifasAlmacenadas + '\'' +
                ", numeroTiposTaxisAlmacenados='" + numeroTiposTaxisAlmacenados + '\'' +
                ", numeroMaximoCancelaciones='" + numeroMaximoCancelaciones + '\'' +
                ", numeroMinutosMantenerRestriccion='" + numeroMinutosMantenerRestriccion + '\'' +
                ", numeroMinutosResetearCancelaciones='" + numeroMinutosResetearCancelaciones + '\'' +
                ", motivosCancelacionConductor='" + motivosCancelacionConductor + '\'' +
                ", motivosCancelacionUsuario='" + motivosCancelacionUsuario + '\'' +
                ", telefonoWhatsApp='" + telefonoWhatsApp + '\'' +
                '}';
    }
}
