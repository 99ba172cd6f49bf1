/*
 * Lets the user choose a point by moving a Google map: the camera centre is the selection. When
 * the map is ready it centres on a default point, then moves the camera either to the given
 * initial location or to a one-shot GPS fix. Each time the camera stops, the centre is reported to
 * the host activity and sent to a background service for an address. AddressResultReceiver stores
 * the address fields and shows the next button, which hands a full Ubicacion to the host. Tapping
 * the question label opens Places autocomplete biased around the centre, and a chosen place moves
 * the camera and starts the same cycle again.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.VehiculoMapa;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.servicioGPS.ServicioGPS;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.TaximetroUtils;

/**
 * The host activity must implement LocationPickerFragmentListener. The fragment is also the
 * map-ready callback and the ServicioGPS listener, so map, GPS and geocoding results all come back
 * into this one object.
 */
public class LocationPickerFragment extends Fragment implements OnMapReadyCallback, ServicioGPS.ServicioGPSListener {

    /**
     * Puedes agregar los siguientes argumentos al momento de crear la instancia del fragmento:
     * ZOOM_INICIAL: el zoom inicial default a 15.
     * TILT_INICIAL la inclinación inicial default a cero
     * TEXTO_PREGUNTA: el texto de la etiqueta en la parte superior de un mapa.
     * TEXTO_BOTON: el texto del boton de siguiente (cuando se obtiene la ubicacion)
     **/
    public static final String ARG_UBICACION_ORIGEN = "UBICACION_ORIGEN";
    public static final String ARG_UBICACION_DESTINO = "UBICACION_DESTINO";

    private static final String ARG_ZOOM_INICIAL = "ZOOM_INICIAL";
    private static final String ARG_TILT_INICIAL = "TILT_INICIAL";
    private static final String ARG_TEXTO_PREGUNTA = "TEXTO_PREGUNTA";
    private static final String ARG_TEXTO_BOTON = "TEXTO_BOTON";
    private static final String ARG_UBICACION_INICIAL = "UBICACION_INICIAL";
    private static final String ARG_MOSTRAR_ENCABEZADO = "ARG_MOSTRAR_ENCABEZADO";

    private static final boolean DEBUG = false;

    // Constantes para permisos
    public static final int PERMISO_ACCESS_FINE_LOCATION = 2;
    public static final int PERMISO_ACCESS_COARSE_LOCATION = 3;
    private static final int REQUEST_CODE_AUTOCOMPLETE = 1;

    /**
     * Valores default si no estan definidos en la instancia del fragmento
     */
    public static final float VALOR_ZOOM_INICIAL = 15;
    public static final int VALOR_TILT_INICIAL = 0;

    private static final boolean OCULTAR_ENCABEZADO = false;
    private static final int OCULTA_ENCABEZADO_DELAY_MILLIS = 2000;

    protected String mDireccion;
    protected String mPais;
    protected String mCodigoPais;
    protected String mCalle;
    protected String mNumero;
    protected String mColonia;
    protected String mCiudad;
    protected String mEstado;
    protected String mCodigoPostal;
    protected String mComoSeLeDice;

    /**
     * Current map centre. It is written only by the camera-idle listener and is read by the next
     * button, the autocomplete launcher and onMapReady; it stays null until the camera first comes
     * to rest.
     */
    private LatLng mCenterLatLong;
    private AddressResultReceiver mResultReceiver;
    private float mZoomInicial;
    private int mTiltInicial;
    private String mTextoPregunta;
    private String mTextoBoton;
    private boolean mMostrarEncabezado;
    /**
     * When set, this point replaces the GPS fix as the first camera target, and GPS is not started
     * for it.
     */
    private Ubicacion mUbicacionInicial;
    /**
     * las vistas que se usan para mostrar mensajes.
     */
    private RelativeLayout mVistaEncabezado;
    private TextView mTvEncabezado;
    private TextView mLocationMarkerText;
    private TextView mTvTextoPregunta;
    private CardView mCardViewBtnSiguiente;
    private Button mBtnSiguiente;

