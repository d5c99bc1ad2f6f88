package com.evdanor.auxiliummobilesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;
import push.PushClient;

/** The main screen: profile, web view, settings lock, heartbeat and logout. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private BackendServer backend;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("AMS", Context.MODE_PRIVATE);
        AppTestSupport.signIn(context);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private MainActivity launch() {
        AppTestSupport.offerServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        AppTestSupport.waitFor("profile", () -> "Anna, Berg".contentEquals(toolbar.getTitle()));
        return activity;
    }

    private static void select(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        AppTestSupport.waitFor("menu action", () -> true);
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void drawerNameToolbarTitleAndColourComeFromTheProfile() {
        MainActivity activity = launch();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals("Anna Berg", ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_name)).getText().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(0xFF1565C0, ((ColorDrawable) toolbar.getBackground()).getColor());
        // the GPS menu stays hidden until the setting turns it on
        assertFalse(nav.getMenu().findItem(R.id.mnu_app_gps).isVisible());

        select(activity, R.id.mnu_app_about);
        TextView about = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(about.getText().toString().startsWith("Application developed by"));
    }

    @Test
    public void backGoesBackInsideThePageBeforeLeaving() {
        MainActivity activity = launch();
        WebView webView = ((WebViewFragment) current(activity)).getWebView();
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/home");
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/alert/8");

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushedUrlLoadsOnceAndSpeechResultReachesThePage() throws Exception {
        prefs.edit().putString("tmpUrl", "http://127.0.0.1/alert/7").putBoolean("refreshWebview", true).commit();
        MainActivity activity = launch();
        WebView webView = ((WebViewFragment) current(activity)).getWebView();
        assertEquals("http://127.0.0.1/alert/7", shadowOf(webView).getLastLoadedUrl());
        assertFalse(prefs.getBoolean("refreshWebview", true));

        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        Method ask = bridge.getClass().getMethod("startSpeechRecognition");
        ask.setAccessible(true);
        ask.invoke(bridge);
        AppTestSupport.waitFor("recognizer", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());

        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Collections.singletonList("He said \"hi\"")));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        AppTestSupport.waitFor("script", () -> shadowOf(webView).getLastEvaluatedJavascript() != null);
        assertEquals("handleSpeechResult(\"He said \\\"hi\\\"\");", shadowOf(webView).getLastEvaluatedJavascript());
    }

    private static void answerPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        input.setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor("answer", () -> true);
    }

    @Test
    public void settingsLockRefusesAWrongPasswordAndOpensOnTheRightOne() {
        prefs.edit().putBoolean("lockSettings", true).putString("settingsLockPassword", "4711").commit();
        MainActivity activity = launch();

        select(activity, R.id.mnu_app_settings);
        answerPassword("1234");
        assertEquals("Incorrect Password", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertFalse(current(activity) instanceof SettingsFragment);

        select(activity, R.id.mnu_app_settings);
        answerPassword("4711");
        assertTrue(current(activity) instanceof SettingsFragment);
    }

    @Test
    public void settingsStoreWhatTheAppReads() {
        MainActivity activity = launch();
        select(activity, R.id.mnu_app_settings);
        View view = current(activity).requireView();
        view.findViewById(R.id.set_gps_enabled).performClick();
        view.findViewById(R.id.set_talk_outside).performClick();
        assertFalse(prefs.getBoolean("talkOutside", true));
        view.findViewById(R.id.set_talk_outside).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        ((EditText) view.findViewById(R.id.set_max_track_length)).setText("30");
        assertTrue(prefs.getBoolean("gpsEnabled", false));
        assertEquals(30, prefs.getInt("maxTrackLength", 15));
    }

    @Test
    public void heartbeatIsSentAndScheduledHourly() throws Exception {
        launch();
        AppTestSupport.waitFor("heartbeat", () -> !backend.posted("$/env/devices/heartbeat").isEmpty());
        List<WorkInfo> periodic = WorkManager.getInstance(context).getWorkInfosForUniqueWork("periodic_heartbeat").get();
        assertEquals(WorkInfo.State.ENQUEUED, periodic.get(0).getState());
        AppTestSupport.waitFor("registered", () -> backend.posted("$/env/devices/register").size() == 1);
    }

    @Test
    public void closingTheScreenKeepsWorkManagersJobs() {
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobs.schedule(new JobInfo.Builder(7, new ComponentName(context, SystemJobService.class)).build());
        AppTestSupport.offerServices();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals(1, jobs.getAllPendingJobs().size());
    }

    @Test
    public void anUnknownProfileColourAndAToggleWithoutVoiceChatKeepTheScreenUp() throws Exception {
        backend.stop();
        File users = File.createTempFile("users", ".json");
        Files.write(users.toPath(), new String(Files.readAllBytes(Paths.get("stubs/server/backend/users.json"))).replace("1565C0", "navy").getBytes());
        backend = BackendServer.start(0, users);
        prefs.edit().putString("api_base", "http://127.0.0.1:" + backend.getPort()).commit();
        AppTestSupport.signIn(context);
        // screens that earlier tests left open go with the old broadcast manager
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        MainActivity activity = launch();
        assertEquals(0xFF212121, ((ColorDrawable) ((Toolbar) activity.findViewById(R.id.toolbar)).getBackground()).getColor());

        // a screen closed after opening voice chat no longer takes the toggle
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        closed.get().openVoiceChatFragment();
        closed.pause().stop().destroy();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("toggleStatusUpdate").putExtra("broadcastToggled", true));
        AppTestSupport.waitFor("toggle", () -> true);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logoutReturnsToLoginWithSessionClearedAndPushOptedOut() throws Exception {
        MainActivity activity = launch();
        assertTrue(PushClient.getUser().getPushSubscription().getOptedIn());

        select(activity, R.id.mnu_logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("", prefs.getString(context.getString(R.string.pref_key_auth_token), null));
        assertFalse(prefs.getBoolean("autoLoginEnabled", true));
        assertFalse(PushClient.getUser().getPushSubscription().getOptedIn());
        List<WorkInfo> periodic = WorkManager.getInstance(context).getWorkInfosForUniqueWork("periodic_heartbeat").get();
        assertEquals(WorkInfo.State.CANCELLED, periodic.get(0).getState());
    }

    @Test
    public void permissionsAreAskedOneAtATimeAndADenialIsRemembered() {
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(context.getSharedPreferences("AppPermissions", Context.MODE_PRIVATE).getBoolean("record_audio_denied", false));

        // a new pass skips the denied microphone
        activity.collectPermissionRequests();
        asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
