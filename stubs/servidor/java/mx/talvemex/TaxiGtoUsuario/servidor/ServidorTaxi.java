package mx.talvemex.TaxiGtoUsuario.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

/**
 * Sustituto del servidor de taxis (backend de la aplicación: cuentas, preferencias, solicitudes,
 * viajes, chat, calificaciones, quejas e imágenes). Escucha en 127.0.0.1:443 (HTTPS, con el
 * certificado de target/servidor.jks que hace stubs/servidor/certificado.sh) y en 127.0.0.1:80
 * (HTTP, donde la aplicación "hace ping"); los nombres de host de la aplicación llegan aquí con el
 * archivo stubs/servidor/hosts (-Djdk.net.hosts.file). Los datos de la ciudad están en
 * stubs/servidor/ciudad.json; todo lo demás se guarda en memoria. El tiempo de los viajes avanza
 * con cada consulta de la aplicación, no con el reloj.
 *
 * Solo: java -cp ... mx.talvemex.TaxiGtoUsuario.servidor.ServidorTaxi
 */
public class ServidorTaxi {

    private static final String MARCA_ERROR = "mx.talvemex.InstitutoQueretanoTransporte.WebServiceErrors";
    private static final String ARCHIVO_CIUDAD = "stubs/servidor/ciudad.json";
    private static final String SERVIDORES = "ServidorTaxi.servidores";
    // PNG de 1x1 (gris) que se sirve en las rutas de imágenes sin foto subida
    private static final byte[] IMAGEN_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGM4AAAAwgDBUl5XUQAAAABJRU5ErkJggg==");

    private static HttpServer[] servidores;
    private static Cuentas cuentas;
    private static Viajes viajes;
    private static Quejas quejas;

    public static void main(String[] args) throws Exception {
        iniciar();
        System.out.println("Servidor de taxis en https://127.0.0.1:443 y http://127.0.0.1:80");
    }

    /**
     * Arranca el servidor con el estado del archivo de la ciudad; si ya escucha, no hace nada. Las
     * clases de cada sandbox de Robolectric son otras: si los puertos los tiene el servidor de otro
     * sandbox, se detiene ese y escucha este
     */
    public static synchronized void iniciar() throws Exception {
        Object registrados = System.getProperties().get(SERVIDORES);
        if (servidores != null && servidores == registrados) {
            return;
        }
        detener(registrados);
        detener(servidores);
        reiniciar();

        String almacen = System.getProperty("javax.net.ssl.trustStore", "target/servidor.jks");
        char[] clave = System.getProperty("javax.net.ssl.trustStorePassword", "servidor").toCharArray();
        KeyStore llaves = KeyStore.getInstance("PKCS12");
        try (FileInputStream entrada = new FileInputStream(almacen)) {
            llaves.load(entrada, clave);
        }
        KeyManagerFactory fabrica = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        fabrica.init(llaves, clave);
        SSLContext contexto = SSLContext.getInstance("TLS", "SunJSSE");
        contexto.init(fabrica.getKeyManagers(), null, null);

        ExecutorService hilos = Executors.newCachedThreadPool(tarea -> {
            Thread hilo = new Thread(tarea, "ServidorTaxi");
            hilo.setDaemon(true);
            return hilo;
        });
        HttpHandler manejador = ServidorTaxi::atiende;
        HttpsServer servidorSeguro = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidorSeguro.setHttpsConfigurator(new HttpsConfigurator(contexto));
        servidorSeguro.createContext("/", manejador);
        servidorSeguro.setExecutor(hilos);
        HttpServer servidorPlano = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        servidorPlano.createContext("/", manejador);
        servidorPlano.setExecutor(hilos);
        servidorSeguro.start();
        servidorPlano.start();
        servidores = new HttpServer[]{servidorSeguro, servidorPlano};
        System.getProperties().put(SERVIDORES, servidores);
    }

    /** Deja de escuchar (el servidor queda inalcanzable); iniciar() lo vuelve a arrancar */
    public static synchronized void detener() {
        if (servidores != null && servidores == System.getProperties().get(SERVIDORES)) {
            System.getProperties().remove(SERVIDORES);
        }
        detener(servidores);
        servidores = null;
    }

