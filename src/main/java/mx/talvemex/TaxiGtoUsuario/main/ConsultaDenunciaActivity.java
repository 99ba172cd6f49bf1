/*
 * Lists the complaint folios saved in the "Folios" preferences and, when one is tapped, asks the
 * server for that complaint's current status. Each request posts the folio, its password and an
 * application id through WebService, with this activity as listener, so the reply arrives in
 * exitoWebService or fracasoWebService. A readable reply with a folio opens DenunciaActivity with
 * the parsed fields as extras and finishes this screen. The back key goes to MenuQuejasActivity
 * instead.
 */
package mx.talvemex.TaxiGtoUsuario.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.Objetos.AdaptadorFolioss;
import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.model.Folio;
import mx.talvemex.TaxiGtoUsuario.model.Preferencias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.NombreValor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.URLConParametros;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.WebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que muestra la lista de denuncias realizadas
 */

public class ConsultaDenunciaActivity extends AppCompatActivity implements WebService.WebServiceListener{

    /**
     * Built once in llenarLista and reused, so the item click listener is also registered only
     * once.
     */
    AdaptadorFolioss adaptadorFolios;
    /**
     * Null or an empty array means there is nothing to list; only a toast is shown then.
     */
    Folio [] folios;
    ListView listaFolios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulta_denuncia_lista);

        SharedPreferences preferencias = getSharedPreferences("Folios",  MODE_PRIVATE);
        folios= Preferencias.foliosGuardados(preferencias);

        // listaFolios is assigned only in this branch, and llenarLista dereferences it, so the
        // lookup has to come before that call.
        if(folios != null && folios.length>0) {
            listaFolios= (ListView)findViewById(R.id.listView);
            llenarLista();
        }else{
            Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.no_hay_folios), Toast.LENGTH_SHORT).show();
        }
    }

    //llena la lista de denuncias
    private void llenarLista() {

        // On later calls the adapter already exists, and only the refill below runs.
        if(adaptadorFolios == null) {
            ArrayList<Folio> foliosPedidos = new ArrayList<Folio>();
            // The adapter starts with an empty list; its items come from the folios array further
            // down.
            adaptadorFolios = new AdaptadorFolioss(this.getApplication(), R.layout.renglon_tabla, foliosPedidos);
            listaFolios.setAdapter(adaptadorFolios);

            listaFolios.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adaptadorPadre, View view, int index, long identificador)
                {
                    // The clicked position indexes the adapter, which holds the folios in their
                    // saved order.
                    Folio itemSeleccionado= adaptadorFolios.getItem(index);
                    if (itemSeleccionado != null)
                    {
                        String noFolio= itemSeleccionado.getFolio();
                        String clave= itemSeleccionado.getContraseña();
                        enviarDatosServidor(noFolio,clave);
                    }
                }
            });
        }

        //Llena la lista, verifica si no es nula
        if(folios != null){
            // Clearing first keeps repeated calls from listing the same folio twice.
            adaptadorFolios.clear();
            for(int i=0; i<folios.length; i++)
                adaptadorFolios.add(folios[i]);
        }else{
            adaptadorFolios.clear();
        }
    }

    //Método que funciona como botón de atrás
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // There is no break, and after the menu is started the event still goes to
        // super.onKeyDown, whose value is returned.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(this, MenuQuejasActivity.class);
                startActivity(intent);
                finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends three name/value pairs by POST: "folio", "contrasena" and "aplicacion".
     */
    private void enviarDatosServidor(String folio, String contrasena)
    {
        ArrayList<NombreValor> parametros= new ArrayList<>();
        NombreValor parametroFolio= new NombreValor("folio",folio);
        parametros.add(parametroFolio);
        NombreValor clave= new NombreValor("contrasena",contrasena);
        parametros.add(clave);
        NombreValor uid= new NombreValor("aplicacion","ID_APLICACION_PLACEHOLDER");
        parametros.add(uid);
        URLConParametros urlConParametros = new URLConParametros("https://taxi.servicio.example/index.php?controlador=queja&accion=consultar", parametros, "POST");
        try {
            WebService webService = new WebService(this, "Consultando reporte");
            webService.execute(urlConParametros);
        } catch (Exception e) {
            // A failure to build or start the request is only printed; the user gets no toast from
            // here.
            e.printStackTrace();
        }
    }

/*
 * {"errorConsulta": "false", "folio": "20180124072931117", "estatus": "01. Procesando queja", "fecha": "20180124", "nombre_p": "...", "texto": "velocidad excesiva"}
 * */
    @Override
    public void exitoWebService(String result) {
        // Each field keeps this empty default if its key is never read.
        String errorConsulta="";
        String folio="";
        String estatus="";
        String fecha ="";
        String promovente="";
        String texto="";
        try {
            JSONObject jso= new JSONObject(result);
            // getString throws JSONException when a key is missing, which skips the remaining
            // reads and leaves those fields empty.
            errorConsulta= jso.getString("errorConsulta");
            folio= jso.getString("folio");
            estatus= jso.getString("estatus");
            fecha= jso.getString("fecha");
            fecha = Utilerias.quitaCerosFecha(fecha);
            promovente=jso.getString("nombre_p");
            texto= jso.getString("texto");
        } catch (JSONException e) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.errorFolio), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // The server flag is a string. "true" means the query failed, "false" means it worked, and
        // any other value is shown as the toast text, including the empty default left after a
        // parse failure.
        if("true".compareTo(errorConsulta)== 0) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.errorRespuestaServidor), Toast.LENGTH_SHORT).show();
        }else if("false".compareTo(errorConsulta)== 0)
        {
            // With the "false" flag but an empty folio, nothing happens at all.
            if("".compareTo(folio) != 0)
            {
                //acuse
                Intent intent = new Intent(this, DenunciaActivity.class);
                // "SI" makes DenunciaActivity show the consulta title instead of the acuse title.
                intent.putExtra("realizarBusqueda", "SI");
                intent.putExtra("Folio", "Folio: "+ folio);
                // The status is sent under the "Contraseña" key, so DenunciaActivity shows it in
                // its password field.
                intent.putExtra("Contraseña","Estatus: "+ estatus);
                intent.putExtra("Fecha", fecha);
                intent.putExtra("Promovente", promovente);
                intent.putExtra("Texto", texto);
                startActivity(intent);
                finish();
            }
        }else
        {
            Toast.makeText(getBaseContext(), errorConsulta, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void fracasoWebService(String resultadoBruto) {
        // A null body means no readable reply came back, so a fixed connection message is shown in
        // its place.
        if(resultadoBruto == null)
            Toast.makeText(this,"Error al conectar", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, resultadoBruto, Toast.LENGTH_SHORT).show();
    }
}
