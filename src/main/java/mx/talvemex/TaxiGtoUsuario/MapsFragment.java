/*
 * Shows a Google map inside a fragment, either a recorded trip route or a default city-center
 * marker. The factory stores origin, destination and a date key in the arguments, and onCreate
 * reads them back. Once the view exists, the MapView is bound, and dibujaMapa runs there and again
 * after every resume, requesting the map asynchronously. When a date key is present, dibujaRuta
 * loads stored coordinates for it, draws a red polyline with start and end markers, and fits the
 * camera. The fragment forwards its lifecycle events to the MapView, which the map needs to render
 * and release resources.
 */
package mx.talvemex.TaxiGtoUsuario;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.TaximetroUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsFragment extends Fragment {
    /**
     * Argument keys shared by newInstance and onCreate; both must use the same constants for the
     * values to round-trip.
     */
    private static final String ARG_PARAM1 = "origen";
    private static final String ARG_PARAM2 = "destino";
    private static final String ARG_PARAM3 = "fecha";
    private String origen;
    private String destino;
    private String fecha;
    private View rootView;
    private MapView mMapView;
    private GoogleMap mMap;
    /**
     * The hosting activity, set in onAttach and cleared in onDetach. It is used as the context for
     * the permission check and the coordinate lookup.
     */
    private FragmentActivity listener;

    public static MapsFragment newInstance(String origen, String destino, String fecha) {
        MapsFragment fragment = new MapsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, origen);
        args.putString(ARG_PARAM2, destino);
        args.putString(ARG_PARAM3, fecha);
        fragment.setArguments(args);
        return fragment;
    }

    public MapsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            this.listener = (FragmentActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all three fields stay null, so dibujaMapa falls back to the default
        // center marker.
        if (getArguments() != null) {
            origen = getArguments().getString(ARG_PARAM1);
            destino = getArguments().getString(ARG_PARAM2);
            fecha = getArguments().getString(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that onViewCreated can find the MapView inside this inflated layout.
        rootView = inflater.inflate(R.layout.fragment_maps, container, false);
        return rootView;
    }

    /**
     * Runs on both first display and every resume, so each call must rebuild the map content from
     * scratch.
     */
    private void dibujaMapa() {
        try {
            // Any failure to initialize is ignored, and the code goes on to request the map
            // anyway.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception ex) {
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                if (mMap != null) {
                    // Clearing first keeps repeated calls from stacking duplicate polylines and
                    // markers.
                    mMap.clear();
                    // My-location display is enabled only when fine-location permission is already
                    // granted; otherwise the map works without it.
                    if (ContextCompat.checkSelfPermission(listener, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mMap.setMyLocationEnabled(true);
                    }

                    // A non-empty date key selects the route view; null or empty shows the fixed
                    // center at zoom 12.
                    if (fecha != null && !"".equals(fecha)) {
                        dibujaRuta(listener, mMap, origen, destino, fecha);
                    } else {
                        try {
                            LatLng centro = new LatLng(TaximetroUtils.LATITUD_INICIAL, TaximetroUtils.LONGITUD_INICIAL);
                            mMap.addMarker(new MarkerOptions().position(centro).title("Centro de Querétaro"));
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centro, 12));
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns early without drawing if the map, activity or date is null. If the stored data is
     * empty or fails to parse, only the camera framing below still runs.
     */
    private void dibujaRuta(Activity activity, GoogleMap mMap, String origen, String destino, String fecha) {
        // Define origen y destino
        LatLng puntoInicial = null;
        LatLng centro = new LatLng(TaximetroUtils.LATITUD_INICIAL, TaximetroUtils.LONGITUD_INICIAL);
        LatLng puntoFinal = null;
        String nombreOrigen = origen;
        String nombreDestino = destino;

        // Fallback marker titles used when no place name was passed in.
        if (origen == null || "".equals(origen)) {
            nombreOrigen = "Origen";
        }

        if (destino == null || "".equals(destino)) {
            nombreDestino = "Destino";
        }

        if (mMap == null) {
            return;
        }

        if (activity == null) {
            return;
        }

        if (fecha == null) {
            return;
        }

        LatLngBounds.Builder constructorEncuadre = new LatLngBounds.Builder();
        // The stored text must be a JSON object whose "coordenadas" field is itself a JSON array
        // string of objects with "lat" and "lng" string values.
        String coordenadas = TaximetroUtils.leerCoordenadas(activity, fecha);

        // Any parse error inside this block jumps to the empty catch, so a bad point midway means
        // no polyline or markers at all.
        if (!"".equals(coordenadas)) {
            try {
                JSONObject json = new JSONObject(coordenadas);
                String listaCoordenadas = json.getString("coordenadas");

                if (!listaCoordenadas.equals("")) {
                    JSONArray jsonArray = new JSONArray(listaCoordenadas);

                    if (jsonArray.length() > 0) {
                        // Crea una polilinea
                        PolylineOptions polilinea = new PolylineOptions().width(5).color(Color.RED).geodesic(true);

                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject pointObj = jsonArray.getJSONObject(j);
                            String lat = pointObj.getString("lat");
                            String lng = pointObj.getString("lng");
                            Double dLatitud = Double.parseDouble(lat);
                            Double dLongitud = Double.parseDouble(lng);

                            //Busca los puntos (lat-lon) inicial y final
                            if (j == 0) {
                                // The first point becomes the start. Only the last index becomes
                                // the end, so with three points the end is index 2, and with a
                                // single point the end stays null and only the green start marker
                                // is drawn.
                                puntoInicial = new LatLng(dLatitud, dLongitud);
                            } else if (j == jsonArray.length() - 1) {
                                puntoFinal = new LatLng(dLatitud, dLongitud);
                            }

                            LatLng punto = new LatLng(dLatitud, dLongitud);
                            constructorEncuadre.include(punto);
                            polilinea.add(punto);
                        }

                        // The polyline is added only after all points parse, so it is either
                        // complete or absent.
                        mMap.addPolyline(polilinea);

                        if (puntoInicial != null) {
                            mMap.addMarker(new MarkerOptions().position(puntoInicial).title(nombreOrigen).icon(BitmapDescriptorFactory
                                    .defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                            // The camera framing later includes this start point instead of the
                            // fixed city center.
                            centro = puntoInicial;
                        }

                        if (puntoFinal != null) {
                            try {
                                mMap.addMarker(new MarkerOptions().position(puntoFinal).title(nombreDestino).icon(BitmapDescriptorFactory
                                        .defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA)));
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // The bounds hold every route point plus the center. With no route, they hold only the
        // center, so the camera zooms in on it up to the zoom limit.
        try {
            constructorEncuadre.include(centro);
            // Uses the MapView's measured size with 10 pixels of padding. Any failure here is
            // swallowed and leaves the camera where it was.
            CameraUpdate actualizacion = CameraUpdateFactory.newLatLngBounds(constructorEncuadre.build(), mMapView.getMeasuredWidth(), mMapView.getMeasuredHeight(), 10);
            // Zoom limits are set before moving, so the fitted zoom is clamped to the range 6 to
            // 18.
            mMap.setMinZoomPreference(6.0F);
            mMap.setMaxZoomPreference(18.0F);
            mMap.moveCamera(actualizacion);
        } catch (Exception e) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The MapView must receive onCreate before getMapAsync is called in dibujaMapa.
        mMapView = (MapView) rootView.findViewById(R.id.fragmentMapView);
        mMapView.onCreate(savedInstanceState);
        dibujaMapa();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding onResume to the MapView keeps the map rendering; the same applies to pause,
        // destroy and low-memory below.
        mMapView.onResume();
        // Posting delays the redraw until the view has been measured, so the bounds fit uses real
        // dimensions.
        mMapView.post(new Runnable() {
            @Override
            public void run() {
                dibujaMapa();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

}
