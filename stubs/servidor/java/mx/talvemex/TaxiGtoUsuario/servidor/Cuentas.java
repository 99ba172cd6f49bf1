package mx.talvemex.TaxiGtoUsuario.servidor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sustituto del servidor de taxis (backend de la aplicación): las cuentas de los usuarios, sus
 * sesiones, los códigos que se "envían" por SMS o por correo y las fotos que suben.
 */
class Cuentas {

    private static final String LETRAS_CODIGO = "abcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<String, JSONObject> cuentas = new LinkedHashMap<>();
    private final Map<String, String> codigosEnviados = new HashMap<>();
    private final Map<String, byte[]> imagenes = new HashMap<>();
    private final SecureRandom azar = new SecureRandom();
    private int numeroFotos;

    JSONObject busca(String correo) {
        return cuentas.get(correo);
    }

    boolean sesionValida(String correo, String sesion, String token) {
        JSONObject cuenta = cuentas.get(correo);
        return cuenta != null && !"".equals(sesion) && sesion.equals(cuenta.optString("sesion"))
                && (token == null || token.equals(cuenta.optString("token")));
    }

    String ultimoCodigo(String destino) {
        return codigosEnviados.get(destino);
    }

    JSONObject copia(String correo) throws JSONException {
        JSONObject cuenta = cuentas.get(correo);
        return cuenta == null ? null : new JSONObject(cuenta.toString());
    }

    byte[] imagen(String ruta) {
        return imagenes.get(ruta);
    }

    JSONObject registro(Peticion p) throws JSONException {
        String correo = p.cifrado("correo");
        if (cuentas.containsKey(correo)) {
            return respuesta(true, "El correo " + correo + " ya está registrado");
        }
        numeroFotos++;
        JSONObject cuenta = new JSONObject()
                .put("correo", correo)
                .put("contrasena", p.cifrado("contrasena"))
                .put("nombre", p.texto("nombre"))
                .put("apellidoPaterno", p.texto("apellidoPaterno"))
                .put("apellidoMaterno", p.texto("apellidoMaterno"))
                .put("codigoPais", p.cifrado("codigoPais"))
                .put("telefono", p.cifrado("telefono"))
                .put("urlImagen", "images/usuarios/" + numeroFotos + ".png")
                .put("token", clave())
                .put("sesion", clave())
                .put("verificado", false)
                .put("calificaciones", new JSONArray());
        guardaFoto(cuenta, p.texto("imagen"));
        cuenta.put("codigo", envia(cuenta.getString("telefono")));
        cuentas.put(correo, cuenta);
        JSONObject datos = new JSONObject()
                .put("sesion", cuenta.getString("sesion"))
                .put("token", cuenta.getString("token"))
                .put("urlImagen", cuenta.getString("urlImagen"));
        return respuesta(false, "Registro exitoso").put("data", datos);
    }

    /** Una cuenta que ya estaba registrada y verificada antes de empezar */
    void registrada(String correo, String contrasena, String telefono) throws JSONException {
        cuentas.put(correo, new JSONObject().put("correo", correo).put("contrasena", contrasena)
                .put("nombre", "Ana").put("apellidoPaterno", "López").put("apellidoMaterno", "Ruiz")
                .put("codigoPais", "+52").put("telefono", telefono).put("urlImagen", "images/usuarios/" + telefono + ".png")
                .put("token", clave()).put("sesion", clave()).put("verificado", true)
                .put("calificaciones", new JSONArray()));
    }

    JSONObject verificaCodigo(Peticion p) throws JSONException {
        JSONObject cuenta = cuentas.get(p.cifrado("correo"));
        if (cuenta == null) {
            return respuesta(true, "El correo no está registrado");
        }
        if (!p.cifrado("codigo").equals(cuenta.optString("codigo"))) {
            return respuesta(true, "El código de verificación es incorrecto");
        }
        cuenta.put("verificado", true).remove("codigo");
        return respuesta(false, "Tu cuenta ha sido verificada");
    }

