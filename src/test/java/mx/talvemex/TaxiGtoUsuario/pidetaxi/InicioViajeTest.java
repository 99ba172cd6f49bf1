/*
 * Tests how a trip starts being followed: by scanning the taxi's QR near the taxi, or by opening a
 * shared trip link. Both paths end on DetallesViajeActivity via ViajeTest.pantallaDelViaje. The
 * "from" extra tells them apart ("MiViaje" or "Monitorear"). Each path keeps its own trip code in
 * Sesion, under MIVIAJE or MONITOREAR. The escanea helper finds the started capture activity,
 * feeds it the QR with leeQr, and returns its result to the scanning screen.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mx.talvemex.TaxiGtoUsuario.PruebaBase;
import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.lectorQR.BarcodeCaptureActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.DetallesViajeActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.InicioTurnoActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.LoginUsuarioTaxiActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.PideTaxiMainActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;
import mx.talvemex.TaxiGtoUsuario.servidor.ServidorTaxi;

/** Cómo empieza a seguirse un viaje: leyendo el QR del taxi o abriendo el enlace de un viaje compartido. */
public class InicioViajeTest extends PruebaBase {

    @Test
    public void viajeAlLeerElQRDelTaxi() throws Exception {
        iniciaSesion();
        InicioTurnoActivity turno = siguientePantalla(menu(R.id.buttonVerTaximetro), InicioTurnoActivity.class);
        turno.findViewById(R.id.btnEscaner).performClick();
        // Before a location fix, tapping scan only shows this toast.
        assertEquals("Espere a que sea detectada su ubicación", ShadowToast.getTextOfLatestToast());

        // Junto al taxi 10101
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(21.0188);
        aqui.setLongitude(-101.2590);
        // Simulates a GPS fix next to taxi 10101; idling the main looper lets the location
        // listeners run before scanning.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(aqui);
        shadowOf(Looper.getMainLooper()).idle();

        escanea(turno, "https://taxi.guanajuato.gob.mx/consulta_tio.php?k=T55001MZ2");
        // The first QR is rejected with the vehicle-code error.
        assertEquals(turno.getString(R.string.error_codigo_vehiculo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        escanea(turno, "https://taxi.guanajuato.gob.mx/consulta_concesion.php?k=V10101QX7");
        // The second QR is accepted and starts a trip with vehicle 10101.
        DetallesViajeActivity viaje = ViajeTest.pantallaDelViaje(app, turno);
        assertEquals("MiViaje", viaje.getIntent().getStringExtra("from"));
        assertEquals("10101", Sesion.vehiculoLogeado(app, Sesion.MIVIAJE).getConcesion());
        // The server trip, found through the random code kept in the session, carries the
        // logged-in user's email.
        assertEquals(CORREO, ServidorTaxi.viaje(Sesion.getCodigoAleatorio(app, Sesion.MIVIAJE)).getString("correo"));
    }

    @Test
    public void viajeCompartidoPorEnlace() throws Exception {
        iniciaSesion();
        menu(R.id.buttonMonitorearRuta);
        // Nothing has been shared yet, so monitoring only shows a toast.
        assertEquals("No se ha compartido ningun Viaje", ShadowToast.getTextOfLatestToast());

        // Otro pasajero del taxi 20201 comparte su viaje
        String codigo = ServidorTaxi.conductorIniciaViaje("20201", "", 21.0315, -101.2480);
        // The link carries the trip code encrypted with Utilerias.encriptaString; the login screen
        // opened with this ACTION_VIEW intent routes to the trip.
        Intent enlace = new Intent(Intent.ACTION_VIEW, Uri.parse("https://taxi.guanajuato.gob.mx/viaje/" + Utilerias.encriptaString(codigo)));
        DetallesViajeActivity viaje = ViajeTest.pantallaDelViaje(app, Robolectric.buildActivity(LoginUsuarioTaxiActivity.class, enlace).setup().get());
        assertEquals("Monitorear", viaje.getIntent().getStringExtra("from"));
        // conReloj waits until the distance label reads 0.50 Km.
        ViajeTest.conReloj(() -> "Distancia: 0.50 Km".equals(((TextView) viaje.findViewById(R.id.tvDistanciaDetallesViaje)).getText().toString()));

        // Once the link has been opened, the monitor option goes straight to the shared trip.
        assertEquals("Monitorear", ViajeTest.pantallaDelViaje(app, menu(R.id.buttonMonitorearRuta)).getIntent().getStringExtra("from"));

        ServidorTaxi.conductorTerminaViaje(codigo);
        menu(R.id.buttonMonitorearRuta);
        esperaHasta(() -> "Este vehiculo no se encuentra en viaje por el momento".equals(ShadowToast.getTextOfLatestToast()));
        // After the error no progress dialog may still be showing.
        for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
            assertFalse(dialogo instanceof ProgressDialog && dialogo.isShowing());
        }
        // The ended trip's code is cleared from the monitor session.
        assertEquals("", Sesion.getCodigoAleatorio(app, Sesion.MONITOREAR));
    }

    /** El menú principal con esa opción tocada */
    private PideTaxiMainActivity menu(int opcion) {
        // A fresh menu activity is built for each call.
        PideTaxiMainActivity menu = Robolectric.buildActivity(PideTaxiMainActivity.class).setup().get();
        menu.findViewById(opcion).performClick();
        return menu;
    }

    /** Toca "Escanear" y la cámara ve ese QR (hecho con ZXing) en un cuadro de su vista previa */
    private void escanea(InicioTurnoActivity turno, String qr) throws Exception {
        turno.findViewById(R.id.btnEscaner).performClick();
        Intent lector = shadowOf(turno).getNextStartedActivityForResult().intent;
        // Other activities may be started before the capture screen, so they are skipped until the
        // barcode capture one appears.
        while (!BarcodeCaptureActivity.class.getName().equals(lector.getComponent().getClassName())) {
            lector = shadowOf(turno).getNextStartedActivityForResult().intent;
        }
        BarcodeCaptureActivity captura = leeQr(lector, qr);
        // Hands the capture's result code and intent back to the scanning screen, then idles so
        // its result handler finishes.
        shadowOf(turno).receiveResult(lector, shadowOf(captura).getResultCode(), shadowOf(captura).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
