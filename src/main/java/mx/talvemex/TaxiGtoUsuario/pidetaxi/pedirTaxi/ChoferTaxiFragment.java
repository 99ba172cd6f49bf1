/*
 * Shows the assigned driver and vehicle while the taxi is coming, and counts down its arrival
 * time. The Vehiculo, the Operador and a "seconds,metres" string arrive as arguments through
 * newInstance and are copied into fields in onCreate. onCreateView fills the card, reports its
 * measured height to the host and starts the countdown. The host can later pass new travel data
 * through setmTiempoDistanciaTraslado and restart the countdown with contador(). The host must
 * implement ChoferTaxiFragmentListener, which receives the height and the cancel and chat button
 * presses.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.TaximetroUtils;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.DownloadImageTask;

/**
 * Tarjeta con los datos del chofer y del vehículo que va en camino, con la cuenta regresiva
 * del tiempo de llegada y los botones para cancelar el taxi o abrir el chat.
 */
public class ChoferTaxiFragment extends Fragment {

    private static final String ARG_VEHICULO = "ARG_VEHICULO";
    private static final String ARG_OPERADOR = "ARG_OPERADOR";
    private static final String ARG_TIEMPO_DISTANCIA = "ARG_TIEMPO_DISTANCIA";

    private ChoferTaxiFragmentListener mListener;
    private Vehiculo mVehiculo;
    private Operador mOperador;
    // "segundos,metros" del traslado del taxi hasta el origen
    private String mTiempoDistanciaTraslado;
    private TextView tvTiempoLlegada;
    /**
     * Only one timer runs at a time: contador() and onDestroyView cancel the current one before
     * replacing it or dropping it.
     */
    private CountDownTimer mContador;

    public ChoferTaxiFragment() {
        // Required empty public constructor
    }

    /**
     * tiempoDistancia uses the "seconds,metres" format that contador() parses. onCreateView
     * dereferences vehiculo and operador without checking them, so both must be non-null.
     */
    public static ChoferTaxiFragment newInstance(Vehiculo vehiculo, Operador operador, String tiempoDistancia) {
        ChoferTaxiFragment fragment = new ChoferTaxiFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_VEHICULO, vehiculo);
        args.putParcelable(ARG_OPERADOR, operador);
        args.putString(ARG_TIEMPO_DISTANCIA, tiempoDistancia);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mVehiculo = getArguments().getParcelable(ARG_VEHICULO);
            mOperador = getArguments().getParcelable(ARG_OPERADOR);
            mTiempoDistanciaTraslado = getArguments().getString(ARG_TIEMPO_DISTANCIA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_chofer_taxi, container, false);

        // The measured height is only known after the first layout pass, so it is read in a posted
        // Runnable and not right after inflating.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onEstablecerAlturaChoferTaxiFragment(rootView.getMeasuredHeight());
            }
        });

        new DownloadImageTask(getActivity(), (ImageView) rootView.findViewById(R.id.ivFotoChofer), R.drawable.avatar)
                .execute("https://taxi.example/" + mOperador.getUrlImagen());
        ((TextView) rootView.findViewById(R.id.tvNombreChofer)).setText(mOperador.getNombre() + " " + mOperador.getApellidoPaterno() + " " + mOperador.getApellidoMaterno());
        ((TextView) rootView.findViewById(R.id.tvTioChofer)).setText(getString(R.string.tio) + ": " + mOperador.getTio());
        ((TextView) rootView.findViewById(R.id.tvMarcaChofer)).setText("Marca: " + mVehiculo.getMarca());
        ((TextView) rootView.findViewById(R.id.tvLineaChofer)).setText("Línea: " + mVehiculo.getLinea());
        ((TextView) rootView.findViewById(R.id.tvColorChofer)).setText("Color: " + mVehiculo.getColor());
        ((TextView) rootView.findViewById(R.id.tvPlacasChofer)).setText(getString(R.string.placas) + ": " + mVehiculo.getPlaca());
        ((TextView) rootView.findViewById(R.id.tvConcesionChofer)).setText(getString(R.string.concesion) + ": " + mVehiculo.getConcesion());
        tvTiempoLlegada = (TextView) rootView.findViewById(R.id.tvTiempoLlegada);

        rootView.findViewById(R.id.btnCancelarTaxi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onCancelarTaxiPedido();
            }
        });
        rootView.findViewById(R.id.btnChatChofer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onAbrirChat();
            }
        });

        // This call comes after tvTiempoLlegada is assigned, because contador() returns without
        // starting a timer while that view is null.
        contador();
        return rootView;
    }

    /**
     * This only stores the value. The countdown shown on screen changes only when contador() is
     * called afterwards.
     */
    public void setmTiempoDistanciaTraslado(String tiempoDistanciaTraslado) {
        mTiempoDistanciaTraslado = tiempoDistanciaTraslado;
    }

    // Cuenta regresiva del tiempo de llegada del taxi
    public void contador() {
        if (mContador != null) {
            mContador.cancel();
            mContador = null;
        }
        // Before the view exists, or when there is no travel data, no timer is started, and any
        // previous timer has already been cancelled above.
        if (tvTiempoLlegada == null || mTiempoDistanciaTraslado == null) return;

        // Only the part before the first comma is used, and the fractional seconds are truncated.
        // For example, "125.7,900" gives 125 seconds, so the timer runs for 125000 ms with a tick
        // every second.
        long segundos = (long) Double.parseDouble(mTiempoDistanciaTraslado.split(",")[0]);
        mContador = new CountDownTimer(segundos * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 999 before dividing rounds up. With 124300 ms left, (124300 + 999) / 1000
                // = 125 is shown, so the display does not drop to a lower second while part of
                // that second remains.
                tvTiempoLlegada.setText(getString(R.string.chofer_tiempo_llegada, TaximetroUtils.formatoTiempo((int) ((millisUntilFinished + 999L) / 1000L))));
            }

            @Override
            public void onFinish() {
                tvTiempoLlegada.setText(getString(R.string.chofer_tiempo_llegada, TaximetroUtils.formatoTiempo(0)));
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        // The timer's callbacks write to tvTiempoLlegada, so the timer is stopped together with
        // the view. Clearing the view reference also makes a later contador() call do nothing
        // until the view is created again.
        if (mContador != null) {
            mContador.cancel();
            mContador = null;
        }
        tvTiempoLlegada = null;
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChoferTaxiFragmentListener) {
            mListener = (ChoferTaxiFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " se debe implementar el ChoferTaxiFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface ChoferTaxiFragmentListener {
        void onEstablecerAlturaChoferTaxiFragment(int altura);

        void onCancelarTaxiPedido();

        void onAbrirChat();
    }
}
