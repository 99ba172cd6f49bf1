/*
 * Robolectric tests built on PruebaBase. They check that the splash moves to login, that the
 * keyboard hides on taps outside text fields, that the side menu opens its screens, and how the
 * barcode reader reports a read or a missing camera. They rely on PruebaBase helpers:
 * siguientePantalla waits for and builds the next activity, iniciaSesion logs in against
 * ServidorTaxi, and cuadroConQr draws a QR code into a preview frame. The private helpers here
 * dispatch a touch, open the drawer and pick an option, and start the reader with fixed extras.
 */
package mx.talvemex.TaxiGtoUsuario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;

import mx.talvemex.TaxiGtoUsuario.lectorQR.BarcodeCaptureActivity;
import mx.talvemex.TaxiGtoUsuario.main.NotificacionesActivity;
import mx.talvemex.TaxiGtoUsuario.main.SplashActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.EditarUsuarioTaxiActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.LoginUsuarioTaxiActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.PideTaxiMainActivity;

/** El arranque y las reglas de las pantallas base: teclado, menu lateral y lector de codigos. */
public class PantallasBaseTest extends PruebaBase {

    @Test
    public void laPantallaDeInicioPasaAlInicioDeSesion() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moving the main looper clock 1500 ms ahead runs whatever the splash posted with a delay
        // up to that time. The test then expects an intent for the login screen and a finishing
        // splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent siguiente = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginUsuarioTaxiActivity.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Building the login from the received intent checks that it starts from those extras
        // without throwing.
        Robolectric.buildActivity(LoginUsuarioTaxiActivity.class, siguiente).setup();
    }

    @Test
    public void unToqueFueraDeLasCajasOcultaElTeclado() {
        LoginUsuarioTaxiActivity login = Robolectric.buildActivity(LoginUsuarioTaxiActivity.class).setup().get();
        View correo = login.findViewById(R.id.tvEmailLoginTaxi);
        InputMethodManager imm = (InputMethodManager) login.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(correo, 0);
        int[] p = new int[2];
        correo.getLocationOnScreen(p);
        // A tap 5 px inside the email box's top-left corner must keep the keyboard. A tap 400 px
        // below the box's bottom edge must hide it.
        toca(login, p[0] + 5, p[1] + 5);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        toca(login, p[0] + 5, p[1] + correo.getHeight() + 400);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Una pantalla sin cajas (lista null) tambien lo oculta
        PideTaxiMainActivity menu = Robolectric.buildActivity(PideTaxiMainActivity.class).setup().get();
        // The keyboard is shown on the decor view itself, so the tap at (10, 500) is checked on a
        // screen with no text boxes to hit.
        imm.showSoftInput(menu.getWindow().getDecorView(), 0);
        toca(menu, 10, 500);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void lasOpcionesDelMenuLateralAbrenSusPantallas() throws Exception {
        // iniciaSesion registers the account in ServidorTaxi and logs in first, so the menu
        // screens open for a user with a session.
        iniciaSesion();
        abreDesdeMenu(R.id.tv_menu_principal_drawer, PideTaxiMainActivity.class);
        abreDesdeMenu(R.id.tv_perfil_drawer, EditarUsuarioTaxiActivity.class);
        abreDesdeMenu(R.id.tv_avisos_drawer, NotificacionesActivity.class);
    }

    @Test
    public void elLectorRegresaElCodigoLeidoYSinCamaraUnError() throws Exception {
        // A back-facing camera registered at index 0 gives the reader a camera to open. Clearing
        // it later makes the second reader find none.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        BarcodeCaptureActivity lector = abreLector();
        // The private mCamara field is read through reflection so preview frames can be pushed
        // into the reader's own camera.
        Field campo = BarcodeCaptureActivity.class.getDeclaredField("mCamara");
        campo.setAccessible(true);
        Camera camara = (Camera) campo.get(lector);
        Camera.Size tamano = camara.getParameters().getPreviewSize();
        // An NV21 frame holds width×height luma bytes plus half as many chroma bytes; for example,
        // 640×480 gives 307200 + 153600 = 460800. Luma stays 0 and chroma is set to 128, giving a
        // plain frame with no code, which must not finish the reader.
        byte[] cuadro = new byte[tamano.width * tamano.height * 3 / 2];
        java.util.Arrays.fill(cuadro, tamano.width * tamano.height, cuadro.length, (byte) 128);
        shadowOf(camara).invokePreviewCallback(cuadro);
        assertFalse(lector.isFinishing());
        // The same camera then shows a frame with a QR code, which must finish the reader with
        // SUCCESS and the decoded text.
        shadowOf(camara).invokePreviewCallback(cuadroConQr(camara, "VIAJE-4521"));
        assertTrue(lector.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(lector).getResultCode());
        Barcode leido = shadowOf(lector).getResultIntent().getParcelableExtra(BarcodeCaptureActivity.BarcodeObject);
        assertEquals("VIAJE-4521", leido.displayValue);

        ShadowCamera.clearCameraInfo();
        BarcodeCaptureActivity sinCamara = abreLector();
        assertTrue(sinCamara.isFinishing());
        // Without a camera the reader finishes at once, with a non-success result code and an
        // error string under BarcodeError.
        assertTrue(CommonStatusCodes.SUCCESS != shadowOf(sinCamara).getResultCode());
        assertNotNull(shadowOf(sinCamara).getResultIntent().getStringExtra(BarcodeCaptureActivity.BarcodeError));
    }

    private static void toca(Activity actividad, float x, float y) {
        // Down time and event time are equal and only ACTION_DOWN is sent. Idling the looper then
        // runs whatever the touch posted.
        long t = SystemClock.uptimeMillis();
        actividad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void abreDesdeMenu(int opcion, Class<? extends Activity> pantalla) {
        PideTaxiMainActivity menu = Robolectric.buildActivity(PideTaxiMainActivity.class).setup().get();
        menu.findViewById(R.id.iv_boton_menu).performClick();
        Canvas lienzo = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // 40 steps of 20 ms give 800 ms of clock, with a draw after each step, so the slide
        // finishes before isDrawerOpen is checked.
        for (int i = 0; i < 40; i++) { // cuadros que dibuja el sistema mientras el menu se desliza
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            menu.getWindow().getDecorView().draw(lienzo);
        }
        assertTrue(((DrawerLayout) menu.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        // Clicking the option must start the target activity and finish the menu;
        // siguientePantalla waits for an intent naming that class.
        menu.findViewById(opcion).performClick();
        siguientePantalla(menu, pantalla);
        assertTrue(menu.isFinishing());
    }

    private BarcodeCaptureActivity abreLector() {
        Intent intento = new Intent(app, BarcodeCaptureActivity.class);
        intento.putExtra(BarcodeCaptureActivity.AutoFocus, true);
        intento.putExtra(BarcodeCaptureActivity.UseFlash, false);
        intento.putExtra(BarcodeCaptureActivity.FrontCamera, false);
        return Robolectric.buildActivity(BarcodeCaptureActivity.class, intento).setup().get();
    }
}
