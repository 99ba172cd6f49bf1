/*
 * Shows a dialog that collects operator and vehicle star ratings plus a comment, builds a
 * Calificaciones model from them and the fragment arguments, and submits it. Sending first runs a
 * host reachability check; if it passes, the model goes to EnviaCalificacionesWebService. A server
 * reply whose "resultado" is "OK" is stored in DBHelper with flag 1, and every failure path stores
 * it with flag 0. Each of those final callbacks then calls RatingFragmentListener.onSetRating on
 * the host activity and dismisses the dialog. mCalificaciones is set by enviarDatos before the
 * asynchronous callbacks read it.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Calificaciones;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.EnviaCalificacionesWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.IsHostOnlineTask;

import org.json.JSONObject;

public class RatingFragment extends DialogFragment implements IsHostOnlineTask.IsHostOnlineTaskListener, EnviaCalificacionesWebService.EnviaCalificacionesWebServiceListener {

    private static final boolean DEBUG = false;
    /**
     * Bundle keys: newInstance stores the values under them, and onCreate reads them back,
     * including after the fragment is recreated.
     */
    private static final String ARG_CONCESION_RATING = "ARG_CONCESION_RATING";
    private static final String ARG_TIO_RATING = "ARG_TIO_RATING";
    private static final String ARG_FECHA_RATING = "ARG_FECHA_RATING";
    private static final String ARG_EMAIL_RATING = "ARG_EMAIL_RATING";
    private static final String ARG_CALIFICACION_VEHICULO_RATING = "ARG_CALIFICACION_VEHICULO_RATING";
    private static final String ARG_CALIFICACION_OPERADOR_RATING = "ARG_CALIFICACION_OPERADOR_RATING";
    private static final String ARG_CALIFICACION_USUARIO_TAXI_RATING = "ARG_CALIFICACION_USUARIO_TAXI_RATING";
    private static final String ARG_COMENTARIOS = "ARG_COMENTARIOS";
    /**
     * Copies of the arguments. enviarDatos overwrites the three ratings and mComentarios with what
     * the user entered before sending.
     */
    private String mConcesion;
    private String mTio;
    private String mFecha;
    private String mEmail;
    private double mCalificacionVehiculo;
    private double mCalificacionOperador;
    private double mCalificacionUsuarioTaxi;
    private String mComentarios;
    /**
     * Created on the first successful reachability check and reused on later sends, with only its
     * Calificaciones replaced.
     */
    private EnviaCalificacionesWebService enviaCalificacionesWebService;
    private RatingFragmentListener mListener;
    /**
     * Built by enviarDatos and read by every send and store callback, so it must exist before
     * enviaDatos starts the check.
     */
    private Calificaciones mCalificaciones;
    private RatingBar mRatingBarCalificacionOperador;
    private RatingBar mRatingBarCalificacionVehiculo;
    private EditText mEtComentarios;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns an anonymous Dialog that hides the soft keyboard when a touch starts outside the
        // comments box.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                //  Cerrar teclado cuando de clic fuera del edittext.
                int inViewX = (int) ev.getX();
                int inViewY = (int) ev.getY();

                //  IDS de los EditText que queremos revisar.
                List<Integer> listaIDCajas = new ArrayList<>();
                listaIDCajas.add(R.id.etComentarios);

                //  Recorrer cada edittext para verificar si le di clic.
                for (int indice = 0; indice < listaIDCajas.size(); indice++) {
                    EditText editText = (EditText) findViewById(listaIDCajas.get(indice));

                    //  Evaluar si el clic fue fuera del rectangulo del editText.
                    if (editText != null && ev.getAction() == MotionEvent.ACTION_DOWN &&
                            !(getLocationOnScreen(editText).contains(inViewX, inViewY))) {
                        //  Cerrar el Input Method
                        InputMethodManager imm =
                                (InputMethodManager) getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                }

                // Passing the event on to super keeps normal touch handling, so a tap outside the
                // box still reaches its target after the keyboard closes.
                return super.dispatchTouchEvent(ev);
            }

            // Builds the box's rectangle from its top-left screen position plus its size. For
            // example, at (40, 300) with width 600 and height 120 it spans left 40, top 300, right
            // 640 and bottom 420.
            protected android.graphics.Rect getLocationOnScreen(EditText mEditText) {
                android.graphics.Rect mRect = new android.graphics.Rect();
                int[] location = new int[2];

                mEditText.getLocationOnScreen(location);

                mRect.left = location[0];
                mRect.top = location[1];
                mRect.right = location[0] + mEditText.getWidth();
                mRect.bottom = location[1] + mEditText.getHeight();

                return mRect;
            }
        };
    }

    /**
     * Implemented by the host activity. onSetRating is called once, after a rating has been sent
     * or stored as unsent, just before the dialog closes.
     */
    public interface RatingFragmentListener {
        void onSetRating();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RatingFragment.
     */

    public static RatingFragment newInstance(String concesion, String tio, String fechaHoraIncidencia,
                                             String email,
                                             double calificacionVehiculo,
                                             double calificacionOperador,
                                             double calificacionUsuarioTaxi,
                                             String comentarios) {
        // Packs every value into the arguments Bundle so it survives recreation of the fragment.
        RatingFragment fragment = new RatingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CONCESION_RATING, concesion);
        args.putString(ARG_TIO_RATING, tio);
        args.putString(ARG_FECHA_RATING, fechaHoraIncidencia);
        args.putString(ARG_EMAIL_RATING, email);
        args.putDouble(ARG_CALIFICACION_VEHICULO_RATING, calificacionVehiculo);
        args.putDouble(ARG_CALIFICACION_OPERADOR_RATING, calificacionOperador);
        args.putDouble(ARG_CALIFICACION_USUARIO_TAXI_RATING, calificacionUsuarioTaxi);
        args.putString(ARG_COMENTARIOS, comentarios);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, every field keeps its default: null strings and 0.0 ratings.
        if (getArguments() != null) {
            mConcesion = getArguments().getString(ARG_CONCESION_RATING);
            mTio = getArguments().getString(ARG_TIO_RATING);
            mFecha = getArguments().getString(ARG_FECHA_RATING);
            mEmail = getArguments().getString(ARG_EMAIL_RATING);
            mCalificacionVehiculo = getArguments().getDouble(ARG_CALIFICACION_VEHICULO_RATING);
            mCalificacionOperador = getArguments().getDouble(ARG_CALIFICACION_OPERADOR_RATING);
            mCalificacionUsuarioTaxi = getArguments().getDouble(ARG_CALIFICACION_USUARIO_TAXI_RATING);
            mComentarios = getArguments().getString(ARG_COMENTARIOS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_rating, container, false);

        // Back presses and outside taps can't close the dialog. It closes only through the
        // callbacks that follow a send attempt.
        setCancelable(false);

        mRatingBarCalificacionOperador = (RatingBar) contentView.findViewById(R.id.ratingBarCalificacionOperador);
        // Both bars start at five stars, so sending without touching them submits 5.0 for each.
        mRatingBarCalificacionOperador.setRating(5.0f);

        mRatingBarCalificacionVehiculo = (RatingBar) contentView.findViewById(R.id.ratingBarCalificacionVehiculo);
        mRatingBarCalificacionVehiculo.setRating(5.0f);

        mEtComentarios = (EditText) contentView.findViewById(R.id.etComentarios);

        Button btnEnviarCalificacion = (Button) contentView.findViewById(R.id.btnEnviarCalificacion);
        btnEnviarCalificacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enviarDatos();
            }
        });

        // The close button also calls enviarDatos, so closing the dialog still submits the current
        // or default ratings.
        Button btnCerrar = (Button) contentView.findViewById(R.id.btnCerrar);
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enviarDatos();
            }
        });

        return contentView;
    }

    /**
     * Reads the bars and the comment into the fields and fixes the passenger rating at -1.0. It
     * then zero-fills the remaining eight numeric slots of Calificaciones before starting the
     * send.
     */
    public void enviarDatos() {
        //  Obtener los valores de las calificaciones.
        mCalificacionVehiculo = mRatingBarCalificacionVehiculo.getRating();
        mCalificacionOperador = mRatingBarCalificacionOperador.getRating();
        mCalificacionUsuarioTaxi = -1.0;
        mComentarios = mEtComentarios.getText().toString();

        //  Inicializar el modelo de las clasificaciones.
        mCalificaciones = new Calificaciones(mConcesion, mTio, mFecha, mEmail,
                mCalificacionVehiculo, mCalificacionOperador, mCalificacionUsuarioTaxi,
                0.0, 0.0,
                0.0, 0.0,
                0.0, 0.0,
                0.0, 0.0,
                mComentarios);

        //  Enviar datos a validar y dejar bitácora del envío.
        enviaDatos();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time if the host can't receive onSetRating, rather than failing later
        // in a callback.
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
        // Cleared on detach, so callbacks that arrive afterwards skip the listener because of
        // their null checks.
        mListener = null;
    }

    /**
     * Método encargado de enviar los datos al servidor.
     */
    private void enviaDatos() {
        //  Verificar el acceso al servidor para enviar el reporte.
        IsHostOnlineTask isHostOnlineTask = new IsHostOnlineTask(this, "Verificando conexión");
        // Runs on the thread pool executor so it doesn't wait behind tasks on AsyncTask's default
        // serial executor. The result arrives through exitoIsHostOnlineTaskListener or
        // fracasoIsHostOnlineTaskListener.
        isHostOnlineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://servicio-calificaciones.example");
    }

    //  Implementación de la clase IsHostOnlineTask.IsHostOnlineTaskListener.

    @Override
    public void exitoIsHostOnlineTaskListener() {
        // The first send creates the service, and later sends only swap in the newest
        // Calificaciones.
        if (enviaCalificacionesWebService == null) {
            enviaCalificacionesWebService = new EnviaCalificacionesWebService(mCalificaciones,
                    getActivity(), this, "Enviando calificación");
        } else {
            enviaCalificacionesWebService.setCalificaciones(mCalificaciones);
        }

        // The outcome comes back through exitoEnviaCalificacionesWebService or
        // fracasoEnviaCalificacionesWebService, and those handle storage, notification and
        // dismissal.
        enviaCalificacionesWebService.enviaDatosCalificacionesWebService();
    }

    @Override
    public void fracasoIsHostOnlineTaskListener() {
        //  Registrar la calificación como no enviada.
        DBHelper.getInstance(getActivity()).addOrUpdateCalificacionesToDB(mCalificaciones, 0);

        //  Indicar que hubo error al tratar de enviar reporte.
        if (mListener != null) {
            // When the host is unreachable, this path stores the rating with flag 0 and ends the
            // dialog the same way a failed send does.
            mListener.onSetRating();
        }

        //  Cerrar el formulario de reporte.
        dismiss();
    }

    //  Implementación de la interfaz de EnviaCalificacionesWebService

    @Override
    public void exitoEnviaCalificacionesWebService(String response) {
        //  Analizar la respuesta del servidor.
        String resultadoWebService = "";
        // A parse error or a missing "resultado" key leaves the result empty, which sends the flow
        // to the failure branch below.
        try {
            //  Convertir el string al JSON.
            JSONObject respuestaServidorJSON = new JSONObject(response);

            //  Obtener valores de la respuesta del servidor.
            resultadoWebService = respuestaServidorJSON.getString("resultado");
        } catch (Exception ex) {
        }

        // Only an exact "OK" counts as success. For example, "ok" or "" calls the failure handler
        // with an empty message, which stores flag 0, notifies the host and dismisses. The return
        // after it stops those steps from running twice.
        if ("OK".compareTo(resultadoWebService) == 0) {
            //  Se envió la calificación, se registra como enviada.
            DBHelper.getInstance(getActivity()).addOrUpdateCalificacionesToDB(mCalificaciones, 1);
        } else {
            fracasoEnviaCalificacionesWebService("");
            return;
        }

        //  Notificar que terminó el envío de la calificación.
        if (mListener != null) {
            mListener.onSetRating();
        }

        //  Cerrar el formulario de reporte.
        dismiss();
    }

    /**
     * The error text is not used. Whatever the reason, the rating is stored with flag 0, the host
     * is notified and the dialog closes.
     */
    @Override
    public void fracasoEnviaCalificacionesWebService(String error) {
        //  No se pudo enviar la calificación, queda registrada como no enviada.
        DBHelper.getInstance(getActivity()).addOrUpdateCalificacionesToDB(mCalificaciones, 0);

        //  Indicar que hubo error al tratar de enviar reporte.
        if (mListener != null) {
            mListener.onSetRating();
        }

        //  Cerrar el formulario de reporte.
        dismiss();
    }

    /**
     * Performs the same add and commit as the default show, but allows state loss, so showing
     * after the host has saved its state doesn't throw. Any IllegalStateException from the
     * transaction is caught and ignored.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            //  Mismos pasos que hace show(), pero permitiendo la pérdida de estado.
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
        }
    }
}