    /**
     * Pixel heights covered by the question bar at the top and the button card at the bottom. They
     * are given to the map as padding so that the camera target, and therefore the selected point,
     * is centred in the visible strip between them.
     */
    private int mPaddingArriba;
    private int mPaddingAbajo;
    /**
     * Define la lista de interfaces implementadas por las actividades que contienen este fragmento
     */
    private LocationPickerFragmentListener mListener;
    /**
     * Servicio que obtiene la ubicacion geografica del dispositivo. Se utiliza para
     * establecer el centro del mapa de forma predeterminada.
     */
    private ServicioGPS mServicioGPS;
    /**
     * Proporciona acceso al API de Google
     */
    private GoogleMap mMap;
    private FragmentActivity mContext;
    private final Handler mOcultaEncabezadoHandler = new Handler();
    /**
     * When run, hides the welcome header through ocultaEncabezado.
     */
    private final Runnable mOcultaEncabezadoRunnable = new Runnable() {
        @Override
        public void run() {
            ocultaEncabezado();
        }
    };

    /**
     * Packs every setting into the arguments Bundle so that onCreate can read them back after the
     * fragment is recreated.
     */
    public static LocationPickerFragment newInstance(float zoomInicial, int tiltInicial,
                                                     String textoPregunta, String textoBoton,
                                                     Ubicacion ubicacionInicial,
                                                     boolean mostrarEncabezado) {
        LocationPickerFragment fragment = new LocationPickerFragment();
        Bundle args = new Bundle();
        args.putFloat(ARG_ZOOM_INICIAL, zoomInicial);
        args.putInt(ARG_TILT_INICIAL, tiltInicial);
        args.putString(ARG_TEXTO_PREGUNTA, textoPregunta);
        args.putString(ARG_TEXTO_BOTON, textoBoton);
        args.putParcelable(ARG_UBICACION_INICIAL, ubicacionInicial);
        args.putBoolean(ARG_MOSTRAR_ENCABEZADO, mostrarEncabezado);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Defaults are set first and then overridden by whichever keys are present in the arguments.
     * mMostrarEncabezado reads with a false default when its key is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mZoomInicial = VALOR_ZOOM_INICIAL;
        mTiltInicial = VALOR_TILT_INICIAL;
        mTextoPregunta = getString(R.string.texto_pregunta_origen);
        mTextoBoton = getString(R.string.texto_boton_origen);
        mUbicacionInicial = null;
        mPaddingArriba = 0;
        mPaddingAbajo = 0;
        mMostrarEncabezado = OCULTAR_ENCABEZADO;
        if (getArguments() != null) {
            mZoomInicial = getArguments().getFloat(ARG_ZOOM_INICIAL, mZoomInicial);
            mTiltInicial = getArguments().getInt(ARG_TILT_INICIAL, mTiltInicial);
            mTextoPregunta = getArguments().getString(ARG_TEXTO_PREGUNTA, mTextoPregunta);
            mTextoBoton = getArguments().getString(ARG_TEXTO_BOTON, mTextoBoton);
            mUbicacionInicial = getArguments().getParcelable(ARG_UBICACION_INICIAL);
            mMostrarEncabezado = getArguments().getBoolean(ARG_MOSTRAR_ENCABEZADO);
        }
    }

    /**
     * Creates the GPS service on first use and reuses it afterwards. The last known position is
     * applied at once; changeMap ignores it if it is null, and a later fix arrives through
     * cambioUbicacion.
     */
    public void activaGPS() {
        if (mServicioGPS == null) {
            mServicioGPS = new ServicioGPS((AppCompatActivity) getActivity(), this, 7000, 5);
            mServicioGPS.activarPeticionesUbicacion();
        } else {
            mServicioGPS.activarPeticionesUbicacion();
        }

        // Gives the camera an immediate position from the cached fix, without waiting for a new
        // reading.
        changeMap(mServicioGPS.lastKnowPosition());
    }

