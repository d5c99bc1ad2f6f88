package com.evdanor.auxiliummobilesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import push.PushClient;

/** GPS tracking from the drawer and from a push alert, down to the rows the backend stores. */
@RunWith(RobolectricTestRunner.class)
public class TrackingAndPushTest {
    private BackendServer backend;
    private Application app;
    private SharedPreferences prefs;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("AMS", Context.MODE_PRIVATE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppTestSupport.signIn(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void fix(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        AppTestSupport.waitFor("fix", () -> true);
    }

    private static List<View> shown(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.app_container).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private static View stopButton(MainActivity activity) {
        List<View> found = shown(activity, "STOP TRACKING");
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void fifteenMinutesPostsARowPerFixUntilStopped() throws Exception {
        AppTestSupport.offerServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitFor("bound", () -> true);

        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.fifteen, 0);
        AppTestSupport.waitFor("snackbar", () -> stopButton(activity) != null);
        assertTrue(LocationPrefs.isRequestingLocationUpdates(app));
        assertEquals(1, shown(activity, "15 min 0 s left").size());

        fix(52.52, 13.40);
        fix(52.53, 13.41);
        AppTestSupport.waitFor("two rows", () -> backend.posted("$/env/users/xupdate").size() == 2);
        List<JSONObject> rows = backend.posted("$/env/users/xupdate");
        JSONObject row = rows.get(1).getJSONArray("rows").getJSONObject(0);
        assertEquals("52.53", row.getString("latitude"));
        assertEquals("u-101", row.getString("id"));

        stopButton(activity).performClick();
        AppTestSupport.waitFor("stop", () -> true);
        assertFalse(LocationPrefs.isRequestingLocationUpdates(app));
        fix(52.54, 13.42);
        assertEquals(2, backend.posted("$/env/users/xupdate").size());

        // a new session outlives the stopped one's countdown
        nav.getMenu().performIdentifierAction(R.id.fifteen, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(12));
        assertTrue(LocationPrefs.isRequestingLocationUpdates(app));
    }

    @Test
    public void foregroundNotificationStopActionEndsTracking() {
        LocationUpdatesService service = AppTestSupport.offerServices();
        service.requestLocationUpdates(900);
        service.onUnbind(new Intent());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.remove_location_updates), notification.actions[1].title.toString());

        Intent stop = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        service.onStartCommand(stop, 0, 1);
        assertFalse(LocationPrefs.isRequestingLocationUpdates(app));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pushWithGpsIsStoredOpensLoginAndStartsTrackingOnTheMainScreen() throws Exception {
        String payload = new JSONObject().put("title", "Alert").put("alert", "Go to the gate").put("sound", "2")
                .put("custom", new JSONObject().put("i", "n-1")
                        .put("a", new JSONObject().put("url", "http://127.0.0.1/a").put("gps", 900))).toString();
        assertFalse(PushClient.deliver(app, payload));
        assertEquals(900, prefs.getInt("pending_onesignal_gps", 0));
        assertEquals("http://127.0.0.1/a", prefs.getString("tmpUrl", null));
        // sound "2" picks the bundled "soft" tone
        assertTrue(ShadowLog.getLogsForTag("OSMediaExtension").stream()
                .anyMatch(log -> log.msg.equals("Playing raw resource sound on media stream: " + R.raw.soft)));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());

        // the tap carries the payload on its own
        prefs.edit().remove("pending_onesignal_gps").commit();
        AppTestSupport.offerServices();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, open).setup().get();
        assertEquals(900, prefs.getInt("pending_onesignal_gps", 0));
        AppTestSupport.waitFor("MainActivity", () -> shadowOf(login).peekNextStartedActivity() != null);

        Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        AppTestSupport.waitFor("tracking", () -> LocationPrefs.isRequestingLocationUpdates(app));
        assertFalse(prefs.contains("pending_onesignal_gps"));
        fix(48.1, 11.6);
        AppTestSupport.waitFor("row", () -> backend.posted("$/env/users/xupdate").size() == 1);
    }

    @Test
    public void onlyAPushTapIsCapturedAndAPushWithoutUrlKeepsTheEarlierUrl() {
        Intent plain = new Intent(app, LoginActivity.class).putExtra("com.evdanor.auxiliummobilesolutions.EXTRA_GPS", 60);
        assertFalse(OneSignalNotificationServiceExtension.captureLaunchIntent(app, plain));
        assertFalse(prefs.contains("pending_onesignal_gps"));

        prefs.edit().putString("tmpUrl", "http://127.0.0.1/first").commit();
        PushClient.deliver(app, "{\"title\":\"Stop\",\"alert\":\"Stand down\",\"custom\":{\"i\":\"n-2\",\"a\":{\"gps\":0}}}");
        assertEquals("http://127.0.0.1/first", prefs.getString("tmpUrl", null));
        assertFalse(prefs.getBoolean("refreshWebview", false));
        assertEquals(0, prefs.getInt("pending_onesignal_gps", -1));
    }
}
