package push;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.onesignal.notifications.INotification;
import com.onesignal.notifications.INotificationLifecycleListener;
import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;
import com.onesignal.notifications.INotificationWillDisplayEvent;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import logging.LogLevel;

/**
 * Plain stand-in for the OneSignal push client (a push service that can't be had here), with the
 * members the app calls. {@link #deliver(Context, String)} hands a push payload (OneSignal's
 * shape: "title", "alert", "sound", "custom": {"i": id, "a": additional data}) to the service
 * extension named in the manifest meta-data "com.onesignal.NotificationServiceExtension"; unless
 * that prevented it, to the foreground lifecycle listeners while an activity is started, and shows
 * a plain notification.
 */
public final class PushClient {
    private static final String TAG = "PushClient";
    private static final String META_EXTENSION = "com.onesignal.NotificationServiceExtension";

    private static final Debug DEBUG = new Debug();
    private static final Notifications NOTIFICATIONS = new Notifications();
    private static final InAppMessages IN_APP_MESSAGES = new InAppMessages();
    private static final Location LOCATION = new Location();
    private static final User USER = new User();
    private static Context appContext;
    private static int startedActivities;

    private PushClient() {
    }

    public static Debug getDebug() {
        return DEBUG;
    }

    public static Notifications getNotifications() {
        return NOTIFICATIONS;
    }

    public static InAppMessages getInAppMessages() {
        return IN_APP_MESSAGES;
    }

    public static Location getLocation() {
        return LOCATION;
    }

    public static User getUser() {
        return USER;
    }

    /** Sets up the device's push subscription (id and token kept in the "push_client" prefs). */
    public static synchronized void initialize(Context context, String appId) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("push_client", Context.MODE_PRIVATE);
        if (!prefs.contains("id")) {
            prefs.edit().putString("id", UUID.randomUUID().toString())
                    .putString("token", UUID.randomUUID().toString().replace("-", ""))
                    .putBoolean("optedIn", true).apply();
        }
        USER.subscription.prefs = prefs;
        NOTIFICATIONS.listeners.clear();
        if (appContext instanceof Application) {
            startedActivities = 0;
            ((Application) appContext).registerActivityLifecycleCallbacks(new Foreground());
        }
        log("initialized for app " + appId);
    }

    /** Delivers a push payload as the push service would; false when it was not shown. */
    public static boolean deliver(Context context, String rawPayload) {
        Context app = context.getApplicationContext();
        if (!USER.subscription.getOptedIn()) {
            log("opted out: push dropped");
            return false;
        }
        Notification notification = new Notification(rawPayload);
        Event event = new Event(app, notification);
        INotificationServiceExtension extension = loadExtension(app);
        if (extension != null) {
            extension.onNotificationReceived(event);
        }
        if (event.prevented) {
            return false;
        }
        if (startedActivities > 0) {
            for (INotificationLifecycleListener listener : NOTIFICATIONS.listeners) {
                listener.onWillDisplay(event);
            }
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("push_default", "Push", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(notification.getNotificationId().hashCode(),
                new android.app.Notification.Builder(app, "push_default")
                        .setSmallIcon(app.getApplicationInfo().icon)
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody())
                        .build());
        return true;
    }

    private static INotificationServiceExtension loadExtension(Context app) {
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            String name = info.metaData == null ? null : info.metaData.getString(META_EXTENSION);
            if (name == null) {
                return null;
            }
            return (INotificationServiceExtension) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e(TAG, "Cannot load the notification service extension", e);
            return null;
        }
    }

    private static void log(String message) {
        if (LogLevel.INFO.compareTo(DEBUG.level) <= 0) {
            Log.i(TAG, message);
        }
    }

    public static final class Debug {
        private LogLevel level = LogLevel.WARN;

        public void setLogLevel(LogLevel level) {
            this.level = level;
        }
    }

    /** No in-app messages come here. */
    public static final class InAppMessages {
        public void setPaused(boolean paused) {
        }
    }

    /** No location is shared with the push service here. */
    public static final class Location {
        public void setShared(boolean shared) {
        }
    }

    public static final class Notifications {
        private final List<INotificationLifecycleListener> listeners = new CopyOnWriteArrayList<>();

        public void addForegroundLifecycleListener(INotificationLifecycleListener listener) {
            listeners.add(listener);
        }

        /** Reports whether notifications may be shown (the permission is asked by the app itself). */
        public void requestPermission(boolean fallbackToSettings, Callbacks<Boolean> callback) {
            boolean granted = appContext != null && appContext.getSystemService(NotificationManager.class).areNotificationsEnabled();
            callback.onResult(granted);
        }
    }

    public static final class User {
        private final PushSubscription subscription = new PushSubscription();

        public PushSubscription getPushSubscription() {
            return subscription;
        }
    }

    public static final class PushSubscription {
        private SharedPreferences prefs;

        public String getId() {
            return prefs == null ? null : prefs.getString("id", null);
        }

        public String getToken() {
            return prefs == null ? null : prefs.getString("token", null);
        }

        public boolean getOptedIn() {
            return prefs != null && prefs.getBoolean("optedIn", false);
        }

        public void optIn() {
            if (prefs != null) prefs.edit().putBoolean("optedIn", true).apply();
        }

        public void optOut() {
            if (prefs != null) prefs.edit().putBoolean("optedIn", false).apply();
        }
    }

    /** A received push, read from its raw payload. */
    public static final class Notification implements INotification {
        private final String rawPayload;
        private final JSONObject payload;
        private final JSONObject custom;

        Notification(String rawPayload) {
            this.rawPayload = rawPayload;
            JSONObject json;
            try {
                json = new JSONObject(rawPayload);
            } catch (Exception e) {
                json = new JSONObject();
            }
            payload = json;
            // "custom" comes as an object or as its JSON text
            JSONObject customObject;
            try {
                customObject = new JSONObject(json.optString("custom", "{}"));
            } catch (Exception e) {
                customObject = new JSONObject();
            }
            custom = customObject;
        }

        @Override
        public String getNotificationId() {
            return custom.optString("i", "");
        }

        @Override
        public String getTitle() {
            return payload.optString("title", "");
        }

        @Override
        public String getBody() {
            return payload.optString("alert", "");
        }

        @Override
        public JSONObject getAdditionalData() {
            return custom.optJSONObject("a");
        }

        @Override
        public String getSound() {
            return payload.optString("sound", "");
        }

        @Override
        public String getRawPayload() {
            return rawPayload;
        }
    }

    private static final class Event implements INotificationReceivedEvent, INotificationWillDisplayEvent {
        private final Context context;
        private final Notification notification;
        private boolean prevented;

        Event(Context context, Notification notification) {
            this.context = context;
            this.notification = notification;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public INotification getNotification() {
            return notification;
        }

        @Override
        public void preventDefault() {
            prevented = true;
        }
    }

    private static final class Foreground implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
