package com.google.android.gms.vision.barcode;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play services' barcode (its vision API can't be had here): the decoded text
 * and where the code sits in the camera frame. Parcelable, as it is returned in an Intent.
 */
public class Barcode implements Parcelable {
    /** The decoded text. */
    public final String rawValue;
    /**
     * Keeps only the text and box, while Play services' Barcode also carries format, displayValue
     * and cornerPoints.
     */
    private final Rect box;

    public Barcode(String text, Rect box) {
        this.rawValue = text;
        this.box = box;
    }

    /** The bounding box, in preview frame coordinates. */
    public Rect getBoundingBox() {
        return box;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rawValue);
        box.writeToParcel(dest, flags);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel source) {
            return new Barcode(source.readString(), Rect.CREATOR.createFromParcel(source));
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
