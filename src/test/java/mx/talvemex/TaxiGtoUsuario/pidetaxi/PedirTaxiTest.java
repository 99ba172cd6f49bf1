package mx.talvemex.TaxiGtoUsuario.pidetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mx.talvemex.TaxiGtoUsuario.PruebaBase;
import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PreferenciasViaje;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.MostrarRutaActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.ObtenerDireccionIntentService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.SeleccionaDestinoActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.SeleccionaOrigenActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.TiposTaxiTableActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

/** Pedir un taxi: origen, búsqueda de un lugar, destino, ruta y tipos de taxi con su precio. */
public class PedirTaxiTest extends PruebaBase {

    // Lugares que conoce el geocodificador de la plataforma (los de Guanajuato, en la zona de servicio del servidor)
    static final Address JARDIN = lugar("Jardín de la Unión, Centro, Guanajuato", "Centro", "Guanajuato", 21.0170, -101.2558);
    static final Address PLAZA_PAZ = lugar("Plaza de la Paz, Centro, Guanajuato", "Centro", "Guanajuato", 21.0180, -101.2530);
    /**
     * About 46 km from the Jardín de la Unión, so it falls outside the 30 km search bias while
     * Plaza de la Paz, about 0.3 km away, falls inside.
     */
    static final Address PLAZA_LEON = lugar("Plaza Principal, Centro, León", "Centro", "León", 21.1220, -101.6820);
    // Fuera del polígono de la zona (al norte), a donde sí se puede ir
    static final Address SANTA_ROSA = lugar("Santa Rosa de Lima, Guanajuato", "Santa Rosa", "Guanajuato", 21.0700, -101.2300);

    @Before
    public void lugaresConocidos() {
        // Every test starts with these same four places known to the geocoder.
        GeocoderDePrueba.lugares = Arrays.asList(JARDIN, PLAZA_PAZ, PLAZA_LEON, SANTA_ROSA);
    }

    @Test
    public void eligeOrigenViendoLosTaxisLibres() throws Exception {
        SeleccionaOrigenActivity origen = iniciaSesion();
        GoogleMap mapa = mapa(origen, R.id.fragmentSelecionaOrigen, R.id.map);
        posicionGps(JARDIN);
        esperaDireccion(origen, JARDIN);
        assertEquals(new LatLng(21.0170, -101.2558), mapa.getCameraPosition().target);
        // Los taxis libres a menos de 5 km del centro del mapa (la app los consulta cada 5 s), con su concesión
        esperaHasta(() -> {
            // Each check advances the main looper by one second, so the 5 s repeating query gets a
            // chance to fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return mapa.getMarkers().size() == 5;
        });
        // The order is asserted, so markers must be added in the order the free taxis are
        // returned.
        assertEquals(Arrays.asList("10101", "10102", "20201", "10103", "20202"), titulos(mapa));

        // "Siguiente" mientras va en camino la siguiente consulta: su respuesta llega, pero ya no se consulta más
        mapa.clear();
        // Advancing 5 s sends the next query; the click below happens before its reply arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        origen.findViewById(R.id.btnSiguiente_locationPicker).performClick();
        SeleccionaDestinoActivity destino = siguientePantalla(origen, SeleccionaDestinoActivity.class);
        Ubicacion elegido = destino.getIntent().getParcelableExtra("UBICACION_ORIGEN");
        assertEquals(JARDIN.getAddressLine(0), elegido.getDireccionUbicacion());
        assertEquals("Guanajuato", elegido.getMunicipio());
        // The reply that was already on its way still draws its five markers.
        esperaHasta(() -> mapa.getMarkers().size() == 5);
        mapa.clear();
        // Twenty seconds of looper time, four query periods, must pass without new markers. The
        // real sleeps let background replies actually arrive.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertTrue(mapa.getMarkers().isEmpty());
    }

    @Test
    public void buscaUnLugarYNoHayServicioFueraDeLaZona() throws Exception {
        SeleccionaOrigenActivity origen = iniciaSesion();
        GoogleMap mapa = mapa(origen, R.id.fragmentSelecionaOrigen, R.id.map);
        posicionGps(JARDIN);
        esperaDireccion(origen, JARDIN);
        // "Plaza" está en León y en Guanajuato: gana la que cae en el sesgo de 30 km alrededor del centro del mapa
        buscaLugar(origen, "Plaza");
        esperaDireccion(origen, PLAZA_PAZ);
        assertEquals(new LatLng(21.0180, -101.2530), mapa.getCameraPosition().target);

        // León está fuera de toda zona de servicio
        buscaLugar(origen, "León");
        esperaDireccion(origen, PLAZA_LEON);
        origen.findViewById(R.id.btnSiguiente_locationPicker).performClick();
        // Lets the error dialog be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(origen.getString(R.string.error_origen), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Outside every service zone the user stays on the origin screen and nothing new is
        // started.
        assertFalse(origen.isFinishing());
        assertNull(shadowOf(origen).getNextStartedActivity());
    }

