/*
 * Holds one taxi rate's parameters and checks whether it applies to a given moment, time of day
 * and pickup position; it also computes a minimum fare for a distance. Both constructors pass
 * every value through the setters, which normalize input: null strings become empty, the two flags
 * collapse to 0 or 1, a negative banderazo becomes 0, and time strings are parsed onto the fixed
 * date 2000-01-01, so only the time of day matters. The selection checks delegate date arithmetic
 * and distance to Utilerias. esTarifaVacia treats a zero banderazo as an empty rate, and the
 * static calculaTarifaMinimaDeTarifa reads only banderazo, kmIncluidos, actualizacionKm and
 * tarifa.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import java.util.Date;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

public class Tarifa implements Comparable<Tarifa> {
    private String nombreTarifa;
    private String tipoTaxi;
    /**
     * Kept at 0 or 1 by its setter; any positive input becomes 1.
     */
    private int activarAnexoParaCalibracion;
    /**
     * Only the time of day carries meaning here. The string setters place it on 2000-01-01 so that
     * estaEnRangoHorario can compare it with the current time, which is parsed onto the same date.
     */
    private Date horaInicio;
    private Date horaTermino;
    /**
     * Kept at 0 or 1 by its setter and read by esEnEspera.
     */
    private int enEspera;
    /**
     * Never negative after setBanderazo; a value of 0 is what esTarifaVacia treats as an empty
     * rate.
     */
    private double banderazo;
    private double kmIncluidos;
    private double segundosIncluidos;
    private double actualizacionKm;
    private double actualizacionSegundos;
    private double tarifa;
    private double limiteDistanciaCorta;
    private double tarifaMedia;
    private double limiteDistanciaMedia;
    private double tarifaLarga;
    private double porcentajeMaximoTarifaPorTiempo;
    private double tarifaFueraGeocerca;
    /**
     * A zero latitude or longitude disables the pickup-radius check: distancia then returns its
     * fixed large value and estaEnRangoDistancia accepts any position.
     */
    private double latitudAscenso;
    private double longitudAscenso;
    /**
     * Compared against the truncated result of distancia, so it must be in the unit that
     * Utilerias.calculaDistancia returns.
     */
    private int radioMetrosAscenso;
    /**
     * Moment from which the rate applies; esTarifaActiva and esMasNuevaQue compare against it.
     */
    private Date fechaHoraAplicacion;


    /**
     * Each argument goes through its setter, so the setters' normalization applies. sHoraInicio
     * and sHoraTermino are time-only strings that get a date prefix, while sfechaHoraAplicacion
     * must be a full date-time string.
     */
    public Tarifa(   String nombreTarifa, String tipoTaxi, int activarAnexoParaCalibracion, String sHoraInicio,
                     String sHoraTermino, int enEspera, double banderazo, double kmIncluidos,
                     double segundosIncluidos, double actualizacionKm, double actualizacionSegundos,
                     double tarifa, double limiteDistanciaCorta,double tarifaMedia, double limiteDistanciaMedia,
                     double tarifaLarga, double porcentajeMaximoTarifaPorTiempo, double tarifaFueraGeocerca,
                     double latitudAscenso, double longitudAscenso, int radioMetrosAscenso,
                     String sfechaHoraAplicacion)
    {
        setNombreTarifa(nombreTarifa);
        setTipoTaxi(tipoTaxi);
        setActivarAnexoParaCalibracion(activarAnexoParaCalibracion);
        setHoraInicio(sHoraInicio);
        setHoraTermino(sHoraTermino);
        setEnEspera(enEspera);
        setBanderazo(banderazo);
        setKmIncluidos(kmIncluidos);
        setSegundosIncluidos(segundosIncluidos);
        setActualizacionKm(actualizacionKm);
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
        setFechaHoraAplicacion(sfechaHoraAplicacion);
    }

    /**
     * The default rate has an empty name and type, a whole-day window from 00:00:00 to 23:59:59
     * and no pickup point, so any position is in range. Its banderazo of 1 means esTarifaVacia
     * does not report it empty.
     */
    public Tarifa()
    {
        setNombreTarifa(null);
        setTipoTaxi(null);
        setActivarAnexoParaCalibracion(0);
        setHoraInicio("00:00:00");
        setHoraTermino("23:59:59");
        setEnEspera(0);
        setBanderazo(1);
        setKmIncluidos(1);
        setSegundosIncluidos(60);
        setActualizacionKm(1);
        setActualizacionSegundos(60);
        setTarifa(1);
        setLimiteDistanciaCorta(0);
        setTarifaMedia(0);
        setLimiteDistanciaMedia(0);
        setTarifaLarga(0);
        setPorcentajeMaximoTarifaPorTiempo(0);
        setTarifaFueraGeocerca(0);
        setLatitudAscenso(0);
        setLongitudAscenso(0);
        setRadioMetrosAscenso(0);
        setFechaHoraAplicacion("2000-01-01 00:00:00");
    }


    // seter y geter

    public String getNombreTarifa() {
        return nombreTarifa;
    }

    public void setNombreTarifa(String nombreTarifa)
    {
        // Null becomes an empty string, so values set here are never null when equals and hashCode
        // read them.
        if (nombreTarifa!=null)
            this.nombreTarifa = nombreTarifa;
        else
            this.nombreTarifa = "";
    }

    public int getActivarAnexoParaCalibracion() {
        return activarAnexoParaCalibracion;
    }

    public void setActivarAnexoParaCalibracion(int activarAnexoParaCalibracion) {
        // Any positive value, e.g. 5, is stored as 1; zero and negatives are stored as 0.
        if (activarAnexoParaCalibracion>0)
            this.activarAnexoParaCalibracion = 1;
        else
            this.activarAnexoParaCalibracion = 0;
    }

    public String getTipoTaxi() {
        return tipoTaxi;
    }

    public void setTipoTaxi(String tipoTaxi)
    {
        // Same null-to-empty rule as the rate name.
        if (tipoTaxi!=null)
            this.tipoTaxi = tipoTaxi;
        else
            this.tipoTaxi = "";
    }

    public Date getHoraInicio() {
        return horaInicio;
    }

    public void setHoraInicio(Date horaInicio) {
        // A null date falls back to midnight of 2000-01-01; this includes a null that the String
        // overload passes on if parsing yields one.
        if (horaInicio!=null)
            this.horaInicio = horaInicio;
        else
            this.horaInicio = Utilerias.obtenFechaDeString("2000-01-01 00:00:00");
    }

    public void setHoraInicio(String sHoraInicio)
    {
        // A time string such as "07:30:00" is joined to the fixed date to form "2000-01-01
        // 07:30:00" before parsing.
        this.setHoraInicio(Utilerias.obtenFechaDeString("2000-01-01 " + sHoraInicio));
    }

    public Date getHoraTermino() {
        return horaTermino;
    }

    public void setHoraTermino(Date horaTermino) {
        // A null end time falls back to 2000-01-01 00:00:00, the same value used for a null start.
        if (horaTermino!=null)
            this.horaTermino = horaTermino;
        else
            this.horaTermino = Utilerias.obtenFechaDeString("2000-01-01 00:00:00");
    }

    public void setHoraTermino(String sHoraTermino)
    {
        this.setHoraTermino(Utilerias.obtenFechaDeString("2000-01-01 " + sHoraTermino));
    }

    public int getEnEspera() {
        return enEspera;
    }

    public void setEnEspera(int enEspera)
    {
        // Collapses to a 0/1 flag in the same way as activarAnexoParaCalibracion.
        if (enEspera > 0)
            this.enEspera = 1;
        else
            this.enEspera = 0;
    }

    public double getBanderazo() {
        return banderazo;
    }

    public void setBanderazo(double banderazo) {
        // Zero and negatives store 0, which marks the rate as empty for esTarifaVacia.
        if (banderazo > 0)
            this.banderazo = banderazo;
        else
            this.banderazo = 0;
    }

    public double getKmIncluidos() {
        return kmIncluidos;
    }

    public void setKmIncluidos(double kmIncluidos) {
        // Unlike banderazo, this field and the distance, rate and coordinate fields that follow
        // are stored without any range check.
        this.kmIncluidos = kmIncluidos;
    }

    public double getSegundosIncluidos() {
        return segundosIncluidos;
    }

    public void setSegundosIncluidos(double segundosIncluidos) {
        this.segundosIncluidos = segundosIncluidos;
    }

    public double getActualizacionKm() {
        return actualizacionKm;
    }

    public void setActualizacionKm(double actualizacionKm) {
        this.actualizacionKm = actualizacionKm;
    }

    public double getActualizacionSegundos()
    {
        return actualizacionSegundos;
    }

    public void setActualizacionSegundos(double actualizacionSegundos)
    {
        this.actualizacionSegundos = actualizacionSegundos;
    }

    public double getTarifaFueraGeocerca() {
        return tarifaFueraGeocerca;
    }

    public void setTarifaFueraGeocerca(double tarifaFueraGeocerca) {
        this.tarifaFueraGeocerca = tarifaFueraGeocerca;
    }

    public double getTarifa() {
        return tarifa;
    }

    public void setTarifa(double tarifa) {
        this.tarifa = tarifa;
    }

    public double getLimiteDistanciaCorta() {
        return limiteDistanciaCorta;
    }

    public void setLimiteDistanciaCorta(double limiteDistanciaCorta) {
        this.limiteDistanciaCorta = limiteDistanciaCorta;
    }

    public double getTarifaMedia() {
        return tarifaMedia;
    }

    public void setTarifaMedia(double tarifaMedia) {
        this.tarifaMedia = tarifaMedia;
    }

    public double getLimiteDistanciaMedia() {
        return limiteDistanciaMedia;
    }

    public void setLimiteDistanciaMedia(double limiteDistanciaMedia) {
        this.limiteDistanciaMedia = limiteDistanciaMedia;
    }

    public double getTarifaLarga() {
        return tarifaLarga;
    }

    public void setTarifaLarga(double tarifaLarga) {
        this.tarifaLarga = tarifaLarga;
    }

    public double getPorcentajeMaximoTarifaPorTiempo() {
        return porcentajeMaximoTarifaPorTiempo;
    }

    public void setPorcentajeMaximoTarifaPorTiempo(double porcentajeMaximoTarifaPorTiempo) {
        this.porcentajeMaximoTarifaPorTiempo = porcentajeMaximoTarifaPorTiempo;
    }

    public double getLatitudAscenso() {
        return latitudAscenso;
    }

    public void setLatitudAscenso(double latitudAscenso) {
        this.latitudAscenso = latitudAscenso;
    }

    public double getLongitudAscenso() {
        return longitudAscenso;
    }

    public void setLongitudAscenso(double longitudAscenso) {
        this.longitudAscenso = longitudAscenso;
    }

    public int getRadioMetrosAscenso() {
        return radioMetrosAscenso;
    }

    public void setRadioMetrosAscenso(int radioMetrosAscenso) {
        this.radioMetrosAscenso = radioMetrosAscenso;
    }

    public Date getFechaHoraAplicacion() {
        return fechaHoraAplicacion;
    }

    public void setFechaHoraAplicacion(Date fechaHoraAplicacion) {
        // Null falls back to 2000-01-01 00:00:00, the same date the default constructor uses.
        if (fechaHoraAplicacion!=null)
            this.fechaHoraAplicacion = fechaHoraAplicacion;
        else
            this.fechaHoraAplicacion = Utilerias.obtenFechaDeString("2000-01-01 00:00:00");
    }

    public void setFechaHoraAplicacion(String sfechaHoraAplicacion)
    {
        // Unlike the time setters, the string is parsed as given, so it must carry both the date
        // and the time.
        this.setFechaHoraAplicacion(Utilerias.obtenFechaDeString(sfechaHoraAplicacion));
    }

    // hash, equals, to string

    @Override
    public boolean equals(Object o) {
        // Every field is compared. Doubles go through Double.compare, so two NaN values count as
        // equal and 0.0 differs from -0.0; this matches hashCode's use of doubleToLongBits.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tarifa tarifa = (Tarifa) o;

        if (activarAnexoParaCalibracion != tarifa.activarAnexoParaCalibracion) return false;
        if (enEspera != tarifa.enEspera) return false;
        if (Double.compare(tarifa.banderazo, banderazo) != 0) return false;
        if (Double.compare(tarifa.kmIncluidos, kmIncluidos) != 0) return false;
        if (Double.compare(tarifa.segundosIncluidos, segundosIncluidos) != 0) return false;
        if (Double.compare(tarifa.actualizacionKm, actualizacionKm) != 0) return false;
        if (Double.compare(tarifa.actualizacionSegundos, actualizacionSegundos) != 0) return false;
        if (Double.compare(tarifa.tarifa, this.tarifa) != 0) return false;
        if (Double.compare(tarifa.limiteDistanciaCorta, limiteDistanciaCorta) != 0) return false;
        if (Double.compare(tarifa.tarifaMedia, tarifaMedia) != 0) return false;
        if (Double.compare(tarifa.limiteDistanciaMedia, limiteDistanciaMedia) != 0) return false;
        if (Double.compare(tarifa.tarifaLarga, tarifaLarga) != 0) return false;
        if (Double.compare(tarifa.porcentajeMaximoTarifaPorTiempo, porcentajeMaximoTarifaPorTiempo) != 0) return false;
        if (Double.compare(tarifa.tarifaFueraGeocerca, tarifaFueraGeocerca) != 0) return false;
        if (Double.compare(tarifa.latitudAscenso, latitudAscenso) != 0) return false;
        if (Double.compare(tarifa.longitudAscenso, longitudAscenso) != 0) return false;
        if (radioMetrosAscenso != tarifa.radioMetrosAscenso) return false;
        if (nombreTarifa != null ? !nombreTarifa.equals(tarifa.nombreTarifa) : tarifa.nombreTarifa != null)
            return false;
        if (tipoTaxi != null ? !tipoTaxi.equals(tarifa.tipoTaxi) : tarifa.tipoTaxi != null) return false;
        if (horaInicio != null ? !horaInicio.equals(tarifa.horaInicio) : tarifa.horaInicio != null) return false;
        if (horaTermino != null ? !horaTermino.equals(tarifa.horaTermino) : tarifa.horaTermino != null)
            return false;
        return fechaHoraAplicacion != null ? fechaHoraAplicacion.equals(tarifa.fechaHoraAplicacion) : tarifa.fechaHoraAplicacion == null;
    }

    @Override
    public int hashCode() {
        // Folds in every field that equals compares, in declaration order, with multiplier 31.
        // Each double becomes an int by XORing the high and low halves of its bit pattern.
        int result;
        long temp;
        result = nombreTarifa != null ? nombreTarifa.hashCode() : 0;
        result = 31 * result + (tipoTaxi != null ? tipoTaxi.hashCode() : 0);
        result = 31 * result + activarAnexoParaCalibracion;
        result = 31 * result + (horaInicio != null ? horaInicio.hashCode() : 0);
        result = 31 * result + (horaTermino != null ? horaTermino.hashCode() : 0);
        result = 31 * result + enEspera;
        temp = Double.doubleToLongBits(banderazo);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(kmIncluidos);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(segundosIncluidos);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(actualizacionKm);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(actualizacionSegundos);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.tarifa);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(limiteDistanciaCorta);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(tarifaMedia);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(limiteDistanciaMedia);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(tarifaLarga);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(porcentajeMaximoTarifaPorTiempo);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(tarifaFueraGeocerca);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(latitudAscenso);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitudAscenso);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + radioMetrosAscenso;
        result = 31 * result + (fechaHoraAplicacion != null ? fechaHoraAplicacion.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Tarifa{" +
                "nombreTarifa='" + nombreTarifa + '\'' +
                ", tipoTaxi='" + tipoTaxi + '\'' +
                ", activarAnexoParaCalibracion=" + activarAnexoParaCalibracion +
                ", horaInicio=" + horaInicio +
                ", horaTermino=" + horaTermino +
                ", enEspera=" + enEspera +
                ", banderazo=" + banderazo +
                ", kmIncluidos=" + kmIncluidos +
                ", segundosIncluidos=" + segundosIncluidos +
                ", actualizacionKm=" + actualizacionKm +
                ", actualizacionSegundos=" + actualizacionSegundos +
                ", tarifa=" + tarifa +
                ", limiteDistanciaCorta=" + limiteDistanciaCorta +
                ", tarifaMedia=" + tarifaMedia +
                ", limiteDistanciaMedia=" + limiteDistanciaMedia +
                ", tarifaLarga=" + tarifaLarga +
                ", porcentajeMaximoTarifaPorTiempo=" + porcentajeMaximoTarifaPorTiempo +
                ", tarifaFueraGeocerca=" + tarifaFueraGeocerca +
                ", latitudAscenso=" + latitudAscenso +
                ", longitudAscenso=" + longitudAscenso +
                ", radioMetrosAscenso=" + radioMetrosAscenso +
                ", fechaHoraAplicacion=" + fechaHoraAplicacion +
                '}';
    }

    @Override
    public int compareTo(Tarifa tarifa) {
        return 0;
    }

    public boolean esTarifaActiva(Date fecha) {
        // The rate is active when diferenciaFechas(fecha, fechaHoraAplicacion) is zero or
        // positive. The argument order sets the direction, so swapping it would invert which dates
        // count as active.
        long result = Utilerias.diferenciaFechas(fecha,fechaHoraAplicacion);
        return result>=0;
    }

    public boolean esTarifaActiva(String fecha) {
        // Parses a full date-time string and delegates to the Date overload.
        return esTarifaActiva(Utilerias.obtenFechaDeString(fecha));
    }

    public static boolean esTarifaVacia(Tarifa tarifaSeleccionada) {
        // A null rate, or a zero banderazo, counts as empty. Because setBanderazo maps negatives
        // to 0, a negative input also ends up empty.
        if (tarifaSeleccionada == null)
            return true;
        if (tarifaSeleccionada.getBanderazo() == 0)
            return true;
        return false;
    }

    public double distancia(double latitudActual, double longitudActual)
    {
        // A coordinate of exactly 0 means no pickup point is set. In that case the fixed value
        // 10000000 is returned instead of a measured distance, and the altitudes passed to
        // calculaDistancia are 0.
        if ((latitudAscenso == 0) || (longitudAscenso ==0))
            return 10000000;
        else
            return Utilerias.calculaDistancia(latitudAscenso,longitudAscenso,0,latitudActual,longitudActual,0);
    }

    public boolean estaEnRangoDistancia(double latitudActual, double longitudActual)
    {
        // With no pickup point the rate is accepted anywhere, whereas distancia returns its large
        // fixed value for the same case.
        if ((latitudAscenso == 0) || (longitudAscenso ==0))
            return true;
        else
        {
            // The cast drops the fraction, so 100.9 becomes 100 and passes a radius of 100.
            int dis = (int) distancia(latitudActual,longitudActual);
            if (dis<=this.radioMetrosAscenso)
                return true;
            else
                return false;
        }
    }

    public boolean estaEnRangoHorario(String horaActual)
    {
        // The current time goes on the same fixed date as horaInicio and horaTermino, so the three
        // values differ only by time of day.
        Date fechaHoraActual = Utilerias.obtenFechaDeString("2000-01-01 " + horaActual);
        // The sign of this difference, which tells whether start or end is earlier on the fixed
        // date, selects the branch. Equal start and end give 0 and take the else branch.
        long inicioATermino = Utilerias.diferenciaFechas(this.horaInicio,this.horaTermino);
        long horaActualAInicio;
        long horaActualATermino;
        if (inicioATermino>0)
        {
            horaActualAInicio = Utilerias.diferenciaFechas(horaInicio, fechaHoraActual);
            // Within this branch, the sign of horaActualAInicio decides the operand order of both
            // differences fed to the shared test below.
            if (horaActualAInicio>0)
                horaActualATermino = Utilerias.diferenciaFechas(fechaHoraActual, horaTermino);
            else {
                horaActualAInicio = Utilerias.diferenciaFechas(fechaHoraActual,horaInicio);
                horaActualATermino = Utilerias.diferenciaFechas(horaTermino,fechaHoraActual);
            }
        } else {
            horaActualAInicio = Utilerias.diferenciaFechas(fechaHoraActual,horaInicio);
            horaActualATermino = Utilerias.diferenciaFechas(fechaHoraActual,horaTermino);
        }
        // A single test serves every branch: the time passes when its start difference is zero or
        // positive and its end difference is zero or negative. Each branch has already chosen its
        // operand order to fit this test.
        if ((horaActualAInicio>=0) && (horaActualATermino<=0))
            return true;
        else
            return false;
    }

    public boolean esMasNuevaQue(Tarifa tarifa)
    {
        // A missing rival counts as older, so any rate is newer than null.
        if (tarifa == null)
            return true;
        // The check is strictly greater than zero, so two rates with the same application moment
        // are not newer than each other.
        if (Utilerias.diferenciaFechas(this.fechaHoraAplicacion,tarifa.fechaHoraAplicacion)>0)
            return true;
        else
            return false;
    }

    public boolean esEnEspera()
    {
        // Equivalent to enEspera == 1, because the setter keeps the flag at 0 or 1.
        if (this.enEspera>0)
            return true;
        return false;
    }

    /**
     * Returns -1 for a null rate; otherwise it returns banderazo plus tiered distance charges,
     * where each unit of actualizacionKm costs tarifa. The first tier runs from kmIncluidos to 6.5
     * km at full rate. The next three 6.5-km tiers use 0.8481, 0.7068 and 0.5937 of tarifa, and
     * everything beyond 26 km uses 0.4976.
     */
    public static double calculaTarifaMinimaDeTarifa (Tarifa tarifa, double distancia)
    {
        if (tarifa== null)
            return -1;

        // bane accumulates the fare, starting from the base charge.
        double bane = tarifa.getBanderazo();

        double kmI = tarifa.getKmIncluidos();

        double actC = tarifa.getActualizacionKm();

        double tarI = tarifa.getTarifa();

        // Example with banderazo 10, kmIncluidos 1, actualizacionKm 1, tarifa 5 and distancia 10:
        // the first tier adds (6.5 - 1) * 5 = 27.5, giving 37.5. distancia then drops to 3.5, and
        // the second tier adds 3.5 * 4.2405 = 14.84175. Later tiers see a negative remainder, so
        // the result is 52.34175.
        double kmImprodutivos = distancia - kmI;
        // When the distance is within kmIncluidos, every tier is skipped and only banderazo is
        // returned.
        if (kmImprodutivos>0)
        {
            // Trips longer than 6.5 pay the whole span from kmIncluidos to 6.5; shorter ones pay
            // only from kmIncluidos to distancia.
            if (distancia-6.5>0)
            {
                kmImprodutivos = (6.5 - kmI)/actC * tarI;
                bane = bane + kmImprodutivos;
            }
            else
            {
                if (distancia > 0)
                {
                    kmImprodutivos = (distancia - kmI)/actC * tarI;
                    bane = bane + kmImprodutivos;
                }
            }

            // tramos de 6.5 km con descuento creciente sobre la tarifa por km
            kmImprodutivos = tarI - 0.1519 * tarI;
            // distancia drops by 6.5 before each later tier, so it holds the distance left after
            // the tiers already charged. The rate for this second tier is 0.8481 of tarifa.
            distancia = distancia - 6.5;
            // A remainder above 6.5 pays a full 6.5 km, a remainder from 0 to 6.5 pays only
            // itself, and a negative remainder adds nothing.
            if (distancia - 6.5 > 0)
            {
                kmImprodutivos = 6.5/actC * kmImprodutivos;
                bane += kmImprodutivos;
            }
            else
            {
                if (distancia > 0)
                {
                    kmImprodutivos = distancia/actC * kmImprodutivos;
                    bane = bane + kmImprodutivos;
                }
            }

            // Third tier, covering 13 to 19.5 km, at 0.7068 of tarifa.
            kmImprodutivos = tarI - 0.2932 * tarI;
            distancia = distancia - 6.5;
            if (distancia - 6.5 > 0)
            {
                kmImprodutivos = 6.5/actC * kmImprodutivos;
                bane += kmImprodutivos;
            }
            else
            {
                if (distancia > 0)
                {
                    kmImprodutivos = distancia/actC * kmImprodutivos;
                    bane = bane + kmImprodutivos;
                }
            }

            // Fourth tier, covering 19.5 to 26 km, at 0.5937 of tarifa.
            kmImprodutivos = tarI - 0.4063 * tarI;
            distancia = distancia - 6.5;
            if (distancia - 6.5 > 0)
            {
                kmImprodutivos = 6.5/actC * kmImprodutivos;
                bane += kmImprodutivos;
            }
            else
            {
                if (distancia > 0)
                {
                    kmImprodutivos = distancia/actC * kmImprodutivos;
                    bane = bane + kmImprodutivos;
                }
            }

            // The last tier has no upper bound: every kilometre beyond 26 is charged at 0.4976 of
            // tarifa.
            kmImprodutivos = tarI - 0.5024 * tarI;
            distancia = distancia - 6.5;
            if (distancia > 0)
            {
                kmImprodutivos = distancia/actC * kmImprodutivos;
                bane += kmImprodutivos;
            }
        }

        // kmImprodutivos served only as scratch space for each tier's rate and charge; bane holds
        // the total.
        return bane;
    }
}
