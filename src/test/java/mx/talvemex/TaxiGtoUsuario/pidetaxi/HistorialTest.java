/*
 * Tests trip history and notices end to end. Trips are created on the test server by having a
 * driver start and end them, then the history list, route map, complaint form and notices list are
 * checked. The misViajes helper travels drawer, main menu, "Mis viajes" and waits for the list to
 * load. acomoda measures and lays out a list at a fixed size so its rows exist as child views.
 * Notices arrive by calling FirebaseService.onMessageReceived directly and are read back from the
 * list and from Notificacion.listar.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import mx.talvemex.TaxiGtoUsuario.PruebaBase;
import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.main.NotificacionesActivity;
import mx.talvemex.TaxiGtoUsuario.model.Notificacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.HistoryActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.MapasHistoriaActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.PideTaxiMainActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.PresentarQuejaTaximetroActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.FirebaseService;
import mx.talvemex.TaxiGtoUsuario.servidor.ServidorTaxi;

/** Viajes pasados (lista, ruta y reporte) y avisos, de punta a punta con el servidor de prueba. */
public class HistorialTest extends PruebaBase {

    /** Un pasajero sube al taxi en la calle y el conductor termina el viaje en (21.03, -101.25) */
    private static void viajeTerminado(String concesion) throws Exception {
        // conductorIniciaViaje returns the trip code that conductorTerminaViaje takes, so the trip
        // is started and ended in one step.
        ServidorTaxi.conductorTerminaViaje(ServidorTaxi.conductorIniciaViaje(concesion, CORREO, 21.03, -101.25));
    }

    /** Menú lateral → menú principal → "Mis viajes", con la lista ya llena */
    private static HistoryActivity misViajes(Activity pantalla) {
        pantalla.findViewById(R.id.tv_menu_principal_drawer).performClick();
        PideTaxiMainActivity menu = siguientePantalla(pantalla, PideTaxiMainActivity.class);
        menu.findViewById(R.id.buttonMisViejes).performClick();
        HistoryActivity historia = siguientePantalla(menu, HistoryActivity.class);
        RecyclerView lista = historia.findViewById(R.id.rvHistoria);
        // The adapter is set only once the trips have loaded, so the test waits for it.
        esperaHasta(() -> lista.getAdapter() != null);
        // Without layout the RecyclerView would have no child rows for tarjeta to read.
        acomoda(lista);
        return historia;
    }

    private static void acomoda(ViewGroup lista) {
        // An exact size of 1080×4000 is large enough to lay out every row these tests create.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 4000);
    }

    private static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    private static View tarjeta(HistoryActivity historia, int i) {
        // The child index matches the list position only because the list is laid out from the top
        // with no scrolling.
        return ((RecyclerView) historia.findViewById(R.id.rvHistoria)).getChildAt(i);
    }

    @Test
    public void misViajesMuestraUnaTarjetaPorViajeElMasRecientePrimero() throws Exception {
        HistoryActivity historia = misViajes(iniciaSesion());
        // With no trips the empty message shows and the list is hidden.
        assertEquals(View.VISIBLE, historia.findViewById(R.id.tvListaVacia_History).getVisibility());
        assertEquals(View.GONE, historia.findViewById(R.id.rvHistoria).getVisibility());

        viajeTerminado("10101");
        // Sleeping over a second gives the two trips different end times, so 20201 is newer and
        // must come first.
        Thread.sleep(1100); // la fecha de fin (con segundos) ordena la lista
        viajeTerminado("20201");
        // Opening "Mis viajes" again makes the list reload with both trips.
        historia = misViajes(historia);
        assertEquals(View.GONE, historia.findViewById(R.id.tvListaVacia_History).getVisibility());
        assertEquals(2, ((RecyclerView) historia.findViewById(R.id.rvHistoria)).getAdapter().getItemCount());
        // Card 0 is the later trip (20201); card 1 is the earlier 10101 trip.
        assertEquals("Lucía Ramírez Torres", texto(tarjeta(historia, 0), R.id.tvNombreOperador_viaje));
        assertEquals("Concesión: 20201", texto(tarjeta(historia, 0), R.id.tvConcesion_viaje));
        assertEquals("Placas: GUA-101-A", texto(tarjeta(historia, 1), R.id.tvPlacas_viaje));
        // Both trips are also saved in the local database, the copy the route test falls back on.
        assertEquals(2, DBHelper.getInstance(app).readViajeFromDB(false).size());
    }

