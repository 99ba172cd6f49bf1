/*
 * Base class for screens with a side menu. It places each screen's layout inside a DrawerLayout
 * and routes the menu options: main screen, profile, notices and logout. It also provides a shared
 * progress dialog and the logout flow, which first asks the user, then calls the server, and on
 * the reply clears all local session data and opens the login screen. As InicioTurnoWebService's
 * listener, it opens DetallesViajeActivity for a monitored trip when fetching a shared trip
 * succeeds. Because it extends ActivityQuitaTeclado, subclasses still supply the IDs of their text
 * boxes.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.main.NotificacionesActivity;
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
 * Actividad base de las pantallas con menú lateral: pone el layout de la pantalla dentro
 * de un DrawerLayout con el botón de menú, muestra el diálogo de progreso, cierra la sesión
 * y atiende el resultado de obtener un viaje compartido (InicioTurnoWebService).
 */
public abstract class DrawerActivity extends ActivityQuitaTeclado
        implements InicioTurnoWebService.InicioTurnoWebServiceListener {

    /**
     * Protected so that subclasses can change or hide the menu button.
     */
    protected ImageView mIvBotonMenu;
    private DrawerLayout mDrawerLayout;
    /**
     * Each iniciarProgressDialog call replaces this reference, so dismissProgressDialog only
     * closes the most recently created dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Pone el layout de la pantalla dentro del menú lateral.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Subclasses call setContentView as usual. Their layout is inflated into contenedor_drawer
        // inside activity_drawer, so the menu views and the screen's own views are all found by
        // findViewById after this call.
        super.setContentView(R.layout.activity_drawer);
        FrameLayout contenedor = (FrameLayout) findViewById(R.id.contenedor_drawer);
        getLayoutInflater().inflate(layoutResID, contenedor, true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mIvBotonMenu = (ImageView) findViewById(R.id.iv_boton_menu);
        mIvBotonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // One listener serves all four options. It closes the drawer first and then acts according
        // to the ID of the option that was tapped.
        View.OnClickListener opcionMenu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                switch (v.getId()) {
                    case R.id.tv_menu_principal_drawer:
                        abrePantalla(PideTaxiMainActivity.class);
                        break;
                    case R.id.tv_perfil_drawer:
                        abrePantalla(EditarUsuarioTaxiActivity.class);
                        break;
                    case R.id.tv_avisos_drawer:
                        abrePantalla(NotificacionesActivity.class);
                        break;
                    case R.id.tv_cerrar_sesion_drawer:
                        cerrarSesion();
                        break;
                }
            }
        };
        findViewById(R.id.tv_menu_principal_drawer).setOnClickListener(opcionMenu);
        findViewById(R.id.tv_perfil_drawer).setOnClickListener(opcionMenu);
        findViewById(R.id.tv_avisos_drawer).setOnClickListener(opcionMenu);
        findViewById(R.id.tv_cerrar_sesion_drawer).setOnClickListener(opcionMenu);
    }

    /**
     * The current screen is finished, so the back button does not return to it.
     */
    private void abrePantalla(Class<?> pantalla) {
        startActivity(new Intent(this, pantalla));
        finish();
    }

    /**
     * Crea un progressDialog nuevo y lo muestra.
     */
    public void iniciarProgressDialog() {
        // The dialog cannot be cancelled by the user, so every path that shows it has to call
        // dismissProgressDialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Cacha Exception cuando no asocia el progress a un contexto.
     */
    public void dismissProgressDialog() {
        // isFinishing avoids dismissing during shutdown, and any exception from a dialog whose
        // window is gone is ignored.
        try {
            if (!isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Pregunta si se cierra la sesión; no se permite con un viaje en proceso.
     */
    public void cerrarSesion() {
        // The checks run in this order. A trip counts as in progress when the "MiViaje" session
        // has a non-empty vehicle, a non-empty random code and the state "SE_INICIO_VIAJE", and
        // then logout is refused. Otherwise a verified user is asked to confirm. Anyone else is
        // told that no session exists.
        Vehiculo vehiculo = Sesion.vehiculoLogeado(this, "MiViaje");
        UsuarioTaxi usuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(this);
        AccionesDialog ad = new AccionesDialog();
        String titulo = getString(R.string.cerrar_sesion);
        if (!Vehiculo.esVehiculoVacio(vehiculo) && 0 != "".compareTo(Sesion.getCodigoAleatorio(this, "MiViaje"))
                && 0 == "SE_INICIO_VIAJE".compareTo(Sesion.getViajeIniciado(this, "MiViaje"))) {
            ad.confirmar(this, titulo, "Hay un viaje en proceso", "Aceptar", null, null, null);
        } else if (!UsuarioTaxi.esUsuarioTaxiVacio(usuarioTaxi) && usuarioTaxi.isVerificado()) {
            ad.confirmar(this, titulo, "¿Desea finalizar la sesión?", "Sí", "No", terminarSesion(), null);
        } else {
            ad.confirmar(this, titulo, "No se ha iniciado una sesión", "Aceptar", null, null, null);
        }
    }

    /**
     * Le pide al servidor finalizar la sesión; al responder se borra la sesión local
     * y se regresa al inicio de sesión.
     */
    public Runnable terminarSesion() {
        // The Runnable runs when the user confirms. The local data is only cleared once the server
        // replies.
        return new Runnable() {
            @Override
            public void run() {
                UsuarioTaxi usuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(DrawerActivity.this);
                new EnviaDatosSesionWebService(usuarioTaxi, DrawerActivity.this,
                        new EnviaDatosSesionWebService.EnviaDatosSesionWebServiceListener() {
                            @Override
                            public void exitoEnviaDatosSesionWebService(String validacion) {
                                // Only CERRO_SESION clears the local session. Any other success
                                // string leaves the user logged in.
                                if (0 == EnviaDatosSesionWebService.CERRO_SESION.compareTo(validacion)) {
                                    borraSesionYSale();
                                }
                            }

                            @Override
                            public void fracasoEnviaDatosSesionWebService(String mensaje) {
                                // REINTENTAR asks the logout question again. Any other non-null
                                // message is shown and the local session is cleared anyway. A null
                                // message does nothing.
                                if (EnviaDatosSesionWebService.REINTENTAR.equals(mensaje)) {
                                    cerrarSesion();
                                } else if (null != mensaje) {
                                    Toast.makeText(DrawerActivity.this, mensaje, Toast.LENGTH_SHORT).show();
                                    borraSesionYSale();
                                }
                            }
                        }, true).finalizarSesionWebService();
            }
        };
    }

    /**
     * Borra las preferencias del viaje, las geocercas, el usuario y el viaje, y regresa al inicio de sesión.
     */
    private void borraSesionYSale() {
        // Only the "MiViaje" trip session is cleared here, not a "Monitorear" one. Everything is
        // cleared before the login screen starts.
        PreferenciasViaje.borraPreferenciasViaje(this);
        Geocerca.borraGeocercas(this);
        SesionUsuarioTaxi.borraSesion(this);
        Sesion.borraSesion(this, "MiViaje");
        startActivity(new Intent(this, LoginUsuarioTaxiActivity.class));
        finish();
    }

    /**
     * Se obtuvo el viaje compartido (quedó guardado como "Monitorear"): se muestran sus detalles.
     */
    @Override
    public void exitoInicioTurnoWebService(String respuesta) {
        // The progress dialog is closed before finishing. The "from" extra chooses the monitored
        // session in DetallesViajeActivity.
        dismissProgressDialog();
        Intent intent = new Intent(this, DetallesViajeActivity.class);
        intent.putExtra("from", "Monitorear");
        startActivity(intent);
        finish();
    }

    @Override
    public void fracasoInicioTurnoWebService(String respuesta) {
        // The progress dialog is always closed. A null response shows nothing.
        dismissProgressDialog();
        // Con REINTENTAR el web service ya mostró el error de conexión
        if (respuesta != null && 0 != InicioTurnoWebService.REINTENTAR.compareTo(respuesta)) {
            new AccionesDialog().confirmar(this, getString(R.string.app_name), respuesta,
                    "Aceptar", null, null, null);
        }
    }
}
