/*
 * Keeps the single passenger session in the private preferences file "SESION_USUARIO_TAXI" under
 * fixed key names, each value passed through a Utilerias encoding call. It ties the session to a
 * Firebase Cloud Messaging topic built from "TaxiGtoUsuario" plus the user's token. Saving
 * subscribes to that topic, clearing reads the stored token first and unsubscribes, and loading
 * re-subscribes each time it runs. verificarUsuarioSesion changes only the verified flag.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

public class SesionUsuarioTaxi {

    public static final String PREFERENCIAS_SESION = "SESION_USUARIO_TAXI";

    /**
     * Writes all twelve fields in one batch; usuarioTaxi must be non-null because its getters are
     * called directly. The topic subscription is requested before apply and uses the plain token
     * from the object, not the encoded stored value.
     */
    public static void guardaSesion(Context context, UsuarioTaxi usuarioTaxi) {

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("CORREO", Utilerias.encriptaString(usuarioTaxi.getCorreo()));
        editor.putString("NOMBRE", Utilerias.encriptaString(usuarioTaxi.getNombre()));
        editor.putString("APELLIDO_PATERNO", Utilerias.encriptaString(usuarioTaxi.getApellidoPaterno()));
        editor.putString("APELLIDO_MATERNO", Utilerias.encriptaString(usuarioTaxi.getApellidoMaterno()));
        editor.putString("CODIGO_PAIS", Utilerias.encriptaString(usuarioTaxi.getCodigoPais()));
        editor.putString("TELEFONO", Utilerias.encriptaString(usuarioTaxi.getTelefono()));
        editor.putString("URL_IMAGEN", Utilerias.encriptaString(usuarioTaxi.getUrlImagen()));
        editor.putString("TOKEN", Utilerias.encriptaString(usuarioTaxi.getToken()));
        editor.putString("SESION", Utilerias.encriptaString(usuarioTaxi.getSesion()));
        editor.putString("VERIFICADO", Utilerias.encriptaBoolean(usuarioTaxi.isVerificado()));
        editor.putString("SUMA_CALIFICAIONES", Utilerias.encriptaDouble(usuarioTaxi.getSumaCalificaciones()));
        editor.putString("VIAJES_CALIFICADOS", Utilerias.encriptaInteger(usuarioTaxi.getViajesCalificados()));

        FirebaseMessaging.getInstance().subscribeToTopic("TaxiGtoUsuario" + usuarioTaxi.getToken());

        editor.apply();
    }

    public static void borraSesion(Context context) {

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // The token is decoded before the keys are blanked so the topic name matches the one
        // guardaSesion subscribed to; once the batch below is applied the token key is empty.
        String token = Utilerias.valorStringDesencriptado(preferences.getString("TOKEN", ""));
        FirebaseMessaging.getInstance().unsubscribeFromTopic("TaxiGtoUsuario" + token);

        editor.putString("CORREO", "");
        editor.putString("NOMBRE", "");
        editor.putString("APELLIDO_PATERNO", "");
        editor.putString("APELLIDO_MATERNO", "");
        editor.putString("CODIGO_PAIS", "");
        editor.putString("TELEFONO", "");
        editor.putString("URL_IMAGEN", "");
        editor.putString("TOKEN", "");
        editor.putString("SESION", "");
        // VERIFICADO is reset to an encoded false instead of an empty string, so after logout the
        // flag still decodes as a real boolean.
        editor.putString("VERIFICADO", Utilerias.encriptaBoolean(false));
        editor.putString("SUMA_CALIFICAIONES", "");
        editor.putString("VIAJES_CALIFICADOS", "");


        editor.apply();
    }

    /**
     * Builds the user from the stored keys, and also passes the country code through
     * corrigeNumeroPais after decoding it. Any exception, including one from a null context, is
     * swallowed. The object is then returned with whatever setters ran before the failure, so
     * callers always get a non-null UsuarioTaxi.
     */
    public static UsuarioTaxi obtenerUsuarioTaxiLogeado(Context context) {
        UsuarioTaxi usuarioTaxi = new UsuarioTaxi();
        SharedPreferences preferences = null;
        try {
            preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
            usuarioTaxi.setCorreo(Utilerias.valorStringDesencriptado(preferences.getString("CORREO", "")));
            usuarioTaxi.setNombre(Utilerias.valorStringDesencriptado(preferences.getString("NOMBRE", "")));
            usuarioTaxi.setApellidoPaterno(Utilerias.valorStringDesencriptado(preferences.getString("APELLIDO_PATERNO", "")));
            usuarioTaxi.setApellidoMaterno(Utilerias.valorStringDesencriptado(preferences.getString("APELLIDO_MATERNO", "")));
            usuarioTaxi.setCodigoPais(Utilerias.corrigeNumeroPais(Utilerias.valorStringDesencriptado(preferences.getString("CODIGO_PAIS", ""))));
            usuarioTaxi.setTelefono(Utilerias.valorStringDesencriptado(preferences.getString("TELEFONO", "")));
            usuarioTaxi.setUrlImagen(Utilerias.valorStringDesencriptado(preferences.getString("URL_IMAGEN", "")));
            usuarioTaxi.setToken(Utilerias.valorStringDesencriptado(preferences.getString("TOKEN", "")));
            usuarioTaxi.setSesion(Utilerias.valorStringDesencriptado(preferences.getString("SESION", "")));
            usuarioTaxi.setVerificado(Utilerias.valorBooleanDesencriptado(preferences.getString("VERIFICADO", "")));
            usuarioTaxi.setSumaCalificaciones(Utilerias.valorDoubleDesencriptado(preferences.getString("SUMA_CALIFICAIONES", "")));
            usuarioTaxi.setViajesCalificados(Utilerias.valorIntDesencriptado(preferences.getString("VIAJES_CALIFICADOS", "")));

            // Runs on every successful load, so each call requests the subscription again for the
            // stored token.
            FirebaseMessaging.getInstance().subscribeToTopic("TaxiGtoUsuario" + usuarioTaxi.getToken());

        } catch (Exception error) {
        }
        return usuarioTaxi;
    }

    /**
     * Sets only VERIFICADO to an encoded true and leaves every other key untouched, unlike
     * guardaSesion, which rewrites all of them.
     */
    public static void verificarUsuarioSesion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS_SESION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("VERIFICADO", Utilerias.encriptaBoolean(true));
        editor.apply();
    }

}
