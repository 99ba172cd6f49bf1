/*
 * Drives the account screens end to end under Robolectric against the local test server
 * ServidorTaxi. The tests cover login with validation errors and a retry, reopening with a saved
 * session, registration and its cancellation, SMS verification with a resend, password recovery,
 * and profile edits through to deleting the account. Each test seeds or reads the server through
 * ServidorTaxi's static methods. It then checks the result twice: in the server's account record
 * and in the locally saved user read back with SesionUsuarioTaxi. The private helpers chain
 * screens: they click a button, then take the activity the previous screen started, so each must
 * be called on the screen currently shown. The photo helpers answer the picker dialog first and
 * the camera intent second.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import mx.talvemex.TaxiGtoUsuario.PruebaBase;
import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.EditarUsuarioTaxiActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.LoginUsuarioTaxiActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.RecuperaCuentaActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.RegistroUsuarioTaxiActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.SeleccionaOrigenActivity;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.VerificarSMS;
import mx.talvemex.TaxiGtoUsuario.servidor.ServidorTaxi;

/** Cuentas y sesiones contra el servidor de prueba. */
public class CuentasTest extends PruebaBase {

    /**
     * Second identity, kept apart from the inherited CORREO and TELEFONO so registration and the
     * email and phone changes create or move a separate server record.
     */
    private static final String CORREO_NUEVO = "luis@correo.mx";
    private static final String TELEFONO_NUEVO = "4777654321";
    /**
     * Eleven characters, so it passes the eight-character rule in recovery and profile editing; in
     * login it serves as the wrong password for the seeded account.
     */
    private static final String OTRA_CONTRASENA = "otraClave99";

    @Test
    public void iniciaSesionConErroresYReintento() throws Exception {
        // Seeds the account so the second login attempt differs from a valid one only by its
        // password.
        ServidorTaxi.cuentaRegistrada(CORREO, CONTRASENA, TELEFONO);
        LoginUsuarioTaxiActivity login = nuevoLogin();
        // Both fields fail the local checks: "ana@correo" is rejected as an email, and "corta" has
        // 5 of the 8 required characters.
        entra(login, "ana@correo", "corta");
        assertEquals("Correo no válido", error(login, R.id.tvEmailLoginTaxi));
        assertEquals("La contraseña debe tener 8 caracteres.", error(login, R.id.tvPasswordLoginTaxi));
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no se envio nada (ni el dialogo de progreso)
        // Valid format but wrong password, so this attempt reaches the server and comes back as a
        // server-side error.
        entra(login, CORREO, OTRA_CONTRASENA);
        acepta("La contraseña es incorrecta");

        // Sin servidor falla con "reintentar"; el "Sí" vuelve a enviar el inicio de sesion
        ServidorTaxi.detener();
        // With the server stopped the request fails and the app offers the retry dialog instead of
        // failing silently.
        entra(login, CORREO, CONTRASENA);
        dialogo(login.getString(R.string.error_datos_servidor_reintentar));
        ServidorTaxi.iniciar();
        // The account is seeded again after the restart, so the resent request finds a server that
        // knows it.
        ServidorTaxi.cuentaRegistrada(CORREO, CONTRASENA, TELEFONO);
        acepta(login.getString(R.string.error_datos_servidor_reintentar));
        siguientePantalla(login, SeleccionaOrigenActivity.class);
        assertEquals(CORREO, SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(app).getCorreo());
        // A successful login also stores the taxi types in the local database, not only the
        // session.
        assertEquals(3, DBHelper.getInstance(app).getNumeroTiposTaxisAlmacenados());
    }

    @Test
    public void vuelveConLaSesionGuardada() throws Exception {
        iniciaSesion();
        LoginUsuarioTaxiActivity login = nuevoLogin();
        // With a stored session the login form stays hidden and the screen forwards straight to
        // origin selection.
        assertEquals(View.GONE, login.findViewById(R.id.tvEmailLoginTaxi).getVisibility());
        siguientePantalla(login, SeleccionaOrigenActivity.class);

        ServidorTaxi.reiniciar(); // el servidor ya no conoce la sesion
        login = nuevoLogin();
        // On startup the stored session is checked with the server; once it is rejected, the
        // dialog appears and the form is shown again.
        acepta("La sesión ya no es válida, inicia sesión de nuevo");
        assertEquals(View.VISIBLE, login.findViewById(R.id.tvEmailLoginTaxi).getVisibility());
    }

