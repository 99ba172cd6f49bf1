/*
 * Runs the screen where a logged-in taxi user enters a five-character SMS verification code, asks
 * for a new code, or cancels the registration. A hidden EditText receives all real typing. Its
 * TextWatcher copies each character into the five visible boxes, the visible boxes pass focus back
 * to it, and a Delete-key listener trims it one character at a time. Both network requests go
 * through WebService with this activity receiving the callbacks, and the shared field
 * webServiceEnCurso tells exitoWebService which request answered, so it must be set before each
 * request starts. A successful request for a new code starts a five-minute countdown that blocks
 * further requests, and cancelling deletes the user through BorrarUsuarioWebService and clears the
 * stored sessions.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.BorrarUsuarioWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.NombreValor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.URLConParametros;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.WebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the focus, key and text listeners itself, so one instance serves all six PIN fields,
 * plus both web-service listener interfaces for its network callbacks.
 */
public class VerificarSMS extends ActivityQuitaTeclado implements View.OnFocusChangeListener, View.OnKeyListener, TextWatcher, WebService.WebServiceListener, BorrarUsuarioWebService.BorrarUsuarioWebServiceListener {
    private EditText mPinFirstDigitEditText;
    private EditText mPinSecondDigitEditText;
    private EditText mPinThirdDigitEditText;
    private EditText mPinForthDigitEditText;
    private EditText mPinFifthDigitEditText;
    /**
     * Receives the actual keyboard input; the five boxes above only display single characters of
     * its text and are kept in step by onTextChanged and onKey.
     */
    private EditText mPinHiddenEditText;

