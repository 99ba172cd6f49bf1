/*
 * Pairs a map coordinate with a color int, as used by PolylineOptions, so a route can be drawn in
 * colored stretches, and lets these pairs be written to and read from a Parcel.
 * muestraPolylineColor walks a list of these points and adds one GoogleMap polyline for each run
 * of equal colors.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class PuntoDeColor implements Parcelable {

    private LatLng punto;
    private int color;

    public PuntoDeColor( LatLng punto, int color ) {
        this.punto = punto;
        this.color = color;
    }

    public LatLng getPunto() {
        return punto;
    }

    public void setPunto( LatLng punto ) {
        this.punto = punto;
    }

    public int getColor() {
        return color;
    }

    public void setColor( int color ) {
        this.color = color;
    }

    /**
     * equals and hashCode both use the point and the color, and a null point matches only another
     * null point, so the two methods stay consistent.
     */
    @Override
    public boolean equals( Object o ) {
        if( this == o ) return true;
        if( !( o instanceof PuntoDeColor ) ) return false;

        PuntoDeColor that = ( PuntoDeColor ) o;

        if( color != that.color ) return false;
        return punto != null ? punto.equals( that.punto ) : that.punto == null;

    }

    @Override
    public int hashCode() {
        int result = punto != null ? punto.hashCode() : 0;
        result = 31 * result + color;
        return result;
    }

    @Override
    public String toString() {
        return "PuntoDeColor{" +
                "punto=" + punto +
                ", color=" + color +
                '}';
    }

    /**
     * Needs a non-null list, and draws nothing when the map is null or there are fewer than two
     * points. Each color change closes the current run with the new point included, so adjacent
     * stretches share a vertex. Example: colors R,R,B,B,R draw R over points 0–2, B over points
     * 2–4, then an R line holding only point 4.
     */
    public static void muestraPolylineColor( List< PuntoDeColor > puntoDeColorList, GoogleMap map, int ancho ) {
        if( map == null || puntoDeColorList.size() < 2 ) {
            return;
        }

        PuntoDeColor punto = puntoDeColorList.get( 0 );
        int color = punto.getColor();
        List< LatLng > puntos = new ArrayList<>();
        puntos.add( punto.getPunto() );

        for( int i = 1; i < puntoDeColorList.size(); i++ ) {
            punto = puntoDeColorList.get( i );
            if( punto.getColor() == color ) {
                puntos.add( punto.getPunto() );
            } else {
                puntos.add( punto.getPunto() );
                map.addPolyline( new PolylineOptions().addAll( puntos ).color( color ).width( ancho ) );
                color = punto.getColor();
                puntos.clear();
                puntos.add( punto.getPunto() );
            }
        }

        // Draws the last open run, which holds a single point when the color changes at the final
        // entry.
        map.addPolyline( new PolylineOptions().addAll( puntos ).color( color ).width( ancho ) );
    }

    public static final Creator< PuntoDeColor > CREATOR = new Creator< PuntoDeColor >() {

        @Override
        public PuntoDeColor createFromParcel( Parcel parcel ) {
            return new PuntoDeColor( parcel );
        }

        @Override
        public PuntoDeColor[] newArray( int size ) {
            return new PuntoDeColor[ size ];
        }

    };

    /**
     * Reads the fields in the order writeToParcel writes them; changing one order without the
     * other corrupts the point and the color.
     */
    public PuntoDeColor( Parcel parcel ) {
        punto = parcel.readParcelable( LatLng.class.getClassLoader() );
        color = parcel.readInt();
    }

    @Override
    public void writeToParcel( Parcel parcel, int i ) {
        parcel.writeParcelable( punto, i );
        parcel.writeInt( color );
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
