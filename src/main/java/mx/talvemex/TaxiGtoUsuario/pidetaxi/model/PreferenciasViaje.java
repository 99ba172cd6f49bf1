/*
 * Holds one stored fare configuration as twenty-two strings in the form DBHelper persists, and
 * turns it into a typed Tarifa when a fare is needed. Each field has a plain getter that returns
 * the stored string and a second getter that passes it through a Utilerias helper to get a String,
 * int or double. The static methods route persistence through the DBHelper singleton:
 * guardaPreferenciasViaje writes one numbered slot and borraPreferenciasViaje delegates deletion.
 * obtenTarifa reads slots 0 up to the stored count, converts each with obtenTarifaDePreferencia,
 * and lets ListaTarifas pick one. equals and hashCode cover all twenty-two stored strings.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

/**
 * Instances are plain mutable holders with no validation: any field may be null, and each setter
 * stores whatever string it receives.
 */
public class PreferenciasViaje {

    /**
     * Every value is kept as the string that is persisted, and the matching typed getter below
     * converts it on each call. Nothing parsed is cached, so a setter change is seen by the next
     * typed read.
     */
    private String nombreTarifa;
    private String tipoTaxi;
    private String activarAnexoParaCalibracion;
    private String horaInicio;
    private String horaTermino;
    private String fechaHoraAplicacion;
    private String enEspera;
    private String banderazo;
    private String kmIncluidos;
    private String segundosIncluidos;
    private String actualizacionKM;
    private String actualizacionSegundos;
    private String tarifa;
    private String limiteDistanciaCorta;
    private String tarifaMedia;
    private String limiteDistanciaMedia;
    private String tarifaLarga;

    /**
     * Like the fare amounts around it, this percentage is converted with the double helper; every
     * value from banderazo through tarifaFueraGeocerca becomes a double in the Tarifa.
     */
    private String porcentajeMaximoTarifaPorTiempo;

    /**
     * The fare and the two coordinates here are converted with the double helper, while
     * radioMetrosAscenso goes through the int helper.
     */
    private String tarifaFueraGeocerca;
    private String latitudAscenso;
    private String longitudAscenso;
    private String radioMetrosAscenso;

    /**
     * Key names for fare settings; none of them is referenced inside this class.
     */
    public static final String PREFERENCIAS_VIAJE = "VIAJE";

    public static final String TARIFA = "TARIFA";
    public static final String HORA_INICIO = "HORA_INICIO";
    public static final String HORA_TERMINO = "HORA_TERMINO";
    public static final String FECHA_HORA_APLICACION = "FECHA_HORA_APLICACION";
    public static final String EN_ESPERA = "EN_ESPERA";
    public static final String BANDERAZO = "BANDERAZO";
    public static final String KM_INCLUIDOS = "KM_INCLUIDOS";
    public static final String SEGUNDOS_INCLUIDOS = "SEGUNDOS_INCLUIDOS";
    public static final String ACTUALIZACION_KM = "ACTUALIZACION_KM";
    public static final String ACTUALIZACION_SEGUNDOS = "ACTUALIZACION_SEGUNDOS";

    public static final String LIMITE_DISTANCIA_CORTA = "LIMITE_DISTANCIA_CORTA";
    public static final String TARIFA_MEDIA = "TARIFA_MEDIA";
    public static final String LIMITE_DISTANCIA_MEDIA = "LIMITE_DISTANCIA_MEDIA";
    public static final String TARIFA_LARGA = "TARIFA_LARGA";

    public static final String PORCENTAJE_MAXIMO_TARIFA_POR_TIEMPO = "PORCENTAJE_MAXIMO_TARIFA_POR_TIEMPO";

    public static final String TARIFA_FUERA_GEOCERCA = "TARIFA_FUERA_GEOCERCA";
    public static final String LATITUD_ASCENSO = "LATITUD_ASCENSO";
    public static final String LONGITUD_ASCENSO = "LONGITUD_ASCENSO";
    public static final String RADIO_METROS_ASCENSO = "RADIO_METROS_ASCENSO";

