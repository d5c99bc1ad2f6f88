/*
 * Stand-in for the Flic SDK (flicsdk.*) and a Flic button: the Bluetooth button and its SDK aren't
 * here. One FlicButton is one button in range, read by FlicManager from the buttons data file;
 * press(kind) is the person pressing the physical button.
 */
package flicsdk;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class FlicButton {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED_STARTING = 2;
    public static final int STATE_CONNECTED_READY = 3;
    /** The button keeps at most this many bytes (UTF-8) of name. */
    public static final int MAX_NAME_BYTES = 23;

    public interface Listener {
        void onButtonSingleOrDoubleClickOrHold(FlicButton button, boolean isSingleClick, boolean isDoubleClick, boolean isHold);
    }

    private final FlicManager manager;
    private final String address;
    private final String uuid;
    private final String identifier;
    private final Float batteryVoltage;
    private String name;
    private int state = STATE_DISCONNECTED;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    FlicButton(FlicManager manager, JSONObject device) {
        this.manager = manager;
        this.address = device.optString("address");
        this.uuid = emptyToNull(device.optString("uuid"));
        this.identifier = emptyToNull(device.optString("identifier"));
        this.batteryVoltage = device.has("batteryVoltage") ? (float) device.optDouble("batteryVoltage") : null;
        this.name = emptyToNull(device.optString("name"));
    }

    private static String emptyToNull(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    public String getAddress() {
        return address;
    }

    public String getUuid() {
        return uuid;
    }

    /** The serial number printed on the button, when the data file gives one. */
    public String getIdentifier() {
        return identifier;
    }

    public Float getBatteryVoltage() {
        return batteryVoltage;
    }

    public String getName() {
        return name;
    }

    /** Stored on the button; a name longer than MAX_NAME_BYTES is refused. */
    public void setName(String name) {
        if (name == null || name.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES) {
            throw new IllegalArgumentException("A Flic name holds at most " + MAX_NAME_BYTES + " bytes");
        }
        this.name = name;
        manager.savePairings();
    }

    void setNameQuietly(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    /** Connects a paired button: connecting now, ready once the manager's handler runs. */
    public void connect() {
        if (state != STATE_DISCONNECTED || !manager.isPaired(this)) return;
        state = STATE_CONNECTING;
        manager.handler.post(() -> {
            if (state == STATE_CONNECTING) state = STATE_CONNECTED_READY;
        });
    }

    public void disconnect() {
        state = STATE_DISCONNECTED;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Paired and connected at the end of a scan (FlicManager). */
    void pairedAndReady() {
        state = STATE_CONNECTED_READY;
    }

    /** After forgetting: disconnected, and no app listens to it any more. */
    void forgotten() {
        state = STATE_DISCONNECTED;
        listeners.clear();
    }

    /**
     * The physical button is pressed: kind "single", "double" or "hold". A connected button's
     * press reaches the listeners on the manager's handler; otherwise it is lost (false).
     */
    public boolean press(String kind) {
        boolean single = "single".equals(kind);
        boolean dbl = "double".equals(kind);
        boolean hold = "hold".equals(kind);
        if (!single && !dbl && !hold) throw new IllegalArgumentException("Press kind: " + kind);
        if (state != STATE_CONNECTED_READY) return false;
        manager.handler.post(() -> {
            for (Listener listener : listeners) listener.onButtonSingleOrDoubleClickOrHold(this, single, dbl, hold);
        });
        return true;
    }
}