    @Test
    public void eligeDestinoYRegresaAlOrigen() throws Exception {
        SeleccionaDestinoActivity destino = eligeOrigen();
        MostrarRutaActivity ruta = eligeDestino(destino);
        assertEquals(JARDIN.getAddressLine(0), ((Ubicacion) ruta.getIntent().getParcelableExtra("UBICACION_ORIGEN")).getDireccionUbicacion());
        assertEquals(SANTA_ROSA.getAddressLine(0), ((Ubicacion) ruta.getIntent().getParcelableExtra("UBICACION_DESTINO")).getDireccionUbicacion());

        // Con la ruta ya a la vista, atrás: al destino, con el mapa en él, y otra vez atrás: al origen, con los dos puntos
        esperaHasta(() -> ruta.findViewById(R.id.btnSiguiente).getVisibility() == View.VISIBLE);
        // The route screen is only left once it has finished loading, when its Siguiente button is
        // visible.
        atras(ruta);
        destino = siguientePantalla(ruta, SeleccionaDestinoActivity.class);
        esperaDireccion(destino, SANTA_ROSA);
        atras(destino);
        SeleccionaOrigenActivity origen = siguientePantalla(destino, SeleccionaOrigenActivity.class);
        // Going back to the origin keeps the chosen destination in the intent.
        assertEquals(SANTA_ROSA.getAddressLine(0), ((Ubicacion) origen.getIntent().getParcelableExtra("UBICACION_DESTINO")).getDireccionUbicacion());
        esperaDireccion(origen, JARDIN);
        assertEquals(new LatLng(21.0170, -101.2558), mapa(origen, R.id.fragmentSelecionaOrigen, R.id.map).getCameraPosition().target);
    }

    @Test
    public void sinUbicacionPrecisaElMapaVaAlLugarDadoYAlBuscado() throws Exception {
        MostrarRutaActivity ruta = eligeDestino(eligeOrigen());
        esperaHasta(() -> ruta.findViewById(R.id.btnSiguiente).getVisibility() == View.VISIBLE);
        // El usuario deja a la app solo la ubicación aproximada: el mapa igual va al destino ya elegido y al lugar buscado
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        atras(ruta);
        SeleccionaDestinoActivity destino = siguientePantalla(ruta, SeleccionaDestinoActivity.class);
        esperaDireccion(destino, SANTA_ROSA);
        buscaLugar(destino, "Plaza");
        esperaDireccion(destino, PLAZA_PAZ);
    }

    @Test
    public void veLaRutaColoreadaPorLaZona() throws Exception {
        MostrarRutaActivity ruta = eligeDestino(eligeOrigen());
        GoogleMap mapa = mapa(ruta, R.id.fragmentMostrarRutaMostrarRuta, R.id.mapFragmentMostrarRuta);
        View siguiente = ruta.findViewById(R.id.btnSiguiente);
        esperaHasta(() -> siguiente.getVisibility() == View.VISIBLE);
        // Markers are titled with the origin and destination address lines, in that order.
        assertEquals(Arrays.asList(JARDIN.getAddressLine(0), SANTA_ROSA.getAddressLine(0)), titulos(mapa));
        // Dentro de la zona la línea es de un color y fuera de otro
        assertEquals(2, mapa.getPolylines().size());
        // The route starts inside the zone (black) and ends at Santa Rosa, north of it (red), so
        // exactly two lines are drawn.
        assertEquals(Color.BLACK, mapa.getPolylines().get(0).getColor());
        assertEquals(Color.RED, mapa.getPolylines().get(1).getColor());

        siguiente.performClick();
        TiposTaxiTableActivity tipos = siguientePantalla(ruta, TiposTaxiTableActivity.class);
        // The extra has the form "seconds,meters".
        String[] tiempoDistancia = tipos.getIntent().getStringExtra("TIEMPO_DISTANCIA").split(",");
        float[] metros = new float[1];
        Location.distanceBetween(21.0170, -101.2558, 21.0700, -101.2300, metros);
        // Straight-line distance from the Jardín to Santa Rosa is about 6.47 km, the figure shown
        // on the cards; the route distance must be within 50 m of it.
        assertEquals(metros[0], Double.parseDouble(tiempoDistancia[1]), 50);
        assertTrue(Double.parseDouble(tiempoDistancia[0]) > 0);
    }

