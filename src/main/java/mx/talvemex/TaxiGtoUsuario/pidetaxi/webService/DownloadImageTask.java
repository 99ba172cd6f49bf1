/*
 * Loads a bitmap into an ImageView in the background and falls back to a default drawable. An
 * empty URL goes straight to that drawable. Otherwise a copy in the "images" directory is tried
 * first, named from the URL, unless the caller forces a download. Next it downloads the URL and
 * writes the result back to that directory. onPostExecute then shows whatever bitmap was produced.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.ImageSaver;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.TaximetroUtils;

/**
 * Usado para bajar y guardar en disco una imagen.
 *
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView bmImage;
    /**
     * Resource id of the fallback drawable, which obtenAvatar returns whenever no cached or
     * downloaded bitmap is available.
     */
    private int drawableDefault;
    private android.content.Context context;
    /**
     * When true, the cache lookup is skipped and the image is always downloaded, though the
     * download is still saved to the cache.
     */
    private boolean forzarLeerInternet;

    public DownloadImageTask(Context context, ImageView bmImage, int drawableDef) {
        this.bmImage = bmImage;
        this.context = context;
        this.drawableDefault = drawableDef;
        this.forzarLeerInternet = false;
    }

    public DownloadImageTask(Context context, ImageView bmImage, int drawableDef, boolean forzarLeerInternet) {
        this.bmImage = bmImage;
        this.context = context;
        this.drawableDefault = drawableDef;
        this.forzarLeerInternet = forzarLeerInternet;
    }

    protected android.graphics.Bitmap doInBackground(String... urls) {
        // Only the first URL is used.
        String urlImage = urls[0];
        Bitmap bitmap = null;

        // No puede ser un cadena vacía.
        if ("".compareTo(urlImage) == 0) {
            return obtenAvatar();
        }

        // Obten el nombre de la imagen.
        String nombreImagen = TaximetroUtils.nombreArchivo(urlImage);

        // Verifica si la imagen está guardada.
        if (!this.forzarLeerInternet) {
            try {
                // Any error while loading from disk is ignored, and a null bitmap falls through to
                // the network read.
                ImageSaver imagen = new ImageSaver(this.context).
                        setFileName(nombreImagen).
                        setDirectoryName("images");
                bitmap = imagen.load();

                if (bitmap != null) {
                    return bitmap;
                }
            } catch (Exception ex) {
                ;
            }
        }

        // Lectura de la imagen por internet.
        try (InputStream in = new URL(urlImage).openStream()) {
            // decodeStream returns null for data it cannot decode, which ends in the default
            // drawable below.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return obtenAvatar();
        }

        // Guarda la imagen en cache
        try {
            new ImageSaver(this.context).
                    setFileName(nombreImagen).
                    setDirectoryName("images").
                    save(bitmap);
        } catch (Exception ex) {
            ;
        }

        if (bitmap != null) {
            return bitmap;
        } else {
            return obtenAvatar();
        }
    }

    /**
     * Runs on the UI thread; a null result means even the default drawable failed, so the view
     * keeps its current image.
     */
    protected void onPostExecute(Bitmap result) {
        if (result != null)
            bmImage.setImageBitmap(result);
    }

    /**
     * Any failure, for example a drawable that is not a BitmapDrawable, yields null.
     */
    public android.graphics.Bitmap obtenAvatar() {
        try {
            return ((BitmapDrawable) this.context.getResources().getDrawable(this.drawableDefault)).getBitmap();
        } catch (Exception ex) {
            return null;
        }
    }
}
