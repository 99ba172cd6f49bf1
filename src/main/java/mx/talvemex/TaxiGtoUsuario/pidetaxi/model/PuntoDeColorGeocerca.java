/*
 * Wraps a PuntoDeColor together with a boolean dentroGeocerca flag, and lets the pair be written
 * to and read from a Parcel. muestraPolylineColorGeocerca draws a list of these as colored
 * polylines the same way PuntoDeColor.muestraPolylineColor does, using only each wrapped point's
 * color, and returns the last polyline it adds.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class PuntoDeColorGeocerca implements Parcelable {

    private PuntoDeColor puntoDeColor;
    private boolean dentroGeocerca;

    public PuntoDeColorGeocerca( PuntoDeColor puntoDeColor, boolean dentroGeocerca ) {
        this.setPuntoDeColor( puntoDeColor );
        this.setDentroGeocerca( dentroGeocerca );
    }

    public PuntoDeColor getPuntoDeColor() {
        return puntoDeColor;
    }

    public void setPuntoDeColor( PuntoDeColor puntoDeColor ) {
        this.puntoDeColor = puntoDeColor;
    }

    public boolean isDentroGeocerca() {
        return dentroGeocerca;
    }

    public void setDentroGeocerca( boolean dentroGeocerca ) {
        this.dentroGeocerca = dentroGeocerca;
    }

    /**
     * equals and hashCode both use the flag and the wrapped point, and delegate to PuntoDeColor's
     * own equals and hashCode, so the two stay consistent.
     */
    @Override
    public boolean equals( Object o ) {
        if( this == o ) return true;
        if( !( o instanceof PuntoDeColorGeocerca ) ) return false;

        PuntoDeColorGeocerca that = ( PuntoDeColorGeocerca ) o;

        if( dentroGeocerca != that.dentroGeocerca ) return false;
        return puntoDeColor != null ? puntoDeColor.equals( that.puntoDeColor ) : that.puntoDeColor == null;

    }

    @Override
    public int hashCode() {
        int result = puntoDeColor != null ? puntoDeColor.hashCode() : 0;
        result = 31 * result + ( dentroGeocerca ? 1 : 0 );
        return result;
    }

    @Override
    public String toString() {
        return "PuntoDeColorGeocerca{" +
                "puntoDeColor=" + puntoDeColor +
                ", dentroGeocerca=" + dentroGeocerca +
                '}';
    }

    /**
     * Requires a non-null list in which every entry wraps a non-null PuntoDeColor, and returns
     * null when the map is null or there are fewer than two entries. The dentroGeocerca flag has
     * no effect on drawing. Each color change closes the run with the new point included, so
     * consecutive runs share a vertex.
     */
    public static Polyline muestraPolylineColorGeocerca( List< PuntoDeColorGeocerca > punto, GoogleMap map, int ancho ) {
        if( map == null || punto.size() < 2 ) {
            return null;
        }

        PuntoDeColorGeocerca puntoDeColorGeocerca = punto.get( 0 );
        int color = puntoDeColorGeocerca.getPuntoDeColor().getColor();
        List< LatLng > puntos = new ArrayList< LatLng >();
        puntos.add( puntoDeColorGeocerca.getPuntoDeColor().getPunto() );

        int i;
        for( i = 1; i < punto.size(); i++ ) {
            puntoDeColorGeocerca = punto.get( i );
            if( puntoDeColorGeocerca.getPuntoDeColor().getColor() == color ) {
                puntos.add( puntoDeColorGeocerca.getPuntoDeColor().getPunto() );
            } else {
                puntos.add( puntoDeColorGeocerca.getPuntoDeColor().getPunto() );
                map.addPolyline( new PolylineOptions().addAll( puntos ).color( color ).width( ancho ) );
                color = puntoDeColorGeocerca.getPuntoDeColor().getColor();
                puntos.clear();
                puntos.add( puntoDeColorGeocerca.getPuntoDeColor().getPunto() );
            }
        }

        // Only this final run's polyline is returned; earlier runs stay on the map, but the caller
        // gets no handle to them. Example: colors R,B add an R line over both points above, then
        // return a B polyline holding just the second point.
        return map.addPolyline( new PolylineOptions().addAll( puntos ).color( color ).width( ancho ) );
    }

    public static final Creator< PuntoDeColorGeocerca > CREATOR = new Creator< PuntoDeColorGeocerca >() {

        @Override
        public PuntoDeColorGeocerca createFromParcel( Parcel parcel ) {
            return new PuntoDeColorGeocerca( parcel );
        }

        @Override
        public PuntoDeColorGeocerca[] newArray( int size ) {
            return new PuntoDeColorGeocerca[ size ];
        }

    };

    /**
     * The boolean travels as an int, 1 for true and 0 for false, and any other value reads back as
     * false; reads must keep the order used by writeToParcel.
     */
    public PuntoDeColorGeocerca( Parcel parcel ) {
        puntoDeColor = parcel.readParcelable( PuntoDeColor.class.getClassLoader() );
        dentroGeocerca = parcel.readInt() == 1;
    }

    @Override
    public void writeToParcel( Parcel parcel, int i ) {
        // The wrapped PuntoDeColor is written first and the flag second, which is the order the
        // Parcel constructor reads them back.
        parcel.writeParcelable( puntoDeColor, i );
        parcel.writeInt( dentroGeocerca ? 1 : 0 );
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
