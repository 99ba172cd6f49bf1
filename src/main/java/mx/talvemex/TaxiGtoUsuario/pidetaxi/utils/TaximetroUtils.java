package mx.talvemex.TaxiGtoUsuario.pidetaxi.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Utilerías del taxímetro: centro del mapa, textos de error, formato de tiempo y archivos en caché.
 */
public class TaximetroUtils {

    // Centro de Querétaro, centro inicial del mapa
    public static final double LATITUD_INICIAL = 20.5931;
    public static final double LONGITUD_INICIAL = -100.3920;

    /**
     * Texto de error para EditText.setError, en rojo
     */
    public static CharSequence creaError(String mensaje, Context contexto) {
        SpannableString error = new SpannableString(mensaje);
        // The span covers the whole text. A null mensaje throws.
        error.setSpan(new ForegroundColorSpan(Color.RED), 0, mensaje.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return error;
    }

    /**
     * @param segundos Duración en segundos
     * @return La duración como "hh:mm:ss"
     */
    public static String formatoTiempo(int segundos) {
        // For example, 3725 s gives "01:02:05". Hours are not capped at 24: 90000 s gives
        // "25:00:00". Locale.US keeps ASCII digits.
        return String.format(Locale.US, "%02d:%02d:%02d", segundos / 3600, (segundos % 3600) / 60, segundos % 60);
    }

    /**
     * @return Un nombre de archivo fijo para cada url (su MD5 en hexadecimal)
     */
    public static String nombreArchivo(String url) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Always 32 hex characters whatever the url length, which makes it usable as a file
            // name.
            return ApiCrypter.bytesToHex(md5.digest(url.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // The fallback name differs from the MD5 name for the same url and may start with "-".
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * Guarda la ruta (JSON de coordenadas) del viaje de la fecha dada
     */
    public static void guardarCoordenadas(Context contexto, String fecha, String json) {
        // Replaces an earlier route of the same date. Write errors are ignored, so a later read
        // may find nothing.
        try (FileOutputStream salida = new FileOutputStream(archivoRuta(contexto, fecha))) {
            salida.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
        }
    }

    /**
     * @return La ruta guardada del viaje de la fecha dada, o "" si no está guardada
     */
    public static String leerCoordenadas(Context contexto, String fecha) {
        File archivo = archivoRuta(contexto, fecha);
        if (!archivo.exists()) {
            return "";
        }
        StringBuilder json = new StringBuilder();
        try (BufferedReader lector = new BufferedReader(new InputStreamReader(new FileInputStream(archivo), StandardCharsets.UTF_8))) {
            String linea;
            while ((linea = lector.readLine()) != null) {
                // Line breaks are dropped, which JSON does not need between tokens.
                json.append(linea);
            }
        } catch (Exception e) {
            return "";
        }
        return json.toString();
    }

    private static File archivoRuta(Context contexto, String fecha) {
        File directorio = contexto.getDir("rutas", Context.MODE_PRIVATE);
        // Characters other than letters and digits become "_", e.g. "a b/c" gives ruta_a_b_c.json.
        // Values that differ only in those characters share one file.
        return new File(directorio, "ruta_" + fecha.replaceAll("[^0-9A-Za-z]", "_") + ".json");
    }
}
