package x0;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play services' barcode (its vision API can't be had here): the decoded text
 * and where the code sits in the camera frame. Parcelable, as it is returned in an Intent.
 */
public class a_2 implements Parcelable {
    /** The decoded text. */
    public final String b;
    private final Rect box;

    public a_2(String text, Rect box) {
        this.b = text;
        this.box = box;
    }

    /** The bounding box, in preview frame coordinates. */
    public Rect k() {
        return box;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(b);
        box.writeToParcel(dest, flags);
    }

    public static final Creator<a_2> CREATOR = new Creator<a_2>() {
        @Override
        public a_2 createFromParcel(Parcel source) {
            return new a_2(source.readString(), Rect.CREATOR.createFromParcel(source));
        }

        @Override
        public a_2[] newArray(int size) {
            return new a_2[size];
        }
    };
}
