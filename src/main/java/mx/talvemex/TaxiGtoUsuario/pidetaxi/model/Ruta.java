package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

public class Ruta implements Parcelable {
    /**
     * Indica si se utilizará taxímetro para la obtención de la tarifa del viaje.
     */
    private static final boolean TAXIMETRO = false;

    private List<PuntoDeColorGeocerca> listaCoordenadas;
    private String tipoTaxi;
    private double distanciaMetros;
    private double tiempoSegundos;
    private double precio;

    public Ruta(List<PuntoDeColorGeocerca> listaCoordenadas, String tipoTaxi, double distanciaMetros, double tiempoSegundos, double precio) {
        setListaCoordenadas(listaCoordenadas);
        setTipoTaxi(tipoTaxi);
        setDistanciaMetros(distanciaMetros);
        setTiempoSegundos(tiempoSegundos);
        setPrecio(precio);
    }

    /**
     * The setters normalize these values. The result is an empty list, an empty type and zero for
     * every number, never null.
     */
    public Ruta() {
        setListaCoordenadas(null);
        setTipoTaxi(null);
        setDistanciaMetros(0);
        setTiempoSegundos(0);
        setPrecio(0);
    }

    public List<PuntoDeColorGeocerca> getListaCoordenadas() {
        return listaCoordenadas;
    }

    /**
     * This builds a new list on each call. Changing it does not change the route's points, and an
     * empty route gives an empty list.
     */
    public List<LatLng> getListaCoordenadasLatLng() {
        List<LatLng> listaCoordenadasLatLng = new ArrayList<>();

        if (listaCoordenadas != null) {
            for (int i = 0; i < listaCoordenadas.size(); i++) {
                listaCoordenadasLatLng.add(listaCoordenadas.get(i).getPuntoDeColor().getPunto());
            }
        }

        return listaCoordenadasLatLng;
    }

    /**
     * null becomes a new empty list. Any other list is kept by reference, so later edits by the
     * caller show up in this route.
     */
    public void setListaCoordenadas(List<PuntoDeColorGeocerca> listaCoordenadas) {
        if (listaCoordenadas != null) {
            this.listaCoordenadas = listaCoordenadas;
        } else {
            this.listaCoordenadas = new ArrayList<>();
        }
    }

    public String getTipoTaxi() {
        return tipoTaxi;
    }

    public void setTipoTaxi(String tipoTaxi) {
        if (tipoTaxi != null) {
            this.tipoTaxi = tipoTaxi;
        } else {
            this.tipoTaxi = "";
        }
    }

    public double getDistanciaMetros() {
        return distanciaMetros;
    }

    /**
     * Negative values and NaN fail the check and are stored as 0. The same rule applies to time
     * and price.
     */
    public void setDistanciaMetros(double distanciaMetros) {
        if (distanciaMetros >= 0) {
            this.distanciaMetros = distanciaMetros;
        } else {
            this.distanciaMetros = 0;
        }
    }

    public double getTiempoSegundos() {
        return tiempoSegundos;
    }

    public void setTiempoSegundos(double tiempoSegundos) {
        if (tiempoSegundos >= 0) {
            this.tiempoSegundos = tiempoSegundos;
        } else {
            this.tiempoSegundos = 0;
        }
    }

    public double getPrecio() {
        return precio;
    }

    public void setPrecio(double precio) {
        if (precio >= 0) {
            this.precio = precio;
        } else {
            this.precio = 0;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Ruta)) return false;

        Ruta ruta = (Ruta) object;

