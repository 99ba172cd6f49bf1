/*
 * Drives the main menu and the logout flow through real screens. Each test first logs in, which
 * lands on the origin screen, and `menuPrincipal` reaches the main menu from a screen's side
 * drawer. `abre` checks a menu button only by the activity it starts. `sesionCerrada` checks every
 * effect of a finished logout: the login screen opens, the local database has no tariffs or
 * geofences, the stored user has an empty email, and the server account for CORREO has an empty
 * session.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import mx.talvemex.TaxiGtoUsuario.PruebaBase;
import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.main.MenuQuejasActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.HistoryActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.InicioTurnoActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.LoginUsuarioTaxiActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.PideTaxiMainActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.SeleccionaOrigenActivity;
import mx.talvemex.TaxiGtoUsuario.servidor.ServidorTaxi;

/** El menu principal (el menu lateral lo prueba PantallasBaseTest) y el cierre de sesion. */
public class MenusTest extends PruebaBase {

    @Test
    public void menuPrincipalAbreSusPantallas() throws Exception {
        // The login returns the origin screen; its drawer is the way into the main menu.
        PideTaxiMainActivity menu = menuPrincipal(iniciaSesion());
        // `abre` neither closes nor returns the opened screen, so all four clicks act on the same
        // menu instance.
        abre(menu, R.id.buttonPideTaxi, LoginUsuarioTaxiActivity.class);
        abre(menu, R.id.buttonVerTaximetro, InicioTurnoActivity.class);
        abre(menu, R.id.buttonMisViejes, HistoryActivity.class);
        abre(menu, R.id.buttonQuejas, MenuQuejasActivity.class);
        menu = menuPrincipal(menu);
        menu.findViewById(R.id.buttonMonitorearRuta).performClick();
        // With no shared trip, the monitor button shows a toast instead of starting a screen, and
        // the exact toast text is compared.
        assertEquals("No se ha compartido ningun Viaje", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cierraSesionDesdeElMenuLateralYDesdeElPrincipal() throws Exception {
        SeleccionaOrigenActivity origen = iniciaSesion();
        origen.findViewById(R.id.iv_boton_menu).performClick();
        origen.findViewById(R.id.tv_cerrar_sesion_drawer).performClick();
        // Logout only goes ahead after the confirmation dialog with this message is accepted.
        acepta("¿Desea finalizar la sesión?");
        sesionCerrada(origen);

        // Con un viaje en curso no se puede cerrar la sesion
        PideTaxiMainActivity menu = menuPrincipal(iniciaSesion());
        // Saving a vehicle under the "MiViaje" session with status SE_INICIO_VIAJE, and a null
        // operator, makes the app see a trip in progress.
        Sesion.guardaSesion(app, new Vehiculo("GTO-0001", "Nissan", "Tsuru", "", "GTA-123", "2015", "",
                0, 0, 0, "", "", "", "", 4, "", "", ""), null, "MiViaje", "Taxi-1", "SE_INICIO_VIAJE");
        menu.findViewById(R.id.buttonCerrarSesion).performClick();
        // Instead of the confirmation, the app warns about the running trip; the email still
        // stored afterwards shows that logout was refused.
        acepta("Hay un viaje en proceso");
        assertEquals(CORREO, SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(app).getCorreo());

        // Deleting the "MiViaje" session is what lets the second attempt reach the normal
        // confirmation.
        Sesion.borraSesion(app, "MiViaje"); // el viaje termino
        menu.findViewById(R.id.buttonCerrarSesion).performClick();
        acepta("¿Desea finalizar la sesión?");
        sesionCerrada(menu);
    }

    /** El menu lateral de esa pantalla abre el menu principal */
    private static PideTaxiMainActivity menuPrincipal(Activity pantalla) {
        // The first click opens the drawer; the second picks its main-menu entry, which starts the
        // screen returned below.
        pantalla.findViewById(R.id.iv_boton_menu).performClick();
        pantalla.findViewById(R.id.tv_menu_principal_drawer).performClick();
        return siguientePantalla(pantalla, PideTaxiMainActivity.class);
    }

    private static void abre(Activity menu, int id, Class<? extends Activity> pantalla) {
        menu.findViewById(id).performClick();
        siguientePantalla(menu, pantalla);
    }

    private void sesionCerrada(Activity pantalla) throws Exception {
        LoginUsuarioTaxiActivity login = siguientePantalla(pantalla, LoginUsuarioTaxiActivity.class);
        // Logout must empty both local tables; both counts are checked in one assertion.
        assertTrue(DBHelper.getInstance(app).getNumeroTarifasAlmacenadas() == 0
                && DBHelper.getInstance(app).getNumeroGeocercasAlmacenadas() == 0);
        assertEquals(View.VISIBLE, login.findViewById(R.id.tvEmailLoginTaxi).getVisibility());
        assertEquals("", SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(app).getCorreo());
        // An empty "sesion" field shows that the logout also reached the server side, not just
        // local storage.
        assertEquals("", ServidorTaxi.cuenta(CORREO).getString("sesion"));
    }
}
