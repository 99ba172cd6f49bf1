/*
 * Shows a Google map for one ride. The factory packs the concession, origin, destination and date
 * strings into the fragment's arguments, onCreate reads them back, and once the view exists the
 * MapView is created and dibujaMapa draws the map. When a date is present, the ready callback
 * hands the map, its view and all four strings to a DownloadRouteTask run on the shared thread
 * pool, with a URL built from the concession and the date. Otherwise it drops one marker at
 * TaximetroUtils' initial coordinates and zooms there. The fragment forwards its resume, pause,
 * destroy and low-memory callbacks to the MapView, which needs them to render.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.TaximetroUtils;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.DownloadRouteTask;

public class MapsFragment extends Fragment {

    /**
     * Argument keys shared by newInstance and onCreate; changing a key on only one side makes
     * onCreate read null for it.
     */
    public static final String CONCESION = "CONCESION";
    public static final String ORIGEN = "ORIGEN";
    public static final String DESTINO = "DESTINO";
    public static final String FECHA = "FECHA";

    private String concesion;
    private String origen;
    private String destino;
    private String fecha;

    private MapView mMapView;
    private GoogleMap mMap;
    private View rootView;

    /**
     * Host activity, set in onAttach and cleared in onDetach; it supplies the context for the
     * permission check and the route task, and onMapReady draws nothing while it is null.
     */
    private FragmentActivity listener;

    /**
     * Fábrica de instancia del fragmento
     *
     * @return Una instancia de MapsFragment
     */
    public static MapsFragment newInstance(String concesion, String origen, String destino, String fecha) {
        // Values travel through setArguments rather than fields so they survive the system
        // recreating the fragment with the empty constructor.
        MapsFragment fragment = new MapsFragment();

        Bundle args = new Bundle();
        args.putString(CONCESION, concesion);
        args.putString(ORIGEN, origen);
        args.putString(DESTINO, destino);
        args.putString(FECHA, fecha);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The framework re-instantiates fragments through a public no-argument constructor, so this
     * one must stay parameterless.
     */
    public MapsFragment() {
        // Obligatorio, constructor vacío.
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity context is kept, and the cast requires that activity to be a
        // FragmentActivity.
        if (context instanceof Activity) {
            listener = (FragmentActivity)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all four strings stay null, which sends dibujaMapa down the
        // default-marker branch.
        if (getArguments() != null) {
            concesion = getArguments().getString(CONCESION);
            origen = getArguments().getString(ORIGEN);
            destino = getArguments().getString(DESTINO);
            fecha = getArguments().getString(FECHA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_maps, container, false);
        return rootView;
    }

    private void dibujaMapa() {
        try {
            // Initializes the Maps SDK before use; any failure is ignored and the map request
            // below still runs.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
        }

        // The callback runs later, so listener may have been cleared by then, which is why it is
        // checked inside.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {

                mMap = googleMap;

                if (mMap != null && listener != null) {
                    // The my-location layer is turned on only when fine location permission is
                    // already granted; no permission is requested here.
                    if (ContextCompat.checkSelfPermission(listener, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mMap.setMyLocationEnabled(true);
                    }

                    if (fecha != null && !"".equals(fecha)) {
                        // Each run of whitespace becomes a single 't' for the URL path, e.g. 'ab
                        // cd' becomes 'abtcd'; the task itself still receives the untouched fecha.
                        String fechaStr = fecha.replaceAll("\\s+","t");

                        DownloadRouteTask myTask = new DownloadRouteTask(listener, mMapView, mMap, concesion, origen, destino, fecha);
                        String urlRuteo = "https://taxi.example/routes/" + concesion + "/" + fechaStr ;
                        // The thread-pool executor lets this download run alongside other
                        // AsyncTasks instead of queueing behind them on the serial default
                        // executor.
                        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlRuteo);

                    } else {
                        try {
                            LatLng latLngCentro = new LatLng(TaximetroUtils.LATITUD_INICIAL, TaximetroUtils.LONGITUD_INICIAL);
                            mMap.addMarker(new MarkerOptions().position(latLngCentro).title("Centro de Querétaro"));
                            // Zoom level 12 centers the camera on the marker; any marker or camera
                            // error is swallowed.
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngCentro, 12));

                        } catch(Exception e) {}
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // rootView is the view inflated in onCreateView, the same object passed in as view.
        mMapView = rootView.findViewById(R.id.fragmentMapView);
        // MapView must receive onCreate before getMapAsync in dibujaMapa is called.
        mMapView.onCreate(savedInstanceState);
        dibujaMapa();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes a late onMapReady skip its drawing instead of using a
        // detached activity.
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        // Posting defers the redraw until the view's message queue runs; each resume requests the
        // map again and, when a date is set, starts another route download.
        mMapView.post( new Runnable() {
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
