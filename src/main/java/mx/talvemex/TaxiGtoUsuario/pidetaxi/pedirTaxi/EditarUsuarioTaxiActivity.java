/*
 * Lets a logged-in taxi user edit their names and photo, password, e-mail or phone, or delete the
 * account. onCreate wires each button to a validation step; when the input passes, the step builds
 * a POST request of name-value pairs and runs a WebService task whose reply comes back through
 * exitoWebService or fracasoWebService. The field mWebServiceActual records which request was sent
 * last, and exitoWebService, the code-panel buttons and onBackPressed all branch on it. E-mail and
 * phone changes take two round trips: one sends a verification code and swaps the form for a code
 * panel, and a second carries that code. Successful edits save the changed UsuarioTaxi to the
 * session and lead back to LoginUsuarioTaxiActivity, while deletion goes through
 * BorrarUsuarioWebService and its own pair of callbacks.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.Permisos;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.TaximetroUtils;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.BorrarUsuarioWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.DownloadImageTask;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.NombreValor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.URLConParametros;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.WebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces itself, so every request started here passes this activity
 * as its listener and the outcome arrives in the callbacks near the end of the class.
 */
public class EditarUsuarioTaxiActivity extends DrawerActivity implements WebService.WebServiceListener, BorrarUsuarioWebService.BorrarUsuarioWebServiceListener{

    /**
     * Base context captured in onCreate and used only when saving the session after a successful
     * edit; it is assigned after obtenerDatosUsuario runs, which works because the saves happen
     * only in later callbacks.
     */
    private Context mContexto;
    /**
     * Session user loaded by obtenerDatosUsuario; its stored e-mail identifies the account in
     * every request and is the baseline the e-mail and phone buttons compare against, and it is
     * updated in place after confirmed edits.
     */
    private UsuarioTaxi mUsuarioTaxi;
    /**
     * Base64 of the last chosen photo; it stays empty until a photo is picked, so a profile edit
     * without a new photo sends an empty imagen value.
     */
    private String mStringBase64;
    private ImageView mFoto;
    private AutoCompleteTextView mTvCorreo;
    private EditText mTvPassword;
    private EditText mTvPassword2;
    private AutoCompleteTextView mTvNombre;
    private AutoCompleteTextView mTvApellidoPaterno;
    private AutoCompleteTextView mTvApellidoMaterno;
    private EditText mTvTelefono;
    private AutoCompleteTextView mTvCodigoEditarTaxi;
    private TextView mTvMuestraMensajeCodigoEditarTaxi;
    /**
     * The two panels are shown one at a time: the edit form by default, and the code panel only
     * after a code has been sent.
     */
    private LinearLayout zonaFormaEditarTaxi;
    private LinearLayout zonaFormaCodigoEditarTaxi;

    /**
     * Name of the request in flight or last sent: editarPerfil, actualizarPassword,
     * enviarCodigoTelefono, enviarCodigoCorreo, actualizaTelefono, actualizaCorreo, or null. It
     * must be set before each WebService starts because exitoWebService dispatches on it; error
     * replies clear it, except a failed code check, which steps back to the matching enviarCodigo
     * value so the code can be retried or resent.
     */
    private String mWebServiceActual;
    private static final boolean DEBUG = false;

    /**
     * Values of the enviarPor argument and parameter; the send and update methods map them to
     * state names and throw on any other value.
     */
    public static final String ENVIAR_CODIGO_TELEFONO = "SMS";
    public static final String ENVIAR_CODIGO_CORREO = "EMAIL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_usuario_taxi);