    private TextView reenviar;
    private Button enviar;
    private Button btnCancelar;
    private UsuarioTaxi usuario;
    /**
     * Holds "verificaCodigo" or "solicitaCodigo", the name of the last request started;
     * exitoWebService compares against these exact strings to choose how to handle the reply.
     */
    private String webServiceEnCurso;
    /**
     * Starts true in onCreate and is false while the countdown runs; the resend link ignores
     * clicks while it is false.
     */
    private boolean sePuedeEnviarSMS;
    /**
     * The five box characters joined in order; assigned just before verificaCodigo sends it.
     */
    private String codigo;
    private Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verificar_sms);

        ctx = getBaseContext();

        mPinFirstDigitEditText = (EditText) findViewById(R.id.pin_first_edittext);
        mPinSecondDigitEditText = (EditText) findViewById(R.id.pin_second_edittext);
        mPinThirdDigitEditText = (EditText) findViewById(R.id.pin_third_edittext);
        mPinForthDigitEditText = (EditText) findViewById(R.id.pin_forth_edittext);
        mPinFifthDigitEditText = (EditText) findViewById(R.id.pin_fifth_edittext);
        mPinHiddenEditText = (EditText) findViewById(R.id.pin_hidden_edittext);

        enviar = (Button)findViewById(R.id.btnVerificarSMS);
        reenviar = (TextView)findViewById(R.id.tvReenviarVerificarSMS);
        btnCancelar = (Button)findViewById(R.id.btnCancelar);

        // The user's correo, codigoPais and telefono are read from this object for every request
        // below and for the deletion.
        usuario = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(ctx);
        sePuedeEnviarSMS = true;

        // An empty session string clears the stored user session and finishes the activity.
        if("".compareTo(usuario.getSesion()) == 0){
            SesionUsuarioTaxi.borraSesion(ctx);
            finish();
        }

        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String digito1 = mPinFirstDigitEditText.getText().toString();
                String digito2 = mPinSecondDigitEditText.getText().toString();
                String digito3 = mPinThirdDigitEditText.getText().toString();
                String digito4 = mPinForthDigitEditText.getText().toString();
                String digito5 = mPinFifthDigitEditText.getText().toString();

                // Checks run in a fixed order: every box filled, then at most one character per
                // box, then each character passing Utilerias.esCaracterValido; only the first
                // failing check shows its alert and no request is sent.
                if(TextUtils.isEmpty(digito1) || TextUtils.isEmpty(digito2) || TextUtils.isEmpty(digito3) || TextUtils.isEmpty(digito4) || TextUtils.isEmpty(digito5)){
                    alerta("El código de verificación está incompleto. Favor de ingresar los caracteres en los espacios correspondientes.");
                } else {
                    if(digito1.length() > 1 || digito2.length() > 1 || digito3.length() > 1 || digito4.length() > 1 || digito5.length() > 1){
                        alerta("Se ha ingresado más de un caracter en las casillas de verificación.");
                    } else {
                        if(!Utilerias.esCaracterValido(digito1) || !Utilerias.esCaracterValido(digito2) || !Utilerias.esCaracterValido(digito3) || !Utilerias.esCaracterValido(digito4) || !Utilerias.esCaracterValido(digito5)){
                            alerta("Sólo se permiten números del '0' al '9' y letras minúsculas de la 'a' a la 'z'.");
                        } else {
                            // For boxes "a", "b", "1", "2", "3" the code becomes "ab123".
                            codigo = digito1 + digito2 + digito3 + digito4 + digito5;
                            verificaCodigo();
                        }
                    }
                }
            }
        });

        reenviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the countdown runs this click does nothing, with no message shown.
                if(sePuedeEnviarSMS){
                    solicitaCodigo();
                }
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarPreguntaConfirmarBorrarUsuario();
            }
        });

        setPINListeners();
    }

    /**
     * Hands the parent class the resource IDs of the five visible boxes; the hidden input field is
     * not in the list.
     */
    @Override
    public List<Integer> listaIDSCajasTexto() {
        List<Integer> mis_casillas = new ArrayList<>();
        mis_casillas.add(R.id.pin_first_edittext);
        mis_casillas.add(R.id.pin_second_edittext);
        mis_casillas.add(R.id.pin_third_edittext);
        mis_casillas.add(R.id.pin_forth_edittext);
        mis_casillas.add(R.id.pin_fifth_edittext);

        return mis_casillas;
    }

    /**
     * Shows a modal error whose only button closes it; setCancelable(false) keeps Back or an
     * outside tap from dismissing it.
     */
    private void alerta(String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage(mensaje);
        builder.setCancelable(false);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void contador() {
        // Counts down 300000 ms, five minutes, ticking every 1000 ms. Example: at 125000 ms left,
        // segundosRestantes is 125, giving minutes "02" and seconds "05", shown as 02:05.
        new CountDownTimer(300000, 1000) {

            public void onTick(long millisUntilFinished) {
                long segundosRestantes = millisUntilFinished / 1000;
                String segundos = String.format("%02d", (int)(segundosRestantes % 60));
                String minutos = String.format("%02d", (int)(segundosRestantes / 60));
                reenviar.setText("Podrá solicitar un nuevo SMS en " + minutos + ":" + segundos);
                // Set on every tick, so resending stays blocked until onFinish runs.
                sePuedeEnviarSMS = false;
            }

            public void onFinish() {
                reenviar.setText("Reenviar SMS");
                // Restores the link text and allows a new request.
                sePuedeEnviarSMS = true;
            }

        }.start();
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the login screen and finishes this one instead of returning to
        // whatever screen was below.
        Intent login = new Intent(this, LoginUsuarioTaxiActivity.class);
        startActivity(login);
        finish();
    }

    private void verificaCodigo(){
        // Set before the request is built so the reply is handled as a verification result.
        webServiceEnCurso = "verificaCodigo";

        ArrayList<NombreValor> parametrosPost = new ArrayList<>();
        // Each value is passed through Utilerias.encriptaString before being added as a POST
        // parameter.
        parametrosPost.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_ID_PLACEHOLDER")));
        parametrosPost.add(new NombreValor("correo", Utilerias.encriptaString(usuario.getCorreo())));
        parametrosPost.add(new NombreValor("codigo", Utilerias.encriptaString(codigo)));

        URLConParametros urlVerificaCodigo = new URLConParametros("https://taxi.example/index.php/WebService/verificaCodigo", parametrosPost, "POST");
        try {
            // The progress text is handed to WebService; this activity receives exitoWebService or
            // fracasoWebService when the request ends.
            WebService verifica = new WebService(this, this, "Verificando código ...", true);
            // Runs on the thread-pool executor so the request can overlap other AsyncTasks instead
            // of waiting on the default serial executor.
            verifica.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlVerificaCodigo);
        } catch (Exception ex){
        }
    }

    private void solicitaCodigo(){
        // Set first so exitoWebService treats the reply as a code request and can start the
        // countdown.
        webServiceEnCurso = "solicitaCodigo";

        ArrayList<NombreValor> parametrosPost = new ArrayList<>();
        parametrosPost.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_ID_PLACEHOLDER")));
        parametrosPost.add(new NombreValor("correo", Utilerias.encriptaString(usuario.getCorreo())));
        // Besides the email, this request sends the country code and phone number, which the
        // verification request does not send.
        parametrosPost.add(new NombreValor("codigoPais", Utilerias.encriptaString(usuario.getCodigoPais())));
        parametrosPost.add(new NombreValor("telefono", Utilerias.encriptaString(usuario.getTelefono())));

        URLConParametros urlSolicitaCodigo = new URLConParametros("https://taxi.example/index.php/WebService/solicitaCodigo", parametrosPost, "POST");
        try {
            WebService solicita = new WebService(this, this, "Solicitando código ...", true);
            solicita.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlSolicitaCodigo);
        } catch (Exception ex){
        }
    }

    @Override
    public void exitoWebService(String cadenaJSON) {
        // A null reply is ignored without any message.
        if(null != cadenaJSON) {
            if("verificaCodigo".compareTo(webServiceEnCurso) == 0){
                try {
                    JSONObject jsonWebService = new JSONObject(cadenaJSON);

                    // The reply must contain a boolean "error"; if it is missing or not valid
                    // JSON, a JSONException is thrown and handled as a failure through
                    // fracasoWebService.
                    if(!jsonWebService.getBoolean("error")){
                        //La verificación fue exitosa
                        usuario.setVerificado(true);
                        // The stored session is marked as verified before the app returns to the
                        // login screen and this activity finishes.
                        SesionUsuarioTaxi.verificarUsuarioSesion(ctx);
                        Intent lanzarLogin = new Intent(this, LoginUsuarioTaxiActivity.class);
                        startActivity(lanzarLogin);
                        finish();
                    } else {
                        // On a server-reported error, the reply's "mensaje" text is shown in a
                        // dialog whose single button closes it, and the user stays on this screen.
                        String mensaje = jsonWebService.getString("mensaje");
                        new AccionesDialog().confirmar(this, getString(R.string.app_name), mensaje, "Aceptar", null, null, null);
                    }
                } catch (JSONException e){
                    fracasoWebService(e.getMessage());
                }
            } else {
                if("solicitaCodigo".compareTo(webServiceEnCurso) == 0){
                    try {
                        JSONObject jsonWebService = new JSONObject(cadenaJSON);

                        // Only a successful request starts the countdown, but the server's
                        // "mensaje" is shown in both cases.
                        if(!jsonWebService.getBoolean("error")){
                            //La solicitud fue exitosa
                            contador();
                        }

                        String mensaje = jsonWebService.getString("mensaje");
                        new AccionesDialog().confirmar(this, getString(R.string.app_name), mensaje, "Aceptar", null, null, null);
                    } catch (JSONException e){
                        fracasoWebService(e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void fracasoWebService(String mensajeError) {
        // Shows only a generic short toast; the error text passed in is not displayed.
        Toast.makeText(this, getResources().getText(R.string.error_datos_servidor), Toast.LENGTH_SHORT).show();
    }

    private void mostrarPreguntaConfirmarBorrarUsuario(){
        // Asks for confirmation before deleting; the Runnable from runnableBorrarUsuario is passed
        // to the dialog as the action for the affirmative choice.
        new AccionesDialog().confirmar(this, "Cancelar registro", "¿Desea cancelar el registro?, sus datos se eliminarán del servidor", "Sí", "No", runnableBorrarUsuario(), null);
    }

    private Runnable runnableBorrarUsuario() {
        return new Runnable() {
            @Override
            public void run() {
                borrarUsuario();
            }
        };
    }

    private void borrarUsuario() {
        // The outcome comes back through exitoBorrarUsuarioWebService or
        // fracasoBorrarUsuarioWebService on this activity.
        new BorrarUsuarioWebService(usuario, this, this, true).borrarUsuarioTaxi();
    }

    @Override
    public void exitoBorrarUsuarioWebService(String resultado) {
        // The user session and the "MiViaje" session are cleared first; the login screen opens
        // only when the dialog runs runnableSalir.
        SesionUsuarioTaxi.borraSesion(this);
        Sesion.borraSesion(this, "MiViaje");
        new AccionesDialog().confirmar(this, "Usuario eliminado", getResources().getText(R.string.cuenta_eliminada).toString(), "OK", null, runnableSalir(), null);
    }

    private Runnable runnableSalir() {
        return new Runnable() {
            @Override
            public void run() {
                Intent loginUsuario = new Intent (VerificarSMS.this, LoginUsuarioTaxiActivity.class);
                startActivity(loginUsuario);
                finish();
            }
        };
    }

    @Override
    public void fracasoBorrarUsuarioWebService(String resultado) {
        // A null or empty failure text shows nothing.
        if(resultado != null && !"".equals(resultado)) {
            new AccionesDialog().confirmar(this, getString(R.string.titulo_error), resultado, "OK", null, null, null);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Mirrors the hidden field into the boxes by its new length: the box for the last position
     * gets that character and every later box is cleared. Example: typing "ab3" gives length 3, so
     * box three shows '3' and boxes four and five are emptied. A length above five changes no box.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(s.length() == 0){
            mPinFirstDigitEditText.setText("");
        } else if(s.length() == 1){
            mPinFirstDigitEditText.setText("" + s.charAt(0));
            mPinSecondDigitEditText.setText("");
            mPinThirdDigitEditText.setText("");
            mPinForthDigitEditText.setText("");
            mPinFifthDigitEditText.setText("");
        } else if(s.length() == 2){
            mPinSecondDigitEditText.setText("" + s.charAt(1));
            mPinThirdDigitEditText.setText("");
            mPinForthDigitEditText.setText("");
            mPinFifthDigitEditText.setText("");
        } else if(s.length() == 3){
            mPinThirdDigitEditText.setText("" + s.charAt(2));
            mPinForthDigitEditText.setText("");
            mPinFifthDigitEditText.setText("");
        } else if(s.length() == 4){
            mPinForthDigitEditText.setText("" + s.charAt(3));
            mPinFifthDigitEditText.setText("");
        } else if(s.length() == 5){
            mPinFifthDigitEditText.setText("" + s.charAt(4));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Whichever visible box gains focus, the same two steps follow, so typing always lands in
        // the hidden field and the boxes stay display-only.
        final int id = v.getId();
        switch (id) {
            case R.id.pin_first_edittext: {
                if (hasFocus) {
                    setFocus(mPinHiddenEditText);
                    showSoftKeyboard(mPinHiddenEditText);
                }
                break;
            } case R.id.pin_second_edittext: {
                if (hasFocus) {
                    setFocus(mPinHiddenEditText);
                    showSoftKeyboard(mPinHiddenEditText);
                }
                break;
            } case R.id.pin_third_edittext: {
                if (hasFocus) {
                    setFocus(mPinHiddenEditText);
                    showSoftKeyboard(mPinHiddenEditText);
                }
                break;
            } case R.id.pin_forth_edittext: {
                if (hasFocus) {
                    setFocus(mPinHiddenEditText);
                    showSoftKeyboard(mPinHiddenEditText);
                }
                break;
            } case R.id.pin_fifth_edittext: {
                if (hasFocus) {
                    setFocus(mPinHiddenEditText);
                    showSoftKeyboard(mPinHiddenEditText);
                }
                break;
            } default:
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts only on the key-down of Delete, so each press is handled once and other keys fall
        // through to return false.
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (v.getId()) {
                // Only the hidden field's Delete is handled here; Delete on a visible box falls
                // through and returns false.
                case R.id.pin_hidden_edittext: {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {

                        // Clears the box that shows the last character, then drops that character.
                        // Example: "ab12" clears box four and leaves "ab1".
                        if(mPinHiddenEditText.getText().length() == 5){
                            mPinFifthDigitEditText.setText("");
                        } else if(mPinHiddenEditText.getText().length() == 4){
                            mPinForthDigitEditText.setText("");
                        } else if(mPinHiddenEditText.getText().length() == 3){
                            mPinThirdDigitEditText.setText("");
                        } else if(mPinHiddenEditText.getText().length() == 2){
                            mPinSecondDigitEditText.setText("");
                        } else if(mPinHiddenEditText.getText().length() == 1){
                            mPinFirstDigitEditText.setText("");
                        }

                        // Guards the empty case, where there is nothing to remove and subSequence
                        // would get an end of -1.
                        if (mPinHiddenEditText.length() > 0)
                            mPinHiddenEditText.setText(mPinHiddenEditText.getText().subSequence(0, mPinHiddenEditText.length() - 1));
                        // Returning true consumes the key, so the field's own Delete handling does
                        // not remove a second character.
                        return true;
                    }
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Makes the field focusable in both touch and non-touch modes before asking for focus; null is
     * ignored.
     */
    public static void setFocus(EditText editText){
        if(editText == null)
            return;

        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    /**
     * Visible boxes get focus and key listeners, while the hidden field gets the text and key
     * listeners; called once at the end of onCreate.
     */
    private void setPINListeners(){
        mPinFirstDigitEditText.setOnFocusChangeListener(this);
        mPinSecondDigitEditText.setOnFocusChangeListener(this);
        mPinThirdDigitEditText.setOnFocusChangeListener(this);
        mPinForthDigitEditText.setOnFocusChangeListener(this);
        mPinFifthDigitEditText.setOnFocusChangeListener(this);

        mPinHiddenEditText.addTextChangedListener(this);

        mPinFirstDigitEditText.setOnKeyListener(this);
        mPinSecondDigitEditText.setOnKeyListener(this);
        mPinThirdDigitEditText.setOnKeyListener(this);
        mPinForthDigitEditText.setOnKeyListener(this);
        mPinFifthDigitEditText.setOnKeyListener(this);
        mPinHiddenEditText.setOnKeyListener(this);
    }

    public void setViewBackground(View view, Drawable background){
        if(view == null || background == null)
            return;

        view.setBackground(background);
    }

    public void showSoftKeyboard(EditText editText){
        if(editText == null)
            return;

        // Asks the system input method service to show the soft keyboard for the given field; null
        // is ignored.
        InputMethodManager inputMethodManager=(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, 0);
    }
}
