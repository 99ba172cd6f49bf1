/*
 * Models a geofence whose eight fields are all kept as the strings given to it, and offers static
 * helpers that go through DBHelper to count, store, fetch and delete stored fences. The readers
 * ending in Desencriptado, plus the boolean and int readers, pass the raw strings through
 * Utilerias each time they are called. In contrast, equals, hashCode and the Parcel methods work
 * on the raw strings. obtenListaDeGeocercasOrigen ties these together: it counts the stored
 * fences, loads each by number, keeps polygon fences marked as origin, and tests the point against
 * their parsed vertices.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geocerca implements Parcelable {
    private static final boolean DEBUG = false;

    public static final String TIPO_TAXI = "TIPO_TAXI";
    public static final String NOMBRE = "NOMBRE";
    public static final String FECHA = "FECHA";
    public static final String TIPO = "TIPO";
    public static final String COORDENADAS = "COORDENADAS";
    public static final String GEOCERCA_ORIGEN = "GEOCERCA_ORIGEN";
    public static final String USUARIO_PUEDE_PEDIR_TAXI = "USUARIO_PUEDE_PEDIR_TAXI";
    public static final String PRIORIDAD = "PRIORIDAD";

    /**
     * Values for the decoded tipo field; obtenListaDeGeocercasOrigen compares only against
     * TIPO_POLIGONO, so fences of the other kinds never match a point there.
     */
    public static final String TIPO_CIRCULO = "CIRCULO";
    public static final String TIPO_POLIGONO = "POLIGONO";
    public static final String TIPO_RECTANGULO = "RECTANGULO";
    public static final String TIPO_RUTA = "RUTA";

    public static final String PREFERENCIAS_GEOCERCA = "GEOCERCA";
    public static final String NUMERO_GEOCERCAS_ALMACENADAS = "NUMERO_GEOCERCAS_ALMACENADAS";
    public static final String NUMERO_GEOCERCA = "NUMERO_GEOCERCA";

    /**
     * Each field holds the string exactly as supplied; the decoded view is computed on every read
     * and never cached, so a setter change shows up in the next decoded read.
     */
    private String tipoTaxi;
    private String nombre;
    private String fecha;
    private String tipo;
    private String coordenadas;
    private String geocercaOrigen;
    private String usuarioPuedePedirTaxi;
    private String prioridad;

    /**
     * Returns 0 when DBHelper.getInstance yields null, which makes the scan in
     * obtenListaDeGeocercasOrigen run no iterations and return an empty list.
     */
    public static int obtenNumeroGeocercas( Context context ) {
        DBHelper dbHelper = DBHelper.getInstance( context );
        if( dbHelper == null ) { return 0; }
        return dbHelper.getNumeroGeocercasAlmacenadas();
    }

    /**
     * A null fence or a null DBHelper makes the call return without storing anything;
     * numeroGeocerca goes to DBHelper.guardaGeocerca unchanged, and obtenGeocerca(Context, int)
     * reads fences back by such a number.
     */
    public static void guardaGeocerca( Context context, Geocerca geocerca, int numeroGeocerca ) {
        if( geocerca == null ) { return; }
        DBHelper dbHelper = DBHelper.getInstance( context );
        if( dbHelper != null ) {
            dbHelper.guardaGeocerca(geocerca, numeroGeocerca);
        }
    }

    // Borra todas las geocercas
    public static void borraGeocercas( Context context ) {
        DBHelper dbHelper = DBHelper.getInstance( context );
        if( dbHelper != null ) {
            dbHelper.borraGeocercas();
        }
    }

    /**
     * obtenGeocerca indicando una geocerca específica indicando el número geocerca
     *
     * @param context : contexto de la aplicación para abrir la base de datos
     * @param orden : número específico de la geocerca que se requiere
     * @return : null si la geocerca no existe o regresa la geocerca requerida.
     */
    public static Geocerca obtenGeocerca( Context context, int orden ) {
        // Stays null when there is no DBHelper, so a null result does not by itself tell a missing
        // helper apart from a missing fence.
        Geocerca geocerca = null;
        DBHelper dbHelper = DBHelper.getInstance( context );
        if( dbHelper != null ) {
            geocerca = dbHelper.obtenGeocercaNumero(orden);
        }
        return geocerca;
    }

    /**
     * obtenGeocerca indicando una geocerca específica indicando el tipo de taxi, el nombre de la geocerca y si es
     * geocerca de origen o de destino.
     *
     * @param context : contexto de la aplicación para abrir la base de datos
     * @param tipoTaxi : tipo de taxi asociado a la geocerca
     * @param nombre : nombre de la geocerca requerida
     * @param esGeocercaOrigen : si es geocerca de origen o de destino
     * @return : null si la geocerca no existe o regresa la geocerca requerida.
     */
    public static Geocerca obtenGeocerca( Context context, String tipoTaxi, String nombre, Boolean esGeocercaOrigen ) {
        // Same null fallback as the numbered lookup; the three keys go to DBHelper.obtenGeocerca
        // unchanged.
        Geocerca geocerca = null;
        DBHelper dbHelper = DBHelper.getInstance( context );
        if( dbHelper != null ) {
            geocerca = dbHelper.obtenGeocerca(tipoTaxi, nombre, esGeocercaOrigen);
        }
        return geocerca;
    }

    /**
     * Returns a new list, empty when coordenada is null, holding each stored origin polygon that
     * contains the point, in the order of their numbers.
     */
    public static List<Geocerca> obtenListaDeGeocercasOrigen( Context context, LatLng coordenada ) {
        List<Geocerca> listaGeocercasOrigen = new ArrayList<>();
        if (coordenada == null) { return listaGeocercasOrigen; }

        // The scan asks obtenGeocerca for numbers 0 through count−1, so it reaches only fences
        // stored under those numbers.
        int numeroDeGeocercas = Geocerca.obtenNumeroGeocercas( context );

        for( int i = 0; i < numeroDeGeocercas; i++ ) {
            Geocerca geocerca = Geocerca.obtenGeocerca( context, i );

            // Si el tipo es POLIGONO y es geocerca de origen
            if( Geocerca.TIPO_POLIGONO.compareTo(geocerca.getTipoDesencriptado()) == 0 ) {
                // The type test runs first, so isGeocercaOrigen is evaluated only for polygon
                // fences; any decoded value other than 0 counts as origin, e.g. 1 or 2 both
                // qualify.
                if( geocerca.isGeocercaOrigen() ) {
                    // Verifica si el punto está dentro de la geocerca
                    List<LatLng> puntosGeocerca = geocerca.getCoordenadasDesencriptadas();

                    // Si se obtuvieron puntos para el poligono
                    if( puntosGeocerca.size() > 0 ) {
                        // Si el punto está dentro del poligono se agrega a la lista
                        if( PolyUtil.containsLocation( coordenada, puntosGeocerca, true ) ) {
                            // containsLocation was called with geodesic set to true, so polygon
                            // edges are treated as great-circle segments rather than straight
                            // lines on the map projection; a fence whose coordinates parse to an
                            // empty list was already skipped before this test.
                            listaGeocercasOrigen.add( geocerca );
                        }
                    }
                }
            }
        }
        return listaGeocercasOrigen;
    }

    /**
     * Stores the values as given, with no decoding or validation; the Parcel constructor and
     * writeToParcel use this same field order.
     */
    public Geocerca( String tipoTaxi, String nombre, String fecha, String tipo, String coordenadas,
                     String geocercaOrigen, String usuarioPuedePedirTaxi, String prioridad ) {

        setTipoTaxi(tipoTaxi);
        setNombre(nombre);
        setFecha(fecha);
        setTipo(tipo);
        setCoordenadas(coordenadas);
        setGeocercaOrigen(geocercaOrigen);
        setUsuarioPuedePedirTaxi(usuarioPuedePedirTaxi);
        setPrioridad(prioridad);
    }

    /**
     * All fields start null, so two instances built this way are equal and both hash to 0.
     */
    public Geocerca() {
        setTipoTaxi(null);
        setNombre(null);
        setFecha(null);
        setTipo(null);
        setCoordenadas(null);
        setGeocercaOrigen(null);
        setUsuarioPuedePedirTaxi(null);
        setPrioridad(null);
    }

    /**
     * Each Desencriptado reader calls Utilerias.valorStringDesencriptado on the raw field on every
     * call, while the plain getter returns the raw string.
     */
    public String getTipoTaxiDesencriptado() {
        return Utilerias.valorStringDesencriptado(tipoTaxi);
    }

    public String getTipoTaxi() {
        return tipoTaxi;
    }

    public void setTipoTaxi(String tipoTaxi) {
        this.tipoTaxi = tipoTaxi;
    }

    public String getNombreDesencriptado() {
        return Utilerias.valorStringDesencriptado(nombre);
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getFechaDesencriptada() {
        return Utilerias.valorStringDesencriptado(fecha);
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getTipoDesencriptado() {
        return Utilerias.valorStringDesencriptado(tipo);
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    /**
     * Parses the decoded coordenadas as a JSON array of objects with numeric lat and lng keys,
     * e.g. [{"lat":1.5,"lng":2.5}] gives one LatLng(1.5, 2.5).
     */
    public List<LatLng> getCoordenadasDesencriptadas() {
        List<LatLng> listaDePuntos = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(Utilerias.valorStringDesencriptado(coordenadas));
            for (int i = 0; i < array.length(); i++) {
                double lat;
                double lng;

                JSONObject coordenada = array.getJSONObject(i);

                lat = coordenada.getDouble("lat");
                lng = coordenada.getDouble("lng");

                listaDePuntos.add(new LatLng(lat, lng));
            }
        } catch (JSONException e) {
            // Any JSONException, such as a missing lng key in the third object, discards the
            // points already read and returns an empty list, so callers get either all points or
            // none.
            return new ArrayList<>();
        }
        return listaDePuntos;
    }

    public String getCoordenadas() {
        return coordenadas;
    }

    public void setCoordenadas(String coordenadas) {
        this.coordenadas = coordenadas;
    }

    public boolean isGeocercaOrigen() {
        // Decoded through Utilerias.valorIntDesencriptado; only 0 yields false, e.g. 1 or -1 both
        // give true.
        Integer valor = Utilerias.valorIntDesencriptado(geocercaOrigen);
        return valor != 0;
    }

    public String getGeocercaOrigen() {
        return geocercaOrigen;
    }

    public void setGeocercaOrigen(String geocercaOrigen) {
        this.geocercaOrigen = geocercaOrigen;
    }

    public boolean isUsuarioPuedePedirTaxi() {
        // Same rule as isGeocercaOrigen: only a decoded 0 yields false.
        Integer valor = Utilerias.valorIntDesencriptado(usuarioPuedePedirTaxi);
        return valor != 0;
    }

    public String getUsuarioPuedePedirTaxi() {
        return usuarioPuedePedirTaxi;
    }

    public void setUsuarioPuedePedirTaxi(String usuarioPuedePedirTaxi) {
        this.usuarioPuedePedirTaxi = usuarioPuedePedirTaxi;
    }

    public int getPrioridadInteger() {
        // Returns the decoded int without any range check.
        return Utilerias.valorIntDesencriptado(prioridad);
    }

    public String getPrioridad() {
        return prioridad;
    }

    public void setPrioridad(String prioridad) {
        this.prioridad = prioridad;
    }

    @Override
    public boolean equals( Object o ) {
        // Compares the raw stored strings of all eight fields, with a null field matching only
        // null.
        if( this == o ) { return true; }
        if( !(o instanceof Geocerca) ) { return false; }
        Geocerca geocerca;
        geocerca = (Geocerca) o;
        if (tipoTaxi != null ? !tipoTaxi.equals(geocerca.tipoTaxi) : geocerca.tipoTaxi != null) {
            return false;
        }
        if (nombre != null ? !nombre.equals(geocerca.nombre) : geocerca.nombre != null) {
            return false;
        }
        if (fecha != null ? !fecha.equals(geocerca.fecha) : geocerca.fecha != null) {
            return false;
        }
        if (tipo != null ? !tipo.equals(geocerca.tipo) : geocerca.tipo != null) {
            return false;
        }
        if (coordenadas != null ? !coordenadas.equals(geocerca.coordenadas) : geocerca.coordenadas != null) {
            return false;
        }
        if (geocercaOrigen != null ? !geocercaOrigen.equals(geocerca.geocercaOrigen) : geocerca.geocercaOrigen != null) {
            return false;
        }
        if (usuarioPuedePedirTaxi != null ? !usuarioPuedePedirTaxi.equals(geocerca.usuarioPuedePedirTaxi) : geocerca.usuarioPuedePedirTaxi != null) {
            return false;
        }
        return prioridad != null ? prioridad.equals(geocerca.prioridad) : geocerca.prioridad == null;
    }

    @Override
    public int hashCode() {
        // Combines the same eight raw fields with the 31-multiplier scheme, keeping it consistent
        // with equals; each null field contributes 0.
        int result = tipoTaxi != null ? tipoTaxi.hashCode() : 0;
        result = 31 * result + (nombre != null ? nombre.hashCode() : 0);
        result = 31 * result + (fecha != null ? fecha.hashCode() : 0);
        result = 31 * result + (tipo != null ? tipo.hashCode() : 0);
        result = 31 * result + (coordenadas != null ? coordenadas.hashCode() : 0);
        result = 31 * result + (geocercaOrigen != null ? geocercaOrigen.hashCode() : 0);
        result = 31 * result + (usuarioPuedePedirTaxi != null ? usuarioPuedePedirTaxi.hashCode() : 0);
        result = 31 * result + (prioridad != null ? prioridad.hashCode() : 0);
        return result;
    }

    @Override
	public String toString() {
		// Unlike equals, prints decoded values, so each call runs every decoding reader, including
		// the JSON parse of the coordinates.
		return "Geocerca{" +
				"tipoTaxi='" + getTipoTaxiDesencriptado() + '\'' +
				", nombre='" + getNombreDesencriptado() + '\'' +
				", fecha='" + getFechaDesencriptada() + '\'' +
				", tipo='" + getTipoDesencriptado() + '\'' +
				", coordenadas='" + getCoordenadasDesencriptadas().toString() + '\'' +
				", geocercaOrigen='" + isGeocercaOrigen() + '\'' +
				", usuarioPuedePedirTaxi='" + isUsuarioPuedePedirTaxi() + '\'' +
				", prioridad='" + getPrioridadInteger() + '\'' +
				'}';
	}

	/**
	 * Rebuilds instances through the Parcel constructor, which must read the strings in the order
	 * writeToParcel writes them.
	 */
	public static final Creator<Geocerca> CREATOR = new Creator<Geocerca>() {
        @Override
        public Geocerca createFromParcel( Parcel in ) {
            return new Geocerca(in);
        }

        @Override
        public Geocerca[] newArray( int size ) {
            return new Geocerca[size];
        }
    };

	/**
	 * Reads the eight strings in the exact order writeToParcel writes them; reordering either side
	 * would shift values into the wrong fields.
	 */
	public Geocerca(Parcel in ) {
        tipoTaxi    = in.readString();
        nombre      = in.readString();
        fecha       = in.readString();
        tipo        = in.readString();
        coordenadas = in.readString();
        geocercaOrigen = in.readString();
        usuarioPuedePedirTaxi = in.readString();
        prioridad   = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( tipoTaxi );
        dest.writeString( nombre );
        dest.writeString( fecha );
        dest.writeString( tipo );
        dest.writeString( coordenadas );
        dest.writeString( geocercaOrigen );
        dest.writeString( usuarioPuedePedirTaxi );
        dest.writeString( prioridad );
    }
}
