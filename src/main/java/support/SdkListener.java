/*
 * Writes each message to the Android log at debug level under the tag TokenSdk.
 */
package support;

import android.util.Log;

/**
 * Receives the token library's debug output and hands it to the Android log.
 */
public class SdkListener {
    public void log(String message) {
        Log.d("TokenSdk", message);
    }
}
