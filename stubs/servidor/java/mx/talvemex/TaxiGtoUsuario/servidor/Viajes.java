package mx.talvemex.TaxiGtoUsuario.servidor;

import static mx.talvemex.TaxiGtoUsuario.servidor.Cuentas.respuesta;
import static mx.talvemex.TaxiGtoUsuario.servidor.ServidorTaxi.ahora;
import static mx.talvemex.TaxiGtoUsuario.servidor.ServidorTaxi.cifra;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

/**
 * Sustituto del servidor de taxis (backend de la aplicación): la ciudad (preferencias, tarifas,
 * tipos de taxi, zona de servicio y flotilla), las rutas, las solicitudes de taxi, los viajes con
 * su chat y sus alertas, el historial y las calificaciones. Cada consulta de la aplicación sobre un
 * viaje es un paso de SEGUNDOS_POR_CONSULTA segundos en el que el taxi avanza PASO_METROS metros
 * en línea recta.
 */
class Viajes {

    private static final double PASO_METROS = 500;
    private static final int SEGUNDOS_POR_CONSULTA = 60;
    private static final double METROS_POR_SEGUNDO = PASO_METROS / SEGUNDOS_POR_CONSULTA;

    // Estados de una solicitud o viaje
    private static final String INVITACION = "INVITACION";   // enviada a los taxis libres, nadie ha aceptado
    private static final String EN_CAMINO = "EN_CAMINO";     // un taxi aceptó y va por el usuario
    private static final String EN_VIAJE = "EN_VIAJE";       // taxímetro en marcha
    private static final String TERMINADO = "TERMINADO";
    private static final String CANCELADO = "CANCELADO";

    private final JSONObject ciudad;
    private final JSONObject zona;
    private final JSONArray taxis;
    private final Cuentas cuentas;
    private final Map<String, JSONObject> viajes = new LinkedHashMap<>();
    private int numeroViajes;

    Viajes(JSONObject ciudad, Cuentas cuentas) throws JSONException {
        this.ciudad = ciudad;
        this.zona = ciudad.getJSONObject("zona");
        this.taxis = ciudad.getJSONArray("taxis");
        this.cuentas = cuentas;
    }

    JSONObject copia(String codigo) throws JSONException {
        JSONObject viaje = viajes.get(codigo);
        return viaje == null ? null : new JSONObject(viaje.toString());
    }

    // Preferencias, taxis cercanos y rutas

    JSONObject preferencias(Peticion p) throws JSONException {
        JSONObject r = new JSONObject().put("fecha", cifra(ahora()));
        if (!cuentas.sesionValida(p.cifrado("correo"), p.cifrado("sesion"), null)) {
            return r.put("error", true).put("mensaje", cifra("La sesión ya no es válida, inicia sesión de nuevo"));
        }
        JSONArray geocercas = new JSONArray();
        JSONArray tipos = ciudad.getJSONArray("tiposTaxi");
        for (int i = 0; i < tipos.length(); i++) {
            geocercas.put(new JSONObject()
                    .put("tipoTaxi", cifra(tipos.getJSONObject(i).getString("tipoTaxi")))
                    .put("nombre", cifra(zona.getString("nombre")))
                    .put("fecha", cifra(zona.getString("fecha")))
                    .put("tipo", cifra("POLIGONO"))
                    .put("coordenadas", cifra(zona.getJSONArray("coordenadas").toString()))
                    .put("geocercaOrigen", cifra(1))
                    .put("usuarioPuedePedirTaxi", cifra(1))
                    .put("prioridad", cifra(1)));
        }
        JSONArray tarifas = new JSONArray();
        for (int i = 0; i < ciudad.getJSONArray("tarifas").length(); i++) {
            tarifas.put(cifrado(ciudad.getJSONArray("tarifas").getJSONObject(i)));
        }
        JSONArray tiposTaxi = new JSONArray();
        for (int i = 0; i < tipos.length(); i++) {
            tiposTaxi.put(cifrado(tipos.getJSONObject(i)));
        }
        return r.put("error", false)
                .put("mensaje", cifra(""))
                .put("preferencias", cifrado(ciudad.getJSONObject("preferencias")))
                .put("tarifas", tarifas)
                .put("tiposTaxi", tiposTaxi)
                .put("geocercas", geocercas);
    }

    JSONObject taxisDisponibles(Peticion p) throws JSONException {
        if (!cuentas.sesionValida(p.cifrado("correo"), p.cifrado("sesion"), p.cifrado("token"))) {
            return respuesta(true, "La sesión ya no es válida").put("salir", true).put("numeroTaxis", 0).put("taxis", JSONObject.NULL);
        }
        double latitud = p.numeroCifrado("latitudOrigen");
        double longitud = p.numeroCifrado("longitudOrigen");
        JSONArray lista = new JSONArray();
        for (JSONObject taxi : libresCerca(null, latitud, longitud)) {
            lista.put(new JSONObject()
                    .put("concesion", taxi.getString("concesion"))
                    .put("tio", taxi.getJSONObject("operador").getString("tio"))
                    .put("latitudActual", taxi.getDouble("latitud"))
                    .put("longitudActual", taxi.getDouble("longitud"))
                    .put("bearing", taxi.optDouble("bearing", 0))
                    .put("velocidad", 0)
                    .put("tipoTaxi", taxi.getString("tipoTaxi"))
                    .put("distancia", distancia(latitud, longitud, taxi.getDouble("latitud"), taxi.getDouble("longitud"))));
        }
        return respuesta(false, lista.length() + " taxis libres cerca").put("salir", false).put("numeroTaxis", lista.length()).put("taxis", lista);
    }