    @Test
    public void veLosTiposDeTaxiConSuPrecio() throws Exception {
        TiposTaxiTableActivity tipos = abreTiposDeTaxi();
        // Precio máximo (+30 %) de la ruta de 6.47 km: 3.8 km en la zona y el resto fuera; p. ej. ESTANDAR: banderazo
        // $38 el primer km, $2.60 cada 250 m en la zona y $3.50 fuera = $104, máximo $136
        String viaje = "\nDistancia estimada: 6.47 km\nTiempo estimado: 12 min";
        assertEquals(Arrays.asList("ESTANDAR: $136.00" + viaje, "EJECUTIVO: $195.00" + viaje, "ACCESIBLE: $136.00" + viaje), tarjetas(tipos));

        // La tarifa de ACCESIBLE aún no entra en vigor: ese tipo no se ofrece, los demás sí
        DBHelper db = DBHelper.getInstance(app);
        // Tariffs are stored at positions 0 to count-1.
        for (int i = 0; i < db.getNumeroTarifasAlmacenadas(); i++) {
            PreferenciasViaje tarifa = db.obtenPreferenciasViajeDeNumeroPreferencia(i);
            if ("ACCESIBLE".equals(tarifa.getTipoTaxiDesencriptado())) {
                // The application date is stored encrypted like the other tariff fields; a date
                // far in the future keeps the tariff from applying.
                tarifa.setFechaHoraAplicacion(Utilerias.encriptaString("2099-01-01 00:00:00"));
                db.guardaPreferenciasViaje(tarifa, i);
            }
        }
        // A new screen with the same intent reads the tariffs again from the database.
        tipos = Robolectric.buildActivity(TiposTaxiTableActivity.class, tipos.getIntent()).setup().get();
        assertEquals(Arrays.asList("ESTANDAR: $136.00" + viaje, "EJECUTIVO: $195.00" + viaje), tarjetas(tipos));
    }

    // Pasos compartidos

    /** Inicia sesión, llega la posición GPS en el Jardín de la Unión y el usuario la elige como origen */
    private SeleccionaDestinoActivity eligeOrigen() throws Exception {
        SeleccionaOrigenActivity origen = iniciaSesion();
        posicionGps(JARDIN);
        esperaDireccion(origen, JARDIN);
        origen.findViewById(R.id.btnSiguiente_locationPicker).performClick();
        return siguientePantalla(origen, SeleccionaDestinoActivity.class);
    }

    /** En la pantalla del destino el usuario busca Santa Rosa de Lima y la elige */
    private MostrarRutaActivity eligeDestino(SeleccionaDestinoActivity destino) {
        // The destination screen first centers on the origin.
        esperaDireccion(destino, JARDIN);
        buscaLugar(destino, "Santa Rosa");
        esperaDireccion(destino, SANTA_ROSA);
        destino.findViewById(R.id.btnSiguiente_locationPicker).performClick();
        return siguientePantalla(destino, MostrarRutaActivity.class);
    }

    /**
     * Del inicio de sesión a los tipos de taxi: origen Jardín de la Unión, destino Santa Rosa de Lima; la pantalla
     * recibe UBICACION_ORIGEN y UBICACION_DESTINO (Ubicacion) y TIEMPO_DISTANCIA ("segundos,metros"), y las rutas
     * quedan en ListaRutasSingleton
     */
    private TiposTaxiTableActivity abreTiposDeTaxi() throws Exception {
        MostrarRutaActivity ruta = eligeDestino(eligeOrigen());
        View siguiente = ruta.findViewById(R.id.btnSiguiente);
        esperaHasta(() -> siguiente.getVisibility() == View.VISIBLE);
        siguiente.performClick();
        return siguientePantalla(ruta, TiposTaxiTableActivity.class);
    }

