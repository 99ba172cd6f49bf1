/*
 * Checks model and utility rules that the app's screens and background work depend on. These cover
 * the string and integer cipher, parsing a directions response into points and per-route duration
 * and distance, rejecting a duplicated chat message, a vehicle's parcel round trip and QR code
 * reading, removing old trips from the local database, and splitting a route into colored
 * polylines. Each test builds its own data. The chat list is a singleton and the database is the
 * app's own, so the chat test clears its list first.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.PruebaBase;
import mx.talvemex.TaxiGtoUsuario.chat.Message;
import mx.talvemex.TaxiGtoUsuario.chat.MessageListSingleton;
import mx.talvemex.TaxiGtoUsuario.chat.User;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PuntoDeColor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PuntoDeColorGeocerca;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Viaje;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.BorraDatosAnterioresTask;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.DirectionsJSONParser;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

/** Reglas del modelo en las que descansan los trabajos de la aplicacion. */
public class ReglasModeloTest extends PruebaBase {

    @Test
    public void cifradoDeterministaYReversible() {
        // Encryption is deterministic: the same text always gives the same result, different text
        // gives a different one, and decrypting gives the original back.
        String cifrado = Utilerias.encriptaString("usuario@correo.mx");
        assertEquals(cifrado, Utilerias.encriptaString("usuario@correo.mx"));
        assertNotEquals(cifrado, Utilerias.encriptaString("otro@correo.mx"));
        assertEquals("usuario@correo.mx", Utilerias.valorStringDesencriptado(cifrado));
        assertEquals(Integer.valueOf(42), Utilerias.valorIntDesencriptado(Utilerias.encriptaInteger(42)));
        // Empty text encrypts to empty text, and decrypting the two-letter input "zz" yields ""
        // rather than throwing.
        assertEquals("", Utilerias.encriptaString(""));
        assertEquals("", Utilerias.valorStringDesencriptado("zz"));
    }

    @Test
    public void directionsDaPuntosYDuracionDistanciaPorRuta() throws Exception {
        List<LatLng> puntos = Arrays.asList(new LatLng(21.017, -101.256), new LatLng(21.02, -101.25), new LatLng(21.03, -101.24));
        // An encoded polyline can contain backslashes; they are doubled so the JSON parser does
        // not read them as escape sequences.
        String paso = "{\"polyline\":{\"points\":\"" + PolyUtil.encode(puntos).replace("\\", "\\\\") + "\"}}";
        // One route with one leg and one step: duration 300 s and distance 2100 m.
        JSONObject respuesta = new JSONObject("{\"routes\":[{\"legs\":[{\"duration\":{\"value\":300},\"distance\":{\"value\":2100},\"steps\":[" + paso + "]}]}]}");
        DirectionsJSONParser parser = new DirectionsJSONParser();
        List<List<HashMap<String, String>>> rutas = parser.parse(respuesta);
        assertEquals(1, rutas.size());
        // The single step decodes to the three points in order; a 1e-5 tolerance covers the
        // five-decimal rounding of polyline encoding.
        assertEquals(3, rutas.get(0).size());
        assertEquals(21.03, Double.parseDouble(rutas.get(0).get(2).get("lat")), 1e-5);
        assertEquals(-101.24, Double.parseDouble(rutas.get(0).get(2).get("lng")), 1e-5);
        // Each route's entry holds duration first, then distance, separated by a comma; here it
        // parses to 300 and 2100.
        String[] duracionDistancia = parser.getListaDistanciaDuracion().get(0).split(",");
        assertEquals(300, Double.parseDouble(duracionDistancia[0]), 0);
        assertEquals(2100, Double.parseDouble(duracionDistancia[1]), 0);
    }

    @Test
    public void chatRechazaMensajeRepetido() {
        // The singleton outlives each test, so it is cleared before counting.
        MessageListSingleton lista = MessageListSingleton.getInstance();
        lista.clear();
        User chofer = new User("Juan", "", "OPERADOR");
        assertTrue(lista.add(new Message("Ya voy", chofer, "2026-12-10 10:00:00")));
        // Same text, sender and timestamp count as a repeat and `add` returns false; changing only
        // the timestamp makes a new message, so two remain.
        assertFalse(lista.add(new Message("Ya voy", chofer, "2026-12-10 10:00:00")));
        assertTrue(lista.add(new Message("Ya voy", chofer, "2026-12-10 10:01:00")));
        assertEquals(2, lista.getMessages().size());
    }

