/*
 * Turns a Uri into a filesystem path by branching on its form. Document URIs are decoded according
 * to their provider authority, other content URIs and file URIs are handled directly, and anything
 * else yields null. Where the path must be looked up, columnaData queries the _data column and
 * returns null on any error or empty result.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Obtiene la ruta en disco de un archivo elegido por el usuario.
 */
public class FileUtils {

    /**
     * @param uri Uri content:// (documentos, medios, descargas) o file://
     * @return La ruta del archivo, o null si no tiene
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            // Document ids have the form "type:value". For example, "primary:DCIM/a.jpg" gives
            // partes {"primary", "DCIM/a.jpg"}.
            String[] partes = id.split(":");
            String autoridad = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(autoridad)) {
                // Only the primary volume is mapped to a path. Ids for other volumes fall through
                // to null.
                if ("primary".equalsIgnoreCase(partes[0]) && partes.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + partes[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(autoridad)) {
                // A "raw:" id already holds the path. For example, "raw:/storage/x.pdf" gives
                // "/storage/x.pdf".
                if (id.startsWith("raw:")) {
                    return id.substring(4);
                }
                try {
                    // Other download ids must be numeric. A non-numeric id makes parseLong throw,
                    // and the method returns null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                    return columnaData(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(autoridad) && partes.length > 1) {
                Uri contentUri = null;
                // The type part picks the media table and the value part is the row _id. For
                // example, "image:42" queries Images with _id=42.
                if ("image".equals(partes[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(partes[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(partes[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    return columnaData(context, contentUri, "_id=?", new String[]{partes[1]});
                }
            }
            // Unknown authorities, ids without a value part and unmatched media types all end here
            // with null.
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return columnaData(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /** Lee la columna _data (ruta del archivo) de un content provider */
    private static String columnaData(Context context, Uri uri, String seleccion, String[] argumentos) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, seleccion, argumentos, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the column is absent, and the catch turns that
                // into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            return null;
        } finally {
            // The cursor is closed on every path, including the early returns.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