    public static final String NOMBRE_TARIFA = "NOMBRE_TARIFA";
    public static final String TIPO_TAXI = "TIPO_TAXI";
    public static final String ACTIVAR_ANEXO_PARA_CALIBRACION = "ACTIVAR_ANEXO_PARA_CALIBRACION";

    public static final String NUMERO_PREFERENCIA = "NUMERO_PREFERENCIA";

    /**
     * Sets every field to null, which is the same state the Java field defaults already give. An
     * instance built this way equals any other whose twenty-two strings are all null, and its
     * hashCode is 0.
     */
    public PreferenciasViaje()
    {
        setNombreTarifa(null);
        setTipoTaxi(null);
        setActivarAnexoParaCalibracion(null);
        setHoraInicio(null);
        setHoraTermino(null);
        setEnEspera(null);
        setBanderazo(null);
        setKmIncluidos(null);
        setSegundosIncluidos(null);
        setActualizacionKM(null);
        setActualizacionSegundos(null);
        setTarifa(null);
        setLimiteDistanciaCorta(null);
        setTarifaMedia(null);
        setLimiteDistanciaMedia(null);
        setTarifaLarga(null);
        setPorcentajeMaximoTarifaPorTiempo(null);
        setTarifaFueraGeocerca(null);
        setLatitudAscenso(null);
        setLongitudAscenso(null);
        setRadioMetrosAscenso(null);
        setFechaHoraAplicacion(null);
    }

    /**
     * SharedPreferences.Editor has no double setter, so the value is stored as its 64-bit IEEE 754
     * bit pattern in a long. For example, 1.5 round-trips through getDouble as exactly 1.5, with
     * none of the rounding a float would add. The same editor is returned so further puts can be
     * chained before apply or commit.
     */
    public static SharedPreferences.Editor putDouble(final SharedPreferences.Editor edit, final String key, final double value) {
        return edit.putLong(key, Double.doubleToRawLongBits(value));
    }

    /**
     * Reads a value written by putDouble under the same key. The contains check is needed because
     * getLong's fallback of 0 would decode to 0.0 and hide the caller's defaultValue.
     */
    public static double getDouble(final SharedPreferences prefs, final String key, final double defaultValue) {
        if ( !prefs.contains(key) )
            return defaultValue;
        else
            return Double.longBitsToDouble( prefs.getLong(key, 0) );
    }

    /**
     * Persists one configuration under the given slot number through the DBHelper singleton. A
     * null configuration is ignored without touching storage. obtenTarifa only reads slots from 0
     * to the stored count minus one, so a fare saved under another number is not picked up there.
     */
    public static void guardaPreferenciasViaje(Context context, PreferenciasViaje preferenciasViaje, int numeroPreferencia)
    {
        if (preferenciasViaje == null)
        {
            return;
        }

        // getInstance may give null, so each static method checks it before use; here a null
        // helper means the save is silently dropped.
        DBHelper dbAdapter = DBHelper.getInstance(context);
        if ( dbAdapter != null ) {

            dbAdapter.guardaPreferenciasViaje(preferenciasViaje, numeroPreferencia);
        }
    }

    /**
     * Delegates removal of the stored configurations to DBHelper and does nothing when no helper
     * instance is available.
     */
    public static void borraPreferenciasViaje(Context context)
    {
        DBHelper dbAdapter = DBHelper.getInstance(context);
        if ( dbAdapter != null ) {

            dbAdapter.borraPreferenciasViaje();
        }
    }

    /**
     * Looks up one slot by number. It returns null when DBHelper.getInstance gives null, and
     * otherwise whatever the helper returns for that number.
     */
    private static PreferenciasViaje obtenPreferenciasViaje(Context context, int numeroPreferencia)
    {
        PreferenciasViaje preferenciasViaje = null;
        DBHelper dbAdapter = DBHelper.getInstance(context);
        if ( dbAdapter != null ) {

            preferenciasViaje = dbAdapter.obtenPreferenciasViajeDeNumeroPreferencia(numeroPreferencia);
        }
        return preferenciasViaje;
    }