    /** Ruta con el formato de Google Directions: una línea recta con un punto cada 100 m */
    JSONObject direcciones(Peticion p) throws JSONException {
        // Unlike the Google Directions API, whose routes follow the streets and can hold many
        // steps, this builds one leg with one step along the straight line between the two points.
        // Its duration comes only from the fixed speed of PASO_METROS per SEGUNDOS_POR_CONSULTA
        // (500 m per 60 s, about 8.3 m/s), with no roads or traffic. For example, 1000 m gives 120
        // s and 10 segments of 100 m, so 11 points.
        double latitudOrigen = p.numero("latitudOrigen");
        double longitudOrigen = p.numero("longitudOrigen");
        double latitudDestino = p.numero("latitudDestino");
        double longitudDestino = p.numero("longitudDestino");
        double metros = distancia(latitudOrigen, longitudOrigen, latitudDestino, longitudDestino);
        long segundos = Math.round(metros / METROS_POR_SEGUNDO);
        int tramos = Math.max(1, (int) Math.ceil(metros / 100));
        StringBuilder puntos = new StringBuilder();
        long latitudAnterior = 0;
        long longitudAnterior = 0;
        for (int i = 0; i <= tramos; i++) {
            long latitud = Math.round((latitudOrigen + (latitudDestino - latitudOrigen) * i / tramos) * 1e5);
            long longitud = Math.round((longitudOrigen + (longitudDestino - longitudOrigen) * i / tramos) * 1e5);
            codificaPolilinea(latitud - latitudAnterior, puntos);
            codificaPolilinea(longitud - longitudAnterior, puntos);
            latitudAnterior = latitud;
            longitudAnterior = longitud;
        }
        // The reply carries only routes, legs, distance.value, duration.value and steps with
        // polyline.points. Google's response also has a top-level "status", a "text" next to each
        // "value" and an overview_polyline for each route, and this stub sends none of them.
        JSONObject paso = new JSONObject().put("polyline", new JSONObject().put("points", puntos.toString()));
        JSONObject tramo = new JSONObject()
                .put("distance", new JSONObject().put("value", Math.round(metros)))
                .put("duration", new JSONObject().put("value", segundos))
                .put("steps", new JSONArray().put(paso));
        JSONObject ruta = new JSONObject().put("legs", new JSONArray().put(tramo));
        return new JSONObject().put("routes", new JSONArray().put(ruta));
    }

    // Solicitud de taxi y taxi en camino

    /**
     * La primera vez se invita a los taxis libres del tipo; cuando la aplicación repite la solicitud
     * (lo hace mientras espera) el más cercano acepta. Con "cancelar" se retira la invitación.
     */
    JSONObject solicitarTaxi(Peticion p) throws JSONException {
        String correo = p.cifrado("correo");
        if (!cuentas.sesionValida(correo, p.cifrado("sesion"), p.cifrado("token"))) {
            return respuesta(true, "La sesión ya no es válida").put("salir", true);
        }
        String codigo = p.cifrado("codigoAleatorio");
        JSONObject viaje = viajes.get(codigo);
        String estado = viaje == null ? "" : viaje.getString("estado");
        if (EN_CAMINO.equals(estado) || EN_VIAJE.equals(estado)) {
            return taxiAsignado(viaje);
        }
        if (p.tiene("cancelar")) {
            if (INVITACION.equals(estado)) {
                viaje.put("estado", CANCELADO).put("canceladoPor", "USUARIO");
            }
            return respuesta(true, "Se canceló la solicitud del taxi").put("salir", false);
        }
        if (INVITACION.equals(estado)) {
            JSONObject origen = viaje.getJSONObject("origen");
            List<JSONObject> libres = libresCerca(viaje.getString("tipoTaxi"), origen.getDouble("latitud"), origen.getDouble("longitud"));
            if (libres.isEmpty()) {
                viaje.put("estado", CANCELADO).put("canceladoPor", "SIN_TAXIS");
                return sinTaxis(viaje.getString("tipoTaxi"));
            }
            viaje.put("estado", EN_CAMINO).put("concesion", libres.get(0).getString("concesion"));
            return taxiAsignado(viaje);
        }
        String tipoTaxi = p.texto("tipoTaxi");
        double latitud = p.numeroCifrado("latitudOrigen");
        double longitud = p.numeroCifrado("longitudOrigen");
        List<JSONObject> libres = libresCerca(tipoTaxi, latitud, longitud);
        if (libres.isEmpty()) {
            return sinTaxis(tipoTaxi);
        }
        viaje = nuevoViaje(codigo, correo, tipoTaxi,
                lugar(p.texto("origen"), latitud, longitud, p.cifrado("paisOrigen"), p.cifrado("estadoOrigen"), p.cifrado("municipioOrigen"), p.cifrado("coloniaOrigen")))
                .put("estado", INVITACION)
                .put("destino", lugar(p.texto("destino"), p.numeroCifrado("latitudDestino"), p.numeroCifrado("longitudDestino"),
                        p.cifrado("paisDestino"), p.cifrado("estadoDestino"), p.cifrado("municipioDestino"), p.cifrado("coloniaDestino")))
                .put("tarifaMaxima", p.numeroCifrado("tarifaMaxima"))
                .put("usuarioDiferente", p.cifrado("usuarioDiferente"));
        return respuesta(false, "Se envió la invitación a " + libres.size() + " taxis")
                .put("taxisDisponibles", true).put("numeroTaxis", libres.size()).put("taxi", new JSONObject());
    }

