package com.evdanor.auxiliummobilesolutions;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Shared set-up of the app's screen tests: backend replacement, stored session, waiting. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Starts the backend replacement and points the app at it; a test WorkManager runs work at once. */
    public static BackendServer startBackend() throws Exception {
        BackendServer backend = BackendServer.start(0, new File("stubs/server/backend/users.json"));
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("AMS", Context.MODE_PRIVATE).edit()
                .putString("api_base", "http://127.0.0.1:" + backend.getPort()).commit();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return backend;
    }

    /** Signs anna in as LoginActivity leaves it: session file and "AMS" settings. */
    public static AuthUser signIn(Context context) {
        AuthUser user = new AuthUser(context, LoginActivity.DEFAULT_BASE);
        assertTrue(user.signIn("anna", "anna-pass-1"));
        AppUtils.writeObjectToFile(context, "authUser", user);
        context.getSharedPreferences("AMS", Context.MODE_PRIVATE).edit()
                .putString("firstName", user.getFirstName()).putString("lastName", user.getLastName())
                .putString("auth_token", user.getAuthToken()).putBoolean("autoLoginEnabled", true).commit();
        return user;
    }

    /** Lets MainActivity's bindings reach created services; the location service is returned. */
    static LocationUpdatesService offerServices() {
        Application app = RuntimeEnvironment.getApplication();
        offer(app, ChatDisconnectionService.class, Robolectric.buildService(ChatDisconnectionService.class).create().get().onBind(new Intent()));
        ServiceController<LocationUpdatesService> controller = Robolectric.buildService(LocationUpdatesService.class).create();
        LocationUpdatesService service = controller.get();
        offer(app, LocationUpdatesService.class, service.onBind(new Intent()));
        return service;
    }

    private static void offer(Application app, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /** Runs the main looper (its clock on by 0.1 s a step) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
