/*
 * Holds one taxi type as two stored strings, tipoTaxi and urlImagen, plus static helpers that
 * save, fetch, list and clear taxi types through the DBHelper instance obtained from a Context.
 * Listing asks the helper for the stored count and then fetches each index in turn through
 * obtenTipoTaxi. The plain getters return values as stored, while the two Desencriptado getters
 * first pass them through Utilerias.valorStringDesencriptado. Equality and hashing use both
 * fields.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mx.talvemex.TaxiGtoUsuario.pidetaxi.database.DBHelper;
import mx.talvemex.TaxiGtoUsuario.pidetaxi.webService.Utilerias;

public class TipoTaxi
{
	/**
	 * Each constant's value equals its own name, and nothing in this class reads them.
	 */
	public static final String TIPOS_TAXI = "TIPOS_TAXI";
	public static final String NUMERO_TIPO_TAXI = "NUMERO_TIPO_TAXI";
	public static final String TIPO_TAXI = "TIPO_TAXI";
	public static final String URL_IMAGEN = "URL_IMAGEN";

	/*ATRIBUTOS*/
	private static final boolean DEBUG = false;
	private String tipoTaxi;
	private String urlImagen;

	/**
	 * Does nothing when tipoTaxi is null or DBHelper.getInstance yields null, so the caller gets
	 * no sign of whether anything was written; indice is handed to the helper unchanged.
	 */
	public static void guardaTipoTaxi( Context context, TipoTaxi tipoTaxi, int indice )
	{
		if( tipoTaxi != null )
		{
			DBHelper helper = DBHelper.getInstance( context );
			if( helper != null )
				helper.guardaTipoTaxi( tipoTaxi, indice );
		}
	}

	public static void borraTiposTaxi( Context context )
	{
		DBHelper helper = DBHelper.getInstance( context );
		if( helper != null )
			helper.borraTiposTaxi();
	}

	public static TipoTaxi obtenTipoTaxi( Context context, int indice )
	{
		DBHelper helper = DBHelper.getInstance( context );
		if( helper != null )
			return helper.obtenTipoTaxiDeNumeroTipoTaxi( indice );
		else
			return null;
	}

	/**
	 * Returns null, not an empty list, when no helper is available, so callers must tell the two
	 * apart. Otherwise it fetches positions 0 up to the stored count minus one, with one lookup
	 * each: a count of 3 gives lookups for 0, 1 and 2, and a count of 0 gives an empty list.
	 */
	public static List<TipoTaxi> obtenTiposTaxi( Context context )
	{
		DBHelper helper = DBHelper.getInstance( context );
		if( helper == null )
			return null;

		List<TipoTaxi> tiposTaxi = new ArrayList<>();
		int maxNumeroTipos = helper.getNumeroTiposTaxisAlmacenados();

		for( int cont = 0; cont < maxNumeroTipos; cont++ )
		{
			tiposTaxi.add( obtenTipoTaxi( context, cont ) );
		}

		return tiposTaxi;
	}

	/*CONSTRUCTORES*/
	public TipoTaxi( String tipoTaxi, String urlImagen )
	{
		this.setTipoTaxi( tipoTaxi );
		this.setUrlImagen( urlImagen );
	}

	public TipoTaxi()
	{
		this.setTipoTaxi( null );
		this.setUrlImagen( null );
	}

	//PROPIEDADES
	public String getTipoTaxiDesencriptado()
	{
		// Unlike getTipoTaxi, which returns the field untouched, this returns what
		// Utilerias.valorStringDesencriptado makes of it.
		return Utilerias.valorStringDesencriptado( tipoTaxi );
	}
	public String getTipoTaxi()
	{
		return tipoTaxi;
	}
	public void setTipoTaxi( String tipoTaxi )
	{
		this.tipoTaxi = tipoTaxi;
	}
	public String getUrlImagenDesencriptada()
	{
		return Utilerias.valorStringDesencriptado( urlImagen );
	}
	public String getUrlImagen()
	{
		return urlImagen;
	}
	public void setUrlImagen( String urlImagen )
	{
		this.urlImagen = urlImagen;
	}

	//OTROS
	private static boolean esTipoTaxiVacio( TipoTaxi tipoTaxi )
	{
		if( tipoTaxi == null )
			return true;
		else if( tipoTaxi.getTipoTaxi() == null )
			return true;
		else
			return ( new TipoTaxi() ).equals( tipoTaxi );
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o )
			return true;
		// Because this compares getClass, an instance of a subclass never equals a TipoTaxi, even
		// when both fields match.
		if( o == null || getClass() != o.getClass() )
			return false;

		TipoTaxi tipoTaxi = ( TipoTaxi ) o;

		if( this.tipoTaxi != null ? !this.tipoTaxi.equals( tipoTaxi.tipoTaxi ) : tipoTaxi.tipoTaxi != null )
			return false;
		return !( urlImagen != null ? !urlImagen.equals( tipoTaxi.urlImagen ) : tipoTaxi.urlImagen != null );

	}

	@Override
	public int hashCode()
	{
		int result = tipoTaxi != null ? tipoTaxi.hashCode() : 0;
		result = 31 * result + ( urlImagen != null ? urlImagen.hashCode() : 0 );
		return result;
	}

	@Override
	public String toString()
	{
		return "TipoTaxi{" + "tipoTaxi='" + tipoTaxi + '\'' + ", urlImagen='" + urlImagen + '\'' + '}';
	}
}
