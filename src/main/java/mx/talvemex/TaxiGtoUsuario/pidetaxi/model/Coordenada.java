/*
 * Stores a latitude/longitude pair as two doubles that can be built from a maps LatLng, compared
 * by value and passed between Android components through a Parcel. Equality and hashing both work
 * on the exact bit patterns of the two doubles, and the Parcel constructor reads the fields back
 * in the same order writeToParcel writes them.
 */
package mx.talvemex.TaxiGtoUsuario.pidetaxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class Coordenada implements Parcelable{

    private double latitud;

    private double longitud;

    public Coordenada(LatLng coordenada) {

        // A null LatLng yields the point 0,0 instead of failing, the same value the no-argument
        // constructor gives.
        if (coordenada != null){
            this.latitud = coordenada.latitude;
            this.longitud = coordenada.longitude;
        } else {
            this.latitud = 0d;
            this.longitud = 0d;
        }

    }

    public Coordenada(double latitud, double longitud) {
        this.latitud = latitud;
        this.longitud = longitud;
    }

    public Coordenada() {
        this.latitud = 0d;
        this.longitud = 0d;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Coordenada that = (Coordenada) o;

        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches the bit-based hashCode, so equal objects always share a hash.
        if (Double.compare(that.latitud, latitud) != 0) return false;
        return Double.compare(that.longitud, longitud) == 0;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(latitud);
        // Folds the 64-bit pattern into 32 bits by XOR of its high and low halves, then mixes in
        // the longitude with the usual factor 31.
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitud);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Yields text such as {lat:21.5,lng:-101.25}.
        return "{lat:" + latitud +
                ",lng:" + longitud +
                "}";
    }

    /////////////////////////
    // Implementacion Parcelable

    public Coordenada(Parcel in) {

        // Must read latitude then longitude, the order writeToParcel uses; changing either side
        // alone would swap the coordinates on arrival.
        latitud  = in.readDouble();
        longitud = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeDouble(latitud);
        dest.writeDouble(longitud);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android looks up this static field to rebuild instances from a Parcel and to allocate arrays
     * of them.
     */
    public static final Parcelable.Creator<Coordenada> CREATOR = new Parcelable.Creator<Coordenada>() {
        @Override
        public Coordenada createFromParcel(Parcel in) {
            return new Coordenada(in);
        }

        @Override
        public Coordenada[] newArray(int size) {
            return new Coordenada[size];
        }
    };
}
