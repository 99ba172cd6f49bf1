/*
 * Holds a fixed table of country names and dialing codes, and turns it into a JSON array on each
 * call. Several countries share "+1", so a dial code alone does not identify a country.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Países y sus claves de marcación telefónica.
 */
public class Paises {

    /**
     * Each row is {name, dial code}, and row order becomes the order of the JSON array.
     */
    private static final String[][] PAISES = {
            {"Mexico", "+52"},
            {"United States", "+1"},
            {"Canada", "+1"},
            {"Guatemala", "+502"},
            {"Belize", "+501"},
            {"El Salvador", "+503"},
            {"Honduras", "+504"},
            {"Nicaragua", "+505"},
            {"Costa Rica", "+506"},
            {"Panama", "+507"},
            {"Cuba", "+53"},
            {"Dominican Republic", "+1"},
            {"Colombia", "+57"},
            {"Venezuela", "+58"},
            {"Ecuador", "+593"},
            {"Peru", "+51"},
            {"Bolivia", "+591"},
            {"Brazil", "+55"},
            {"Chile", "+56"},
            {"Argentina", "+54"},
            {"Paraguay", "+595"},
            {"Uruguay", "+598"},
            {"Spain", "+34"},
            {"France", "+33"},
            {"Germany", "+49"},
            {"Italy", "+39"},
            {"United Kingdom", "+44"},
            {"China", "+86"},
            {"Japan", "+81"},
            {"South Korea", "+82"}
    };

    /**
     * @return Arreglo JSON de objetos {"name", "dial_code"}; México primero
     */
    public static JSONArray obtenerPaises() {
        JSONArray paises = new JSONArray();
        // If put throws a JSONException, the loop stops and the entries added so far are returned.
        try {
            for (String[] pais : PAISES) {
                JSONObject objeto = new JSONObject();
                objeto.put("name", pais[0]);
                objeto.put("dial_code", pais[1]);
                paises.put(objeto);
            }
        } catch (JSONException e) {
        }
        // A new array is built on every call, so changes by one caller do not affect the next.
        return paises;
    }
}
