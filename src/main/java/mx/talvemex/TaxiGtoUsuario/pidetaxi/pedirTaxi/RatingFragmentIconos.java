/*
 * Shows a dialog that cannot be cancelled, where the rider scores eight aspects of a trip using
 * one shared RatingBar and picks the aspect with eight image buttons. Tapping a button sets
 * categoriaSeleccionada and loads that aspect's stored score into the bar, and later changes to
 * the bar are written back to the matching field. Sending from either dialog button averages the
 * scores into vehicle and operator totals, builds a Calificaciones, checks that the host is
 * reachable, and then posts the record through EnviaCalificacionesWebService. Every outcome stores
 * the record through DBHelper, notifies the host's RatingFragmentListener and dismisses the
 * dialog.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Calificaciones;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.EnviaCalificacionesWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.IsHostOnlineTask;

import org.json.JSONObject;

/**
 * Acts as its own listener for the host check, the upload, the rating bar and the eight aspect
 * buttons, so all of these callbacks share the fields below.
 */
public class RatingFragmentIconos extends DialogFragment implements IsHostOnlineTask.IsHostOnlineTaskListener, EnviaCalificacionesWebService.EnviaCalificacionesWebServiceListener, RatingBar.OnRatingBarChangeListener, View.OnClickListener {

    private static final boolean DEBUG = false;

    /**
     * Bundle keys used by newInstance and onCreate. Each key pairs one factory parameter with one
     * field.
     */
    private static final String ARG_CONCESION_RATING = "ARG_CONCESION_RATING";
    private static final String ARG_TIO_RATING = "ARG_TIO_RATING";
    private static final String ARG_FECHA_RATING = "ARG_FECHA_RATING";
    private static final String ARG_EMAIL_RATING = "ARG_EMAIL_RATING";
    private static final String ARG_CALIFICACION_VEHICULO_RATING = "ARG_CALIFICACION_VEHICULO_RATING";
    private static final String ARG_CALIFICACION_OPERADOR_RATING = "ARG_CALIFICACION_OPERADOR_RATING";
    private static final String ARG_CALIFICACION_USUARIO_TAXI_RATING = "ARG_CALIFICACION_USUARIO_TAXI_RATING";
    private static final String ARG_CALIFICACION_TRATO_OPERADOR = "ARG_CALIFICACION_TRATO_OPERADOR";
    private static final String ARG_CALIFICACION_PRESENTACION_OPERADOR = "ARG_CALIFICACION_PRESENTACION_OPERADOR";
    private static final String ARG_CALIFICACION_CONDUCCION_ADECUADA = "ARG_CALIFICACION_CONDUCCION_ADECUADA";
    private static final String ARG_CALIFICACION_LIMPIEZA_VEHICULO = "ARG_CALIFICACION_LIMPIEZA_VEHICULO";
    private static final String ARG_CALIFICACION_ESTADO_FISICO_VEHICULO = "ARG_CALIFICACION_ESTADO_FISICO_VEHICULO";
    private static final String ARG_CALIFICACION_TARIFA = "ARG_CALIFICACION_TARIFA";
    private static final String ARG_CALIFICACION_TIEMPO_ESPERA_SERVICIO = "ARG_CALIFICACION_TIEMPO_ESPERA_SERVICIO";
    private static final String ARG_CALIFICACION_PERCEPCION_SEGURIDAD = "ARG_CALIFICACION_PERCEPCION_SEGURIDAD";

    /**
     * Trip identifiers that are copied unchanged into the Calificaciones record. They are null
     * when the fragment is created without arguments.
     */
    private String mConcesion;
    private String mTio;
    private String mFecha;
    private String mEmail;
    /**
     * Scores per aspect. The rating bar writes into one of the eight detail scores at a time,
     * while the vehicle, operator and usuario-taxi values are overwritten in enviarDatos before
     * sending.
     */
    private double mCalificacionVehiculo;
    private double mCalificacionOperador;
    private double mCalificacionUsuarioTaxi;
    private double mCalificacionTratoOperador;
    private double mCalificacionPresentacionOperador;
    private double mCalificacionConduccionAdecuada;
    private double mCalificacionLimpiezaVehiculo;
    private double mCalificacionEstadoFisicoVehiculo;
    private double mCalificacionTarifa;
    private double mCalificacionTiempoEsperaServicio;
    private double mCalificacionPercepcionSeguridad;

