package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

/**
 * Modelo para un operador. Representa a una persona registrada para dar el servicio de taxi
 * CLASE MODELO
 */
public class Operador implements Parcelable {

    // Constantes para el manejo del parametro JSON
    public static final String TIO = "TIO";
    public static final String NOMBRE = "NOMBRE";
    public static final String APELLIDO_PATERNO = "APELLIDO_PATERNO";
    public static final String APELLIDO_MATERNO = "APELLIDO_MATERNO";
    public static final String LICENCIA = "LICENCIA";
    public static final String URL_IMAGEN = "URL_IMAGEN";
    public static final String SESION = "SESION";

    public static final String CURP = "CURP";
    public static final String TELEFONO = "TELEFONO";
    public static final String EMAIL = "EMAIL";
    public static final String VIGENCIA_LICENCIA = "VIGENCIA_LICENCIA";
    public static final String VIGENCIA_TIO = "VIGENCIA_TIO";
    public static final String URL_IDENTIFICACION_OFICIAL = "URL_IDENTIFICACION_OFICIAL";
    /**
     * The key strings end in "_OPERADOR" while the constant names do not. JSON lookups use the
     * string values, not the names.
     */
    public static final String SUMA_CALIFICAIONES = "SUMA_CALIFICAIONES_OPERADOR";
    /**
     * Together with the previous key, this holds the running rating data. The sum and the count
     * are stored separately, not as an average.
     */
    public static final String VIAJES_CALIFICADOS = "VIAJES_CALIFICADOS_OPERADOR";

    // Numero identificacion oficial
    private String tio;
    // Nombre del operador
    private String nombre;
    // Apellido paterno del operador
    private String apellidoPaterno;
    // Apellido materno del operador
    private String apellidoMaterno;
    // Numero de licencia del operador
    private String licencia;
    // Url donde esta ubicada la imagen del opreador
    private String urlImagen;
    // Sesion del operador
    private String sesion;
    // Suma de las calificaciones obtenidas
    private double sumaCalificaciones;
    // Numero de viajes en los que fue calificado
    private int viajesCalificados;

    private String curp;
    private String telefono;
    private String email;
    private String vigenciaLicencia;
    private String vigenciaTIO;
    private String urlIdentificacionOficial;


//region CONSTRUCTOR

    /**
     * Constructor del modelo Operador
     */
    public Operador()  {
        // Going through the setters leaves every string as "" and both counters at 0. This default
        // instance is the reference that esOperadorVacio compares against.
        setTio(null);
        setNombre(null);
        setApellidoPaterno(null);
        setApellidoMaterno(null);
        setLicencia(null);
        setUrlImagen(null);
        setSesion(null);
        // The rating sum and trip count start at zero for an operator without ratings.
        setSumaCalificaciones(0);
        // Zero trips rated matches the empty-operator reference used by esOperadorVacio.
        setViajesCalificados(0);
        setCurp(null);
        setTelefono(null);
        setEmail(null);
        setVigenciaLicencia(null);
        setVigenciaTIO(null);
        setUrlIdentificacionOficial(null);
    }

    /**
     * Constructor del modelo Operador
     * @param tio Numero de identificacion oficial del operador
     * @param nombre Nombre del operador
     * @param apellidoPaterno Apellido paterno
     * @param apellidoMaterno Apellido materno
     * @param licencia Numero de licencia del operador
     * @param urlImagen Url donde se encuentra la imagen del operador
     * @param sesion Sesion del operador
     */
    public Operador(String tio, String nombre, String apellidoPaterno, String apellidoMaterno
            , String licencia, String urlImagen, String sesion, double sumaCalificaciones
            , int viajesCalificados, String curp, String telefono, String email, String vigenciaLicencia
            , String vigenciaTIO, String urlIdentificacionOficial) {
        // The setters are used so that null arguments become "", keeping this constructor
        // consistent with the default one.
        setTio(tio);
        setNombre(nombre);
        setApellidoPaterno(apellidoPaterno);
        setApellidoMaterno(apellidoMaterno);
        setLicencia(licencia);
        setUrlImagen(urlImagen);
        setSesion(sesion);
        // The numeric fields have no setter-side checks. Negative or NaN values are stored as
        // given.
        setSumaCalificaciones(sumaCalificaciones);
        setViajesCalificados(viajesCalificados);
        setCurp(curp);
        setTelefono(telefono);
        setEmail(email);
        setVigenciaLicencia(vigenciaLicencia);
        setVigenciaTIO(vigenciaTIO);
        setUrlIdentificacionOficial(urlIdentificacionOficial);
    }

