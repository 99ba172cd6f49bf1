/*
 * Describes a taxi vehicle and can be parceled so it can move between Android components. Each
 * text field goes through a setter that turns null into "", so both regular constructors leave no
 * text field null, and equals and hashCode call methods on those fields directly. The Parcel
 * constructor assigns fields straight from readString and keeps whatever the parcel holds. Two
 * static helpers work on outside data: one cuts the vehicle code out of a scanned QR text, and the
 * other decides whether a vehicle carries no data.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

/**
 * Modelo para un vehículo (taxi) registrado para dar el servicio.
 * CLASE MODELO, gemela de Operador.
 */
public class Vehiculo implements Parcelable {
    // Concesión (número económico) del vehículo
    private String concesion;
    // Marca del vehículo
    private String marca;
    // Línea del vehículo
    private String linea;
    // Número de serie
    private String serie;
    // Placas del vehículo
    private String placa;
    // Año del modelo
    private String anio;
    // Tipo de taxi
    private String tipoTaxi;
    // Suma de las calificaciones obtenidas
    private double sumaCalificaciones;
    // Número de viajes en los que fue calificado
    private int viajesCalificados;
    // Agrupación a la que pertenece
    private int idAgrupacion;
    // Color del vehículo
    private String color;
    // Url de la foto de frente
    private String urlFotoFrente;
    // Url de la foto lateral
    private String urlFotoLateral;
    // Tipo de combustible
    private String combustible;
    // Número de asientos
    private int numeroAsientos;
    // Folio de la revista físico-mecánica
    private String folioRevistaFisicoMecanica;
    // Vigencia de la revista físico-mecánica
    private String vigenciaRevistaFisicoMecanica;
    // Póliza de seguro
    private String polizaSeguro;

//region CONSTRUCTOR

    /**
     * Constructor del modelo Vehiculo, sin datos
     */
    public Vehiculo() {
        // Gives every text field "" and every number 0. esVehiculoVacio compares against a vehicle
        // built this way.
        this(null, null, null, null, null, null, null, 0, 0, 0, null, null, null, null, 0, null, null, null);
    }

    /**
     * Constructor del modelo Vehiculo; los textos null quedan como ""
     */
    public Vehiculo(String concesion, String marca, String linea, String serie, String placa
            , String anio, String tipoTaxi, double sumaCalificaciones, int viajesCalificados
            , int idAgrupacion, String color, String urlFotoFrente, String urlFotoLateral
            , String combustible, int numeroAsientos, String folioRevistaFisicoMecanica
            , String vigenciaRevistaFisicoMecanica, String polizaSeguro) {
        // Setters are used instead of direct assignment so that null arguments become "".
        setConcesion(concesion);
        setMarca(marca);
        setLinea(linea);
        setSerie(serie);
        setPlaca(placa);
        setAnio(anio);
        setTipoTaxi(tipoTaxi);
        // The numeric fields have no setters, so they are set only here or from a parcel.
        this.sumaCalificaciones = sumaCalificaciones;
        this.viajesCalificados = viajesCalificados;
        this.idAgrupacion = idAgrupacion;
        setColor(color);
        setUrlFotoFrente(urlFotoFrente);
        setUrlFotoLateral(urlFotoLateral);
        setCombustible(combustible);
        this.numeroAsientos = numeroAsientos;
        setFolioRevistaFisicoMecanica(folioRevistaFisicoMecanica);
        setVigenciaRevistaFisicoMecanica(vigenciaRevistaFisicoMecanica);
        setPolizaSeguro(polizaSeguro);
    }

    //endregion

//region GETTERS Y SETTERS

    public String getConcesion() {
        // Not null after either regular constructor or setConcesion. esVehiculoVacio treats ""
        // here as an empty vehicle.
        return concesion;
    }

    /**
     * Replaces null with "" so equals, hashCode and esVehiculoVacio can call String methods on
     * this field without a null check. The other text setters follow the same rule.
     */
    public void setConcesion(String concesion) {
        if (concesion != null) {
            this.concesion = concesion;
        } else {
            this.concesion = "";
        }
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        if (marca != null) {
            this.marca = marca;
        } else {
            this.marca = "";
        }
    }

    public String getLinea() {
        return linea;
    }

    public void setLinea(String linea) {
        if (linea != null) {
            this.linea = linea;
        } else {
            this.linea = "";
        }
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        if (serie != null) {
            this.serie = serie;
        } else {
            this.serie = "";
        }
    }

    public String getPlaca() {
        return placa;
    }

    /**
     * Same null-to-"" rule, which keeps placa safe for the placa.equals and placa.hashCode calls.
     */
    public void setPlaca(String placa) {
        if (placa != null) {
            this.placa = placa;
        } else {
            this.placa = "";
        }
    }

    public String getAnio() {
        return anio;
    }