    /**
     * Built only by enviarDatos. The host-check and upload callbacks read it, so they rely on
     * enviarDatos having run first.
     */
    private Calificaciones mCalificaciones;

    private RatingFragmentListener mListener;
    /**
     * Created on the first successful host check and reused on later sends, each time with the
     * freshly built record.
     */
    private EnviaCalificacionesWebService enviaCalificacionesWebService;

    private RatingBar mRatingBarCalificacion;
    private TextView mTvStarRating;

    private ImageButton btnTiempoEspera;
    private ImageButton btnLimpiezaVehiculo;
    private ImageButton btnTarifa;
    private ImageButton btnEstadoFisicoVehiculo;
    private ImageButton btnTrato;
    private ImageButton btnPresentacionOperador;
    private ImageButton btnConduccionAdecuada;
    private ImageButton btnPercepcionSeguridad;

    /**
     * Index from 0 to 7 of the aspect the rating bar currently edits. seleccionaBoton sets it and
     * onRatingChanged uses it to pick the field. It defaults to 0, the waiting-time aspect.
     */
    private int categoriaSeleccionada;

    public RatingFragmentIconos() {
    }

    /**
     * Stores every value in the arguments Bundle so the framework can rebuild the fragment with
     * the same data after recreation.
     */
    public static RatingFragmentIconos newInstance(String concesion, String tio, String fecha, String email, double vehiculo, double operador, double usuario_taxi, double tratoOperador, double presentacionOperador, double conduccionAdecuada, double limpiezaVehiculo, double estadoFisicoVehiculo, double tarifa, double tiempoEsperaServicio, double percepcionSeguridad) {
        RatingFragmentIconos fragment = new RatingFragmentIconos();
        Bundle args = new Bundle();
        args.putString(ARG_CONCESION_RATING, concesion);
        args.putString(ARG_TIO_RATING, tio);
        args.putString(ARG_FECHA_RATING, fecha);
        args.putString(ARG_EMAIL_RATING, email);
        args.putDouble(ARG_CALIFICACION_VEHICULO_RATING, vehiculo);
        args.putDouble(ARG_CALIFICACION_OPERADOR_RATING, operador);
        args.putDouble(ARG_CALIFICACION_USUARIO_TAXI_RATING, usuario_taxi);
        args.putDouble(ARG_CALIFICACION_TRATO_OPERADOR, tratoOperador);
        args.putDouble(ARG_CALIFICACION_PRESENTACION_OPERADOR, presentacionOperador);
        args.putDouble(ARG_CALIFICACION_CONDUCCION_ADECUADA, conduccionAdecuada);
        args.putDouble(ARG_CALIFICACION_LIMPIEZA_VEHICULO, limpiezaVehiculo);
        args.putDouble(ARG_CALIFICACION_ESTADO_FISICO_VEHICULO, estadoFisicoVehiculo);
        args.putDouble(ARG_CALIFICACION_TARIFA, tarifa);
        args.putDouble(ARG_CALIFICACION_TIEMPO_ESPERA_SERVICIO, tiempoEsperaServicio);
        args.putDouble(ARG_CALIFICACION_PERCEPCION_SEGURIDAD, percepcionSeguridad);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep Java defaults: null strings and 0.0 scores.
        if (getArguments() != null) {
            mConcesion                  = getArguments().getString(ARG_CONCESION_RATING);
            mTio                        = getArguments().getString(ARG_TIO_RATING);
            mFecha                      = getArguments().getString(ARG_FECHA_RATING);
            mEmail                      = getArguments().getString(ARG_EMAIL_RATING);
            mCalificacionVehiculo                           = getArguments().getDouble(ARG_CALIFICACION_VEHICULO_RATING);
            mCalificacionOperador                           = getArguments().getDouble(ARG_CALIFICACION_OPERADOR_RATING);
            mCalificacionUsuarioTaxi                        = getArguments().getDouble(ARG_CALIFICACION_USUARIO_TAXI_RATING);

            mCalificacionTratoOperador                      = getArguments().getDouble(ARG_CALIFICACION_TRATO_OPERADOR);
            mCalificacionPresentacionOperador               = getArguments().getDouble(ARG_CALIFICACION_PRESENTACION_OPERADOR);
            mCalificacionConduccionAdecuada                 = getArguments().getDouble(ARG_CALIFICACION_CONDUCCION_ADECUADA);
            mCalificacionLimpiezaVehiculo                   = getArguments().getDouble(ARG_CALIFICACION_LIMPIEZA_VEHICULO);
            mCalificacionEstadoFisicoVehiculo               = getArguments().getDouble(ARG_CALIFICACION_ESTADO_FISICO_VEHICULO);
            mCalificacionTarifa                             = getArguments().getDouble(ARG_CALIFICACION_TARIFA);
            mCalificacionTiempoEsperaServicio               = getArguments().getDouble(ARG_CALIFICACION_TIEMPO_ESPERA_SERVICIO);
            mCalificacionPercepcionSeguridad                = getArguments().getDouble(ARG_CALIFICACION_PERCEPCION_SEGURIDAD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside touches can't close the dialog, so it only closes through the
        // submission callbacks that call dismiss.
        setCancelable(false);
        View v = inflater.inflate(R.layout.fragment_rating_iconos, container, false);

        mTvStarRating = (TextView) v.findViewById(R.id.tvStarRating);

        mRatingBarCalificacion = (RatingBar) v.findViewById(R.id.ratingBarCalificacion);
        mRatingBarCalificacion.setOnRatingBarChangeListener(this);

        btnTiempoEspera = (ImageButton) v.findViewById(R.id.btnTiempoEspera);
        btnTiempoEspera.setOnClickListener(this);

        btnLimpiezaVehiculo = (ImageButton) v.findViewById(R.id.btnLimpiezaVehiculo);
        btnLimpiezaVehiculo.setOnClickListener(this);

        btnTarifa = (ImageButton) v.findViewById(R.id.btnTarifa);
        btnTarifa.setOnClickListener(this);

        btnEstadoFisicoVehiculo = (ImageButton) v.findViewById(R.id.btnEstadoFisicoVehiculo);
        btnEstadoFisicoVehiculo.setOnClickListener(this);

        btnTrato = (ImageButton) v.findViewById(R.id.btnTrato);
        btnTrato.setOnClickListener(this);

        btnPresentacionOperador = (ImageButton) v.findViewById(R.id.btnPresentacionOperador);
        btnPresentacionOperador.setOnClickListener(this);

        btnConduccionAdecuada = (ImageButton) v.findViewById(R.id.btnConduccionAdecuada);
        btnConduccionAdecuada.setOnClickListener(this);

        btnPercepcionSeguridad = (ImageButton) v.findViewById(R.id.btnPercepcionSeguridad);
        btnPercepcionSeguridad.setOnClickListener(this);

        deseleccionaBotones();
        // Starts on the waiting-time aspect, which matches the default index of 0, and shows its
        // stored score and label.
        seleccionaBoton(btnTiempoEspera);
        calificacionTexto(mRatingBarCalificacion.getRating());

        Button buttonEnviar = (Button) v.findViewById(R.id.buttonEnviar);
        buttonEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarDatos();
            }
        });

