package mx.talvemex.TaxiGtoUsuario.servidor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.ApiCrypter;

/**
 * Sustituto del servidor de taxis (backend de la aplicación): los parámetros de una petición,
 * de la dirección y del cuerpo (application/x-www-form-urlencoded o multipart/form-data).
 * Un parámetro que falta o que no se puede descifrar termina la petición como error del servidor.
 */
class Peticion {

    final Map<String, String> parametros = new LinkedHashMap<>();
    final Map<String, String> nombresArchivo = new LinkedHashMap<>();
    final Map<String, byte[]> archivos = new LinkedHashMap<>();

    Peticion(String consulta, String tipoContenido, byte[] cuerpo) throws UnsupportedEncodingException {
        leeFormulario(consulta);
        if (tipoContenido != null && tipoContenido.startsWith("multipart/form-data")) {
            leeMultiparte(tipoContenido.substring(tipoContenido.indexOf("boundary=") + 9), cuerpo);
        } else {
            leeFormulario(new String(cuerpo, StandardCharsets.UTF_8));
        }
    }

    boolean tiene(String nombre) {
        return parametros.containsKey(nombre);
    }

    /** Valor tal como llegó */
    String texto(String nombre) {
        String valor = parametros.get(nombre);
        if (valor == null) {
            throw new IllegalArgumentException("Falta el parámetro " + nombre);
        }
        return valor;
    }

    /** Valor que la aplicación cifró con Utilerias.encriptaString (sin codificar para URL) */
    String cifrado(String nombre) {
        String valor = texto(nombre);
        if ("".equals(valor)) {
            return "";
        }
        try {
            return new String(new ApiCrypter().decrypt(valor), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("El parámetro " + nombre + " no se pudo descifrar");
        }
    }

    double numeroCifrado(String nombre) {
        try {
            return Double.parseDouble(cifrado(nombre));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("El parámetro " + nombre + " no es un número");
        }
    }

    double numero(String nombre) {
        try {
            return Double.parseDouble(texto(nombre));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("El parámetro " + nombre + " no es un número");
        }
    }

    private void leeFormulario(String texto) throws UnsupportedEncodingException {
        if (texto == null) {
            return;
        }
        for (String par : texto.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                parametros.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
            }
        }
    }

    private void leeMultiparte(String limite, byte[] cuerpo) {
        byte[] separador = ("--" + limite).getBytes(StandardCharsets.ISO_8859_1);
        Pattern nombre = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
        Pattern archivo = Pattern.compile("filename=\"([^\"]*)\"");
        int i = busca(cuerpo, separador, 0);
        while (i >= 0 && i + separador.length + 2 <= cuerpo.length && cuerpo[i + separador.length] != '-') {
            int inicioCabeceras = i + separador.length + 2;
            int finCabeceras = busca(cuerpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), inicioCabeceras);
            int siguiente = busca(cuerpo, separador, finCabeceras + 4);
            if (finCabeceras < 0 || siguiente < 0) {
                break;
            }
            String cabeceras = new String(cuerpo, inicioCabeceras, finCabeceras - inicioCabeceras, StandardCharsets.UTF_8);
            byte[] datos = Arrays.copyOfRange(cuerpo, finCabeceras + 4, siguiente - 2);
            Matcher mNombre = nombre.matcher(cabeceras);
            Matcher mArchivo = archivo.matcher(cabeceras);
            if (mNombre.find()) {
                if (mArchivo.find()) {
                    nombresArchivo.put(mNombre.group(1), mArchivo.group(1));
                    archivos.put(mNombre.group(1), datos);
                } else {
                    parametros.put(mNombre.group(1), new String(datos, StandardCharsets.UTF_8));
                }
            }
            i = siguiente;
        }
    }

    private static int busca(byte[] datos, byte[] patron, int desde) {
        if (desde < 0) {
            return -1;
        }
        for (int i = desde; i <= datos.length - patron.length; i++) {
            int j = 0;
            while (j < patron.length && datos[i + j] == patron[j]) {
                j++;
            }
            if (j == patron.length) {
                return i;
            }
        }
        return -1;
    }
}