        mFoto = (ImageView) findViewById(R.id.profileImageEditarTaxi);
        mFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seleccionarOpcion();
            }
        });
        mStringBase64 = "";

        mTvCorreo = (AutoCompleteTextView) findViewById(R.id.tvEmailEditarTaxi);
        mTvPassword = (EditText) findViewById(R.id.tvPasswordEditarTaxi);
        mTvPassword2 = (EditText) findViewById(R.id.tvPassword2EditarTaxi);
        mTvNombre = (AutoCompleteTextView) findViewById(R.id.tvNombreEditarTaxi);
        mTvApellidoPaterno = (AutoCompleteTextView) findViewById(R.id.tvApellidoPaternoEditarTaxi);
        mTvApellidoMaterno = (AutoCompleteTextView) findViewById(R.id.tvApellidoMaternoEditarTaxi);
        mTvTelefono = (EditText) findViewById(R.id.tvTelefonoEditarTaxi);
        
        mTvMuestraMensajeCodigoEditarTaxi = (TextView) findViewById(R.id.tvMuestraMensajeCodigoEditarTaxi);
        mTvCodigoEditarTaxi = (AutoCompleteTextView) findViewById(R.id.tvCodigoEditarTaxi);

        zonaFormaEditarTaxi = (LinearLayout) findViewById(R.id.zonaFormaEditarTaxi);
        zonaFormaCodigoEditarTaxi = (LinearLayout) findViewById(R.id.zonaFormaCodigoEditarTaxi);
        
        // Start on the edit form; the code panel appears only after a code is sent successfully.
        zonaFormaEditarTaxi.setVisibility(View.VISIBLE);
        zonaFormaCodigoEditarTaxi.setVisibility(View.GONE);

        // Runs after every view has been found, so the null checks on the text fields inside it
        // pass and the form is filled from the session.
        obtenerDatosUsuario();

        mContexto = getBaseContext();

        Button btnEditarPerfilEditarTaxi = (Button) findViewById(R.id.buttonEditarPerfilEditarTaxi);
        btnEditarPerfilEditarTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three name fields are checked in order and only the first empty one gets an
                // error; the photo is optional.
                String nombre = mTvNombre.getText().toString();
                String apellidoPaterno = mTvApellidoPaterno.getText().toString();
                String apellidoMaterno = mTvApellidoMaterno.getText().toString();

                if (TextUtils.isEmpty(nombre)) {
                    mTvNombre.setError(TaximetroUtils.creaError("El nombre no puede ir vacío", EditarUsuarioTaxiActivity.this));
                    return;
                } else if (TextUtils.isEmpty(apellidoPaterno)) {
                    mTvApellidoPaterno.setError(TaximetroUtils.creaError("El apellido paterno no puede ir vacío", EditarUsuarioTaxiActivity.this));
                    return;
                } else if (TextUtils.isEmpty(apellidoMaterno)) {
                    mTvApellidoMaterno.setError(TaximetroUtils.creaError("El apellido materno no puede ir vacío", EditarUsuarioTaxiActivity.this));
                    return;
                }
                
                enviaRegistroUsuarioTaxiWebService();
            }
        });


        Button btnEditarCorreoEditarTaxi = (Button) findViewById(R.id.buttonEditarCorreoEditarTaxi);
        btnEditarCorreoEditarTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: unchanged, empty, then pattern. For example, re-entering
                // the current address is reported as unchanged before any format check, while a
                // new value like ana@ passes the first two and fails Patterns.EMAIL_ADDRESS.
                String correoNuevo = mTvCorreo.getText().toString();
                String correo = mUsuarioTaxi.getCorreo();

                if (correoNuevo.compareTo(correo) == 0) {
                    mTvCorreo.setError(TaximetroUtils.creaError("El correo no ha cambiado", EditarUsuarioTaxiActivity.this));
                    return;
                } else if (TextUtils.isEmpty(correoNuevo)) {
                    mTvCorreo.setError(TaximetroUtils.creaError("El correo no puede ir vacío", EditarUsuarioTaxiActivity.this));
                    return;
                } else if (!Patterns.EMAIL_ADDRESS.matcher(correoNuevo).matches()) {
                    mTvCorreo.setError(TaximetroUtils.creaError("El correo no es válido", EditarUsuarioTaxiActivity.this));
                    return;
                }
                
                // This only requests a code; the e-mail itself changes later, when the code panel
                // calls actualizaTelefonoCorreoWebService.
                enviarCodigoWebService(ENVIAR_CODIGO_CORREO);
            }
        });

        Button btnEditarTelefonoEditarTaxi = (Button) findViewById(R.id.buttonEditarTelefonoEditarTaxi);
        btnEditarTelefonoEditarTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String telefonoNuevo = mTvTelefono.getText().toString();
                String telefono = mUsuarioTaxi.getTelefono();

                // Only the length is checked: a 9-character entry is rejected, while any 10
                // characters that differ from the stored phone go on to the code request.
                if (telefonoNuevo.compareTo(telefono) == 0) {
                    mTvTelefono.setError(TaximetroUtils.creaError("El teléfono no ha cambiado", EditarUsuarioTaxiActivity.this));
                    return;
                } else if (telefonoNuevo.length() != 10) {
                    mTvTelefono.setError(TaximetroUtils.creaError("El teléfono debe tener 10 dígitos", EditarUsuarioTaxiActivity.this));
                    return;
                }

                enviarCodigoWebService(ENVIAR_CODIGO_TELEFONO);

            }

        });
        
        Button btnValidaCodigoEditarTaxi = (Button) findViewById(R.id.btnValidaCodigoEditarTaxi);
        btnValidaCodigoEditarTaxi.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                String codigo = mTvCodigoEditarTaxi.getText().toString();
                
                if (TextUtils.isEmpty(codigo)) {
                    mTvCodigoEditarTaxi.setError(TaximetroUtils.creaError("El código no puede ir vacío", EditarUsuarioTaxiActivity.this));
                    return;
                }

                // The code panel knows what to confirm only through mWebServiceActual:
                // enviarCodigoTelefono leads to actualizaTelefono and enviarCodigoCorreo to
                // actualizaCorreo. In any other state, such as while an update request is pending,
                // the tap does nothing.
                if (mWebServiceActual != null && "enviarCodigoTelefono".compareTo(mWebServiceActual) == 0) { 
                    actualizaTelefonoCorreoWebService(ENVIAR_CODIGO_TELEFONO);
                } else if (mWebServiceActual != null && "enviarCodigoCorreo".compareTo(mWebServiceActual) == 0) {
                    actualizaTelefonoCorreoWebService(ENVIAR_CODIGO_CORREO);
                }

            }
        });
        
        Button btnEnviaCodigoNuevamenteEditarTaxi = (Button) findViewById(R.id.btnEnviaCodigoNuevamenteEditarTaxi);
        btnEnviaCodigoNuevamenteEditarTaxi.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Resends through the same channel as the last successful send, again keyed on
                // mWebServiceActual; the e-mail and phone fields are read again when the request
                // is built.
                if (mWebServiceActual != null && "enviarCodigoTelefono".compareTo(mWebServiceActual) == 0) { 
                    enviarCodigoWebService(ENVIAR_CODIGO_TELEFONO);
                } else if (mWebServiceActual != null && "enviarCodigoCorreo".compareTo(mWebServiceActual) == 0) {
                    enviarCodigoWebService(ENVIAR_CODIGO_CORREO);
                }
                
            }
        });

        Button btnEditarContrasenaEditarTaxi = (Button) findViewById(R.id.buttonEditarContrasenaEditarTaxi);
        btnEditarContrasenaEditarTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String password = mTvPassword.getText().toString();
                String password2 = mTvPassword2.getText().toString();

                // Order matters: each field is checked for emptiness, then equality, then the
                // 8-character minimum on the confirmed value; e.g. abc12345 typed twice passes,
                // while abc1234 typed twice fails only on length.
                if (TextUtils.isEmpty(password)) {
                    mTvPassword.setError(TaximetroUtils.creaError("La contraseña no puede ir vacía", EditarUsuarioTaxiActivity.this));
                    return;
                } else if (TextUtils.isEmpty(password2)) {
                    mTvPassword2.setError(TaximetroUtils.creaError("Debe ingresar nuevamente la contraseña", EditarUsuarioTaxiActivity.this));
                    return;
                } else if (!password2.equals(password)) {
                    alerta("Las contraseñas no son iguales");
                    return;
                } else if (password2.length() < 8) {
                    alerta("La contraseña debe tener mínimo 8 caracteres.");
                    return;
                }
            
                actualizarPasswordWebService();
            }
        });

        Button btnEliminarCuentaEditarTaxi = (Button) findViewById(R.id.buttonEliminarCuentaEditarTaxi);
        btnEliminarCuentaEditarTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A trip blocks deletion only when all three session values agree: a non-empty
                // logged vehicle, a non-empty random code and the started flag equal to
                // SE_INICIO_VIAJE; if any of them is missing, deletion is offered.
                Vehiculo vehiculo = Sesion.vehiculoLogeado(EditarUsuarioTaxiActivity.this,
                        "MiViaje");

                String seIniciovViaje = Sesion.getViajeIniciado(EditarUsuarioTaxiActivity.this, "MiViaje");

                if (!Vehiculo.esVehiculoVacio(vehiculo) && "".compareTo(Sesion.getCodigoAleatorio(EditarUsuarioTaxiActivity.this, "MiViaje")) != 0  
                        && "SE_INICIO_VIAJE".compareTo(seIniciovViaje) == 0) {
                    new AccionesDialog().confirmar(
                            EditarUsuarioTaxiActivity.this,
                            "Viaje en progreso",
                            "Hay un viaje en proceso",
                            "Aceptar",
                            null,
                            null,
                            null);
                } else {
                    
                    // Deletion is confirmed through a dialog whose Sí action runs
                    // runnableBorrarUsuario; without a session user only an error dialog appears.
                    if (!UsuarioTaxi.esUsuarioTaxiVacio(mUsuarioTaxi)) {
                        AccionesDialog acciones = new AccionesDialog();
                        acciones.confirmar(EditarUsuarioTaxiActivity.this,
                                "Borrar cuenta",
                                "¿Está seguro que quiere eliminar su cuenta?",
                                "Sí",
                                "No",
                                runnableBorrarUsuario(),
                                null);
                    } else {
                        AccionesDialog acciones = new AccionesDialog();
                        acciones.confirmar(EditarUsuarioTaxiActivity.this, getString(R.string.titulo_error),
                                "No se ha iniciado una sesión", "Aceptar", null, null, null);
                    }
                }

            }
        });

    }

    /**
     * Método que obtiene de preferencias el usuario taxi logeado y muestra sus datos en los elementos de la interfaz.
     * Si el regitro se encuentra sin validar este método no hará nada
     */

    private void obtenerDatosUsuario() {
        // Also called after each successful edit, right after the session is saved, so the form is
        // refilled from what was stored rather than from the fields.
        mUsuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(this);
        
        // mUsuarioTaxi is already assigned when this returns, so the buttons still read this
        // object even when the form was left unfilled.
        if (UsuarioTaxi.esUsuarioTaxiVacio(mUsuarioTaxi) || mUsuarioTaxi.isVerificado() == false) {
            return;
        }

        // cargando imagen de perfil
        final String urlImagen = "https://servicio-movil.example/" + mUsuarioTaxi.getUrlImagen();
        // The photo is fetched on the thread pool so it does not queue behind other AsyncTasks;
        // the user's relative image path is appended to the service base address.
        if (mFoto != null) {
            DownloadImageTask downloadImageTask = new DownloadImageTask(
                    EditarUsuarioTaxiActivity.this, mFoto, R.drawable.avatar, true);
            downloadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlImagen);
        }

        if (mTvNombre == null || mTvApellidoPaterno == null || mTvApellidoMaterno == null || mTvTelefono == null || mTvCorreo == null){
            // si no se ha cargado la interfaz
            return;
        }

        mTvNombre.setText(mUsuarioTaxi.getNombre());
        mTvApellidoPaterno.setText(mUsuarioTaxi.getApellidoPaterno());
        mTvApellidoMaterno.setText(mUsuarioTaxi.getApellidoMaterno());
        mTvCorreo.setText(mUsuarioTaxi.getCorreo());
        mTvTelefono.setText(mUsuarioTaxi.getTelefono());

    }
    
    /**
     * Returns the ids of the seven text inputs of the edit form in a fixed order for
     * DrawerActivity; the code-panel input is not among them.
     */
    @Override
    public List<Integer> listaIDSCajasTexto() {
        List<Integer> lista = new ArrayList<Integer>();
        lista.add(R.id.tvNombreEditarTaxi);
        lista.add(R.id.tvApellidoPaternoEditarTaxi);
        lista.add(R.id.tvApellidoMaternoEditarTaxi);
        lista.add(R.id.tvEmailEditarTaxi);
        lista.add(R.id.tvPasswordEditarTaxi);
        lista.add(R.id.tvPassword2EditarTaxi);
        lista.add(R.id.tvTelefonoEditarTaxi);
        return lista;
    }

    /* Inicia CÓDIGO RELACIONADO CON LA SELECCIÓN DE UNA FOTOGRAFÍA PARA EL REGISTRO */

    private void seleccionarOpcion() {
        // Builds a three-option chooser; picking a source starts the matching intent, whose result
        // comes back in onActivityResult.
        final CharSequence[] opciones = {"Cámara", "Galería", "Cancelar"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Selecciona una imagen de perfil para el registro");
        builder.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each option is compared with the same literal that filled the array, so the
                // comparison finds the tapped entry; Cancelar only closes the dialog.
                if (opciones[which] == "Cámara") {
                    iniciarCamara();
                } else if (opciones[which] == "Galería") {
                    iniciarGaleria();
                } else if (opciones[which] == "Cancelar") {
                    dialog.dismiss();
                }
            }
        });
        builder.show();

    }

    /**
     * Request code 2 marks a camera result in onActivityResult; nothing starts if the permission
     * check fails.
     */
    private void iniciarCamara() {
        if (Permisos.checaPermisoCamara(this)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, 2);
        }
    }
    
    /**
     * Request code 6 marks a gallery result; if no app can handle the pick intent, the
     * ActivityNotFoundException becomes a dialog with the instalar_explorador_archivos message.
     */
    private void iniciarGaleria() {
        if (Permisos.checaPermisoGaleria(this)) {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 6);
            } catch (ActivityNotFoundException exception) {
                AccionesDialog accion = new AccionesDialog();
                accion.confirmar(
                        this,
                        getString(R.string.app_name),
                        getString(R.string.instalar_explorador_archivos),
                        "Aceptar",
                        null,
                        null,
                        null);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is processed; a cancel is silent, and any other result code shows the
        // processing error.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // cámara
                case 2:
                    // The camera app returns its bitmap in the data extra; without extras the
                    // result is dropped.
                    if (data == null || data.getExtras() == null) break;
                    Bitmap fotoCamara = (Bitmap) data.getExtras().get("data");
                    // Both paths resize with Utilerias.redimensionarImagenBitmap and, when that
                    // yields a bitmap, show it and store its Base64 for the next profile edit.
                    fotoCamara = Utilerias.redimensionarImagenBitmap(fotoCamara, 180, 0);
                    if (fotoCamara != null) {
                        mFoto.setImageBitmap(fotoCamara);
                        codificarBase64(fotoCamara);
                    }
                    break;
                // galería
                case 6:
                    if (data != null) {
                        try {
                            Uri filePath = data.getData();
                            // Loading the picked Uri can throw IOException, which shows the same
                            // message as an unexpected result code.
                            Bitmap foto = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                            foto = Utilerias.redimensionarImagenBitmap(foto, 180, 0);
                            if (foto != null) {
                                mFoto.setImageBitmap(foto);
                                codificarBase64(foto);
                            }
                        } catch (IOException e) {
                            alerta("La imagen capturada no pudo ser procesada por la aplicación. Intente de nuevo.");
                        }
                    }
                    break;
            }
        } else if (resultCode != RESULT_CANCELED) {
            alerta("La imagen capturada no pudo ser procesada por la aplicación. Intente de nuevo.");
        }
    }

    /**
     * Compresses to PNG, for which the quality argument is ignored, then encodes with
     * Base64.DEFAULT, which inserts line breaks; the text replaces mStringBase64 and is sent only
     * when the profile button is pressed.
     */
    private void codificarBase64(Bitmap foto) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        foto.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imagenBytes = baos.toByteArray();
        mStringBase64 = Base64.encodeToString(imagenBytes, Base64.DEFAULT);
    }

    /**
     * Shared one-button dialog titled with the app name, used for image and password errors.
     */
    private void alerta(String mensaje) {
        AccionesDialog acciones = new AccionesDialog();
        acciones.confirmar(
                this,
                getString(R.string.app_name),
                mensaje,
                "Aceptar",
                null,
                null,
                null);
    }

    /* Termina CÓDIGO RELACIONADO CON LA SELECCIÓN DE UNA FOTOGRAFÍA PARA EL REGISTRO */

    /* Inicia Código relacionado con los WebServices */

    private void enviaRegistroUsuarioTaxiWebService() {
        // Re-reads the fields the click handler already validated; the e-mail comes from the
        // session user, not from the e-mail field, so an unconfirmed e-mail change does not affect
        // this request.
        String nombre = mTvNombre.getText().toString();
        String apellidoPaterno = mTvApellidoPaterno.getText().toString();
        String apellidoMaterno = mTvApellidoMaterno.getText().toString();
        String correo = mUsuarioTaxi.getCorreo();

        // Set before the task starts so exitoWebService routes the reply to the profile branch.
        mWebServiceActual = "editarPerfil";
        ArrayList<NombreValor> parametros = new ArrayList<>();
        // Names and image are sent as typed, while the application value and e-mail go through
        // Utilerias.encriptaString.
        parametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_KEY_PLACEHOLDER")));
        parametros.add(new NombreValor("imagen", mStringBase64));
        parametros.add(new NombreValor("nombre", nombre));
        parametros.add(new NombreValor("apellidoPaterno", apellidoPaterno));
        parametros.add(new NombreValor("apellidoMaterno", apellidoMaterno));
        parametros.add(new NombreValor("correo", Utilerias.encriptaString(correo)));
        URLConParametros url = new URLConParametros("https://servicio-movil.example/index.php/WebService/editarUsuarioTaxi", parametros, "POST");
        try {
            WebService webService = new WebService(this, this, true, true);
            webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
        }
    }
    
    /**
     * Método que envía la nueva contraseña del usuario al servidor
     */
    private void actualizarPasswordWebService() {
        String password = mTvPassword.getText().toString();
        String correo = mUsuarioTaxi.getCorreo();

        // Set before the task starts; a successful reply then shows a dialog whose action leads to
        // the login screen.
        mWebServiceActual = "actualizarPassword";

        ArrayList<NombreValor> parametros = new ArrayList<>();
        parametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_KEY_PLACEHOLDER")));
        parametros.add(new NombreValor("password", Utilerias.encriptaString(password)));
        parametros.add(new NombreValor("correo", Utilerias.encriptaString(correo)));

        URLConParametros url = new URLConParametros("https://servicio-movil.example/index.php/WebService/actualizaPassword", parametros, "POST");
        try {
            WebService webService = new WebService(this, this, true, true);
            webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
        }

    }
    
    /**
     * Envía el código al correo o al teléfono
     * @param enviarPor Texto que contiene SMS o EMAIL
     */
    private void enviarCodigoWebService(String enviarPor) {
        // Both new values are sent whatever the channel, exactly as they stand in the fields;
        // enviarPor tells the server which one receives the code.
        String correo = mUsuarioTaxi.getCorreo();
        String correoNuevo = mTvCorreo.getText().toString();
        String telefonoNuevo = mTvTelefono.getText().toString();
        
        if (ENVIAR_CODIGO_TELEFONO.compareTo(enviarPor) == 0) {
            mWebServiceActual = "enviarCodigoTelefono";
        } else if (ENVIAR_CODIGO_CORREO.compareTo(enviarPor) == 0) {
            mWebServiceActual = "enviarCodigoCorreo";
        } else {
            // Any other argument throws before a request is built, leaving mWebServiceActual
            // unchanged.
            throw new RuntimeException("Texto enviarPor no válido");
        }
        
        ArrayList<NombreValor> parametros = new ArrayList<>();
        parametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_KEY_PLACEHOLDER")));
        parametros.add(new NombreValor("correo", Utilerias.encriptaString(correo)));
        parametros.add(new NombreValor("enviarPor", Utilerias.encriptaString(enviarPor)));
        parametros.add(new NombreValor("correoNuevo", Utilerias.encriptaString(correoNuevo)));
        parametros.add(new NombreValor("telefonoNuevo", Utilerias.encriptaString(telefonoNuevo)));

        URLConParametros url = new URLConParametros("https://servicio-movil.example/index.php/WebService/recuperaCuenta", parametros, "POST");
        try {
            WebService webService = new WebService(this, this, true, true);
            webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
        }
    }

    /**
     * Envía el código de verificación del correo o el teléfono y si el proceso es favorable, también actualiza dicho valor en el servidor
     * @param enviarPor SMS o EMAIL
     */
    private void actualizaTelefonoCorreoWebService(String enviarPor) {
        // Same parameters as the send step plus the typed code; the state becomes
        // actualizaTelefono or actualizaCorreo so the reply branch knows which local field to
        // update.
        String correo = mUsuarioTaxi.getCorreo();
        String codigo = mTvCodigoEditarTaxi.getText().toString();
        String correoNuevo = mTvCorreo.getText().toString();
        String telefonoNuevo = mTvTelefono.getText().toString();
        
        if (ENVIAR_CODIGO_TELEFONO.compareTo(enviarPor) == 0) {
            mWebServiceActual = "actualizaTelefono";
        } else if (ENVIAR_CODIGO_CORREO.compareTo(enviarPor) == 0) {
            mWebServiceActual = "actualizaCorreo";
        } else {
            throw new RuntimeException("Texto enviarPor no válido");
        }
        
        ArrayList<NombreValor> parametros = new ArrayList<>();
        parametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_KEY_PLACEHOLDER")));
        parametros.add(new NombreValor("correo", Utilerias.encriptaString(correo)));
        parametros.add(new NombreValor("enviarPor", Utilerias.encriptaString(enviarPor)));
        parametros.add(new NombreValor("codigo", Utilerias.encriptaString(codigo)));
        parametros.add(new NombreValor("correoNuevo", Utilerias.encriptaString(correoNuevo)));
        parametros.add(new NombreValor("telefonoNuevo", Utilerias.encriptaString(telefonoNuevo)));

        URLConParametros url = new URLConParametros("https://servicio-movil.example/index.php/WebService/editarCorreoTelefonoUsuarioTaxi", parametros, "POST");
        try {
            WebService webService = new WebService(this, this, true, true);
            webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
        }
    }

    @Override
    public void exitoWebService(String respuesta) {
        // A null reply is ignored. Each branch reads the boolean error key; if it or mensaje is
        // missing, or the reply is not JSON, the JSONException goes to fracasoWebService, and
        // mWebServiceActual keeps its value.
        if (respuesta != null) {
            if (mWebServiceActual != null && "actualizarPassword".compareTo(mWebServiceActual) == 0) {
                try {
                    JSONObject json = new JSONObject(respuesta);
                    boolean error = json.getBoolean("error");

                    // The state is not cleared on success because the dialog's action leaves for
                    // the login screen.
                    if (!error) {// Este bloque se ejecuta si se actualizó correctamente la contraseña
                        AccionesDialog acciones = new AccionesDialog();
                        acciones.confirmar(
                                this,
                                getResources().getText(R.string.app_name).toString(),
                                getResources().getText(R.string.contrasena_actualizada_editar_perfil).toString(),
                                getResources().getText(R.string.aceptar).toString(),
                                null,
                                regresarLoginActivityRunnable(),
                                null);
                    } else {// Este bloque se ejecuta si hay un error
                        String mensaje = json.getString("mensaje");
                        AccionesDialog acciones = new AccionesDialog();
                        acciones.confirmar(
                                this,
                                getResources().getText(R.string.app_name).toString(),
                                mensaje,
                                getResources().getText(R.string.aceptar).toString(),
                                null,
                                null,
                                null);
                        // Clearing the state makes later code-panel taps match no branch and lets
                        // Back leave the screen.
                        mWebServiceActual = null;
                    }
                } catch (JSONException e) {
                    fracasoWebService(e.getMessage());
                }
            } else if (mWebServiceActual != null && "editarPerfil".compareTo(mWebServiceActual) == 0) {
                try {
                    JSONObject json = new JSONObject(respuesta);
                    boolean error = json.getBoolean("error");

                    if (!error) {// Este bloque se ejecuta si se editó correctamente el perfil
                        // The local user takes the field values only after the server confirms,
                        // then is saved and reloaded so the form and the session agree.
                        mUsuarioTaxi.setNombre(mTvNombre.getText().toString());
                        mUsuarioTaxi.setApellidoPaterno(mTvApellidoPaterno.getText().toString());
                        mUsuarioTaxi.setApellidoMaterno(mTvApellidoMaterno.getText().toString());
                        SesionUsuarioTaxi.guardaSesion(mContexto, mUsuarioTaxi);
                        obtenerDatosUsuario();

                        AccionesDialog acciones = new AccionesDialog();
                        acciones.confirmar(
                                this,
                                getString(R.string.app_name),
                                "Tu cuenta ha sido modificada correctamente.",
                                "Continuar",
                                null,
                                regresarLoginActivityRunnable(),
                                null);
                    } else {// Este bloque se ejecuta si hay un error
                        String mensaje = json.getString("mensaje");
                        AccionesDialog acciones = new AccionesDialog();
                        acciones.confirmar(
                                this,
                                getString(R.string.app_name),
                                mensaje,
                                "Aceptar",
                                null,
                                null,
                                null);
                        mWebServiceActual = null;
                    }
                } catch (JSONException e) {
                    fracasoWebService(e.getMessage());
                }
            } else if (mWebServiceActual != null && ("enviarCodigoTelefono".compareTo(mWebServiceActual) == 0 ||
                    "enviarCodigoCorreo".compareTo(mWebServiceActual) == 0)) {
                try {
                    JSONObject json = new JSONObject(respuesta);
                    boolean error = json.getBoolean("error");

                    // The dialog does not block: the panels switch right away, and the state keeps
                    // the enviarCodigo value that the code buttons and onBackPressed rely on.
                    if (!error) {// Este bloque se ejecuta si se envió correctamente el código al usuario

                        String mensajeCodigoEnviado = "";
                        if ("enviarCodigoTelefono".compareTo(mWebServiceActual) == 0) {
                            mensajeCodigoEnviado = "Se ha enviado un código a su teléfono.";
                        } else {
                            mensajeCodigoEnviado = "Se ha enviado un código a su correo electrónico.";
                        }
                        
                        AccionesDialog acciones = new AccionesDialog();
                        acciones.confirmar(this,
                                getString(R.string.app_name),
                                mensajeCodigoEnviado,
                                "Continuar",
                                null, null, null);
                        zonaFormaEditarTaxi.setVisibility(View.GONE);
                        zonaFormaCodigoEditarTaxi.setVisibility(View.VISIBLE);

                    } else {// Este bloque se ejecuta si hay un error
                        String mensaje = json.getString("mensaje");
                        AccionesDialog acciones = new AccionesDialog();
                        acciones.confirmar(
                                this,
                                getString(R.string.app_name),
                                mensaje,
                                "Aceptar",
                                null,
                                null,
                                null);
                        // After a failed send the code panel stays hidden and the cleared state
                        // makes Back leave the screen.
                        mWebServiceActual = null;
                    }
                } catch (JSONException e) {
                    fracasoWebService(e.getMessage());
                }
            } else if (mWebServiceActual != null && ("actualizaTelefono".compareTo(mWebServiceActual) == 0 ||
                    "actualizaCorreo".compareTo(mWebServiceActual) == 0)) {
                try {
                    JSONObject json = new JSONObject(respuesta);
                    boolean error = json.getBoolean("error");

                    if (!error) {// Este bloque se ejecuta si se actualizó correctamente el teléfono o el correo
                        
                        // Only the confirmed value is copied from its field into the session user;
                        // the other one keeps its stored value.
                        if ("actualizaTelefono".compareTo(mWebServiceActual) == 0) {
                            mUsuarioTaxi.setTelefono(mTvTelefono.getText().toString());    
                        } else {
                            mUsuarioTaxi.setCorreo(mTvCorreo.getText().toString());
                        }
                        
                        SesionUsuarioTaxi.guardaSesion(mContexto, mUsuarioTaxi);
                        obtenerDatosUsuario();

                        AccionesDialog acciones = new AccionesDialog();
                        acciones.confirmar(
                                this,
                                getString(R.string.app_name),
                                "Tu cuenta ha sido modificada correctamente.",
                                "Continuar",
                                null,
                                regresarLoginActivityRunnable(),
                                null);
                    } else {// Este bloque se ejecuta si hay un error
                        String mensaje = json.getString("mensaje");
                        AccionesDialog acciones = new AccionesDialog();
                        acciones.confirmar(
                                this,
                                getString(R.string.app_name),
                                mensaje,
                                "Aceptar",
                                null,
                                null, 
                                null);
                        // Stepping back to the matching send state keeps the code panel usable:
                        // the user can type another code or resend, and Back returns to the form.
                        if (mWebServiceActual != null && "actualizaCorreo".compareTo(mWebServiceActual) == 0) {
                            mWebServiceActual = "enviarCodigoCorreo";
                        } else {
                            mWebServiceActual = "enviarCodigoTelefono";    
                        }
                    }
                } catch (JSONException e) {
                    fracasoWebService(e.getMessage());
                }
            }
        }
    }

    @Override
    public void fracasoWebService(String mensajeError) {
        Toast.makeText(
                this,
                getResources().getText(R.string.error_datos_servidor),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns an action that opens LoginUsuarioTaxiActivity and finishes this activity, the same
     * steps as regresarLoginActivity.
     */
    public Runnable siguientePasoCuentaCreada() {
        return new Runnable() {
            @Override
            public void run() {

                Intent i = new Intent(EditarUsuarioTaxiActivity.this, LoginUsuarioTaxiActivity.class);
                startActivity(i);

                finish();
            }
        };
    }
    
    /* Termina Código relacionado con los WebServices */

    @Override
    public void onBackPressed() {
        
        // While the code panel belongs to a sent code, Back returns to the edit form and clears
        // the state instead of leaving; in every other state, including a pending update, it opens
        // the login screen and finishes without calling super.
        if (mWebServiceActual != null && ("enviarCodigoTelefono".compareTo(mWebServiceActual) == 0 ||
                "enviarCodigoCorreo".compareTo(mWebServiceActual) == 0)) {
            zonaFormaEditarTaxi.setVisibility(View.VISIBLE);
            zonaFormaCodigoEditarTaxi.setVisibility(View.GONE);
            mWebServiceActual = null;
        } else {
            Intent i = new Intent(this, LoginUsuarioTaxiActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Wraps regresarLoginActivity so it can be passed as a dialog action; exitoWebService uses it
     * after successful edits.
     */
    public Runnable regresarLoginActivityRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                regresarLoginActivity();
            }
        };
    }

    /**
     * Starts LoginUsuarioTaxiActivity and finishes this one, so Back from the login screen does
     * not return here.
     */
    public void regresarLoginActivity() {
        Intent i = new Intent(this, LoginUsuarioTaxiActivity.class);
        startActivity(i);
        finish();
    }
    
   /* CÓDIGO PARA BORRAR LA CUENTA DEL USUARIO TAXI */
    
    private Runnable runnableBorrarUsuario() {
        // Deferred so the deletion request starts only when the confirmation dialog's Sí action
        // runs.
        return new Runnable() {
            @Override
            public void run() {
               borrarUsuario();
            }
        };
    }
    
    private void borrarUsuario() {
        // The session user and this activity, as context and listener, go to
        // BorrarUsuarioWebService; the result arrives in exitoBorrarUsuarioWebService or
        // fracasoBorrarUsuarioWebService.
        BorrarUsuarioWebService borrarUsuarioWebService = new BorrarUsuarioWebService(mUsuarioTaxi, EditarUsuarioTaxiActivity.this, EditarUsuarioTaxiActivity.this, true);
        borrarUsuarioWebService.borrarUsuarioTaxi();
    }
   
    
    @Override
    public void exitoBorrarUsuarioWebService(String mensaje) {
        
        // The user session and the MiViaje session are both cleared before the dialog is shown, so
        // the cleanup does not depend on the OK action.
        SesionUsuarioTaxi.borraSesion(EditarUsuarioTaxiActivity.this);
        Sesion.borraSesion(EditarUsuarioTaxiActivity.this, "MiViaje");
        AccionesDialog acciones = new AccionesDialog();
        acciones.confirmar(EditarUsuarioTaxiActivity.this, "Usuario eliminado",
                getResources().getText(R.string.cuenta_eliminada).toString(), "OK", null, runnableSalir(), null);
    }
    
    /**
     * Action for the OK button after deletion: opens the login screen and finishes this activity.
     */
    private Runnable runnableSalir() {
        return new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(EditarUsuarioTaxiActivity.this, LoginUsuarioTaxiActivity.class);
                startActivity(i);
                finish();
            }
        };
    }
   
    @Override
    public void fracasoBorrarUsuarioWebService(String mensaje) {
        // A null or empty message shows nothing, so such failures pass silently; any other message
        // appears in an error dialog.
        if (mensaje == null || "".equals(mensaje) ) {
            return;
        }

        AccionesDialog acciones = new AccionesDialog();
        acciones.confirmar(
                this,
                getString(R.string.titulo_error),
                mensaje,
                "OK",
                null,
                null,
                null);
    }

}
