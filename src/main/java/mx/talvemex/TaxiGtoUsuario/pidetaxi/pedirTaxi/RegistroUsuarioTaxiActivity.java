/*
 * Collects a new rider's profile photo, names, email, ten-character phone and password, checks
 * them in a fixed order, and posts them to the registration web service. The photo comes from the
 * camera or the gallery through seleccionarOpcion and onActivityResult. It is scaled and kept as
 * Base64 PNG text in mStringBase64, and while that text is empty, submitting reopens the photo
 * chooser instead. Once every check passes, enviaRegistroUsuarioTaxiWebService builds the
 * parameter list and a local UsuarioTaxi. The reply handled in exitoWebService fills that object's
 * session, token and image URL, saves it, and on confirmation moves to the login screen, where
 * Back also leads.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.Paises;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.Permisos;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.TaximetroUtils;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.NombreValor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.URLConParametros;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.WebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla en donde se realiza el registro de un nuevo usuario.
 */
public class RegistroUsuarioTaxiActivity extends ActivityQuitaTeclado implements WebService.WebServiceListener {
    private static final boolean DEBUG = false;

    /**
     * Form inputs bound in onCreate. Their text is read by the button's checks and then read again
     * by enviaRegistroUsuarioTaxiWebService when it builds the request.
     */
    private AutoCompleteTextView mTvNombre;
    private AutoCompleteTextView mTvCorreo;
    private EditText mTvPassword;
    private EditText mTvPassword2;
    private AutoCompleteTextView mTvApellidoPaterno;
    private AutoCompleteTextView mTvApellidoMaterno;
    private EditText mTvTelefono;

    /**
     * Built just before the request is sent and completed in exitoWebService. It stays null until
     * a submission is made from this screen.
     */
    private UsuarioTaxi mUsuarioTaxi;
    /**
     * Base context captured in onCreate and used only to save the session after a successful
     * reply.
     */
    private Context mContexto;

    /**
     * Dial codes read from Paises in onCreate, one for each country entry that parses, while the
     * request itself sends a fixed +52.
     */
    private List<String> mlistaCodigoPaisesArreglo;

    private ImageView mFoto;

    /**
     * Base64 text of the last chosen photo. An empty string means no photo yet, and the button
     * handler then opens the chooser instead of validating.
     */
    private String mStringBase64;
    /**
     * Mirrors the terms checkbox. It is a boxed Boolean, set to false in onCreate before any click
     * can happen, so the unboxing check in the button handler always has a value.
     */
    private Boolean mAceptoTerminosCondiciones;

    @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, otherwise every lookup
        // returns null.
        setContentView(R.layout.activity_registro_usuario_taxi);