    @Test
    public void registraConErroresYCancelaElRegistro() throws Exception {
        RegistroUsuarioTaxiActivity registro = llenaRegistro();
        registro.findViewById(R.id.profileImageRegistroTaxi).performClick();
        // An empty result Intent has no "data" extra, so the photo chosen in llenaRegistro must
        // survive.
        tomaFoto(registro, new Intent()); // la camara regresa sin foto: queda la anterior
        // Nine digits, one short of the ten required.
        escribe(registro, R.id.tvTelefonoRegistroTaxi, "477765432");
        registro.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("El teléfono debe tener 10 dígitos", error(registro, R.id.tvTelefonoRegistroTaxi));
        escribe(registro, R.id.tvTelefonoRegistroTaxi, TELEFONO_NUEVO);
        // The confirmation no longer matches the first password, which triggers the mismatch
        // alert.
        escribe(registro, R.id.tvPassword2RegistroTaxi, OTRA_CONTRASENA);
        registro.findViewById(R.id.email_sign_in_button).performClick();
        acepta("Las contraseñas no son iguales");
        escribe(registro, R.id.tvPassword2RegistroTaxi, CONTRASENA);
        // llenaRegistro already checked the box, so this click clears it.
        registro.findViewById(R.id.checkBoxTerminosCondiciones).performClick(); // la desmarca
        registro.findViewById(R.id.email_sign_in_button).performClick();
        acepta("Debe leer y aceptar los términos y condiciones");
        registro.findViewById(R.id.checkBoxTerminosCondiciones).performClick();
        VerificarSMS verificar = registra(registro);
        UsuarioTaxi guardado = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(app);
        assertEquals(CORREO_NUEVO, guardado.getCorreo());
        // The account starts unverified both locally and on the server, and the local image URL is
        // the one the server assigned.
        assertFalse(guardado.isVerificado());
        assertFalse(ServidorTaxi.cuenta(CORREO_NUEVO).getBoolean("verificado"));
        assertEquals(ServidorTaxi.cuenta(CORREO_NUEVO).getString("urlImagen"), guardado.getUrlImagen());

        // Cancela el registro: la cuenta se borra del servidor y se regresa al inicio de sesion
        verificar.findViewById(R.id.btnCancelar).performClick();
        // Two dialogs in order: the confirmation, then the result once the server has deleted the
        // account.
        acepta("¿Desea cancelar el registro?, sus datos se eliminarán del servidor");
        acepta(app.getString(R.string.cuenta_eliminada));
        assertNull(ServidorTaxi.cuenta(CORREO_NUEVO));
        // After deletion the local session holds an empty email, not null.
        assertEquals("", SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(app).getCorreo());
        LoginUsuarioTaxiActivity login = siguientePantalla(verificar, LoginUsuarioTaxiActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.tvEmailLoginTaxi).getVisibility());
    }

    @Test
    public void verificaLaCuentaConErroresYReenvio() throws Exception {
        registra(llenaRegistro());
        // En otro telefono (sin datos guardados) el usuario sin verificar inicia sesion: va a verificar
        app.getSharedPreferences(SesionUsuarioTaxi.PREFERENCIAS_SESION, 0).edit().clear().commit();
        LoginUsuarioTaxiActivity login = nuevoLogin();
        entra(login, CORREO_NUEVO, CONTRASENA);
        // An unverified account is sent to the verification screen rather than to origin
        // selection.
        VerificarSMS verificar = siguientePantalla(login, VerificarSMS.class);

        // Three characters of the five the code needs.
        tecleaCodigo(verificar, "ab1");
        assertTrue(alerta().startsWith("El código de verificación está incompleto."));
        // Five characters, but letters are not allowed.
        tecleaCodigo(verificar, "Ab1cd");
        assertTrue(alerta().startsWith("Sólo se permiten números"));
        String codigo = ServidorTaxi.ultimoCodigo(TELEFONO_NUEVO);
        // Picks a code sure to differ from the real one: if the server sent "00000", "11111" is
        // typed instead.
        tecleaCodigo(verificar, codigo.equals("00000") ? "11111" : "00000");
        acepta("El código de verificación es incorrecto");

        TextView reenviar = verificar.findViewById(R.id.tvReenviarVerificarSMS);
        reenviar.performClick();
        // The confirmation names the number with the +52 prefix.
        acepta("Se envió un nuevo código por SMS al +52 " + TELEFONO_NUEVO);
        assertTrue(reenviar.getText().toString().startsWith("Podrá solicitar un nuevo SMS en 0"));
        // Advancing the main looper five minutes lets the resend countdown finish, so the link
        // reads "Reenviar SMS" again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("Reenviar SMS", reenviar.getText().toString());

        // Uses the latest code, the one sent by the resend.
        tecleaCodigo(verificar, ServidorTaxi.ultimoCodigo(TELEFONO_NUEVO));
        // Successful verification returns to login, which now forwards the verified user to origin
        // selection.
        siguientePantalla(siguientePantalla(verificar, LoginUsuarioTaxiActivity.class), SeleccionaOrigenActivity.class);
        assertTrue(ServidorTaxi.cuenta(CORREO_NUEVO).getBoolean("verificado"));
        assertTrue(SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(app).isVerificado());
    }

    @Test
    public void recuperaLaCuentaConErrores() throws Exception {
        ServidorTaxi.cuentaRegistrada(CORREO, CONTRASENA, TELEFONO);
        LoginUsuarioTaxiActivity login = nuevoLogin();
        login.findViewById(R.id.recupera).performClick();
        RecuperaCuentaActivity recupera = siguientePantalla(login, RecuperaCuentaActivity.class);
        // "ana@" has no domain and is rejected before any request.
        escribe(recupera, R.id.email, "ana@");
        recupera.findViewById(R.id.btn_recupera_codigo).performClick();
        assertEquals("Correo no válido", error(recupera, R.id.email));
        escribe(recupera, R.id.email, CORREO);
        recupera.findViewById(R.id.btn_recupera_codigo).performClick();
        acepta(app.getString(R.string.envio_codigo_verificacion));

        // Validating with an empty code field fails locally.
        recupera.findViewById(R.id.btn_valida_codigo).performClick();
        assertEquals("Codigo no valido", error(recupera, R.id.codigo));
        // The recovery code is looked up by email, unlike the phone-keyed codes used in
        // verification.
        escribe(recupera, R.id.codigo, ServidorTaxi.ultimoCodigo(CORREO));
        recupera.findViewById(R.id.btn_valida_codigo).performClick();
        // The code is validated asynchronously, so the test waits until the new-password section
        // becomes visible.
        esperaHasta(() -> recupera.findViewById(R.id.zona_nuevo_pass).getVisibility() == View.VISIBLE);

        // The two fields match but have only five characters.
        escribe(recupera, R.id.password, "corta");
        escribe(recupera, R.id.password2, "corta");
        recupera.findViewById(R.id.btn_nuevo_pass).performClick();
        acepta("La contraseña debe tener mínimo 8 caracteres.");
        escribe(recupera, R.id.password, OTRA_CONTRASENA);
        escribe(recupera, R.id.password2, OTRA_CONTRASENA);
        recupera.findViewById(R.id.btn_nuevo_pass).performClick();
        acepta(app.getString(R.string.contrasena_actualizada));
        login = siguientePantalla(recupera, LoginUsuarioTaxiActivity.class);
        // Logging in with the new password proves the server stored it.
        entra(login, CORREO, OTRA_CONTRASENA);
        siguientePantalla(login, SeleccionaOrigenActivity.class);
    }

    @Test
    public void editaElPerfilConErroresYBorraLaCuenta() throws Exception {
        SeleccionaOrigenActivity origen = iniciaSesion();
        // The menu button opens the drawer that holds the profile entry.
        origen.findViewById(R.id.iv_boton_menu).performClick();
        origen.findViewById(R.id.tv_perfil_drawer).performClick();
        EditarUsuarioTaxiActivity editar = siguientePantalla(origen, EditarUsuarioTaxiActivity.class);

        // Nombre y foto (la camara regresa primero sin foto)
        editar.findViewById(R.id.profileImageEditarTaxi).performClick();
        tomaFoto(editar, new Intent());
        editar.findViewById(R.id.profileImageEditarTaxi).performClick();
        // The second camera call returns a 360×240 bitmap, which becomes the new photo.
        tomaFoto(editar);
        escribe(editar, R.id.tvNombreEditarTaxi, "Anabel");
        editar.findViewById(R.id.buttonEditarPerfilEditarTaxi).performClick();
        acepta("Tu cuenta ha sido modificada correctamente.");
        // The name change is checked on the server and in the local session.
        assertEquals("Anabel", ServidorTaxi.cuenta(CORREO).getString("nombre"));
        assertEquals("Anabel", SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(app).getNombre());
        // Reopening the profile makes it load the saved data again.
        EditarUsuarioTaxiActivity perfil = abrePerfil(editar);
        ImageView foto = perfil.findViewById(R.id.profileImageEditarTaxi);
        // The expected width of 180 differs from the 360-pixel capture, so the check shows the
        // view holds the copy loaded from the server.
        esperaHasta(() -> foto.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth() == 180); // la foto del servidor

        // Errores: el mismo correo, un telefono sin 10 digitos; luego el telefono nuevo con su codigo
        perfil.findViewById(R.id.buttonEditarCorreoEditarTaxi).performClick();
        // Submitting the unchanged email gives a field error and sends nothing.
        assertEquals("El correo no ha cambiado", error(perfil, R.id.tvEmailEditarTaxi));
        escribe(perfil, R.id.tvTelefonoEditarTaxi, "477765432");
        perfil.findViewById(R.id.buttonEditarTelefonoEditarTaxi).performClick();
        assertEquals("El teléfono debe tener 10 dígitos", error(perfil, R.id.tvTelefonoEditarTaxi));
        escribe(perfil, R.id.tvTelefonoEditarTaxi, TELEFONO_NUEVO);
        perfil.findViewById(R.id.buttonEditarTelefonoEditarTaxi).performClick();
        acepta("Se ha enviado un código a su teléfono.");
        // The code goes to the new phone, so it is looked up by TELEFONO_NUEVO.
        confirmaCodigo(perfil, ServidorTaxi.ultimoCodigo(TELEFONO_NUEVO));
        assertEquals(TELEFONO_NUEVO, ServidorTaxi.cuenta(CORREO).getString("telefono"));
        assertEquals(TELEFONO_NUEVO, SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(app).getTelefono());

        // Correo nuevo con su codigo
        perfil = abrePerfil(perfil);
        escribe(perfil, R.id.tvEmailEditarTaxi, CORREO_NUEVO);
        perfil.findViewById(R.id.buttonEditarCorreoEditarTaxi).performClick();
        acepta("Se ha enviado un código a su correo electrónico.");
        confirmaCodigo(perfil, ServidorTaxi.ultimoCodigo(CORREO_NUEVO));
        // Changing the email moves the server record: the old email no longer finds an account.
        assertNull(ServidorTaxi.cuenta(CORREO));
        assertEquals(CORREO_NUEVO, SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(app).getCorreo());

        // Contraseña nueva
        perfil = abrePerfil(perfil);
        escribe(perfil, R.id.tvPasswordEditarTaxi, OTRA_CONTRASENA);
        escribe(perfil, R.id.tvPassword2EditarTaxi, OTRA_CONTRASENA);
        perfil.findViewById(R.id.buttonEditarContrasenaEditarTaxi).performClick();
        acepta(app.getString(R.string.contrasena_actualizada_editar_perfil));
        // The server record shows the new password under "contrasena".
        assertEquals(OTRA_CONTRASENA, ServidorTaxi.cuenta(CORREO_NUEVO).getString("contrasena"));

        // Borra la cuenta
        perfil = abrePerfil(perfil);
        perfil.findViewById(R.id.buttonEliminarCuentaEditarTaxi).performClick();
        // Two dialogs in order: the confirmation, then the notice of deletion.
        acepta("¿Está seguro que quiere eliminar su cuenta?");
        acepta(app.getString(R.string.cuenta_eliminada));
        assertNull(ServidorTaxi.cuenta(CORREO_NUEVO));
        assertEquals("", SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(app).getCorreo());
        siguientePantalla(perfil, LoginUsuarioTaxiActivity.class);
    }

    private static LoginUsuarioTaxiActivity nuevoLogin() {
        // setup() runs the activity through create, start and resume, so its views and startup
        // logic are ready.
        return Robolectric.buildActivity(LoginUsuarioTaxiActivity.class).setup().get();
    }

    private static String error(Activity actividad, int id) {
        // String.valueOf turns a missing error into the text "null", so the comparison fails
        // instead of throwing.
        return String.valueOf(((EditText) actividad.findViewById(id)).getError());
    }

    /** El mensaje de la alerta (androidx) que se muestra en ese momento */
    private static String alerta() {
        // Reads the latest dialog of any kind, because these alerts are androidx dialogs, not the
        // platform AlertDialog that ShadowAlertDialog tracks.
        Dialog alerta = ShadowDialog.getLatestDialog();
        // Guards against reading the text of an alert that was already dismissed.
        assertTrue(alerta.isShowing());
        return ((TextView) alerta.findViewById(android.R.id.message)).getText().toString();
    }

    /** Elige "Cámara" en el selector de la foto y la camara regresa su miniatura ("data") */
    private static void tomaFoto(Activity actividad) {
        // The 360×240 bitmap goes in the "data" extra, where the thumbnail of an
        // ACTION_IMAGE_CAPTURE result is carried.
        tomaFoto(actividad, new Intent().putExtra("data", Bitmap.createBitmap(360, 240, Bitmap.Config.ARGB_8888)));
    }

    /** Elige "Cámara" en el selector de la foto y la camara regresa bien, con esos datos */
    private static void tomaFoto(Activity actividad, Intent foto) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The activity started by the picker must be the camera; the action check fails if the
        // first item opened another source.
        Intent camara = shadowOf(actividad).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        // RESULT_OK is sent even with an empty Intent, so the screen's handling of a missing photo
        // runs.
        shadowOf(actividad).receiveResult(camara, Activity.RESULT_OK, foto);
    }

    /** Del inicio de sesion abre el registro (sin foto pide una) y lo llena bien, con los terminos aceptados */
    private RegistroUsuarioTaxiActivity llenaRegistro() {
        LoginUsuarioTaxiActivity login = nuevoLogin();
        login.findViewById(R.id.registro).performClick();
        RegistroUsuarioTaxiActivity registro = siguientePantalla(login, RegistroUsuarioTaxiActivity.class);
        // Submitting with no photo opens the photo picker, which tomaFoto then answers.
        registro.findViewById(R.id.email_sign_in_button).performClick();
        tomaFoto(registro);
        escribe(registro, R.id.tvNombreRegistroTaxi, "Luis");
        escribe(registro, R.id.tvApellidoPaternoRegistroTaxi, "Pérez");
        escribe(registro, R.id.tvApellidoMaternoRegistroTaxi, "Soto");
        escribe(registro, R.id.tvEmailRegistroTaxi, CORREO_NUEVO);
        escribe(registro, R.id.tvTelefonoRegistroTaxi, TELEFONO_NUEVO);
        escribe(registro, R.id.tvPasswordRegistroTaxi, CONTRASENA);
        escribe(registro, R.id.tvPassword2RegistroTaxi, CONTRASENA);
        // The box starts unchecked, so this click accepts the terms.
        registro.findViewById(R.id.checkBoxTerminosCondiciones).performClick();
        return registro;
    }

    /** Envia el registro, confirma el dialogo y pasa por el inicio de sesion a la verificacion */
    private static VerificarSMS registra(RegistroUsuarioTaxiActivity registro) {
        registro.findViewById(R.id.email_sign_in_button).performClick();
        acepta("Tu cuenta ha sido creada correctamente. Introduce el código de verificación para continuar.");
        // After registration the app goes back to login, which forwards the new unverified user to
        // verification.
        return siguientePantalla(siguientePantalla(registro, LoginUsuarioTaxiActivity.class), VerificarSMS.class);
    }

    /** Teclea el codigo letra por letra en la caja oculta (que llena las cinco casillas) y pulsa "verificar" */
    private static void tecleaCodigo(VerificarSMS verificar, String codigo) {
        EditText oculta = verificar.findViewById(R.id.pin_hidden_edittext);
        // Emptying the box first means each call enters only the given code.
        oculta.setText("");
        for (char letra : codigo.toCharArray()) {
            // Appending one character at a time changes the text once per character, as typing
            // would, so each of the five boxes fills in turn.
            oculta.append(String.valueOf(letra));
        }
        verificar.findViewById(R.id.btnVerificarSMS).performClick();
    }

    private static void confirmaCodigo(EditarUsuarioTaxiActivity perfil, String codigo) {
        // The code form must be showing, which proves the previous step asked the server for a
        // code.
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.zonaFormaCodigoEditarTaxi).getVisibility());
        escribe(perfil, R.id.tvCodigoEditarTaxi, codigo);
        perfil.findViewById(R.id.btnValidaCodigoEditarTaxi).performClick();
        acepta("Tu cuenta ha sido modificada correctamente.");
    }

    /** El perfil regresa al inicio de sesion, que (con la sesion guardada) lleva al origen; de ahi el menu lateral abre el perfil */
    private static EditarUsuarioTaxiActivity abrePerfil(Activity desde) {
        // Going through login and origin selection reloads the profile from the saved session, so
        // each edit starts from fresh data.
        SeleccionaOrigenActivity origen = siguientePantalla(siguientePantalla(desde, LoginUsuarioTaxiActivity.class),
                SeleccionaOrigenActivity.class);
        origen.findViewById(R.id.tv_perfil_drawer).performClick();
        return siguientePantalla(origen, EditarUsuarioTaxiActivity.class);
    }
}