    /**
     * Chooses the fare for a ride from the given time, position, taxi type and waiting state, and
     * returns null at once if DBHelper is unavailable. Otherwise it loads every slot from 0 to the
     * stored count minus one, in that order, and converts each to a Tarifa. It then hands the
     * whole list and the ride data to ListaTarifas, whose obtenTarifaOptima gives the result. For
     * example, with three stored fares the loop reads slots 0, 1 and 2 and builds a list of three.
     */
    public static Tarifa obtenTarifa(Context context, String fechaActual, double latitud, double longitud, String tipoTaxi, boolean enEspera)
    {
        DBHelper dbAdapter = DBHelper.getInstance(context);
        if ( dbAdapter == null ) {

            return null;
        }

        Tarifa tarifa = null;
        List<Tarifa> listaTarifas = new ArrayList<Tarifa>();

        // The count is read once before the loop, so the loop bound does not change while slots
        // are being read.
        int cadenasGuardadas = dbAdapter.getNumeroTarifasAlmacenadas();

        for (int i = 0; i < cadenasGuardadas; i++)
        {
            // Each slot needs a separate DBHelper lookup, so n stored fares cost n reads plus the
            // count query.
            PreferenciasViaje preferenciasViaje = obtenPreferenciasViaje(context, i);
            Tarifa tarifaPreferencia = obtenTarifaDePreferencia(preferenciasViaje);
            listaTarifas.add(tarifaPreferencia);
        }

        // The list is passed in slot order, and selection by fechaActual, position, tipoTaxi and
        // enEspera is left to ListaTarifas.
        ListaTarifas listaTarifasOrdenada = new ListaTarifas(listaTarifas, fechaActual, latitud, longitud, tipoTaxi, enEspera);
        tarifa = listaTarifasOrdenada.obtenTarifaOptima();

        return tarifa;
    }

    /**
     * Takes all twenty-two values as strings in the stored form. The parameter order differs from
     * the field declaration order: here fechaHoraAplicacion comes last. Because every parameter is
     * a String, swapping two arguments still compiles, so callers must match this order exactly.
     */
    public PreferenciasViaje(String nombreTarifa, String tipoTaxi, String activarAnexoParaCalibracion, String horaInicio, String horaTermino, String enEspera,
                             String banderazo, String kmIncluidos, String segundosIncluidos, String actualizacionKM,
                             String actualizacionSegundos, String tarifa, String limiteDistanciaCorta, String tarifaMedia,
                             String limiteDistanciaMedia, String tarifaLarga, String porcentajeMaximoTarifaPorTiempo,
                             String tarifaFueraGeocerca, String latitudAscenso, String longitudAscenso, String radioMetrosAscenso, String fechaHoraAplicacion)
    {
        setNombreTarifa(nombreTarifa);
        setTipoTaxi(tipoTaxi);
        setActivarAnexoParaCalibracion(activarAnexoParaCalibracion);
        setHoraInicio(horaInicio);
        setHoraTermino(horaTermino);
        setEnEspera(enEspera);
        setBanderazo(banderazo);
        setKmIncluidos(kmIncluidos);
        setSegundosIncluidos(segundosIncluidos);
        setActualizacionKM(actualizacionKM);
        setActualizacionSegundos(actualizacionSegundos);
        setTarifa(tarifa);
        setLimiteDistanciaCorta(limiteDistanciaCorta);
        setTarifaMedia(tarifaMedia);
        setLimiteDistanciaMedia(limiteDistanciaMedia);
        setTarifaLarga(tarifaLarga);
        setPorcentajeMaximoTarifaPorTiempo(porcentajeMaximoTarifaPorTiempo);
        setTarifaFueraGeocerca(tarifaFueraGeocerca);
        setLatitudAscenso(latitudAscenso);
        setLongitudAscenso(longitudAscenso);
        setRadioMetrosAscenso(radioMetrosAscenso);
        setFechaHoraAplicacion(fechaHoraAplicacion);
    }

    /**
     * Each ...Desencriptada, ...Integer and ...Double getter converts the stored string on every
     * call through the matching Utilerias helper, and the plain getter returns it unchanged.
     * equals, hashCode and toString use the plain form, and obtenTarifaDePreferencia uses the
     * converted form.
     */
    public String getNombreTarifaDesencriptada()
    {
        return Utilerias.valorStringDesencriptado(nombreTarifa);
    }

