// Stand-in de com.google.android.gms.vision.barcode.Barcode (Mobile Vision): el código leído que devuelve
// lectorQR.BarcodeCaptureActivity (que lee con ZXing).
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {

    /**
     * Only displayValue is kept, unlike the Mobile Vision Barcode, which also carries rawValue,
     * format and more.
     */
    public String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(displayValue);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel parcel) {
            return new Barcode(parcel.readString());
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
