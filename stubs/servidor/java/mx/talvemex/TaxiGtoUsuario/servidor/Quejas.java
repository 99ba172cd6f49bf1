package mx.talvemex.TaxiGtoUsuario.servidor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sustituto del servidor de taxis (backend de la aplicación): las quejas (reportes) con sus
 * archivos de evidencia, y su consulta por folio y contraseña.
 */
class Quejas {

    private static final String[] CAMPOS = {"nombre", "apellidoPaterno", "apellidoMaterno", "telefono", "celular", "email",
            "placa", "numeroEconomico", "tio", "tipoQueja", "fecha", "hora", "lugar", "descripcion"};

    private final Map<String, JSONObject> quejas = new LinkedHashMap<>();
    private final SecureRandom azar = new SecureRandom();

    JSONObject copia(String folio) throws JSONException {
        JSONObject queja = quejas.get(folio);
        return queja == null ? null : new JSONObject(queja.toString());
    }

    JSONObject agregar(Peticion p) throws JSONException {
        JSONObject queja = new JSONObject();
        for (String campo : CAMPOS) {
            queja.put(campo, p.texto(campo));
        }
        JSONArray archivos = new JSONArray();
        for (String campo : p.archivos.keySet()) {
            archivos.put(new JSONObject()
                    .put("campo", campo)
                    .put("nombre", p.nombresArchivo.get(campo))
                    .put("contenido", Base64.getEncoder().encodeToString(p.archivos.get(campo))));
        }
        Date ahora = new Date();
        String folio = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(ahora);
        while (quejas.containsKey(folio)) {
            folio = String.valueOf(Long.parseLong(folio) + 1);
        }
        String promovente = (queja.getString("nombre") + " " + queja.getString("apellidoPaterno") + " " + queja.getString("apellidoMaterno")).trim();
        queja.put("archivos", archivos)
                .put("folio", folio)
                .put("contrasena", Long.toString(100000 + azar.nextInt(900000)))
                .put("fechaRegistro", new SimpleDateFormat("yyyyMMdd", Locale.US).format(ahora))
                .put("promovente", promovente)
                .put("estatus", "01. Procesando queja");
        quejas.put(folio, queja);
        return new JSONObject()
                .put("error", "")
                .put("grabadoOK", "true")
                .put("folio", folio)
                .put("contrasena", queja.getString("contrasena"))
                .put("fecha", queja.getString("fechaRegistro"))
                .put("nombre_p", promovente)
                .put("texto", "Su reporte \"" + queja.getString("tipoQueja") + "\" quedó registrado con el folio " + folio
                        + " y la contraseña " + queja.getString("contrasena") + ", con " + archivos.length()
                        + " archivo(s) de evidencia. Consérvelos para consultar su estado.");
    }

    JSONObject consultar(Peticion p) throws JSONException {
        JSONObject queja = quejas.get(p.texto("folio"));
        if (queja == null || !queja.getString("contrasena").equals(p.texto("contrasena"))) {
            return new JSONObject()
                    .put("errorConsulta", "El folio o la contraseña no son correctos")
                    .put("folio", "").put("estatus", "").put("fecha", "").put("nombre_p", "").put("texto", "");
        }
        return new JSONObject()
                .put("errorConsulta", "false")
                .put("folio", queja.getString("folio"))
                .put("estatus", queja.getString("estatus"))
                .put("fecha", queja.getString("fechaRegistro"))
                .put("nombre_p", queja.getString("promovente"))
                .put("texto", queja.getString("tipoQueja"));
    }
}
