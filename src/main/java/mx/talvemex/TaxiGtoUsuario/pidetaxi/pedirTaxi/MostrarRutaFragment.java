/*
 * Shows a map with the route between an origin and a destination, and later a taxi marker moving
 * toward the origin. When the map is ready it places the camera on the origin, or on a default
 * point, and turns on the my-location layer if permission is held. If Vehiculo.esVehiculoVacio
 * accepts the session vehicle, it asks ObtenerPolylineaTask for routes, and the task answers
 * through exitoObtenerPolylineaTask or fracasoObtenerPolylineaTask. On success the routes are
 * priced by the type of the geofence at the route's start, the shortest is drawn, and its time and
 * distance are kept for the host activity. The recenter flag and cuentaRecentrar counter are
 * shared by the camera listeners and ponMarcadorTaxiEnCamino, and decide when the camera follows
 * the taxi.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Geocerca;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PuntoDeColorGeocerca;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ruta;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.TaximetroUtils;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.ObtenerPolylineaTask;

public class MostrarRutaFragment extends Fragment
        implements ObtenerPolylineaTask.ObtenerPolylineaTaskListener,
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMyLocationButtonClickListener {
    // the fragment initialization parameters
    private final static String ARG_ZOOM_INICIAL = "ZOOM_INICIAL";
    private final static String ARG_TILT_INICIAL = "TILT_INICIAL";

    /**
     * Zoom limits applied in onMapReady; the initial zoom given to newInstance is animated inside
     * them.
     */
    public static final float VALOR_ZOOM_INICIAL = 19.0F;
    public static final int VALOR_TILT_INICIAL = 70;
    public static final float VALOR_ZOOM_MIN = 6.0F;
    public static final float VALOR_ZOOM_MAX = 18.0F;

    /**
     * Stays 0 when the fragment has no arguments, because onCreate passes the current field value
     * as the default.
     */
    private float mZoomInicial;
    private int mTiltInicial;

    /**
     * Permission request codes; onMapReady only ever requests with PERMISO_ACCESS_FINE_LOCATION.
     */
    public static final int PERMISO_ACCESS_FINE_LOCATION = 2;
    public static final int PERMISO_ACCESS_COARSE_LOCATION = 3;

    public final static String ARG_UBICACION_ORIGEN = "UBICACION_ORIGEN";
    public final static String ARG_UBICACION_DESTINO = "UBICACION_DESTINO";

    /**
     * Padding in pixels left around the bounds when the camera is fitted to a route or to the taxi
     * and origin.
     */
    public static final int ROUTE_PADDING = 70;

    private MostrarRutaFragmentListener mListener;

    private GoogleMap mMap;
    private Ubicacion mUbicacionOrigen;
    private Ubicacion mUbicacionDestino;
    /**
     * Route line that is currently drawn; kept so obtenRutaOptima and quitaPolylinea can remove
     * it.
     */
    private Polyline mPolylineFinal;
    private Marker mTaxiMarker;
    private Marker mOrigenMarker;
    private Marker mDestinoMarker;
    /**
     * Counts taxi updates since the user moved the map; ponMarcadorTaxiEnCamino turns recenter
     * back on once it has reached 5.
     */
    private int cuentaRecentrar;
    private boolean recenter;
    /**
     * Holds "seconds,meters" for the chosen route, for example "600,4500" for 600 s and 4500 m;
     * stays null until a route is found.
     */
    private String mTiempoDistancia;
    /**
     * Last taxi position, bearing and concession, kept so the my-location button can replay the
     * latest update.
     */
    private LatLng mPosicionTaxi;
    private float mBearingTaxi;
    private String mConcesion;

    /**
     * Routes from the last successful request; setListaRutas stores an empty list instead of null.
     */
    private ArrayList<Ruta> mListaRutas;

    public static final int OBTEN_PRECIO = 2;

    private final static boolean DEBUG = false;

    /**
     * Places the values in the fragment arguments, which onCreate reads back, so they survive the
     * fragment being recreated.
     */
    public static MostrarRutaFragment newInstance(float zoomInicial, int tiltInicial,
                                                  Ubicacion ubicacionOrigen,
                                                  Ubicacion ubicacionDestino) {
        MostrarRutaFragment fragment = new MostrarRutaFragment();
        Bundle args = new Bundle();
        args.putFloat(ARG_ZOOM_INICIAL, zoomInicial);
        args.putInt(ARG_TILT_INICIAL, tiltInicial);
        args.putParcelable(ARG_UBICACION_ORIGEN, ubicacionOrigen);
        args.putParcelable(ARG_UBICACION_DESTINO, ubicacionDestino);
        fragment.setArguments(args);
        return fragment;
    }

    public MostrarRutaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mZoomInicial = getArguments().getFloat(ARG_ZOOM_INICIAL,mZoomInicial);
            mTiltInicial = getArguments().getInt(ARG_TILT_INICIAL, mTiltInicial);
            mUbicacionOrigen = getArguments().getParcelable(ARG_UBICACION_ORIGEN);
            mUbicacionDestino = getArguments().getParcelable(ARG_UBICACION_DESTINO);
        }
    }

    /**
     * The map loads asynchronously; onMapReady runs later, and until then mMap is null and map
     * methods do nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_mostrar_ruta, container, false);
        //establece el mapa.
        ((SupportMapFragment)getChildFragmentManager().
                findFragmentById(R.id.mapFragmentMostrarRuta)).
                getMapAsync(this);
        return v;
    }

    /**
     * Only replaces the stored origin; nothing is redrawn until obtenRutaOptima or a taxi update
     * runs.
     */
    public void setmUbicacionOrigen(Ubicacion ubicacionOrigen) {
        mUbicacionOrigen = ubicacionOrigen;
    }

    public void setmUbicacionDestino(Ubicacion ubicacionDestino) {
        mUbicacionDestino = ubicacionDestino;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MostrarRutaFragmentListener, otherwise attaching fails
        // with a RuntimeException.
        if (context instanceof MostrarRutaFragmentListener) {
            mListener = (MostrarRutaFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " se debe implementar el "
                    + "MostrarRutaFragmentListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so route results that arrive after detach skip the listener call.
        mListener = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (mMap != null) {
            // The default point is used when the origin is missing or either coordinate is exactly
            // 0; for example latitude 0 with longitude -101 counts as missing.
            LatLng posicionCameraView = new LatLng(TaximetroUtils.LATITUD_INICIAL, TaximetroUtils.LONGITUD_INICIAL);
            if (mUbicacionOrigen != null &&
                    mUbicacionOrigen.getLatitud() != 0 &&
                    mUbicacionOrigen.getLongitud() != 0) {
                posicionCameraView = mUbicacionOrigen.getCoordenadaLatLng();
            }
            // Starts true so the first route or taxi update fits the camera to what is drawn.
            recenter = true;
            cuentaRecentrar = 0;
            // Si el usuario da permiso habilita la localiación en el mapa
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(
                    getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // When neither location permission is held, only fine location is requested and
                // the rest of this method does not run for this call.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISO_ACCESS_FINE_LOCATION);
                return;
            } else {
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.setOnMyLocationButtonClickListener(this);
                // Registered so that user gestures can pause automatic recentering.
                mMap.setOnCameraMoveStartedListener(this);
                mMap.setMinZoomPreference(VALOR_ZOOM_MIN);
                mMap.setMaxZoomPreference(VALOR_ZOOM_MAX);
            }

            //Mueve la cámara inicial al origen
            mMap.moveCamera(CameraUpdateFactory.newLatLng(posicionCameraView));
            // moveCamera jumps to the target first; the animation then applies the initial zoom
            // and tilt around it.
            CameraPosition currentPlace = new CameraPosition.Builder()
                    .target(posicionCameraView)
                    .zoom(mZoomInicial)
                    .tilt(mTiltInicial)
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
            //obtiene la ruta óptima entre origen y destino.
            Vehiculo vehiculo = Sesion.vehiculoLogeado(getActivity(), "MiViaje");
            if (Vehiculo.esVehiculoVacio(vehiculo)) {
                obtenRutaOptima();
            }
        }
    }

    //Evento que inmediatamente después de pulsar o voltear la cámara con gesto.
    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures pause following; camera moves made by this class report other reasons
        // and leave the flag unchanged.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            recenter = false;
            cuentaRecentrar = 0;
        }
    }


    @Override
    public boolean onMyLocationButtonClick() {
        // Turns following back on and replays the last taxi update. Returning true consumes the
        // click, so the map skips its own move to the user's location.
        recenter = true;
        ponMarcadorTaxiEnCamino(mPosicionTaxi, mBearingTaxi, mConcesion);
        return true;
    }

    public void obtenRutaOptima() {
        // Any earlier dialog is dismissed first, because showProgressDialog replaces the only
        // reference to it.
        dismissProgressDialog();
        showProgressDialog("Obteniendo ruta.",true);
        if (mUbicacionOrigen != null &&
                mUbicacionDestino != null) {
            // The old route is removed before the request, so a stale line is not shown while the
            // new one is calculated.
            if (mPolylineFinal != null) {
                mPolylineFinal.remove();
                mPolylineFinal = null;
            }
            ObtenerPolylineaTask task = new ObtenerPolylineaTask(getActivity(), this,
                    mUbicacionOrigen.getCoordenada(),
                    mUbicacionDestino.getCoordenada(),
                    "Calculando ruta óptima ...");
            task.obtenPolyLinea();
        } else {
            // Without both endpoints nothing is requested, so the dialog is closed right away.
            dismissProgressDialog();
        }
    }

    public ArrayList<Ruta> getListaRutas() {
        return mListaRutas;
    }

    public void setListaRutas(ArrayList<Ruta> listaRutas) {
        if (listaRutas != null) {
            mListaRutas = listaRutas;
        } else {
            mListaRutas = new ArrayList<Ruta>();
        }
    }

    /**
     * A negative index means no route was chosen, so the map is left as it is.
     */
    private void dibujaPoliLinea(int rutaOptima) {
        if (rutaOptima < 0) {
            return;
        }
        if (mMap != null) {
            // clear() removes every marker and line, so the origin and destination markers are
            // added again below.
            mMap.clear();
            //marcador origen
            if (mUbicacionOrigen != null) {
                mOrigenMarker = mMap.addMarker(new MarkerOptions()
                        .position(mUbicacionOrigen.getCoordenadaLatLng())
                        .title(mUbicacionOrigen.getDireccionUbicacion())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.add_marker))
                );
            }
            //Marcador destino
            if (mUbicacionDestino != null) {
                mDestinoMarker = mMap.addMarker(new MarkerOptions()
                        .position(mUbicacionDestino.getCoordenadaLatLng())
                        .title(mUbicacionDestino.getDireccionUbicacion())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.add_marker))
                );
                mDestinoMarker.showInfoWindow();
            }
            //Crea poligono
            if (mListaRutas != null &&
                    mListaRutas.size() > 0 &&
                    rutaOptima < mListaRutas.size()) {
                LatLngBounds.Builder boundsbuilder = new LatLngBounds.Builder();
                for (LatLng latLng : mListaRutas.get(rutaOptima).getListaCoordenadasLatLng()) {
                    boundsbuilder.include(latLng);
                }
                LatLngBounds bounds = boundsbuilder.build();
                //mueve la camara
                if (recenter) {
                    // The camera is fitted to the whole route only while following is on, so a
                    // user who has panned keeps their view.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, ROUTE_PADDING));
                }

                // The coordinates are drawn through PuntoDeColorGeocerca, and the returned line is
                // stored for later removal.
                mPolylineFinal = PuntoDeColorGeocerca.muestraPolylineColorGeocerca(
                        mListaRutas.get(rutaOptima).getListaCoordenadas(),
                        mMap,
                        6);
            }
        }
    }

    @Override
    public void exitoObtenerPolylineaTask(ArrayList<Ruta> rutas) {
        if (rutas != null &&
                rutas.size() > 0) {
            // The first coordinate of the first route is the point looked up against the
            // geofences.
            LatLng latLngDestino = rutas.get(0)
                    .getListaCoordenadas()
                    .get(0)
                    .getPuntoDeColor()
                    .getPunto();
            //Obtiene la geocerca destino
            List<Geocerca> geocercaDestinoList = Geocerca.obtenListaDeGeocercasOrigen(getContext(), latLngDestino);
            // Entries of type "QUERETARO GENERAL" are dropped only when more than one geofence
            // matched; for example [QUERETARO GENERAL, X] becomes [X], but a lone QUERETARO
            // GENERAL is kept.
            if (geocercaDestinoList != null &&
                    geocercaDestinoList.size() > 1) {
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // list is walked.
                Iterator<Geocerca> itGeocerca = geocercaDestinoList.iterator();
                while (itGeocerca.hasNext()) {
                    if ("QUERETARO GENERAL".compareTo(itGeocerca.next().getTipoTaxiDesencriptado()) == 0) {
                        itGeocerca.remove();
                    }
                }
            }
            //Evalúa el resultado
            if (geocercaDestinoList != null &&
                    geocercaDestinoList.size() > 0) {
                // The first remaining geofence's type is the one used to price every route.
                String tipoTaxiGeocercaDestino = geocercaDestinoList.get(0).getTipoTaxiDesencriptado();
                //Calcular precio
                Ruta.actualizaRutaGeocercaPrecios(getContext(), rutas, tipoTaxiGeocercaDestino);
                setListaRutas(rutas);
                // Only this branch prices the routes and notifies the listener.
                int rutaOptima = Ruta.encuentraMenorDistancia(rutas);
                dibujaPoliLinea(rutaOptima);
                mTiempoDistancia = rutas.get(rutaOptima).getTiempoSegundos() + "," +
                        rutas.get(rutaOptima).getDistanciaMetros();
                if (mListener != null) {
                    mListener.onObtenerRutaOptima();
                }
            } else {
                // When no geofence matched, the routes are drawn unpriced, and the time and
                // distance are stored only if the index is inside the list.
                int rutaOptima = Ruta.encuentraMenorDistancia(rutas);
                setListaRutas(rutas);
                dibujaPoliLinea(rutaOptima);
                if (rutaOptima >= 0 && rutaOptima < rutas.size()) {
                    mTiempoDistancia = rutas.get(rutaOptima).getTiempoSegundos() + "," +
                            rutas.get(rutaOptima).getDistanciaMetros();
                }
            }
        } else {
            // A null or empty route list shows the generic route error.
            AccionesDialog dialog = new AccionesDialog();
            dialog.confirmar(getActivity(),
                    getResources().getText(R.string.app_name).toString(),
                    getResources().getText(R.string.error_ruta).toString(),
                    getResources().getText(R.string.aceptar).toString(),
                    null, null, null);
        }
        // Closes the dialog for both success outcomes.
        dismissProgressDialog();
    }

    @Override
    public void fracasoObtenerPolylineaTask(String mensaje) {
        // Shows the generic route error text, not the task's message.
        AccionesDialog dialog = new AccionesDialog();
        dialog.confirmar(getActivity(),
                getResources().getText(R.string.app_name).toString(),
                getResources().getText(R.string.error_ruta).toString(),
                getResources().getText(R.string.aceptar).toString(),
                null, null, null);
        dismissProgressDialog();
    }

    /**
     * Bottom padding lets map controls and camera fitting leave room for a pane of the given
     * height.
     */
    public void setMapPadding(int alturaPane) {
        if (mMap != null) {
            mMap.setPadding(0,0,0,alturaPane);
        }
    }

    public String getTiempoDistancia() {
        return mTiempoDistancia;
    }

    /**
     * Removes only the destination marker and the route; the origin and taxi markers stay.
     */
    public void quitaPolylinea() {
        if (mDestinoMarker != null) {
            mDestinoMarker.remove();
            mDestinoMarker = null;
        }
        if (mPolylineFinal != null) {
            mPolylineFinal.remove();
            mPolylineFinal = null;
        }
    }

    /**
     * The values are stored before the checks, so the my-location button can replay them once the
     * map, origin and concession are all present.
     */
    public void ponMarcadorTaxiEnCamino(LatLng posicion, float bearing, String concesion) {
        mPosicionTaxi = posicion;
        mBearingTaxi = bearing;
        mConcesion = concesion;
        if (posicion != null &&
                mUbicacionOrigen != null &&
                concesion != null &&
                mMap != null) {
            // The first drawable update creates the marker; later ones only rotate and move it.
            if (mTaxiMarker == null) {
                mTaxiMarker = mMap.addMarker(new MarkerOptions()
                        .rotation(bearing)
                        .position(posicion)
                        .title(concesion)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.auto_taxi)));
            } else {
                mTaxiMarker.setRotation(bearing);
                mTaxiMarker.setPosition(posicion);
            }
            // The origin marker may already exist from dibujaPoliLinea; otherwise it is created
            // here.
            if (mOrigenMarker == null) {
                mOrigenMarker = mMap.addMarker(new MarkerOptions()
                        .position(mUbicacionOrigen.getCoordenadaLatLng())
                        .title(mUbicacionOrigen.getDireccionUbicacion())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.add_marker)));
            } else {
                mOrigenMarker.setPosition(mUbicacionOrigen.getCoordenadaLatLng());
                mOrigenMarker.setTitle(mUbicacionOrigen.getDireccionUbicacion());
            }
            if (mTaxiMarker != null &&
                    mOrigenMarker != null) {
                // While following, the camera frames both the taxi and the origin.
                if (recenter) {
                    LatLngBounds.Builder boundsbuilder = new LatLngBounds.Builder();
                    boundsbuilder.include(mTaxiMarker.getPosition());
                    boundsbuilder.include(mOrigenMarker.getPosition());
                    LatLngBounds bounds = boundsbuilder.build();
                    //mueve la camara
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, ROUTE_PADDING));
                }else {
                    // After a gesture, updates 1 to 5 raise the counter to 5, update 6 turns
                    // recenter on, and update 7 moves the camera.
                    if (cuentaRecentrar == 5) {
                        recenter = true;
                        cuentaRecentrar = 0;
                    } else {
                        cuentaRecentrar++;
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface MostrarRutaFragmentListener {
        /**
         * Called after a route has been found and priced by geofence.
         */
        void onObtenerRutaOptima();
    }

    /**
     * Single shared dialog; showProgressDialog overwrites it and dismissProgressDialog closes it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Skips dismissal while the activity is finishing. If getActivity() is null after detach, the
     * exception is caught and nothing is dismissed.
     */
    private void dismissProgressDialog() {
        try {
            if (!(getActivity().isFinishing())) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A cancelable dialog can be closed with back, which only hides it; a touch outside never
     * cancels it.
     */
    private void showProgressDialog(String mensaje, Boolean cancelable) {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(mensaje);
        mProgressDialog.setCancelable(cancelable);
        //Alguna acción al ser cancelado.
        if (cancelable) {
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        }
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }
}
