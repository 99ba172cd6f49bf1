// Stand-in de com.google.android.libraries.places.widget.AutocompleteActivity (Places SDK): un campo de texto
// y un botón; el texto se busca con el Geocoder de la plataforma y vuelve como Place con RESULT_OK el primer
// resultado del país pedido, prefiriendo, como el sesgo de Places, uno dentro de sus límites (si los hay).
// Salir (atrás) da RESULT_CANCELED.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    private EditText mTexto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mTexto = new EditText(this);
        mTexto.setHint("Buscar lugar");
        mTexto.setSingleLine(true);
        Button boton = new Button(this);
        boton.setText("Buscar");
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                busca(mTexto.getText().toString());
            }
        });
        layout.addView(mTexto);
        layout.addView(boton);
        setContentView(layout);
    }

    // El Geocoder consulta la red y responde en otro hilo; el resultado vuelve al hilo principal.
    private void busca(String texto) {
        final double[] limites = getIntent().getDoubleArrayExtra(Autocomplete.EXTRA_LIMITES);
        final String pais = getIntent().getStringExtra(Autocomplete.EXTRA_PAIS);
        new Geocoder(this).getFromLocationName(texto, 5, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> direcciones) {
                final Address encontrada = eligeDireccion(direcciones, pais, limites);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (encontrada == null) {
                            mTexto.setError("Sin resultados");
                        } else {
                            terminaConLugar(encontrada);
                        }
                    }
                });
            }

            @Override
            public void onError(final String mensaje) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent datos = new Intent();
                        // Every Geocoder failure is reported as NETWORK_ERROR, while the Places
                        // SDK returns the status code of the failure that actually happened.
                        datos.putExtra(Autocomplete.EXTRA_STATUS_CODE, CommonStatusCodes.NETWORK_ERROR);
                        datos.putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, mensaje);
                        setResult(RESULT_ERROR, datos);
                        finish();
                    }
                });
            }
        });
    }

    // {latitud sur, longitud oeste, latitud norte, longitud este}
    private static Address eligeDireccion(List<Address> direcciones, String pais, double[] limites) {
        Address primera = null;
        for (Address direccion : direcciones) {
            if (pais == null || pais.isEmpty() || pais.equalsIgnoreCase(direccion.getCountryCode())) {
                if (limites == null || (direccion.getLatitude() >= limites[0] && direccion.getLatitude() <= limites[2]
                        && direccion.getLongitude() >= limites[1] && direccion.getLongitude() <= limites[3])) {
                    return direccion;
                }
                if (primera == null) {
                    primera = direccion;
                }
            }
        }
        return primera;
    }

    private void terminaConLugar(Address direccion) {
        LatLng latLng = new LatLng(direccion.getLatitude(), direccion.getLongitude());
        // The id is just the coordinates as text, not a Places place ID, so it can't be used for
        // Places lookups the way a real Place id can.
        Place lugar = new Place(latLng.latitude + "," + latLng.longitude, latLng,
                direccion.getFeatureName(), direccion.getAddressLine(0));
        Intent datos = new Intent();
        datos.putExtra(Autocomplete.EXTRA_PLACE, lugar);
        setResult(RESULT_OK, datos);
        finish();
    }
}
