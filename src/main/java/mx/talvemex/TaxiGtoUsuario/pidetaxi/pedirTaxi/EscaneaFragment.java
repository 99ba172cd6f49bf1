/*
 * Shows a title, an instruction and a scan button, and hands the content of a scanned barcode to
 * the host activity. The three values are packed into the arguments bundle by newInstance and read
 * back in onCreate. The host can change them later through the setters, for example to enable
 * scanning once something is ready. A tap either checks the camera permission and starts
 * BarcodeCaptureActivity for a result, or calls noPuedeEscanear when scanning is off. The result
 * comes back through onActivityResult, matched by RC_BARCODE_CAPTURE, and reaches the host through
 * EscaneaFragmentListener, which the host must implement.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.lectorQR.BarcodeCaptureActivity;

public class EscaneaFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds the host activity, set in onAttach; it is used for the capture intent, the toasts, the
     * permission check and the dialog builder.
     */
    private Context mContext;
    // Esperamos recibir 3 argumentos
    private static final String ARG_TITULO = "TITULO";
    private static final String ARG_INSTRUCCION = "INSTRUCCION";
    private static final String ARG_PUEDE_ESCANEAR = "PUEDE_ESCANEAR";

    private String mTitulo;
    private String mInstruccion;
    /**
     * Gates the button: false when there are no arguments, and until the host calls
     * setmPuedeEscanear(true).
     */
    private boolean mPuedeEscanear;

    /**
     * Request code that links the started capture activity to onActivityResult; results with any
     * other code go to the superclass.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    private EscaneaFragmentListener mListener;

    /**
     * Values go into the arguments bundle rather than straight into fields, because the system
     * rebuilds fragments with the empty constructor and restores only the arguments.
     */
    public static EscaneaFragment newInstance(String titulo, String instrucciones, boolean puedeEscanear) {
        EscaneaFragment fragment = new EscaneaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITULO, titulo);
        args.putString(ARG_INSTRUCCION, instrucciones);
        args.putBoolean(ARG_PUEDE_ESCANEAR, puedeEscanear);
        fragment.setArguments(args);
        return fragment;
    }

    public EscaneaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay null and false, so both text views show nothing and
        // every tap reports noPuedeEscanear.
        if (getArguments() != null) {
            mTitulo = getArguments().getString(ARG_TITULO);
            mInstruccion = getArguments().getString(ARG_INSTRUCCION);
            mPuedeEscanear = getArguments().getBoolean(ARG_PUEDE_ESCANEAR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Texts are copied from the fields only here, so setmTitulo or setmInstruccion called
        // after the view exists will not change what is shown until the view is created again.
        View view = inflater.inflate(R.layout.fragment_escanea, container, false);

        Button btnEscaner = (Button) view.findViewById(R.id.btnEscaner);
        btnEscaner.setOnClickListener(this);

        TextView tvTitulo = (TextView) view.findViewById(R.id.tvTituloEscaner);
        tvTitulo.setText(mTitulo);

        TextView tvInstrucciones = (TextView) view.findViewById(R.id.tvInstruccionesEscaner);
        tvInstrucciones.setText(mInstruccion);

        return view;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for a context that is not a FragmentActivity, before
        // the listener check runs.
        mContext = (FragmentActivity) context;
        // Attaching to a host that does not implement EscaneaFragmentListener fails with a
        // RuntimeException, so mListener is non-null whenever the fragment is attached.
        if (context instanceof EscaneaFragmentListener) {
            mListener = (EscaneaFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " se debe implementar el EscaneaFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Only the field changes and the arguments keep their old value, so a fragment rebuilt by the
     * system goes back to the value given to newInstance.
     */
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
            case R.id.btnEscaner:
                if(mPuedeEscanear){
                    abreQR();
                } else{
                    mListener.noPuedeEscanear();
                }
                break;
        }
    }

    /**
     * Opens the scanner only if the permission is already granted; otherwise checaPermisoCamara
     * starts the request or the explanation and the user has to tap again.
     */
    public void abreQR(){
        if(checaPermisoCamara()) {
            leerCualquierOrientacion();
        }
    }

    private void leerCualquierOrientacion() {
        // Asks the capture screen for autofocus on, flash off and front camera off.
        Intent intent = new Intent(mContext, BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        intent.putExtra("FrontCamera", false);
        // Called on the fragment, so the result comes back to this fragment's onActivityResult and
        // not only to the activity.
        startActivityForResult(intent, RC_BARCODE_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RC_BARCODE_CAPTURE) {
            // On success, a Barcode parcel sends its displayValue to the host, data with no
            // Barcode does nothing, and null data shows the failure toast. Any other result code
            // shows the error toast.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = (Barcode) data.getParcelableExtra("Barcode");
                    if (barcode != null) {
                        mListener.resultadoEscaner(barcode.displayValue);
                    }
                } else {
                    Toast.makeText(mContext, getString(R.string.barcode_failure), Toast.LENGTH_SHORT).show();
                }
            } else {
                String stringError = data.getStringExtra("BarcodeError");
                // A missing error text becomes empty, so the formatted message shows nothing in
                // that place instead of the word null.
                if(stringError == null){
                   stringError = "";
                }
                Toast.makeText(mContext, String.format(getString(R.string.barcode_error),
                        stringError), Toast.LENGTH_SHORT).show();
            }
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code for the camera permission. The request is made on the activity, so the answer
     * reaches the activity's onRequestPermissionsResult and not this fragment.
     */
    public static final int PERMISO_CAMARA = 1;

    /**
     * Explains why the camera is needed. The positive button asks for the permission again and the
     * negative button only closes the dialog.
     */
    private void muestraExplicacionCamara(){
        // Captured as final so the anonymous click listener can use it.
        final Activity actividad = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Habilitar camara")
                .setMessage("La camara se encuentra desactivada en la configuración.\nPor favor habilite la camara para usar esta app")
                .setPositiveButton("Ir a configurar permiso", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ActivityCompat.requestPermissions(actividad,
                                new String[]{Manifest.permission.CAMERA},
                                PERMISO_CAMARA);
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                })
        ;
        try
        {
            // The dialog is skipped while the activity is finishing, and any exception from show
            // is swallowed, so the call never fails.
            if (!actividad.isFinishing())
                builder.show();
        }
        catch(Exception ignored){
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it shows the explanation
     * or the system request, returns false and does not wait for the answer.
     */
    public boolean checaPermisoCamara() {
        int permissionCheck = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // Checa si tenemos que explicar porque se necesita el permiso
        if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),
                Manifest.permission.CAMERA)) {
            muestraExplicacionCamara();
        } else {
            // Si no tenemos que explicar el porque, solicitamos el permiso
            ActivityCompat.requestPermissions(this.getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    PERMISO_CAMARA);
        }
        return false;
    }

    /**
     * resultadoEscaner gets the barcode's displayValue; noPuedeEscanear is called when the button
     * is tapped while scanning is off.
     */
    public interface EscaneaFragmentListener {
        void resultadoEscaner(String contenido);
        void noPuedeEscanear();
    }
}
