/*
 * Saves a Bitmap as PNG to a file in a private app directory, and loads it back. The directory and
 * file names have defaults. The setters return this, so one call chain can set both before save or
 * load. Save and load reach the same file only if they use the same names.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Guarda y lee imágenes PNG en el almacenamiento privado de la aplicación.
 */
public class ImageSaver {

    private Context contexto;
    private String directoryName = "images";
    private String fileName = "image.png";

    public ImageSaver(Context contexto) {
        this.contexto = contexto;
    }

    public ImageSaver setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ImageSaver setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
        return this;
    }

    public void save(Bitmap imagen) throws IOException {
        // Opening the stream creates the file, or overwrites an existing one.
        FileOutputStream salida = new FileOutputStream(archivo());
        try {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        } finally {
            // Closing in finally releases the file even when compress throws.
            salida.close();
        }
    }

    /** @return La imagen guardada, o null si no existe */
    public Bitmap load() {
        File archivo = archivo();
        if (!archivo.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(archivo.getAbsolutePath());
    }

    private File archivo() {
        // getDir creates the directory when it is missing.
        return new File(contexto.getDir(directoryName, Context.MODE_PRIVATE), fileName);
    }
}
