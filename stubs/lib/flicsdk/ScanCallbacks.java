/*
 * Stand-in for the Flic SDK (flicsdk.*), which drives Flic Bluetooth buttons that aren't here.
 * What a ScanListener calls when its scan starts: the scan is logged.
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
