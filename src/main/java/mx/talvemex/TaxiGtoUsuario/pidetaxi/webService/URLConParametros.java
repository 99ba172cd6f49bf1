/*
 * Holds a target URL, a list of name-value parameters and an HTTP method for a WebService call,
 * with the method limited to GET or POST.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.webService;

import java.util.ArrayList;
import java.util.List;

public class URLConParametros {
    private List<NombreValor> parametros;
    private String url;
    private String metodo;


    /**
     * Starts with a null URL, an empty parameter list and GET.
     */
    public URLConParametros() {
        this.url=null;
        parametros=new ArrayList<>();
        setMetodo("GET");
    }

    public URLConParametros(String url) {
        setUrl(url);
        this.parametros=new ArrayList<>();
        setMetodo("GET");
    }

    public URLConParametros(String url, List<NombreValor> parametros) {
        setUrl(url);
        setParametros(parametros);
        setMetodo("GET");
    }

    public URLConParametros(String url, List<NombreValor> parametros, String metodo) {
        setUrl(url);
        setParametros(parametros);
        setMetodo(metodo);
    }


    public List<NombreValor> getParametros() {
        return parametros;
    }

    /**
     * Stores the caller's list object itself and also accepts null.
     */
    public void setParametros(List<NombreValor> parametros) {
        this.parametros=parametros;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url=url;
    }

    public String getMetodo() {
        return metodo;
    }

    /**
     * Only a case-insensitive "POST" gives POST; null and any other text give GET, for example
     * "post" becomes "POST" and "PUT" becomes "GET".
     */
    public void setMetodo(String metodo) {
        if(metodo==null) {
            this.metodo="GET";
        } else if(metodo.compareToIgnoreCase("POST")==0) {
            this.metodo="POST";
        } else {
            this.metodo="GET";
        }
    }
}
