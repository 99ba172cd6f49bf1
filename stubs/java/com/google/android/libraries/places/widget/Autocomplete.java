// Stand-in de com.google.android.libraries.places.widget.Autocomplete (Places SDK): arma el Intent del
// AutocompleteActivity del stand-in y lee su resultado.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    static final String EXTRA_PLACE = "place";
    static final String EXTRA_STATUS_CODE = "status_code";
    static final String EXTRA_STATUS_MESSAGE = "status_message";
    static final String EXTRA_PAIS = "pais";
    // Límites del sesgo: {latitud sur, longitud oeste, latitud norte, longitud este}
    static final String EXTRA_LIMITES = "limites";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_PLACE);
    }

    public static Status getStatusFromIntent(Intent intent) {
        return new Status(intent.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.SUCCESS), intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    public static class IntentBuilder {
        private LocationBias locationBias;
        private String country;

        // El stand-in siempre devuelve id, LatLng, nombre y dirección, y en pantalla completa.
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public IntentBuilder setLocationBias(LocationBias locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        public IntentBuilder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, AutocompleteActivity.class);
            // A LocationBias other than RectangularBounds is not passed on, so this stub ignores
            // it, while the Places SDK applies whatever bias it is given.
            if (locationBias instanceof RectangularBounds) {
                RectangularBounds limites = (RectangularBounds) locationBias;
                intent.putExtra(EXTRA_LIMITES, new double[]{
                        limites.getSouthwest().latitude, limites.getSouthwest().longitude,
                        limites.getNortheast().latitude, limites.getNortheast().longitude});
            }
            intent.putExtra(EXTRA_PAIS, country);
            return intent;
        }
    }
}