    JSONObject cancelarTaxiEnCamino(Peticion p) throws JSONException {
        if (!cuentas.sesionValida(p.cifrado("correo"), p.cifrado("sesion"), p.cifrado("token"))) {
            return respuesta(true, "La sesión ya no es válida").put("salir", true);
        }
        JSONObject viaje = viajeDe(p);
        if (viaje == null) {
            return respuesta(true, "No se encontró el viaje").put("salir", false);
        }
        String estado = viaje.getString("estado");
        if (EN_VIAJE.equals(estado) || TERMINADO.equals(estado)) {
            return respuesta(true, "El viaje ya inició, no se puede cancelar").put("salir", false);
        }
        if (!CANCELADO.equals(estado)) {
            viaje.put("estado", CANCELADO).put("canceladoPor", "USUARIO").put("motivoCancelacion", p.cifrado("motivoCancelacion"));
        }
        return respuesta(false, "Se canceló el viaje").put("salir", false);
    }

    /** Cada consulta acerca el taxi al punto de origen; ya en él, arranca el taxímetro (posicion null) */
    JSONObject posicionTaxiPedido(Peticion p) throws JSONException {
        String correo = p.cifrado("correo");
        if (!cuentas.sesionValida(correo, p.cifrado("sesion"), p.cifrado("token"))) {
            return respuesta(true, "La sesión ya no es válida").put("salir", true).put("cancelado", false);
        }
        String concesion = p.cifrado("concesion");
        JSONObject viaje = null;
        for (JSONObject v : viajes.values()) {
            if (correo.equals(v.getString("correo")) && concesion.equals(v.optString("concesion"))) {
                viaje = v;
            }
        }
        if (viaje == null) {
            return respuesta(true, "No se encontró el viaje").put("salir", false).put("cancelado", false);
        }
        String estado = viaje.getString("estado");
        if (CANCELADO.equals(estado)) {
            String mensaje = "CONDUCTOR".equals(viaje.optString("canceladoPor")) ? "El conductor canceló el viaje" : "El viaje fue cancelado";
            return respuesta(true, mensaje).put("salir", false).put("cancelado", true);
        }
        if (EN_CAMINO.equals(estado) && avanzaAlOrigen(viaje)) {
            JSONObject taxi = taxi(concesion);
            JSONObject posicion = trayecto(viaje, new JSONObject()
                    .put("latitud", taxi.getDouble("latitud"))
                    .put("longitud", taxi.getDouble("longitud"))
                    .put("bearing", taxi.optDouble("bearing", 0))
                    .put("velocidad", taxi.optDouble("velocidad", 0)));
            return respuesta(false, "El taxi va en camino").put("posicion", posicion).put("mensajesChat", viaje.getJSONArray("chatPendiente"));
        }
        return respuesta(false, "El taxímetro inició").put("posicion", JSONObject.NULL);
    }

    // Viaje en curso

    /** Cada consulta es un paso del viaje; en el destino, el viaje termina (error true, mensaje "", viaje [resumen]) */
    JSONObject posicionTaxiEnViaje(Peticion p) throws JSONException {
        JSONObject viaje = viajeDe(p);
        if (viaje == null) {
            return respuesta(true, "No se encontró el viaje");
        }
        String estado = viaje.getString("estado");
        if (EN_CAMINO.equals(estado)) {
            avanzaAlOrigen(viaje);
        } else if (EN_VIAJE.equals(estado) && !avanzaEnViaje(viaje)) {
            termina(viaje);
        }
        estado = viaje.getString("estado");
        if (TERMINADO.equals(estado)) {
            return respuesta(true, "").put("viaje", new JSONArray().put(resumen(viaje)));
        }
        if (!EN_CAMINO.equals(estado) && !EN_VIAJE.equals(estado)) {
            return respuesta(true, "El viaje fue cancelado");
        }
        JSONObject taxi = taxi(viaje.getString("concesion"));
        JSONObject datos = trayecto(viaje, new JSONObject()
                .put("distancia", kilometros(viaje))
                .put("tiempo", tiempo(viaje))
                .put("tarifaCalculada", importe(tarifa(viaje)))
                .put("tarifaMaxima", importe(tarifaMaxima(viaje)))
                .put("latitudActual", taxi.getDouble("latitud"))
                .put("longitudActual", taxi.getDouble("longitud"))
                .put("bearing", taxi.optDouble("bearing", 0))
                .put("velocidad", taxi.optDouble("velocidad", 0)))
                .put("fechaInicio", viaje.optString("fechaInicio"))
                .put("idAgrupacion", zona.getInt("idAgrupacion"));
        return respuesta(false, "").put("viaje", datos);
    }

    /** El viaje termina donde va el taxi (el conductor lo terminó) */
    JSONObject finDeViaje(Peticion p) throws JSONException {
        JSONObject viaje = viajeDe(p);
        if (viaje == null) {
            return respuesta(true, "No se encontró el viaje");
        }
        if (EN_VIAJE.equals(viaje.getString("estado"))) {
            termina(viaje);
        }
        if (!TERMINADO.equals(viaje.getString("estado"))) {
            return respuesta(true, "El viaje no está en curso");
        }
        return respuesta(false, "").put("viaje", new JSONArray().put(resumen(viaje)));
    }

    JSONObject alerta(Peticion p) throws JSONException {
        JSONObject viaje = viajeDe(p);
        if (viaje == null) {
            return respuesta(true, "No se encontró el viaje");
        }
        viaje.getJSONArray("alertas").put(new JSONObject().put("correo", p.cifrado("correo")).put("fecha", ahora()));
        return respuesta(false, "La alerta se envió a la central de monitoreo");
    }

