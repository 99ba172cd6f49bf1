package mx.talvemex.TaxiGtoUsuario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import mx.talvemex.TaxiGtoUsuario.lectorQR.BarcodeCaptureActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.LoginUsuarioTaxiActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.SeleccionaOrigenActivity;
import mx.talvemex.TaxiGtoUsuario.servidor.ServidorTaxi;

/**
 * Base de las pruebas de los trabajos: el servidor de taxis de stubs/ corre en el mismo proceso
 * con su estado inicial, y los permisos estan concedidos, como los daria el usuario.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PruebaBase.ActividadConResultados.class, PruebaBase.GeocoderDePrueba.class})
public abstract class PruebaBase {

    /**
     * La parte del sistema que Robolectric no tiene: Activity.createPendingResult da null. Aquí da un PendingIntent que,
     * al enviarse con un código, entrega ese código y los datos a onActivityResult de la actividad, como Android.
     */
    @Implements(Activity.class)
    public static class ActividadConResultados extends ShadowActivity {
        @RealObject
        private Activity actividad;

        @Implementation
        protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
            // The action includes the activity's identity hash and the request code. Results for
            // different activities or codes therefore reach separate receivers.
            String accion = "resultado." + System.identityHashCode(actividad) + "." + requestCode;
            actividad.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context contexto, Intent resultado) {
                    // getResultCode is the code given to PendingIntent.send, and it becomes the
                    // resultCode of onActivityResult.
                    callOnActivityResult(requestCode, getResultCode(), resultado);
                }
            }, new IntentFilter(accion), Context.RECEIVER_NOT_EXPORTED);
            // FLAG_MUTABLE lets the sender fill in extras, which arrive as the data of
            // onActivityResult. setPackage and RECEIVER_NOT_EXPORTED keep the broadcast inside the
            // app.
            return PendingIntent.getBroadcast(actividad, requestCode, new Intent(accion).setPackage(actividad.getPackageName()),
                    PendingIntent.FLAG_MUTABLE | flags);
        }
    }

    protected static final String CORREO = "ana@correo.mx";
    protected static final String CONTRASENA = "secreta123";
    protected static final String TELEFONO = "4731234567";

    protected Application app;

    /**
     * El geocodificador de la plataforma, como ShadowGeocoder pero para cualquier Geocoder que cree la app (el de
     * ShadowGeocoder.setFromLocation es de una sola instancia): a un punto le da el lugar conocido más cercano, y a
     * un texto los lugares cuya dirección lo contiene
     */
    @Implements(Geocoder.class)
    public static class GeocoderDePrueba {
        public static List<Address> lugares = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitud, double longitud, int maximo) {
            // The list is copied so sorting does not reorder the shared list. Places are ranked by
            // straight-line distance in degrees.
            List<Address> cercanos = new ArrayList<>(lugares);
            cercanos.sort((a, b) -> Double.compare(Math.hypot(a.getLatitude() - latitud, a.getLongitude() - longitud),
                    Math.hypot(b.getLatitude() - latitud, b.getLongitude() - longitud)));
            // This returns at most maximo places, or an empty list when none are known.
            return cercanos.subList(0, Math.min(maximo, cercanos.size()));
        }

        @Implementation
        protected void getFromLocationName(String texto, int maximo, Geocoder.GeocodeListener listener) {
            List<Address> encontrados = new ArrayList<>();
            for (Address lugar : lugares) {
                // The match is a case-sensitive substring check on the first address line only.
                // The listener is called synchronously, even with an empty list.
                if (encontrados.size() < maximo && lugar.getAddressLine(0).contains(texto)) {
                    encontrados.add(lugar);
                }
            }
            listener.onGeocode(encontrados);
        }
    }

    @Before
    public void preparaServidorYPermisos() throws Exception {
        // Each test gets a new list, so places added by one test do not carry over to the next.
        GeocoderDePrueba.lugares = new ArrayList<>();
        ServidorTaxi.iniciar();
        // iniciar may find the server already running from an earlier test. reiniciar puts it back
        // to its initial state.
        ServidorTaxi.reiniciar();
        // Cada prueba es un proceso nuevo de la app: DBHelper es un singleton que guarda la base de la prueba anterior
        ReflectionHelpers.setStaticField(DBHelper.class, "sInstance", null);
        app = RuntimeEnvironment.getApplication();
        // The permissions are granted in advance, so the app never stops on a runtime permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Las consultas al servidor que la prueba dejó en camino entregan su respuesta al hilo principal antes de que
     * Robolectric lo limpie, y no durante el arranque de la prueba siguiente
     */
    @After
    public void esperaTareasEnCamino() throws InterruptedException {
        ThreadPoolExecutor tareas = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // This waits at most 500 × 10 ms = 5 s for running and queued tasks, then continues
        // anyway.
        for (int i = 0; i < 500 && (tareas.getActiveCount() > 0 || !tareas.getQueue().isEmpty()); i++) Thread.sleep(10);
    }

    /** Corre el hilo principal mientras las tareas de fondo trabajan, hasta que se cumple la condicion */
    protected static void esperaHasta(BooleanSupplier condicion) {
        // The limit is 15 s of wall-clock time. Idling the main looper between checks delivers
        // callbacks posted by background tasks.
        long limite = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                fail("La condicion no se cumplio a tiempo");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Espera a que la actividad abra la pantalla de esa clase y la arranca con el Intent que recibio */
    protected static <T extends Activity> T siguientePantalla(Activity actividad, Class<T> clase) {
        Intent[] abierto = new Intent[1];
        esperaHasta(() -> {
            Intent intento = shadowOf(actividad).getNextStartedActivity();
            // Implicit intents and intents for other screens are consumed and dropped while
            // searching.
            while (intento != null && (intento.getComponent() == null
                    || !clase.getName().equals(intento.getComponent().getClassName()))) {
                intento = shadowOf(actividad).getNextStartedActivity();
            }
            abierto[0] = intento;
            return intento != null;
        });
        // The found intent travels through an array because the lambda can only assign through an
        // effectively final reference.
        return Robolectric.buildActivity(clase, abierto[0]).setup().get();
    }

    protected static void escribe(Activity actividad, int id, String texto) {
        ((EditText) actividad.findViewById(id)).setText(texto);
    }

    /** Escribe el correo y la contraseña en la pantalla de inicio de sesión y pulsa "entrar" */
    protected static void entra(LoginUsuarioTaxiActivity login, String correo, String contrasena) {
        escribe(login, R.id.tvEmailLoginTaxi, correo);
        escribe(login, R.id.tvPasswordLoginTaxi, contrasena);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    /** La camara trasera del telefono ve ese texto en un codigo QR (hecho con ZXing): el lector lo lee de su vista previa */
    protected static BarcodeCaptureActivity leeQr(Intent pedido, String texto) throws Exception {
        Camera.CameraInfo trasera = new Camera.CameraInfo();
        trasera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, trasera);
        BarcodeCaptureActivity lector = Robolectric.buildActivity(BarcodeCaptureActivity.class, pedido).setup().get();
        Camera camara = ReflectionHelpers.getField(lector, "mCamara");
        shadowOf(camara).invokePreviewCallback(cuadroConQr(camara, texto));
        return lector;
    }

    /** Un cuadro de la vista previa de la camara (NV21) con el codigo QR del texto */
    protected static byte[] cuadroConQr(Camera camara, String texto) throws Exception {
        Camera.Size tamano = camara.getParameters().getPreviewSize();
        // The QR code is a square whose side is the shorter preview dimension, drawn at the top
        // left. For example, 640x480 gives 480x480.
        int lado = Math.min(tamano.width, tamano.height);
        BitMatrix qr = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado);
        byte[] cuadro = new byte[tamano.width * tamano.height * 3 / 2];
        // Every byte starts at 255. Only the luma bytes of dark modules are set to 0, using the
        // frame width as the row stride.
        Arrays.fill(cuadro, (byte) 255);
        for (int y = 0; y < lado; y++) {
            for (int x = 0; x < lado; x++) {
                if (qr.get(x, y)) {
                    cuadro[y * tamano.width + x] = 0;
                }
            }
        }
        return cuadro;
    }

    /** Un usuario ya registrado y verificado inicia sesion en la pantalla de inicio; da la pantalla del origen */
    protected SeleccionaOrigenActivity iniciaSesion() throws Exception {
        // The account must exist on the server before login is pressed.
        ServidorTaxi.cuentaRegistrada(CORREO, CONTRASENA, TELEFONO);
        LoginUsuarioTaxiActivity login = Robolectric.buildActivity(LoginUsuarioTaxiActivity.class).setup().get();
        entra(login, CORREO, CONTRASENA);
        SeleccionaOrigenActivity origen = siguientePantalla(login, SeleccionaOrigenActivity.class);
        // This confirms the server holds the account under that email.
        assertEquals(CORREO, ServidorTaxi.cuenta(CORREO).getString("correo"));
        return origen;
    }

    /** Espera a que la app muestre el dialogo (AlertDialog) con ese mensaje y lo da */
    protected static AlertDialog dialogo(String mensaje) {
        esperaHasta(() -> {
            AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
            // getMessage is a CharSequence, so it goes through String.valueOf. The wait lasts
            // until a showing dialog's message matches exactly.
            return dialogo != null && dialogo.isShowing() && mensaje.equals(String.valueOf(shadowOf(dialogo).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Espera el dialogo con ese mensaje y pulsa su primer boton ("Sí", "Aceptar", "Continuar"...) */
    protected static void acepta(String mensaje) {
        dialogo(mensaje).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled after the click so the button's handler runs before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
