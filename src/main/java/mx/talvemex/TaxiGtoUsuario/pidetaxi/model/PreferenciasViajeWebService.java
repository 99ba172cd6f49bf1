/*
 * Downloads the user's trip preferences from the server and replaces the locally stored general
 * preferences, fares, taxi types and geofences, then reports the outcome to a
 * PreferenciasWebServiceListener. A caller builds the object with a user, a context and a
 * listener, then calls obtenPreferenciasViajeWebService. That method posts encrypted credentials
 * through a WebService task, which calls back exitoWebService or fracasoWebService.
 * exitoWebService parses the JSON reply, clears each stored set before writing its entries by
 * index, and reports success with an empty string. Server error flags, parse failures and
 * transport failures each reach fracasoPreferenciasWebService with a different argument.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import mx.talvemex.TaxiGtoUsuario.R;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.NombreValor;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.URLConParametros;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.WebService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the callback target of the WebService it starts, so both callbacks below work on the
 * fields set by the constructor.
 */
public class PreferenciasViajeWebService implements WebService.WebServiceListener {

    /**
     * Receives the outcome: exito gets an empty string after all data is stored, while fracaso
     * gets a server message, a fixed fallback text, or REINTENTAR.
     */
    public interface PreferenciasWebServiceListener {
        public void exitoPreferenciasWebService(String parametros);
        public void fracasoPreferenciasWebService(String parametros);
    }

    private static final boolean DEBUG = false;

    /**
     * Sentinel passed to fracasoPreferenciasWebService when the request itself fails, so the
     * listener can tell it apart from the readable messages sent for server or parsing errors.
     */
    public static final String REINTENTAR = "REINTENTAR";

    /**
     * User whose correo and sesion are sent with the request; it is never null, because
     * setUsuarioTaxi replaces null with an empty user.
     */
    private UsuarioTaxi usuarioTaxi;

    /**
     * Seeded by the second constructor and overwritten by each fare read in exitoWebService, so
     * after a successful import it holds the last fare in the array.
     */
    private PreferenciasViaje preferenciasViaje;
    private PreferenciasGenerales preferenciasGenerales;
    /**
     * Hold only the most recently parsed taxi type and geofence; the copies saved through TipoTaxi
     * and Geocerca are what persist.
     */
    private TipoTaxi tipoTaxi;
    private Geocerca geocerca;

    /**
     * Context used for local storage and toasts; it is null when setActividad receives something
     * that is not a Context, or a Fragment without a host activity.
     */
    private Context actividad;

    /**
     * Passed on to WebService, and also decides whether a parse failure shows a toast.
     */
    private boolean mensajes;

    private PreferenciasWebServiceListener preferenciasWebServiceListener;

    /**
     * Leaves preferenciasViaje and preferenciasGenerales as fresh empty objects, so both getters
     * return non-null before any response arrives.
     */
    public PreferenciasViajeWebService( UsuarioTaxi usuarioTaxi, Context actividad, PreferenciasWebServiceListener preferenciasWebServiceListener, boolean mensajes ) {
        this.setUsuarioTaxi( usuarioTaxi );
        this.setPreferenciasViaje( null );
        this.setPreferenciasGenerales( null );
        this.setActividad( actividad );
        this.preferenciasWebServiceListener = preferenciasWebServiceListener;
        this.mensajes = mensajes;
    }
    /**
     * Same as the first constructor, but seeds preferenciasViaje with the caller's object, or with
     * an empty one when it is null.
     */
    public PreferenciasViajeWebService( UsuarioTaxi usuarioTaxi, PreferenciasViaje preferenciasViaje, Context actividad, PreferenciasWebServiceListener preferenciasWebServiceListener, boolean mensajes ) {
        this.setUsuarioTaxi( usuarioTaxi );
        this.setPreferenciasViaje( preferenciasViaje );
        this.setPreferenciasGenerales( null );
        this.setActividad( actividad );
        this.preferenciasWebServiceListener = preferenciasWebServiceListener;
        this.mensajes = mensajes;
    }

    /**
     * Accepts any object: an Activity or other Context is kept as is, and a Fragment is replaced
     * by its host activity, which Android returns as null while the fragment is detached. Anything
     * else, including null, clears the context.
     */
    public void setActividad( Object actividad ) {
        if( actividad == null || ! ( actividad instanceof Activity ) ) {
            if( actividad == null || ! ( actividad instanceof Fragment ) ) {
                if( actividad != null && actividad instanceof Context ) {
                    this.actividad = ( Context ) actividad;
                } else {
                    this.actividad = null;
                }
            } else {
                this.actividad = ( ( Fragment ) actividad ).getActivity();
            }
        } else {
            this.actividad = ( Context ) actividad;
        }
    }

