/*
 * Runs the passenger login screen and decides at startup where to send the user. On create it
 * clears earlier data in the background, sends pending ratings, then checks for a shared-trip
 * link, a trip already in progress, and a stored user, in that order. Each of these can jump
 * straight to another activity. When nothing matches, the email and password form stays visible
 * and submits through the session web service. Its success callback chains into the preferences
 * web service, whose success opens origin selection. Both failure callbacks restore the form and
 * offer a retry that reuses the shared user field.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.EnviaCalificacionesWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.EnviaDatosSesionWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PreferenciasGenerales;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.PreferenciasViajeWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.service.PideTaxiService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.BorraDatosAnterioresTask;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.Permisos;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.TaximetroUtils;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.InicioTurnoWebService;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

public class LoginUsuarioTaxiActivity extends DrawerActivity implements EnviaDatosSesionWebService.EnviaDatosSesionWebServiceListener,
    PreferenciasViajeWebService.PreferenciasWebServiceListener {
  /**
   * Request code passed with the Play Services error dialog shown in onResume.
   */
  private static final int RC_HANDLE_GMS = 9001;
  private Button registrate;
  private EditText mPasswordView;
  private String contrasena;
  private String correo;
  private AutoCompleteTextView mEmailView;
  private Button mEmailSignInButton;
  Context actividad;
  private TextView recupera;
  /**
   * Shared by the login flow and the retry runnable: filled from the form on sign-in or loaded
   * from the stored session in onCreate and after a verified login.
   */
  private UsuarioTaxi usuarioTaxi;
  private PreferenciasViajeWebService preferenciasViajeWebService;

  private EnviaDatosSesionWebService enviaDatosSesionWebService;

  private EnviaCalificacionesWebService enviaCalificacionesWebService;
  private static final boolean DEBUG = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_usuario_taxi);
    // Inicia Firebase
    FirebaseApp.initializeApp(this);
    // Permissions are only requested here; onCreate carries on without waiting for the user's
    // answer.
    if (!Permisos.hasPermissions(this, Permisos.PERMISOS_BASICOS))
      ActivityCompat.requestPermissions(this, Permisos.PERMISOS_BASICOS, 1);

    actividad = getBaseContext();
    registrate = (Button) findViewById(R.id.registro);
    recupera = (TextView) findViewById(R.id.recupera);

    mEmailView = (AutoCompleteTextView) findViewById(R.id.tvEmailLoginTaxi);

    mPasswordView = (EditText) findViewById(R.id.tvPasswordLoginTaxi);
    mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);

    // Opening registration finishes this activity, unlike account recovery below, which leaves
    // login on the back stack.
    registrate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent registro = new Intent(LoginUsuarioTaxiActivity.this, RegistroUsuarioTaxiActivity.class);
        startActivity(registro);
        finish();
      }
    });

    recupera.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent recuperar = new Intent(LoginUsuarioTaxiActivity.this, RecuperaCuentaActivity.class);
        startActivity(recuperar);
      }
    });

    mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {
        // Returning true consumes the IME_NULL action (for example a hardware Enter), so it does
        // nothing; other editor actions fall through to the default handling.
        if (id == EditorInfo.IME_NULL) {
          return true;
        }
        return false;
      }
    });

    mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        contrasena = mPasswordView.getText().toString();
        correo = mEmailView.getText().toString();
        Boolean valido = true;
        // Both checks run before deciding, so both fields can show an error at once; a 7-character
        // password such as "abc1234" fails the length rule.
        if (!Patterns.EMAIL_ADDRESS.matcher(correo).matches()) {
          mEmailView.setError(TaximetroUtils.creaError("Correo no válido", LoginUsuarioTaxiActivity.this));
          valido = false;
        }
        if (contrasena.length() < 8) {
          mPasswordView.setError(TaximetroUtils.creaError("La contraseña debe tener 8 caracteres.", LoginUsuarioTaxiActivity.this));
          valido = false;
        }
        if (valido) {
          usuarioTaxi = new UsuarioTaxi();
          usuarioTaxi.setCorreo(correo);
          usuarioTaxi.setPassword(contrasena);
          enviaDatosUsuarioTaxiWebService();
        }
      }
    });

    BorraDatosAnterioresTask borradatosAnterioresTask = new BorraDatosAnterioresTask(LoginUsuarioTaxiActivity.this);
    // Running on the thread pool executor lets this task run alongside other AsyncTasks instead of
    // queuing on the default serial executor.
    borradatosAnterioresTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    if (enviaCalificacionesWebService == null) {
      enviaCalificacionesWebService = new EnviaCalificacionesWebService(this);
    }
    enviaCalificacionesWebService.enviaCalificacionesPendientes();

    Uri data = getIntent().getData();

    // Si el aplicativo se abre desde un enlace de viaje compartido, se redirecciona a la activity de detalles viaje
    if (data != null && !"".equals(data.getPath())) {
      String viajeID = Utilerias.valorStringDesencriptado(data.getLastPathSegment());
      String viajeMonitoreado = Sesion.getCodigoAleatorio(this, "Monitorear");

      // Worked cases: stored "A" and link "B" shows the toast and falls through to the normal
      // login flow; stored "A" and link "A" opens monitoring; nothing stored and link "B" fetches
      // the shared trip; an empty link with nothing stored also falls through.
      if("".compareTo(viajeMonitoreado) != 0 &&  viajeMonitoreado.compareTo(viajeID) != 0){
        Toast.makeText(this, "Ya se esta monitoreando un viaje",  Toast.LENGTH_SHORT).show();

      }else {
        if("".compareTo(viajeMonitoreado) != 0 && viajeMonitoreado.compareTo(viajeID) == 0){
          mostrarDetallesViaje(true);
          return;
        }

        if("".compareTo(viajeMonitoreado) == 0 && "".compareTo(viajeID) != 0){
          // The early return leaves the progress dialog showing and skips the rest of onCreate,
          // including creating the notification channel.
          iniciarProgressDialog();
          InicioTurnoWebService inicioTurnoWebService =
              new InicioTurnoWebService(null, this, this, true, true);
          inicioTurnoWebService.obtenerViajeCompartido(viajeID);
          return;
        }
      }
    }

    usuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(actividad);
    //Obtenemos las preferencias del usuario
    PreferenciasGenerales.obtenPreferenciasGenerales(this);
    Vehiculo vehiculo   = Sesion.vehiculoLogeado(this, "MiViaje");
    String viajeIniciado = Sesion.getViajeIniciado(this, "MiViaje");
    // A trip counts as in progress only when all three are true: the stored vehicle is not empty,
    // the trip code is not empty, and the started flag equals "SE_INICIO_VIAJE".
    if (!Vehiculo.esVehiculoVacio(vehiculo) &&
            "".compareTo(Sesion.getCodigoAleatorio(this,"MiViaje")) != 0 &&
            "SE_INICIO_VIAJE".compareTo(viajeIniciado) == 0) {
      mostrarDetallesViaje(false);
      return;
    }
    // A verified stored user gets the form hidden while the server confirms the session. An
    // unverified one goes to SMS verification. With no stored user, the form stays on screen.
    if (!UsuarioTaxi.esUsuarioTaxiVacio(usuarioTaxi) && usuarioTaxi.isVerificado()) {
      mostrarElementos(false);
      verificaSesionYPreferencias();


    } else if (!UsuarioTaxi.esUsuarioTaxiVacio(usuarioTaxi) && !usuarioTaxi.isVerificado()) {
      Intent verificar = new Intent (LoginUsuarioTaxiActivity.this, VerificarSMS.class);
      startActivity(verificar);
      finish();
    }
    // Crea el canal de notificaciones del servicio
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      PideTaxiService.createChannel(this);
    }
  }

  /**
   * Both branches finish this activity, so Back from the details screen does not return to login.
   * The extra tells the details screen which stored trip slot to read, "MiViaje" or "Monitorear".
   * Only the own-trip case rewrites the started flag.
   */
  private void mostrarDetallesViaje(boolean mostrarMonitoreo){

    if(!mostrarMonitoreo){
      Sesion.setViajeIniciado(this, "SE_INICIO_VIAJE", "MiViaje");
      Intent intent = new Intent(LoginUsuarioTaxiActivity.this, DetallesViajeActivity.class);
      intent.putExtra("from",  "MiViaje");
      startActivity(intent);
      finish();
    } else {
      Intent intent = new Intent(LoginUsuarioTaxiActivity.this, DetallesViajeActivity.class);
      intent.putExtra("from", "Monitorear");
      startActivity(intent);
      finish();
    }

  }

  private void verificaSesionYPreferencias() {
    enviaDatosSesionWebService = new EnviaDatosSesionWebService(usuarioTaxi, this, this, true);
    enviaDatosSesionWebService.revisaSesionWebService();
  }

  @Override
  public List<Integer> listaIDSCajasTexto() {
    return new ArrayList<Integer>() {
      {
        add(R.id.tvEmailLoginTaxi);
        add(R.id.tvPasswordLoginTaxi);
      }
    };
  }

  /**
   * Metodo para enviar los datos del usuario al WS
   */
  private void enviaDatosUsuarioTaxiWebService() {
    enviaDatosSesionWebService = new EnviaDatosSesionWebService(usuarioTaxi,
        this, this, true);
    enviaDatosSesionWebService.loginUsuarioTaxi();
  }

  @Override
  public void exitoEnviaDatosSesionWebService(String respuesta) {
    if ("VERIFICADO".compareTo(respuesta) == 0) {
      usuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(actividad);
      preferenciasViajeWebService = new PreferenciasViajeWebService(usuarioTaxi, this, this, true);
      preferenciasViajeWebService.obtenPreferenciasViajeWebService();
    } else if ("NO_VERIFICADO".compareTo(respuesta) == 0) {
      Intent verificar = new Intent(LoginUsuarioTaxiActivity.this, VerificarSMS.class);
      startActivity(verificar);
      finish();
    } else if ("SESION_CORRECTA".compareTo(respuesta) == 0) {
      preferenciasViajeWebService = new PreferenciasViajeWebService(usuarioTaxi, this, this, true);
      preferenciasViajeWebService.obtenPreferenciasViajeWebService();
    }
  }

  @Override
  public void fracasoEnviaDatosSesionWebService(String respuesta) {
    // The form is shown again first, because it may have been hidden by the startup session check.
    // A null reply only restores the form and shows no dialog.
    mostrarElementos(true);
    if (null != respuesta) {
      if ("REINTENTAR".compareTo(respuesta) == 0) {
        reintentarConectarse();
      } else {
        // Non-retry failures show the server message with a single Aceptar button and no follow-up
        // action.
        new AccionesDialog().confirmar(LoginUsuarioTaxiActivity.this, getString(R.string.app_name),
            respuesta, "Aceptar", null, null,
            null);
      }
    }
  }

  private void reintentarConectarse() {
    new AccionesDialog().confirmar(LoginUsuarioTaxiActivity.this, getString(R.string.error_conexion),
        getString(R.string.error_datos_servidor_reintentar), "Sí", "No", reintentar(),
        noReintentar());
  }

  /**
   * Expects usuarioTaxi to be set. An empty session string means no login has completed yet, so
   * the credentials are sent again; otherwise the existing session is rechecked.
   */
  public Runnable reintentar() {
    return new Runnable() {
      @Override
      public void run() {
        if (0 == "".compareTo(usuarioTaxi.getSesion())) {
          enviaDatosUsuarioTaxiWebService();
        } else {
          verificaSesionYPreferencias();
        }
      }
    };
  }

  /**
   * The No choice of the retry dialog runs nothing, so the user is left on the restored form.
   */
  public Runnable noReintentar() {
    return new Runnable() {
      @Override
      public void run() {

      }
    };
  }

  @Override
  public void exitoPreferenciasWebService(String respuesta) {
    // Preferences loaded, so login is complete; finishing keeps the user from navigating back to
    // the login screen.
    Intent lugar = new Intent(LoginUsuarioTaxiActivity.this, SeleccionaOrigenActivity.class);
    startActivity(lugar);
    finish();
  }

  @Override
  public void fracasoPreferenciasWebService(String respuestaServicio) {
    mostrarElementos(true);
    if ("REINTENTAR".compareTo(respuestaServicio) == 0) {
      reintentarConectarse();
    } else {
      // Unlike the session failure path, every preferences failure offers a retry, with the server
      // message followed by the retry question.
      new AccionesDialog().confirmar(LoginUsuarioTaxiActivity.this, getString(R.string.app_name),
          respuestaServicio + " " + getString(R.string.desea_reintentar), "Sí", "No", reintentar(),
          noReintentar());
    }
  }

  /**
   * Hides the whole form while a stored session is checked in the background and shows it again
   * when a request fails.
   */
  private void mostrarElementos(boolean mostrar) {
    if (!mostrar) {
      registrate.setVisibility(View.GONE);
      recupera.setVisibility(View.GONE);
      mEmailView.setVisibility(View.GONE);
      mPasswordView.setVisibility(View.GONE);
      mEmailSignInButton.setVisibility(View.GONE);
    } else {
      registrate.setVisibility(View.VISIBLE);
      recupera.setVisibility(View.VISIBLE);
      mEmailView.setVisibility(View.VISIBLE);
      mPasswordView.setVisibility(View.VISIBLE);
      mEmailSignInButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    //Do Nothing
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Verificando si el telefono es compatible y cuenta con Google Play Services
    GoogleApiAvailability api = GoogleApiAvailability.getInstance();
    // Checked on every resume, so the dialog reappears each time the user returns while Play
    // Services is missing or outdated.
    int codeApi = api.isGooglePlayServicesAvailable(this.getApplicationContext());
    if (codeApi != ConnectionResult.SUCCESS) {
      api.getErrorDialog(this, codeApi, RC_HANDLE_GMS).show();
    }
  }
}
