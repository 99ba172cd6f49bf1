/*
 * Walks a user through recovering an account in three stages: ask for a code by email, enter the
 * code, then set a new password. Three layout zones stand for the stages, and every transition
 * sets all three visibilities, so exactly one zone shows. Each button checks its input locally,
 * stores it in fields, and calls a request method that records in mWebServiceActual which request
 * is pending. The shared callback exitoWebService reads that field to parse the JSON reply, then
 * either moves to the next zone or shows the server's message. The email from the first stage is
 * sent again with the code and the new password, so the stages must run in order.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.NombreValor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.URLConParametros;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.WebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebService.WebServiceListener so the background requests report back through
 * exitoWebService or fracasoWebService on this activity.
 */
public class RecuperaCuentaActivity extends ActivityQuitaTeclado implements WebService.WebServiceListener {

    private Activity activity;
    private Context ctx;

    private EditText mPasswordView;
    private EditText mPasswordView2;
    private AutoCompleteTextView mEmailView;
    private AutoCompleteTextView codigoView;

    private LinearLayout zonaEnvioCodigo;
    private LinearLayout zonaRecibeCodigo;
    private LinearLayout zonaNuevoPass;


    /**
     * Set by any of the three email buttons, and only after it passes the email pattern. The code
     * and password requests resend it, so it has to match the address that asked for the code.
     */
    private String mCorreo;
    private String mCodigo;
    private String mPassword;
    private String mPassword2;