    public UsuarioTaxi getUsuarioTaxi() {
        return usuarioTaxi;
    }

    /**
     * Null is replaced by a new UsuarioTaxi, which keeps usuarioTaxi non-null for the reads in
     * obtenPreferenciasViajeWebService.
     */
    public void setUsuarioTaxi( UsuarioTaxi usuarioTaxi ) {
        if( usuarioTaxi != null ) {
            this.usuarioTaxi = usuarioTaxi;
        } else {
            this.usuarioTaxi = new UsuarioTaxi();
        }
    }

    public PreferenciasViaje getPreferenciasViaje() {
        return preferenciasViaje;
    }

    /**
     * Same null-to-empty rule as setUsuarioTaxi, so this getter never returns null.
     */
    public void setPreferenciasViaje( PreferenciasViaje preferenciasViaje ) {
        if( preferenciasViaje != null ) {
            this.preferenciasViaje = preferenciasViaje;
        } else {
            this.preferenciasViaje = new PreferenciasViaje();
        }
    }

    public PreferenciasGenerales getPreferenciasGenerales() {
        return preferenciasGenerales;
    }

    /**
     * Same null-to-empty rule, applied to general preferences.
     */
    public void setPreferenciasGenerales( PreferenciasGenerales preferenciasGenerales ) {
        if( preferenciasGenerales != null ) {
            this.preferenciasGenerales = preferenciasGenerales;
        } else {
            this.preferenciasGenerales = new PreferenciasGenerales();
        }
    }

    /**
     * Call this after the user and context are set. It sends aplicacion, correo and sesion, each
     * passed through Utilerias.encriptaString, as a POST and returns at once; the answer arrives
     * later through exitoWebService or fracasoWebService.
     */
    public void obtenPreferenciasViajeWebService() {
        ArrayList< NombreValor > nombreValor = new ArrayList< NombreValor >();
        nombreValor.add( new NombreValor( "aplicacion", Utilerias.encriptaString( "APLICACION_ID_PLACEHOLDER" ) ) );
        nombreValor.add( new NombreValor( "correo", Utilerias.encriptaString( usuarioTaxi.getCorreo() ) ) );
        nombreValor.add( new NombreValor( "sesion", Utilerias.encriptaString( usuarioTaxi.getSesion() ) ) );
        URLConParametros urlConParametros = new URLConParametros( "https://taxi.example/index.php/WebService/obtenPreferenciasUsuarioTaxi", nombreValor, "POST" );
        try {
            WebService webService = new WebService( this, this.actividad, mensajes );
            // The thread pool executor lets this request run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            webService.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, urlConParametros );
        } catch( Exception e ) {
        }
    }

