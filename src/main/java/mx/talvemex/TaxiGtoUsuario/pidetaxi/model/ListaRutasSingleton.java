/*
 * Holds one process-wide list of Ruta objects in an instance created eagerly when the class loads
 * and shared by every caller of getInstance.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import java.util.ArrayList;

public class ListaRutasSingleton {
    private static final ListaRutasSingleton ourInstance = new ListaRutasSingleton();

    private ArrayList<Ruta> listaRutas;

    public static ListaRutasSingleton getInstance() {
        return ourInstance;
    }

    private ListaRutasSingleton() {
        setListaRutas(null);
    }

    public ArrayList<Ruta> getListaRutas() {
        return listaRutas;
    }

    public void setListaRutas(ArrayList<Ruta> listaRutas ) {
        // Null becomes a fresh empty list, so size and clear never meet a null field; a non-null
        // list is kept by reference, so getListaRutas returns that same list.
        if( listaRutas != null ) {
            this.listaRutas = listaRutas;
        } else {
            this.listaRutas = new ArrayList<>();
        }
    }

    public int size() {
        return listaRutas.size();
    }

    public void clear() {
        listaRutas.clear();
    }
}