        // The close button also submits, so the current scores are either uploaded or saved
        // locally whichever button is pressed.
        Button btnCerrar = (Button) v.findViewById(R.id.btnCerrar);
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarDatos();
            }
        });

        return v;
    }

    /**
     * Derives the totals before building the record. Vehicle is the mean of cleanliness and
     * physical condition, so 4 and 3 give 3.5. Operator is the mean of treatment, presentation,
     * driving, waiting time and safety, so 5, 4, 4, 3 and 4 give 20 / 5 = 4.0. The fare score
     * enters neither mean and is sent only on its own.
     */
    public void enviarDatos() {
        mCalificacionVehiculo = (mCalificacionLimpiezaVehiculo + mCalificacionEstadoFisicoVehiculo) / 2.0;
        mCalificacionOperador = (mCalificacionTratoOperador + mCalificacionPresentacionOperador + mCalificacionConduccionAdecuada + mCalificacionTiempoEsperaServicio + mCalificacionPercepcionSeguridad) / 5.0;
        // This dialog always sends -1 in the usuario-taxi slot and an empty string as the last
        // constructor argument.
        mCalificacionUsuarioTaxi = -1;
        mCalificaciones = new Calificaciones(mConcesion, mTio, mFecha, mEmail, mCalificacionVehiculo, mCalificacionOperador, mCalificacionUsuarioTaxi, mCalificacionTratoOperador, mCalificacionPresentacionOperador, mCalificacionConduccionAdecuada, mCalificacionLimpiezaVehiculo, mCalificacionEstadoFisicoVehiculo, mCalificacionTarifa, mCalificacionTiempoEsperaServicio, mCalificacionPercepcionSeguridad, "");
        enviaDatos();
    }

    /**
     * Throws unless the host context implements RatingFragmentListener, so mListener is set for as
     * long as the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RatingFragmentListener) {
            mListener = (RatingFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " se debe implementar el RatingFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Maps a score to a label: above 4 gives excelente, above 3 up to 4 gives muy_buena, above 2
     * up to 3 gives buena, above 1 up to 2 gives regular, and anything else, including 0 and 1,
     * gives mala. For example, 3.5 shows muy_buena and 2.0 shows regular.
     */
    public void calificacionTexto(double rating) {
        if (rating > 4) {
            mTvStarRating.setText(getString(R.string.excelente));
        } else {
            if (rating > 3 && rating <= 4) {
                mTvStarRating.setText(getString(R.string.muy_buena));
            } else {
                if (rating > 2 && rating <= 3) {
                    mTvStarRating.setText(getString(R.string.buena));
                } else {
                    if (rating > 1 && rating <= 2) {
                        mTvStarRating.setText(getString(R.string.regular));
                    } else {
                        mTvStarRating.setText(getString(R.string.mala));
                    }
                }
            }
        }
    }

    /**
     * Runs the reachability check on the shared thread pool rather than the serial default, so it
     * doesn't queue behind other AsyncTasks. The result arrives through
     * exitoIsHostOnlineTaskListener or fracasoIsHostOnlineTaskListener.
     */
    private void enviaDatos() {
        new IsHostOnlineTask(this, "Verificando conexión").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://servicio.example");
    }

    @Override
    public void exitoIsHostOnlineTaskListener() {
        // The first send creates the uploader, and a repeat send only swaps in the newly built
        // record before posting again.
        if (enviaCalificacionesWebService == null) {
            enviaCalificacionesWebService = new EnviaCalificacionesWebService(mCalificaciones, getActivity(), this, "Enviando calificación");
        }else{
            enviaCalificacionesWebService.setCalificaciones(mCalificaciones);
        }
        enviaCalificacionesWebService.enviaDatosCalificacionesWebService();
    }

    @Override
    public void fracasoIsHostOnlineTaskListener() {
        // When the host is unreachable, the record is kept locally with flag 0 instead of being
        // uploaded.
        DBHelper dbHelper = DBHelper.getInstance(getActivity());
        dbHelper.addOrUpdateCalificacionesToDB(mCalificaciones, 0);
        if(mListener != null)
            mListener.onSetRating();
        // Dismisses only while the fragment is still added, because the callback may arrive after
        // the dialog has left its activity.
        if(isAdded())
            dismiss();
    }

    @Override
    public void exitoEnviaCalificacionesWebService(String response) {
        // Stays empty if parsing fails or the key is missing, and an empty value then falls into
        // the failure branch.
        String resultado = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            resultado = jsonObject.getString("resultado");
        } catch (Exception e) {
            // an unreadable response is treated as a failed submission
        }
        // A compareTo result of 0 is a plain equality test, so only an exact "OK" stores the
        // record with flag 1.
        if ("OK".compareTo(resultado) == 0) {
            DBHelper dbHelper = DBHelper.getInstance(getActivity());
            dbHelper.addOrUpdateCalificacionesToDB(mCalificaciones, 1);
        } else {
            // Delegates to the failure path, which saves with flag 0, notifies and dismisses. The
            // return keeps those steps from running a second time below.
            fracasoEnviaCalificacionesWebService("");
            return;
        }
        if(mListener != null)
            mListener.onSetRating();
        if(isAdded())
            dismiss();
    }

    @Override
    public void fracasoEnviaCalificacionesWebService(String error) {
        // Covers an upload that failed or was rejected, handled the same way as an unreachable
        // host by saving with flag 0.
        DBHelper dbHelper = DBHelper.getInstance(getActivity());
        dbHelper.addOrUpdateCalificacionesToDB(mCalificaciones, 0);
        if(mListener != null)
            mListener.onSetRating();
        if(isAdded())
            dismiss();
    }

    /**
     * Highlights the tapped button at full opacity and dims the others to 0.5, then loads that
     * aspect's score into the bar. categoriaSeleccionada must be set before setRating, because a
     * changed value notifies onRatingChanged even when set in code. If the old index were still
     * set, the previous aspect would be overwritten with the new aspect's score.
     */
    public void seleccionaBoton(View v) {
        deseleccionaBotones();
        v.setAlpha((float) 1.0);

        // Any id other than the eight aspect buttons leaves the index and the bar as they were.
        switch (v.getId()) {
            case R.id.btnConduccionAdecuada:
                categoriaSeleccionada = 6;
                mRatingBarCalificacion.setRating((float) mCalificacionConduccionAdecuada);
                break;
            case R.id.btnEstadoFisicoVehiculo:
                categoriaSeleccionada = 3;
                mRatingBarCalificacion.setRating((float) mCalificacionEstadoFisicoVehiculo);
                break;
            case R.id.btnLimpiezaVehiculo:
                categoriaSeleccionada = 1;
                mRatingBarCalificacion.setRating((float) mCalificacionLimpiezaVehiculo);
                break;
            case R.id.btnPercepcionSeguridad:
                categoriaSeleccionada = 7;
                mRatingBarCalificacion.setRating((float) mCalificacionPercepcionSeguridad);
                break;
            case R.id.btnPresentacionOperador:
                categoriaSeleccionada = 5;
                mRatingBarCalificacion.setRating((float) mCalificacionPresentacionOperador);
                break;
            case R.id.btnTarifa:
                categoriaSeleccionada = 2;
                mRatingBarCalificacion.setRating((float) mCalificacionTarifa);
                break;
            case R.id.btnTiempoEspera:
                categoriaSeleccionada = 0;
                mRatingBarCalificacion.setRating((float) mCalificacionTiempoEsperaServicio);
                break;
            case R.id.btnTrato:
                categoriaSeleccionada = 4;
                mRatingBarCalificacion.setRating((float) mCalificacionTratoOperador);
                break;
        }
        calificacionTexto(mRatingBarCalificacion.getRating());
    }

    @Override
    public void onClick(View v) {
        seleccionaBoton(v);
    }

    /**
     * An alpha of 0.5 marks a button as unselected, and seleccionaBoton raises the chosen one back
     * to 1.0.
     */
    public void deseleccionaBotones(){
        btnTiempoEspera.setAlpha((float) 0.5);
        btnLimpiezaVehiculo.setAlpha((float) 0.5);
        btnTarifa.setAlpha((float) 0.5);
        btnEstadoFisicoVehiculo.setAlpha((float) 0.5);
        btnTrato.setAlpha((float) 0.5);
        btnPresentacionOperador.setAlpha((float) 0.5);
        btnConduccionAdecuada.setAlpha((float) 0.5);
        btnPercepcionSeguridad.setAlpha((float) 0.5);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        switch (categoriaSeleccionada) {
            case 0: // btnTiempoEspera
                mCalificacionTiempoEsperaServicio = rating;
                break;
            case 1: // btnLimpiezaVehiculo
                mCalificacionLimpiezaVehiculo = rating;
                break;
            case 2: // btnTarifa
                mCalificacionTarifa = rating;
                break;
            case 3: // btnEstadoFisicoVehiculo
                mCalificacionEstadoFisicoVehiculo = rating;
                break;
            case 4: // btnTrato
                mCalificacionTratoOperador = rating;
                break;
            case 5: // btnPresentacionOperador
                mCalificacionPresentacionOperador = rating;
                break;
            case 6: // btnConduccionAdecuada
                mCalificacionConduccionAdecuada = rating;
                break;
            case 7: // btnPercepcionSeguridad
                mCalificacionPercepcionSeguridad = rating;
                break;
        }
        // Refreshes the label on every change, whether it came from the user or from
        // seleccionaBoton.
        calificacionTexto(rating);
    }

    /**
     * Implemented by the hosting context. onSetRating runs after every outcome, whether uploaded
     * or saved locally, just before the dialog is dismissed.
     */
    public interface RatingFragmentListener {
        public void onSetRating();
    }

}