    public String getNombreTarifa() {
        return nombreTarifa;
    }

    public void setNombreTarifa(String nombreTarifa) {
        this.nombreTarifa = nombreTarifa;
    }

    /**
     * Tarifa receives tipoTaxi in this converted form; obtenTarifa's own tipoTaxi parameter goes
     * separately to ListaTarifas.
     */
    public String getTipoTaxiDesencriptado()
    {
        return Utilerias.valorStringDesencriptado(tipoTaxi);
    }

    public String getTipoTaxi() {
        return tipoTaxi;
    }

    public void setTipoTaxi(String tipoTaxi) {
        this.tipoTaxi = tipoTaxi;
    }

    /**
     * Converted with the int helper, as getEnEsperaInteger and getRadioMetrosAscensoInteger are;
     * the other converted getters yield a String or a double.
     */
    public int getActivarAnexoParaCalibracionInteger()
    {
        return Utilerias.valorIntDesencriptado(activarAnexoParaCalibracion);
    }

    public String getActivarAnexoParaCalibracion() {
        return activarAnexoParaCalibracion;
    }

    public void setActivarAnexoParaCalibracion(String activarAnexoParaCalibracion) {
        this.activarAnexoParaCalibracion = activarAnexoParaCalibracion;
    }

    public String getHoraInicioDesencriptada()
    {
        return Utilerias.valorStringDesencriptado(horaInicio);
    }

    public String getHoraInicio() {
        return horaInicio;
    }

    public void setHoraInicio(String horaInicio) {
        this.horaInicio = horaInicio;
    }

    public String getHoraTerminoDesencriptada()
    {
        return Utilerias.valorStringDesencriptado(horaTermino);
    }

    public String getHoraTermino() {
        return horaTermino;
    }

    public void setHoraTermino(String horaTermino) {
        this.horaTermino = horaTermino;
    }

    /**
     * fechaHoraAplicacion stays a string after conversion and is passed as the last Tarifa
     * argument.
     */
    public String getFechaHoraAplicacionDesencriptada()
    {
        return Utilerias.valorStringDesencriptado(fechaHoraAplicacion);
    }

    public String getFechaHoraAplicacion() {
        return fechaHoraAplicacion;
    }

    public void setFechaHoraAplicacion(String fechaHoraAplicacion) {
        this.fechaHoraAplicacion = fechaHoraAplicacion;
    }

    /**
     * enEspera is exposed as an int rather than a boolean, and Tarifa receives it as that int.
     */
    public int getEnEsperaInteger()
    {
        return Utilerias.valorIntDesencriptado(enEspera);
    }

    public String getEnEspera() {
        return enEspera;
    }

    public void setEnEspera(String enEspera) {
        this.enEspera = enEspera;
    }

    public double getBanderazoDouble()
    {
        return Utilerias.valorDoubleDesencriptado(banderazo);
    }

    public String getBanderazo() {
        return banderazo;
    }

    public void setBanderazo(String banderazo) {
        this.banderazo = banderazo;
    }

    public double getKmIncluidosDouble()
    {
        return Utilerias.valorDoubleDesencriptado(kmIncluidos);
    }

    public String getKmIncluidos() {
        return kmIncluidos;
    }

    public void setKmIncluidos(String kmIncluidos) {
        this.kmIncluidos = kmIncluidos;
    }

    public double getSegundosIncluidosDouble()
    {
        return Utilerias.valorDoubleDesencriptado(segundosIncluidos);
    }

    public String getSegundosIncluidos() {
        return segundosIncluidos;
    }

    public void setSegundosIncluidos(String segundosIncluidos) {
        this.segundosIncluidos = segundosIncluidos;
    }

    public double getActualizacionKMDouble()
    {
        return Utilerias.valorDoubleDesencriptado(actualizacionKM);
    }

    public String getActualizacionKM() {
        return actualizacionKM;
    }

    public void setActualizacionKM(String actualizacionKM) {
        this.actualizacionKM = actualizacionKM;
    }

    public double getActualizacionSegundosDouble()
    {
        return Utilerias.valorDoubleDesencriptado(actualizacionSegundos);
    }