    JSONObject enviarMensajeChat(Peticion p) throws JSONException {
        JSONObject viaje = viajes.get(p.cifrado("codigoAleatorio"));
        if (viaje == null) {
            return respuesta(true, "No se encontró el viaje");
        }
        String fecha = fechaNueva(viaje);
        viaje.getJSONArray("chat").put(new JSONObject()
                .put("enviadoPor", p.cifrado("enviadoPor"))
                .put("mensaje", p.cifrado("mensaje"))
                .put("fecha", fecha));
        return respuesta(false, "Mensaje enviado").put("fecha", fecha);
    }

    /** El usuario recibió el mensaje del conductor de esa fecha: ya no se vuelve a entregar */
    JSONObject confirmarMensajeChat(Peticion p) throws JSONException {
        JSONObject viaje = viajes.get(p.cifrado("codigoAleatorio"));
        if (viaje == null) {
            return respuesta(true, "No se encontró el viaje");
        }
        String fecha = p.cifrado("fecha");
        JSONArray pendientes = viaje.getJSONArray("chatPendiente");
        JSONArray quedan = new JSONArray();
        for (int i = 0; i < pendientes.length(); i++) {
            if (!fecha.equals(pendientes.getJSONObject(i).getString("fecha"))) {
                quedan.put(pendientes.getJSONObject(i));
            }
        }
        viaje.put("chatPendiente", quedan);
        return respuesta(false, "Mensaje confirmado");
    }

    JSONObject viajeCompartido(Peticion p) throws JSONException {
        String codigo = p.cifrado("codigoAleatorio");
        JSONObject viaje = viajes.get(codigo);
        if (viaje == null || INVITACION.equals(viaje.getString("estado"))) {
            return respuesta(true, "No se encontró el viaje compartido");
        }
        String estado = viaje.getString("estado");
        if (!EN_CAMINO.equals(estado) && !EN_VIAJE.equals(estado)) {
            // el viaje ya terminó o se canceló: enViaje "0"
            return respuesta(false, "El viaje compartido ya terminó").put("viaje", new JSONObject().put("enViaje", "0"));
        }
        return datosTaxi(respuesta(false, "Viaje en curso"), taxi(viaje.getString("concesion")))
                .put("codigoAleatorio", cifra(codigo))
                .put("viaje", new JSONObject().put("enViaje", EN_VIAJE.equals(estado) ? "2" : "1"));
    }

    /**
     * El código QR de un taxi libre arranca un viaje de ese taxi con el usuario (sin destino conocido);
     * si el taxi ya lleva el taxímetro en marcha, el usuario se une a ese viaje
     */
    JSONObject viajeQR(Peticion p) throws JSONException {
        JSONObject taxi = taxiDeCodigo(p.texto("codigoConcesion"));
        if (taxi == null) {
            return respuesta(true, "El código no corresponde a ningún taxi");
        }
        String lejos = revisaDistancia(p, taxi);
        if (lejos != null) {
            return respuesta(true, lejos);
        }
        String correo = p.cifrado("correo");
        JSONObject viaje = viajeDelTaxi(taxi);
        if (viaje == null) {
            viaje = nuevoViaje("QR-" + taxi.getString("concesion") + "-" + (numeroViajes + 1), correo, taxi.getString("tipoTaxi"),
                    lugar("", taxi.getDouble("latitud"), taxi.getDouble("longitud"), "", "", "", ""))
                    .put("concesion", taxi.getString("concesion"));
            iniciaTaximetro(viaje);
        } else if (EN_VIAJE.equals(viaje.getString("estado")) && "".equals(viaje.getString("correo"))) {
            viaje.put("correo", correo);
        }
        String enViaje = EN_VIAJE.equals(viaje.getString("estado")) ? "2" : "0";
        return datosTaxi(respuesta(false, "Taxi " + taxi.getString("concesion")), taxi)
                .put("codigoAleatorio", cifra(viaje.getString("codigoAleatorio")))
                .put("viaje", new JSONObject().put("enViaje", enViaje));
    }

    /** El taxi y su conductor para una queja: por el código QR (encriptada SI) o por la concesión escrita */
    JSONObject concesionQueja(Peticion p) throws JSONException {
        JSONObject taxi;
        if ("SI".equals(p.cifrado("encriptada"))) {
            taxi = taxiDeCodigo(p.texto("codigoConcesion"));
        } else {
            taxi = taxi(p.cifrado("codigoConcesion").trim());
        }
        if (taxi == null) {
            return respuesta(true, "No se encontró un taxi con esa concesión");
        }
        String lejos = revisaDistancia(p, taxi);
        if (lejos != null) {
            return respuesta(true, lejos);
        }
        JSONObject viaje = viajeDelTaxi(taxi);
        String enViaje = viaje == null ? "0" : EN_VIAJE.equals(viaje.getString("estado")) ? "2" : "1";
        return datosTaxi(respuesta(false, "Taxi " + taxi.getString("concesion")), taxi)
                .put("codigoAleatorio", cifra(viaje == null ? "" : viaje.getString("codigoAleatorio")))
                .put("viaje", new JSONObject().put("enViaje", enViaje));
    }

    // Historial y calificaciones

