/*
 * Wraps the system LocationManager for one activity and forwards location fixes and provider
 * on/off events to a ServicioGPSListener. activarPeticionesUbicacion first checks permission and
 * whether location is on, possibly showing GpsDeshabilitadoDialog. It then registers a network
 * listener and a GPS listener using the stored minimum time and distance. The first GPS fix
 * removes the network listener, so from then on only GPS fixes arrive.
 * desactivarPeticionesUbicacion unregisters both, and lastKnowPosition runs the same gate before
 * reading cached fixes. Exceptions thrown by the listener callbacks are caught and swallowed.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.servicioGPS;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class ServicioGPS {

    private static final boolean DEBUG = false;

    /**
     * Callback contract: cambioUbicacion receives each fix. cerrar is called when no provider is
     * left on or the user cancels the alert. abrir is called whenever a provider is enabled.
     */
    public interface ServicioGPSListener {
        void cambioUbicacion(Location loc);
        void cerrar();
        void abrir();
    }

    private LocationManager locationManager;
    private ServicioGPSListener listener;
    private Activity actividad;
    private Context context;
    /**
     * Minimum time between updates in milliseconds, passed to requestLocationUpdates. It is kept
     * non-negative by setTiempo, and 0 asks for updates as often as the provider delivers them.
     */
    private long tiempo;
    /**
     * Minimum distance in meters between updates, passed to requestLocationUpdates. It is kept
     * non-negative by setMetros.
     */
    private float metros;
    private String nombreClase;
