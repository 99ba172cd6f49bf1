package mx.talvemex.TaxiGtoUsuario.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import mx.talvemex.TaxiGtoUsuario.R;

/**
 * Clase que muestra el folio, contraseña y datos de la denuncia según sea el caso
 */
public class DenunciaActivity extends AppCompatActivity {

    /**
     * Shows one complaint either as a receipt or as a query result, all taken from intent extras.
     */
    private TextView folio;
    private TextView pass;
    private TextView fecha;
    private TextView promovente;
    private TextView texto;
    private TextView titulo;
    private TextView servidor;
    private String realizarBusqueda;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_denuncia);
        // The intent must carry extras with a realizarBusqueda value. Any value other than SI
        // shows the receipt title.
        Bundle bundle = getIntent().getExtras();
        realizarBusqueda=bundle.getString("realizarBusqueda");
        titulo= (TextView) findViewById(R.id.tituloAcuse);
        //Compara sí es una busqueda muestra el titulo de "Consulta" sino, muestra el titulo de "Acuse"
        if("SI".compareTo(realizarBusqueda)==0)
        {
            titulo.setText(R.string.consulta);
        }else{
            titulo.setText(R.string.acuse);
        }

        folio= (TextView) findViewById(R.id.folio_acuse);
        folio.setText(bundle.getString("Folio"));
        pass= (TextView) findViewById(R.id.contrasena);
        // For a query this extra holds the status line rather than a password.
        pass.setText(bundle.getString("Contraseña"));
        fecha= (TextView) findViewById(R.id.fecha_denuncia);
        fecha.setText(bundle.getString("Fecha"));
        promovente= (TextView) findViewById(R.id.promovente);
        promovente.setText(bundle.getString("Promovente"));
        //Se agregan saltos de línea al final del texto
        texto=(TextView) findViewById(R.id.texto);
        texto.setText(bundle.getString("Texto")+"\n"+"\n"+"\n"+"\n");

    }
    //Método que funciona como botón de atrás
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back always goes to the saved folio list, whichever screen opened this one.
                Intent intent = new Intent(this, ConsultaDenunciaActivity.class);
                startActivity(intent);
                finish();

        }
        return super.onKeyDown(keyCode, event);
    }
}
