package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link OrigenDestinoTextFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class OrigenDestinoTextFragment extends Fragment {

    private static final boolean DEBUG = false;

    /**
     * Bundle keys for the two locations. newInstance writes them and onCreate reads them back
     * under the same names.
     */
    public static final String ARG_UBICACION_ORIGEN = "UBICACION_ORIGEN";
    public static final String ARG_UBICACION_DESTINO = "UBICACION_DESTINO";

    private Ubicacion mUbicacionOrigen;
    private Ubicacion mUbicacionDestino;
    private TextView mTvOrigen;
    private TextView mTvDestino;

    private OrigenDestinoTextFragmentListener mListener;

    public OrigenDestinoTextFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param uOrigen ubicacion de origen
     * @param uDestino ubicacion de destino
     * @return A new instance of fragment OrigenDestinoTextFragment.
     */
    public static OrigenDestinoTextFragment newInstance(Ubicacion uOrigen, Ubicacion uDestino) {
        // The locations go in the arguments Bundle, so they come back when the system recreates
        // the fragment through the empty constructor.
        OrigenDestinoTextFragment fragment = new OrigenDestinoTextFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_UBICACION_ORIGEN, uOrigen);
        args.putParcelable(ARG_UBICACION_DESTINO, uDestino);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There are no arguments when the fragment is built without newInstance. Both locations
        // then stay null.
        if (getArguments() != null) {
            mUbicacionOrigen = getArguments().getParcelable(ARG_UBICACION_ORIGEN);
            mUbicacionDestino = getArguments().getParcelable(ARG_UBICACION_DESTINO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_origen_destino_text, container, false);

        mTvOrigen = view.findViewById(R.id.tvOrigenFragmentOrigenDestino);
        // A null location shows an empty text instead of failing.
        String dirOrigen = mUbicacionOrigen != null ? mUbicacionOrigen.getDireccionUbicacion() : "";
        mTvOrigen.setText(dirOrigen);
        mTvDestino = view.findViewById(R.id.tvDestinoFragmentOrigenDestino);
        String dirDestino = mUbicacionDestino != null ? mUbicacionDestino.getDireccionUbicacion() : "";
        mTvDestino.setText(dirDestino);
        return view;
    }

    /**
     * Forwards to the host's onCambiarRuta. It does nothing while detached, because mListener is
     * null then.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onCambiarRuta();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener. Any other host throws here, so the problem shows
        // at attach time rather than on the first press.
        if (context instanceof OrigenDestinoTextFragmentListener) {
            mListener = (OrigenDestinoTextFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " se debe implementar el OrigenDestinoTextFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to a host that has gone away.
        mListener = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OrigenDestinoTextFragmentListener {
        void onCambiarRuta();
    }
}