        if (Double.compare(ruta.distanciaMetros, distanciaMetros) != 0) return false;
        if (Double.compare(ruta.tiempoSegundos, tiempoSegundos) != 0) return false;
        if (Double.compare(ruta.precio, precio) != 0) return false;
        if (listaCoordenadas != null ? !listaCoordenadas.equals(ruta.listaCoordenadas) : ruta.listaCoordenadas != null)
            return false;
        return !(tipoTaxi != null ? !tipoTaxi.equals(ruta.tipoTaxi) : ruta.tipoTaxi != null);
    }

    /**
     * This uses the same fields as equals, so equal routes get equal hashes. The fields are
     * mutable, so changing one after storing the route in a hash set or map breaks its lookup.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = listaCoordenadas != null ? listaCoordenadas.hashCode() : 0;
        result = 31 * result + (tipoTaxi != null ? tipoTaxi.hashCode() : 0);
        temp = Double.doubleToLongBits(distanciaMetros);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(tiempoSegundos);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(precio);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Ruta{" +
                "listaCoordenadas=" + listaCoordenadas +
                ", tipoTaxi='" + tipoTaxi + '\'' +
                ", distanciaMetros=" + distanciaMetros +
                ", tiempoSegundos=" + tiempoSegundos +
                ", precio=" + precio +
                '}';
    }

    /**
     * Actualiza los datos de una lista de rutas referentes a la geocerca, verificando que las coordenadas
     * estén dentro o fuera de ésta, además se calcula el costo del viaje de cada ruta.
     * @param rutas Objeto de tipo ruta que será modificado con los siguientes datos:
     * - Listado de coordenadas de la ruta con lo siguiente:
     *      -- Asignación del color de cada punto; en el tema claro el color rojo indica que la coordenada está fuera
     *          de la geocerca y el color negro indica que está dentro.
     *      -- Indica si el punto está dentro o fuera de la geocerca.
     * - Costo del viaje.
     * @param tipoTaxi Tipo de taxi actual.
     */
    public static void actualizaRutaGeocercaPrecios(Context context, ArrayList<Ruta> rutas, String tipoTaxi) {
        // Verifica si existen rutas por procesar
        if (rutas == null) {
            return;
        }

        Geocerca geocerca;
        List<LatLng> geocercaGPS = new ArrayList<>();
        List<PuntoDeColorGeocerca> listaCoordenadas;
        CalculaCosto calculaCosto = null;

        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(context);
        boolean iniciaCosto;
        // The date is taken once, so every route in this call is priced against the same reference
        // date.
        String fechaReferencia = Utilerias.obtenFechaActual();

        // Obtiene los puntos de la geocerca
        geocerca = Geocerca.obtenGeocerca(context, tipoTaxi, "POLIGONO", true);
        // With no geofence the polygon list stays empty. Every point is then treated as outside
        // and gets the outside color.
        if (geocerca != null) {
            geocercaGPS = geocerca.getCoordenadasDesencriptadas();
        }

        // Revisa cada ruta para actualizar sus puntos
        for (int v = 0; v < rutas.size(); v++) {
            // Obtiene la lista de puntos de la ruta actual
            listaCoordenadas = rutas.get(v).getListaCoordenadas();
            // Both values are reset for each route, so one route's accumulated distance and price
            // never carry into the next.
            calculaCosto = null;
            iniciaCosto = false;

            // Revisa cada uno de los puntos de la ruta actual que están contenidos en la lista de coordenadas de dicha ruta
            for (int p = 0; p < listaCoordenadas.size(); p++) {
                LatLng punto = listaCoordenadas.get(p).getPuntoDeColor().getPunto();

                // Calcula el costo del viaje
                if (iniciaCosto == false) {
                    // Crea el objeto para el calculo de la tarifa
                    Tarifa tarifa = PreferenciasViaje.obtenTarifa(context, fechaReferencia, punto.latitude, punto.longitude, tipoTaxi, TAXIMETRO);

                    // Inicia el cálculo del costo
                    calculaCosto = new CalculaCosto(context, tarifa, punto);
                    calculaCosto.inicia();

                    iniciaCosto = true;
                } else if (calculaCosto != null) {
                    calculaCosto.calculaDistancia(punto, false, false);
                    calculaCosto.calculaPrecio(false);
                }

                // Verifica si el punto está dentro de la geocerca, de lo contrario está fuera
                boolean dentroGeocerca = false;
                int color;
                // The size check keeps an empty polygon from reaching containsLocation. The final
                // true asks for geodesic edges between polygon vertices.
                if (geocercaGPS.size() > 0 && PolyUtil.containsLocation(punto, geocercaGPS, true)) {
                    // Verifica el tema existente para definir el color de la ruta que se trazará
                    if (preferencias.getBoolean("temaObscuroPreferences", false) == true) {
                        color = context.getResources().getColor(R.color.colorVerdeClaro);
                    } else {
                        color = Color.BLACK;
                    }

                    dentroGeocerca = true;
                } else {
                    // Verifica el tema existente para definir el color de la ruta que se trazará
                    if (preferencias.getBoolean("temaObscuroPreferences", false) == true) {
                        color = context.getResources().getColor(R.color.colorTextoAmarillo);
                    } else {
                        color = Color.RED;
                    }
                }

                // Actualiza el color del punto y la bandera de geocerca
                listaCoordenadas.get(p).getPuntoDeColor().setColor(color);
                listaCoordenadas.get(p).setDentroGeocerca(dentroGeocerca);
            }

            // calculaCosto is only left null when the route has no points, so an empty route is
            // priced at 0.
            if (calculaCosto != null) {
                // Redondea el total para que sea un número entero
                calculaCosto.redondeaPrecio();
                // Actualiza el precio de dicha ruta para despues calcular el que sea menor
                rutas.get(v).setPrecio(calculaCosto.getPrecio());
            } else {
                rutas.get(v).setPrecio(0);
            }

            // Actualiza los datos de la ruta actual
            rutas.get(v).setListaCoordenadas(listaCoordenadas);
            rutas.get(v).setTipoTaxi(tipoTaxi);
        }
    }

    /**
     * Encuentra el objeto Ruta que tiene la menor distancia.
     * @param rutas Arreglo consteniendo las rutas a recorrer.
     * @return Indice del arreglo de la ruta que tiene la menor distancia, -1 en caso de error.
     */
    public static int encuentraMenorDistancia(ArrayList<Ruta> rutas) {

        // Verifica el dato suministrado
        if (rutas == null || rutas.size() <= 0) {
            return -1;
        }

        int menor = -1;
        Double distMenor = 0.0, distAux;

        // Revisa el arreglo de distancias para encontrar el menor
        int h = 0;
        for (Ruta kiloRuta : rutas) {
            distAux = kiloRuta.getDistanciaMetros();

            // The first route is always taken through menor < 0, so the starting 0.0 never wins on
            // its own.
            if (menor < 0 || distMenor > distAux) {
                menor = h;
                distMenor = distAux;
            }

            h++;
        }

        return menor;
    }

    /**
     * Encuentra el objeto Ruta que tiene el menor tiempo.
     * @param rutas Arreglo consteniendo las rutas a recorrer.
     * @return Indice del arreglo de la ruta que tiene el menor tiempo en segundos, -1 en caso de error.
     */
    public static int encuentraMenorTiempo(ArrayList<Ruta> rutas) {

        // Verifica el dato suministrado
        if (rutas == null || rutas.size() <= 0) {
            return -1;
        }

        int menor = -1;
        Double tiempoMenor = 0.0, minAux;

        // Revisa el arreglo de tiempos para encontrar el menor
        int h = 0;
        for (Ruta kiloRuta : rutas) {
            minAux = kiloRuta.getTiempoSegundos();

            if (menor < 0 || tiempoMenor > minAux) {
                menor = h;
                tiempoMenor = minAux;
            }

            h++;
        }

        return menor;
    }

    /**
     * Encuentra el objeto Ruta que tiene el menor precio.
     * @param rutas Arreglo consteniendo las rutas a recorrer.
     * @return Indice del arreglo de la ruta que tiene el menor precio, -1 en caso de error.
     */
    public static int encuentraMenorPrecio(ArrayList<Ruta> rutas) {

        // Verifica el dato suministrado
        if (rutas == null || rutas.size() <= 0) {
            return -1;
        }

        int menor = -1;
        Double precioMenor = 0.0, preAux;

        // Revisa el arreglo de precios para encontrar el menor
        int h = 0;
        for (Ruta kiloRuta : rutas) {
            preAux = kiloRuta.getPrecio();

            if (menor < 0 || precioMenor > preAux) {
                menor = h;
                precioMenor = preAux;
            }

            h++;
        }

        return menor;
    }

    /**
     * Lee el objeto desde un flujo
     * @param external Lugar desde donde se lee el objeto
     */
    public Ruta(Parcel external) {
        // Fields are assigned directly here, so the setter defaults are skipped. The read order
        // must match writeToParcel exactly: list, type, distance, time, price.
        listaCoordenadas = new ArrayList<>();
        external.readList(listaCoordenadas, PuntoDeColorGeocerca.class.getClassLoader());
        tipoTaxi = external.readString();
        distanciaMetros = external.readDouble();
        tiempoSegundos = external.readDouble();
        precio = external.readDouble();
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Escribe el objeto en un flujo. Él, en un momento posterior, cuando se descodifique, podrá recrearse a partir
     * de lo que se ha escrito.
     * @param dest Destino donde se guardará el objeto desde donde se escribe
     * @param flags Indicadores adicionales sobre cómo se escribe el objeto
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor. Adding, removing or reordering a
        // write shifts every later read.
        dest.writeList(listaCoordenadas);
        dest.writeString(tipoTaxi);
        dest.writeDouble(distanciaMetros);
        dest.writeDouble(tiempoSegundos);
        dest.writeDouble(precio);
    }

    /**
     * Creador de Java que se requiere para la deserialización. {@code Parcelable.Creator} Señala que tu
     * clase es un Parcelable, y proporciona deserialización métodos.
     */
    public static final Creator<Ruta> CREATOR = new Creator<Ruta>() {

        /**
         * Crea una nueva instancia de esta clase a partir del flujo leído.
         * @param source Una instancia de Parcel desde la que se lee el objeto
         * @return Una instancia de la clase en forma de objeto
         */
        @Override
        public Ruta createFromParcel(Parcel source) {
            return (new Ruta(source));
        }

        /**
         * Crea un conjunto de instancias de la clase.
         * @param size Tamaño del arreglo que se crearán
         * @return Conjunto de objetos creados
         */
        @Override
        public Ruta[] newArray(int size) {
            return (new Ruta[size]);
        }
    };
}
