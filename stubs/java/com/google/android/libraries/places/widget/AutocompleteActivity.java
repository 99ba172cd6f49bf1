// Stand-in de com.google.android.libraries.places.widget.AutocompleteActivity (Places SDK): un campo de texto
// y un botón; el texto se busca con el Geocoder de la plataforma (dentro de los límites del sesgo, si los hay)
// y el primer resultado del país pedido vuelve como Place con RESULT_OK. Salir (atrás) da RESULT_CANCELED.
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

import java.io.IOException;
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

    // El Geocoder consulta la red: se usa fuera del hilo principal y el resultado vuelve a él.
    private void busca(final String texto) {
        final double[] limites = getIntent().getDoubleArrayExtra(Autocomplete.EXTRA_LIMITES);
        final String pais = getIntent().getStringExtra(Autocomplete.EXTRA_PAIS);
        final Geocoder geocoder = new Geocoder(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> direcciones;
                    if (limites != null) {
                        direcciones = geocoder.getFromLocationName(texto, 5,
                                limites[0], limites[1], limites[2], limites[3]);
                    } else {
                        direcciones = geocoder.getFromLocationName(texto, 5);
                    }
                    final Address encontrada = primeraDelPais(direcciones, pais);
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
                } catch (final IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent datos = new Intent();
                            datos.putExtra(Autocomplete.EXTRA_STATUS_CODE, CommonStatusCodes.NETWORK_ERROR);
                            datos.putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, e.getMessage());
                            setResult(RESULT_ERROR, datos);
                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    private static Address primeraDelPais(List<Address> direcciones, String pais) {
        if (direcciones == null) {
            return null;
        }
        for (Address direccion : direcciones) {
            if (pais == null || pais.isEmpty() || pais.equalsIgnoreCase(direccion.getCountryCode())) {
                return direccion;
            }
        }
        return null;
    }

    private void terminaConLugar(Address direccion) {
        LatLng latLng = new LatLng(direccion.getLatitude(), direccion.getLongitude());
        Place lugar = new Place(latLng.latitude + "," + latLng.longitude, latLng,
                direccion.getFeatureName(), direccion.getAddressLine(0));
        Intent datos = new Intent();
        datos.putExtra(Autocomplete.EXTRA_PLACE, lugar);
        setResult(RESULT_OK, datos);
        finish();
    }
}
