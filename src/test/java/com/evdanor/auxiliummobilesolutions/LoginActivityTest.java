package com.evdanor.auxiliummobilesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendServer;

/** Launch and sign-in: SplashActivity, LoginActivity against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private BackendServer backend;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("AMS", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private LoginActivity signInWith(String login, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_name)).setText(login);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    private static String message(LoginActivity activity) {
        return ((TextView) activity.findViewById(R.id.login_message)).getText().toString();
    }

    @Test
    public void launchOpensLoginAndStartsTheDisconnectionService() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals(ChatDisconnectionService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void knownAccountOpensMainAndStoresTheSession() {
        LoginActivity activity = signInWith("anna", "anna-pass-1");
        AppTestSupport.waitFor("MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Anna", prefs.getString("firstName", null));
        assertEquals("Berg", prefs.getString("lastName", null));
        assertEquals("101", prefs.getString("user_id", null));
        assertEquals("north", prefs.getString("spoke", null));
        assertTrue(prefs.getBoolean("autoLoginEnabled", false));
        AuthUser stored = (AuthUser) AppUtils.readObjectFromFile(context, "authUser");
        assertEquals(prefs.getString(context.getString(R.string.pref_key_auth_token), null), stored.getAuthToken());
    }

    @Test
    public void wrongPasswordOrEmptyFieldStaysWithAMessage() {
        LoginActivity activity = signInWith("anna", "wrong");
        AppTestSupport.waitFor("refusal", () -> !message(activity).isEmpty());
        assertEquals(context.getString(R.string.login_refused), message(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        LoginActivity empty = signInWith("anna", "");
        assertEquals(context.getString(R.string.login_empty), message(empty));
    }

    @Test
    public void autoSignInUsesTheStoredSessionOnlyWhileTheBackendTakesIt() {
        AppTestSupport.signIn(context);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppTestSupport.waitFor("MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        backend.stop();
        LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppTestSupport.waitFor("refusal", () -> !message(offline).isEmpty());
        assertNull(shadowOf(offline).getNextStartedActivity());
    }
}
