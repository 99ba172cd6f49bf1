/*
 * Shows the user's trip history as a vertical list, or a message when the list is empty. When a
 * logged-in user exists, it first calls ObtenViajesWebService. Then, on success or failure alike,
 * it reads the trips table from the local database and shows it. Without a user it reads the local
 * table straight away. Back and Up both open LoginUsuarioTaxiActivity and finish this screen.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Viaje;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.ObtenViajesWebService;

public class HistoryActivity extends DrawerActivity implements ObtenViajesWebService.ObtenViajesWebServiceListener {

    private RecyclerView rvHistoria;
    private ArrayList<Viaje> viajeArrayList;
    private TextView tvListaVacia;
    private ObtenViajesWebService obtenViajesWebService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Solo cargamos el elemento diferente
        setContentView(R.layout.activity_history);

        tvListaVacia = (TextView) findViewById(R.id.tvListaVacia_History);

        rvHistoria = (RecyclerView) findViewById(R.id.rvHistoria);
        // The RecyclerView's own size does not depend on its content, which lets the list skip
        // relayout when items change.
        rvHistoria.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,false);
        rvHistoria.setLayoutManager(layoutManager);

        // Keeps the display awake for as long as this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        UsuarioTaxi usuario = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(this);

        // The web service receives this activity as its listener, so one of the two callbacks
        // below fills the list once the call ends.
        if(!UsuarioTaxi.esUsuarioTaxiVacio(usuario)) {
            obtenViajesWebService = new ObtenViajesWebService(usuario, this,
                    this, true);
            obtenViajesWebService.obtenViajesWebService();
        } else {
            llenaLista();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up button
            case android.R.id.home:
                // Up goes through the same path as the back key.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Regresamos a la aplicación principal
        Intent intent = new Intent(this,LoginUsuarioTaxiActivity.class);
        startActivity(intent);
        finish();
    }

    // Leemos la tabla de viajes en la base de datos y la mostramos
    private void llenaLista(){
        DBHelper db = DBHelper.getInstance(this);
        // A new adapter is built on every call, so each reload replaces the whole list.
        viajeArrayList = db.readViajeFromDB(false);

        ViajeAdapter viajeAdapter = new ViajeAdapter(viajeArrayList,this);
        rvHistoria.setAdapter(viajeAdapter);
        // Exactly one of the list and the empty message is visible after each load.
        if(viajeArrayList.isEmpty()){
            rvHistoria.setVisibility(View.GONE);
            tvListaVacia.setVisibility(View.VISIBLE);
        } else{
            rvHistoria.setVisibility(View.VISIBLE);
            tvListaVacia.setVisibility(View.GONE);
        }
    }

    @Override
    public void exitoObtenViajesWebService(String mensaje) {
        // The list is reloaded from the local database after success and after failure alike; the
        // message is not shown.
        llenaLista();
    }

    @Override
    public void fracasoObtenViajesWebService(String mensaje) {
        llenaLista();
    }

    @Override
    public List<Integer> listaIDSCajasTexto() {
        return null;
    }
}