    @Test
    public void vehiculoViajaEnParcelYSinSesionEsVacio() {
        Context contexto = RuntimeEnvironment.getApplication();
        // With no saved "MiViaje" session, the vehicle read back is reported as empty.
        assertTrue(Vehiculo.esVehiculoVacio(Sesion.vehiculoLogeado(contexto, "MiViaje")));
        Vehiculo vehiculo = new Vehiculo("T-123", "Nissan", "Tsuru", "S1", "GTO-1", "2015", "Sedan", 9.5, 2, 1,
                "Blanco", "", "", "Gasolina", 4, "F1", "2027-01-01", "P1");
        assertFalse(Vehiculo.esVehiculoVacio(vehiculo));
        Parcel parcel = Parcel.obtain();
        vehiculo.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 before reading; otherwise reading would start after
        // the written data.
        parcel.setDataPosition(0);
        assertEquals(vehiculo, Vehiculo.CREATOR.createFromParcel(parcel));
        // The code after "k=" is returned only for the consulta_concesion.php page; another page
        // with the same parameter gives null.
        assertEquals("ABC", Vehiculo.obtenCodigoLeidoDeQR("https://taxi.example/consulta_concesion.php?k=ABC"));
        assertNull(Vehiculo.obtenCodigoLeidoDeQR("https://taxi.example/otra.php?k=ABC"));
    }

    @Test
    public void seBorranSoloLosViajesEnviadosDeMasDeCincoDias() throws Exception {
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // A-1 is old with flag 1, A-2 is old with flag 0, and A-3 is current with flag 1; only A-1
        // is expected to disappear.
        db.addOrUpdateViajeToDB(viaje("2020-01-01 10:00:00", "A-1"), 1);
        db.addOrUpdateViajeToDB(viaje("2020-01-01 11:00:00", "A-2"), 0);
        db.addOrUpdateViajeToDB(viaje(Utilerias.obtenFechaActual(), "A-3"), 1);
        // `get()` blocks until the task ends, so the read below sees its deletions.
        new BorraDatosAnterioresTask(Robolectric.buildActivity(Activity.class).get()).execute().get();
        List<String> quedan = new ArrayList<>();
        for (Viaje viaje : db.readViajeFromDB(false)) {
            quedan.add(viaje.getVehiculo().getConcesion());
        }
        assertEquals(Arrays.asList("A-3", "A-2"), quedan);
    }

    private static Viaje viaje(String fecha, String concesion) {
        Vehiculo vehiculo = new Vehiculo();
        vehiculo.setConcesion(concesion);
        Operador operador = new Operador();
        operador.setTio("TIO-1");
        // Both dates are the given one, and every other field is the same for all trips, so rows
        // differ only by date and concession.
        return new Viaje(fecha, fecha, "50", "60", "2.1", "300", operador, vehiculo,
                new Ubicacion(21.0, -101.2), new Ubicacion(21.1, -101.3), "u@correo.mx", "", "X1", "Diurna");
    }

    @Test
    public void polilineaPorTramosDeColor() {
        GoogleMap mapa = new GoogleMap();
        List<PuntoDeColorGeocerca> puntos = new ArrayList<>();
        double[][] coordenadas = {{21.0, -101.0}, {21.1, -101.1}, {21.2, -101.2}, {21.3, -101.3}};
        int[] colores = {Color.BLACK, Color.BLACK, Color.RED, Color.RED};
        for (int i = 0; i < coordenadas.length; i++) {
            // A point counts as inside the zone exactly when it is black.
            puntos.add(new PuntoDeColorGeocerca(new PuntoDeColor(new LatLng(coordenadas[i][0], coordenadas[i][1]), colores[i]), colores[i] == Color.BLACK));
        }
        // Two black then two red points give two lines; the black one has three points, one more
        // than the black points themselves.
        PuntoDeColorGeocerca.muestraPolylineColorGeocerca(puntos, mapa, 6);
        assertEquals(2, mapa.getPolylines().size());
        assertEquals(Color.BLACK, mapa.getPolylines().get(0).getColor());
        assertEquals(3, mapa.getPolylines().get(0).getPoints().size());
        // A single point is not enough for a line, so nothing is drawn and null is returned.
        assertNull(PuntoDeColorGeocerca.muestraPolylineColorGeocerca(puntos.subList(0, 1), mapa, 6));
    }
}
