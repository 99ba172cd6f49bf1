// Stand-in de com.google.android.libraries.places.api.model.Place (Places SDK): el lugar que elige el usuario
// en el AutocompleteActivity del stand-in; viaja en el Intent del resultado.
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public final class Place implements Parcelable {

    /**
     * Only two fields are listed, unlike the Places SDK enum, which also has NAME, ADDRESS and
     * many others.
     */
    public enum Field {
        ID, LAT_LNG
    }

    private final String id;
    private final LatLng latLng;
    private final String name;
    private final String address;

    /**
     * The constructor is public here, whereas the Places SDK builds a Place through
     * Place.builder().
     */
    public Place(String id, LatLng latLng, String name, String address) {
        this.id = id;
        this.latLng = latLng;
        this.name = name;
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeParcelable(latLng, flags);
        parcel.writeString(name);
        parcel.writeString(address);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel parcel) {
            return new Place(parcel.readString(),
                    (LatLng) parcel.readParcelable(LatLng.class.getClassLoader()),
                    parcel.readString(),
                    parcel.readString());
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