    public String getActualizacionSegundos() {
        return actualizacionSegundos;
    }

    public void setActualizacionSegundos(String actualizacionSegundos) {
        this.actualizacionSegundos = actualizacionSegundos;
    }

    public double getTarifaDouble()
    {
        return Utilerias.valorDoubleDesencriptado(tarifa);
    }

    public String getTarifa() {
        return tarifa;
    }

    public void setTarifa(String tarifa) {
        this.tarifa = tarifa;
    }

    public double getLimiteDistanciaCortaDouble()
    {
        return Utilerias.valorDoubleDesencriptado(limiteDistanciaCorta);
    }

    public String getLimiteDistanciaCorta() {
        return limiteDistanciaCorta;
    }

    public void setLimiteDistanciaCorta(String limiteDistanciaCorta) {
        this.limiteDistanciaCorta = limiteDistanciaCorta;
    }

    public double getTarifaMediaDouble()
    {
        return Utilerias.valorDoubleDesencriptado(tarifaMedia);
    }

    public String getTarifaMedia() {
        return tarifaMedia;
    }

    public void setTarifaMedia(String tarifaMedia) {
        this.tarifaMedia = tarifaMedia;
    }

    public double getLimiteDistanciaMediaDouble()
    {
        return Utilerias.valorDoubleDesencriptado(limiteDistanciaMedia);
    }

    public String getLimiteDistanciaMedia() {
        return limiteDistanciaMedia;
    }

    public void setLimiteDistanciaMedia(String limiteDistanciaMedia) {
        this.limiteDistanciaMedia = limiteDistanciaMedia;
    }

    public double getTarifaLargaDouble()
    {
        return Utilerias.valorDoubleDesencriptado(tarifaLarga);
    }

    public String getTarifaLarga() {
        return tarifaLarga;
    }

    public void setTarifaLarga(String tarifaLarga) {
        this.tarifaLarga = tarifaLarga;
    }

    public double getPorcentajeMaximoTarifaPorTiempoDouble()
    {
        return Utilerias.valorDoubleDesencriptado(porcentajeMaximoTarifaPorTiempo);
    }

    public String getPorcentajeMaximoTarifaPorTiempo() {
        return porcentajeMaximoTarifaPorTiempo;
    }

    public void setPorcentajeMaximoTarifaPorTiempo(String porcentajeMaximoTarifaPorTiempo) {
        this.porcentajeMaximoTarifaPorTiempo = porcentajeMaximoTarifaPorTiempo;
    }

    public double getTarifaFueraGeocercaDouble()
    {
        return Utilerias.valorDoubleDesencriptado(tarifaFueraGeocerca);
    }

    public String getTarifaFueraGeocerca() {
        return tarifaFueraGeocerca;
    }

    public void setTarifaFueraGeocerca(String tarifaFueraGeocerca) {
        this.tarifaFueraGeocerca = tarifaFueraGeocerca;
    }

    public double getLatitudAscensoDouble()
    {
        return Utilerias.valorDoubleDesencriptado(latitudAscenso);
    }

    public String getLatitudAscenso() {
        return latitudAscenso;
    }

    public void setLatitudAscenso(String latitudAscenso) {
        this.latitudAscenso = latitudAscenso;
    }

    public double getLongitudAscensoDouble()
    {
        return Utilerias.valorDoubleDesencriptado(longitudAscenso);
    }

    public String getLongitudAscenso() {
        return longitudAscenso;
    }

    public void setLongitudAscenso(String longitudAscenso) {
        this.longitudAscenso = longitudAscenso;
    }

    /**
     * The radius goes through the int helper, unlike the two coordinates beside it, which are
     * doubles.
     */
    public int getRadioMetrosAscensoInteger()
    {
        return Utilerias.valorIntDesencriptado(radioMetrosAscenso);
    }

    public String getRadioMetrosAscenso() {
        return radioMetrosAscenso;
    }

    public void setRadioMetrosAscenso(String radioMetrosAscenso) {
        this.radioMetrosAscenso = radioMetrosAscenso;
    }

