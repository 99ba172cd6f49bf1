/*
 * Runs a taxi fare meter. It adds up distance travelled and time elapsed between location updates
 * and turns them into a price using the rates of a Tarifa. Callers create it with the start
 * location and call inicia to reset the counters and load the zone polygon for the taxi type.
 * Then, for each new position, they call calculaDistancia followed by calculaPrecio, and finally
 * redondeaPrecio. Distance, time checkpoints and the split between time-based and distance-based
 * charges live in fields shared by these methods, and calculaCostoDeRuta replays the same sequence
 * over a list of route points to produce an estimate.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

public class CalculaCosto {

    private static final boolean DEBUG = false;

    private Context mContext;

    private Tarifa mTarifa;

    /**
     * Last accepted position; distances are measured from here, and calculaDistancia moves it
     * forward.
     */
    private Location ubicacionActual;
    private Location ubicacionAnterior;
    /**
     * Sum of accepted segment lengths in meters, as returned by Location.distanceTo;
     * distanciaActualKm is this value divided by 1000.
     */
    private double distanciaTotal;
    /**
     * Kilometre reading at the last charge; 0 means not yet set, and calculaPrecio fills it on
     * first use.
     */
    private double distanciaAnteriorKm;
    private double distanciaActualKm;

    /**
     * Wall-clock milliseconds; tiempoInicio marks the start of the interval not yet added to
     * tiempoTotal.
     */
    private long tiempoInicio, tiempoFinal, tiempoTotal;
    private double tiempoActualSegundos;
    /**
     * tiempoTotal in seconds at the last charge; 0 is treated as not yet set.
     */
    private double tiempoAnteriorSegundos;
    /**
     * Whole epoch seconds of the last accepted position, used to judge the speed of the next one.
     */
    private double tiempoParaCalcularDistanciaAnterior;
    private double tiempoParaCalcularDistanciaActual;
    /**
     * Speed in km/h between the last two accepted positions.
     */
    private float velocidad;
    private double precio;

    /**
     * Running totals charged for time and for distance; the time total is capped as a percentage
     * of the distance total.
     */
    private double tarifaCobradaTiempo;
    private double tarifaCobradaDistancia;

    private double tarifaMaxima;
    /**
     * True when the trip started outside the zone polygon, which turns off the outside-zone rate.
     */
    private boolean origenFueraGeocerca;

    /**
     * Vertices of the zone polygon; the list is empty when no polygon was found.
     */
    private List<LatLng> listaGeocerca;

    public CalculaCosto(Context mContext, Tarifa cat_tarifa, Location ubicacionActual) {
        this.mContext = mContext;
        mTarifa = cat_tarifa;
        this.ubicacionActual = ubicacionActual;
        listaGeocerca = new ArrayList<>();
    }

    public CalculaCosto(Context mContext, Tarifa cat_tarifa, LatLng ubicacionActual) {
        this.mContext = mContext;
        mTarifa = cat_tarifa;
        this.ubicacionActual = latLngToLocation(ubicacionActual);
        listaGeocerca = new ArrayList<>();
    }

    public Tarifa getmTarifa() {
        return mTarifa;
    }

    public void setmTarifa(Tarifa mTarifa) {
        this.mTarifa = mTarifa;
    }

    public Location getUbicacionActual() {
        return ubicacionActual;
    }

    public void setUbicacionActual(Location ubicacionActual) {
        this.ubicacionActual = ubicacionActual;
    }

    public Location getUbicacionAnterior() {
        return ubicacionAnterior;
    }

    public void setUbicacionAnterior(Location ubicacionAnterior) {
        this.ubicacionAnterior = ubicacionAnterior;
    }

    public double getDistanciaTotal() {
        return distanciaTotal;
    }

    public void setDistanciaTotal(double distanciaTotal) {
        this.distanciaTotal = distanciaTotal;
    }

    public double getDistanciaAnteriorKm() {
        return distanciaAnteriorKm;
    }

    public void setDistanciaAnteriorKm(double distanciaAnteriorKm) {
        this.distanciaAnteriorKm = distanciaAnteriorKm;
    }

    public double getDistanciaActualKm() {
        return distanciaActualKm;
    }

    public void setDistanciaActualKm(double distanciaActualKm) {
        this.distanciaActualKm = distanciaActualKm;
    }

    public long getTiempoInicio() {
        return tiempoInicio;
    }

    public void setTiempoInicio(long tiempoInicio) {
        this.tiempoInicio = tiempoInicio;
    }

    public long getTiempoFinal() {
        return tiempoFinal;
    }

    public void setTiempoFinal(long tiempoFinal) {
        this.tiempoFinal = tiempoFinal;
    }

    public long getTiempoTotal() {
        return tiempoTotal;
    }

    public void setTiempoTotal(long tiempoTotal) {
        this.tiempoTotal = tiempoTotal;
    }

    public double getTiempoActualSegundos() {
        return tiempoActualSegundos;
    }

    public void setTiempoActualSegundos(double tiempoActualSegundos) {
        this.tiempoActualSegundos = tiempoActualSegundos;
    }

    public double getTiempoAnteriorSegundos() {
        return tiempoAnteriorSegundos;
    }

    public void setTiempoAnteriorSegundos(double tiempoAnteriorSegundos) {
        this.tiempoAnteriorSegundos = tiempoAnteriorSegundos;
    }

    public double getTiempoParaCalcularDistanciaAnterior() {
        return tiempoParaCalcularDistanciaAnterior;
    }

    public void setTiempoParaCalcularDistanciaAnterior(double tiempoParaCalcularDistanciaAnterior) {
        this.tiempoParaCalcularDistanciaAnterior = tiempoParaCalcularDistanciaAnterior;
    }

    public double getTiempoParaCalcularDistanciaActual() {
        return tiempoParaCalcularDistanciaActual;
    }

    public void setTiempoParaCalcularDistanciaActual(double tiempoParaCalcularDistanciaActual) {
        this.tiempoParaCalcularDistanciaActual = tiempoParaCalcularDistanciaActual;
    }

    public float getVelocidad() {
        return velocidad;
    }

    public void setVelocidad(float velocidad) {
        this.velocidad = velocidad;
    }

    public double getPrecio() {
        return precio;
    }

    public void setPrecio(double precio) {
        this.precio = precio;
    }

    public double getTarifaCobradaTiempo() {
        return tarifaCobradaTiempo;
    }

    public void setTarifaCobradaTiempo(double tarifaCobradaTiempo) {
        this.tarifaCobradaTiempo = tarifaCobradaTiempo;
    }

    public double getTarifaCobradaDistancia() {
        return tarifaCobradaDistancia;
    }

    public void setTarifaCobradaDistancia(double tarifaCobradaDistancia) {
        this.tarifaCobradaDistancia = tarifaCobradaDistancia;
    }

    /**
     * Resets every counter, stamps the start time and loads the zone polygon. ubicacionActual must
     * already be set, because its coordinates are tested against the polygon.
     */
    public void inicia() {
        distanciaTotal = 0;
        distanciaAnteriorKm = 0;
        distanciaActualKm = 0;
        tiempoInicio = System.currentTimeMillis();
        tiempoFinal = 0;
        tiempoTotal = 0;
        tiempoActualSegundos = 0;
        tiempoAnteriorSegundos = 0;
        // Integer division keeps whole seconds, matching the whole seconds taken in
        // calculaDistancia.
        tiempoParaCalcularDistanciaAnterior = tiempoInicio / 1000;
        velocidad = 0;
        precio = 0;
        tarifaCobradaTiempo = 0;
        tarifaCobradaDistancia = 0;

        listaGeocerca = new ArrayList<>();

        // A polygon is looked up only for a tariff with a non-empty taxi type; otherwise the list
        // stays empty.
        if (mTarifa != null && "".compareTo(mTarifa.getTipoTaxi()) != 0) {
            Geocerca geocerca = Geocerca.obtenGeocerca(mContext, mTarifa.getTipoTaxi(), "POLIGONO", true);
            if(geocerca != null) {
                listaGeocerca = geocerca.getCoordenadasDesencriptadas();
            }
        }

        origenFueraGeocerca = false;
        // PolyUtil treats an empty polygon as not containing any point, so when no polygon is
        // loaded the origin counts as outside.
        if(!PolyUtil.containsLocation(new LatLng(ubicacionActual.getLatitude(), ubicacionActual.getLongitude()), listaGeocerca, true)){
            origenFueraGeocerca = true;
        }
    }

    /**
     * Rounds the fare up to the next whole unit; for example, 47.2 becomes 48.
     */
    public void redondeaPrecio() {
        precio = Math.ceil(precio);
    }

    /**
     * Wraps coordinates in a Location with provider "gps" so distanceTo can be used on them; null
     * stays null.
     */
    public static Location latLngToLocation(LatLng locationAsLatLng) {
        if (locationAsLatLng == null)
            return null;

        Location destiny = new Location("gps");
        destiny.setLatitude(locationAsLatLng.latitude);
        destiny.setLongitude(locationAsLatLng.longitude);

        return destiny;
    }

    /**
     * Accepts a new position and returns the meters added, or 0 when the point is rejected. With
     * validaVelocidad set, a point is kept only if the jump is shorter than the distance 200 km/h
     * covers in the elapsed whole seconds. After 9 seconds that limit is 500 m, so a 600 m jump is
     * dropped and the current position stays. Without validation every non-null point is taken,
     * and cambioPaquete returns 0 without changing anything.
     */
    public double calculaDistancia(Location ubicacionNueva, boolean validaVelocidad, boolean cambioPaquete) {
        if(cambioPaquete) {
            return 0;
        }
        if (ubicacionActual == null || ubicacionNueva == null)
            return 0;

        double tmpDistanciaEntre = ubicacionActual.distanceTo(ubicacionNueva);

        tiempoParaCalcularDistanciaActual = System.currentTimeMillis() / 1000;
        // When two calls fall in the same second, the difference and the limit are both 0, so a
        // validated point is rejected.
        double tiempoParaCalcularDistanciaRestaSegundos = tiempoParaCalcularDistanciaActual - tiempoParaCalcularDistanciaAnterior;
        // Metros que se recorrerian a 200 km/h en el tiempo transcurrido
        double velocidadSimulada = tiempoParaCalcularDistanciaRestaSegundos > 0 ? 200000 * tiempoParaCalcularDistanciaRestaSegundos / 3600 : 0;

        if (tmpDistanciaEntre < velocidadSimulada || !validaVelocidad) {
            // Only accepted points move the position and the time checkpoint forward, so the time
            // of a rejected point counts toward the next check.
            ubicacionAnterior = ubicacionActual;
            ubicacionActual = ubicacionNueva;

            velocidad = calculaVelocidad(ubicacionActual, ubicacionAnterior, tiempoParaCalcularDistanciaRestaSegundos);

            tiempoParaCalcularDistanciaAnterior = tiempoParaCalcularDistanciaActual;
            distanciaTotal += tmpDistanciaEntre;
            distanciaActualKm = distanciaTotal / 1000;

            return tmpDistanciaEntre;
        }
        return 0;
    }

    public double calculaDistancia(LatLng ubicacionNueva, boolean validaVelocidad, boolean cambioPaquete) {
        if (ubicacionNueva == null)
            return 0;

        return calculaDistancia(latLngToLocation(ubicacionNueva), validaVelocidad, cambioPaquete);
    }

    /**
     * Converts meters per second to km/h by multiplying by 3.6; for example, 100 m in 10 s gives
     * 36 km/h. Returns 0 when either location is null, when the two locations coincide, or when no
     * time passed.
     */
    public static float calculaVelocidad(Location ubicacionActual, Location ubicacionAnterior, double segundosRecorrerDistancia) {
        float velocidad = 0;
        if (ubicacionActual != null && ubicacionAnterior != null) {
            double metros = ubicacionActual.distanceTo(ubicacionAnterior);
            if (metros != 0 && segundosRecorrerDistancia > 0) {
                velocidad = (float) (metros / segundosRecorrerDistancia) * 3.6F;
            }
        }
        return velocidad;
    }

    /**
     * Picks the rate for one charge step. cambioPaquete uses the base rate. The outside-zone rate
     * applies only when the trip began inside a loaded polygon, the current position is now
     * outside it and that rate is positive. Otherwise the rate is chosen by comparing
     * distanciaTotal in meters against tier limits given in kilometres.
     */
    private double asignaValorTarifaPorDistancia(boolean cambioPaquete) {
        double valorTarifaPorDistancia = 0;

        if(cambioPaquete) {
            return mTarifa.getTarifa();
        } else if (!origenFueraGeocerca && listaGeocerca.size() > 0 && !PolyUtil.containsLocation(new LatLng(ubicacionActual.getLatitude(), ubicacionActual.getLongitude()), listaGeocerca, true) &&
                mTarifa.getTarifaFueraGeocerca() > 0) {
            valorTarifaPorDistancia = mTarifa.getTarifaFueraGeocerca();
        } else if (mTarifa.getLimiteDistanciaCorta() > 0 && mTarifa.getTarifaMedia() > 0 && mTarifa.getLimiteDistanciaMedia() > 0 && mTarifa.getTarifaLarga() > 0) {
            // With both limits and both upper rates set, say a 5 km short limit and a 10 km medium
            // limit, 3,000 m uses the base rate, 7,000 m the medium rate and 12,000 m the long
            // rate. Exactly 5,000 m still uses the base rate.
            if (distanciaTotal > mTarifa.getLimiteDistanciaCorta()*1000 && distanciaTotal <= mTarifa.getLimiteDistanciaMedia()*1000) {
                valorTarifaPorDistancia = mTarifa.getTarifaMedia();
            } else if (distanciaTotal > mTarifa.getLimiteDistanciaMedia()*1000) {
                valorTarifaPorDistancia = mTarifa.getTarifaLarga();
            } else {
                valorTarifaPorDistancia = mTarifa.getTarifa();
            }
        } else if (mTarifa.getLimiteDistanciaCorta() > 0 && mTarifa.getTarifaMedia() > 0 && distanciaTotal > mTarifa.getLimiteDistanciaCorta()*1000) {
            // This branch is reached when the four tier values are not all set. Past the short
            // limit the medium rate applies if it is configured; otherwise, past the medium limit,
            // the long rate applies; otherwise the base rate is used.
            valorTarifaPorDistancia = mTarifa.getTarifaMedia();
        } else if (mTarifa.getLimiteDistanciaMedia() > 0 && mTarifa.getTarifaLarga() > 0 && distanciaTotal > mTarifa.getLimiteDistanciaMedia()*1000) {
            valorTarifaPorDistancia = mTarifa.getTarifaLarga();
        } else {
            valorTarifaPorDistancia = mTarifa.getTarifa();
        }

        return valorTarifaPorDistancia;
    }

    /**
     * Updates precio from the time and distance gathered since the last charge, and does nothing
     * when there is no tariff.
     */
    public void calculaPrecio(boolean cambioPaquete) {
        if (mTarifa == null)
            return;

        // Adds the time since the previous call to tiempoTotal and restarts the interval, so time
        // keeps adding up across calls.
        tiempoFinal = System.currentTimeMillis();
        tiempoTotal += tiempoFinal - tiempoInicio;
        tiempoInicio = tiempoFinal;
        tiempoActualSegundos = tiempoTotal / 1000.0;

        double valorTarifaPorDistancia = asignaValorTarifaPorDistancia(cambioPaquete);

        // While both distance and time are under their included amounts, the fare is just the flag
        // drop. This also sets tarifaCobradaDistancia, which is the base for the time cap.
        if (distanciaActualKm < mTarifa.getKmIncluidos() && tiempoActualSegundos < mTarifa.getSegundosIncluidos()) {

            precio = mTarifa.getBanderazo();
            tarifaCobradaDistancia = mTarifa.getBanderazo();

        } else {

            // On the first step past the included amounts, the checkpoints are set to the current
            // readings, so charging counts from this point.
            if (tiempoAnteriorSegundos == 0) {
                tiempoAnteriorSegundos = tiempoActualSegundos;
            }
            if (distanciaAnteriorKm == 0) {
                distanciaAnteriorKm = distanciaActualKm;
            }

            // Each value is how far the time or distance since the last charge exceeds one update
            // interval; 0 or more means a charge is due. Time is checked first, so distance is
            // charged only when no time charge is due.
            double antecentePorTiempo = tiempoActualSegundos - tiempoAnteriorSegundos - mTarifa.getActualizacionSegundos();
            double antecentePorDistancia = distanciaActualKm - distanciaAnteriorKm - mTarifa.getActualizacionKm();

            if (antecentePorTiempo >= 0) {
                if (cambioPaquete) {
                    // Charges one rate plus a part proportional to the overshoot. With a 60 s
                    // interval and 90 s elapsed, the overshoot is 30 s and the charge is 1.5 times
                    // the rate. This path skips the time cap.
                    tarifaCobradaTiempo = tarifaCobradaTiempo + valorTarifaPorDistancia + ((antecentePorTiempo / mTarifa.getActualizacionSegundos()) * valorTarifaPorDistancia);
                    precio = precio + valorTarifaPorDistancia + ((antecentePorTiempo / mTarifa.getActualizacionSegundos()) * valorTarifaPorDistancia);
                    tiempoAnteriorSegundos = tiempoActualSegundos;
                    distanciaAnteriorKm = distanciaActualKm;
                } else {
                    // Time charges may not exceed porcentajeMaximoTarifaPorTiempo percent of the
                    // amount charged for distance.
                    if (tarifaCobradaTiempo < (tarifaCobradaDistancia * mTarifa.getPorcentajeMaximoTarifaPorTiempo() / 100)) {
                        if ((tarifaCobradaTiempo + valorTarifaPorDistancia + ((antecentePorTiempo / mTarifa.getActualizacionSegundos()) * valorTarifaPorDistancia) < ((tarifaCobradaDistancia * mTarifa.getPorcentajeMaximoTarifaPorTiempo()) / 100))) {
                            tarifaCobradaTiempo = tarifaCobradaTiempo + valorTarifaPorDistancia + ((antecentePorTiempo / mTarifa.getActualizacionSegundos()) * valorTarifaPorDistancia);
                            precio = precio + valorTarifaPorDistancia + ((antecentePorTiempo / mTarifa.getActualizacionSegundos()) * valorTarifaPorDistancia);
                        } else {

                            // Tops up exactly to the cap. A distance total of 40 and a 50% limit
                            // give a cap of 20; with 15 already charged for time, only 5 is added
                            // even if the full charge would be 10.
                            double porcentajeCobrarTarifaPorTiempo = 0;
                            porcentajeCobrarTarifaPorTiempo = (tarifaCobradaDistancia * mTarifa.getPorcentajeMaximoTarifaPorTiempo() / 100) - tarifaCobradaTiempo;
                            tarifaCobradaTiempo += porcentajeCobrarTarifaPorTiempo;
                            precio += porcentajeCobrarTarifaPorTiempo;
                        }
                        tiempoAnteriorSegundos = tiempoActualSegundos;
                        distanciaAnteriorKm = distanciaActualKm;
                    } else {
                        // At the cap nothing is charged and only the time checkpoint moves, so the
                        // waiting time is dropped while distance keeps building toward its next
                        // charge.
                        tiempoAnteriorSegundos = tiempoActualSegundos;
                    }
                }
            } else if (antecentePorDistancia >= 0) {
                // The price gets the rate plus the proportional overshoot, but
                // tarifaCobradaDistancia grows by the rate alone.
                precio = precio + valorTarifaPorDistancia + ((antecentePorDistancia / mTarifa.getActualizacionKm()) * valorTarifaPorDistancia);
                tarifaCobradaDistancia += valorTarifaPorDistancia;
                // Both checkpoints reset, so the next charge, whether by time or distance, counts
                // from here.
                tiempoAnteriorSegundos = tiempoActualSegundos;
                distanciaAnteriorKm = distanciaActualKm;

            }
        }

    }

    /**
     * Estimates a fare over route points by replaying them through the meter with speed validation
     * off. Returns null for a null or empty list and skips null points. The loop does not wait
     * between points, so the elapsed time is only what the loop itself takes.
     */
    public static CalculaCosto calculaCostoDeRuta(Context mContext, List<LatLng> arrayCoordenadasRuta, Tarifa mTarifa) {
        CalculaCosto mCalculaCosto = null;
        if (arrayCoordenadasRuta == null || arrayCoordenadasRuta.size() <= 0)
            return mCalculaCosto;

        mCalculaCosto = new CalculaCosto(mContext, mTarifa, arrayCoordenadasRuta.get(0));
        mCalculaCosto.inicia();
        for (int j = 0; j < arrayCoordenadasRuta.size(); j++) {
            LatLng ubicacionActual = arrayCoordenadasRuta.get(j);
            if (ubicacionActual != null) {
                // The first point equals the start location, so it adds 0 m.
                mCalculaCosto.calculaDistancia(ubicacionActual, false, false);
                mCalculaCosto.calculaPrecio(false);
            }
        }
        mCalculaCosto.redondeaPrecio();

        return mCalculaCosto;
    }
}
