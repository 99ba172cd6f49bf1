/*
 * Fetches the point list of a trip's route and draws it on a GoogleMap. A copy stored on disk
 * under the trip date is preferred; otherwise the URL is read and a non-empty answer is stored
 * under that date. doInBackground returns an empty string whenever nothing could be read.
 * onPostExecute hands every non-null result to dibujaRuta on the UI thread. There, the points
 * become a red polyline with a green start marker and a magenta end marker, and the camera is
 * fitted to them or, with no points, to the initial position.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.TaximetroUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recupera la ruta de un viaje.
 */
public class DownloadRouteTask extends AsyncTask<String, Void, String> {
    private Context mContext;
    private MapView mMapView;
    private GoogleMap mMap;
    private String mConcesion;
    private String mOrigen;
    private String mDestino;
    /**
     * Key under which the coordinates are stored on disk, so each trip date has its own stored
     * copy.
     */
    private String mFecha;

    public DownloadRouteTask(Context context, MapView mapView, GoogleMap map, String concesion, String origen, String destino, String fecha) {
        this.mContext = context;
        this.mMapView = mapView;
        this.mMap = map;
        this.mConcesion = concesion;
        this.mOrigen = origen;
        this.mDestino = destino;
        this.mFecha = fecha;
    }

    protected String doInBackground(String... urls) {
        // Only the first URL is used; an empty URL skips both disk and network.
        String urlCoordenadas = urls[0];

        String respuesta;
        String json;

        // No puede ser un cadena vacía.
        if ("".compareTo(urlCoordenadas) == 0) {
            return "";
        }

        // Intenta a leer del disco el archivo con las coordenadas.
        try {
            // A non-empty stored copy is returned at once and the URL is never contacted; any read
            // error falls through to the network.
            json = TaximetroUtils.leerCoordenadas(this.mContext, this.mFecha);

            if (json != null && !"".equals(json)) {
                return json;
            }
        } catch (Exception ex) {
            ;
        }

        // No existe el archivo lo leemos por internet.
        try (BufferedReader in =
                     new BufferedReader(
                             new InputStreamReader(new URL(urlCoordenadas).openStream()))) {

            respuesta = "";
            // Lines are joined without separators, which JSON tolerates because line breaks can
            // only sit between tokens.
            while ((json = in.readLine()) != null) {
                respuesta += json;
            }

            if (respuesta != null && !"".equals(respuesta)) {
                // Only non-empty answers are stored, so an empty reply is fetched again next time.
                TaximetroUtils.guardarCoordenadas(this.mContext, this.mFecha, respuesta);
                return respuesta;
            } else {
                return "";
            }
        } catch (Exception ex) {
            // Network or read errors are ignored and end in the empty result below.
            ;
        }

        // No se pudo leer nada del disco ni por internet.
        return "";
    }

    protected void onPostExecute(String result) {
        // An empty result still reaches dibujaRuta, which then only positions the camera.
        if (result != null) {
            dibujaRuta(this.mContext, this.mMapView, this.mMap, this.mOrigen, this.mDestino, result);
        }
    }

    /**
     * Despliega la ruta del viaje.
     */
    private void dibujaRuta(Context context, MapView mapa, GoogleMap map, String origen, String destino, String coordenadas) {
        // Starts as the initial map position, so the camera still has a point to frame when the
        // route cannot be drawn.
        LatLng latLngPosicion = null;

        LatLng ptoOrigen = null;
        LatLng ptoDestino = null;

        String tituloOrigen = origen;
        String tituloDestino = destino;
        double latitud;
        double longitud;

        latLngPosicion = new LatLng(TaximetroUtils.LATITUD_INICIAL, TaximetroUtils.LONGITUD_INICIAL);

        if (origen == null || "".equals(origen)) {
            tituloOrigen = "Origen";
        }

        if (destino == null || "".equals(destino)) {
            tituloDestino = "Destino";
        }

        // Without a context, a map or coordinates, nothing is drawn and the camera is left alone.
        if (context != null && map != null && coordenadas != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            if (!"".equals(coordenadas)) {
                try {
                    JSONObject json = new JSONObject(coordenadas);
                    // The "coordenadas" value is read as a string and parsed as an array of
                    // objects whose "lat" and "lng" are numeric strings.
                    String coord = json.getString("coordenadas");

                    if (!coord.equals("")) {
                        JSONArray jsonArray = new JSONArray(coord);

                        if (jsonArray.length() > 0) {
                            PolylineOptions lineaRuta = new PolylineOptions().width(5).color(Color.RED).geodesic(true);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject cordenadas = jsonArray.getJSONObject(i);

                                String lat = cordenadas.getString("lat");
                                String lon = cordenadas.getString("lng");

                                latitud = Double.parseDouble(lat);
                                longitud = Double.parseDouble(lon);

                                // The first point becomes the origin and the last becomes the
                                // destination. With three points, index 0 gets the green marker,
                                // index 2 the magenta one, and index 1 only joins the line. A
                                // one-point route has an origin but no destination marker.
                                if (i == 0) {
                                    ptoOrigen = new LatLng(latitud, longitud);
                                } else {
                                    if (i == (jsonArray.length() - 1)) {
                                        ptoDestino = new LatLng(latitud, longitud);
                                    }
                                }

                                LatLng point = new LatLng(latitud, longitud);

                                builder.include(point);
                                lineaRuta.add(point);
                            }
                            // Parse errors stop processing before this line, so a bad point leaves
                            // no partial polyline and no markers.
                            map.addPolyline(lineaRuta);

                            if (ptoOrigen != null) {
                                map.addMarker(new MarkerOptions().position(ptoOrigen).title(tituloOrigen).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                                // The camera keeps the route start in its bounds instead of the
                                // initial position.
                                latLngPosicion = ptoOrigen;
                            }

                            if (ptoDestino != null) {
                                map.addMarker(new MarkerOptions().position(ptoDestino).title(tituloDestino).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA)));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any malformed JSON is ignored and falls through to the camera update.
                    ;
                }
            }

            try {
                // Including at least this point keeps the bounds from being empty, so build() has
                // something to frame even with no route.
                builder.include(latLngPosicion);
                // The bounds fill the measured size of the MapView with 10 pixels of padding; any
                // error from this camera step is ignored.
                CameraUpdate cLatLngZoom = CameraUpdateFactory.newLatLngBounds(builder.build(), mapa.getMeasuredWidth(), mapa.getMeasuredHeight(), 10);

                map.setMinZoomPreference(6.0f);
                map.setMaxZoomPreference(18.0f);

                map.moveCamera(cLatLngZoom);
            } catch (Exception e) {
                ;
            }
        }
    }
}