    JSONObject solicitaCodigo(Peticion p) throws JSONException {
        JSONObject cuenta = cuentas.get(p.cifrado("correo"));
        if (cuenta == null) {
            return respuesta(true, "El correo no está registrado");
        }
        String telefono = p.cifrado("telefono");
        cuenta.put("codigo", envia(telefono));
        return respuesta(false, "Se envió un nuevo código por SMS al " + p.cifrado("codigoPais") + " " + telefono);
    }

    JSONObject login(Peticion p) throws JSONException {
        JSONObject cuenta = cuentas.get(p.cifrado("correo"));
        if (cuenta == null) {
            return respuesta(true, "El correo no está registrado");
        }
        if (!p.cifrado("contrasena").equals(cuenta.getString("contrasena"))) {
            return respuesta(true, "La contraseña es incorrecta");
        }
        cuenta.put("sesion", clave());
        JSONObject datos = datosUsuario(cuenta)
                .put("habilitado", "1")
                .put("verificado", cuenta.getBoolean("verificado") ? "1" : "0")
                .put("sesion", cuenta.getString("sesion"));
        return respuesta(false, "Bienvenido").put("data", datos);
    }

    JSONObject revisaSesion(Peticion p) throws JSONException {
        String correo = p.cifrado("correo");
        String sesion = p.cifrado("sesion");
        if (!sesionValida(correo, sesion, null)) {
            return respuesta(true, "La sesión ya no es válida, inicia sesión de nuevo");
        }
        return respuesta(false, "Sesión válida")
                .put("correo", correo)
                .put("sesion", sesion)
                .put("data", datosUsuario(cuentas.get(correo)));
    }

    JSONObject finalizaSesion(Peticion p) throws JSONException {
        String correo = p.cifrado("correo");
        if (!sesionValida(correo, p.cifrado("sesion"), null)) {
            return respuesta(true, "La sesión ya no es válida");
        }
        cuentas.get(correo).put("sesion", "");
        return respuesta(false, "Sesión finalizada");
    }

    /** Sin enviarPor: el código para recuperar la cuenta. Con enviarPor: el código para cambiar el correo o el teléfono */
    JSONObject recuperaCuenta(Peticion p) throws JSONException {
        JSONObject cuenta = cuentas.get(p.cifrado("correo"));
        if (cuenta == null) {
            return respuesta(true, "El correo no está registrado");
        }
        if (!p.tiene("enviarPor")) {
            cuenta.put("codigoRecuperacion", envia(cuenta.getString("correo")));
            return respuesta(false, "Se envió un código a tu correo");
        }
        String enviarPor = p.cifrado("enviarPor");
        String correoNuevo = p.cifrado("correoNuevo");
        String telefonoNuevo = p.cifrado("telefonoNuevo");
        if ("EMAIL".equals(enviarPor) && cuentas.containsKey(correoNuevo)) {
            return respuesta(true, "El correo " + correoNuevo + " ya está registrado");
        }
        JSONObject cambio = new JSONObject()
                .put("enviarPor", enviarPor)
                .put("correoNuevo", correoNuevo)
                .put("telefonoNuevo", telefonoNuevo)
                .put("codigo", envia("SMS".equals(enviarPor) ? telefonoNuevo : correoNuevo));
        cuenta.put("cambio", cambio);
        return respuesta(false, "Se envió el código");
    }

    JSONObject validaCodigo(Peticion p) throws JSONException {
        JSONObject cuenta = cuentas.get(p.cifrado("correo"));
        if (cuenta == null) {
            return respuesta(true, "El correo no está registrado");
        }
        if (!p.cifrado("codigo").equals(cuenta.optString("codigoRecuperacion"))) {
            return respuesta(true, "El código es incorrecto");
        }
        cuenta.remove("codigoRecuperacion");
        return respuesta(false, "Código correcto");
    }