    public void setAnio(String anio) {
        if (anio != null) {
            this.anio = anio;
        } else {
            this.anio = "";
        }
    }

    public String getTipoTaxi() {
        return tipoTaxi;
    }

    public void setTipoTaxi(String tipoTaxi) {
        if (tipoTaxi != null) {
            this.tipoTaxi = tipoTaxi;
        } else {
            this.tipoTaxi = "";
        }
    }

    /**
     * Only the raw total is stored; no average is computed in this class.
     */
    public double getSumaCalificaciones() {
        return sumaCalificaciones;
    }

    public int getViajesCalificados() {
        return viajesCalificados;
    }

    public int getIdAgrupacion() {
        return idAgrupacion;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        if (color != null) {
            this.color = color;
        } else {
            this.color = "";
        }
    }

    public String getUrlFotoFrente() {
        return urlFotoFrente;
    }

    /**
     * Null becomes "", so a missing photo is an empty URL rather than null.
     */
    public void setUrlFotoFrente(String urlFotoFrente) {
        if (urlFotoFrente != null) {
            this.urlFotoFrente = urlFotoFrente;
        } else {
            this.urlFotoFrente = "";
        }
    }

    public String getUrlFotoLateral() {
        return urlFotoLateral;
    }

    public void setUrlFotoLateral(String urlFotoLateral) {
        if (urlFotoLateral != null) {
            this.urlFotoLateral = urlFotoLateral;
        } else {
            this.urlFotoLateral = "";
        }
    }

    public String getCombustible() {
        return combustible;
    }

    public void setCombustible(String combustible) {
        if (combustible != null) {
            this.combustible = combustible;
        } else {
            this.combustible = "";
        }
    }

    public int getNumeroAsientos() {
        return numeroAsientos;
    }

    public String getFolioRevistaFisicoMecanica() {
        return folioRevistaFisicoMecanica;
    }

    public void setFolioRevistaFisicoMecanica(String folioRevistaFisicoMecanica) {
        if (folioRevistaFisicoMecanica != null) {
            this.folioRevistaFisicoMecanica = folioRevistaFisicoMecanica;
        } else {
            this.folioRevistaFisicoMecanica = "";
        }
    }

    public String getVigenciaRevistaFisicoMecanica() {
        return vigenciaRevistaFisicoMecanica;
    }

    /**
     * The validity is kept as text exactly as received; no date is parsed here.
     */
    public void setVigenciaRevistaFisicoMecanica(String vigenciaRevistaFisicoMecanica) {
        if (vigenciaRevistaFisicoMecanica != null) {
            this.vigenciaRevistaFisicoMecanica = vigenciaRevistaFisicoMecanica;
        } else {
            this.vigenciaRevistaFisicoMecanica = "";
        }
    }

    public String getPolizaSeguro() {
        return polizaSeguro;
    }

    public void setPolizaSeguro(String polizaSeguro) {
        if (polizaSeguro != null) {
            this.polizaSeguro = polizaSeguro;
        } else {
            this.polizaSeguro = "";
        }
    }

    //endregion

    /**
     * Obtiene el código del vehículo de un código QR con formato correcto: el texto que sigue a
     * la marca de la página de consulta del vehículo ("consulta_concesion.php?k=").
     * @param qr String tal cual se leyó del código QR del vehículo
     * @return El código del vehículo, o null si no fue posible hacer la extracción
     */
    public static String obtenCodigoLeidoDeQR(String qr) {
        // No text means no code.
        if (qr == null) {
            return null;
        }
        // Pattern.quote makes the marker match literally, since "." and "?" are regex
        // metacharacters. Example: "A/consulta_concesion.php?k=XY12" splits into ["A/", "XY12"],
        // and "XY12" is returned.
        String[] dosPartes = qr.split(Pattern.quote("consulta_concesion.php?k="));
        // Text without the marker gives a single piece and returns null. So does a marker at the
        // very end, because split drops trailing empty strings. If the marker appears twice, only
        // the text between the first and second markers is returned.
        if (dosPartes.length < 2) {
            return null;
        } else {
            return dosPartes[1];
        }
    }

    /**
     * Checa que el vehículo dado esté vacío, es decir, sin datos sobre él
     * @param vehiculo Vehículo a validar
     * @return {@code true} cuando es null, no tiene concesión o es igual a un vehículo sin datos
     */
    public static boolean esVehiculoVacio(Vehiculo vehiculo) {
        // The checks run in order. null is tested first so getConcesion is never called on null.
        // An empty concesion alone marks the vehicle as empty even when other fields are filled.
        boolean vehiculoVacio = false;
        if (vehiculo == null)
            vehiculoVacio = true;
        else if ("".compareTo(vehiculo.getConcesion()) == 0)// la concesión identifica al vehículo
            vehiculoVacio = true;
        else if ((new Vehiculo()).equals(vehiculo))
            vehiculoVacio = true;

        return vehiculoVacio;
    }