    private static void detener(Object servidoresHttp) {
        if (servidoresHttp instanceof HttpServer[]) {
            for (HttpServer servidor : (HttpServer[]) servidoresHttp) {
                servidor.stop(0);
            }
        }
    }

    /** Vuelve todo al estado del archivo de la ciudad: sin cuentas, sin viajes, sin quejas */
    public static synchronized void reiniciar() throws Exception {
        JSONObject ciudad = new JSONObject(new String(Files.readAllBytes(Paths.get(ARCHIVO_CIUDAD)), StandardCharsets.UTF_8));
        cuentas = new Cuentas();
        viajes = new Viajes(ciudad, cuentas);
        quejas = new Quejas();
    }

    // Lo que hace el mundo de fuera (el teléfono que recibe el SMS, el conductor), para las pruebas

    /** Una cuenta que ya estaba registrada y verificada (un usuario que ya usa la app) */
    public static synchronized void cuentaRegistrada(String correo, String contrasena, String telefono) throws Exception {
        cuentas.registrada(correo, contrasena, telefono);
    }

    /** El último código enviado por SMS o por correo a ese teléfono o correo, o null */
    public static synchronized String ultimoCodigo(String telefonoOCorreo) {
        return cuentas.ultimoCodigo(telefonoOCorreo);
    }

    /** Copia de la cuenta con ese correo, o null */
    public static synchronized JSONObject cuenta(String correo) throws Exception {
        return cuentas.copia(correo);
    }

    /** Copia de la solicitud o viaje con ese código, o null */
    public static synchronized JSONObject viaje(String codigoAleatorio) throws Exception {
        return viajes.copia(codigoAleatorio);
    }

    /** Copia de la queja con ese folio (con sus archivos en base64), o null */
    public static synchronized JSONObject queja(String folio) throws Exception {
        return quejas.copia(folio);
    }

    /** El conductor del viaje le escribe al usuario por el chat */
    public static synchronized void mensajeDelConductor(String codigoAleatorio, String mensaje) throws Exception {
        viajes.mensajeDelConductor(codigoAleatorio, mensaje);
    }

    /** El conductor cancela el viaje que aceptó */
    public static synchronized void conductorCancela(String codigoAleatorio) throws Exception {
        viajes.conductorCancela(codigoAleatorio);
    }

    /**
     * El conductor arranca el taxímetro con un pasajero que subió en la calle (correo "" o el de una
     * cuenta) rumbo a ese destino; da el código del viaje
     */
    public static synchronized String conductorIniciaViaje(String concesion, String correoPasajero, double latitudDestino, double longitudDestino) throws Exception {
        return viajes.conductorIniciaViaje(concesion, correoPasajero, latitudDestino, longitudDestino);
    }

    /** El taxi llega al destino del viaje (si lo tiene) y el conductor lo termina */
    public static synchronized void conductorTerminaViaje(String codigoAleatorio) throws Exception {
        viajes.conductorTerminaViaje(codigoAleatorio);
    }

    // Utilidades comunes

    /** Valor como lo descifra la aplicación (Utilerias.valor*Desencriptado descifra y decodifica de URL) */
    static String cifra(Object valor) {
        try {
            return Utilerias.encriptaString(URLEncoder.encode(String.valueOf(valor), "UTF-8"));
        } catch (Exception e) {
            return "";
        }
    }

    static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // HTTP