    JSONObject viajesDelUsuario(Peticion p) throws JSONException {
        String correo = p.cifrado("correo");
        JSONObject cuenta = cuentas.busca(correo);
        if (cuenta == null) {
            return respuesta(true, "El correo no está registrado");
        }
        JSONArray lista = new JSONArray();
        for (JSONObject viaje : viajes.values()) {
            if (!correo.equals(viaje.getString("correo")) || !TERMINADO.equals(viaje.getString("estado"))) {
                continue;
            }
            JSONObject taxi = taxi(viaje.getString("concesion"));
            JSONObject operador = taxi.getJSONObject("operador");
            JSONObject datos = resumen(viaje)
                    .put("concesion", taxi.getString("concesion"))
                    .put("tio", operador.getString("tio"))
                    .put("email", correo)
                    .put("codigoAleatorio", viaje.getString("codigoAleatorio"))
                    .put("nombreAgrupacion", zona.getString("nombreAgrupacion"))
                    .put("estado", zona.getString("estado"))
                    .put("municipio", zona.getString("municipio"))
                    .put("operadorNombre", operador.getString("nombre"))
                    .put("operadorApellidoPaterno", operador.getString("apellidoPaterno"))
                    .put("operadorApellidoMaterno", operador.getString("apellidoMaterno"))
                    .put("operadorUrlImagen", operador.getString("urlImagen"))
                    .put("operadorTelefono", operador.getString("telefono"))
                    .put("operadorEmail", operador.getString("email"))
                    .put("licencia", operador.getString("licencia"))
                    .put("usuarioNombre", cuenta.getString("nombre"))
                    .put("usuarioApellidoPaterno", cuenta.getString("apellidoPaterno"))
                    .put("usuarioApellidoMaterno", cuenta.getString("apellidoMaterno"))
                    .put("usuarioUrlImagen", cuenta.getString("urlImagen"))
                    .put("usuarioTelefono", cuenta.getString("telefono"));
            for (String campo : new String[]{"tipoTaxi", "urlFotoFrente", "urlFotoLateral", "placa", "marca", "linea", "serie", "anio", "color"}) {
                datos.put(campo, taxi.get(campo).toString());
            }
            JSONObject origen = viaje.getJSONObject("origen");
            JSONObject destino = destino(viaje);
            for (String parte : new String[]{"pais", "estado", "municipio", "colonia"}) {
                datos.put(parte + "Origen", origen.getString(parte));
                datos.put(parte + "Destino", destino.getString(parte));
            }
            lista.put(datos);
        }
        return respuesta(false, lista.length() + " viajes").put("viajes", lista);
    }

    /** El camino que siguió un viaje terminado, para routes/<concesion>/<fecha con "t" en vez de espacios> */
    JSONObject ruta(String concesion, String fecha) throws JSONException {
        for (JSONObject viaje : viajes.values()) {
            if (TERMINADO.equals(viaje.getString("estado")) && concesion.equals(viaje.getString("concesion"))
                    && fecha.equals(viaje.getString("fecha").replaceAll("\\s+", "t"))) {
                JSONArray coordenadas = new JSONArray();
                JSONArray ruta = viaje.getJSONArray("ruta");
                for (int i = 0; i < ruta.length(); i++) {
                    coordenadas.put(new JSONObject()
                            .put("lat", String.valueOf(ruta.getJSONObject(i).getDouble("lat")))
                            .put("lng", String.valueOf(ruta.getJSONObject(i).getDouble("lng"))));
                }
                return new JSONObject().put("coordenadas", coordenadas);
            }
        }
        return null;
    }

    JSONObject guardaCalificaciones(Peticion p) throws JSONException {
        JSONObject cuenta = cuentas.busca(p.texto("email"));
        if (cuenta == null) {
            return new JSONObject().put("resultado", "ERROR_SESION");
        }
        JSONObject calificacion = new JSONObject(p.parametros);
        calificacion.remove("aplicacion");
        cuenta.getJSONArray("calificaciones").put(calificacion);
        JSONObject taxi = taxi(p.texto("concesion"));
        if (taxi != null) {
            JSONObject operador = taxi.getJSONObject("operador");
            taxi.put("sumaCalificaciones", taxi.getDouble("sumaCalificaciones") + p.numero("calificacionVehiculo"))
                    .put("viajesCalificados", taxi.getInt("viajesCalificados") + 1);
            operador.put("sumaCalificaciones", operador.getDouble("sumaCalificaciones") + p.numero("calificacionOperador"))
                    .put("viajesCalificados", operador.getInt("viajesCalificados") + 1);
        }
        return new JSONObject().put("resultado", "OK");
    }

    // Lo que hace el conductor (para las pruebas)

    void mensajeDelConductor(String codigo, String mensaje) throws JSONException {
        JSONObject viaje = viajeExistente(codigo);
        String fecha = fechaNueva(viaje);
        viaje.getJSONArray("chat").put(new JSONObject().put("enviadoPor", "TAXISTA").put("mensaje", mensaje).put("fecha", fecha));
        viaje.getJSONArray("chatPendiente").put(new JSONObject().put("mensaje", mensaje).put("fecha", fecha));
    }

    void conductorCancela(String codigo) throws JSONException {
        JSONObject viaje = viajeExistente(codigo);
        if (!EN_CAMINO.equals(viaje.getString("estado"))) {
            throw new IllegalStateException("El viaje " + codigo + " no va en camino");
        }
        String[] motivos = ciudad.getJSONObject("preferencias").getString("motivosCancelacionConductor").split("\\|");
        viaje.put("estado", CANCELADO).put("canceladoPor", "CONDUCTOR").put("motivoCancelacion", motivos[0]);
    }

    String conductorIniciaViaje(String concesion, String correo, double latitudDestino, double longitudDestino) throws JSONException {
        JSONObject taxi = taxi(concesion);
        if (taxi == null || viajeDelTaxi(taxi) != null) {
            throw new IllegalStateException("El taxi " + concesion + " no está libre");
        }
        JSONObject viaje = nuevoViaje("Taxi-" + concesion + "-" + (numeroViajes + 1), correo, taxi.getString("tipoTaxi"),
                lugar("", taxi.getDouble("latitud"), taxi.getDouble("longitud"), "", "", "", ""))
                .put("concesion", concesion)
                .put("destino", lugar("", latitudDestino, longitudDestino, "", "", "", ""));
        iniciaTaximetro(viaje);
        return viaje.getString("codigoAleatorio");
    }