/*Manejo de Permisos*/
    private GpsDeshabilitadoDialog gpsDeshabilitadoDialog;

    /**
     * Uses 0 ms and 0 m as defaults. A null activity makes setContext throw before any other field
     * is set up.
     */
    public ServicioGPS(final Activity a, final ServicioGPSListener listener) {
        this.setActividad(a);
        this.setContext(a);
        this.listener = listener;
        this.setTiempo(0);
        this.setMetros(0);
        // The manager comes from the application context stored by setContext, not from the
        // activity itself.
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        this.nombreClase = this.getClass().getCanonicalName();
    }

    /*En caso de que el Servicio de GPS se active desde un Activity*/
    public ServicioGPS(final Activity a, final ServicioGPSListener listener, final long tiempo, final float metros) {
        this.setActividad(a);
        this.setContext(a);
        this.listener = listener;
        this.setTiempo(tiempo);
        this.setMetros(metros);
        // Must run after setContext, because setLocationManager throws when context is still null.
        this.setLocationManager();
        this.nombreClase = this.getClass().getCanonicalName();
    }

    public long getTiempo() {
        return this.tiempo;
    }

    public void setTiempo(final long tiempo) {
        // Negative intervals are rejected with an unchecked exception, for example setTiempo(-1).
        if (tiempo < 0) {
            throw new RuntimeException("Solo valores mayores o iguales a cero");
        }
        this.tiempo = tiempo;
    }

    public float getMetros() {
        return this.metros;
    }

    public void setMetros(final float metros) {
        // Written as !(metros >= 0) so that NaN is rejected along with negatives, since any
        // comparison with NaN is false.
        if (!(metros >= 0)) {
            throw new RuntimeException("Solo valores mayores o iguales a cero");
        }
        this.metros = metros;
    }

    /*Asigna la Activity que se recibe ya sea Activity o un Fragment*/

    private void setActividad(final Object o) {
        // Accepts an Activity, or a framework Fragment whose activity is taken. Any other object,
        // including null, leaves actividad null.
        if (o != null && o instanceof Activity) {
            this.actividad = (Activity) o;
        } else if (o != null && o instanceof Fragment) {
            this.actividad = ((Fragment) o).getActivity();
        } else {
            this.actividad = null;
        }
    }


    public void setContext(final Activity a) {
        if (a != null) {
            // Stores the application context rather than the activity.
            this.context = a.getApplicationContext();
        } else {
            throw new RuntimeException("El contexto no puede ser nulo");
        }
    }

    public void setLocationManager() {
        if (this.context != null) {
            this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        } else {
            throw new RuntimeException("El contexto no puede ser nulo");
        }
    }



    /**
     * Valida si el GPS está activo asi como los proveedores de ubicacion para mostrar un mensaje en IU
     */
    @SuppressWarnings("unused")
    private boolean checkLocation() {
        // When location is off, this shows the alert and tells the listener to close. The return
        // value re-checks the providers instead of reusing the first answer.
        if (!this.isLocationEnabled()) {
            this.showAlert();
            try {
                this.listener.cerrar();
            } catch (Exception e) {
            }
        }
        return this.isLocationEnabled();
    }

    public boolean isLocationEnabled() {
        // A missing manager counts as disabled rather than throwing.
        return this.locationManager != null && (this.locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER) || this.locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    private void showAlert() {
        // The dialog is built on the activity, not the application context, because an AlertDialog
        // needs an activity window.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this.actividad);
        dialog.setTitle("Habilitar ubicación")
                .setMessage("Su ubicación se encuentra desactivada en la configuración.\n"
                        + "Por favor habilite su ubicación para usar esta app")
                .setPositiveButton("Configuración de ubicación",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface paramDialogInterface, final int paramInt) {
                                final Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                ServicioGPS.this.actividad.startActivity(myIntent);
                            }
                        })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface paramDialogInterface, final int paramInt) {
                        // Cancel closes the listener only if location is still off at the moment
                        // of the tap.
                        if (!ServicioGPS.this.isLocationEnabled()) {
                            try {
                                ServicioGPS.this.listener.cerrar();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
        try {
            // Skips showing when the activity is finishing, and any exception from show is
            // swallowed.
            if (!this.actividad.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
        }
    }

    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        // Any provider becoming enabled triggers abrir, even if another provider was already on.
        public void onProviderEnabled(String provider) {
            try {
                ServicioGPS.this.listener.abrir();
            } catch (Exception e) {
            }
        }

        public void onProviderDisabled(String provider) {
            try {
                // cerrar fires only when both providers are off. For example, disabling GPS while
                // network is still on does nothing.
                if (!ServicioGPS.this.isLocationEnabled()) {
                    ServicioGPS.this.listener.cerrar();
                }
            } catch (Exception e) {
            }

        }

        @Override
        public void onLocationChanged(Location location) {
            if (ContextCompat.checkSelfPermission(
                    ServicioGPS.this.actividad, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                            ServicioGPS.this.actividad, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                // The first GPS fix unregisters the network listener so that GPS takes over.
                // Network updates stay off until activarPeticionesUbicacion runs again.
                ServicioGPS.this.locationManager.removeUpdates(ServicioGPS.this.networkLocationListener);
                try {
                    ServicioGPS.this.listener.cambioUbicacion(location);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        public void onProviderEnabled(String provider) {
            try {
                ServicioGPS.this.listener.abrir();
            } catch (Exception e) {
            }
        }

        public void onProviderDisabled(String provider) {
            try {
                if (!ServicioGPS.this.isLocationEnabled()) {
                    ServicioGPS.this.listener.cerrar();
                }
            } catch (Exception e) {
            }

        }

        @Override
        public void onLocationChanged(Location location) {
            try {
                // Network fixes are forwarded without a permission check, unlike GPS fixes.
                ServicioGPS.this.listener.cambioUbicacion(location);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Activa las peticiones cada un periodo de tiempo (en milisegundos) y por los specificados metros de distancia.
     */
    public void activarPeticionesUbicacion() {
        // Stops here when permission is missing or location is off. The check may show the dialog
        // or start permission requests.
        if (!revisaPermisoUbicacion()) { return; }

        if (ContextCompat.checkSelfPermission(
                this.actividad, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                        this.actividad, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            try {
                // Both listeners are removed before registering, so a repeated call re-registers
                // them with the current tiempo and metros values.
                this.locationManager.removeUpdates(this.networkLocationListener);
                this.locationManager.removeUpdates(this.gpsLocationListener);
                // Network is registered first and GPS second inside one try block. If the network
                // request throws, the GPS request is skipped.
                this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        this.tiempo, this.metros, this.networkLocationListener);
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.tiempo,
                        this.metros, this.gpsLocationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Desactiva las peticiones cada un periodo de tiempo y por los specificados metros de distancia.
     */
    public void desactivarPeticionesUbicacion() {
        // Listeners are removed only while a location permission is held; without one, this does
        // nothing.
        if (ContextCompat.checkSelfPermission(
                this.actividad, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                        this.actividad, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            this.locationManager.removeUpdates(this.networkLocationListener);
            this.locationManager.removeUpdates(this.gpsLocationListener);
        }
    }


    /*
        Si no tiene permisos o no habilitó la ubicación se le avisa al usuario y
        no sigue con el resto del proceso.
     */
    private boolean revisaPermisoUbicacion () {
        // Without permission, seDebeMostrarExplicacion may start permission requests, and the
        // dialog is shown only when an explanation is due. Both paths return false. With
        // permission, the result is true only if a provider is on; otherwise the dialog is shown
        // and false is returned.
        if (!GpsDeshabilitadoDialog.tienePermisoGPS(actividad)) {
            if (GpsDeshabilitadoDialog.seDebeMostrarExplicacion(actividad)) {
                muestraDialogoGPS();
                return false;
            }
            return false;
        }
        if (!GpsDeshabilitadoDialog.estaHabilitadaUbicacion(actividad)) {
            muestraDialogoGPS();
            return false;
        }
        return true;
    }

    private void muestraDialogoGPS() {
        try {
            // A dialog already attached to a FragmentManager is not shown a second time.
            if (gpsDeshabilitadoDialog != null && gpsDeshabilitadoDialog.isAdded()) {
                return;
            }

            // An existing instance that is not visible is dismissed before being shown again.
            if (gpsDeshabilitadoDialog != null && !gpsDeshabilitadoDialog.isVisible()) {
                gpsDeshabilitadoDialog.dismiss();
            }

            if (gpsDeshabilitadoDialog == null) {
                // Created lazily and then reused, so at most one instance is kept per ServicioGPS.
                gpsDeshabilitadoDialog = new GpsDeshabilitadoDialog();
            }

            if (gpsDeshabilitadoDialog != null) {
                gpsDeshabilitadoDialog.show(actividad.getFragmentManager(), "GpsDeshabilitadoDialog");
            }

        } catch (Exception e) {
        }
    }


    /**
     * Haversine distance with an Earth radius of 6378.137 km, and c times the radius times 1000
     * gives meters. Example: two points 0.001° of latitude apart on the same meridian give dLat ≈
     * 1.745e-5 rad and c ≈ 1.745e-5, so d ≈ 6378.137 × 1.745e-5 × 1000 ≈ 111.3 m.
     */
    public static float getMetros(final float latA, final float lngA, final float latB, final float lngB) {
        final float earthRadius = 6378.137f;
        double dLat = (float) ((latB - latA) * Math.PI / 180);
        double dLng = (float) ((lngB - lngA) * Math.PI / 180);

        float a = (float) (Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(latA * Math.PI / 180) * Math.cos(latB * Math.PI / 180) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2));
        float c = (float) (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
        float d = earthRadius * c * 1000;
        return d;
    }

    public Location lastKnowPosition() {
        if (this.locationManager == null) {
            return null;
        }
        if (!revisaPermisoUbicacion()) { return null; }
        if (ContextCompat.checkSelfPermission(
                this.actividad, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                        this.actividad, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            // Prefers a cached GPS fix, then network, and falls back to the passive provider,
            // whose answer may itself be null.
            if (this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                return this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else if (this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
                return this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                return this.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        }
        // Reached only when the gate passed but neither fine nor coarse permission is held.
        return null;
    }
}
