package mx.talvemex.TaxiGtoUsuario.pidetaxi.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifrado de los valores que la aplicacion envia y guarda (AES/CBC, texto en hexadecimal).
 * La llave y el vector son fijos: el mismo texto siempre da el mismo valor cifrado, lo que
 * permite comparar valores cifrados en la base de datos y con el servidor.
 */
public class ApiCrypter {

    private static final String LLAVE = "TaxiGtoUsuario16";
    private static final String VECTOR = "Talvemex16bytesV";

    private final SecretKeySpec llave = new SecretKeySpec(LLAVE.getBytes(StandardCharsets.UTF_8), "AES");
    private final IvParameterSpec vector = new IvParameterSpec(VECTOR.getBytes(StandardCharsets.UTF_8));

    public byte[] encrypt(String texto) throws Exception {
        // Empty or null text throws, so callers must catch the exception.
        if (texto == null || texto.length() == 0) {
            throw new Exception("Texto vacio");
        }
        // With PKCS5 padding the output is always a multiple of 16 bytes. For example, 5 bytes of
        // text give 16 bytes and 16 bytes give 32.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, llave, vector);
        return cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Expects the hex text from bytesToHex, not raw bytes, and returns the UTF-8 bytes of the
     * original text.
     */
    public byte[] decrypt(String hex) throws Exception {
        if (hex == null || hex.length() == 0) {
            throw new Exception("Texto vacio");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, llave, vector);
        return cipher.doFinal(hexToBytes(hex));
    }

    public static String bytesToHex(byte[] datos) {
        if (datos == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte dato : datos) {
            // Two lowercase digits per byte. The mask drops the sign, so byte -1 becomes "ff".
            hex.append(String.format("%02x", dato & 0xff));
        }
        return hex.toString();
    }

    private static byte[] hexToBytes(String hex) {
        // Two digits per byte, e.g. "0aff" gives {0x0a, (byte) 0xff}. An odd last digit is
        // dropped; a non-hex pair throws NumberFormatException.
        byte[] datos = new byte[hex.length() / 2];
        for (int i = 0; i < datos.length; i++) {
            datos[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return datos;
    }
}