    void conductorTerminaViaje(String codigo) throws JSONException {
        JSONObject viaje = viajeExistente(codigo);
        if (!EN_VIAJE.equals(viaje.getString("estado"))) {
            throw new IllegalStateException("El viaje " + codigo + " no está en curso");
        }
        if (viaje.has("destino")) {
            while (avanzaEnViaje(viaje)) {
                // el taxi sigue hasta el destino
            }
        }
        termina(viaje);
    }

    // Estado de los viajes

    private JSONObject nuevoViaje(String codigo, String correo, String tipoTaxi, JSONObject origen) throws JSONException {
        numeroViajes++;
        JSONObject viaje = new JSONObject()
                .put("codigoAleatorio", codigo)
                .put("correo", correo)
                .put("tipoTaxi", tipoTaxi)
                .put("origen", origen)
                .put("tarifaMaxima", 0.0)
                .put("usuarioDiferente", "")
                .put("metros", 0.0)
                .put("segundos", 0)
                .put("ruta", new JSONArray())
                .put("chat", new JSONArray())
                .put("chatPendiente", new JSONArray())
                .put("alertas", new JSONArray());
        viajes.put(codigo, viaje);
        return viaje;
    }

    private void iniciaTaximetro(JSONObject viaje) throws JSONException {
        JSONObject taxi = taxi(viaje.getString("concesion"));
        viaje.put("estado", EN_VIAJE).put("fechaInicio", ahora());
        viaje.getJSONArray("ruta").put(punto(taxi));
    }

    /** Un paso del taxi hacia el origen; false si ya estaba en él (entonces arranca el taxímetro) */
    private boolean avanzaAlOrigen(JSONObject viaje) throws JSONException {
        JSONObject taxi = taxi(viaje.getString("concesion"));
        JSONObject origen = viaje.getJSONObject("origen");
        if (distancia(taxi.getDouble("latitud"), taxi.getDouble("longitud"), origen.getDouble("latitud"), origen.getDouble("longitud")) < 1) {
            iniciaTaximetro(viaje);
            return false;
        }
        avanza(taxi, origen);
        return true;
    }

    /** Un paso del viaje con el taxímetro en marcha; false si el taxi ya estaba en el destino */
    private boolean avanzaEnViaje(JSONObject viaje) throws JSONException {
        JSONObject taxi = taxi(viaje.getString("concesion"));
        JSONObject destino = viaje.optJSONObject("destino");
        if (destino != null) {
            if (distancia(taxi.getDouble("latitud"), taxi.getDouble("longitud"), destino.getDouble("latitud"), destino.getDouble("longitud")) < 1) {
                return false;
            }
            viaje.put("metros", viaje.getDouble("metros") + avanza(taxi, destino));
            viaje.getJSONArray("ruta").put(punto(taxi));
        } else {
            taxi.put("velocidad", 0);
        }
        viaje.put("segundos", viaje.getInt("segundos") + SEGUNDOS_POR_CONSULTA);
        return true;
    }

    private void termina(JSONObject viaje) throws JSONException {
        viaje.put("estado", TERMINADO).put("fecha", ahora());
        taxi(viaje.getString("concesion")).put("velocidad", 0);
    }

    /** Mueve el taxi en línea recta hasta PASO_METROS hacia el lugar; regresa los metros recorridos */
    private double avanza(JSONObject taxi, JSONObject lugar) throws JSONException {
        double latitud = taxi.getDouble("latitud");
        double longitud = taxi.getDouble("longitud");
        double latitudLugar = lugar.getDouble("latitud");
        double longitudLugar = lugar.getDouble("longitud");
        double metros = distancia(latitud, longitud, latitudLugar, longitudLugar);
        double paso = Math.min(PASO_METROS, metros);
        double fraccion = metros > 0 ? paso / metros : 0;
        double nuevaLatitud = latitud + (latitudLugar - latitud) * fraccion;
        double nuevaLongitud = longitud + (longitudLugar - longitud) * fraccion;
        double y = Math.sin(Math.toRadians(nuevaLongitud - longitud)) * Math.cos(Math.toRadians(nuevaLatitud));
        double x = Math.cos(Math.toRadians(latitud)) * Math.sin(Math.toRadians(nuevaLatitud))
                - Math.sin(Math.toRadians(latitud)) * Math.cos(Math.toRadians(nuevaLatitud)) * Math.cos(Math.toRadians(nuevaLongitud - longitud));
        taxi.put("latitud", nuevaLatitud)
                .put("longitud", nuevaLongitud)
                .put("bearing", (Math.toDegrees(Math.atan2(y, x)) + 360) % 360)
                .put("velocidad", paso / SEGUNDOS_POR_CONSULTA);
        return paso;
    }

    private JSONObject resumen(JSONObject viaje) throws JSONException {
        return trayecto(viaje, new JSONObject()
                .put("distancia", kilometros(viaje))
                .put("tiempo", tiempo(viaje))
                .put("tarifaCalculada", importe(tarifa(viaje)))
                .put("tarifaMaxima", importe(tarifaMaxima(viaje)))
                .put("fecha", viaje.getString("fecha")))
                .put("nombreTarifa", tarifaDelTipo(viaje).getString("nombreTarifa"))
                .put("fechaInicio", viaje.getString("fechaInicio"))
                .put("idAgrupacion", zona.getInt("idAgrupacion"))
                .put("usuarioDiferente", viaje.getString("usuarioDiferente"));
    }

