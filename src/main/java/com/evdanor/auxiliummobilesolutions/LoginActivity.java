package com.evdanor.auxiliummobilesolutions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sign-in screen (from SplashActivity, logout and a tapped push alert): signs in against the
 * backend through AuthUser, stores the session the rest of the app reads and opens MainActivity.
 * With "autoLoginEnabled" set it signs in again by itself with the stored session.
 */
public class LoginActivity extends AppCompatActivity {
    /** The backend used until the "api_base" setting names another (as MainActivity's default). */
    static final String DEFAULT_BASE = "api.backend.example";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private EditText nameInput;
    private EditText passwordInput;
    private EditText serverInput;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tapped push alert opens this screen: its url and gps are cached before anything else.
        OneSignalNotificationServiceExtension.captureLaunchIntent(this, getIntent());
        setContentView(R.layout.login_activity);

        prefs = getSharedPreferences("AMS", MODE_PRIVATE);
        nameInput = findViewById(R.id.login_name);
        passwordInput = findViewById(R.id.login_password);
        serverInput = findViewById(R.id.login_server);
        messageView = findViewById(R.id.login_message);
        serverInput.setText(prefs.getString("api_base", DEFAULT_BASE));
        findViewById(R.id.login_button).setOnClickListener(v -> signIn());

        if (prefs.getBoolean("autoLoginEnabled", false)) {
            signInAgain();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        OneSignalNotificationServiceExtension.captureLaunchIntent(this, intent);
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void signIn() {
        String login = nameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            messageView.setText(R.string.login_empty);
            return;
        }
        String server = serverInput.getText().toString().trim();
        prefs.edit().putString("api_base", server.isEmpty() ? DEFAULT_BASE : server).commit();
        messageView.setText("");

        AuthUser user = new AuthUser(this, DEFAULT_BASE);
        executor.execute(() -> {
            boolean signedIn = user.signIn(login, password);
            runOnUiThread(() -> {
                if (signedIn) {
                    storeSession(user);
                    openMain();
                } else {
                    messageView.setText(R.string.login_refused);
                }
            });
        });
    }

    /** Checks the stored session with the backend; the form stays when it is no longer valid. */
    private void signInAgain() {
        AuthUser user = (AuthUser) AppUtils.readObjectFromFile(this, "authUser");
        if (user == null || TextUtils.isEmpty(user.getAuthToken())) {
            return;
        }
        executor.execute(() -> {
            String reply = user.request("{\"$/env/me\":{}}");
            runOnUiThread(() -> {
                if (reply != null) {
                    openMain();
                } else {
                    messageView.setText(R.string.login_refused);
                }
            });
        });
    }

    private void storeSession(AuthUser user) {
        AppUtils.writeObjectToFile(this, "authUser", user);
        prefs.edit()
                .putString("firstName", user.getFirstName())
                .putString("lastName", user.getLastName())
                .putString("user_id", String.valueOf(user.getUserId()))
                .putString("spoke", user.getSpoke())
                .putString("auth_token", user.getAuthToken())
                .putString(getString(R.string.pref_key_auth_token), user.getAuthToken())
                .putBoolean("autoLoginEnabled", true)
                .putBoolean("user_login", true)
                .apply();
    }

    private void openMain() {
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
