package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evdanor.auxiliummobilesolutions.ChatDisconnectionService;
import com.evdanor.auxiliummobilesolutions.LocationUpdatesService;
import com.evdanor.auxiliummobilesolutions.R;
import com.evdanor.auxiliummobilesolutions.SplashActivity;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import voiceserver.VoiceServer;

/**
 * The app's start command (README): starts the backend replacement and the voice server
 * stand-in on 127.0.0.1, launches
 * SplashActivity under Robolectric, signs in on the login screen with an account from
 * stubs/server/backend/users.json (-Dlogin=NAME picks one; the first by default) and prints what
 * each screen shows, ending on the main screen. Not a test: named so the normal run leaves it out.
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final File USERS = new File("stubs/server/backend/users.json");

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(0, USERS);
        VoiceServer voice = VoiceServer.start(0);
        try {
            String voiceAddress = "http://127.0.0.1:" + voice.getPort();
            RuntimeEnvironment.getApplication().getSharedPreferences("AMS", 0).edit().putString("voice_server", voiceAddress).commit();
            System.out.println("voice server stand-in: " + voiceAddress);
            run("http://127.0.0.1:" + backend.getPort(), account(System.getProperty("login")));
        } finally {
            voice.stop();
            backend.stop();
        }
    }

    private void run(String server, JSONObject account) {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The host binds the app's services as a device would.
        offer(app, ChatDisconnectionService.class, Robolectric.buildService(ChatDisconnectionService.class).create().get().onBind(new Intent()));
        offer(app, LocationUpdatesService.class, Robolectric.buildService(LocationUpdatesService.class).create().get().onBind(new Intent()));
        System.out.println("backend replacement: " + server);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(splash);
        Activity login = open(shadowOf(splash).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.login_server)).setText(server);
        ((EditText) login.findViewById(R.id.login_name)).setText(account.optString("login"));
        ((EditText) login.findViewById(R.id.login_password)).setText(account.optString("password"));
        print(login);
        System.out.println("-- signing in as " + account.optString("login"));
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
                || !((TextView) login.findViewById(R.id.login_message)).getText().toString().isEmpty());
        if (shadowOf(login).peekNextStartedActivity() == null) {
            print(login);
            return;
        }

        Activity main = open(shadowOf(login).getNextStartedActivity());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        String title = String.valueOf(toolbar.getTitle());
        waitFor(() -> !String.valueOf(toolbar.getTitle()).equals(title));
        print(main);
        NavigationView nav = main.findViewById(R.id.nav_view);
        List<String> drawer = new ArrayList<>();
        collect(nav.getHeaderView(0), drawer);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if (nav.getMenu().getItem(i).isVisible()) drawer.add(String.valueOf(nav.getMenu().getItem(i).getTitle()));
        }
        System.out.println("   drawer: " + String.join(" | ", drawer));
    }

    private static JSONObject account(String login) throws Exception {
        JSONObject users = new JSONObject(new String(Files.readAllBytes(USERS.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < users.getJSONArray("users").length(); i++) {
            JSONObject user = users.getJSONArray("users").getJSONObject(i);
            if (login == null || login.equals(user.optString("login"))) return user;
        }
        throw new IllegalArgumentException("No account " + login + " in " + USERS);
    }

    private static Activity open(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        waitFor(() -> true);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void offer(Application app, Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /** Prints the screen: activity, toolbar title and the texts shown outside the closed drawer. */
    private static void print(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) System.out.println("   toolbar: " + toolbar.getTitle());
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        if (!texts.isEmpty()) System.out.println("   shows: " + String.join(" | ", texts));
    }

    private static void collect(View view, List<String> texts) {
        // the closed drawer is printed on its own
        if (view.getVisibility() != View.VISIBLE || view instanceof NavigationView) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (text.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod && text.length() > 0) {
                shown = "****";
            }
            if (!shown.isEmpty()) texts.add(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