    /** Pone en los datos el origen y el destino del viaje, con sus coordenadas */
    private JSONObject trayecto(JSONObject viaje, JSONObject datos) throws JSONException {
        JSONObject origen = viaje.getJSONObject("origen");
        JSONObject destino = destino(viaje);
        return datos.put("origen", origen.getString("direccion"))
                .put("latitudOrigen", origen.getDouble("latitud"))
                .put("longitudOrigen", origen.getDouble("longitud"))
                .put("destino", destino.getString("direccion"))
                .put("latitudDestino", destino.getDouble("latitud"))
                .put("longitudDestino", destino.getDouble("longitud"));
    }

    /** El destino del viaje; en un viaje por QR no se conoce y se da el origen sin dirección */
    private JSONObject destino(JSONObject viaje) throws JSONException {
        if (viaje.has("destino")) {
            return viaje.getJSONObject("destino");
        }
        JSONObject origen = viaje.getJSONObject("origen");
        return lugar("", origen.getDouble("latitud"), origen.getDouble("longitud"), "", "", "", "");
    }

    // Tarifas: el banderazo cubre kmIncluidos; cada actualizacionKm más suma tarifa, tarifaMedia o tarifaLarga según la distancia

    private JSONObject tarifaDelTipo(JSONObject viaje) throws JSONException {
        String tipoTaxi = taxi(viaje.getString("concesion")).getString("tipoTaxi");
        JSONArray tarifas = ciudad.getJSONArray("tarifas");
        for (int i = 0; i < tarifas.length(); i++) {
            if (tipoTaxi.equals(tarifas.getJSONObject(i).getString("tipoTaxi"))) {
                return tarifas.getJSONObject(i);
            }
        }
        throw new IllegalStateException("No hay tarifa para " + tipoTaxi);
    }

    private double tarifa(JSONObject viaje) throws JSONException {
        JSONObject t = tarifaDelTipo(viaje);
        double kilometros = viaje.getDouble("metros") / 1000;
        double precio = t.getDouble("banderazo");
        for (double d = t.getDouble("kmIncluidos") + t.getDouble("actualizacionKm"); d <= kilometros + 1e-9; d += t.getDouble("actualizacionKm")) {
            if (d > t.getDouble("limiteDistanciaMedia")) {
                precio += t.getDouble("tarifaLarga");
            } else if (d > t.getDouble("limiteDistanciaCorta")) {
                precio += t.getDouble("tarifaMedia");
            } else {
                precio += t.getDouble("tarifa");
            }
        }
        return Math.ceil(precio);
    }

    private double tarifaMaxima(JSONObject viaje) throws JSONException {
        if (viaje.getDouble("tarifaMaxima") > 0) {
            return viaje.getDouble("tarifaMaxima");
        }
        return Math.ceil(tarifa(viaje) * (1 + tarifaDelTipo(viaje).getDouble("porcentajeMaximoTarifaPorTiempo") / 100));
    }

    // Búsquedas

    private JSONObject taxi(String concesion) throws JSONException {
        for (int i = 0; i < taxis.length(); i++) {
            if (taxis.getJSONObject(i).getString("concesion").equalsIgnoreCase(concesion)) {
                return taxis.getJSONObject(i);
            }
        }
        return null;
    }

    /** El taxi cuyo QR (del vehículo o del conductor) termina en "?k=" + código */
    private JSONObject taxiDeCodigo(String codigo) throws JSONException {
        for (int i = 0; i < taxis.length(); i++) {
            JSONObject taxi = taxis.getJSONObject(i);
            if (taxi.getString("qr").endsWith("?k=" + codigo) || taxi.getJSONObject("operador").getString("qr").endsWith("?k=" + codigo)) {
                return taxi;
            }
        }
        return null;
    }

    /** La solicitud aceptada o el viaje en curso del taxi, o null si está libre */
    private JSONObject viajeDelTaxi(JSONObject taxi) throws JSONException {
        for (JSONObject viaje : viajes.values()) {
            String estado = viaje.getString("estado");
            if ((EN_CAMINO.equals(estado) || EN_VIAJE.equals(estado)) && taxi.getString("concesion").equals(viaje.optString("concesion"))) {
                return viaje;
            }
        }
        return null;
    }

    /** Los taxis libres (del tipo, si se da) dentro del radio de búsqueda, el más cercano primero */
    private List<JSONObject> libresCerca(String tipoTaxi, final double latitud, final double longitud) throws JSONException {
        List<JSONObject> libres = new ArrayList<>();
        for (int i = 0; i < taxis.length(); i++) {
            JSONObject taxi = taxis.getJSONObject(i);
            if ((tipoTaxi == null || tipoTaxi.equals(taxi.getString("tipoTaxi"))) && viajeDelTaxi(taxi) == null
                    && distancia(latitud, longitud, taxi.getDouble("latitud"), taxi.getDouble("longitud")) <= zona.getDouble("radioBusquedaMetros")) {
                libres.add(taxi);
            }
        }
        libres.sort((a, b) -> Double.compare(
                distancia(latitud, longitud, a.optDouble("latitud"), a.optDouble("longitud")),
                distancia(latitud, longitud, b.optDouble("latitud"), b.optDouble("longitud"))));
        return libres;
    }

    /** El viaje de los parámetros codigoAleatorio y concesion */
    private JSONObject viajeDe(Peticion p) throws JSONException {
        JSONObject viaje = viajes.get(p.cifrado("codigoAleatorio"));
        if (viaje == null || !p.cifrado("concesion").equalsIgnoreCase(viaje.optString("concesion"))) {
            return null;
        }
        return viaje;
    }