    /**
     * Compares all 18 fields. The rating sum uses Double.compare, so NaN equals NaN and 0.0
     * differs from -0.0, unlike ==.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vehiculo)) return false;

        Vehiculo vehiculo = (Vehiculo) o;

        return concesion.equals(vehiculo.concesion)
                && marca.equals(vehiculo.marca)
                && linea.equals(vehiculo.linea)
                && serie.equals(vehiculo.serie)
                && placa.equals(vehiculo.placa)
                && anio.equals(vehiculo.anio)
                && tipoTaxi.equals(vehiculo.tipoTaxi)
                && Double.compare(vehiculo.sumaCalificaciones, sumaCalificaciones) == 0
                && viajesCalificados == vehiculo.viajesCalificados
                && idAgrupacion == vehiculo.idAgrupacion
                && color.equals(vehiculo.color)
                && urlFotoFrente.equals(vehiculo.urlFotoFrente)
                && urlFotoLateral.equals(vehiculo.urlFotoLateral)
                && combustible.equals(vehiculo.combustible)
                && numeroAsientos == vehiculo.numeroAsientos
                && folioRevistaFisicoMecanica.equals(vehiculo.folioRevistaFisicoMecanica)
                && vigenciaRevistaFisicoMecanica.equals(vehiculo.vigenciaRevistaFisicoMecanica)
                && polizaSeguro.equals(vehiculo.polizaSeguro);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal vehicles get equal hashes. Each step multiplies
        // the running value by 31 before adding the next field.
        int result = concesion.hashCode();
        result = 31 * result + marca.hashCode();
        result = 31 * result + linea.hashCode();
        result = 31 * result + serie.hashCode();
        result = 31 * result + placa.hashCode();
        result = 31 * result + anio.hashCode();
        result = 31 * result + tipoTaxi.hashCode();
        // Folds the 64-bit pattern of the double into an int by XOR-ing its high and low halves.
        // Example: 0.0 has all bits zero and adds 0.
        long temp = Double.doubleToLongBits(sumaCalificaciones);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + viajesCalificados;
        result = 31 * result + idAgrupacion;
        result = 31 * result + color.hashCode();
        result = 31 * result + urlFotoFrente.hashCode();
        result = 31 * result + urlFotoLateral.hashCode();
        result = 31 * result + combustible.hashCode();
        result = 31 * result + numeroAsientos;
        result = 31 * result + folioRevistaFisicoMecanica.hashCode();
        result = 31 * result + vigenciaRevistaFisicoMecanica.hashCode();
        result = 31 * result + polizaSeguro.hashCode();
        return result;
    }

    //region Parcelable
    /** Constructor con parcelable */
    public Vehiculo(Parcel in) {
        // Must read in exactly the order writeToParcel writes. A Parcel has no field names, so
        // swapping two reads silently shifts the values.
        concesion = in.readString();
        marca = in.readString();
        linea = in.readString();
        serie = in.readString();
        placa = in.readString();
        anio = in.readString();
        tipoTaxi = in.readString();
        sumaCalificaciones = in.readDouble();
        viajesCalificados = in.readInt();
        idAgrupacion = in.readInt();
        color = in.readString();
        urlFotoFrente = in.readString();
        urlFotoLateral = in.readString();
        combustible = in.readString();
        numeroAsientos = in.readInt();
        folioRevistaFisicoMecanica = in.readString();
        vigenciaRevistaFisicoMecanica = in.readString();
        polizaSeguro = in.readString();
    }

    /**
     * Android uses this static field to rebuild vehicles and arrays of vehicles from a Parcel.
     */
    public static final Creator<Vehiculo> CREATOR = new Creator<Vehiculo>() {
        @Override
        public Vehiculo createFromParcel(Parcel in) {
            return new Vehiculo(in);
        }

        @Override
        public Vehiculo[] newArray(int size) {
            return new Vehiculo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract the Parcel constructor follows; any new field must
        // be added in the same position in both places.
        dest.writeString(concesion);
        dest.writeString(marca);
        dest.writeString(linea);
        dest.writeString(serie);
        dest.writeString(placa);
        dest.writeString(anio);
        dest.writeString(tipoTaxi);
        dest.writeDouble(sumaCalificaciones);
        dest.writeInt(viajesCalificados);
        dest.writeInt(idAgrupacion);
        dest.writeString(color);
        dest.writeString(urlFotoFrente);
        dest.writeString(urlFotoLateral);
        dest.writeString(combustible);
        dest.writeInt(numeroAsientos);
        dest.writeString(folioRevistaFisicoMecanica);
        dest.writeString(vigenciaRevistaFisicoMecanica);
        dest.writeString(polizaSeguro);
    }
    //endregion
}
