package mx.talvemex.TaxiGtoUsuario.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.model.Preferencias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi.ActivityQuitaTeclado;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.NombreValor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.URLConParametros;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.WebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que permite consultar la denuncia por medio de un formulario
 * que recibe el folio y contraseña de dicha denuncia si la consulta es correcta
 * se guarda dicha denuncia en las preferencias
 */
public class ConsultaDenunciaFormaActivity extends ActivityQuitaTeclado implements View.OnClickListener, WebService.WebServiceListener {

    /**
     * Form to look up one complaint by folio and password. A successful lookup is saved so it
     * appears in ConsultaDenunciaActivity.
     */
    EditText Folio;
    EditText Contrasena;
    Button Enviar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulta_denuncia);

        Folio= (EditText)findViewById(R.id.editTextFolio);
        Contrasena= (EditText)findViewById(R.id.editTextPass);
        Enviar= (Button) findViewById(R.id.botonConsultar);
        Enviar.setOnClickListener(this);

    }

    //Cada id de los componentes es guardado en una lista para posteriormente implementar la clase de activity quita el teclado
    @Override
    public List<Integer> listaIDSCajasTexto() {
        List<Integer> listaCajas = new ArrayList<>();
        listaCajas.add(R.id.editTextFolio);
        listaCajas.add(R.id.editTextPass);
        return listaCajas;
    }

    //Método que funciona como botón de atrás
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back always opens the complaints menu and closes this screen. There is no break,
                // so the key event still reaches the superclass afterwards.
                Intent intent = new Intent(this, MenuQuejasActivity.class);
                startActivity(intent);
                finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    //Procedimiento que se encarga de enviar los parametros
    //para realizar la consulta del folio de una denuncia
    private void enviarDatosServidor(String folio, String contrasena)
    {
        //Servicio que recibe los scrips con los parametros de folio, contraseña y el identificador de la aplicación
        ArrayList<NombreValor> parametros= new ArrayList<>();
        // These are the same three parameters and endpoint that ConsultaDenunciaActivity uses, so
        // keep the two in step.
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
            e.printStackTrace();
        }
    }

    /*
    * {"errorConsulta": "false", "folio": "20180124072931117", "estatus": "01. Procesando queja", "fecha": "20180124", "nombre_p": "...", "texto": "velocidad excesiva"}
    * */
    //Procediento que se invoca cuando el web service se ejecutó exitosamente, con los parametros y la url envía un JSONObject
    //Donde el JSONObject tiene los siguientes datos
    @Override
    public void exitoWebService(String result) {
        // These stay empty if the body fails to parse. Fields read before a missing key keep their
        // values, and an empty errorConsulta ends in the last branch.
        String errorConsulta="";
        String folio="";
        String estatus="";
        String fecha ="";
        String promovente="";
        String texto="";
        //Se procesa el JSONObject y se recuperan los datos del parametro "result"
        try {
            JSONObject jso= new JSONObject(result);
            errorConsulta= jso.getString("errorConsulta");
            folio= jso.getString("folio");
            estatus= jso.getString("estatus");
            fecha= jso.getString("fecha");
            //Método para quitar los ceros del nùmero de la fecha
            fecha = Utilerias.quitaCerosFecha(fecha);
            promovente=jso.getString("nombre_p");
            texto= jso.getString("texto");
        } catch (JSONException e) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.errorFolio), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        //Compara si se recibe un mensaje de error, manda el mensaje de error si en dado caso
        //Compara el parametro "errorConsulta" si es falso muestra la
        //pantalla de DenunciaActivity
        if("true".compareTo(errorConsulta)== 0) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.errorRespuestaServidor), Toast.LENGTH_SHORT).show();
        }else if("false".compareTo(errorConsulta)== 0)
        {
            // With false but an empty folio, nothing is shown and nothing is saved.
            if("".compareTo(folio) != 0)
            {
                //acuse
                Intent intent = new Intent(this, DenunciaActivity.class);
                // The extra keys must match what DenunciaActivity reads. Contraseña holds the
                // status line here, not the password.
                intent.putExtra("realizarBusqueda", "SI");
                intent.putExtra("Folio", "Folio: "+ folio);
                intent.putExtra("Contraseña","Estatus: "+ estatus);
                intent.putExtra("Fecha", fecha);
                intent.putExtra("Promovente", promovente);
                intent.putExtra("Texto", texto);
                startActivity(intent);
                finish();
                // finish only schedules closing, so these lines still run. The saved date is the
                // converted one. The password is re-read from the field, which
                // estanDatosMinimosRequeridos has trimmed.
                SharedPreferences preferencias = getSharedPreferences("Folios",  MODE_PRIVATE);
                Preferencias.addFolio(fecha,folio,Contrasena.getText().toString(), preferencias);
            }
        }else
        {
            //Cualquier otro valor de "errorConsulta" se muestra como mensaje
            Toast.makeText(getBaseContext(), errorConsulta, Toast.LENGTH_SHORT).show();
        }
    }

    //Muestra el mensaje de error del web service
    @Override
    public void fracasoWebService(String resultadoBruto) {
        if(resultadoBruto == null)
            Toast.makeText(this,"Error al conectar", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, resultadoBruto, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view)
    {
        // The request goes out only once both fields hold text after trimming.
        if(view.getId() == R.id.botonConsultar)
        {
            if(estanDatosMinimosRequeridos())
            {
                enviarDatosServidor(Folio.getText().toString(), Contrasena.getText().toString());
            }
        }
    }

    public boolean estanDatosMinimosRequeridos()
    {

        // Trimmed values are written back into the fields, so the request and the saved password
        // use the same text the user now sees.
        Folio.setText(Folio.getText().toString().trim());
        Contrasena.setText(Contrasena.getText().toString().trim());
        // The folio is checked first. Only the first empty field gets the message and the focus.
        if (Folio.getText().toString().equals(""))
        {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.errorFolioVacio), Toast.LENGTH_SHORT).show();
            Folio.requestFocus();
            return false;
        }
        else if (Contrasena.getText().toString().equals(""))
        {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.errorContrasenaVacia), Toast.LENGTH_SHORT).show();
            Contrasena.requestFocus();
            return false;
        }
        return true;
    }

}