    //endregion

//Region GETTERS Y SETTERS
    /**
     * Obtiene el número de identificación del operador
     * @return Número de identificación del operador
     */
    public String getTio() {
        return tio;
    }

    /**
     * Cambia el número de identificación del operador por uno dado
     * @param tio Nuevo número de identificación del operador
     */
    public void setTio(String tio) {
        // None of the string setters ever store null. They store "" instead, so objects built
        // through the constructors or setters always return non-null strings from their getters.
        // esOperadorVacio and equals against a default Operador depend on this.
        if (tio!=null){
            this.tio = tio;
        }else {
            this.tio = "";
        }
    }

    /**
     * Obtiene el nombre del operador
     * @return Nombre del operador
     */
    public String getNombre() {
        return nombre;
    }

    /**
     * Cambia el nombre del operador
     * @param nombre Nuevo nombre del operador
     */
    public void setNombre(String nombre) {
        if (nombre!=null){
            this.nombre = nombre;
        }else {
            this.nombre = "";
        }
    }

    /**
     * Obtiene el apellido paterno del operador
     * @return Apellido paterno del operador
     */
    public String getApellidoPaterno() {
        return apellidoPaterno;
    }

    /**
     * Cambia el apellido paterno del operador por uno dado
     * @param apellidoPaterno Nuevo apellido paterno del operador
     */
    public void setApellidoPaterno(String apellidoPaterno) {
        if (apellidoPaterno!=null){
            this.apellidoPaterno = apellidoPaterno;
        }else {
            this.apellidoPaterno = "";
        }
    }

    /**
     * Obtiene el apellido materno del operador
     * @return Apellido materno del operador
     */
    public String getApellidoMaterno() {
        return apellidoMaterno;
    }

    /**
     * Cambia el apellido materno del operador por uno dado
     * @param apellidoMaterno Nuevo apellido materno del operador
     */
    public void setApellidoMaterno(String apellidoMaterno) {
        if (apellidoMaterno!=null){
            this.apellidoMaterno = apellidoMaterno;
        }else {
            this.apellidoMaterno = "";
        }
    }

    /**
     * Obtiene el número de licencia del operador
     * @return Número de licencia del operador
     */
    public String getLicencia() {
        return licencia;
    }

    /**
     * Cambia el número de licencia por el dado
     * @param licencia Nuevo número de licencia del operador
     */
    public void setLicencia(String licencia) {
        if (licencia!=null){
            this.licencia = licencia;
        }else {
            this.licencia = "";
        }
    }

    /**
     * Obtiene la url donde se encuentra la foto del operador
     * @return Url de la foto del operador
     */
    public String getUrlImagen() {
        return urlImagen;
    }

    /**
     * Cambia la url donde se encuentra la foto del operador
     * @param urlImagen Nueva url de la foto del operador
     */
    public void setUrlImagen(String urlImagen) {
        if (urlImagen!=null){
            this.urlImagen = urlImagen;
        }else {
            this.urlImagen = "";
        }
    }

    /**
     * Obtiene la sesion del operador
     * @return String con la sesion del operador
     */
    public String getSesion() {
        return sesion;
    }

    /**
     * Cambia la sesion del operador
     * @param sesion String con la sesion del operador
     */
    public void setSesion(String sesion) {
        if (sesion!=null){
            this.sesion = sesion;
        }else {
            this.sesion = "";
        }
    }

    /**
     * Obtiene la suma de las calificaciones obtenidas
     * @return La suma de las calificaciones obtenidas
     */
    public double getSumaCalificaciones() {
        return sumaCalificaciones;
    }

    /**
     * Cambia la suma de las calificaciones para este operador
     * @param sumaCalificaciones Suma de las calificaciones obtenidas
     */
    public void setSumaCalificaciones(double sumaCalificaciones) {
        // No range check is applied. Any double, including NaN, is stored and takes part in equals
        // and hashCode.
        this.sumaCalificaciones = sumaCalificaciones;
    }

