/*
 * Turns one Location into a street address on the IntentService worker thread and reports it to a
 * ResultReceiver supplied by the caller. The caller puts the receiver under RECEIVER and the
 * location under LOCATION_DATA_EXTRA. onHandleIntent asks Geocoder for one address and joins its
 * lines. deliverResultToReceiver then packs that text and the separate address parts into a Bundle
 * under the LOCATION_* keys, sent with SUCCESS_RESULT or FAILURE_RESULT. On failure
 * LOCATION_DIRECCION carries the error text and the parts are empty strings.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mx.talvemex.TaxiGtoUsuario.R;

public class ObtenerDireccionIntentService extends IntentService {
    /**
     * Also names the worker thread through the constructor.
     */
    private static final String TAG = "FetchAddressIS";

    /**
     * The receiver where results are forwarded from this service.
     */
    protected ResultReceiver mReceiver;

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public ObtenerDireccionIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String errorMessage = "";

        // Get the location passed to this service through an extra.
        mReceiver = intent.getParcelableExtra(RECEIVER);
        // Without a receiver no result can be delivered, so the request is dropped.
        if (mReceiver == null) {
            return;
        }
        Location locationData = intent.getParcelableExtra(
                LOCATION_DATA_EXTRA);
        // A missing location is reported as a failure with its own message.
        if (locationData == null) {
            errorMessage = getString(R.string.no_location_data_provided);
            deliverResultToReceiver(FAILURE_RESULT, errorMessage,null);
            return;
        }
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        // Stays null when Geocoder throws, so the check below treats an exception like an empty
        // result, while errorMessage keeps the specific reason.
        List<Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(
                    locationData.getLatitude(),
                    locationData.getLongitude(),
                    // Only a single address is requested.
                    1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = getString(R.string.service_not_available);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = getString(R.string.invalid_lat_long_used);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // The "no address found" text is used only when no exception already set a message.
            if (errorMessage.isEmpty()) errorMessage = getString(R.string.no_address_found);
            if (errorMessage.isEmpty()) {
                Log.d("TaxiGtoUsuario", errorMessage);
            }
            deliverResultToReceiver(FAILURE_RESULT, errorMessage, null);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // Fetch the address lines using getAddressLine,
            // join them, and send them to the thread.
            if (address.getMaxAddressLineIndex() > 0) {
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(address.getAddressLine(i));
                }
            } else {
                try {
                    addressFragments.add(address.getAddressLine(0));
                } catch (Exception e) {

                }
            }
            // Lines are joined with the platform line separator; this counts as success even if
            // the joined text is empty.
            deliverResultToReceiver(SUCCESS_RESULT,
                    TextUtils.join(System.getProperty("line.separator"),
                            addressFragments),
                    address);
        }
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private void deliverResultToReceiver(int resultCode, String message, Address address) {
        // A null message is sent as an empty string.
        if (message == null) {
            message = "";
        }
        try {
            String calle = "";
            String numero = "";
            String colonia = "";
            String ciudad = "";
            String estado = "";
            String pais = "";
            String codigoPais = "";
            String codigoPostal = "";
            String comoSeLeDice = "";

            // On failure the parts stay as empty strings; on success any part the Address lacks is
            // stored as null.
            if (address != null) {
                calle = address.getThoroughfare();
                numero = address.getSubThoroughfare();
                colonia = address.getSubLocality();
                ciudad = address.getLocality();
                estado = address.getAdminArea();
                pais = address.getCountryName();
                codigoPais = address.getCountryCode();
                codigoPostal = address.getPostalCode();
                comoSeLeDice = address.getFeatureName();
            }

            Bundle bundle = new Bundle();
            bundle.putString(LOCATION_DIRECCION, message);
            bundle.putString(LOCATION_CALLE, calle);
            bundle.putString(LOCATION_NUMERO, numero);
            bundle.putString(LOCATION_COLONIA, colonia);
            bundle.putString(LOCATION_CIUDAD, ciudad);
            bundle.putString(LOCATION_ESTADO, estado);
            bundle.putString(LOCATION_PAIS, pais);
            bundle.putString(LOCATION_CODIGO_PAIS, codigoPais);
            bundle.putString(LOCATION_CODIGO_POSTAL, codigoPostal);
            bundle.putString(LOCATION_COMO_SE_LE_DICE, comoSeLeDice);

            // Any exception while building or sending the Bundle is swallowed, so the caller gets
            // no result.
            mReceiver.send(resultCode, bundle);
        } catch (Exception e) {
        }
    }

    /**
     * Result codes sent with the Bundle.
     */
    public static final int FAILURE_RESULT = 1;
    public static final int SUCCESS_RESULT = 0;

    public static final String RECEIVER = "RECEIVER";

    public static final String LOCATION_DATA_EXTRA = "LOCATION_DATA_EXTRA";

    /**
     * Bundle key for the joined address text, or for the error message on failure.
     */
    public static final String LOCATION_DIRECCION = "LOCATION_DIRECCION";

    public static final String LOCATION_CALLE = "LOCATION_CALLE";

    public static final String LOCATION_NUMERO = "LOCATION_NUMERO";

    public static final String LOCATION_COLONIA = "LOCATION_COLONIA";

    public static final String LOCATION_CIUDAD = "LOCATION_CIUDAD";

    public static final String LOCATION_ESTADO = "LOCATION_ESTADO";

    public static final String LOCATION_PAIS = "LOCATION_PAIS";

    public static final String LOCATION_CODIGO_PAIS = "LOCATION_CODIGO_PAIS";

    public static final String LOCATION_CODIGO_POSTAL = "LOCATION_CODIGO_POSTAL";

    public static final String LOCATION_COMO_SE_LE_DICE = "LOCATION_COMO_SE_LE_DICE";

    private final static boolean DEBUG = false;
}