        mFoto = (ImageView) findViewById(R.id.profileImageRegistroTaxi);
        // Tapping the photo opens the same camera, gallery or cancel chooser that a submit without
        // a photo opens.
        mFoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                seleccionarOpcion();
            }
        });
        mStringBase64 = "";

        mTvCorreo = (AutoCompleteTextView) findViewById(R.id.tvEmailRegistroTaxi);
        mTvPassword = (EditText) findViewById(R.id.tvPasswordRegistroTaxi);
        mTvPassword2 = (EditText) findViewById(R.id.tvPassword2RegistroTaxi);
        mTvNombre = (AutoCompleteTextView) findViewById(R.id.tvNombreRegistroTaxi);
        mTvApellidoPaterno = (AutoCompleteTextView) findViewById(R.id.tvApellidoPaternoRegistroTaxi);
        mTvApellidoMaterno = (AutoCompleteTextView) findViewById(R.id.tvApellidoMaternoRegistroTaxi);
        mTvTelefono = (EditText) findViewById(R.id.tvTelefonoRegistroTaxi);

        TextView textView = (TextView) findViewById(R.id.textTerminosCondiciones);
        // Html.fromHtml turns the two anchors into link spans, and the LinkMovementMethod set on
        // the view is what makes taps on them open the pages.
        Spanned html = Html.fromHtml("He leído y acepto los <a href='https://servicio.example/docs/usuario/terminos.html'>términos y condiciones</a> y <a href='https://servicio.example/docs/usuario/privacidad.html'>política de privacidad</a>");
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(html);

        mAceptoTerminosCondiciones = false;
        CheckBox cb = (CheckBox) findViewById(R.id.checkBoxTerminosCondiciones);
        // The flag follows user taps on the box; the else branch is simply the unchecked case.
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox me = (CheckBox) v;
                if (me.isChecked()){
                    mAceptoTerminosCondiciones = true;
                }else if(!me.isChecked()){
                    mAceptoTerminosCondiciones = false;
                }
            }
        });


        mContexto = getBaseContext();
        JSONArray listaCodigoPaises = Paises.obtenerPaises();
        JSONObject jsonObjectPais;
        mlistaCodigoPaisesArreglo = new ArrayList<String>();
        // Each entry's dial_code is collected. An entry that is not an object or lacks a key
        // throws JSONException, which is logged and skipped, so the list can be shorter than the
        // country array.
        for(int k = 0; k < listaCodigoPaises.length(); k++){
            try {
                jsonObjectPais = listaCodigoPaises.getJSONObject(k);
                jsonObjectPais.getString("name").equals("Mexico");
                mlistaCodigoPaisesArreglo.add(jsonObjectPais.getString("dial_code"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ArrayAdapter<String> adapterCodigos = new ArrayAdapter<String>(this, R.layout.renglon_spinner, mlistaCodigoPaisesArreglo);

        Button btn_siguiente = (Button) findViewById(R.id.email_sign_in_button);
        // The checks stop at the first failure, so only one error shows at a time, in this order:
        // photo, names, email, phone, passwords, terms. For example, a 9-character phone with all
        // earlier fields valid sets the phone error and never reaches the password checks.
        btn_siguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nombre = mTvNombre.getText().toString();
                String apellidoPaterno = mTvApellidoPaterno.getText().toString();
                String apellidoMaterno = mTvApellidoMaterno.getText().toString();
                String correo = mTvCorreo.getText().toString();
                String password = mTvPassword.getText().toString();
                String password2 = mTvPassword2.getText().toString();
                String telefono = mTvTelefono.getText().toString();


                // With no photo yet, the chooser is reopened and nothing else is checked until an
                // image exists.
                if ("".equals(mStringBase64)) {
                    seleccionarOpcion();
                    return;
                }

                if (TextUtils.isEmpty(nombre)) {
                    mTvNombre.setError(TaximetroUtils.creaError("El nombre no puede ir vacío", RegistroUsuarioTaxiActivity.this));
                    return;
                }

                if (TextUtils.isEmpty(apellidoPaterno)) {
                    mTvApellidoPaterno.setError(TaximetroUtils.creaError("El apellido paterno no puede ir vacío", RegistroUsuarioTaxiActivity.this));
                    return;
                }

                if (TextUtils.isEmpty(apellidoMaterno)) {
                    mTvApellidoMaterno.setError(TaximetroUtils.creaError("El apellido materno no puede ir vacío", RegistroUsuarioTaxiActivity.this));
                    return;
                }

                if (TextUtils.isEmpty(correo)) {
                    mTvCorreo.setError(TaximetroUtils.creaError("El correo no puede ir vacío", RegistroUsuarioTaxiActivity.this));
                    return;
                }

                // The emptiness test comes first, so a blank field gets its own message before
                // Patterns.EMAIL_ADDRESS tests the whole string's format.
                if (!Patterns.EMAIL_ADDRESS.matcher(correo).matches()) {
                    mTvCorreo.setError(TaximetroUtils.creaError("El correo no es válido", RegistroUsuarioTaxiActivity.this));
                    return;
                }

                // Only the length is tested: exactly 10 characters passes, while 9 or 11 fails.
                if (telefono.length() != 10) {
                    mTvTelefono.setError(TaximetroUtils.creaError("El teléfono debe tener 10 dígitos", RegistroUsuarioTaxiActivity.this));
                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    mTvPassword.setError(TaximetroUtils.creaError("La contraseña no puede ir vacía", RegistroUsuarioTaxiActivity.this));
                    return;
                }

                if (TextUtils.isEmpty(password2)) {
                    mTvPassword2.setError(TaximetroUtils.creaError("Debe ingresar nuevamente la contraseña", RegistroUsuarioTaxiActivity.this));
                    return;
                }

                // Equality is tested before length, so two different short passwords report the
                // mismatch first. When they match, the 8-character minimum applies to both.
                if (!password2.equals(password)) {
                    alerta("Las contraseñas no son iguales");
                    return;
                }

                if (password2.length() < 8) {
                    alerta("La contraseña debe tener mínimo 8 caracteres.");
                    return;
                }

                if (!mAceptoTerminosCondiciones) {
                    alerta("Debe leer y aceptar los términos y condiciones");
                   return;
                }

                // Reached only when every check above has passed.
                enviaRegistroUsuarioTaxiWebService();
            }
        });
    }

    /**
     * Supplies the IDs of the seven text inputs required by the ActivityQuitaTeclado contract.
     */
    @Override
    public List<Integer> listaIDSCajasTexto() {
        List<Integer> lista = new ArrayList<>();
        lista.add(R.id.tvNombreRegistroTaxi);
        lista.add(R.id.tvApellidoPaternoRegistroTaxi);
        lista.add(R.id.tvApellidoMaternoRegistroTaxi);
        lista.add(R.id.tvEmailRegistroTaxi);
        lista.add(R.id.tvPasswordRegistroTaxi);
        lista.add(R.id.tvPassword2RegistroTaxi);
        lista.add(R.id.tvTelefonoRegistroTaxi);
        return lista;
    }

    /**
     * Choices are matched by their label text, so renaming an entry in items means renaming the
     * matching string below. Cancelar only dismisses the dialog.
     */
    private void seleccionarOpcion() {
        final CharSequence[]items={"Cámara", "Galería", "Cancelar"};
        AlertDialog.Builder builder=new AlertDialog.Builder(RegistroUsuarioTaxiActivity.this);
        builder.setTitle("Selecciona una imagen de perfil para el registro");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogo, int i) {
                if(items[i].equals("Cámara")){
                    iniciarCamara();
                }else if(items[i].equals("Galería")) {
                    iniciarGaleria();
                }else if(items[i].equals("Cancelar")){
                    dialogo.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Capture starts only when Permisos.checaPermisoCamara returns true. Request code 2 is what
     * onActivityResult uses to read the bitmap from the extras. If no camera app can handle the
     * intent, a dialog explains this instead of crashing.
     */
    private void iniciarCamara() {
        if (Permisos.checaPermisoCamara(RegistroUsuarioTaxiActivity.this)) {
            try {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, 2);
            } catch (ActivityNotFoundException e) {
                AccionesDialog accionesDialog = new AccionesDialog();
                accionesDialog.confirmar(RegistroUsuarioTaxiActivity.this, getString(R.string.app_name), getString(R.string.no_acceso_camara), "Aceptar", null, null, null);
            }
        }
    }

    /**
     * Follows the camera flow with request code 6. Here the result carries a content Uri rather
     * than a bitmap.
     */
    private void iniciarGaleria() {
        if (Permisos.checaPermisoGaleria(RegistroUsuarioTaxiActivity.this)) {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 6);
            } catch (ActivityNotFoundException e) {
                AccionesDialog accionesDialog = new AccionesDialog();
                accionesDialog.confirmar(RegistroUsuarioTaxiActivity.this,
                        getString(R.string.app_name),
                        getString(R.string.instalar_explorador_archivos),
                        "Aceptar", null, null, null);
            }
        }
    }

    /**
     * Only RESULT_OK is processed. A cancel is ignored silently, and any other result code shows
     * the retry alert.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                // ACTION_IMAGE_CAPTURE without an output Uri returns a small bitmap under the data
                // extra. Missing extras end the handling with no message.
                if (data == null || data.getExtras() == null) return;
                Bundle extras = data.getExtras();
                Bitmap imageBitmap = (Bitmap) extras.get("data");
                // Resized through Utilerias with arguments 180 and 0 before display and encoding.
                // A null result leaves the previous photo and its Base64 text untouched.
                imageBitmap = Utilerias.redimensionarImagenBitmap(imageBitmap, 180, 0);
                if (imageBitmap != null) {
                    mFoto.setImageBitmap(imageBitmap);
                    codificarBase64(imageBitmap);
                }
            } else if (requestCode == 6) {
                if (data == null) return;
                try {
                    Uri selectedImage = data.getData();
                    // The full image is loaded through the content resolver. A read failure shows
                    // the retry alert instead of propagating.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                    bitmap = Utilerias.redimensionarImagenBitmap(bitmap, 180, 0);
                    if (bitmap != null) {
                        mFoto.setImageBitmap(bitmap);
                        codificarBase64(bitmap);
                    }
                } catch (IOException e) {
                    alerta("La imagen capturada no pudo ser procesada por la aplicación. Intente de nuevo.");
                }
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            alerta("La imagen capturada no pudo ser procesada por la aplicación. Intente de nuevo.");
        }
    }

    /**
     * PNG is lossless, so the quality of 100 is ignored. Base64.DEFAULT wraps the output with line
     * breaks, and the result replaces any earlier photo's text.
     */
    private void codificarBase64(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos); //bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();
        mStringBase64 = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    /**
     * Single-button dialog titled with the app name, used for every message here that is not a
     * field error.
     */
    private void alerta(String mensaje) {
        AccionesDialog accionesDialog = new AccionesDialog();
        accionesDialog.confirmar(RegistroUsuarioTaxiActivity.this, getString(R.string.app_name), mensaje, "Aceptar", null, null, null);
    }

    /**
     * Reads the fields again rather than taking them from the caller. The application value,
     * phone, country code, email and password pass through Utilerias.encriptaString, while the
     * image and names are sent as entered.
     */
    private void enviaRegistroUsuarioTaxiWebService() {
        String nombre = mTvNombre.getText().toString();
        String apellidoPaterno = mTvApellidoPaterno.getText().toString();
        String apellidoMaterno = mTvApellidoMaterno.getText().toString();
        String correo = mTvCorreo.getText().toString();
        String password = mTvPassword.getText().toString();
        String telefono = mTvTelefono.getText().toString();


        ArrayList<NombreValor> listaParametros = new ArrayList<NombreValor>();
        listaParametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_KEY_PLACEHOLDER")));
        listaParametros.add(new NombreValor("imagen", mStringBase64));
        listaParametros.add(new NombreValor("nombre", nombre));
        listaParametros.add(new NombreValor("apellidoPaterno", apellidoPaterno));
        listaParametros.add(new NombreValor("apellidoMaterno", apellidoMaterno));
        listaParametros.add(new NombreValor("telefono", Utilerias.encriptaString(telefono)));
        listaParametros.add(new NombreValor("codigoPais", Utilerias.encriptaString("+52")));
        listaParametros.add(new NombreValor("correo", Utilerias.encriptaString(correo)));
        listaParametros.add(new NombreValor("contrasena", Utilerias.encriptaString(password)));

        // Local user object built now from the same values, with the fixed +52 code. Session,
        // token and image URL are set only when the reply succeeds.
        mUsuarioTaxi = new UsuarioTaxi(correo,nombre,apellidoPaterno,apellidoMaterno,"+52",telefono,"","","",false, 0.00, 0);
        String urlRegistroUsuarioTaxi = "https://servicio.example/index.php/WebService/registroUsuarioTaxi";
        URLConParametros urlConParametros = new URLConParametros(urlRegistroUsuarioTaxi, listaParametros, "POST");

        try {

            // executeOnExecutor with THREAD_POOL_EXECUTOR lets the task run alongside other
            // AsyncTasks instead of queueing behind them. This activity, which implements
            // WebServiceListener, is passed as two of the arguments.
            WebService urlRegistroUsuarioTaxiWS = new WebService(RegistroUsuarioTaxiActivity.this, RegistroUsuarioTaxiActivity.this, true, true);
            urlRegistroUsuarioTaxiWS.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlConParametros);

        } catch (Exception ex) {
        }
    }

    /**
     * A null result is ignored without a message. The reply must be a JSON object with a boolean
     * error field. When error is false, data is read as text and parsed again to get sesion, token
     * and urlImagen; when it is true, the server's mensaje is shown. A missing key or bad JSON
     * goes to fracasoWebService.
     */
    @Override
    public void exitoWebService(String result) {
        if (result == null) {
            return;
        }

        try {
            JSONObject jsonUsuario = new JSONObject(result);
            boolean error = jsonUsuario.getBoolean("error");
            if (!error) {
                JSONObject jsonUsuarioData = new JSONObject(jsonUsuario.getString("data"));
                mUsuarioTaxi.setSesion(jsonUsuarioData.getString("sesion"));
                mUsuarioTaxi.setToken(jsonUsuarioData.getString("token"));
                mUsuarioTaxi.setUrlImagen(jsonUsuarioData.getString("urlImagen"));

                // The session is saved before the dialog appears, so it is stored even if the user
                // never taps Continuar.
                SesionUsuarioTaxi.guardaSesion(mContexto, mUsuarioTaxi);

                AccionesDialog accionesDialog = new AccionesDialog();
                // Continuar runs the Runnable from siguientePasoCuentaCreada, which opens the
                // login screen and closes this one.
                accionesDialog.confirmar(this, getString(R.string.app_name), "Tu cuenta ha sido creada correctamente. " +
                        "Introduce el código de verificación para continuar.", "Continuar", null, siguientePasoCuentaCreada(), null);
            } else {
                String mensajeError = jsonUsuario.getString("mensaje");
                AccionesDialog accionesDialog = new AccionesDialog();
                accionesDialog.confirmar(this, getString(R.string.app_name), mensajeError, "Aceptar", null, null, null);
            }
        } catch (JSONException e) {
            fracasoWebService(e.getMessage());
        }
    }

    /**
     * The argument is not used; every failure shows the same error_datos_servidor toast.
     */
    @Override
    public void fracasoWebService(String result) {
        Toast.makeText(this, this.getResources().getText(R.string.error_datos_servidor), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returned as a Runnable so the dialog can run it later. finish() keeps registration off the
     * back stack.
     */
    public Runnable siguientePasoCuentaCreada() {
        return new Runnable() {
            @Override
            public void run() {
                //Continuar con la siguiente pantalla
                Intent intent = new Intent(RegistroUsuarioTaxiActivity.this, LoginUsuarioTaxiActivity.class);
                startActivity(intent);
                finish();
            }
        };
    }

    /**
     * Back always opens the login screen and finishes this activity rather than popping the stack,
     * so coming back here starts a fresh form.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, LoginUsuarioTaxiActivity.class);
        startActivity(intent);
        finish();
    }
}