    private static boolean sonPreferenciasViajeVacias(PreferenciasViaje preferenciasViaje)
    {
        boolean banderazoVacio = false;

        if (preferenciasViaje == null) {
            return true;
        }

        if (preferenciasViaje.getBanderazo() == null) {
            return true;
        }

        PreferenciasViaje preferenciasPredeterminadas = new PreferenciasViaje();

        if (preferenciasPredeterminadas.equals(preferenciasViaje))
        {
            return true;
        }

        return banderazoVacio;
    }

    /**
     * Builds a Tarifa by calling each converted getter once and passing the results in the Tarifa
     * constructor's parameter order. That order is: name and taxi type as strings, the calibration
     * flag as an int, start and end hours as strings, and the waiting flag as an int. Then come
     * twelve amounts and limits as doubles, the two coordinates as doubles, the radius as an int,
     * and fechaHoraAplicacion as a string last. preferencias must not be null, because its getters
     * are called directly.
     */
    public static Tarifa obtenTarifaDePreferencia(PreferenciasViaje preferencias)
    {
        String nombreTarifaD = preferencias.getNombreTarifaDesencriptada();
        String tipoTaxiD = preferencias.getTipoTaxiDesencriptado();
        int activarAnexoParaCalibracionI = preferencias.getActivarAnexoParaCalibracionInteger();
        String horaInicioD = preferencias.getHoraInicioDesencriptada();
        String horaTerminoD = preferencias.getHoraTerminoDesencriptada();
        int enEsperaI = preferencias.getEnEsperaInteger();

        double banderazoD = preferencias.getBanderazoDouble();
        double kmIncluidosD = preferencias.getKmIncluidosDouble();
        double segundosIncluidosD = preferencias.getSegundosIncluidosDouble();
        double actualizacionKMD = preferencias.getActualizacionKMDouble();
        double actualizacionSegundosD = preferencias.getActualizacionSegundosDouble();
        double tarifaD = preferencias.getTarifaDouble();
        double limiteDistanciaCortaD = preferencias.getLimiteDistanciaCortaDouble();
        double tarifaMediaD = preferencias.getTarifaMediaDouble();
        double limiteDistanciaMediaD = preferencias.getLimiteDistanciaMediaDouble();
        double tarifaLargaD = preferencias.getTarifaLargaDouble();
        double porcentajeMaximoTarifaPorTiempoD = preferencias.getPorcentajeMaximoTarifaPorTiempoDouble();
        double tarifaFueraGeocercaD = preferencias.getTarifaFueraGeocercaDouble();

        double latitudAscensoD = preferencias.getLatitudAscensoDouble();
        double longitudAscensoD = preferencias.getLongitudAscensoDouble();
        int radioMetrosAscensoI = preferencias.getRadioMetrosAscensoInteger();

        String fechaHoraAplicacionD = preferencias.getFechaHoraAplicacionDesencriptada();

        // Argument order here must follow the Tarifa constructor. Many neighbouring arguments
        // share a type, for instance tarifaD and limiteDistanciaCortaD are both doubles, so a swap
        // would compile and silently change fares.
        Tarifa tarifa = new Tarifa(nombreTarifaD, tipoTaxiD, activarAnexoParaCalibracionI, horaInicioD, horaTerminoD, enEsperaI, banderazoD, kmIncluidosD, segundosIncluidosD, actualizacionKMD, actualizacionSegundosD, tarifaD, limiteDistanciaCortaD,
                tarifaMediaD, limiteDistanciaMediaD, tarifaLargaD, porcentajeMaximoTarifaPorTiempoD, tarifaFueraGeocercaD, latitudAscensoD, longitudAscensoD, radioMetrosAscensoI, fechaHoraAplicacionD);
        return tarifa;
    }

