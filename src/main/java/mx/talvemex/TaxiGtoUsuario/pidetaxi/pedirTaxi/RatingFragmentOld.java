/*
 * Shows a dialog that cannot be cancelled, where the user rates a taxi trip on eight criteria,
 * then averages them into a vehicle score and an operator score and builds a Calificaciones
 * record. On submit it runs IsHostOnlineTask first. If the host is reachable,
 * EnviaCalificacionesWebService sends the record; if not, the record is stored through DBHelper
 * with flag 0. A server reply counts as success only when its "resultado" field is "OK", and then
 * the record is stored with flag 1. Every finished path calls the host's
 * RatingFragmentListener.onSetRating and dismisses the dialog, and the click handler sets
 * mCalificaciones before any callback reads it.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
 * Both async helpers report back through the callback methods this class implements, so the
 * exito/fracaso methods below are the only exits from a submission.
 */
public class RatingFragmentOld extends DialogFragment implements IsHostOnlineTask.IsHostOnlineTaskListener, EnviaCalificacionesWebService.EnviaCalificacionesWebServiceListener {

    private static final boolean DEBUG = false;

    /**
     * Bundle keys shared by newInstance and onCreate; a key changed in one place but not the other
     * makes onCreate read the default (null or 0.0).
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
     * Trip identity copied from the arguments and passed unchanged into Calificaciones; none of
     * these are edited by the dialog.
     */
    private String mConcesion;
    private String mTio;
    private String mFecha;
    private String mEmail;

    /**
     * Aggregate scores; whatever values came in the arguments are overwritten by the click handler
     * before being sent.
     */
    private double mCalificacionVehiculo;
    private double mCalificacionOperador;
    private double mCalificacionUsuarioTaxi;

    /**
     * Per-criterion scores; the click handler replaces them with the rating bars' values, so the
     * passed-in values are never shown or sent.
     */
    private double mCalificacionTratoOperador;
    private double mCalificacionPresentacionOperador;
    private double mCalificacionConduccionAdecuada;

    private double mCalificacionLimpiezaVehiculo;
    private double mCalificacionEstadoFisicoVehiculo;

    private double mCalificacionTarifa;
    private double mCalificacionTiempoEsperaServicio;
    private double mCalificacionPercepcionSeguridad;

    private RatingFragmentListener mListener;

    /**
     * Null until the first click on the send button; the host-check and web-service callbacks all
     * read this record.
     */
    private Calificaciones mCalificaciones;

    /**
     * Created on the first successful host check and reused after that, with setCalificaciones
     * swapping in the newest record on later sends.
     */
    private EnviaCalificacionesWebService enviaCalificacionesWebService;

    public RatingFragmentOld() {
        // Required empty public constructor
    }

