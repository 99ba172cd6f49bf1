/*
 * Shows a past trip on a map by copying the CONCESION, ORIGEN, DESTINO and FECHA strings from the
 * launch Intent into the arguments of a MapsFragment placed in the mapaPopUp container. Both Back
 * and the toolbar home button finish the activity.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import mx.talvemex.TaxiGtoUsuario.R;

public class MapasHistoriaActivity extends AppCompatActivity {

    private MapsFragment fragmentoMapas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapas_historia);

        // getExtras returns null when the Intent carries no extras, so this activity must be
        // started with them.
        Bundle lBundle = getIntent().getExtras();
        String concesion = lBundle.getString("CONCESION");
        String origen = lBundle.getString("ORIGEN");
        String destino = lBundle.getString("DESTINO");
        String date = lBundle.getString("FECHA");

        //Mapa de historial
        fragmentoMapas = new MapsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("CONCESION", concesion);
        bundle.putString("ORIGEN", origen);
        bundle.putString("DESTINO", destino);
        bundle.putString("FECHA", date);

        fragmentoMapas.setArguments(bundle);
        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        // replace leaves only this fragment in the container and does not add it to the back
        // stack.
        fTransaction.replace(R.id.mapaPopUp, fragmentoMapas);
        fTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Home is routed to onBackPressed, which finishes the activity directly.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onBackPressed() {
        finish();
    }
}