    /**
     * Compares the twenty-two stored strings one by one and treats two nulls as equal. It looks at
     * the raw stored form, not the converted values. It requires the exact same class, so a
     * subclass instance never equals a PreferenciasViaje.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PreferenciasViaje that = (PreferenciasViaje) o;

        // Each check works the same way: if this field is non-null it must equal the other's, and
        // if it is null the other's must be null too. The first mismatch returns false.
        if (nombreTarifa != null ? !nombreTarifa.equals(that.nombreTarifa) : that.nombreTarifa != null)
        {
            return false;
        }
        if (tipoTaxi != null ? !tipoTaxi.equals(that.tipoTaxi) : that.tipoTaxi != null)
        {
            return false;
        }
        if (activarAnexoParaCalibracion != null ? !activarAnexoParaCalibracion.equals(that.activarAnexoParaCalibracion) : that.activarAnexoParaCalibracion != null)
        {
            return false;
        }
        if (horaInicio != null ? !horaInicio.equals(that.horaInicio) : that.horaInicio != null)
        {
            return false;
        }
        if (horaTermino != null ? !horaTermino.equals(that.horaTermino) : that.horaTermino != null)
        {
            return false;
        }
        if (enEspera != null ? !enEspera.equals(that.enEspera) : that.enEspera != null)
        {
            return false;
        }
        if (banderazo != null ? !banderazo.equals(that.banderazo) : that.banderazo != null)
        {
            return false;
        }
        if (kmIncluidos != null ? !kmIncluidos.equals(that.kmIncluidos) : that.kmIncluidos != null)
        {
            return false;
        }
        if (segundosIncluidos != null ? !segundosIncluidos.equals(that.segundosIncluidos) : that.segundosIncluidos != null)
        {
            return false;
        }
        if (actualizacionKM != null ? !actualizacionKM.equals(that.actualizacionKM) : that.actualizacionKM != null)
        {
            return false;
        }
        if (actualizacionSegundos != null ? !actualizacionSegundos.equals(that.actualizacionSegundos) : that.actualizacionSegundos != null)
        {
            return false;
        }
        if (tarifa != null ? !tarifa.equals(that.tarifa) : that.tarifa != null)
        {
            return false;
        }
        if (limiteDistanciaCorta != null ? !limiteDistanciaCorta.equals(that.limiteDistanciaCorta) : that.limiteDistanciaCorta != null)
        {
            return false;
        }
        if (tarifaMedia != null ? !tarifaMedia.equals(that.tarifaMedia) : that.tarifaMedia != null)
        {
            return false;
        }
        if (limiteDistanciaMedia != null ? !limiteDistanciaMedia.equals(that.limiteDistanciaMedia) : that.limiteDistanciaMedia != null)
        {
            return false;
        }
        if (tarifaLarga != null ? !tarifaLarga.equals(that.tarifaLarga) : that.tarifaLarga != null)
        {
            return false;
        }
        if (porcentajeMaximoTarifaPorTiempo != null ? !porcentajeMaximoTarifaPorTiempo.equals(that.porcentajeMaximoTarifaPorTiempo) : that.porcentajeMaximoTarifaPorTiempo != null)
        {
            return false;
        }
        if (tarifaFueraGeocerca != null ? !tarifaFueraGeocerca.equals(that.tarifaFueraGeocerca) : that.tarifaFueraGeocerca != null)
        {
            return false;
        }
        if (latitudAscenso != null ? !latitudAscenso.equals(that.latitudAscenso) : that.latitudAscenso != null)
        {
            return false;
        }
        if (longitudAscenso != null ? !longitudAscenso.equals(that.longitudAscenso) : that.longitudAscenso != null)
        {
            return false;
        }
        if (radioMetrosAscenso != null ? !radioMetrosAscenso.equals(that.radioMetrosAscenso) : that.radioMetrosAscenso != null)
        {
            return false;
        }
        // The last field folds the same test into the return value, which is true only when
        // fechaHoraAplicacion also matches.
        return !(fechaHoraAplicacion != null ? !fechaHoraAplicacion.equals(that.fechaHoraAplicacion) : that.fechaHoraAplicacion != null);
    }

    /**
     * Combines the same twenty-two fields as equals, so both methods must be changed together when
     * a field is added. Each step multiplies by 31 and adds the field's hash, with null counting
     * as 0 and int overflow wrapping. An all-null instance hashes to 0; one where only
     * nombreTarifa is "A" hashes to 65 times 31 to the 21st power, wrapped to an int.
     */
    @Override
    public int hashCode() {
        int result = nombreTarifa != null ? nombreTarifa.hashCode() : 0;
        result = 31 * result + (tipoTaxi != null ? tipoTaxi.hashCode() : 0);
        result = 31 * result + (activarAnexoParaCalibracion != null ? activarAnexoParaCalibracion.hashCode() : 0);
        result = 31 * result + (horaInicio != null ? horaInicio.hashCode() : 0);
        result = 31 * result + (horaTermino != null ? horaTermino.hashCode() : 0);
        result = 31 * result + (enEspera != null ? enEspera.hashCode() : 0);
        result = 31 * result + (banderazo != null ? banderazo.hashCode() : 0);
        result = 31 * result + (kmIncluidos != null ? kmIncluidos.hashCode() : 0);
        result = 31 * result + (segundosIncluidos != null ? segundosIncluidos.hashCode() : 0);
        result = 31 * result + (actualizacionKM != null ? actualizacionKM.hashCode() : 0);
        result = 31 * result + (actualizacionSegundos != null ? actualizacionSegundos.hashCode() : 0);
        result = 31 * result + (tarifa != null ? tarifa.hashCode() : 0);
        result = 31 * result + (limiteDistanciaCorta != null ? limiteDistanciaCorta.hashCode() : 0);
        result = 31 * result + (tarifaMedia != null ? tarifaMedia.hashCode() : 0);
        result = 31 * result + (limiteDistanciaMedia != null ? limiteDistanciaMedia.hashCode() : 0);
        result = 31 * result + (tarifaLarga != null ? tarifaLarga.hashCode() : 0);
        result = 31 * result + (porcentajeMaximoTarifaPorTiempo != null ? porcentajeMaximoTarifaPorTiempo.hashCode() : 0);
        result = 31 * result + (tarifaFueraGeocerca != null ? tarifaFueraGeocerca.hashCode() : 0);
        result = 31 * result + (latitudAscenso != null ? latitudAscenso.hashCode() : 0);
        result = 31 * result + (longitudAscenso != null ? longitudAscenso.hashCode() : 0);
        result = 31 * result + (radioMetrosAscenso != null ? radioMetrosAscenso.hashCode() : 0);
        result = 31 * result + (fechaHoraAplicacion != null ? fechaHoraAplicacion.hashCode() : 0);

        return result;
    }

