package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lee una respuesta con formato de Google Directions (routes[].legs[].steps[].polyline.points)
 * y da los puntos de cada ruta y su duración y distancia.
 */
public class DirectionsJSONParser {

    // "segundos,metros" de cada ruta
    private List<String> listaDistanciaDuracion = new ArrayList<>();

    /**
     * @param jObject Respuesta del servicio de rutas
     * @return Una lista de puntos por ruta; cada punto es un mapa con "lat" y "lng"
     */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) {
        List<List<HashMap<String, String>>> rutas = new ArrayList<>();
        // The list is cleared on each call, so its entries stay index-aligned with the routes
        // returned by this call.
        listaDistanciaDuracion.clear();
        try {
            // A route and its totals are added only after all of its legs are read. On a JSON
            // error, the route being read is dropped from both lists.
            JSONArray jRutas = jObject.getJSONArray("routes");
            for (int i = 0; i < jRutas.length(); i++) {
                JSONArray jTramos = jRutas.getJSONObject(i).getJSONArray("legs");
                List<HashMap<String, String>> camino = new ArrayList<>();
                double segundos = 0;
                double metros = 0;
                for (int j = 0; j < jTramos.length(); j++) {
                    JSONObject tramo = jTramos.getJSONObject(j);
                    // Duration and distance are summed over all legs. For example, legs of 300
                    // s/2000 m and 120 s/900 m store "420.0,2900.0".
                    segundos += tramo.getJSONObject("duration").getDouble("value");
                    metros += tramo.getJSONObject("distance").getDouble("value");
                    JSONArray jPasos = tramo.getJSONArray("steps");
                    for (int k = 0; k < jPasos.length(); k++) {
                        String puntos = jPasos.getJSONObject(k).getJSONObject("polyline").getString("points");
                        List<double[]> lista = decodificaPolilinea(puntos);
                        for (double[] punto : lista) {
                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("lat", Double.toString(punto[0]));
                            hm.put("lng", Double.toString(punto[1]));
                            camino.add(hm);
                        }
                    }
                }
                // A route with no legs or no steps still adds an empty point list and the entry
                // "0.0,0.0".
                rutas.add(camino);
                listaDistanciaDuracion.add(segundos + "," + metros);
            }
        } catch (JSONException e) {
            // Se regresan las rutas leídas hasta el error
        }
        return rutas;
    }

    public List<String> getListaDistanciaDuracion() {
        return listaDistanciaDuracion;
    }

    /**
     * Decodifica una polilínea codificada (algoritmo de Google) en pares {latitud, longitud}
     */
    private List<double[]> decodificaPolilinea(String codificada) {
        List<double[]> puntos = new ArrayList<>();
        int indice = 0;
        int lat = 0;
        int lng = 0;
        // Each point is two deltas from the previous point, for latitude and then longitude. The
        // running totals are in units of 1e-5 degrees, so 2110000 becomes 21.1.
        while (indice < codificada.length()) {
            int[] valor = new int[2];
            for (int n = 0; n < 2; n++) {
                int b;
                int desplazamiento = 0;
                int resultado = 0;
                do {
                    // Each character carries 5 bits offset by 63, and a set 0x20 bit means more
                    // chunks follow. A truncated string throws StringIndexOutOfBoundsException,
                    // which parse does not catch.
                    b = codificada.charAt(indice++) - 63;
                    resultado |= (b & 0x1f) << desplazamiento;
                    desplazamiento += 5;
                } while (b >= 0x20);
                // The lowest bit is the sign. For example, 3 decodes to ~1 = -2, and 4 decodes to
                // 2.
                valor[n] = ((resultado & 1) != 0 ? ~(resultado >> 1) : (resultado >> 1));
            }
            lat += valor[0];
            lng += valor[1];
            puntos.add(new double[]{lat / 1E5, lng / 1E5});
        }
        return puntos;
    }
}