    /**
     * Obtiene el numero de viajes en los que se calificó
     * @return Numero de viajes en los que se calificó
     */
    public int getViajesCalificados() {
        return viajesCalificados;
    }

    /**
     * Cambia el numero de viajes en donde se calificó
     * @param viajesCalificados Nuevo numero de viajes calificados
     */
    public void setViajesCalificados(int viajesCalificados) {
        // Stored as given, with no lower bound; a negative count is accepted.
        this.viajesCalificados = viajesCalificados;
    }

    /**
     * Obtiene la CURP del operador
     * @return La CURP
     */
    public String getCurp() {
        return curp;
    }

    /**
     * Cambia la CURP del operador
     * @param curp La nueva CURP
     */
    public void setCurp(String curp) {
        if (curp!=null){
            this.curp = curp;
        } else {
            this.curp = "";
        }
    }

    /**
     * Obtiene el telefono del operador
     * @return El telefono
     */
    public String getTelefono() {
        return telefono;
    }

    /**
     * Cambia el telefono del operador
     * @param telefono El nuevo telefono
     */
    public void setTelefono(String telefono) {
        if (telefono!=null){
            this.telefono = telefono;
        } else {
            this.telefono = "";
        }
    }

    /**
     * Obtiene el correo electronico del operador
     * @return Correo electronico del operador
     */
    public String getEmail() {
        return email;
    }

    /**
     * Cambia el email del operador
     * @param email El nuevo correo electronico
     */
    public void setEmail(String email) {
        if (email!=null){
            this.email = email;
        } else {
            this.email = "";
        }
    }

    /**
     * Obtiene la vigencia de la licencia del operador
     * @return La vigencia de la licencia
     */
    public String getVigenciaLicencia() {
        return vigenciaLicencia;
    }

    /**
     * Cambia la vigencia de la licencia del operador
     * @param vigenciaLicencia La nueva vigencia de la licencia
     */
    public void setVigenciaLicencia(String vigenciaLicencia) {
        if (vigenciaLicencia!=null){
            this.vigenciaLicencia = vigenciaLicencia;
        } else {
            this.vigenciaLicencia = "";
        }
    }

    /**
     * Obtiene la vigencia del TIO del operador
     * @return La vigencia del TIO del operador
     */
    public String getVigenciaTIO() {
        return vigenciaTIO;
    }

    /**
     * Cambia la vigencia del TIO del operador
     * @param vigenciaTIO La nueva vigencia del TIO del operador
     */
    public void setVigenciaTIO(String vigenciaTIO) {
        if (vigenciaTIO!=null){
            this.vigenciaTIO = vigenciaTIO;
        } else {
            this.vigenciaTIO = "";
        }
    }

    /**
     * Obtiene la Url donde se encuentra la identificacion oficial del operador
     * @return La url de la identificacion oficial del operador
     */
    public String getUrlIdentificacionOficial() {
        return urlIdentificacionOficial;
    }

    /**
     * Cambia la Url donde se encuentra la identificacion oficial del operador
     * @param urlIdentificacionOficial La nueva url de la identificacion oficial de operador
     */
    public void setUrlIdentificacionOficial(String urlIdentificacionOficial) {
        if (urlIdentificacionOficial!=null){
            this.urlIdentificacionOficial = urlIdentificacionOficial;
        } else {
            this.urlIdentificacionOficial = "";
        }
    }

    //endregion

    /**
     * Esta función se encarga de obtener el numero de operador de un código QR con formato correcto
     * Cuando no hay número de operador o el formato del qr no es correcto se devolverá null
     * @param qr String tal cual se leyó del código QR del operador
     * @return El número de qr del código QR, o null si no fue posible hacer la extracción
     */
    public static String obtenCodigoLeidoDeQR(String qr){
        if(qr == null){
            return null;
        }
        // Pattern.quote is needed because split takes a regex, and the marker contains '.' and
        // '?', which are regex metacharacters. Only the text after the first marker is returned.
        // For "x/consulta_tio.php?k=ABC" the result is "ABC". If the marker appears twice, only
        // the segment between the two markers comes back.
        String[] dosPartes = qr.split(Pattern.quote("consulta_tio.php?k="));
        // split drops trailing empty strings. A qr that ends right at the marker, an empty qr, or
        // one without the marker gives one element, so the result is null. A leading empty element
        // is kept, so "consulta_tio.php?k=7" still yields "7".
        if(dosPartes.length < 2){
            return null;
        }else{
            // Anything after the code, such as further query parameters, stays part of the
            // returned string, because the split is only on the marker.
            return dosPartes[1];
        }
    }


