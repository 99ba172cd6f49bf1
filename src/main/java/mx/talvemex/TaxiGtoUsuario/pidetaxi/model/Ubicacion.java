/*
 * Describes a place as a Coordenada plus five strings (direccionUbicacion, pais, estado,
 * municipio, colonia), and can be passed between Android components as a Parcelable. Every
 * constructor but the Parcel one, and every setter, turns a null string into an empty one and a
 * null coordinate into a new default Coordenada. Latitude and longitude are read and written
 * through the held Coordenada. esUbicacionVacia counts an instance as empty when it equals a
 * default-built one. writeToParcel and the Parcel constructor must handle the fields in the same
 * order.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class Ubicacion implements Parcelable
{
	//ATRIBUTOS
	private Coordenada coordenada;
	private String direccionUbicacion;
	private String pais;
	private String estado;
	private String municipio;
	private String colonia;

	//CONSTRUCTOR
	public Ubicacion()
	{
		// These defaults are the reference value esUbicacionVacia compares against, so changing
		// them changes what counts as empty.
		this.coordenada = new Coordenada();
		setDireccionUbicacion( "" );
		setPais( "" );
		setEstado( "" );
		setMunicipio( "" );
		setColonia( "" );
	}

	/**
	 * Only the coordinate is set; all five strings start empty, so the result differs from an
	 * empty Ubicacion only by its Coordenada.
	 */
	public Ubicacion( double latitud, double longitud )
	{
		this.coordenada = new Coordenada( latitud, longitud );
		setDireccionUbicacion( "" );
		setPais( "" );
		setEstado( "" );
		setMunicipio( "" );
		setColonia( "" );
	}

	/**
	 * Null strings passed here are stored as empty strings by the setters.
	 */
	public Ubicacion( double latitud, double longitud, String direccionUbicacion, String pais, String estado, String municipio, String colonia )
	{
		this.coordenada = new Coordenada( latitud, longitud );
		setDireccionUbicacion( direccionUbicacion );
		setPais( pais );
		setEstado( estado );
		setMunicipio( municipio );
		setColonia( colonia );
	}

	//PROPIEDADES
	public double getLatitud()
    {
		return this.coordenada.getLatitud();
	}
	public void setLatitud( double latitud )
    {
		// Mutates the held Coordenada in place, so any other holder of that same object, such as
		// one passed to setCoordenada or taken from getCoordenada, sees the change.
		this.coordenada.setLatitud( latitud );
	}

	public double getLongitud()
    {
		return this.coordenada.getLongitud();
	}
	public void setLongitud( double longitud )
    {
		this.coordenada.setLongitud( longitud );
	}

	public String getDireccionUbicacion()
    {
		return direccionUbicacion;
	}
	public void setDireccionUbicacion( String direccionUbicacion )
    {
		// Null becomes an empty string, so getDireccionUbicacion returns a non-null value whenever
		// the field was set through this setter or a setter-based constructor.
		if( ( direccionUbicacion != null ) )
        {
			this.direccionUbicacion = direccionUbicacion;
		}
		else
        {
			this.direccionUbicacion = "";
		}
	}

	public Coordenada getCoordenada()
    {
		// Returns the live object, not a copy, so changes made through it change this Ubicacion.
		return coordenada;
	}

    public LatLng getCoordenadaLatLng()
    {
        // Builds a new LatLng on each call; it is a snapshot and does not follow later coordinate
        // changes.
        return new LatLng( getLatitud(), getLongitud() );
    }

	public void setCoordenada( Coordenada coordenada )
    {
		// Null is replaced by a fresh Coordenada, so getLatitud and getLongitud can always
		// delegate without a null check.
		if( ( coordenada != null ) )
        {
			this.coordenada = coordenada;
		}
		else
        {
			this.coordenada = new Coordenada();
		}
	}

	public String getPais()
    {
		return pais;
	}
	public void setPais( String pais )
    {
		if( ( pais != null ) )
        {
			this.pais = pais;
		}
		else
        {
			this.pais = "";
		}
	}

	public String getEstado()
    {
		return estado;
	}
	public void setEstado( String estado )
    {
		if( ( estado != null ) )
        {
			this.estado = estado;
		}
		else
        {
			this.estado = "";
		}
	}

	public String getMunicipio()
    {
		return municipio;
	}
	public void setMunicipio( String municipio )
    {
		if( ( municipio != null ) )
        {
			this.municipio = municipio;
		}
		else
        {
			this.municipio = "";
		}
	}

	public String getColonia()
    {
		return colonia;
	}
	public void setColonia( String colonia )
    {
		if( ( colonia != null ) )
        {
			this.colonia = colonia;
		}
		else
        {
			this.colonia = "";
		}
	}

    /**
     * A null reference also counts as empty. Otherwise emptiness means equality with a default
     * Ubicacion: five empty strings and a coordinate equal to new Coordenada().
     */
    public static boolean esUbicacionVacia( Ubicacion ubicacion )
    {
        if( ubicacion == null )
        {
            return true;
        }

        return ( new Ubicacion() ).equals( ubicacion );
    }

	//METODOS

	@Override
	public boolean equals( Object o )
	{
		if( this == o ) return true;
		// instanceof lets a subclass instance compare equal when all six fields match.
		if( !( o instanceof Ubicacion ) ) return false;

		Ubicacion ubicacion = ( Ubicacion ) o;

		if( coordenada != null ? !coordenada.equals( ubicacion.coordenada ) : ubicacion.coordenada != null )
			return false;
		if( direccionUbicacion != null ? !direccionUbicacion.equals( ubicacion.direccionUbicacion ) : ubicacion.direccionUbicacion != null )
			return false;
		if( pais != null ? !pais.equals( ubicacion.pais ) : ubicacion.pais != null ) return false;
		if( estado != null ? !estado.equals( ubicacion.estado ) : ubicacion.estado != null ) return false;
		if( municipio != null ? !municipio.equals( ubicacion.municipio ) : ubicacion.municipio != null ) return false;
		return !( colonia != null ? !colonia.equals( ubicacion.colonia ) : ubicacion.colonia != null );

	}

	@Override
	public int hashCode()
	{
		// Uses the same six fields as equals, so equal instances get equal hashes.
		int result = coordenada != null ? coordenada.hashCode() : 0;
		result = 31 * result + ( direccionUbicacion != null ? direccionUbicacion.hashCode() : 0 );
		result = 31 * result + ( pais != null ? pais.hashCode() : 0 );
		result = 31 * result + ( estado != null ? estado.hashCode() : 0 );
		result = 31 * result + ( municipio != null ? municipio.hashCode() : 0 );
		result = 31 * result + ( colonia != null ? colonia.hashCode() : 0 );
		return result;
	}

	@Override
	public String toString()
	{
		return "Ubicacion{" + "coordenada=" + coordenada + ", direccionUbicacion='" + direccionUbicacion + '\''
				+ ", pais='" + pais + '\'' + ", estado='" + estado + '\'' + ", municipio='" + municipio + '\''
				+ ", colonia='" + colonia + '\'' + '}';
	}

    public Ubicacion( Parcel in )
    {
        // Reads in exactly the order writeToParcel writes: the Coordenada first, then the five
        // strings. The fields are assigned directly, without the null-to-empty rule of the
        // setters.
        coordenada = in.readParcelable( Coordenada.class.getClassLoader() );
        direccionUbicacion = in.readString();
        pais = in.readString();
        estado = in.readString();
        municipio = in.readString();
        colonia = in.readString();
    }

    /**
     * Android uses this to rebuild Ubicacion objects from a Parcel; newArray only allocates an
     * array of nulls of the given size.
     */
    public static final Creator< Ubicacion > CREATOR = new Creator<Ubicacion>()
    {
        @Override
        public Ubicacion createFromParcel(Parcel in )
        {
            return new Ubicacion( in );
        }

        @Override
        public Ubicacion[] newArray( int size )
        {
            return new Ubicacion[ size ];
        }
    };

    @Override
    public int describeContents()
    {
        // Zero declares no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags)
    {
        // Writes the Coordenada as a nested Parcelable and passes the caller's flags on to it.
        dest.writeParcelable( coordenada, flags );
        dest.writeString( direccionUbicacion );
        dest.writeString( pais );
        dest.writeString( estado );
        dest.writeString( municipio );
        dest.writeString( colonia );
    }
}
