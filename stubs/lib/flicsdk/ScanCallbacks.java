/*
 * Stand-in for the Flic SDK (flicsdk.*), which drives Flic Bluetooth buttons that aren't here.
 * The default body of ScanListener.onScanStarted, in the form a listener calls it.
 */
package flicsdk;

import android.util.Log;

public final class ScanCallbacks {
    private ScanCallbacks() {
    }

    public static void notifyStarted(ScanListener listener) {
        Log.d("flicsdk", "Scan started for " + listener);
    }
}