    /**
     * Packs every value into the arguments Bundle so the framework can restore them when it
     * recreates the fragment through the empty constructor.
     */
    public static RatingFragmentOld newInstance(String concesion, String tio, String fecha, String email,
                                                double ratingVehiculo, double ratingOperador, double ratingUsuarioTaxi,
                                                double ratingTratoOperador, double ratingPresentacionOperador, double ratingConduccionAdecuada,
                                                double ratingLimpiezaVehiculo, double ratingEstadoVehiculo,
                                                double ratingTarifa, double ratingTiempoEspera, double ratingPerSeguridad) {

        RatingFragmentOld fragment = new RatingFragmentOld();
        Bundle args = new Bundle();

        args.putString(ARG_CONCESION_RATING, concesion);
        args.putString(ARG_TIO_RATING, tio);
        args.putString(ARG_FECHA_RATING, fecha);
        args.putString(ARG_EMAIL_RATING, email);

        args.putDouble(ARG_CALIFICACION_VEHICULO_RATING, ratingVehiculo);
        args.putDouble(ARG_CALIFICACION_OPERADOR_RATING, ratingOperador);
        args.putDouble(ARG_CALIFICACION_USUARIO_TAXI_RATING, ratingUsuarioTaxi);

        args.putDouble(ARG_CALIFICACION_TRATO_OPERADOR, ratingTratoOperador);
        args.putDouble(ARG_CALIFICACION_PRESENTACION_OPERADOR, ratingPresentacionOperador);
        args.putDouble(ARG_CALIFICACION_CONDUCCION_ADECUADA, ratingConduccionAdecuada);

        args.putDouble(ARG_CALIFICACION_LIMPIEZA_VEHICULO, ratingLimpiezaVehiculo);
        args.putDouble(ARG_CALIFICACION_ESTADO_FISICO_VEHICULO, ratingEstadoVehiculo);

        args.putDouble(ARG_CALIFICACION_TARIFA, ratingTarifa);
        args.putDouble(ARG_CALIFICACION_TIEMPO_ESPERA_SERVICIO, ratingTiempoEspera);
        args.putDouble(ARG_CALIFICACION_PERCEPCION_SEGURIDAD, ratingPerSeguridad);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the strings stay null and every score stays 0.0; with arguments, a
        // missing key also reads as null or 0.0.
        if (getArguments() != null) {
            mConcesion = getArguments().getString(ARG_CONCESION_RATING);
            mTio = getArguments().getString(ARG_TIO_RATING);
            mFecha = getArguments().getString(ARG_FECHA_RATING);
            mEmail = getArguments().getString(ARG_EMAIL_RATING);

            mCalificacionVehiculo = getArguments().getDouble(ARG_CALIFICACION_VEHICULO_RATING);
            mCalificacionOperador = getArguments().getDouble(ARG_CALIFICACION_OPERADOR_RATING);
            mCalificacionUsuarioTaxi = getArguments().getDouble(ARG_CALIFICACION_USUARIO_TAXI_RATING);

            mCalificacionTratoOperador = getArguments().getDouble(ARG_CALIFICACION_TRATO_OPERADOR);
            mCalificacionPresentacionOperador = getArguments().getDouble(ARG_CALIFICACION_PRESENTACION_OPERADOR);
            mCalificacionConduccionAdecuada = getArguments().getDouble(ARG_CALIFICACION_CONDUCCION_ADECUADA);

            mCalificacionLimpiezaVehiculo = getArguments().getDouble(ARG_CALIFICACION_LIMPIEZA_VEHICULO);
            mCalificacionEstadoFisicoVehiculo = getArguments().getDouble(ARG_CALIFICACION_ESTADO_FISICO_VEHICULO);

            mCalificacionTarifa = getArguments().getDouble(ARG_CALIFICACION_TARIFA);
            mCalificacionTiempoEsperaServicio = getArguments().getDouble(ARG_CALIFICACION_TIEMPO_ESPERA_SERVICIO);
            mCalificacionPercepcionSeguridad = getArguments().getDouble(ARG_CALIFICACION_PERCEPCION_SEGURIDAD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rating_old, container, false);

        // Each id must exist in fragment_rating_old, otherwise findViewById returns null and the
        // setText call below throws.
        TextView tvTituloTratoOperador = (TextView) view.findViewById(R.id.tvTituloCalificacionTratoOperador);
        RatingBar ratingBarCalificacionTratoOperador = (RatingBar) view.findViewById(R.id.ratingBarCalificacionTratoOperador);

        TextView tvTituloPresentacionOperador = (TextView) view.findViewById(R.id.tvTituloCalificacionPresentacionOperador);
        RatingBar ratingBarCalificacionPresentacionOperador = (RatingBar) view.findViewById(R.id.ratingBarCalificacionPresentacionOperador);

        TextView tvTituloConduccionAdecuada = (TextView) view.findViewById(R.id.tvTituloCalificacionConduccionAdecuada);
        RatingBar ratingBarCalificacionConduccionAdecuada = (RatingBar) view.findViewById(R.id.ratingBarCalificacionConduccionAdecuada);

        TextView tvTituloLimpiezaVehiculo = (TextView) view.findViewById(R.id.tvTituloCalificacionLimpiezaVehiculo);
        RatingBar ratingBarCalificacionLimpiezaVehiculo = (RatingBar) view.findViewById(R.id.ratingBarCalificacionLimpiezaVehiculo);

        TextView tvTituloEstadoFisicoVehiculo = (TextView) view.findViewById(R.id.tvTituloCalificacionEstadoFisicoVehiculo);
        RatingBar ratingBarCalificacionEstadoFisicoVehiculo = (RatingBar) view.findViewById(R.id.ratingBarCalificacionEstadoFisicoVehiculo);

        TextView tvTituloTarifa = (TextView) view.findViewById(R.id.tvTituloCalificacionTarifa);
        RatingBar ratingBarCalificacionTarifa = (RatingBar) view.findViewById(R.id.ratingBarCalificacionTarifa);

        TextView tvTituloTiempoEsperaServicio = (TextView) view.findViewById(R.id.tvTituloCalificacionTiempoEsperaServicio);
        RatingBar ratingBarCalificacionTiempoEsperaServicio = (RatingBar) view.findViewById(R.id.ratingBarCalificacionTiempoEsperaServicio);

        TextView tvTituloPercepcionSeguridad = (TextView) view.findViewById(R.id.tvTituloCalificacionPercepcionSeguridad);
        RatingBar ratingBarCalificacionPercepcionSeguridad = (RatingBar) view.findViewById(R.id.ratingBarCalificacionPercepcionSeguridad);

        // Every bar starts at five stars no matter which ratings were passed to newInstance.
        tvTituloTratoOperador.setText("Trato del operador");
        ratingBarCalificacionTratoOperador.setRating(5);

        tvTituloPresentacionOperador.setText("Presentación del operador");
        ratingBarCalificacionPresentacionOperador.setRating(5);

        tvTituloConduccionAdecuada.setText("Conducción adecuada");
        ratingBarCalificacionConduccionAdecuada.setRating(5);

        tvTituloLimpiezaVehiculo.setText("Limpieza del vehículo");
        ratingBarCalificacionLimpiezaVehiculo.setRating(5);

        tvTituloEstadoFisicoVehiculo.setText("Estado físico del vehículo");
        ratingBarCalificacionEstadoFisicoVehiculo.setRating(5);

        tvTituloTarifa.setText("Tarifa");
        ratingBarCalificacionTarifa.setRating(5);

        tvTituloTiempoEsperaServicio.setText("Tiempo de espera");
        ratingBarCalificacionTiempoEsperaServicio.setRating(5);

        tvTituloPercepcionSeguridad.setText("Percepción de seguridad");
        ratingBarCalificacionPercepcionSeguridad.setRating(5);

        Button button = (Button) view.findViewById(R.id.btnEnviarCalificacion);

        // Back press and outside taps do not close the dialog; only the dismiss calls in the
        // callbacks end it.
        setCancelable(false);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getRating returns a float, widened here to double.
                mCalificacionTratoOperador = ratingBarCalificacionTratoOperador.getRating();
                mCalificacionPresentacionOperador = ratingBarCalificacionPresentacionOperador.getRating();
                mCalificacionConduccionAdecuada = ratingBarCalificacionConduccionAdecuada.getRating();

                mCalificacionLimpiezaVehiculo = ratingBarCalificacionLimpiezaVehiculo.getRating();
                mCalificacionEstadoFisicoVehiculo = ratingBarCalificacionEstadoFisicoVehiculo.getRating();

                mCalificacionTarifa = ratingBarCalificacionTarifa.getRating();
                mCalificacionTiempoEsperaServicio = ratingBarCalificacionTiempoEsperaServicio.getRating();

                mCalificacionPercepcionSeguridad = ratingBarCalificacionPercepcionSeguridad.getRating();
                // Vehicle score is the mean of two criteria, e.g. cleanliness 4 and physical state
                // 3 give (4+3)/2.0 = 3.5.
                mCalificacionVehiculo = (mCalificacionLimpiezaVehiculo +  mCalificacionEstadoFisicoVehiculo) / 2.0;
                // Operator score averages five criteria, including waiting time and safety
                // perception but not tarifa, e.g. 5,4,5,3,3 give 20/5.0 = 4.0; tarifa is sent only
                // as its own value.
                mCalificacionOperador = (mCalificacionTratoOperador +  mCalificacionPresentacionOperador +
                                         mCalificacionConduccionAdecuada + mCalificacionTiempoEsperaServicio +
                                         mCalificacionPercepcionSeguridad) / 5.0;
                // This dialog always sends -1.0 for the taxi-user score.
                mCalificacionUsuarioTaxi = -1.0;

                // The record takes the trip fields, the three aggregates, the eight criteria and
                // an empty trailing string, in that order.
                mCalificaciones = new Calificaciones(mConcesion, mTio, mFecha, mEmail,
                mCalificacionVehiculo, mCalificacionOperador, mCalificacionUsuarioTaxi,
                mCalificacionTratoOperador, mCalificacionPresentacionOperador, mCalificacionConduccionAdecuada,
                mCalificacionLimpiezaVehiculo, mCalificacionEstadoFisicoVehiculo,
                mCalificacionTarifa, mCalificacionTiempoEsperaServicio, mCalificacionPercepcionSeguridad, "");

                // Returns immediately; the outcome arrives later through
                // exitoIsHostOnlineTaskListener or fracasoIsHostOnlineTaskListener.
                enviaDatos();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement RatingFragmentListener; any other host makes attach
        // fail with a RuntimeException.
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
        // Cleared so that async callbacks finishing after detach skip the notification, since each
        // checks for null first.
        mListener = null;
    }

    /**
     * onSetRating is called once per finished submission, whether the record was confirmed by the
     * server or only stored locally with flag 0.
     */
    public interface RatingFragmentListener {
        void onSetRating();
    }

    private void enviaDatos() {
        // Using the thread pool executor lets this check run in parallel instead of waiting behind
        // other AsyncTasks on the default serial executor.
        new IsHostOnlineTask(this, "Verificando conexión").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://servicio.example");
    }

    @Override
    public void exitoIsHostOnlineTaskListener() {
        // The web service is built lazily with the current activity and this fragment as its
        // listener; later submissions only replace its record.
        if(enviaCalificacionesWebService == null) {
            enviaCalificacionesWebService = new EnviaCalificacionesWebService(mCalificaciones, getActivity(), this, "Enviando calificación");
        } else {
            enviaCalificacionesWebService.setCalificaciones(mCalificaciones);
        }
        enviaCalificacionesWebService.enviaDatosCalificacionesWebService();
    }

    @Override
    public void fracasoIsHostOnlineTaskListener() {
        // Host unreachable: the record is saved locally with flag 0, the host is notified, and the
        // dialog closes without contacting the web service.
        DBHelper.getInstance(getActivity()).addOrUpdateCalificacionesToDB(mCalificaciones, 0);
        if(mListener != null) mListener.onSetRating();
        if(isAdded()) dismiss();
    }

    @Override
    public void exitoEnviaCalificacionesWebService(String response) {
        // Starts empty so that a response that is not JSON, or has no "resultado" key, takes the
        // failure branch, because the catch leaves it unchanged.
        String resultado = "";
        try{
            JSONObject responseJSON = new JSONObject(response);
            resultado = responseJSON.getString("resultado");
        } catch (Exception excepcion){

        }
        // Exact, case-sensitive match: {"resultado":"OK"} stores with flag 1, while "ok" or
        // "ERROR" go to the failure path.
        if ("OK".compareTo(resultado) == 0){
            DBHelper.getInstance(getActivity()).addOrUpdateCalificacionesToDB(mCalificaciones, 1);
        }else{
            fracasoEnviaCalificacionesWebService("");
            // The failure handler has already notified and dismissed, so returning here avoids
            // doing both twice.
            return;
        }
        if(mListener != null) mListener.onSetRating();
        // Dismisses only while the fragment is still added to its activity, since the reply can
        // arrive after it has gone.
        if(isAdded()) dismiss();
    }

    @Override
    public void fracasoEnviaCalificacionesWebService(String response) {
        // The response text is ignored; any send failure saves the record locally with flag 0, the
        // same as an unreachable host.
        DBHelper.getInstance(getActivity()).addOrUpdateCalificacionesToDB(mCalificaciones, 0);
        if(mListener != null) mListener.onSetRating();
        if(isAdded()) dismiss();
    }
}
