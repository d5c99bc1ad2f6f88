/*
 * Stand-in for the Flic SDK (flicsdk.*), which drives Flic Bluetooth buttons that aren't here.
 * What a scan started by FlicManager.startScan reports, on the manager's handler.
 */
package flicsdk;

public interface ScanListener {
    void onScanStarted();

    void onScanStopped();

    void onButtonFound(FlicButton button);

    /** status 0 (FlicManager.SCAN_RESULT_SUCCESS) with the paired and connected button, else null. */
    void onConnectResult(int status, int errorCode, FlicButton button);

    void onScanError(String msg);
}