    /** El mapa (del sustituto de Maps) del fragmento que está en ese contenedor */
    private static GoogleMap mapa(FragmentActivity actividad, int contenedor, int idMapa) {
        Fragment fragmento = actividad.getSupportFragmentManager().findFragmentById(contenedor);
        // A one-element array lets the callback store the map it receives.
        GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) fragmento.getChildFragmentManager().findFragmentById(idMapa)).getMapAsync(m -> mapa[0] = m);
        esperaHasta(() -> mapa[0] != null);
        return mapa[0];
    }

    private static List<String> titulos(GoogleMap mapa) {
        List<String> titulos = new ArrayList<>();
        for (Marker marcador : mapa.getMarkers()) {
            titulos.add(marcador.getTitle());
        }
        return titulos;
    }

    /** Las tarjetas de la lista de tipos de taxi: "tipo: datos del viaje" */
    private static List<String> tarjetas(TiposTaxiTableActivity tipos) {
        RecyclerView lista = tipos.findViewById(R.id.rvTipoTaxi);
        // Only children already laid out are read, so pending layout passes run first.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> tarjetas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            View tarjeta = lista.getChildAt(i);
            tarjetas.add(((TextView) tarjeta.findViewById(R.id.tvTipoTaxi)).getText() + ": "
                    + ((TextView) tarjeta.findViewById(R.id.tvDatosViaje)).getText());
        }
        return tarjetas;
    }

    /** El usuario oprime la tecla Atrás */
    private static void atras(Activity actividad) {
        // Android only treats Back as pressed on key up when it followed a tracked key down, so
        // both events are needed.
        actividad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        actividad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** El GPS del teléfono da esa posición */
    private void posicionGps(Address lugar) {
        Location posicion = new Location(LocationManager.GPS_PROVIDER);
        posicion.setLatitude(lugar.getLatitude());
        posicion.setLongitude(lugar.getLongitude());
        posicion.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(posicion);
    }

    /**
     * Android corre los servicios de direcciones que pidió el mapa, hasta que la pantalla muestra la dirección del
     * lugar en el centro del mapa con su botón "Siguiente"
     */
    private void esperaDireccion(Activity actividad, Address lugar) {
        TextView direccion = actividad.findViewById(R.id.locationMarkertext);
        View siguiente = actividad.findViewById(R.id.containerBtnSiguiente_locationPicker);
        esperaHasta(() -> {
            Intent servicio;
            // Every started service is drained and only the address service runs, synchronously.
            // Draining inside the wait catches requests started by later map moves.
            while ((servicio = shadowOf(app).getNextStartedService()) != null) {
                if (ObtenerDireccionIntentService.class.getName().equals(servicio.getComponent().getClassName())) {
                    Robolectric.buildIntentService(ObtenerDireccionIntentService.class, servicio).create().handleIntent().destroy();
                }
            }
            // contentEquals compares the String with the CharSequence the TextView returns.
            return lugar.getAddressLine(0).contentEquals(direccion.getText()) && siguiente.getVisibility() == View.VISIBLE;
        });
    }

    /** Toca la pregunta, escribe el texto en la búsqueda de Places y el lugar encontrado vuelve a la pantalla */
    private static void buscaLugar(Activity actividad, String texto) {
        actividad.findViewById(R.id.tvTextoPregunta).performClick();
        // Assumes the next started activity is the search request made by the tap.
        Intent pedido = shadowOf(actividad).getNextStartedActivity();
        AutocompleteActivity busqueda = Robolectric.buildActivity(AutocompleteActivity.class, pedido).setup().get();
        // The search screen's content is a layout whose first child is the text field and whose
        // second child is the search button.
        LinearLayout vista = (LinearLayout) ((ViewGroup) busqueda.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) vista.getChildAt(0)).setText(texto);
        ((Button) vista.getChildAt(1)).performClick();
        esperaHasta(busqueda::isFinishing);
        // Hands the search result back as the activity result of the original request.
        shadowOf(actividad).receiveResult(pedido, shadowOf(busqueda).getResultCode(), shadowOf(busqueda).getResultIntent());
    }

    private static Address lugar(String linea, String colonia, String ciudad, double latitud, double longitud) {
        Address lugar = new Address(new Locale("es", "MX"));
        lugar.setAddressLine(0, linea);
        // The feature name is the text before the first comma, e.g. "Plaza de la Paz".
        lugar.setFeatureName(linea.split(",")[0]);
        lugar.setSubLocality(colonia);
        lugar.setLocality(ciudad);
        lugar.setAdminArea("Guanajuato");
        lugar.setCountryName("México");
        lugar.setCountryCode("MX");
        lugar.setLatitude(latitud);
        lugar.setLongitude(longitud);
        return lugar;
    }
}
