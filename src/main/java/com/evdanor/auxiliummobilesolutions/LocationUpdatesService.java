package com.evdanor.auxiliummobilesolutions;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ui.NotificationChannels;

/**
 * Tracks location, posts each fix to the server, and runs in the foreground while no client is
 * bound.
 */
public class LocationUpdatesService extends Service {

    private static final String TAG = LocationUpdatesService.class.getSimpleName();

    /**
     * Default interval for location updates, in milliseconds.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = TimeUnit.SECONDS.toMillis(300);
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private long stopTimeMs = 0;

    /**
     * The name of the channel for notifications.
     */
    private static final String CHANNEL_ID = "channel_01";
    private static final String EXTRA_STARTED_FROM_NOTIFICATION = "com.evdanor.auxiliummobilesolutions.started_from_notification";

    /** The identifier for the notification displayed for the foreground service. */
    private static final int NOTIFICATION_ID = 12345678;

    /** Used to check whether the bound activity has really gone away and not unbound as part of an orientation change. */
    private boolean changingConfiguration = false;

    /** Contains parameters used by {@link com.google.android.gms.location.FusedLocationProviderApi}. */
    private LocationRequest locationRequest;

    /** The entry point to the Fused Location Provider. */
    private FusedLocationProviderClient locationClient;
    /** Callback for changes in location. */
    private LocationCallback locationCallback;

    private NotificationManager notificationManager;

    private final IBinder binder = new LocalBinder();

    /** The current location. */
    private Location lastLocation;

    private boolean requestingUpdates;
    private Handler handler;
    private AuthUser user;

    public class LocalBinder extends Binder {
        LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    /**
     * -3 requests 1 s updates; -2 and 15, 30 or 60 minutes request 2 min updates (1 min fastest);
     * any other value uses 300 s (150 s fastest).
     */
    private void updateLocationRequest(long gpsSeconds) {
        locationRequest = new LocationRequest();
        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        if(gpsSeconds == -3){
            locationRequest.setInterval(TimeUnit.SECONDS.toMillis(1));
            locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(1));
        }
        else {
            if(gpsSeconds == -2 || gpsSeconds == TimeUnit.MINUTES.toSeconds(15) || gpsSeconds == TimeUnit.MINUTES.toSeconds(30) || gpsSeconds == TimeUnit.MINUTES.toSeconds(60) ) {
                locationRequest.setInterval(TimeUnit.MINUTES.toMillis(2));
                locationRequest.setFastestInterval(TimeUnit.MINUTES.toMillis(1));

            }else {
                locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
                locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
            }
        }
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void requestLastLocation() {
        try {
            locationClient.getLastLocation()
                .addOnCompleteListener(this::onLastLocation);
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission." + unlikely);
        }
    }

    private Notification buildNotification() {
        // The PendingIntent that removes location updates from the notification.
        Intent intent = new Intent(this, LocationUpdatesService.class);
        // Text is built from the last fix, which may still be null before the first result.
        String text = LocationPrefs.describeLocation(lastLocation);
        // This extra marks the intent so onStartCommand treats it as the "remove updates" action.
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent launchApp = new Intent(this, MainActivity.class);
        launchApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, launchApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(this)
                .addAction(R.drawable.ic_launch, getString(R.string.open_evdanor), activityPendingIntent)
                .addAction(R.drawable.ic_cancel, getString(R.string.remove_location_updates), servicePendingIntent)
                .setContentText(text)
                .setContentTitle(LocationPrefs.locationUpdatedMessage(this))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(text)
                .setWhen(System.currentTimeMillis());

        // Set the Channel ID for Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationCompatBuilder.setChannelId(CHANNEL_ID); // Channel ID
        }

        return notificationCompatBuilder.build();
    }

    private void onLastLocation(Task<Location> task) {
        if(task.isSuccessful() && task.getResult() != null) {
            lastLocation = task.getResult();
        } else {
            Log.w(TAG, "Failed to get location.");
        }
    }

    /**
     * Runs from the delayed handler task; it stops only if the deadline has really passed.
     */
    private void stopIfExpired() {
        if (System.currentTimeMillis() >= stopTimeMs) {
            Log.i(TAG, "Tracking duration reached. Stopping location updates.");
            removeLocationUpdates();
        }
    }