    /**
     * Esta función checa que el operador dado esté vacío, es decir, sin datos sobre él
     * @param operador Operador a ser validado contra operador con info mínima en blanco
     * @return {@code true} Cuando el operador dado no tiene datos o contiene información mínima o
     * operador es null, devolverá {@code false} en caso contrario
     */
    public static boolean esOperadorVacio(Operador operador){
        // An operator is empty when it is null, when its TIO is "", or when it equals the
        // default-constructed Operador. The TIO check calls compareTo on getTio(), so it relies on
        // tio being non-null. The setters guarantee that.
        boolean operadorVacio = false;
        if(operador == null)
            operadorVacio = true;
        else if("".compareTo(operador.getTio()) == 0)//como el TIO es el identificador del operador y ya que en su construcción antes se valida se puede validar solo con este
            operadorVacio = true;
        else if((new Operador()).equals(operador))
            operadorVacio = true;

        return operadorVacio;
    }

    /**
     * Se escribe el método igualdad para poder comparar operadores
     * @param o Objeto para comparar contra este.
     * @return El operador es igual a este operador (this).
     */
    @Override
    public boolean equals(Object o) {
        // The identity check short-circuits before comparing fields.
        if (this == o) return true;
        // Returns false for null and for objects that are not an Operador. A subclass instance can
        // still compare equal.
        if (!(o instanceof Operador)) return false;

        Operador operador = (Operador) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // hashCode, which hashes the raw bits of the same value.
        if (Double.compare(operador.sumaCalificaciones, sumaCalificaciones) != 0) return false;
        if (viajesCalificados != operador.viajesCalificados) return false;
        // The null branches only matter for instances read from a Parcel. Objects built through
        // setters never hold null strings.
        if (tio != null ? !tio.equals(operador.tio) : operador.tio != null) return false;
        if (nombre != null ? !nombre.equals(operador.nombre) : operador.nombre != null)
            return false;
        if (apellidoPaterno != null ? !apellidoPaterno.equals(operador.apellidoPaterno) : operador.apellidoPaterno != null)
            return false;
        if (apellidoMaterno != null ? !apellidoMaterno.equals(operador.apellidoMaterno) : operador.apellidoMaterno != null)
            return false;
        if (licencia != null ? !licencia.equals(operador.licencia) : operador.licencia != null)
            return false;
        if (urlImagen != null ? !urlImagen.equals(operador.urlImagen) : operador.urlImagen != null)
            return false;
        if (sesion != null ? !sesion.equals(operador.sesion) : operador.sesion != null)
            return false;
        if (curp != null ? !curp.equals(operador.curp) : operador.curp != null)
            return false;
        if (telefono != null ? !telefono.equals(operador.telefono) : operador.telefono != null)
            return false;
        if (email != null ? !email.equals(operador.email) : operador.email != null)
            return false;
        if (vigenciaLicencia != null ? !vigenciaLicencia.equals(operador.vigenciaLicencia) : operador.vigenciaLicencia != null)
            return false;
        if (vigenciaTIO != null ? !vigenciaTIO.equals(operador.vigenciaTIO) : operador.vigenciaTIO != null)
            return false;
        // The last field decides the result directly, so every field must match for two operators
        // to be equal.
        return urlIdentificacionOficial != null ? urlIdentificacionOficial.equals(operador.urlIdentificacionOficial) : operador.urlIdentificacionOficial == null;

    }

