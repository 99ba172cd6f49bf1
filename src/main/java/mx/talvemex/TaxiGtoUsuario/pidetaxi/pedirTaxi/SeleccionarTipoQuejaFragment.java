/*
 * Shows a server message and one button per complaint type, and reports the tapped button's text
 * to the host activity. newInstance stores the message in the arguments bundle, and onCreateView
 * reads it back and builds the buttons. onAttach requires the host to implement
 * SeleccionarTipoQuejaListener, and onDetach drops that reference.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mx.talvemex.TaxiGtoUsuario.R;

/**
 * Muestra el mensaje del servidor sobre el vehículo y los tipos de queja; el tipo elegido
 * se le indica a la actividad con SeleccionarTipoQuejaListener.tipoQuejaSeleccionada().
 */
public class SeleccionarTipoQuejaFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the message and onCreateView reads it.
     */
    private static final String ARG_MENSAJE_SERVIDOR = "MENSAJE_SERVIDOR";

    private SeleccionarTipoQuejaListener mListener;

    /**
     * @param estaEnViaje si el vehículo está en viaje; la actividad lo conserva para el reporte,
     *                    los tipos de queja son los mismos (ver PresentarQuejaActivity.muestraDialogoHacerReporte)
     * @param mensajeServidor el mensaje del servidor que se muestra
     */
    public static SeleccionarTipoQuejaFragment newInstance(boolean estaEnViaje, String mensajeServidor) {
        SeleccionarTipoQuejaFragment fragment = new SeleccionarTipoQuejaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MENSAJE_SERVIDOR, mensajeServidor);
        fragment.setArguments(args);
        return fragment;
    }

    public SeleccionarTipoQuejaFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_seleccionar_tipo_queja, container, false);

        ((TextView) view.findViewById(R.id.tvTituloTipoQueja)).setText(getString(R.string.tipo_queja));
        ((TextView) view.findViewById(R.id.tvMensajeServidorTipoQueja))
                .setText(getArguments().getString(ARG_MENSAJE_SERVIDOR));

        // The buttons appear in this array's order. The listener receives the localized label
        // itself, not an index, so changing these strings changes the value the activity receives.
        String[] tiposQuejas = {
                getString(R.string.no_utilizo_taximetro),
                getString(R.string.cobro_mal),
                getString(R.string.queja_servicio),
                getString(R.string.felicitacion),
                getString(R.string.otro)
        };
        LinearLayout llTiposQueja = (LinearLayout) view.findViewById(R.id.llTiposQueja);
        for (final String tipoQueja : tiposQuejas) {
            Button boton = new Button(getActivity());
            boton.setText(tipoQueja);
            boton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label of the tapped button is passed as the complaint type, captured per
                    // button by the final loop variable.
                    mListener.tipoQuejaSeleccionada(tipoQueja);
                }
            });
            llTiposQueja.addView(boton);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time with a RuntimeException if the host does not implement the
        // listener, rather than on the first tap.
        if (context instanceof SeleccionarTipoQuejaListener) {
            mListener = (SeleccionarTipoQuejaListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " se debe implementar el SeleccionarTipoQuejaListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the activity reference so the detached fragment no longer holds it.
        mListener = null;
    }

    public interface SeleccionarTipoQuejaListener {
        void tipoQuejaSeleccionada(String tipoQueja);
    }
}
