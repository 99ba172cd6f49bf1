/*
 * Main menu screen that sends each button to another screen or action. Most buttons start an
 * activity and finish this one. "Monitorear ruta" reads a stored shared-trip code and asks
 * InicioTurnoWebService for that trip. "Cerrar sesión" follows a chain: cerrarSesion shows a
 * dialog, the confirm action is the Runnable from terminarSesion, that Runnable calls
 * EnviaDatosSesionWebService, and the service answers through exitoEnviaDatosSesionWebService or
 * fracasoEnviaDatosSesionWebService. Either callback can end in salir, which wipes the stored data
 * and goes back to login.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

import mx.talvemex.TaxiGtoUsuario.Animacion;
import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.main.MenuQuejasActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.EnviaDatosSesionWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Geocerca;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PreferenciasViaje;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.InicioTurnoWebService;

/**
 * Muestra menu principal para usuarios en esta version
 */

public class PideTaxiMainActivity extends DrawerActivity
        implements View.OnClickListener,
        EnviaDatosSesionWebService.EnviaDatosSesionWebServiceListener{

    /**
     * Created inside the terminarSesion Runnable, with this activity as the listener that receives
     * the exito/fracaso callbacks.
     */
    private EnviaDatosSesionWebService enviaDatosSesionWebService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pide_taxi_main);

        // All six buttons share this activity as listener, so onClick dispatches them by view id.
        findViewById(R.id.buttonPideTaxi).setOnClickListener(this);
        findViewById(R.id.buttonVerTaximetro).setOnClickListener(this);
        findViewById(R.id.buttonMisViejes).setOnClickListener(this);
        findViewById(R.id.buttonMonitorearRuta).setOnClickListener(this);
        findViewById(R.id.buttonQuejas).setOnClickListener(this);
        findViewById(R.id.buttonCerrarSesion).setOnClickListener(this);

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_animado_pide_taxi);
        Animacion.animarMenu(layout, 1000);
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen; it opens the login screen and finishes this
        // one, so the menu leaves the stack.
        startActivity(new Intent(this, LoginUsuarioTaxiActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        // Every case except monitoring and logout starts a new screen and finishes this activity.
        switch (v.getId()){
            case R.id.buttonMisViejes:
                startActivity(new Intent(this, HistoryActivity.class));
                finish();
                break;
            case R.id.buttonPideTaxi: startActivity(new Intent(this, LoginUsuarioTaxiActivity.class));
                finish();
                break;
            case R.id.buttonVerTaximetro:
                startActivity(new Intent(this, InicioTurnoActivity.class));
                finish();
                break;
            case R.id.buttonMonitorearRuta:
                // The code stored under the "Monitorear" key marks a shared trip. A nonzero
                // compareTo against "" means the string is non-empty, so a trip exists to fetch.
                String cadenaCodigoMonitoreo = Sesion.getCodigoAleatorio(this, "Monitorear");
                if (0 != "".compareTo(cadenaCodigoMonitoreo)) {
                    // The progress dialog comes from the parent activity and is shown before the
                    // request starts; onDestroy dismisses it at the latest.
                    iniciarProgressDialog();
                    InicioTurnoWebService inicioTurnoWebService = new InicioTurnoWebService(null, this, this, true, true);
                    inicioTurnoWebService.obtenerViajeCompartido(cadenaCodigoMonitoreo);
                } else {
                    Toast.makeText(this, "No se ha compartido ningun Viaje", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.buttonQuejas:
                startActivity(new Intent(this, MenuQuejasActivity.class));
                finish();
                break;
            case R.id.buttonCerrarSesion:
                cerrarSesion();
                break;
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog still showing from outliving the activity's window.
        dismissProgressDialog();
    }

    @Override
    public void cerrarSesion(){
        // Three cases are checked in order. An active trip blocks logout, a verified user gets a
        // yes/no confirmation, and anything else is told no session exists.
        Vehiculo vehiculo = Sesion.vehiculoLogeado(this, "MiViaje");
        String cadenaCodigoIniciado = Sesion.getViajeIniciado(this, "MiViaje");
        UsuarioTaxi usuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(this);
        AccionesDialog ad = new AccionesDialog();
        String titulo = getString(R.string.cerrar_sesion);
        String mensaje = "";
        String textobotonSI = null;
        String textoBotonNO = null;
        Runnable boton1Listener = null;
        Runnable boton2Listener = null;
        // A trip counts as active only if all three hold: the stored vehicle is not empty, the
        // "MiViaje" random code is non-empty, and the trip status string equals exactly
        // "SE_INICIO_VIAJE".
        if(!Vehiculo.esVehiculoVacio(vehiculo) && 0 != "".compareTo(Sesion.getCodigoAleatorio(this, "MiViaje"))
                && 0 == "SE_INICIO_VIAJE".compareTo(cadenaCodigoIniciado)) {
            mensaje = "Hay un viaje en proceso";
            textobotonSI = "Aceptar";
        } else if(!UsuarioTaxi.esUsuarioTaxiVacio(usuarioTaxi) && usuarioTaxi.isVerificado()) {
            mensaje = "¿Desea finalizar la sesión?";
            textobotonSI = "Sí";
            textoBotonNO = "No";
            // terminarSesion only builds the Runnable here. Logout runs only if the dialog invokes
            // the first button's action.
            boton1Listener = terminarSesion();
            boton2Listener = null;
        } else {
            mensaje = "No se ha iniciado una sesión";
            textobotonSI = "Aceptar";
        }
        // In the first and third cases both actions are null, so the dialog only informs.
        ad.confirmar(this, titulo, mensaje, textobotonSI, textoBotonNO, boton1Listener, boton2Listener);
    }


    /**
     * Permite terminar con la sesión de usuario, con lo cual
     * se borran las preferencias de los viajes, geocercas,
     * la información del usuario y del viaje
     */
    @Override
    public Runnable terminarSesion(){
        // The logged user is read when the Runnable runs, not when the dialog was built.
        return new Runnable() {
            @Override
            public void run() {
                UsuarioTaxi usuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(PideTaxiMainActivity.this);
                enviaDatosSesionWebService = new EnviaDatosSesionWebService(usuarioTaxi, PideTaxiMainActivity.this, PideTaxiMainActivity.this, true);
                enviaDatosSesionWebService.finalizarSesionWebService();
            }
        };
    }




    @Override
    public void exitoEnviaDatosSesionWebService(String validacion) {
        // Only the exact value "CERRO_SESION" clears local data; any other success value leaves
        // the session as it is.
        if(0 == "CERRO_SESION".compareTo(validacion)){
            salir();
        }
    }

    @Override
    public void fracasoEnviaDatosSesionWebService(String mensaje) {
        // A null message does nothing. "REINTENTAR" reopens the logout dialog so the user can
        // retry. Any other message is shown, and local data is cleared anyway.
        if(null != mensaje && 0 != "REINTENTAR".compareTo(mensaje)){
            Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show();
            salir();
        }else if("REINTENTAR".equals(mensaje)){
            cerrarSesion();
        }
    }

    /**
     * Clears trip preferences, geofences, the user session and the "MiViaje" trip session, in that
     * order, then returns to login.
     */
    private void salir(){
        PreferenciasViaje.borraPreferenciasViaje(this);
        Geocerca.borraGeocercas(this);
        SesionUsuarioTaxi.borraSesion(this);
        Sesion.borraSesion(this, "MiViaje");
        startActivity(new Intent(this, LoginUsuarioTaxiActivity.class));
        finish();
    }

    /**
     * Se implementa para la implementación del drawerActivity
     * no se utilizan estos casos
     * @return null
     */
    @Override
    public List<Integer> listaIDSCajasTexto(){
        return null;
    }
}