    private void onNewLocation(Location location) {

        long now = System.currentTimeMillis();
        // A zero stopTimeMs means no deadline; once the deadline has passed, the first new fix
        // stops tracking instead of being sent.
        if (stopTimeMs > 0 && stopTimeMs < now) {
            stopTimeMs = 0;
            removeLocationUpdates();
            return;
        }

        lastLocation = location;
        // Coordinates are sent as quoted strings in one row keyed by the user id.
        String json = "{\"$/env/users/xupdate\":{\"rows\":[{\"latitude\":\""+ location.getLatitude() +"\",\"longitude\":\"" + location.getLongitude() + "\",\"id\":\"" + user.getId() + "\"}]}}";
        user.sendRequest(json);

        // Notify anyone listening for broadcasts about the new location.
        Intent intent = new Intent("com.evdanor.auxiliummobilesolutions.broadcast");
        intent.putExtra("com.evdanor.auxiliummobilesolutions.location", location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // Update notification content if running as a foreground service.
        if (isForegroundServiceRunning(this)) {
            // Refreshes the shown notification only while in the foreground, so nothing is posted
            // while bound.
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Returns the {@link Location} of the currently tracked location.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean isRequestingLocationUpdates(){
        return requestingUpdates;
    }

    /**
     * Removes location updates. A {@link SecurityException} is only logged.
     */
    public void removeLocationUpdates() {
        Log.i(TAG, "Removing location updates");
        try {
            locationClient.removeLocationUpdates(this.locationCallback);
            LocationPrefs.setRequestingLocationUpdates(this, false);
            // The service stops only when removal succeeds; on a SecurityException the preference
            // stays true.
            stopSelf();
            requestingUpdates = false;
        } catch (SecurityException unlikely) {
            LocationPrefs.setRequestingLocationUpdates(this, true);
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }

    /**
     * Requests location updates from the FusedLocationProviderApi.
     */
    public void requestLocationUpdates(int gpsSeconds) {

        // A positive value sets a deadline from now; -2 and -3 clear it; any other value keeps the
        // earlier deadline.
        if (gpsSeconds > 0) {
            this.stopTimeMs = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(gpsSeconds);
        } else if (gpsSeconds == -2 || gpsSeconds == -3) {
            // If forever setting is selected then clear any old or set setting
            stopTimeMs = 0;
        }

        long now = System.currentTimeMillis();
        // A stale earlier deadline is reset from gpsSeconds; with zero or negative seconds it
        // stays at or before now.
        if (stopTimeMs > 0 && stopTimeMs < now) {
            Log.e(TAG, "Invalid gpsStoptime. It was set in the past. Adjusting it to a valid value.");
            this.stopTimeMs = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(gpsSeconds);
        }

        Log.i(TAG, "Requesting location updates for " + gpsSeconds + " seconds." + this.stopTimeMs);
        LocationPrefs.setRequestingLocationUpdates(this, true);

        // Started as well as bound so the service survives the last unbind and can go foreground.
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        long gpsInt = gpsSeconds;
        updateLocationRequest(gpsInt);

        try {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            requestingUpdates = true;

            if (gpsSeconds > 0) {
                // Example: gpsSeconds 600 checks expiry after 600 000 ms on the main thread.
                new Handler(Looper.getMainLooper()).postDelayed(() -> LocationUpdatesService.this.stopIfExpired(), TimeUnit.SECONDS.toMillis(gpsInt));
            }

        } catch (SecurityException unlikely) {
            LocationPrefs.setRequestingLocationUpdates(this, false);
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }

    }

    public boolean isForegroundServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // Returns true only if this class runs as a foreground service in the listed services.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
            if (this.getClass().getName().equals(serviceInfo.service.getClassName()) && serviceInfo.foreground) {
                return true;
            }
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        FirebaseCrashlytics.getInstance().setCustomKey(TAG, "GPS Service Bind");
        // Called whenever create a new client.
        user = (AuthUser) AppUtils.readObjectFromFile(this, "authUser");

        // Binding resets the flag, so a bound client must request updates again.
        requestingUpdates = false;
        Log.i(TAG, "in onBind()");
        // A bound client is visible, so the foreground notification is dropped.
        stopForeground(true);
        changingConfiguration = false;
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changingConfiguration = true;
    }

    @Override
    public void onCreate() {
        user = (AuthUser) AppUtils.readObjectFromFile(this, "authUser");

        this.locationClient = LocationServices.getFusedLocationProviderClient(this);
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };
        // Default request for the 120-second case, which falls through to the 300 s interval.
        updateLocationRequest(TimeUnit.MINUTES.toSeconds(2));
        requestLastLocation();

        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel channel = NotificationChannels.createChannel(
                CHANNEL_ID,
                name,
                NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRebind(Intent intent) {
        // Called when clients come back to the foreground
        // and binds once again with this service.
        Log.i(TAG, "in onRebind()");
        stopForeground(true);
        changingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started");

        if (intent == null) {
            return START_STICKY;
        }

        boolean startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);

        if (startedFromNotification) {
            // The notification's remove action stops tracking and the service.
            removeLocationUpdates();
            stopSelf();
        }
        // Tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        removeLocationUpdates();
        handler.removeCallbacksAndMessages(null);
        stopSelf();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Called when last client unbinds from this service
        Log.i(TAG, "Last client unbound from service");

        // If this method is called due to a configuration change in the activity, nothing is done.
        // Otherwise, while updates are requested, this service runs as a foreground service.
        if (!changingConfiguration && LocationPrefs.isRequestingLocationUpdates(this)) {
            Log.i(TAG, "Starting foreground service");
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        // Returning true makes later binds call onRebind.
        return true;
    }

}
