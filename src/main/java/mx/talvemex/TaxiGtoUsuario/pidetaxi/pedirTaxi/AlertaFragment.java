/*
 * Shows a blocking notice with a title, two messages and one button, and hands control back to the
 * host activity when that button is pressed. newInstance stores the four texts in the argument
 * Bundle, so they survive the fragment being recreated, and onCreateView reads them back. The host
 * has to implement AlertaFragmentListener: onAttach enforces this, and the button calls salir() on
 * it after closing the dialog.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import mx.talvemex.TaxiGtoUsuario.R;

/**
 * Diálogo de aviso con un título, dos mensajes y un botón que le indica
 * a la actividad que lo muestra que puede salir (AlertaFragmentListener.salir()).
 */
public class AlertaFragment extends DialogFragment {

    private static final String ARG_TITULO = "TITULO";
    private static final String ARG_MENSAJE = "MENSAJE";
    private static final String ARG_MENSAJE2 = "MENSAJE2";
    private static final String ARG_TEXTO_BOTON = "TEXTO_BOTON";

    private AlertaFragmentListener mListener;

    /**
     * Use this factory rather than the empty constructor, because onCreateView reads all four
     * texts from getArguments() and the arguments would otherwise be null.
     */
    public static AlertaFragment newInstance(String titulo, String mensaje, String mensaje2, String textoBoton) {
        AlertaFragment fragment = new AlertaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITULO, titulo);
        args.putString(ARG_MENSAJE, mensaje);
        args.putString(ARG_MENSAJE2, mensaje2);
        args.putString(ARG_TEXTO_BOTON, textoBoton);
        fragment.setArguments(args);
        return fragment;
    }

    public AlertaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key and touches outside the dialog do not close it, so the button, which also
        // calls salir(), is the only way out.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alerta, container, false);

        ((TextView) view.findViewById(R.id.tvTituloAlerta)).setText(getArguments().getString(ARG_TITULO));
        ((TextView) view.findViewById(R.id.tvMensajeAlerta)).setText(getArguments().getString(ARG_MENSAJE));
        ((TextView) view.findViewById(R.id.tvMensaje2Alerta)).setText(getArguments().getString(ARG_MENSAJE2));

        Button btnAlerta = (Button) view.findViewById(R.id.btnAlerta);
        btnAlerta.setText(getArguments().getString(ARG_TEXTO_BOTON));
        btnAlerta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the host is told, so the host can finish or
                // change screens without the dialog still showing.
                dismiss();
                mListener.salir();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here, at attach time, and not later
        // when the button is pressed.
        if (context instanceof AlertaFragmentListener) {
            mListener = (AlertaFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " se debe implementar el AlertaFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached fragment from holding on to its former activity.
        mListener = null;
    }

    public interface AlertaFragmentListener {
        void salir();
    }
}
