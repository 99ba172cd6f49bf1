/*
 * Keeps the user's personal data, trip folios, notifications and a version number in a
 * SharedPreferences instance passed in by the caller. Preferences hold no arrays, so folios and
 * notifications are stored as lists: a counter key plus keys with an index suffix from 0 to
 * count-1. The add methods append at index count, skipping duplicates, and the read methods
 * rebuild arrays from that same range. Every write goes through an editor and apply, which updates
 * memory at once and saves to disk in the background.
 */
package mx.talvemex.TaxiGtoUsuario.model;

import android.content.SharedPreferences;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.NombreValor;

public class Preferencias {

    /**
     * Stores each name/value pair as a string preference keyed by its name; if a name appears
     * twice, the later value wins.
     */
    public static void guardaDatosPersonales(ArrayList<NombreValor> datosPersonales, SharedPreferences preferencias) {
        SharedPreferences.Editor editor = preferencias.edit();

        for (int i = 0; i < datosPersonales.size(); i++) {
            editor.putString(datosPersonales.get(i).getNombre(), datosPersonales.get(i).getValor());
        }

        editor.apply();
    }

    /**
     * Marks that no personal data is stored and blanks the three name fields; the address, phone
     * and email keys keep their values.
     */
    public static void borrarDatos(SharedPreferences preferencias) {
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putString("HayDatos", "NO");
        editor.putString("nombreP", "");
        editor.putString("apellidoPaternoP", "");
        editor.putString("apellidoMaternoP", "");
        editor.apply();
    }

    /**
     * Returns 14 strings in a fixed order that callers must index by position: the HayDatos flag
     * (default NO), three name parts, seven address fields from calleP to municipioP, two phones
     * and the email, each defaulting to empty.
     */
    public static ArrayList<String> datosGuardados(SharedPreferences preferencias) {
        ArrayList<String> datosPersonales = new ArrayList<>();
        datosPersonales.add(preferencias.getString("HayDatos", "NO"));
        datosPersonales.add(preferencias.getString("nombreP", ""));
        datosPersonales.add(preferencias.getString("apellidoPaternoP", ""));
        datosPersonales.add(preferencias.getString("apellidoMaternoP", ""));
        datosPersonales.add(preferencias.getString("calleP", ""));
        datosPersonales.add(preferencias.getString("domicilioConocido", ""));
        datosPersonales.add(preferencias.getString("numeroExteriorP", ""));
        datosPersonales.add(preferencias.getString("numeroInteriorP", ""));
        datosPersonales.add(preferencias.getString("coloniaP", ""));
        datosPersonales.add(preferencias.getString("estadoP", ""));
        datosPersonales.add(preferencias.getString("municipioP", ""));
        datosPersonales.add(preferencias.getString("telefonoFijoP", ""));
        datosPersonales.add(preferencias.getString("celularP", ""));
        datosPersonales.add(preferencias.getString("correoElectronicoP", ""));

        return datosPersonales;
    }

    /**
     * Folios live under no_folios plus fechaHora<i>, folio<i> and contrasena<i>. A new folio is
     * appended at index count: with no_folios at 2 it writes fechaHora2, folio2 and contrasena2
     * and sets no_folios to 3. A folio already present leaves everything unchanged.
     */
    public static void addFolio(String fecha, String folio, String password, SharedPreferences preferencias) {
        SharedPreferences.Editor editor = preferencias.edit();

        int no_folios = preferencias.getInt("no_folios", 0);
        boolean existe = false;

        //Checar si se debe insertar el nuevo folio
        for (int i = 0; i < no_folios; i++) {
            // The scan does not stop at a match and only sets the flag, so any matching entry
            // blocks the append.
            if (preferencias.getString("folio" + i, "").equals(folio)) {
                existe = true;
            }
        }

        if (!existe) {
            // The counter and the three entries go into the same apply, so they are saved
            // together.
            editor.putInt("no_folios", no_folios + 1);
            editor.putString("fechaHora" + no_folios, fecha);
            editor.putString("folio" + no_folios, folio);
            editor.putString("contrasena" + no_folios, password);

            editor.apply();
        }
    }

    /**
     * Uses the same indexed-list scheme as addFolio under no_notificaciones, with notificacion<i>
     * holding the id that is checked for duplicates.
     */
    public static void addNotificacion(String idMensaje, String titulo, String mensaje, SharedPreferences preferencias) {
        SharedPreferences.Editor editor = preferencias.edit();

        int no_notificaciones = preferencias.getInt("no_notificaciones", 0);
        boolean existe = false;

        //Checar si se debe insertar la nueva notificacion
        for (int i = 0; i < no_notificaciones; i++) {
            if (preferencias.getString("notificacion" + i, "").equals(idMensaje)) {
                existe = true;
            }
        }

        if (!existe) {
            editor.putInt("no_notificaciones", no_notificaciones + 1);
            editor.putString("notificacion" + no_notificaciones, idMensaje);
            editor.putString("titulo" + no_notificaciones, titulo);
            editor.putString("mensaje" + no_notificaciones, mensaje);

            editor.apply();
        }
    }

    /**
     * Rebuilds folios in insertion order from index 0 to no_folios-1. A missing key yields an
     * empty string, and a count of 0 yields an empty array.
     */
    public static Folio[] foliosGuardados(SharedPreferences preferencias) {
        int no_folios = preferencias.getInt("no_folios", 0);
        Folio[] arrayFolios = new Folio[no_folios];
        String fechaHora, folio, contrasena;

        for (int i = 0; i < no_folios; i++) {
            fechaHora = preferencias.getString("fechaHora" + i, "");
            folio = preferencias.getString("folio" + i, "");
            contrasena = preferencias.getString("contrasena" + i, "");

            arrayFolios[i] = new Folio(fechaHora, folio, contrasena);
        }

        return arrayFolios;
    }

    public static Notificacion[] notificacionesGuardadas(SharedPreferences preferencias) {
        int no_notificaciones = preferencias.getInt("no_notificaciones", 0);
        Notificacion[] arrayNotificaciones = new Notificacion[no_notificaciones];
        String idMensaje, titulo, mensaje;

        for (int i = 0; i < no_notificaciones; i++) {
            idMensaje = preferencias.getString("notificacion" + i, "");
            titulo = preferencias.getString("titulo" + i, "");
            mensaje = preferencias.getString("mensaje" + i, "");

            // No date is stored for these entries, so fecha is always empty here.
            arrayNotificaciones[i] = new Notificacion(idMensaje,"", titulo, mensaje);
        }

        return arrayNotificaciones;
    }

    /**
     * Returns the stored version number, or 0 if none was ever saved.
     */
    public static int getNumeroVersion(SharedPreferences preferencias) {
        return preferencias.getInt("numeroVersion",0);
    }

    public static void setNumeroVersion(int numeroVersion, SharedPreferences preferencias) {
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putInt("numeroVersion", numeroVersion);
        editor.apply();
    }
}