    /**
     * Must stay consistent with equals, which compares the same fields in value terms.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        // This hashes the same fifteen fields as equals, so equal operators always produce equal
        // hashes. Null fields contribute 0, and each step multiplies by 31 before adding the next
        // field.
        result = tio != null ? tio.hashCode() : 0;
        result = 31 * result + (nombre != null ? nombre.hashCode() : 0);
        result = 31 * result + (apellidoPaterno != null ? apellidoPaterno.hashCode() : 0);
        result = 31 * result + (apellidoMaterno != null ? apellidoMaterno.hashCode() : 0);
        result = 31 * result + (licencia != null ? licencia.hashCode() : 0);
        result = 31 * result + (urlImagen != null ? urlImagen.hashCode() : 0);
        result = 31 * result + (sesion != null ? sesion.hashCode() : 0);
        // The 64-bit pattern of the double is folded into an int by XORing its high half into its
        // low half. For example, bits 0x0000000100000002 become 0x00000003.
        temp = Double.doubleToLongBits(sumaCalificaciones);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + viajesCalificados;
        result = 31 * result + (curp != null ? curp.hashCode() : 0);
        result = 31 * result + (telefono != null ? telefono.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (vigenciaLicencia != null ? vigenciaLicencia.hashCode() : 0);
        result = 31 * result + (vigenciaTIO != null ? vigenciaTIO.hashCode() : 0);
        result = 31 * result + (urlIdentificacionOficial != null ? urlIdentificacionOficial.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field as stored. Fields read as null from a Parcel appear as "null" rather
        // than as empty quotes.
        return "Operador{" +
                "tio='" + tio + '\'' +
                ", nombre='" + nombre + '\'' +
                ", apellidoPaterno='" + apellidoPaterno + '\'' +
                ", apellidoMaterno='" + apellidoMaterno + '\'' +
                ", licencia='" + licencia + '\'' +
                ", urlImagen='" + urlImagen + '\'' +
                ", sesion='" + sesion + '\'' +
                ", sumaCalificaciones=" + sumaCalificaciones +
                ", viajesCalificados=" + viajesCalificados +
                ", curp='" + curp + '\'' +
                ", telefono='" + telefono + '\'' +
                ", email='" + email + '\'' +
                ", vigenciaLicencia='" + vigenciaLicencia + '\'' +
                ", vigenciaTIO='" + vigenciaTIO + '\'' +
                ", urlIdentificacionOficial='" + urlIdentificacionOficial + '\'' +
                '}';
    }

    //region Parcelable
    /** Constructor con padcelable */
    public Operador(Parcel in){
        // Fields are assigned directly here, without the setters, so the null-to-empty rule does
        // not apply. A null string read from the parcel stays null, unlike every other
        // construction path. The read order (seven strings, a double, an int, then six strings)
        // must match writeToParcel exactly; a mismatch shifts every later field.
        tio = in.readString();
        nombre = in.readString();
        apellidoPaterno = in.readString();
        apellidoMaterno = in.readString();
        licencia = in.readString();
        urlImagen = in.readString();
        sesion = in.readString();
        sumaCalificaciones = in.readDouble();
        viajesCalificados = in.readInt();
        curp = in.readString();
        telefono = in.readString();
        email = in.readString();
        vigenciaLicencia = in.readString();
        vigenciaTIO = in.readString();
        urlIdentificacionOficial = in.readString();
    }

    /**
     * Android looks up a public static field named CREATOR to rebuild instances from a Parcel, so
     * this name cannot change.
     */
    public static final Creator<Operador> CREATOR = new Creator<Operador>() {
        @Override
        public Operador createFromParcel(Parcel in) {
            return new Operador(in);
        }

        @Override
        public Operador[] newArray(int size) {
            // The array elements are left null; only the array itself is created.
            return new Operador[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. When a field is
        // added, add it to both methods at the same position, and also to equals, hashCode and
        // toString.
        dest.writeString(tio);
        dest.writeString(nombre);
        dest.writeString(apellidoPaterno);
        dest.writeString(apellidoMaterno);
        dest.writeString(licencia);
        dest.writeString(urlImagen);
        dest.writeString(sesion);
        dest.writeDouble(sumaCalificaciones);
        dest.writeInt(viajesCalificados);
        dest.writeString(curp);
        dest.writeString(telefono);
        dest.writeString(email);
        dest.writeString(vigenciaLicencia);
        dest.writeString(vigenciaTIO);
        dest.writeString(urlIdentificacionOficial);
    }
    //endregion
}