    JSONObject actualizaPassword(Peticion p) throws JSONException {
        JSONObject cuenta = cuentas.get(p.cifrado("correo"));
        if (cuenta == null) {
            return respuesta(true, "El correo no está registrado");
        }
        cuenta.put("contrasena", p.cifrado("password"));
        return respuesta(false, "Contraseña actualizada");
    }

    JSONObject editar(Peticion p) throws JSONException {
        JSONObject cuenta = cuentas.get(p.cifrado("correo"));
        if (cuenta == null) {
            return respuesta(true, "El correo no está registrado");
        }
        cuenta.put("nombre", p.texto("nombre"))
                .put("apellidoPaterno", p.texto("apellidoPaterno"))
                .put("apellidoMaterno", p.texto("apellidoMaterno"));
        guardaFoto(cuenta, p.texto("imagen"));
        return respuesta(false, "Tu cuenta ha sido modificada");
    }

    JSONObject editarCorreoTelefono(Peticion p) throws JSONException {
        String correo = p.cifrado("correo");
        JSONObject cuenta = cuentas.get(correo);
        if (cuenta == null) {
            return respuesta(true, "El correo no está registrado");
        }
        JSONObject cambio = cuenta.optJSONObject("cambio");
        if (cambio == null || !cambio.getString("codigo").equals(p.cifrado("codigo"))
                || !cambio.getString("enviarPor").equals(p.cifrado("enviarPor"))) {
            return respuesta(true, "El código es incorrecto");
        }
        cuenta.remove("cambio");
        if ("SMS".equals(cambio.getString("enviarPor"))) {
            cuenta.put("telefono", cambio.getString("telefonoNuevo"));
        } else {
            cuentas.remove(correo);
            cuenta.put("correo", cambio.getString("correoNuevo"));
            cuentas.put(cuenta.getString("correo"), cuenta);
        }
        return respuesta(false, "Tu cuenta ha sido modificada");
    }

    JSONObject borrar(Peticion p) throws JSONException {
        String correo = p.cifrado("correo");
        if (!sesionValida(correo, p.cifrado("sesion"), null)) {
            return respuesta(true, "La sesión ya no es válida");
        }
        imagenes.remove(cuentas.remove(correo).getString("urlImagen"));
        return respuesta(false, "Tu cuenta ha sido eliminada");
    }

    static JSONObject respuesta(boolean error, String mensaje) throws JSONException {
        return new JSONObject().put("error", error).put("mensaje", mensaje);
    }

    private JSONObject datosUsuario(JSONObject cuenta) throws JSONException {
        return new JSONObject()
                .put("email", cuenta.getString("correo"))
                .put("nombre", cuenta.getString("nombre"))
                .put("apellidoPaterno", cuenta.getString("apellidoPaterno"))
                .put("apellidoMaterno", cuenta.getString("apellidoMaterno"))
                .put("codigoPais", cuenta.getString("codigoPais"))
                .put("telefono", cuenta.getString("telefono"))
                .put("urlImagen", cuenta.getString("urlImagen"))
                .put("token", cuenta.getString("token"))
                .put("sumaCalificaciones", 0.0)
                .put("viajesCalificados", 0);
    }

    /** La foto llega como PNG en base64 (vacía si no se cambió) */
    private void guardaFoto(JSONObject cuenta, String base64) throws JSONException {
        if (!"".equals(base64)) {
            imagenes.put(cuenta.getString("urlImagen"), Base64.getMimeDecoder().decode(base64));
        }
    }

    /** "Envía" un código de cinco letras o dígitos al teléfono o correo y lo regresa */
    private String envia(String destino) {
        StringBuilder codigo = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            codigo.append(LETRAS_CODIGO.charAt(azar.nextInt(LETRAS_CODIGO.length())));
        }
        codigosEnviados.put(destino, codigo.toString());
        System.out.println("ServidorTaxi: código para " + destino + ": " + codigo);
        return codigo.toString();
    }

    private String clave() {
        return Long.toHexString(azar.nextLong() & Long.MAX_VALUE);
    }
}
