/*
 * Builds a multipart/form-data POST body by hand on an HttpURLConnection. The constructor opens
 * the connection and its output stream, addFormField and addFilePart each write one
 * boundary-delimited part, and finish writes the closing boundary, reads the reply and
 * disconnects. Calls must follow that order with finish last, because finish closes the writer and
 * stream that both add methods share. Text goes through the UTF-8 PrintWriter, but file bytes are
 * written straight to the underlying stream, so the writer is flushed before and after each file.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Envía por POST multipart/form-data campos de texto y archivos a un servidor
 * (HttpsURLConnection cuando la url es https).
 */
public class MultipartUtility {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 10000;
    private static final String FIN_LINEA = "\r\n";

    private final String limite;
    private HttpURLConnection conexion;
    private OutputStream salida;
    private PrintWriter escritor;

    /**
     * Abre la conexión y prepara el cuerpo de la petición
     * @param url Dirección del servicio
     */
    public MultipartUtility(URL url) throws IOException {
        // The boundary is built from the clock in milliseconds. The same string must appear in the
        // Content-Type header and before every part.
        limite = "===" + System.currentTimeMillis() + "===";
        conexion = (HttpURLConnection) url.openConnection();
        conexion.setConnectTimeout(CONNECT_TIMEOUT);
        conexion.setReadTimeout(READ_TIMEOUT);
        conexion.setUseCaches(false);
        conexion.setDoOutput(true);
        conexion.setDoInput(true);
        conexion.setRequestMethod("POST");
        conexion.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + limite);
        // Getting the output stream starts the request with the headers set above, so every
        // request property has to be set before this line.
        salida = conexion.getOutputStream();
        // Autoflush applies only to println, printf and format, not to append, which is why each
        // method calls flush itself.
        escritor = new PrintWriter(new OutputStreamWriter(salida, "UTF-8"), true);
    }

    /** Agrega un campo de texto */
    public void addFormField(String nombre, String valor) {
        escritor.append("--").append(limite).append(FIN_LINEA);
        escritor.append("Content-Disposition: form-data; name=\"").append(nombre).append("\"").append(FIN_LINEA);
        escritor.append("Content-Type: text/plain; charset=UTF-8").append(FIN_LINEA);
        escritor.append(FIN_LINEA);
        escritor.append(valor).append(FIN_LINEA);
        escritor.flush();
    }

    /** Agrega un archivo */
    public void addFilePart(String nombreCampo, File archivo) throws IOException {
        String nombreArchivo = archivo.getName();
        // The MIME type is guessed from the file extension, for example photo.jpg gives
        // image/jpeg. An unknown extension gives null, hence the octet-stream fallback.
        String tipo = URLConnection.guessContentTypeFromName(nombreArchivo);
        if (tipo == null) {
            tipo = "application/octet-stream";
        }
        escritor.append("--").append(limite).append(FIN_LINEA);
        escritor.append("Content-Disposition: form-data; name=\"").append(nombreCampo)
                .append("\"; filename=\"").append(nombreArchivo).append("\"").append(FIN_LINEA);
        escritor.append("Content-Type: ").append(tipo).append(FIN_LINEA);
        escritor.append("Content-Transfer-Encoding: binary").append(FIN_LINEA);
        escritor.append(FIN_LINEA);
        // The part headers must reach salida before the raw file bytes do; otherwise text still
        // buffered in the writer would land after the file content.
        escritor.flush();

        FileInputStream entrada = new FileInputStream(archivo);
        try {
            byte[] buffer = new byte[4096];
            int leidos;
            while ((leidos = entrada.read(buffer)) != -1) {
                salida.write(buffer, 0, leidos);
            }
            salida.flush();
        } finally {
            // The finally block closes the file even when a read or write throws; the IOException
            // still reaches the caller.
            entrada.close();
        }
        // This CRLF ends the file data before the next boundary line.
        escritor.append(FIN_LINEA);
        escritor.flush();
    }

    /**
     * Cierra la petición y lee la respuesta del servidor
     * @return El cuerpo de la respuesta
     * @throws IOException si el servidor no responde 200
     */
    public String finish() throws IOException {
        // The closing boundary ends with two extra dashes. Closing the writer also closes salida,
        // so no part can be added after this.
        escritor.append("--").append(limite).append("--").append(FIN_LINEA);
        escritor.close();

        try {
            // getResponseCode completes the request and waits for the status. Any status other
            // than 200 throws before the body is read, and the finally block still disconnects.
            int estado = conexion.getResponseCode();
            if (estado != HttpURLConnection.HTTP_OK) {
                throw new IOException("El servidor respondió " + estado);
            }
            StringBuilder respuesta = new StringBuilder();
            BufferedReader lector = new BufferedReader(new InputStreamReader(conexion.getInputStream(), "UTF-8"));
            String linea;
            // readLine drops line breaks, so a reply with several lines comes back joined into one
            // string.
            while ((linea = lector.readLine()) != null) {
                respuesta.append(linea);
            }
            lector.close();
            return respuesta.toString();
        } finally {
            conexion.disconnect();
        }
    }
}
