/*
 * Lets the user choose where a taxi trip starts, using a map picker fragment. It first checks for
 * a trip already in progress and, if one is found, opens the trip map screen instead. Otherwise it
 * reads any origin and destination passed in the intent and shows the picker. Each time the picker
 * settles on a location, the nearby-taxi web service is pointed at that location and restarted,
 * and its results are passed back to the picker. When the user confirms, the origin is checked
 * against the origin geofences. Inside one, origin and destination go to the destination screen;
 * outside all of them, an error dialog is shown.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.pedirTaxi;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Geocerca;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Sesion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.SesionUsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Ubicacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.UsuarioTaxi;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.Vehiculo;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.model.VehiculoMapa;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.utils.AccionesDialog;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.AvisoNotificacion;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.ObtenTaxisCercanosWebService;

public class SeleccionaOrigenActivity extends DrawerActivity implements LocationPickerFragment.LocationPickerFragmentListener, ObtenTaxisCercanosWebService.ObtenTaxisCercanosWebServiceListener {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //region Constantes
    private static final boolean VERSION_MAPA = false;
    //endregion
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //region Variables
    private LocationPickerFragment mFragmentoLocationPicker;
    private Ubicacion mUbicacionOrigen;
    private Ubicacion mUbicacionDestino;
    private float mZoomInicial;
    private int mTiltInicial;
    private ObtenTaxisCercanosWebService mObtenTaxisCercanosWebService;
    //endregion
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //region Eventos
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selecciona_origen);

        // When viajeEnProceso has already started another screen and finished this one, the rest
        // of the setup is skipped.
        if(viajeEnProceso()) return;

        // Passed to the picker in displayFragment as its starting zoom and tilt.
        mZoomInicial = 18;
        mTiltInicial = 0;


        // Both extras may be absent, in which case a null origin is handed to the picker.
        if(getIntent()!=null){
            mUbicacionOrigen = getIntent().getParcelableExtra("UBICACION_ORIGEN");
            mUbicacionDestino = getIntent().getParcelableExtra("UBICACION_DESTINO");
        }

       // After recreation the fragment manager restores the picker itself, so adding it again
       // would stack a second copy. Instead, the existing one is looked up by its container id.
       if (savedInstanceState == null) displayFragment();
       else mFragmentoLocationPicker = (LocationPickerFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentSelecionaOrigen);
    }

    @Override
    public List<Integer> listaIDSCajasTexto() {
        return null;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Tints the inherited menu button white whenever a layout is set, after the base call has
        // put the layout in place.
        super.setContentView(layoutResID);
        mIvBotonMenu.setColorFilter(ContextCompat.getColor(this, R.color.colorBlanco));
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed, so neither the activity nor the fragment back stack reacts.
        // The screen is left only through the flows below.
        return;
    }

    private boolean viajeEnProceso(){
        // Stops any nearby-taxi polling before this screen may be replaced.
        cancelarSolicitudes();
        Vehiculo vehiculo =  Sesion.vehiculoLogeado(this, "MiViaje");
        String codigoAletorio = Sesion.getCodigoAleatorio(this, "MiViaje");
        // Both a non-empty vehicle and a non-empty random code must be stored under the MiViaje
        // key to count as a trip in progress.
        if(!Vehiculo.esVehiculoVacio(vehiculo) && codigoAletorio.compareTo("")!=0){
            Intent intent = new Intent(this, MapaPideTaxi2Activity.class);

            startActivity(intent);
            // Finishing keeps back navigation from returning to origin selection during a trip.
            finish();

            return true;
        }
        return false;
    }

    //endregion
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //region Metodos

    public void displayFragment(){
        mFragmentoLocationPicker = LocationPickerFragment.newInstance(mZoomInicial, mTiltInicial, getString(R.string.texto_pregunta_origen),getString(R.string.texto_boton_origen), mUbicacionOrigen, true);

        // The commit allows state loss so it does not throw if the activity state has already been
        // saved.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentSelecionaOrigen, mFragmentoLocationPicker)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public void closeFragment(){
        FragmentManager  fm = getSupportFragmentManager();

        // The picker is null when onCreate returned early for a trip in progress, so there is
        // nothing to remove.
        if(mFragmentoLocationPicker!=null)
              fm.beginTransaction().remove(mFragmentoLocationPicker).commitAllowingStateLoss();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling so no results arrive for a destroyed activity, then detaches the picker.
        cancelarSolicitudes();
        closeFragment();
    }

    @Override
    public void onClickButtonSiguiente(Ubicacion ubicacion) {
        // The notification settings check runs only on API 26 and up. The dialog does not block
        // the flow, so the geofence check below runs either way.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(!AvisoNotificacion.verificaEstadoNotificaciones(this)){
                AccionesDialog confirmar = new AccionesDialog();
                // Skips the dialog when the activity is already finishing, since it could not be
                // shown over a closing window.
                if(!isFinishing()){
                    confirmar.confirmar(this,
                            "Ajuste de notificaciones",
                            "Debe seleccionar al menos:\n* Permitir notificaciones\n* Banners\n* Mostrar notificaciones en pantalla de bloqueo",
                            "Ok",
                            "Cancelar",
                            abrirAjustesNotificaciones(),
                            null
                    );
                }
            }
        }

        mUbicacionOrigen = ubicacion;
        // Looks up the origin geofences that contain the chosen coordinate.
        List<Geocerca> geocercas = Geocerca.obtenListaDeGeocercasOrigen(this, mUbicacionOrigen.getCoordenadaLatLng());

        // A null or empty list means the point lies outside every origin zone.
        if(geocercas != null && geocercas.size() > 0 ){
            // Polling stops before the hand-off. The destination is passed along unchanged, so a
            // value chosen earlier survives.
            cancelarSolicitudes();
            Intent intent = new Intent(this, SeleccionaDestinoActivity.class);
            intent.putExtra("UBICACION_ORIGEN",mUbicacionOrigen);
            intent.putExtra("UBICACION_DESTINO",mUbicacionDestino);
            startActivity(intent);
            finish();
        }else{
            AccionesDialog confirmar = new AccionesDialog();

            // A single-button dialog with no actions, which only informs the user.
            confirmar.confirmar(
                    this,
                    getResources().getText(R.string.app_name).toString(),
                    getResources().getText(R.string.error_origen).toString(),
                    getResources().getText(R.string.aceptar).toString(),
                    null,
                    null,
                    null
            );

        }
    }

    private Runnable abrirAjustesNotificaciones(){
        return new Runnable(){
            public void run(){
                // Any exception while opening settings is swallowed, so pressing Ok simply closes
                // the dialog.
                try{
                    AvisoNotificacion.abreAjusteNotificaciones(SeleccionaOrigenActivity.this);
                }catch (Exception ex){}
            }
        };
    }

    @Override
    public void seEstablecioUbicacion(Ubicacion ubicacion) {
        UsuarioTaxi usuarioTaxi = SesionUsuarioTaxi.obtenerUsuarioTaxiLogeado(this);

        // Reuses one service instance, refreshing its user, location, listener and activity rather
        // than creating a new one on every move.
        if(mObtenTaxisCercanosWebService == null){
            mObtenTaxisCercanosWebService = new ObtenTaxisCercanosWebService(usuarioTaxi, ubicacion, this, this);
        }else{
            mObtenTaxisCercanosWebService.setUsuarioTaxi(usuarioTaxi);
            mObtenTaxisCercanosWebService.setUbicacion(ubicacion);
            mObtenTaxisCercanosWebService.setObtenTaxisCercanosWebServiceListener(this);
            mObtenTaxisCercanosWebService.setActividad(this);
        }
        // Cancelling first stops the cycle for the previous location before polling starts for the
        // new one.
        mObtenTaxisCercanosWebService.cancelarPeticiones();
        mObtenTaxisCercanosWebService.iniciarPeticiones();
    }

    private void cancelarSolicitudes(){
        // Nulling the field makes the next seEstablecioUbicacion build a fresh service.
        if(mObtenTaxisCercanosWebService!=null){
            mObtenTaxisCercanosWebService.cancelarPeticiones();
            mObtenTaxisCercanosWebService = null;
        }
    }

    @Override
    public void taxisDisponibles(ArrayList<VehiculoMapa> listaVehiculos, String mensaje) {
        // Results are dropped when no picker is attached.
        if(mFragmentoLocationPicker!=null) mFragmentoLocationPicker.taxisDisponibles(listaVehiculos, mensaje);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Solicitudes de permiso de ubicacion
        switch (requestCode) {
            // Both location permission codes are handled alike. Only a non-empty, granted result
            // reopens the picker.
            case LocationPickerFragment.PERMISO_ACCESS_FINE_LOCATION:
            case LocationPickerFragment.PERMISO_ACCESS_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(mFragmentoLocationPicker!=null) mFragmentoLocationPicker.abrir();
                }
                break;
            }
        }
    }
    //endregion
}
