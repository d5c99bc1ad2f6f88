package com.evdanor.auxiliummobilesolutions.flichub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.auxiliummobilesolutions.AppTestSupport;
import com.evdanor.auxiliummobilesolutions.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.selrera.FlicNotifier;
import app.selrera.FlicPrefs;
import app.selrera.FlicSetup;
import backend.BackendServer;
import flicsdk.FlicButton;
import flicsdk.FlicManager;

@RunWith(RobolectricTestRunner.class)
public class FlicSettingsActivityTest {
    private Application app;
    private FlicSettingsActivity activity;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // a new process: the Flic manager singletons start empty
        for (Class<?> c : new Class<?>[]{app.selrera.FlicManager.class, FlicManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        System.clearProperty("flicsdk.buttons");
        if (backend != null) backend.stop();
    }

    private void open() {
        FlicSetup.init(app);
        FlicSetup.start(app);
        activity = Robolectric.buildActivity(FlicSettingsActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        RecyclerView rv = activity.findViewById(R.id.listButtons);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** Each row: a header, or "name | status". */
    private List<String> rows() {
        idle();
        RecyclerView rv = list();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView name = row.findViewById(R.id.txtName);
            out.add(name == null ? ((TextView) row).getText().toString()
                    : name.getText() + " | " + ((TextView) row.findViewById(R.id.txtStatus)).getText());
        }
        return out;
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Types into the latest dialog's field and presses its positive button. */
    private static void answerDialog(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(d.getWindow().getDecorView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void scan() {
        activity.findViewById(R.id.btnScan).performClick();
        idle();
    }

    private void swipe(int position, int direction) throws Exception {
        RecyclerView rv = list();
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) f.get(rv.getItemDecorationAt(0));
        callback.onSwiped(rv.findViewHolderForAdapterPosition(position), direction);
    }

    @Test
    public void scanConnectRenameDisconnectForget() throws Exception {
        open();
        assertEquals(Arrays.asList("Connected Flics", "Saved Flics"), rows());

        scan();
        Dialog naming = ShadowDialog.getLatestDialog();
        assertTrue(naming.isShowing());
        assertEquals(Arrays.asList("Connected Flics", "F2 Front Door | Connected", "Saved Flics"), rows());
        Button scanButton = activity.findViewById(R.id.btnScan);
        assertTrue(scanButton.isEnabled());
        assertEquals("Add New Flic", scanButton.getText().toString());

        // the first-connect dialog names the button itself
        answerDialog("Desk");
        FlicButton button = FlicManager.getInstance().getButtons().get(0);
        assertEquals("Desk", button.getName());

        // the row's rename: a name the button takes, then one too long for it (kept as an alias)
        list().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnRename).performClick();
        answerDialog("Front door");
        assertEquals("Front door", button.getName());
        assertEquals(Arrays.asList("Connected Flics", "Front door | Connected", "Saved Flics"), rows());

        list().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnRename).performClick();
        answerDialog("Warehouse loading dock north gate");
        assertEquals("Front door", button.getName());
        assertEquals(Arrays.asList("Connected Flics", "Warehouse loading dock north gate | Connected", "Saved Flics"), rows());

        // a name the button takes again replaces the local one
        list().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnRename).performClick();
        answerDialog("Back door");
        assertEquals(Arrays.asList("Connected Flics", "Back door | Connected", "Saved Flics"), rows());

        swipe(1, ItemTouchHelper.RIGHT);
        assertEquals(Arrays.asList("Connected Flics", "Saved Flics", "Back door | Saved"), rows());
        assertEquals(FlicButton.STATE_DISCONNECTED, button.getState());

        // a swipe on a header leaves everything as it was
        swipe(0, ItemTouchHelper.LEFT);
        assertEquals(1, FlicManager.getInstance().getButtons().size());

        swipe(2, ItemTouchHelper.LEFT);
        assertEquals(Arrays.asList("Connected Flics", "Saved Flics"), rows());
        assertTrue(FlicManager.getInstance().getButtons().isEmpty());
    }

    @Test
    public void pairedButtonsReconnectAtStart() throws Exception {
        open();
        scan();
        // a new process: the pairing is kept and FlicSetup.start reconnects it
        setUp();
        open();
        assertEquals(Arrays.asList("Connected Flics", "F2 Front Door | Connected", "Saved Flics"), rows());
    }

    @Test
    public void scanWithNoNewButtonEndsAtTheTimeout() throws Exception {
        File none = File.createTempFile("flic", ".json");
        Files.write(none.toPath(), "{\"buttons\":[]}".getBytes());
        System.setProperty("flicsdk.buttons", none.getPath());
        open();
        scan();
        Button scanButton = activity.findViewById(R.id.btnScan);
        assertFalse(scanButton.isEnabled());
        assertEquals("Scanning…", scanButton.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FlicManager.SCAN_TIMEOUT_MS));
        assertTrue(scanButton.isEnabled());
        assertEquals(Arrays.asList("Connected Flics", "Saved Flics"), rows());

        // cancel on the pairing sheet ends the scan too
        scan();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertTrue(scanButton.isEnabled());
        assertEquals("Add New Flic", scanButton.getText().toString());
    }