    /**
     * Reads error, mensaje and fecha before it checks the error flag, so a reply missing any of
     * them goes to the catch block and reports the fixed fallback text instead of the server's
     * message.
     */
    @Override
    public void exitoWebService( String resultado ) {
        JSONObject json;
        String mens;
        String fecha;
        try {
            json = new JSONObject( resultado );
            boolean error =             json.getBoolean( "error" );
            mens = Utilerias.valorStringDesencriptado(   json.getString(  "mensaje" ) );
            fecha = Utilerias.valorStringDesencriptado(   json.getString(  "fecha" ) );
            // Example: an error reply whose mensaje decrypts to an empty string yields the
            // fallback text, while a non-empty message is forwarded as is; nothing stored locally
            // is touched on this path.
            if( error == true ) {
                if( mens != null && "".compareTo( mens ) != 0 ) {
                    this.preferenciasWebServiceListener.fracasoPreferenciasWebService( mens );
                } else {
                    this.preferenciasWebServiceListener.fracasoPreferenciasWebService( "No se obtuvieron las preferencias del servidor" );
                }
                return;
            }

            // The server date goes to FechaHora.getInstance, and any exception there is ignored,
            // so a bad date does not stop the import.
            try {
                FechaHora.getInstance( fecha );
            } catch( Exception e ) {
            }

            // All preference fields are read before anything is deleted, so a missing preference
            // key aborts while the old stored data is still intact.
            JSONObject preferencias =   json.getJSONObject(  "preferencias" );
            JSONArray tarifas =         json.getJSONArray(  "tarifas" );
            JSONArray tiposTaxi =       json.getJSONArray(  "tiposTaxi" );
            String tiempoActualizacionPeticionSegundos =                preferencias.getString( "actualizacionSegundosWeb" );
            String tiempoReconexionPeticionesFracasadasHoras =          preferencias.getString( "reconexionHorasWeb" );
            String tiempoMaximoRespuestaTaxistaMinutos =                preferencias.getString( "tiempoMaximoRespuestaTaxista" );
            String numeroMaximoCancelaciones =                          preferencias.getString( "numeroMaximoCancelaciones" );
            String numeroMinutosMantenerRestriccion =                   preferencias.getString( "numeroMinutosMantenerRestriccion" );
            String numeroMinutosResetearCancelaciones =                 preferencias.getString( "numeroMinutosResetearCancelaciones" );
            String motivosCancelacionConductor =                        preferencias.getString( "motivosCancelacionConductor" );
            String motivosCancelacionUsuario =                          preferencias.getString( "motivosCancelacionUsuario" );
            String telefonoWhatsApp =                                   preferencias.getString( "telefonoWhatsApp" );
            // These array lengths are stored, encrypted, in PreferenciasGenerales as the fare and
            // taxi-type counts; the loops below save entries at indices 0 to count minus one to
            // match.
            Integer numTarifas =        tarifas.length();
            Integer numTiposTaxi =      tiposTaxi.length();

            // From here on the stored sets are cleared and rewritten one after another. A JSON
            // error partway leaves the earlier sets replaced, the current set partly written and
            // the later sets untouched.
            PreferenciasViaje.borraPreferenciasViaje( this.actividad );

            this.setPreferenciasGenerales(
                    new PreferenciasGenerales(  tiempoActualizacionPeticionSegundos,
                                                tiempoReconexionPeticionesFracasadasHoras,
                                                tiempoMaximoRespuestaTaxistaMinutos,
                                                Utilerias.encriptaInteger( numTarifas ),
                                                Utilerias.encriptaInteger( numTiposTaxi ),
                                                numeroMaximoCancelaciones,
                                                numeroMinutosMantenerRestriccion,
                                                numeroMinutosResetearCancelaciones,
                                                motivosCancelacionConductor,
                                                motivosCancelacionUsuario,
                                                telefonoWhatsApp
                    )
            );
            // Saved before the fare loop, so the new counts are already stored if a fare entry
            // then fails to parse.
            PreferenciasGenerales.guardaPreferenciasGenerales( this.actividad, preferenciasGenerales );

            // Example: three fares are saved at indices 0, 1 and 2, and the preferenciasViaje
            // field ends up holding the third; an empty array stores nothing and leaves the field
            // unchanged.
            for( int i = 0; i < numTarifas.intValue(); i++ ) {
                JSONObject tarifaObjeto =                                       tarifas.getJSONObject( i );
                String nombreTarifa =                                           tarifaObjeto.getString( "nombreTarifa" );
                String tipoTaxiTarifa =                                         tarifaObjeto.getString( "tipoTaxi" );
                String activarAnexoParaCalibracion =                            tarifaObjeto.getString( "activarAnexoParaCalibracion" );
                String horaInicioTarifa =                                       tarifaObjeto.getString( "horaInicio" );
                String horaTerminoTarifa =                                      tarifaObjeto.getString( "horaTermino" );
                String enEspera =                                               tarifaObjeto.getString( "enEspera" );
                String tarifaBanderazo =                                        tarifaObjeto.getString( "banderazo" );
                String kmIncluidosLargaDistancia =                              tarifaObjeto.getString( "kmIncluidos" );
                String segundosIncluidosLargaDistancia =                        tarifaObjeto.getString( "segundosIncluidos" );
                String tarifaActualizacionKilometrosLargasDistancias =          tarifaObjeto.getString( "actualizacionKm" );
                String tarifaActualizacionSegundosLargaDistancia =              tarifaObjeto.getString( "actualizacionSegundos" );
                String tarifaPorKilometroOriginal =                             tarifaObjeto.getString( "tarifa" );
                String distanciaCortaSuperiorMetros =                           tarifaObjeto.getString( "limiteDistanciaCorta" );
                String tarifaDistanciaMediaPorKilometro =                       tarifaObjeto.getString( "tarifaMedia" );
                String distanciaMediaSuperiorMetros =                           tarifaObjeto.getString( "limiteDistanciaMedia" );
                String tarifaDistanciaLargaPorKilometro =                       tarifaObjeto.getString( "tarifaLarga" );
                String porcentajeMaximoTarifaPorTiempo =                        tarifaObjeto.getString( "porcentajeMaximoTarifaPorTiempo" );
                String tarifaFueraGeocerca =                                    tarifaObjeto.getString( "tarifaFueraGeocerca" );
                String ascensoLatitud =                                         tarifaObjeto.getString( "latitudAscenso" );
                String ascensoLongitud =                                        tarifaObjeto.getString( "longitudAscenso" );
                String ascensoRadioMetros =                                     tarifaObjeto.getString( "radioMetrosAscenso" );
                String fechaHoraAplicacion =                                    tarifaObjeto.getString( "fechaHoraAplicacion" );
                this.preferenciasViaje = new PreferenciasViaje(
                        nombreTarifa,
                        tipoTaxiTarifa,
                        activarAnexoParaCalibracion,
                        horaInicioTarifa,
                        horaTerminoTarifa,
                        enEspera,
                        tarifaBanderazo,
                        kmIncluidosLargaDistancia,
                        segundosIncluidosLargaDistancia,
                        tarifaActualizacionKilometrosLargasDistancias,
                        tarifaActualizacionSegundosLargaDistancia,
                        tarifaPorKilometroOriginal,
                        distanciaCortaSuperiorMetros,
                        tarifaDistanciaMediaPorKilometro,
                        distanciaMediaSuperiorMetros,
                        tarifaDistanciaLargaPorKilometro,
                        porcentajeMaximoTarifaPorTiempo,
                        tarifaFueraGeocerca,
                        ascensoLatitud,
                        ascensoLongitud,
                        ascensoRadioMetros,
                        fechaHoraAplicacion
                );

                PreferenciasViaje.guardaPreferenciasViaje( this.actividad, preferenciasViaje, i );
            }

            // Taxi types follow the same clear-then-write-by-index pattern as the fares.
            TipoTaxi.borraTiposTaxi( this.actividad );

            for( int i = 0; i < numTiposTaxi.intValue(); i++ ) {
                JSONObject tipoTaxiObjeto =         tiposTaxi.getJSONObject( i );
                String nombreTipoTaxiObjeto =       tipoTaxiObjeto.getString( "tipoTaxi" );
                String urlImagenTipoTaxiObjeto =    tipoTaxiObjeto.getString( "urlImagen" );
                this.tipoTaxi = new TipoTaxi( nombreTipoTaxiObjeto, urlImagenTipoTaxiObjeto );

                TipoTaxi.guardaTipoTaxi( this.actividad, tipoTaxi, i );
            }

            // Geofences are cleared and rewritten the same way, but their count is not passed to
            // PreferenciasGenerales.
            Geocerca.borraGeocercas( this.actividad );

            // obtenemos geocercas
            JSONArray geocercas =   json.getJSONArray(  "geocercas" );
            for( int i = 0; i < geocercas.length(); i++ ) {
                JSONObject geocercaObjeto =             geocercas.getJSONObject( i );
                String geocercaTipoTaxi =               geocercaObjeto.getString( "tipoTaxi" );
                String geocercaNombre =                 geocercaObjeto.getString( "nombre" );
                String geocercaFecha =                  geocercaObjeto.getString( "fecha" );
                String geocercaTipo =                   geocercaObjeto.getString( "tipo" );
                String geocercaCoordenadas =            geocercaObjeto.getString( "coordenadas" );
                String geocercaOrigen =                 geocercaObjeto.getString( "geocercaOrigen" );
                String geocercaUsuarioPuedePedirTaxi =  geocercaObjeto.getString( "usuarioPuedePedirTaxi" );
                String geocercaPrioridad =              geocercaObjeto.getString( "prioridad" );

                this.geocerca = new Geocerca(   geocercaTipoTaxi,
                                                geocercaNombre,
                                                geocercaFecha,
                                                geocercaTipo,
                                                geocercaCoordenadas,
                                                geocercaOrigen,
                                                geocercaUsuarioPuedePedirTaxi,
                                                geocercaPrioridad
                );

                Geocerca.guardaGeocerca( this.actividad, geocerca, i );
            }

            // Success is signalled with an empty string once every set has been stored.
            this.preferenciasWebServiceListener.exitoPreferenciasWebService( "" );

        } catch( Exception e ) {
            // Any exception above lands here, including one thrown by the listener's success
            // callback. A toast appears only when mensajes is true and a context exists, and the
            // listener then gets the fixed fallback text.
            if( mensajes == true ) {
                if( actividad != null ) {
                    Toast.makeText( actividad, actividad.getResources().getText( R.string.error_datos_servidor ), Toast.LENGTH_SHORT ).show();
                }
            }
            this.preferenciasWebServiceListener.fracasoPreferenciasWebService( "No se obtuvieron las preferencias del servidor" );
        }
    }

    /**
     * Called when the request itself fails. The listener hears REINTENTAR only if a context is
     * set; otherwise the failure goes unreported.
     */
    @Override
    public void fracasoWebService( String resultado ) {
        if( actividad != null ) {
            this.preferenciasWebServiceListener.fracasoPreferenciasWebService( REINTENTAR );
        }
    }

}
