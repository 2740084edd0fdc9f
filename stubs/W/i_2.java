package W;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' availability check (Play services can't be had here): the
 * stand-ins need none of it, so it is always available.
 */
public class i_2 {
    private static final i_2 instance = new i_2();

    public static i_2 m() {
        return instance;
    }

    /** 0: available. */
    public int f(Context context) {
        return 0;
    }

    /** A dialog telling of the error code. */
    public Dialog j(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is unavailable (" + errorCode + ").")
                .create();
    }
}