    /** Abre la ruta de la tarjeta y espera a que el mapa la dibuje */
    private static GoogleMap ruta(HistoryActivity historia) {
        tarjeta(historia, 0).findViewById(R.id.ibtn_informacion_viaje).performClick();
        MapasHistoriaActivity mapas = siguientePantalla(historia, MapasHistoriaActivity.class);
        // A one-element array holds the map because the lambda can only assign through an
        // effectively final reference.
        GoogleMap[] mapa = new GoogleMap[1];
        ((MapView) mapas.findViewById(R.id.fragmentMapView)).getMapAsync(m -> mapa[0] = m);
        // Waits until the route is drawn: a polyline plus at least two markers.
        esperaHasta(() -> mapa[0] != null && !mapa[0].getPolylines().isEmpty() && mapa[0].getMarkers().size() >= 2);
        return mapa[0];
    }

    @Test
    public void laRutaDeUnViajeSeDibujaYLaCopiaGuardadaLaSirveSinServidor() throws Exception {
        viajeTerminado("10101");
        HistoryActivity historia = misViajes(iniciaSesion());
        // On the second pass the server is stopped, so the same route must come from the stored
        // copy.
        for (int vez = 0; vez < 2; vez++) { // la segunda vez, con el servidor detenido
            GoogleMap mapa = ruta(historia);
            List<LatLng> puntos = mapa.getPolylines().get(0).getPoints();
            assertEquals(new LatLng(21.0186, -101.2591), puntos.get(0));
            // The route ends at the point where the driver ended the trip.
            assertEquals(new LatLng(21.03, -101.25), puntos.get(puntos.size() - 1));
            assertEquals("Origen", mapa.getMarkers().get(0).getTitle());
            assertEquals(new LatLng(21.03, -101.25), mapa.getMarkers().get(1).getPosition());
            ServidorTaxi.detener();
        }
    }

    @Test
    public void reportarUnViajePasadoLlenaElFormularioConElConductorYElVehiculo() throws Exception {
        viajeTerminado("20201");
        HistoryActivity historia = misViajes(iniciaSesion());
        tarjeta(historia, 0).findViewById(R.id.btn_hacer_reporte).performClick();
        AlertDialog tipos = ShadowAlertDialog.getLatestAlertDialog();
        // Chooses the second complaint type, then confirms with the positive button.
        shadowOf(tipos).clickOnItem(1);
        tipos.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View forma = siguientePantalla(historia, PresentarQuejaTaximetroActivity.class).findViewById(android.R.id.content);
        // The plates, concession and other field are filled from the 20201 trip's record, not
        // typed by the user.
        assertEquals("GUA-201-B", texto(forma, R.id.placasQuejaTaxi));
        assertEquals("20201", texto(forma, R.id.numeroConcesionQuejaTaxi));
        assertEquals("55004", texto(forma, R.id.tioQuejaTaxi));
        assertEquals("Cobro indebido", texto(forma, R.id.tipoQuejaQuejaTaxi));
    }

    /** Menú lateral → Avisos */
    private static NotificacionesActivity avisos(Activity pantalla) {
        pantalla.findViewById(R.id.tv_avisos_drawer).performClick();
        return siguientePantalla(pantalla, NotificacionesActivity.class);
    }

    @Test
    public void losAvisosPublicadosSeListanYSeBorran() throws Exception {
        NotificacionesActivity avisos = avisos(iniciaSesion());
        // With no notices the screen only shows a toast.
        assertEquals("No hay avisos", ShadowToast.getTextOfLatestToast());

        // La nube entrega dos avisos del viaje a la app
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alerta)), new ShadowMediaPlayer.MediaInfo(100, 0));
        FirebaseService servicio = Robolectric.buildService(FirebaseService.class).create().get();
        servicio.onMessageReceived(new RemoteMessage.Builder("usuario").addData("motivo", "taxi-en-camino").build());
        // The short pause gives the two notices different times, so the later one lists first.
        Thread.sleep(5);
        servicio.onMessageReceived(new RemoteMessage.Builder("usuario").addData("motivo", "taxi-llegando").build());

        // Back leaves Avisos for the main menu; reopening the screen makes it reload the new
        // notices.
        avisos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        avisos = avisos(siguientePantalla(avisos, PideTaxiMainActivity.class));
        ListView lista = avisos.findViewById(R.id.lista_notificaciones);
        acomoda(lista);
        assertEquals("El vehículo está llegando", texto(lista.getChildAt(0), R.id.textViewTitulo));
        assertEquals("El vehículo está en camino", texto(lista.getChildAt(1), R.id.textViewTitulo));

        // Tapping a row expands it to show the hidden section holding the delete button.
        lista.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, lista.getChildAt(0).findViewById(R.id.ocultar).getVisibility());
        lista.getChildAt(0).findViewById(R.id.buttonEliminar).performClick();
        assertEquals(1, lista.getAdapter().getCount());
        // The deletion is also persistent: the stored list keeps only the older notice.
        Notificacion[] quedan = Notificacion.listar(app);
        assertEquals(1, quedan.length);
        assertEquals("El vehículo está en camino", quedan[0].getTitulo());
    }
}