    /**
     * Turns off location updates and drops the service, so the next activaGPS builds a new one.
     */
    public void detenerSolicitarActivarUbicacion() {
        if (mServicioGPS != null)
            mServicioGPS.desactivarPeticionesUbicacion();

        mServicioGPS = null;
    }

    /**
     * Restarts location requests and recentres the map on the last known position.
     */
    @Override
    public void cerrar() {
        activaGPS();
    }

    /**
     * Stops GPS, recentres on the initial location or the last known position, and reinstalls the
     * camera listeners.
     */
    @Override
    public void abrir() {
        detenerSolicitarActivarUbicacion();
        obtenUbicacionActual();
        mueveCamaraMapa();
    }

    public void ocultaEncabezado() {
        mVistaEncabezado.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds the views, starts loading the map asynchronously and measures the padding once layout
     * is done. The next button card starts hidden and appears only after an address arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Se infla el layout
        final View rootView = inflater.inflate(R.layout.fragment_location_picker, container, false);
        // Se obtiene el textView
        mLocationMarkerText = rootView.findViewById(R.id.locationMarkertext);
        mTvTextoPregunta = rootView.findViewById(R.id.tvTextoPregunta);
        mTvTextoPregunta.setText(mTextoPregunta);
        // Autocomplete opens only from the question label; openAutocompleteActivity refuses while
        // the centre is still unknown.
        mTvTextoPregunta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAutocompleteActivity();
            }
        });
        mTvEncabezado = rootView.findViewById(R.id.tvEncabezado);
        mVistaEncabezado = rootView.findViewById(R.id.vistaEncabezado);
        // When shown, the header greets the logged-in user by name, or with a plain greeting if no
        // session user is found.
        if (!mMostrarEncabezado) {
            mVistaEncabezado.setVisibility(View.INVISIBLE);
        } else {
            String textoBienvenida;
            UsuarioTaxi usuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(getActivity());
            if (usuarioTaxi != null) {
                textoBienvenida = "Bienvenido " + usuarioTaxi.getNombre();
            } else {
                textoBienvenida = "Bienvenido";
            }
            mTvEncabezado.setText(textoBienvenida);
            mVistaEncabezado.setVisibility(View.VISIBLE);
        }

        mBtnSiguiente = rootView.findViewById(R.id.btnSiguiente_locationPicker);
        mBtnSiguiente.setText(mTextoBoton);
        mBtnSiguiente.setVisibility(View.VISIBLE);
        mCardViewBtnSiguiente = rootView.findViewById(R.id.containerBtnSiguiente_locationPicker);
        // Hidden until the first reverse-geocode result, so the user cannot confirm a point that
        // has no address yet.
        mCardViewBtnSiguiente.setVisibility(View.INVISIBLE);
        mBtnSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until the camera has rested at least once and an address has
                // come back.
                if (mCenterLatLong != null && mDireccion != null) {
                    Ubicacion ubicacionSeleccionada = new Ubicacion(
                            mCenterLatLong.latitude,
                            mCenterLatLong.longitude,
                            mDireccion,
                            mPais,
                            mEstado,
                            mCiudad,
                            mColonia);
                    onButtonSiguientePressed(ubicacionSeleccionada);
                }
            }
        });
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // The Handler is created here on the main thread, so onReceiveResult runs on that thread
        // and may update views.
        mResultReceiver = new AddressResultReceiver(new Handler());
        /**
         * Estas vistas no se renderizan hasta despues de onCreateView, asi que calcula las dimensiones
         * despues de que las vistas se remideron.
         */
        rootView.post(new Runnable() {
            // Runs after layout, when getBottom and getTop are real. If the map is already ready
            // the padding is applied here; otherwise onMapReady applies the stored values.
            @Override
            public void run() {
                mPaddingArriba = rootView.findViewById(R.id.containerTextoPregunta).getBottom();
                // Bottom padding is the height below the top edge of the button card: for example,
                // root height 1000 and card top 880 give 120.
                mPaddingAbajo = rootView.getMeasuredHeight() - rootView.findViewById(R.id
                        .containerBtnSiguiente_locationPicker).getTop();
                if (mMap != null) {
                    mMap.setPadding(0, mPaddingArriba, 0, mPaddingAbajo);
                }
            }
        });

        return rootView;
    }

    // Llamarlo cuando el boton siguiente se oprime.
    public void onButtonSiguientePressed(Ubicacion ubicacionSeleccionada) {
        // After onDetach the listener is null and the selection is dropped.
        if (mListener != null) {
            mListener.onClickButtonSiguiente(ubicacionSeleccionada);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to AppCompatActivity, so a host of another type fails here with
        // ClassCastException, before the listener check.
        mContext = (AppCompatActivity) context;

        // Verificar que la actividad que contiene fragment a implementado el interfaz listener
        if (context instanceof LocationPickerFragmentListener) {
            mListener = (LocationPickerFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " se debe implementar el LocationPickerFragmentListener");
        }

        // An empty Places key shows a toast and then stops attachment with an exception.
        String apiKey = getString(R.string.places_api_key);
        // Se requiere la API key de Places
        if (apiKey.equals("")) {
            Toast.makeText(mContext, getString(R.string.error_api_key), Toast.LENGTH_LONG).show();
            throw new RuntimeException(context.toString()
                    + " " + getString(R.string.error_api_key));
        }

        // Inicializar el SDK
        if (!Places.isInitialized()) {
            // Places is initialised once per process; later attachments reuse it.
            Places.initialize(mContext, apiKey);
        }

    }

    /**
     * Clearing the listener makes later camera-idle reports and button taps skip the host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Applies the padding that was already measured, puts the camera on a starting point, then
     * moves it to the real start and installs the camera listeners.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setPadding(0, mPaddingArriba, 0, mPaddingAbajo);
        /* *****
         * Seleccionar posicion inicial
         *   Preferencia 1: mCenterLatLong
         *   Preferencia 2: la posicion inicial por defecto
         **/
        LatLng posicionInicial;
        // A centre with either coordinate exactly zero is treated as unset and the default point
        // from TaximetroUtils is used. A non-null centre can only come from an earlier camera
        // idle.
        if (mCenterLatLong != null
                && mCenterLatLong.latitude != 0
                && mCenterLatLong.longitude != 0) {
            posicionInicial = mCenterLatLong;
        } else {
            posicionInicial = new LatLng(TaximetroUtils.LATITUD_INICIAL, TaximetroUtils.LONGITUD_INICIAL);
        }

        // moveCamera jumps without animation; the animated move to the real start comes from
        // changeMap.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(posicionInicial));

        // With no initial location GPS is used; otherwise obtenUbicacionActual centres on the
        // given point.
        if (mUbicacionInicial == null) {
            activaGPS();
        } else {
            obtenUbicacionActual();
        }
        // The listeners are installed after the first camera moves, and camera idle then geocodes
        // the final centre.
        mueveCamaraMapa();
    }

    /**
     * Chooses the camera target: the fragment argument when present, otherwise GPS through
     * activaGPS.
     */
    private void obtenUbicacionActual() {
        if (mUbicacionInicial == null) {
            activaGPS();
        } else {
            // Wraps the stored coordinates in a Location only so that changeMap can take them; the
            // provider name is left empty.
            Location locationInicial = new Location("");
            locationInicial.setLatitude(mUbicacionInicial.getLatitud());
            locationInicial.setLongitude(mUbicacionInicial.getLongitud());
            changeMap(locationInicial);
        }
    }

    /**
     * Setting the listeners again replaces the previous ones, so repeated calls do not stack
     * handlers. It returns early before the map exists.
     */
    private void mueveCamaraMapa() {
        if (mMap == null) {
            return;
        }
        // Any camera movement, whether by gesture, animation or code, hides the next button, so an
        // address for the old centre cannot be confirmed.
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                mCardViewBtnSiguiente.setVisibility(View.INVISIBLE);
            }
        });
        // Called when the camera comes to rest. The centre is reported to the host without an
        // address, then a reverse-geocode request is started for it.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Get the center of the Map.
                mMap.clear();
                // clear() also removes the taxi markers drawn by taxisDisponibles, so they must be
                // redrawn after each move.
                mCenterLatLong = mMap.getCameraPosition().target;
                // seEstablecioUbicacion receives only latitude and longitude; the address is sent
                // later through the next button.
                if (mCenterLatLong != null && mListener != null) {
                    Ubicacion ubicacionSeleccionada = new Ubicacion(
                            mCenterLatLong.latitude,
                            mCenterLatLong.longitude);
                    mListener.seEstablecioUbicacion(ubicacionSeleccionada);
                }
                // Any exception while starting the service is printed, and the label keeps its
                // previous text.
                try {
                    Location mLocation = new Location("");
                    mLocation.setLatitude(mCenterLatLong.latitude);
                    mLocation.setLongitude(mCenterLatLong.longitude);

                    startIntentService(mLocation);
                    mLocationMarkerText.setText(getString(R.string.loading));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Location updates stop whenever the fragment pauses; nothing in onResume restarts them.
     */
    @Override
    public void onPause() {
        super.onPause();
        detenerSolicitarActivarUbicacion();
    }

    @Override
    public void onDestroy() {
        detenerSolicitarActivarUbicacion();
        super.onDestroy();
    }

    /**
     * Cambiar el mapa la posicion actual. El "centro del mapa" se establece la ubicación
     * recibida.
     */
    private void changeMap(Location location) {
        // Without a map there is nothing to move: a toast is shown and the location is discarded.
        if (mMap == null) {
            Toast.makeText(getActivity(), getString(R.string.error_creacion_mapa), Toast
                    .LENGTH_SHORT).show();
            return;
        }
        // A null fix, such as no cached position yet, is ignored silently.
        if (location == null) {
            return;
        }

        mMap.getUiSettings().setZoomControlsEnabled(false);
        LatLng latLong;

        latLong = new LatLng(location.getLatitude(), location.getLongitude());

        // Uses the zoom and tilt from the arguments, by default 15 and 0.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLong)
                .zoom(mZoomInicial)
                .tilt(mTiltInicial)
                .build();

        // The my-location layer is enabled only with fine-location permission, because the Maps
        // SDK throws SecurityException without it.
        if (ActivityCompat.checkSelfPermission(getActivity()
                , Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Shows the loading text until the geocode that follows camera idle replaces it.
        mLocationMarkerText.setText(getString(R.string.loading));

    }

    /**
     * Obtiene la direccion de la ubicacion de centro de mapa y lo muestra en la pantalla
     */
    protected void displayAddressOutput() {
        // Shows the address when one exists, otherwise the raw coordinates of the centre, for
        // example "Latitud: 21.1, Longitud: -101.6" with the labels taken from resources.
        try {
            if (mDireccion != null) {
                mLocationMarkerText.setText(mDireccion);
            } else {
                mLocationMarkerText.setText(getString(R.string.latitud) + ": " + mCenterLatLong.latitude
                        + ", " + getString(R.string.longitud) + ": " + mCenterLatLong.longitude);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Crear un Intent para llamar a un servicio al que se le pasra la ubicacion e Intent y
     * obtiene una direccion legible por el usuario.
     */
    protected void startIntentService(Location location) {
        // Reverse geocoding happens in ObtenerDireccionIntentService; the result comes back
        // through mResultReceiver to onReceiveResult.
        Intent intent = new Intent(getActivity(), ObtenerDireccionIntentService.class);
        // These two extra keys must match the names the service reads; changing one here needs the
        // same change there.
        intent.putExtra("RECEIVER", mResultReceiver);
        intent.putExtra("LOCATION_DATA_EXTRA", location);
        getActivity().startService(intent);
    }

    /**
     * The country code from the last geocode result, or an empty string before any result, is
     * passed to autocomplete as its country filter.
     */
    private String getCountryCode() {
        if (mCodigoPais != null) {
            return mCodigoPais;
        } else {
            return "";
        }
    }

    /**
     * Destination point on a sphere from a start point, a distance in metres and a bearing in
     * degrees clockwise from north, using the great-circle formula.
     */
    public static LatLng calculateDerivedPosition(LatLng point,
                                                  double range, double bearing) {
        double EarthRadius = 6371000; // m

        double latA = Math.toRadians(point.latitude);
        double lonA = Math.toRadians(point.longitude);
        // Distance as an angle in radians: for example 30000 m / 6371000 m ≈ 0.00471 rad, about
        // 0.27 degrees of arc.
        double angularDistance = range / EarthRadius;
        double trueCourse = Math.toRadians(bearing);

        // New latitude. With bearing 45 and 30 km, the latitude rises by about 0.27 × cos 45° ≈
        // 0.19 degrees.
        double lat = Math.asin(
                Math.sin(latA) * Math.cos(angularDistance) +
                        Math.cos(latA) * Math.sin(angularDistance)
                                * Math.cos(trueCourse));

        // Longitude change; atan2 keeps the correct quadrant for every bearing.
        double dlon = Math.atan2(
                Math.sin(trueCourse) * Math.sin(angularDistance)
                        * Math.cos(latA),
                Math.cos(angularDistance) - Math.sin(latA) * Math.sin(lat));

        // Normaliza la longitud al rango [-PI, PI)
        double lon = lonA + dlon + Math.PI;
        // Shifts by π, reduces modulo 2π and shifts back. For example, a raw longitude of 3.2 rad
        // becomes 6.3416, then 0.0584, then −3.0832; a raw −3.2 becomes −0.0584, then 6.2248 after
        // the wrap, then 3.0832.
        lon = lon - (int) (lon / (Math.PI * 2)) * (Math.PI * 2);
        if (lon < 0) {
            lon += Math.PI * 2;
        }
        lon -= Math.PI;

        lat = Math.toDegrees(lat);
        lon = Math.toDegrees(lon);

        return new LatLng(lat, lon);

    }

    /**
     * Returns null while the centre is unknown; otherwise a box whose corners lie 30 km diagonally
     * from the centre, about 21 km north, south, east and west of it.
     */
    private LocationBias getLocationBias() {
        if (mCenterLatLong == null) {
            return null;
        } else {
            LatLng center = mCenterLatLong;
            // Bearings 45 and 225 put the corners to the north-east and south-west, which is the
            // order LatLngBounds requires.
            LatLng northEast = calculateDerivedPosition(center, 30000, 45);
            LatLng southWest = calculateDerivedPosition(center, 30000, 225);
            LatLngBounds latLngBounds = new LatLngBounds(southWest, northEast);
            return RectangularBounds.newInstance(latLngBounds);
        }
    }

    private void openAutocompleteActivity() {
        // The location bias and the country code both depend on a known centre, so autocomplete
        // waits until the camera has rested once.
        if (mCenterLatLong == null) {
            Toast.makeText(mContext, "Espere un momento, Determinando posición inicial.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Only the place ID and coordinates are requested; the address is produced later by
            // the reverse geocode at the new centre.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.LAT_LNG);
            Intent intent = new Autocomplete.IntentBuilder(
                    AutocompleteActivityMode.FULLSCREEN, fields)
                    .setLocationBias(getLocationBias())
                    .setCountry(getCountryCode())
                    .build(getActivity());
            // The result comes back to onActivityResult under REQUEST_CODE_AUTOCOMPLETE.
            startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE);
        } catch (Exception e) {
            String message = "Google Play Services is not available: " + e.getMessage();
            Toast.makeText(mContext,
                    message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles only the autocomplete request. On success the camera animates to the chosen place,
     * and camera idle then reports it and geocodes it. A cancelled search does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_AUTOCOMPLETE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Obtiene el reguistro donde el usuario selecciono.
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    // Obtiene la latitud y longitud
                    LatLng latLng = place.getLatLng();
                    // A place without coordinates leaves the map where it is.
                    if (latLng != null) {
                        // set the map to the selected place
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(latLng)
                                .zoom(VALOR_ZOOM_INICIAL)
                                .tilt(VALOR_TILT_INICIAL)
                                .build();
                        // Uses the class default zoom and tilt rather than the values from the
                        // arguments.
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        // The camera animation has already started before the permission check, so
                        // the map moves even when permission is then requested.
                        if (ActivityCompat.checkSelfPermission(getActivity().getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISO_ACCESS_FINE_LOCATION);
                            return;
                        }
                        mMap.setMyLocationEnabled(true);
                    }

                } catch (Exception e) {
                    Toast.makeText(mContext, getResources().getText(R.string.no_se_obtuvo_lugar)
                            , Toast.LENGTH_SHORT).show();
                }

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // The error status from the autocomplete screen is shown to the user as a toast.
                Toast.makeText(mContext, Autocomplete.getStatusFromIntent(data).getStatusMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The dialog is shown only while the host activity is not finishing.
     */
    private void showErrorAlert(int messageResourceId) {
        if (!getActivity().isFinishing()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.error_alert_title)
                    .setMessage(messageResourceId)
                    .show();
        }
    }

    /**
     * One-shot use of GPS: the first non-null fix recentres the map and stops updates right away.
     * Null fixes leave updates running.
     */
    @Override
    public void cambioUbicacion(Location ultimaUbicacion) {
        if (ultimaUbicacion != null) {
            changeMap(ultimaUbicacion);
            detenerSolicitarActivarUbicacion();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Replaces every marker on the map with one taxi icon per vehicle, rotated by its bearing and
     * titled with its concession. A null list only clears the map. The next camera idle clears
     * these markers again.
     */
    public void taxisDisponibles(ArrayList<VehiculoMapa> carsLocationsList, String mensaje) {
        if (mMap == null) {
            return;
        }

        mMap.clear();
        MarkerOptions markerOptions;
        if (carsLocationsList != null) {
            for (int i = 0; i < carsLocationsList.size(); i++) {
                VehiculoMapa currentCar = carsLocationsList.get(i);

                LatLng latLng = new LatLng(currentCar.getLatitud(), currentCar.getLongitud());

                markerOptions = new MarkerOptions().rotation(currentCar.getBearing()).position(latLng).title(currentCar.getConcesion()).icon(BitmapDescriptorFactory.fromResource(R.drawable.auto_taxi));
                mMap.addMarker(markerOptions);

            }
        }
    }

    /**
     * Receives the reverse-geocode result on the main-thread Handler given in onCreateView.
     */
    class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * The result code is not checked. Every field is overwritten, and any key missing from the
         * bundle sets its field to null.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Display the address string
            // or an error message sent from the intent service.
            mDireccion = resultData.getString("LOCATION_DIRECCION");
            mCalle = resultData.getString("LOCATION_CALLE");
            mNumero = resultData.getString("LOCATION_NUMERO");
            mColonia = resultData.getString("LOCATION_COLONIA");
            mCiudad = resultData.getString("LOCATION_CIUDAD");
            mEstado = resultData.getString("LOCATION_ESTADO");
            mPais = resultData.getString("LOCATION_PAIS");
            mCodigoPais = resultData.getString("LOCATION_CODIGO_PAIS");
            mCodigoPostal = resultData.getString("LOCATION_CODIGO_POSTAL");
            mComoSeLeDice = resultData.getString("LOCATION_COMO_SE_LE_DICE");

            // A null address makes the label fall back to coordinates, but the button still
            // requires mDireccion before it sends anything.
            displayAddressOutput();
            // The button returns only here, after the address for the current centre has arrived.
            mCardViewBtnSiguiente.setVisibility(View.VISIBLE);
        }

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface LocationPickerFragmentListener {
        /**
         * Called on every camera idle with the centre coordinates only.
         */
        void seEstablecioUbicacion(Ubicacion ubicacionSeleccionada);

        /**
         * Called from the next button with the coordinates plus address, country, state, city and
         * neighbourhood.
         */
        void onClickButtonSiguiente(Ubicacion ubicacionSeleccionada);
    }

}