    @Test
    public void scanWaitsForBluetoothPermissions() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        open();
        scan();
        assertEquals(Arrays.asList("Connected Flics", "Saved Flics"), rows());
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), Arrays.asList(requested));

        shadowOf(app).grantPermissions(requested);
        activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .onRequestPermissionsResult(1001, requested, new int[]{0, 0});
        idle();
        assertEquals(Arrays.asList("Connected Flics", "F2 Front Door | Connected", "Saved Flics"), rows());
    }

    private JSONObject waitForRow(int count) throws Exception {
        for (int i = 0; i < 200; i++) {
            List<JSONObject> posted = backend.posted("$/tools/action_chain");
            if (posted.size() >= count) {
                assertEquals(count, posted.size());
                assertEquals(101, (int) backend.postedBy("$/tools/action_chain").get(count - 1));
                org.json.JSONArray chain = posted.get(count - 1).getJSONArray("value");
                assertTrue(chain.getJSONObject(0).has("!/env/flicSlice"));
                return chain.getJSONObject(1).getJSONObject("!/slice/xinsert").getJSONArray("rows").getJSONObject(0);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no Flic press reached the backend");
    }

    @Test
    public void pressesPlayTheirSoundAndArePostedWithTheLocation() throws Exception {
        backend = AppTestSupport.startBackend();
        AppTestSupport.signIn(app);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Uri[] sounds = {Uri.parse("content://media/internal/audio/media/11"),
                Uri.parse("content://media/internal/audio/media/12"), Uri.parse("content://media/internal/audio/media/13")};
        FlicPrefs.setSingleSoundUri(app, sounds[0]);
        FlicPrefs.setDoubleSoundUri(app, sounds[1]);
        FlicPrefs.setHoldSoundUri(app, sounds[2]);
        FlicNotifier.reloadChannels(app);

        open();
        scan();
        FlicButton button = FlicManager.getInstance().getButtons().get(0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] kinds = {"single", "double", "hold"};
        for (int i = 0; i < 3; i++) {
            assertTrue(button.press(kinds[i]));
            idle();
            Notification shown = null;
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (n.getChannelId().startsWith("flic_" + kinds[i])) shown = n;
            }
            assertEquals(sounds[i], nm.getNotificationChannel(shown.getChannelId()).getSound());

            JSONObject row = waitForRow(i + 1);
            assertEquals(String.valueOf(i + 1), row.getString("press"));
            assertEquals("101", row.getString("userID"));
            assertEquals("F2 Front Door", row.getString("buttonName"));
            assertEquals(button.getUuid(), row.getString("UUID"));
            assertEquals("3.02", row.getString("battery"));
            assertEquals("52.520000", row.getString("latitude"));
            assertEquals("13.405000", row.getString("longitude"));
        }

        // GPS for Flic off: the press goes without coordinates
        FlicPrefs.setGpsEnabled(app, false);
        assertTrue(button.press("single"));
        idle();
        JSONObject row = waitForRow(4);
        assertFalse(row.has("latitude"));
        assertFalse(row.has("longitude"));
    }
}