    /**
     * Holds the name of the last request sent, because the callback does not say which request it
     * answers. If a second request starts before the first replies, this field is overwritten and
     * both replies are handled as the newer kind.
     */
    private String mWebServiceActual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recupera_cuenta);

        activity = this;
        ctx = getBaseContext();

        mEmailView = findViewById(R.id.email);
        codigoView = findViewById(R.id.codigo);

        mPasswordView = findViewById(R.id.password);
        // IME_NULL is the action id sent for the Enter key. Returning true consumes it so nothing
        // more happens, and every other action returns false to keep its default handling.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_NULL) {
                    return true;
                }
                return false;
            }
        });

        mPasswordView2 = findViewById(R.id.password2);
        mPasswordView2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_NULL) {
                    return true;
                }
                return false;
            }
        });

        zonaEnvioCodigo = findViewById(R.id.zona_envio_codigo);
        zonaRecibeCodigo = findViewById(R.id.zona_recibe_codigo);
        zonaNuevoPass = findViewById(R.id.zona_nuevo_pass);

        // Starts on the email stage; the other two zones stay hidden until a button or a server
        // reply reveals them.
        zonaEnvioCodigo.setVisibility(View.VISIBLE);
        zonaRecibeCodigo.setVisibility(View.GONE);
        zonaNuevoPass.setVisibility(View.GONE);


        Button chkRecuperar = findViewById(R.id.btn_recupera_codigo);
        chkRecuperar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCorreo = mEmailView.getText().toString();
                // Patterns.EMAIL_ADDRESS must match the whole text. For example, "ana@" fails, so
                // an error is set on the field and no request is sent.
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(mCorreo).matches()) {
                    mEmailView.setError("Correo no válido");
                }else{

                    recuperaCuentaWebService();
                }
            }
        });

        // Skips asking for a new code and goes straight to the code zone. A valid email is still
        // required because the code check sends mCorreo along with the code.
        Button chkYaTengoCodigo = findViewById(R.id.btn_tengo_codigo);
        chkYaTengoCodigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCorreo = mEmailView.getText().toString();
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(mCorreo).matches()) {
                    mEmailView.setError("Correo no válido");
                }else{

                    // Oculta zona Envio, Muestra zona codigo
                    zonaEnvioCodigo.setVisibility(View.GONE);
                    zonaRecibeCodigo.setVisibility(View.VISIBLE);
                    zonaNuevoPass.setVisibility(View.GONE);
                }
            }
        });


        // Resend button: repeats the same check and request as the first button, for users who did
        // not receive the code.
        Button chkRecuperarNuevo = findViewById(R.id.btn_recupera_codigo_nuevamente);
        chkRecuperarNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCorreo = mEmailView.getText().toString();
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(mCorreo).matches()) {
                    mEmailView.setError("Correo no válido");
                }else{
                    recuperaCuentaWebService();
                }
            }
        });



        Button chkValidaCodigo = findViewById(R.id.btn_valida_codigo);
        chkValidaCodigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCodigo = codigoView.getText().toString();

                // Only an empty field is rejected here. A space or any other non-empty text goes
                // to the server, which decides whether the code is valid.
                if (TextUtils.isEmpty(mCodigo)) {
                    codigoView.setError("Codigo no valido");
                } else {
                    validaCodigoWebService();

                }
            }
        });

        Button chkNuevaPass = findViewById(R.id.btn_nuevo_pass);
        chkNuevaPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPassword = mPasswordView.getText().toString();
                mPassword2 = mPasswordView2.getText().toString();

                // The length test runs first, so "abc" with a different confirmation shows only
                // the length message. The length counts chars, so "12345678" passes.
                if (mPassword.length() < 8) {
                    alerta("La contraseña debe tener mínimo 8 caracteres.");
                }else if (!mPassword2.equals(mPassword)) {
                    alerta("Las contraseñas no son iguales");
                }else{
                    actualizarPasswordWebService();
                }
            }
        });



    }


    private void actualizarPasswordWebService() {
        // The name is set before the request is launched so that exitoWebService can tell which
        // reply it receives.
        mWebServiceActual = "actualizarPassword";

        ArrayList<NombreValor> parametros = new ArrayList<NombreValor>();
        // Each value goes through Utilerias.encriptaString before it is added as a POST parameter.
        parametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_KEY_PLACEHOLDER")));
        parametros.add(new NombreValor("password", Utilerias.encriptaString(mPassword)));
        parametros.add(new NombreValor("correo", Utilerias.encriptaString(mCorreo)));
        URLConParametros url = new URLConParametros("https://taxi-service.example/index.php/WebService/actualizaPassword", parametros, "POST");
        try {
            // THREAD_POOL_EXECUTOR lets this AsyncTask run alongside others instead of waiting in
            // the default serial queue.
            new WebService(this, this, true, true ).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {}

    }

    private void validaCodigoWebService() {
        // The server checks the code against the email, so both are sent together.
        mWebServiceActual = "validaCodigo";

        ArrayList<NombreValor> parametros = new ArrayList<NombreValor>();
        parametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_KEY_PLACEHOLDER")));
        parametros.add(new NombreValor("codigo", Utilerias.encriptaString(mCodigo)));
        parametros.add(new NombreValor("correo", Utilerias.encriptaString(mCorreo)));
        URLConParametros url = new URLConParametros("https://taxi-service.example/index.php/WebService/validaCodigo", parametros, "POST");
        try {
            new WebService(this, this, true, true ).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {}

    }

    private void recuperaCuentaWebService() {
        // Asks the server to send a code to mCorreo. The first button and the resend button both
        // use this method.
        mWebServiceActual = "recuperaCuenta";

        ArrayList<NombreValor> parametros = new ArrayList<NombreValor>();
        parametros.add(new NombreValor("aplicacion", Utilerias.encriptaString("APP_KEY_PLACEHOLDER")));
        parametros.add(new NombreValor("correo", Utilerias.encriptaString(mCorreo)));
        URLConParametros url = new URLConParametros("https://taxi-service.example/index.php/WebService/recuperaCuenta", parametros, "POST");
        try {
            new WebService(this, this, true, true ).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {}

    }





    @Override
    public void exitoWebService(String respuesta) {
        // A null reply is dropped silently: no dialog is shown and the zones do not change.
        if(respuesta == null) {
            return;
        }

        // compareTo returning 0 means the strings are equal, so this selects the handler for the
        // last request sent.
        if("actualizarPassword".compareTo(mWebServiceActual) == 0) {
            try {
                JSONObject json = new JSONObject(respuesta);
                // Each reply is expected as an object with a boolean "error" and, on failure, a
                // string "mensaje". If either key is missing, getBoolean or getString throws
                // JSONException, and nothing is shown to the user.
                if(!json.getBoolean("error")){
                    // Confirming this dialog runs regresarLoginActivityRunnable, which ends
                    // recovery and opens the login screen.
                    new AccionesDialog().confirmar(this, getResources().getText(R.string.app_name).toString(),
                            getResources().getText(R.string.contrasena_actualizada).toString(), getResources().getText(R.string.aceptar).toString(),
                            null,
                            regresarLoginActivityRunnable(), null);

                }else{

                    String msj_error = json.getString("mensaje");
                    new AccionesDialog().confirmar(this, getResources().getText(R.string.app_name).toString(), msj_error,
                            getResources().getText(R.string.aceptar).toString(), null, null, null);
                }
            } catch (JSONException e) {

            }
        }else if("validaCodigo".compareTo(mWebServiceActual) == 0) {
            try {
                JSONObject json = new JSONObject(respuesta);
                // An accepted code opens the password zone. The code zone is hidden, so the code
                // cannot be changed after it is validated.
                if(!json.getBoolean("error")){
                    zonaEnvioCodigo.setVisibility(View.GONE);
                    zonaRecibeCodigo.setVisibility(View.GONE);
                    zonaNuevoPass.setVisibility(View.VISIBLE);

                }else{

                    String msj_error = json.getString("mensaje");
                    new AccionesDialog().confirmar(this, getResources().getText(R.string.app_name).toString(), msj_error,
                            getResources().getText(R.string.aceptar).toString(), null, null, null);
                }
            } catch (JSONException e) {

            }
        }else if("recuperaCuenta".compareTo(mWebServiceActual) == 0) {
            try {
                JSONObject json = new JSONObject(respuesta);
                if(!json.getBoolean("error")){
                    // The dialog opens and the zones switch together. The code zone is visible
                    // behind the dialog, where the "already have a code" button would also lead.
                    new AccionesDialog().confirmar(this, getResources().getText(R.string.app_name).toString(),
                            getResources().getText(R.string.envio_codigo_verificacion).toString(), getResources().getText(R.string.aceptar).toString(),
                            null,
                            null, null);
                    zonaEnvioCodigo.setVisibility(View.GONE);
                    zonaRecibeCodigo.setVisibility(View.VISIBLE);
                    zonaNuevoPass.setVisibility(View.GONE);

                }else{

                    String msj_error = json.getString("mensaje");
                    new AccionesDialog().confirmar(this, getResources().getText(R.string.app_name).toString(), msj_error,
                            getResources().getText(R.string.aceptar).toString(), null, null, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void fracasoWebService(String respuesta) {
        // Any failed request shows the same short toast and leaves the zones as they were, so the
        // user can press the same button again.
        Toast.makeText(this, getResources().getText(R.string.error_datos_servidor), Toast.LENGTH_SHORT).show();
    }

    @Override
    public List<Integer> listaIDSCajasTexto(){
        List<Integer> ids = new ArrayList<Integer>();
        ids.add(R.id.email);
        ids.add(R.id.codigo);
        ids.add(R.id.password);
        return ids;
    }

    /**
     * Wraps regresarLoginActivity in a Runnable so AccionesDialog can call it when the success
     * dialog is accepted.
     */
    public Runnable regresarLoginActivityRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                regresarLoginActivity();
            }
        };
    }

    public void regresarLoginActivity() {
        Intent i = new Intent(this, LoginUsuarioTaxiActivity.class);
        startActivity(i);
        // finish() removes this screen from the back stack, so pressing Back from login does not
        // return to recovery.
        finish();
    }

    private void alerta(String mensaje) {
        // A one-button dialog for local input errors. The title comes from a string resource, but
        // the button label is a literal.
        new AccionesDialog().confirmar(this, getString(R.string.app_name), mensaje, "Aceptar", null, null, null);
    }

}
