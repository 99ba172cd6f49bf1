/*
 * Holds a user record of thirteen fields: ten strings (correo, nombre, apellidoPaterno,
 * apellidoMaterno, codigoPais, telefono, urlImagen, token, sesion, password), the boolean
 * verificado, the double sumaCalificaciones and the int viajesCalificados. Every string setter
 * turns null into an empty string, and the fields are only assigned through those setters, so no
 * string field is ever null. The no-argument constructor therefore gives all-empty strings, false
 * and zeros. The full constructor takes every field except password, which it leaves empty.
 * esUsuarioTaxiVacio treats a null reference, or an empty correo, nombre or token, as no usable
 * user, and equals, hashCode and toString cover all thirteen fields.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

public class UsuarioTaxi
{
	/**
	 * Each key's value equals its own name. There is one for each field except password, and this
	 * class never reads them.
	 */
	public static final String CORREO = "CORREO";
	public static final String NOMBRE = "NOMBRE";
	public static final String APELLIDO_PATERNO = "APELLIDO_PATERNO";
	public static final String APELLIDO_MATERNO = "APELLIDO_MATERNO";
	public static final String CODIGO_PAIS = "CODIGO_PAIS";
	public static final String TELEFONO = "TELEFONO";
	public static final String URL_IMAGEN = "URL_IMAGEN";
	public static final String TOKEN = "TOKEN";
	public static final String SESION = "SESION";
	public static final String VERIFICADO = "VERIFICADO";
	public static final String SUMA_CALIFICAIONES = "SUMA_CALIFICAIONES";
	public static final String VIAJES_CALIFICADOS = "VIAJES_CALIFICADOS";
	
	/*ATRIBUTOS*/
	private String correo;
	private String nombre;
	private String apellidoPaterno;
	private String apellidoMaterno;
	private String codigoPais;
	private String telefono;
	private String urlImagen;
	private String token;
	private String sesion;
	/**
	 * Neither constructor sets this to anything but an empty string; only a later setPassword call
	 * gives it content.
	 */
	private String password;
	private boolean verificado;
	private double sumaCalificaciones;
	private int viajesCalificados;
	
	/*CONSTRUCTORES*/
	public UsuarioTaxi()
	{
		// Every field goes through its setter, so each string here is stored as an empty string
		// rather than null. This state is what esUsuarioTaxiVacio compares against at the end.
		setCorreo( null );
		setNombre( null );
		setApellidoPaterno( null );
		setApellidoMaterno( null );
		setCodigoPais( null );
		setTelefono( null );
		setUrlImagen( null );
		setToken( null );
		setSesion( null );
		setPassword( null );
		setVerificado( false );
		setSumaCalificaciones( 0 );
		setViajesCalificados( 0 );
	}
	
	/**
	 * Null arguments become empty strings. The numeric and boolean values are stored as given,
	 * with no range check.
	 */
	public UsuarioTaxi(	String correo,
    	                String nombre,
    	                String apellidoPaterno,
    	                String apellidoMaterno,
    	                String codigoPais,
    	                String telefono,
    	                String urlImagen,
    	                String token,
						String sesion,
    	                boolean verificado,
						double sumaCalificaciones,
						int viajesCalificados )
	{
		setCorreo( correo );
		setNombre( nombre );
		setApellidoPaterno( apellidoPaterno );
		setApellidoMaterno( apellidoMaterno );
		setCodigoPais( codigoPais );
		setTelefono( telefono );
		setUrlImagen( urlImagen );;
		setToken( token );
		setSesion( sesion );
		// password gets no parameter here; passing null stores an empty string.
		setPassword( null );
		setVerificado( verificado );
		setSumaCalificaciones( sumaCalificaciones );
		setViajesCalificados( viajesCalificados );
	}
	
	//PROPIEDADES
	public String getCorreo()
	{
		return correo;
	}
	public void setCorreo( String correo )
	{
		// This null-to-empty rule, shared by every string setter, lets code such as
		// esUsuarioTaxiVacio call getters without null checks.
		if( correo != null )
			this.correo = correo;
		else
			this.correo = "";
	}
	
	public String getNombre()
	{
		return nombre;
	}
	public void setNombre( String nombre )
	{
		if( nombre != null )
			this.nombre = nombre;
		else
			this.nombre = "";
	}
	
	public String getApellidoPaterno()
	{
		return apellidoPaterno;
	}
	public void setApellidoPaterno( String apellidoPaterno )
	{
		if( apellidoPaterno != null )
			this.apellidoPaterno = apellidoPaterno;
		else
			this.apellidoPaterno = "";
	}
	
	public String getApellidoMaterno()
	{
		return apellidoMaterno;
	}
	public void setApellidoMaterno( String apellidoMaterno )
	{
		if( apellidoMaterno != null )
			this.apellidoMaterno = apellidoMaterno;
		else
			this.apellidoMaterno = "";
	}
	
	public String getCodigoPais()
	{
		return codigoPais;
	}
	public void setCodigoPais( String codigoPais )
	{	
		if( codigoPais != null )
			this.codigoPais = codigoPais;
		else
			this.codigoPais = "";
	}
	
	public String getTelefono()
	{
		return telefono;
	}
	public void setTelefono( String telefono )
	{	
		if( telefono != null )
			this.telefono = telefono;
		else
			this.telefono = "";
	}
	
	public String getUrlImagen()
	{
		return urlImagen;
	}
	public void setUrlImagen( String urlImagen )
	{
		if( urlImagen != null )
			this.urlImagen = urlImagen;
		else
			this.urlImagen = "";
	}
	
	public String getToken()
	{
		return token;
	}
	public void setToken( String token )
	{	
		if( token != null )
			this.token = token;
		else
			this.token = "";
	}

	public String getSesion()
	{
		return sesion;
	}
	public void setSesion( String sesion )
	{
		if( sesion != null )
			this.sesion = sesion;
		else
			this.sesion = "";
	}

	public String getPassword()
	{
		return password;
	}
	public void setPassword( String password )
	{	
		if( password != null )
			this.password = password;
		else
			this.password = "";
	}
	
	public boolean isVerificado()
	{
		return verificado;
	}
	public void setVerificado( boolean verificado )
	{
		this.verificado = verificado;
	}

	public double getSumaCalificaciones()
	{
		return sumaCalificaciones;
	}
	/**
	 * The value is stored as given: no check ties it to viajesCalificados, and negative values are
	 * accepted.
	 */
	public void setSumaCalificaciones( double sumaCalificaciones )
	{
		this.sumaCalificaciones = sumaCalificaciones;
	}

	public int getViajesCalificados()
	{
		return viajesCalificados;
	}
	public void setViajesCalificados( int viajesCalificados )
	{
		this.viajesCalificados = viajesCalificados;
	}

	/*METODOS*/
	public static boolean esUsuarioTaxiVacio( UsuarioTaxi taxi )
	{
		// The checks run in order and stop at the first hit. For example, a user with correo set,
		// nombre empty and token set returns true at the nombre test without reaching the token or
		// equality checks.
		if( taxi == null )
			return true;
		else if( "".compareTo( taxi.getCorreo() ) == 0 )
			return true;
		else if( "".compareTo( taxi.getNombre() ) == 0 )
			return true;
		else if( "".compareTo( taxi.getToken() ) == 0 )
			return true;
		else
			return ( new UsuarioTaxi()).equals( taxi );
	}

	@Override
	public boolean equals( Object o ) {
		if( this == o ) return true;
		if( !( o instanceof UsuarioTaxi ) ) return false;

		UsuarioTaxi that = (UsuarioTaxi) o;

		// The primitive fields are compared first. Double.compare treats NaN as equal to NaN and
		// 0.0 as different from -0.0, which matches the doubleToLongBits folding in hashCode.
		if( verificado != that.verificado ) return false;
		if( Double.compare( that.sumaCalificaciones, sumaCalificaciones ) != 0 ) return false;
		if( viajesCalificados != that.viajesCalificados ) return false;
		if( correo != null ? !correo.equals( that.correo ) : that.correo != null ) return false;
		if( nombre != null ? !nombre.equals( that.nombre ) : that.nombre != null ) return false;
		if( apellidoPaterno != null ? !apellidoPaterno.equals( that.apellidoPaterno ) : that.apellidoPaterno != null )
		return false;
		if( apellidoMaterno != null ? !apellidoMaterno.equals( that.apellidoMaterno ) : that.apellidoMaterno != null )
		return false;
		if( codigoPais != null ? !codigoPais.equals( that.codigoPais ) : that.codigoPais != null ) return false;
		if( telefono != null ? !telefono.equals( that.telefono ) : that.telefono != null ) return false;
		if( urlImagen != null ? !urlImagen.equals( that.urlImagen ) : that.urlImagen != null ) return false;
		if( token != null ? !token.equals( that.token ) : that.token != null ) return false;
		if( sesion != null ? !sesion.equals( that.sesion ) : that.sesion != null ) return false;
		return !( password != null ? !password.equals( that.password ) : that.password != null );

	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		// Combines the fields in a fixed order with the multiplier 31, and a null field would add
		// 0. Every field used in equals is included, so equal users hash alike.
		result = correo != null ? correo.hashCode() : 0;
		result = 31 * result + ( nombre != null ? nombre.hashCode() : 0 );
		result = 31 * result + ( apellidoPaterno != null ? apellidoPaterno.hashCode() : 0 );
		result = 31 * result + ( apellidoMaterno != null ? apellidoMaterno.hashCode() : 0 );
		result = 31 * result + ( codigoPais != null ? codigoPais.hashCode() : 0 );
		result = 31 * result + ( telefono != null ? telefono.hashCode() : 0 );
		result = 31 * result + ( urlImagen != null ? urlImagen.hashCode() : 0 );
		result = 31 * result + ( token != null ? token.hashCode() : 0 );
		result = 31 * result + ( sesion != null ? sesion.hashCode() : 0 );
		result = 31 * result + ( password != null ? password.hashCode() : 0 );
		result = 31 * result + ( verificado ? 1 : 0 );
		// The double's 64-bit pattern is folded into an int by XORing its high and low 32 bits.
		// For example, bits 0x0000000100000002 fold to 1 ^ 2 = 3.
		temp = Double.doubleToLongBits( sumaCalificaciones );
		result = 31 * result + (int) ( temp ^ ( temp >>> 32 ) );
		result = 31 * result + viajesCalificados;
		return result;
	}

	@Override
	public String toString()
	{
		// The text includes the token, sesion and password values exactly as held, along with all
		// the other fields.
		return "UsuarioTaxi{" + "correo='" + correo + '\'' + ", nombre='" + nombre + '\'' + ", apellidoPaterno='"
				+ apellidoPaterno + '\'' + ", apellidoMaterno='" + apellidoMaterno + '\'' + ", codigoPais='"
				+ codigoPais + '\'' + ", telefono='" + telefono + '\'' + ", urlImagen='" + urlImagen + '\'' + ", token='"
				+ token + '\'' + ", sesion='" + sesion + '\'' + ", password='" + password + '\'' + ", verificado="
				+ verificado + ", sumaCalificaciones=" + sumaCalificaciones + ", viajesCalificados=" + viajesCalificados
				+ '}';
	}
}