    private JSONObject viajeExistente(String codigo) {
        JSONObject viaje = viajes.get(codigo);
        if (viaje == null) {
            throw new IllegalArgumentException("No existe el viaje " + codigo);
        }
        return viaje;
    }

    /** Con revisar=SI el usuario debe estar a menos de "metros" del taxi; da el mensaje si no lo está */
    private String revisaDistancia(Peticion p, JSONObject taxi) throws JSONException {
        if (!"SI".equals(p.cifrado("revisar"))) {
            return null;
        }
        double metros = p.numeroCifrado("metros");
        if (distancia(p.numeroCifrado("latitud"), p.numeroCifrado("longitud"), taxi.getDouble("latitud"), taxi.getDouble("longitud")) > metros) {
            return "Debe estar a menos de " + (int) metros + " metros del taxi";
        }
        return null;
    }

    // Formatos

    private JSONObject taxiAsignado(JSONObject viaje) throws JSONException {
        JSONObject taxi = taxi(viaje.getString("concesion"));
        return respuesta(false, "El taxi " + taxi.getString("concesion") + " aceptó su solicitud")
                .put("taxisDisponibles", true)
                .put("numeroTaxis", 1)
                .put("taxi", datosTaxi(new JSONObject(), taxi));
    }

    private static JSONObject sinTaxis(String tipoTaxi) throws JSONException {
        return respuesta(false, "Por el momento no hay taxis " + tipoTaxi + " libres cerca de su ubicación")
                .put("taxisDisponibles", false).put("numeroTaxis", 0).put("taxi", new JSONObject());
    }

    /** Los datos del taxi y su conductor, cifrados, como los leen Operador y Vehiculo */
    private JSONObject datosTaxi(JSONObject r, JSONObject taxi) throws JSONException {
        JSONObject operador = taxi.getJSONObject("operador");
        for (String campo : new String[]{"tio", "nombre", "apellidoPaterno", "apellidoMaterno", "licencia", "urlImagen", "curp",
                "vigenciaLicencia", "vigenciaTIO", "urlIdentificacionOficial"}) {
            r.put(campo, cifra(operador.get(campo)));
        }
        r.put("sumaCalificacionesOperador", cifra(operador.get("sumaCalificaciones")))
                .put("viajesCalificadosOperador", cifra(operador.get("viajesCalificados")))
                .put("telefonoOperador", cifra(operador.get("telefono")))
                .put("emailOperador", cifra(operador.get("email")));
        for (String campo : new String[]{"concesion", "marca", "linea", "serie", "placa", "anio", "tipoTaxi", "color", "urlFotoFrente",
                "urlFotoLateral", "combustible", "numeroAsientos", "folioRevistaFisicoMecanica", "vigenciaRevistaFisicoMecanica", "polizaSeguro"}) {
            r.put(campo, cifra(taxi.get(campo)));
        }
        return r.put("sumaCalificacionesVehiculo", cifra(taxi.get("sumaCalificaciones")))
                .put("viajesCalificadosVehiculo", cifra(taxi.get("viajesCalificados")))
                .put("idAgrupacion", cifra(zona.getInt("idAgrupacion")));
    }

    private static JSONObject cifrado(JSONObject objeto) throws JSONException {
        JSONObject r = new JSONObject();
        for (Iterator<String> claves = objeto.keys(); claves.hasNext(); ) {
            String clave = claves.next();
            r.put(clave, cifra(objeto.get(clave)));
        }
        return r;
    }

    private static JSONObject lugar(String direccion, double latitud, double longitud, String pais, String estado, String municipio, String colonia) throws JSONException {
        return new JSONObject().put("direccion", direccion).put("latitud", latitud).put("longitud", longitud)
                .put("pais", pais).put("estado", estado).put("municipio", municipio).put("colonia", colonia);
    }

    private static JSONObject punto(JSONObject taxi) throws JSONException {
        return new JSONObject().put("lat", taxi.getDouble("latitud")).put("lng", taxi.getDouble("longitud"));
    }

    /** Fecha "yyyy-MM-dd HH:mm:ss" que ningún otro mensaje del chat del viaje tiene (el chat las usa como clave) */
    private static String fechaNueva(JSONObject viaje) throws JSONException {
        JSONArray chat = viaje.getJSONArray("chat");
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long instante = System.currentTimeMillis();
        while (true) {
            String fecha = formato.format(new Date(instante));
            boolean usada = false;
            for (int i = 0; i < chat.length(); i++) {
                usada = usada || fecha.equals(chat.getJSONObject(i).getString("fecha"));
            }
            if (!usada) {
                return fecha;
            }
            instante += 1000;
        }
    }

    private static String kilometros(JSONObject viaje) throws JSONException {
        return String.format(Locale.US, "%.2f", viaje.getDouble("metros") / 1000);
    }

    private static String tiempo(JSONObject viaje) throws JSONException {
        int segundos = viaje.getInt("segundos");
        return String.format(Locale.US, "%02d:%02d:%02d", segundos / 3600, segundos / 60 % 60, segundos % 60);
    }

    private static String importe(double valor) {
        return String.format(Locale.US, "%.2f", valor);
    }

    static double distancia(double latitud1, double longitud1, double latitud2, double longitud2) {
        return Utilerias.calculaDistancia(latitud1, longitud1, 0, latitud2, longitud2, 0);
    }

    private static void codificaPolilinea(long valor, StringBuilder salida) {
        long v = valor < 0 ? ~(valor << 1) : (valor << 1);
        while (v >= 0x20) {
            salida.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        salida.append((char) (v + 63));
    }
}