    private static void atiende(HttpExchange intercambio) {
        try {
            int estado = 200;
            String tipo = "application/json; charset=UTF-8";
            byte[] cuerpo;
            try {
                Peticion peticion = new Peticion(intercambio.getRequestURI().getRawQuery(),
                        intercambio.getRequestHeaders().getFirst("Content-Type"),
                        intercambio.getRequestBody().readAllBytes());
                Object respuesta;
                synchronized (ServidorTaxi.class) {
                    respuesta = responde(intercambio.getRequestURI().getPath(), peticion);
                    if (respuesta instanceof JSONObject) {
                        respuesta = respuesta.toString();
                    }
                }
                if (respuesta == null) {
                    estado = 404;
                    cuerpo = (MARCA_ERROR + ": no existe " + intercambio.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
                } else if (respuesta instanceof byte[]) {
                    tipo = "image/png";
                    cuerpo = (byte[]) respuesta;
                } else {
                    cuerpo = respuesta.toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                estado = 500;
                cuerpo = (MARCA_ERROR + ": " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
            if (estado != 200) {
                tipo = "text/plain; charset=UTF-8";
            }
            intercambio.getResponseHeaders().set("Content-Type", tipo);
            intercambio.sendResponseHeaders(estado, cuerpo.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(cuerpo);
            }
        } catch (Exception e) {
            intercambio.close();
        }
    }

    /** La respuesta a una ruta: JSONObject, texto, bytes de una imagen, o null si la ruta no existe */
    private static Object responde(String ruta, Peticion p) throws Exception {
        if ("/".equals(ruta)) {
            return "TaxiGto";
        }
        if (ruta.startsWith("/images/")) {
            byte[] imagen = cuentas.imagen(ruta.substring(1));
            return imagen != null ? imagen : IMAGEN_PNG;
        }
        if (ruta.startsWith("/routes/")) {
            String[] partes = ruta.split("/");
            return partes.length == 4 ? viajes.ruta(partes[2], partes[3]) : null;
        }
        if ("/index.php".equals(ruta)) {
            if ("queja".equals(p.texto("controlador")) && "consultar".equals(p.texto("accion"))) {
                return quejas.consultar(p);
            }
            return null;
        }
        if (!ruta.startsWith("/index.php/WebService/")) {
            return null;
        }
        switch (ruta.substring("/index.php/WebService/".length())) {
            case "registroUsuarioTaxi": return cuentas.registro(p);
            case "verificaCodigo": return cuentas.verificaCodigo(p);
            case "solicitaCodigo": return cuentas.solicitaCodigo(p);
            case "loginUsuarioTaxi": return cuentas.login(p);
            case "revisaSesionUsuarioTaxi": return cuentas.revisaSesion(p);
            case "finalizarSesionUsuarioTaxi": return cuentas.finalizaSesion(p);
            case "recuperaCuenta": return cuentas.recuperaCuenta(p);
            case "validaCodigo": return cuentas.validaCodigo(p);
            case "actualizaPassword": return cuentas.actualizaPassword(p);
            case "editarUsuarioTaxi": return cuentas.editar(p);
            case "editarCorreoTelefonoUsuarioTaxi": return cuentas.editarCorreoTelefono(p);
            case "borrarUsuarioTaxi": return cuentas.borrar(p);
            case "obtenPreferenciasUsuarioTaxi": return viajes.preferencias(p);
            case "listaTaxisDisponibles": return viajes.taxisDisponibles(p);
            case "obtenDirections": return viajes.direcciones(p);
            case "solicitarTaxi": return viajes.solicitarTaxi(p);
            case "cancelarTaxiEnCamino": return viajes.cancelarTaxiEnCamino(p);
            case "obtenerPosicionTaxiPedido": return viajes.posicionTaxiPedido(p);
            case "obtenerPosicionTaxiEnViaje": return viajes.posicionTaxiEnViaje(p);
            case "finDeViaje": return viajes.finDeViaje(p);
            case "alertaUsuarioTaxi": return viajes.alerta(p);
            case "enviarMensajeChat": return viajes.enviarMensajeChat(p);
            case "confirmarMensajeChat": return viajes.confirmarMensajeChat(p);
            case "obtenerViajeCompartido": return viajes.viajeCompartido(p);
            case "obtenerViajeQR": return viajes.viajeQR(p);
            case "obtenerConcesionQueja": return viajes.concesionQueja(p);
            case "obtenViajes": return viajes.viajesDelUsuario(p);
            case "guardaCalificaciones": return viajes.guardaCalificaciones(p);
            case "agregarQueja": return quejas.agregar(p);
            default: return null;
        }
    }
}
