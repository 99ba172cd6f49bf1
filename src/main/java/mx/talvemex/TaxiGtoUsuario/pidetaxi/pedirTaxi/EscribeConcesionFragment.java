/*
 * Shows a title, an instruction, a text field and a send button, and hands the typed text to the
 * host activity. It takes its arguments the same way EscaneaFragment does: newInstance packs them
 * into the bundle, onCreate reads them and the setters change them later. A tap sends the text
 * through resultadoEscritura when the flag is on, or calls noPuedeEnviar when it is off. The host
 * must implement EscribeConcesionFragmentListener or attaching fails.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import mx.talvemex.TaxiGtoUsuario.R;

public class EscribeConcesionFragment extends Fragment implements View.OnClickListener {

    private Context mContext;

    private static final String ARG_TITULO = "TITULO";
    private static final String ARG_INSTRUCCION = "INSTRUCCION";
    private static final String ARG_PUEDE_ESCANEAR = "PUEDE_ESCANEAR";

    private String mTitulo;
    private String mInstruccion;
    /**
     * Gates sending; it is false when there are no arguments and until setmPuedeEscanear(true) is
     * called.
     */
    private boolean mPuedeEscanear;
    /**
     * Set in onCreateView and read on each tap, so it is null before the view exists.
     */
    EditText mEtNumeroEconomico;

    private EscribeConcesionFragmentListener mListener;

    /**
     * Arguments go into the bundle so the system can restore them when it rebuilds the fragment
     * with the default constructor.
     */
    public static EscribeConcesionFragment newInstance(String titulo, String instrucciones, boolean puedeEscanear) {
        EscribeConcesionFragment fragment = new EscribeConcesionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITULO, titulo);
        args.putString(ARG_INSTRUCCION, instrucciones);
        args.putBoolean(ARG_PUEDE_ESCANEAR, puedeEscanear);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitulo = getArguments().getString(ARG_TITULO);
            mInstruccion = getArguments().getString(ARG_INSTRUCCION);
            mPuedeEscanear = getArguments().getBoolean(ARG_PUEDE_ESCANEAR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout uses the same title and instruction ids as the scanner fragment's layout.
        View view = inflater.inflate(R.layout.fragment_escribe_concesion, container, false);

        Button btnEnviar = (Button) view.findViewById(R.id.buttonEnviarNumeroEconomico);
        btnEnviar.setOnClickListener(this);

        mEtNumeroEconomico =  (EditText) view.findViewById(R.id.etNumeroEconomico);

        // Texts are copied from the fields only at view creation; setters called afterwards take
        // effect on the next onCreateView.
        TextView tvTitulo = (TextView) view.findViewById(R.id.tvTituloEscaner);
        tvTitulo.setText(mTitulo);

        TextView tvInstrucciones = (TextView) view.findViewById(R.id.tvInstruccionesEscaner);
        tvInstrucciones.setText(mInstruccion);

        return view;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException for a non-FragmentActivity context, then RuntimeException if
        // the listener interface is missing.
        mContext = (FragmentActivity) context;
        if (context instanceof EscribeConcesionFragmentListener) {
            mListener = (EscribeConcesionFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " se debe implementar el EscribeConcesionFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setmPuedeEscanear(boolean mPuedeEscanear) {
        this.mPuedeEscanear = mPuedeEscanear;
    }

    public void setmTitulo(String mTitulo) {
        this.mTitulo = mTitulo;
    }

    public void setmInstruccion(String mInstruccion) {
        this.mInstruccion = mInstruccion;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonEnviarNumeroEconomico:
                if(mPuedeEscanear){
                    // Sends the field's text as typed, with no trimming or empty check, so the
                    // host may receive an empty string.
                    mListener.resultadoEscritura(mEtNumeroEconomico.getText().toString( ));
                } else{
                    mListener.noPuedeEnviar();
                }
                break;
        }
    }

    /**
     * resultadoEscritura gets the typed text; noPuedeEnviar is called when sending is off.
     */
    public interface EscribeConcesionFragmentListener {
        void resultadoEscritura(String contenido);
        void noPuedeEnviar();
    }
}
