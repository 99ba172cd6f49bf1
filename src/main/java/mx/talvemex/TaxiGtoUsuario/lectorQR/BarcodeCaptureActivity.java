/*
 * Opens a camera, shows its preview on a SurfaceView and decodes every preview frame with ZXing's
 * MultiFormatReader until one succeeds. The camera is opened in onResume and released in onPause,
 * while the surface holder arrives separately through the SurfaceHolder callbacks. Whichever of
 * the two comes second starts the preview, so they may arrive in either order. The first decoded
 * text is returned as a Barcode under "Barcode". A camera that cannot be opened, or a preview that
 * cannot be attached, ends the screen with the error text under "BarcodeError".
 */
package mx.talvemex.TaxiGtoUsuario.lectorQR;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;

/**
 * Lee un código con la cámara: muestra la vista previa y decodifica cada cuadro con ZXing.
 * Con el primer código leído termina con CommonStatusCodes.SUCCESS y el extra "Barcode";
 * si no se puede abrir la cámara termina con CommonStatusCodes.ERROR y el extra "BarcodeError".
 * Extras de entrada (boolean): "AutoFocus", "UseFlash" y "FrontCamera".
 */
public class BarcodeCaptureActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Keys of the boolean input extras. A missing key counts as false.
     */
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    public static final String FrontCamera = "FrontCamera";
    /**
     * Keys of the result extras, one for success and one for an error.
     */
    public static final String BarcodeObject = "Barcode";
    public static final String BarcodeError = "BarcodeError";

    private Camera mCamara;
    /**
     * Set by abreCamara. orientacionVistaPrevia reads it to get the facing and sensor orientation
     * of the camera actually opened.
     */
    private int mIdCamara;
    private SurfaceHolder mHolder;
    /**
     * Preview width and height, read after the parameters are applied. onPreviewFrame needs them
     * to interpret each frame's bytes.
     */
    private int mAncho;
    private int mAlto;
    private final MultiFormatReader mLector = new MultiFormatReader();
    /**
     * Once true, later frames are ignored, because the preview can keep delivering frames between
     * a successful decode and finish().
     */
    private boolean mCodigoLeido;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        SurfaceView svVistaPrevia = (SurfaceView) findViewById(R.id.svVistaPrevia);
        svVistaPrevia.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean frontal = getIntent().getBooleanExtra(FrontCamera, false);
        // Camera.open throws a RuntimeException when the camera is busy or unavailable; that case
        // is handled like having no camera with the requested facing.
        try {
            mCamara = abreCamara(frontal ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (RuntimeException e) {
            mCamara = null;
        }
        if (mCamara == null) {
            terminaConError(getString(R.string.barcode_camara_no_disponible));
            return;
        }

        Camera.Parameters parametros = mCamara.getParameters();
        List<String> modosEnfoque = parametros.getSupportedFocusModes();
        // Continuous focus is set only if it was requested and the camera lists it; a null list
        // counts as unsupported, and the default mode remains.
        if (getIntent().getBooleanExtra(AutoFocus, false) && modosEnfoque != null
                && modosEnfoque.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parametros.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        List<String> modosFlash = parametros.getSupportedFlashModes();
        if (getIntent().getBooleanExtra(UseFlash, false) && modosFlash != null
                && modosFlash.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            // Torch mode keeps the light on for the whole preview, not just a flash.
            parametros.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        mCamara.setParameters(parametros);
        // Read back from the camera after setParameters, so the size is the one the camera will
        // actually use.
        Camera.Size tamano = mCamara.getParameters().getPreviewSize();
        mAncho = tamano.width;
        mAlto = tamano.height;

        mCamara.setDisplayOrientation(orientacionVistaPrevia());
        mCamara.setPreviewCallback(this);
        // If the surface already exists, the preview starts now; otherwise surfaceCreated starts
        // it once the surface is ready.
        if (mHolder != null) {
            iniciaVistaPrevia();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamara != null) {
            // The callback is removed before stopping and releasing, so no frame reaches a
            // released camera. Setting mCamara to null tells surfaceCreated not to start a
            // preview.
            mCamara.setPreviewCallback(null);
            mCamara.stopPreview();
            mCamara.release();
            mCamara = null;
        }
    }

    /**
     * Abre la primera cámara con la orientación pedida (frontal o trasera), o regresa null si no hay.
     */
    private Camera abreCamara(int orientacion) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera whose facing matches and records its index as a side effect.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == orientacion) {
                mIdCamara = i;
                return Camera.open(i);
            }
        }
        return null;
    }

    /**
     * Grados que se gira la vista previa para que se vea derecha con la rotación actual de la pantalla.
     */
    private int orientacionVistaPrevia() {
        // Combines the sensor orientation with the display rotation. Example: a back camera with
        // sensor 90 and display 270 gives (90 - 270 + 360) % 360 = 180.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mIdCamara, info);
        int grados = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: grados = 90; break;
            case Surface.ROTATION_180: grados = 180; break;
            case Surface.ROTATION_270: grados = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored, so the angle runs the other way. Example: sensor 270
            // and display 0 gives (270 + 0) % 360 = 270, then 360 - 270 = 90. The outer % 360
            // turns a result of 360 into 0.
            return (360 - (info.orientation + grados) % 360) % 360;
        }
        // Adding 360 keeps the value non-negative before the modulo.
        return (info.orientation - grados + 360) % 360;
    }

    private void iniciaVistaPrevia() {
        try {
            mCamara.setPreviewDisplay(mHolder);
            mCamara.startPreview();
        } catch (IOException e) {
            // A surface that cannot take the preview ends the screen as an error, with the
            // exception's message.
            terminaConError(e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mCamara != null) {
            iniciaVistaPrevia();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears the holder so onResume does not attach a surface that no longer exists.
        mHolder = null;
    }

    /**
     * Decodifica el cuadro de la vista previa (NV21, del tamaño de la vista previa).
     */
    @Override
    public void onPreviewFrame(byte[] datos, Camera camara) {
        if (mCodigoLeido) {
            return;
        }
        // Uses the first mAncho × mAlto bytes of the frame, which in NV21 are the luminance plane,
        // with no crop and no horizontal flip.
        PlanarYUVLuminanceSource fuente =
                new PlanarYUVLuminanceSource(datos, mAncho, mAlto, 0, 0, mAncho, mAlto, false);
        Result resultado;
        try {
            resultado = mLector.decode(new BinaryBitmap(new HybridBinarizer(fuente)));
        } catch (ReaderException e) {
            // A ReaderException means no code was found in this frame, so the next frame is tried.
            return;
        } finally {
            // The reader is reset in finally, so state from one frame never carries into the next,
            // whether decoding succeeded or failed.
            mLector.reset();
        }
        mCodigoLeido = true;
        Intent datosResultado = new Intent();
        // Only the decoded text is passed on; the ZXing format of the code is not carried into the
        // Barcode.
        datosResultado.putExtra(BarcodeObject, new Barcode(resultado.getText()));
        setResult(CommonStatusCodes.SUCCESS, datosResultado);
        finish();
    }

    /**
     * Used both when no camera opens and when the preview fails to start.
     */
    private void terminaConError(String error) {
        Intent datosResultado = new Intent();
        datosResultado.putExtra(BarcodeError, error);
        setResult(CommonStatusCodes.ERROR, datosResultado);
        finish();
    }
}
