/*
 * Fills spinners with fixed Spanish option lists for transport mode, municipalities and states.
 * Each list is a string array whose index 0 holds the localized "select an option" text, shown
 * through the renglon_spinner row layout. The municipality and state lists also preselect one
 * entry by a hard-coded index.
 */
package mx.talvemex.TaxiGtoUsuario;

import android.app.Application;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class Informacion {
    public static void llenaModalidad(Spinner spinner, Application application) {
        // The array size must equal the highest index assigned plus one; adding an option without
        // growing the array throws ArrayIndexOutOfBoundsException.
        String[] listaModalidades = new String[4];
        // Putting the placeholder at 0 means real choices start at index 1, so a selected position
        // of 0 means nothing was picked.
        listaModalidades[0] = application.getResources().getString(R.string.seleccionarOpcion);
        listaModalidades[1] = "Camión colectivo";
        listaModalidades[2] = "Taxi";
        listaModalidades[3] = "Otro";
        ArrayAdapter<String> adaptador = new ArrayAdapter<>(application, R.layout.renglon_spinner, listaModalidades);
        spinner.setAdapter(adaptador);
    }

    public static void llenaMunicipios(Spinner spinner, Application application) {
        // Nineteen slots: the placeholder plus eighteen municipality names.
        String[] listaMunicipios = new String[19];
        listaMunicipios[0] = application.getResources().getString(R.string.seleccionarOpcion);
        listaMunicipios[1] = "Amealco de Bonfil";
        listaMunicipios[2] = "Arroyo Seco";
        listaMunicipios[3] = "Cadereyta de Montes";
        listaMunicipios[4] = "Colón";
        listaMunicipios[5] = "Corregidora";
        listaMunicipios[6] = "El Marqués";
        listaMunicipios[7] = "Ezequiel Montes";
        listaMunicipios[8] = "Huimilpan";
        listaMunicipios[9] = "Jalpan de Serra";
        listaMunicipios[10] = "Landa de Matamoros";
        listaMunicipios[11] = "Peñamiller";
        listaMunicipios[12] = "Pedro Escobedo";
        listaMunicipios[13] = "Pinal de Amoles";
        listaMunicipios[14] = "Querétaro";
        listaMunicipios[15] = "San Joaquín";
        listaMunicipios[16] = "San Juan del Río";
        listaMunicipios[17] = "Tequisquiapan";
        listaMunicipios[18] = "Tolimán";
        // The adapter takes the Application as its context, so it holds no reference to an
        // activity.
        ArrayAdapter<String> adaptador = new ArrayAdapter<>(application, R.layout.renglon_spinner, listaMunicipios);
        spinner.setAdapter(adaptador);
        // Index 14 is "Querétaro" in the list above. Inserting or reordering entries before it
        // moves the default to the wrong item. The second argument animates the selection change.
        spinner.setSelection(14, true);
    }

    public static void llenarEstados(Spinner spinner, Application application) {
        // Thirty-three slots: the placeholder plus thirty-two state names.
        String listaEstados[] = new String[33];
        listaEstados[0] = application.getResources().getString(R.string.seleccionarOpcion);
        listaEstados[1] = "Aguascalientes";
        listaEstados[2] = "Baja California";
        listaEstados[3] = "Baja California Sur";
        listaEstados[4] = "Campeche";
        listaEstados[5] = "Chiapas";
        listaEstados[6] = "Chihuahua";
        listaEstados[7] = "Coahuila";
        listaEstados[8] = "Colima";
        listaEstados[9] = "Distrito Federal";
        listaEstados[10] = "Durango";
        listaEstados[11] = "Estado de México";
        listaEstados[12] = "Guanajuato";
        listaEstados[13] = "Guerrero";
        listaEstados[14] = "Hidalgo";
        listaEstados[15] = "Jalisco";
        listaEstados[16] = "Michoacán";
        listaEstados[17] = "Morelos";
        listaEstados[18] = "Nayarit";
        listaEstados[19] = "Nuevo León";
        listaEstados[20] = "Oaxaca";
        listaEstados[21] = "Puebla";
        listaEstados[22] = "Querétaro";
        listaEstados[23] = "Quintana Roo";
        listaEstados[24] = "San Luis Potosí";
        listaEstados[25] = "Sinaloa";
        listaEstados[26] = "Sonora";
        listaEstados[27] = "Tabasco";
        listaEstados[28] = "Tamaulipas";
        listaEstados[29] = "Tlaxcala";
        listaEstados[30] = "Veracruz";
        listaEstados[31] = "Yucatán";
        listaEstados[32] = "Zacatecas";
        ArrayAdapter<String> adaptador = new ArrayAdapter<>(application, R.layout.renglon_spinner, listaEstados);
        spinner.setAdapter(adaptador);
        // Index 22 is "Querétaro" among the states, counting the placeholder at 0, so this default
        // also depends on the list order.
        spinner.setSelection(22, true);
    }
}