    /**
     * Prints the stored strings as they are, with null shown as the word null; no converted value
     * appears.
     */
    @Override
    public String toString() {
        return "PreferenciasViaje{" +
                "nombreTarifa='" + nombreTarifa + '\'' +
                ", tipoTaxi='" + tipoTaxi + '\'' +
                ", activarAnexoParaCalibracion='" + activarAnexoParaCalibracion + '\'' +
                ", horaInicio='" + horaInicio + '\'' +
                ", horaTermino='" + horaTermino + '\'' +
                ", enEspera='" + enEspera + '\'' +
                ", banderazo='" + banderazo + '\'' +
                ", kmIncluidos='" + kmIncluidos + '\'' +
                ", segundosIncluidos='" + segundosIncluidos + '\'' +
                ", actualizacionKM='" + actualizacionKM + '\'' +
                ", actualizacionSegundos='" + actualizacionSegundos + '\'' +
                ", tarifa='" + tarifa + '\'' +
                ", limiteDistanciaCorta='" + limiteDistanciaCorta + '\'' +
                ", tarifaMedia='" + tarifaMedia + '\'' +
                ", limiteDistanciaMedia='" + limiteDistanciaMedia + '\'' +
                ", tarifaLarga='" + tarifaLarga + '\'' +
                ", porcentajeMaximoTarifaPorTiempo='" + porcentajeMaximoTarifaPorTiempo + '\'' +
                ", tarifaFueraGeocerca='" + tarifaFueraGeocerca + '\'' +
                ", latitudAscenso='" + latitudAscenso + '\'' +
                ", longitudAscenso='" + longitudAscenso + '\'' +
                ", radioMetrosAscenso='" + radioMetrosAscenso + '\'' +
                ", fechaHoraAplicacion='" + fechaHoraAplicacion + '\'' +
                '}';
    }
}
