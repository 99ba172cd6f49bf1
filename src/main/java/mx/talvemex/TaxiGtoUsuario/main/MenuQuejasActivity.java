/*
 * Shows the complaint-report menu. On creation it reads the stored trips through DBHelper and
 * keeps the operator and vehicle of the first one. It then sets this activity as the click
 * listener of four buttons, animates the menu layout and reads an optional message from the
 * launching intent. onStart shows that message in a dialog. Each click either starts a complaint
 * screen and finishes this one, opens a dialog that picks how to look up a report, or offers a
 * report on the last trip. The back key leads to the login screen instead.
 */
package mx.talvemex.TaxiGtoUsuario.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.Animacion;
import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Operador;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Viaje;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.DrawerActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.LoginUsuarioTaxiActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.PresentarQuejaActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.PresentarQuejaEscribeActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;

public class MenuQuejasActivity extends DrawerActivity implements View.OnClickListener {

    Button btnPresentarReporte, btnPresentarReporteQR, btnReportarUltimoViaje;
    LinearLayout linearLayout;
    Context ctx;

    /**
     * Taken from the first stored trip in onCreate; both stay null when no trip is stored, and the
     * last-trip button checks for that.
     */
    private Vehiculo mVehiculo;
    private Operador mOperador;
    private String mMensajeRecibido;
    public static final String ARG_MENSAJE_RECIBIDO = "ARG_MENSAJE_RECIBIDO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_quejas);
        ArrayList<Viaje> list_viaje = DBHelper.getInstance(this).readViajeFromDB(false);
        // Only element 0 is used; an empty list leaves operator and vehicle null.
        if (list_viaje.size() > 0) {
            Viaje viaje = list_viaje.get(0);
            mOperador = viaje.getOperador();
            mVehiculo = viaje.getVehiculo();
        }

        ctx = getBaseContext();

        btnPresentarReporte = (Button) findViewById(R.id.buttonPresentarReporte);
        btnPresentarReporte.setOnClickListener(this);
        btnPresentarReporteQR = (Button) findViewById(R.id.btnPresentarReporteQR);
        btnPresentarReporteQR.setOnClickListener(this);
        findViewById(R.id.buttonConsultarReporte).setOnClickListener(this);

        btnReportarUltimoViaje = (Button) findViewById(R.id.buttonReportarUltimoViaje);
        btnReportarUltimoViaje.setOnClickListener(this);

        linearLayout = (LinearLayout) findViewById(R.id.layout_animado_reportes);
        Animacion.animarMenu(linearLayout, 1000);

        // Starts as empty, but getStringExtra returns null when the extra is absent, so the field
        // may end up null; onStart checks for both cases.
        mMensajeRecibido = "";
        if (getIntent() != null) {
            mMensajeRecibido = getIntent().getStringExtra(ARG_MENSAJE_RECIBIDO);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // compareTo against "" is zero only for the empty string, so the dialog appears just for a
        // real message. The field is never cleared, so the dialog shows again each time the
        // activity returns to the foreground.
        if (mMensajeRecibido != null && "".compareTo(mMensajeRecibido) != 0) {
            new AccionesDialog().confirmar(this, getString(R.string.reporte_recibido), mMensajeRecibido, "Aceptar", null, null, null);
        }

    }

    @Override
    public List<Integer> listaIDSCajasTexto() {
        // Gives DrawerActivity no list of text-box IDs; null is returned rather than an empty
        // list.
        return null;
    }

    @Override
    public void onClick(View v) {
        // Both "present report" branches finish this activity after starting the next one, so
        // going back from there does not return here; the other two branches open dialogs over
        // this screen.
        if (v.getId() == R.id.buttonPresentarReporte) {
            startActivity(new Intent(this, PresentarQuejaEscribeActivity.class));
            finish();
        } else if (v.getId() == R.id.btnPresentarReporteQR) {
            startActivity(new Intent(this, PresentarQuejaActivity.class));
            finish();
        } else if (v.getId() == R.id.buttonConsultarReporte) {
            dialogoConsultarReporte();
        } else if (v.getId() == R.id.buttonReportarUltimoViaje) {
            // Needs both values loaded in onCreate; if either is missing, a no-trip notice is
            // shown instead.
            if (mOperador != null && mVehiculo != null) {
                PresentarQuejaActivity.muestraDialogoHacerReporte(mOperador, mVehiculo, false, "", this);
            } else {
                new AccionesDialog().confirmar(this, getString(R.string.app_name), getString(R.string.no_existe_viaje), "Aceptar", null, null, null);
            }
        }
    }

    /**
     * Builds a two-item list dialog; the tapped index, 0 or 1, goes to realizarActividad.
     */
    public void dialogoConsultarReporte() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        CharSequence[] listaOpciones = {"Folio y contraseña", "Folios almacenados "};

        builder.setTitle("Consultar reporte\nConsultar por:")
                .setItems(
                        listaOpciones, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                realizarActividad(which);

                            }
                        }
                );

        builder.show();

    }

    @Override
    public void onBackPressed() {
        // Back always opens the login screen and finishes this one instead of popping the back
        // stack.
        startActivity(new Intent(this, LoginUsuarioTaxiActivity.class));
        finish();
    }


    /**
     * Maps index 0 to the folio-and-password form and 1 to the stored-folios screen. Any other
     * index leaves intent null, so nothing starts and this screen stays open.
     */
    private void realizarActividad(int which) {
        Intent intent = null;
        switch (which) {
            case 0:
                intent = new Intent(this, ConsultaDenunciaFormaActivity.class);
                break;
            case 1:
                intent = new Intent(this, ConsultaDenunciaActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
            finish();
        }

    }

}
