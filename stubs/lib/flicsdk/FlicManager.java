/*
 * Stand-in for the Flic SDK (flicsdk.*): its manager of Flic Bluetooth buttons, which aren't here.
 * The buttons in range come from a data file: the system property "flicsdk.buttons" names it,
 * by default stubs/lib/flicsdk/buttons.json ({"buttons":[{"address","uuid","identifier","name",
 * "batteryVoltage"}]}). A scan finds the first one not yet paired, pairs and connects it; paired
 * buttons and their names are kept in the shared preferences "flicsdk_pairings", as the SDK keeps
 * them across restarts. Callbacks run on the handler given to create.
 */
package flicsdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlicManager {
    public static final int SCAN_RESULT_SUCCESS = 0;
    public static final int SCAN_RESULT_NOT_FOUND = 1;
    /** A scan that finds no unpaired button ends after this long. */
    public static final long SCAN_TIMEOUT_MS = 30000;

    private static FlicManager instance;

    final Handler handler;
    private final Context context;
    private final List<FlicButton> inRange = new ArrayList<>();
    private final List<FlicButton> paired = new ArrayList<>();
    private final Object scanToken = new Object();
    private ScanListener scanListener;

    public static synchronized FlicManager create(Context context, Handler handler) {
        if (instance == null) instance = new FlicManager(context.getApplicationContext(), handler);
        return instance;
    }

    public static synchronized FlicManager getInstance() {
        if (instance == null) throw new IllegalStateException("FlicManager.create was not called");
        return instance;
    }

    private FlicManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        File file = new File(System.getProperty("flicsdk.buttons", "stubs/lib/flicsdk/buttons.json"));
        try {
            JSONArray devices = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("buttons");
            for (int i = 0; i < devices.length(); i++) inRange.add(new FlicButton(this, devices.getJSONObject(i)));
        } catch (Exception e) {
            Log.w("flicsdk", "No Flic buttons in range: cannot read " + file, e);
        }
        SharedPreferences store = prefs();
        for (FlicButton button : inRange) {
            if (!store.contains(button.getAddress())) continue;
            String name = store.getString(button.getAddress(), "");
            if (!name.isEmpty()) button.setNameQuietly(name);
            paired.add(button);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("flicsdk_pairings", Context.MODE_PRIVATE);
    }

    void savePairings() {
        SharedPreferences.Editor ed = prefs().edit().clear();
        for (FlicButton button : paired) ed.putString(button.getAddress(), button.getName() == null ? "" : button.getName());
        ed.apply();
    }

    boolean isPaired(FlicButton button) {
        return paired.contains(button);
    }

    /** The paired buttons, connected or not. */
    public List<FlicButton> getButtons() {
        return new ArrayList<>(paired);
    }

    /**
     * Looks for a button that is not yet paired; the listener hears onScanStarted, then
     * onButtonFound and onConnectResult(SCAN_RESULT_SUCCESS, 0, button) with the button paired
     * and connected, or onConnectResult(SCAN_RESULT_NOT_FOUND, 0, null) after SCAN_TIMEOUT_MS.
     */
    public void startScan(ScanListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("BLUETOOTH_SCAN is not granted");
        }
        stopScan();
        scanListener = listener;
        long now = SystemClock.uptimeMillis();
        handler.postAtTime(() -> {
            listener.onScanStarted();
            FlicButton found = null;
            for (FlicButton button : inRange) {
                if (!paired.contains(button)) {
                    found = button;
                    break;
                }
            }
            if (found == null) {
                handler.postAtTime(() -> endScan(listener, SCAN_RESULT_NOT_FOUND, null), scanToken, now + SCAN_TIMEOUT_MS);
                return;
            }
            listener.onButtonFound(found);
            FlicButton button = found;
            handler.postAtTime(() -> {
                paired.add(button);
                button.pairedAndReady();
                savePairings();
                endScan(listener, SCAN_RESULT_SUCCESS, button);
            }, scanToken, SystemClock.uptimeMillis());
        }, scanToken, now);
    }

    private void endScan(ScanListener listener, int status, FlicButton button) {
        scanListener = null;
        listener.onConnectResult(status, 0, button);
    }

    public void stopScan() {
        if (scanListener == null) return;
        handler.removeCallbacksAndMessages(scanToken);
        ScanListener listener = scanListener;
        scanListener = null;
        listener.onScanStopped();
    }

    /** Unpairs the button: disconnected and off the list (a later scan finds it again). */
    public void forgetButton(FlicButton button) {
        if (!paired.remove(button)) return;
        button.forgotten();
        savePairings();
    }
}
