package com.evdanor.auxiliummobilesolutions;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.evdanor.auxiliummobilesolutions.smssetthings.SmsListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.calnolin.FlicSettingsFragment;
import app.smssettings.SmsSettingsFragment;
import ui.AppFragment;
import permissions.PermissionHelper;
import push.PushClient;
import app.ui.PlaybackCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivity is the entry point of the app after a user has authenticated.
 * It hosts the navigation drawer, toolbar, and manages the lifecycle of services
 * like location tracking and voice chat as well as the core functionality of user input.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, PlaybackCallback
{
	// Logging tag for Debugging
	private final String logTag = "Debug";
	
	// User session and authentication details
	public AuthUser authUser;
	
	// Fragment management
	private Fragment currentFragment;
	private FrameLayout contentFrame;
	private DrawerLayout drawerLayout;
	
	// Services
	private ChatDisconnectionService chatService;
	private LocationUpdatesService locationService;
	
	// Service bindings
	private boolean locationBound = false;
	private boolean chatBound = false;
	
	// Snackbar
	private Snackbar trackingSnackbar;
	
	// Video/Audio players
	private MediaPlayer mediaPlayer;
	
	// Voice/Audio chat management
	public FloatingActionButton talkButton;
	private VoiceHelper voiceHelper;
	private VoiceChatFragment voiceChatFragment;
	private final Queue<String> pendingPermissions = new LinkedList<>();  // Queue to manage permission requests
	
	// Handlers for delayed actions
	private Handler mainHandler = new Handler();
	
	// Handlers for managing delayed tasks related to voice interactions
	private Handler talkWarningHandler = new Handler();
	private Handler talkTimeoutHandler = new Handler();
	
	// Runnable tasks for warning users and handling voice interaction timeouts
	private Runnable talkWarningTask;
	private Runnable talkTimeoutTask;
	
	// SharedPreferences management for permissions
	private SharedPreferences permissionPrefs;
	private SharedPreferences settingsPrefs;
	
	// App state management
	public Boolean inBackground = Boolean.FALSE;
	
	// State tracking for voice interactions
	public Boolean voiceTabSelected = Boolean.FALSE;  // Tracks if the voice chat tab is selected
	public boolean permissionFlowRunning = false; // Tracks when the permission flow is running
	// When set, startPermissionChecks() does not start the permission sequence.
	public boolean permissionChecksStarted = false;
	private boolean loggingOut = false;
	
	// ServiceConnection for managing the lifecycle of a bound Location service.
	// This connection monitors the binding status between MainActivity and LocationUpdatesService.
	private final ServiceConnection locationConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Cast the IBinder to LocalBinder and retrieve the Location service instance
			LocationUpdatesService.LocalBinder localBinder = (LocationUpdatesService.LocalBinder) service;
			locationService = localBinder.getService();
			
			// Set the locationBound flag to true to indicate that the service is connected
			locationBound = true;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Nullify the reference to the service and update the bound
			locationService = null;
			locationBound = false;
		}
	};
	
	private final ServiceConnection chatConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ChatDisconnectionService.LocalBinder localBinder = (ChatDisconnectionService.LocalBinder) service;
			chatService = localBinder.getService();
			chatBound = true;
			// The service gets this activity as its callback only once the connection is
			// established.
			chatService.setVoiceChatConnection(MainActivity.this);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			chatService = null;
			chatBound = false;
		}
	};
	
	// Broadcast receiver to handle incoming broadcasts for leaving the application.
	public static class LeaveBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The cast holds because onCreate registers this receiver with the activity itself as
			// context. Any exception is only printed.
			try
			{
				// Callback method on event trigger - leave
				if ("com.evdanor.auxiliummobilesolutions.LEAVE".equals(intent.getAction()))
				{
					// Disconnect user and stop services
					((MainActivity) context).voiceChatFragment.disconnectUser();
					((MainActivity) context).stopTalkOverlayService();
					
					((MainActivity) context).voiceChatFragment.getActivity()
									.stopService(new Intent(((MainActivity) context).voiceChatFragment.getActivity(),
													ChatNotificationService.class));
					
					((MainActivity) context).closeVoiceFragment();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	// This receiver listens for the 'toggleStatusUpdate' broadcasts.
	private BroadcastReceiver toggleReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isPressed = intent.getBooleanExtra("broadcastToggled", false);
			if (isPressed)
			{ // If the broadcast indicates a toggle event
				// A visible talk button means the activity-level control is in use. Otherwise the
				// voice chat fragment owns the talk control, if voice chat was ever opened.
				if (talkButton.getVisibility() == View.VISIBLE)
				{
					// A press immediately followed by a release gives exactly one toggle in toggle
					// rooms.
					onTalkPressed();   // Start the talking action
					onTalkReleased();  // Then release the talking action
				} else if (voiceChatFragment != null)
				{
					voiceChatFragment.startTalking(); // Start talking from the voice chat fragment
					voiceChatFragment.stopTalking();  // Then stop talking
				}
			}
		}
	};
	
	// This receiver listens for 'talkPressed' broadcasts and handles the press action.
	private BroadcastReceiver talkPressedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				onTalkPressed(); // Trigger the talk press action
			} catch (NullPointerException e)
			{
				Log.e("MainActivity", "Failed to handle talkPressed broadcast", e);
			}
		}
	};
	
	// This receiver listens for 'talkReleased' broadcasts and handles the release action.
	private BroadcastReceiver talkReleasedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onTalkReleased(); // Trigger the talk release action
		}
	};
	
	// Callback method to handle the result of the speech recognition activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// 1002 is the request code used in startSpeechRecognition. Only the top recognition result
		// is used.
		if (requestCode == 1002 && resultCode == RESULT_OK && data != null)
		{
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			
			if (results != null && !results.isEmpty())
			{
				String recognizedText = results.get(0);
				Log.d("SpeechResult", "Recognized: " + recognizedText);
				
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				if (current instanceof WebViewFragment)
				{
					WebView webView = ((WebViewFragment) current).getWebView();
					if (webView != null)
					{
						// Escape and quote using JSONObject (secure)
						String escaped = JSONObject.quote(recognizedText); // Adds quotes around the string
						// JSONObject.quote returns a double-quoted string with quotes and
						// backslashes escaped. For example, He said "hi" becomes "He said \"hi\"",
						// so the text stays a single argument of the call.
						final String js = "handleSpeechResult(" + escaped + ");";
						
						// evaluateJavascript must run on the UI thread, and posting to the WebView
						// queues the call there.
						webView.post(() -> evaluateScript(webView, js));
					}
				}
			}
		}
	}
	
	// Callback method to handle back button pressed
	@Override
	public void onBackPressed()
	{
		if (drawerLayout.isDrawerOpen(GravityCompat.START))
			drawerLayout.closeDrawer(GravityCompat.START);
		else
		{
			// Current fragment check
			Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			
			if (!(current instanceof SettingsFragment) && !(current instanceof AppFragment)
							&& !(current instanceof VoiceChatFragment))
			{
				if (current instanceof WebViewFragment)
				{
					if (((WebViewFragment) current).handleBackPress())
					{
						Log.d(logTag, "navigated back...");
						return;
					}
				}
				
				// Device in background check
				try
				{
					// inBackground is set before the connection check, so it stays true even when
					// no overlay update follows. onResume sets it back to false.
					inBackground = Boolean.TRUE;
					
					// If connected, update the overlay service
					if (voiceHelper.getSocket().connected())
					{
						// The overlay is updated only when drawing over other apps is allowed and
						// talkOutside is on. talkOutside defaults to true.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this))
						{
							boolean talkOutside = getSharedPreferences("AMS", MODE_PRIVATE)
											.getBoolean("talkOutside", true);
							
							if (talkOutside)
							{
								TalkOutsideService.getInstance()
												.setStatus(inBackground, voiceHelper.talking,
																voiceHelper.getTalkingUser());
							}
						}
					}
				} catch (NullPointerException e)
				{
					e.printStackTrace();
				}
				// Nothing left to go back to inside the app: the default back action.
				super.onBackPressed();
			} else if (current instanceof VoiceChatFragment)
			{
				try
				{
					// When connected, the voice session is kept and the talk button takes over.
					// When disconnected, the connection state is reset through onReset.
					if (voiceHelper.getSocket().connected())
					{
						voiceHelper = voiceChatFragment.getVoiceHelper();
						voiceTabSelected = Boolean.FALSE;
						refreshTalkUi();
						getSupportFragmentManager().beginTransaction().hide(voiceChatFragment).commit();
						return;
					} else // Disconnected - leave
					{
						getSupportFragmentManager().popBackStack();
						onReset();
						return;
					}
				} catch (NullPointerException e)
				{
					// A null helper or connection ends up here. resetVoiceHelper itself needs
					// voiceChatFragment to be non-null.
					resetVoiceHelper();
				}
			} else if (!(current instanceof SettingsFragment))
			{
				// Any other fragment type stops here. Only the settings screens fall through to
				// the final call.
				return;
			}
			
			getSupportFragmentManager().popBackStack();  // Pop the current fragment
		}
	}
	
	// Override the onCreate() method to initialize and set up the activity's UI and functionality
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		permissionPrefs = getSharedPreferences("AppPermissions", MODE_PRIVATE);
		// Apply night mode based on system settings (dark vs. light).
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		
		// Set the app theme based on the current night mode setting.
		int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		// The theme is chosen before setContentView, which it must precede to take effect.
		switch (uiMode)
		{
			case Configuration.UI_MODE_NIGHT_NO:
			case Configuration.UI_MODE_NIGHT_UNDEFINED:
				setTheme(R.style.LightTheme);
				break;
			case Configuration.UI_MODE_NIGHT_YES:
				setTheme(R.style.DarkTheme);
				break;
		}
		
		// Set main content view and enable paddings below fragment
		setContentView(R.layout.main_activity);
		contentFrame = findViewById(R.id.content_frame);
		// With clipToPadding off, content can still draw into the bottom padding that is added for
		// the talk button.
		if (contentFrame != null) contentFrame.setClipToPadding(false);
		
		// Keep the content clear of the talk button
		if ((talkButton = findViewById(R.id.fab_VoiceChat)) != null) {
			// Posted so the button has been laid out and getHeight is not 0.
			talkButton.post(this::updateFabPadding);
			talkButton.addOnLayoutChangeListener(this::onFabLayoutChanged);
		}
		
		// Register this activity for events
		PermissionHelper.getInstance().init(MainActivity.this);
		
		// Populate pendingPermissions with all required ones
		collectPermissionRequests();

		// Ask for microphone access if it is missing
		if(!hasVoicePermissions()) {
			requestMicrophonePermission();
		}
		
		settingsPrefs = getSharedPreferences("AMS", MODE_PRIVATE);
		SharedPreferences.Editor editor = settingsPrefs.edit();
		
		// Register the LEAVE receiver with proper flags
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evdanor.auxiliummobilesolutions.LEAVE");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// From API 33 the receiver is registered as not exported, so only broadcasts from this
			// app reach it. Every onCreate registers a new instance.
			registerReceiver(new MainActivity.LeaveBroadcastReceiver(), filter, RECEIVER_NOT_EXPORTED);
		} else
		{
			// Before API 33 a signature permission that only this app holds keeps it not exported.
			registerReceiver(new MainActivity.LeaveBroadcastReceiver(), filter,
							getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		
		// Retrieve or initialize user authorization data
		if (authUser == null)
		{
			// Attempt to retrieve authorization data
			authUser = (AuthUser) AppUtils.readObjectFromFile(this, "authUser");
			if (authUser == null)
			{
				authUser = new AuthUser(this, "api.backend.example");
			}
		}
		
		// Device Toolbar and navigation view - retrieve shared preferences
		SharedPreferences sharedPref = getSharedPreferences("AMS", MODE_PRIVATE);
		
		// Apply a tracking request stored for startup.
		restorePendingLocation();
		
		NavigationView navigationView = findViewById(R.id.nav_view);
		
		View header = navigationView.getHeaderView(0);
		TextView txtUserName = header.findViewById(R.id.nav_header_name);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		
		// Drawer Toolbar and Navigation View
		drawerLayout = findViewById(R.id.drawer_layout);
		
		// Get user data
		String fname = sharedPref.getString("firstName", "");
		String lname = sharedPref.getString("lastName", "");
		
		// Update name view
		if (authUser != null)
		{
			if ((authUser.getFirstName() != null) && (authUser.getLastName() != null))
			{
				// Get user name if authorized user
				fname = authUser.getFirstName();
				lname = authUser.getLastName();
			}
			
		}
		// Names from the preferences are used unless authUser has both a first and a last name.
		txtUserName.setText(fname + " " + lname);
		
		setSupportActionBar(toolbar);
		
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
						R.string.open_evdanor, R.string.ok);
		drawerLayout.addDrawerListener(toggle);
		// Synchronize toggle to current navigation view
		toggle.syncState();
		
		// Set content frame using WebViewFragment if savedInstance not used
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_frame, new WebViewFragment())
							.commit();
		}
		
		// Device GPS settings
		MenuItem gpsItem = navigationView.getMenu().findItem(R.id.mnu_app_gps);
		// The GPS item stays hidden unless gpsEnabled has been stored as true.
		boolean gpsSettings = sharedPref.getBoolean("gpsEnabled", false);
		gpsItem.setVisible(gpsSettings);
		
		// User hide logout settings
		MenuItem logoutItem = navigationView.getMenu().findItem(R.id.mnu_logout);
		boolean hideLogout = sharedPref.getBoolean("hideLogout", false);
		logoutItem.setVisible(!hideLogout);
		
		navigationView.setNavigationItemSelectedListener(item -> onNavItemSelected(editor, item));
		
		// Device settings
		boolean alarmOn = sharedPref.getBoolean("alarmEnabled", true);
		// alarmEnabled defaults to true, so the user is opted in to push unless the setting was
		// turned off.
		setPushOptIn(alarmOn);
		
		Log.d(logTag, "Device API Level: " + Build.VERSION.SDK_INT);
		
		scheduleHeartbeat();
		
		// Voice chat Handler
		talkButton = findViewById(R.id.fab_VoiceChat);
		// The touch listener consumes every event, so click listeners on this button never fire.
		talkButton.setOnTouchListener((v, event) -> onTalkButtonTouch(v, event));
		
		refreshTalkUi();
		
		// Register custom broadcast receivers
		LocalBroadcastManager.getInstance(this).registerReceiver(toggleReceiver, new IntentFilter("toggleStatusUpdate"));
		LocalBroadcastManager.getInstance(this).registerReceiver(talkPressedReceiver, new IntentFilter("talkPressed"));
		LocalBroadcastManager.getInstance(this).registerReceiver(talkReleasedReceiver, new IntentFilter("talkReleased"));
	}
	
	// onDestroy method with error handling and resource cleanup for destroyed activity
	@Override
	protected void onDestroy()
	{
		JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (jobScheduler != null)
		{
			// Cancels every JobScheduler job this app has scheduled, not only jobs created by this
			// activity, except WorkManager's, which carry the periodic heartbeat.
			for (JobInfo job : jobScheduler.getAllPendingJobs())
				if (!SystemJobService.class.getName().equals(job.getService().getClassName()))
					jobScheduler.cancel(job.getId());
		}
		// After a normal onStop the flags are already false, so these unbinds run only if the
		// activity is destroyed without stopping first.
		if (locationBound && locationConnection != null)
		{
			unbindService(locationConnection);
		}
		if (chatBound && chatConnection != null)
		{
			unbindService(chatConnection);
		}
		try
		{
			if (voiceHelper != null)
			{
				if (voiceHelper.getSocket() != null)
				{
					stopTalkOverlayService();
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// A closed screen takes no more talk events; the next one registers its own receivers.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(toggleReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(talkPressedReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(talkReleasedReceiver);
		super.onDestroy();
	}
	
	// Logging debug messages
	public void logDebug(String message)
	{
		Log.d(logTag, message);
	}
	
	// Handle item selection from the options menu.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			drawerLayout.openDrawer(GravityCompat.START);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// Handles the result of permission requests and updates SharedPreferences based on user decisions.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		SharedPreferences prefs = getSharedPreferences("AppPermissions", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// Only the first entry is examined. requestMicrophonePermission sends three permissions in
		// one request, and only the outcome of RECORD_AUDIO is recorded. An empty result neither
		// records anything nor advances the queue.
		if (permissions.length > 0 && grantResults.length > 0)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Log.d("Permission Check", "Permission granted: " + permissions[0]);
			} else
			{
				Log.d("Permission Check", "Permission denied or canceled: " + permissions[0]);
				
				// Remember the denial so the permission is not requested again
				String denialMessage = "User canceled or denied permission request: ";
				// These denial flags are read by collectPermissionRequests, so a denied permission
				// is not queued again on later starts. The key names must match
				// recordPermissionDenial and the collect checks.
				if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION))
				{
					editor.putBoolean("fine_location_denied", true);
					Log.e("Permission Request", denialMessage + permissions[0]);
				} else if (permissions[0].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
				{
					editor.putBoolean("background_location_denied", true);
					Log.e("Permission Request", denialMessage + permissions[0]);
				} else if (permissions[0].equals(Manifest.permission.RECORD_AUDIO))
				{
					editor.putBoolean("record_audio_denied", true);
				} else if (permissions[0].equals(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE))
				{
					editor.putBoolean("foreground_mic_denied", true);
				} else if (permissions[0].equals(Manifest.permission.POST_NOTIFICATIONS))
				{
					editor.putBoolean("post_notifications_denied", true);
				} else if (permissions[0].equals(Manifest.permission.CAMERA))
				{
					editor.putBoolean("camera_permission_denied", true);
				} else if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE))
				{
					editor.putBoolean("read_storage_denied", true);
				} else if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					editor.putBoolean("write_storage_denied", true);
				} else if (permissions[0].equals(Manifest.permission.RECEIVE_SMS))
				{
					editor.putBoolean("sms_permission_denied", true);
				}
				
				// Handle the scenario where "Don't ask again" was selected
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					if (!shouldShowRequestPermissionRationale(permissions[0]))
					{
						Log.e("Permission Request", "User selected 'Don't ask again' for: " + permissions[0]);
					}
				}
			}
			
			// Every non-empty result advances the queue, including results from the microphone
			// request in onCreate and from retryLocationPermission. This is what continues the
			// sequence after a system dialog.
			editor.apply();
			
			// Proceed with the next permission
			requestNextPermission();
		}
	}
	
	// onResume method to handle actions when the activity resumes
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// loggingOut stops this fetch while logout is in progress. The fetch at the end of this
		// method runs regardless.
		if (!loggingOut)
		{
			// Fetch user data (first and last names, preferences for UI customization) upon resuming the activity.
			UserDataFetchTask fetchTask = new UserDataFetchTask(this, authUser,
							"{\"$/env/me\":{}}");
			fetchTask.execute();
		}
		
		// When a voice chat fragment exists, its helper is taken so the activity and the fragment
		// act on the same connection.
		if (voiceHelper == null)
		{
			voiceHelper = new VoiceHelper(this, authUser);
		} else
		{
			if (voiceChatFragment != null)
			{
				voiceHelper = voiceChatFragment.getVoiceHelper();
			}
		}
		
		if (!isSmsListenerRunning())
		{
			Intent serviceIntent = new Intent(this, SmsListener.class);
			startService(serviceIntent);
		}
		
		try // Referenced current fragment
		{
			Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			
			if (current instanceof VoiceChatFragment)
			{
				voiceChatFragment = ((VoiceChatFragment) current);
				voiceHelper = voiceChatFragment.getVoiceHelper();
			}
			
			// Without a live connection, including a null helper or connection, the talk button is
			// hidden.
			if ((voiceHelper == null) || (voiceHelper.getSocket() == null)
							|| !voiceHelper.getSocket().connected())
			{
				// SmsSettingsFragment is excluded from the next call, so that screen is kept
				// across a resume.
				if (!(current instanceof SmsSettingsFragment))
				{
					getSupportFragmentManager().popBackStack();
				}
				
				talkButton.setVisibility(View.INVISIBLE);
			}
		} catch (NullPointerException e)
		{
			// Exit
			Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (!(current instanceof SmsSettingsFragment))
			{
				getSupportFragmentManager().popBackStack();
			}
			
			talkButton.setVisibility(View.INVISIBLE);
		}
		
		// Reset in background
		inBackground = Boolean.FALSE;
		
		try // Reset/Update user settings
		{
			if ((voiceHelper != null) && (voiceHelper.getSocket() != null)
							&& voiceHelper.getSocket().connected())
			{
				// If connected, tell the overlay service the app is in the foreground
				TalkOutsideService.getInstance()
								.setStatus(false, voiceHelper.talking, voiceHelper.getTalkingUser());
				Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				if (current instanceof VoiceChatFragment)
				{
					voiceChatFragment = ((VoiceChatFragment) current);
					// Tab position 0 counts as the voice tab. This decides whether refreshTalkUi
					// updates the talk button or the fragment's status text.
					voiceTabSelected = (voiceChatFragment.chatTabs.getSelectedTabPosition()
									== 0);
				}
				
				refreshTalkUi();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Fetch user data (first and last names, preferences for UI customization) upon resuming the activity.
		UserDataFetchTask dataTask = new UserDataFetchTask(this, authUser,
						"{\"$/env/me\":{}}");
		dataTask.execute();
	}
	
	// onStop method to handle actions when the activity stops
	@Override
	protected void onStop()
	{
		// Bindings are made in onStart and released here so they stay paired. unbindService does
		// not call onServiceDisconnected, so locationService and chatService keep their last
		// references after this.
		if (locationBound)
		{
			unbindService(locationConnection);
			locationBound = false;
		}
		if (chatBound)
		{
			unbindService(chatConnection);
			chatBound = false;
		}
		
		// Mark the application as in the background.
		inBackground = Boolean.TRUE;
		voiceTabSelected = Boolean.FALSE;
		
		// Hand the voice chat over to the overlay service while the activity is stopped.
		try
		{
			// Only when connected to the voice chat.
			if ((voiceHelper != null) && (voiceHelper.getSocket() != null)
							&& voiceHelper.getSocket().connected())
			{
				// If connected, Start Service
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					// Check if permission is granted
					if (Settings.canDrawOverlays(this))
					{
						// Check the `talkOutside` preference.
						boolean talkOutside = getSharedPreferences("AMS", MODE_PRIVATE)
										.getBoolean("talkOutside", true);
						if (talkOutside)
						{
							Intent overlayIntent = new Intent(this, TalkOutsideService.class);
							startService(overlayIntent);
							
							TalkOutsideService.getInstance()
											.setStatus(true, voiceHelper.talking,
															voiceHelper.getTalkingUser());
						}
					}
				} else
				{
					// Pre-Marshmallow - No runtime permission required
					Intent overlayIntent = new Intent(this, TalkOutsideService.class);
					startService(overlayIntent);
					
					TalkOutsideService.getInstance()
									.setStatus(true, voiceHelper.talking,
													voiceHelper.getTalkingUser());
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e("MainActivity", "Error in onStop", e);
		}
		
		PreferenceManager.getDefaultSharedPreferences(this)
						.unregisterOnSharedPreferenceChangeListener(this);
		
		super.onStop();
		
		// Cleared after super.onStop so resumePendingPermissions can restart the queue later.
		// Entries still queued are kept.
		permissionFlowRunning = false;
	}
	
	// Stops the overlay service and disconnects from the voice chat.
	@Override
	public void onDisconnect()
	{
		// Stop Talk Outside Service
		stopTalkOverlayService();
		
		// Clean up if talking (disconnect user)
		disconnectVoiceChat();
	}
	
	// Resets the voice connection and stops the chat notification service.
	@Override
	public void onReset()
	{
		if (voiceHelper != null && voiceHelper.getSocket() != null)
		{
			voiceHelper.disconnect();
			voiceHelper.reset();
		}
		
		if (voiceChatFragment != null)
		{
			Intent serviceIntent = voiceChatFragment.chatServiceIntent;
			if (serviceIntent != null)
			{
				stopService(serviceIntent);
			}
		}
	}
	
	// Updates the toolbar's title and background color based on user preferences.
	// Parameters:
	// - json: A JSON string containing user data such as name and toolbar color.
	private void applyUserProfile(String json)
	{
		// Find toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			String title = null;
			String color = null;
			
			// Default title
			toolbar.setTitle(R.string.app_title);
			
			try
			{
				if (json != null && !json.equals(""))
				{
					// JSON DTO
					JSONObject jsonObject = new JSONObject(json);
					
					if (jsonObject.has("firstName") && jsonObject.has("lastName"))
					{
						// The title is "First, Last" with a comma, unlike the drawer header, which
						// uses "First Last".
						title =
										jsonObject.getString("firstName") + ", " + jsonObject.getString("lastName");
					}
					
					if (jsonObject.has("mobileappcolor") && !jsonObject.getString("mobileappcolor").isEmpty())
					{
						String mobileColor = jsonObject.getString("mobileappcolor");
						// Colors are accepted with or without a leading '#', so 1565C0 becomes
						// #1565C0.
						color = mobileColor.contains("#") ? mobileColor : "#" + mobileColor;
					} else
					{
						color = "#212121"; // Default color
					}
				} else
				{
					// JSON DTO empty/null default
					color = "#212121"; // Default color
				}
				
				// Fallback to SharedPreferences if data is missing
				if (title == null)
				{
					// When the payload has no first and last name, the title and the color both
					// come from SharedPreferences. This replaces any color parsed from the JSON
					// above.
					SharedPreferences sharedPref = getSharedPreferences("AMS",
									Context.MODE_PRIVATE);
					title =
									sharedPref.getString("firstName", "First") + ", " + sharedPref.getString("lastName", "Last");
					color = sharedPref.getString("toolbarColor", "#212121"); // Default fallback color
				}
				
				// Apply the title and background color to the toolbar
				toolbar.setTitle(title);
				// A color string that Color.parseColor rejects throws IllegalArgumentException,
				// which takes the same fallback as a JSONException below.
				toolbar.setBackground(
								new ColorDrawable(Color.parseColor(color))); // Set toolbar color
				
				// Log the values for debugging
				Log.d("ToolbarUpdate", "Title set to: " + title);
				Log.d("ToolbarUpdate", "Color set to: " + color);
			} catch (JSONException | IllegalArgumentException e)
			{
				e.printStackTrace();
				// Catch Non-Fatal Error
				FirebaseCrashlytics.getInstance()
								.recordException(new Exception("Error " + e.getLocalizedMessage()
												+ " -> " + e.getMessage() + " -> " + e.toString()));
				
				// Fall back to SharedPreferences values if parsing fails
				SharedPreferences sharedPref = getSharedPreferences("AMS",
								Context.MODE_PRIVATE);
				title = sharedPref.getString("firstName", "First") + ", "
								+ sharedPref.getString("lastName", "Last");
				color = sharedPref.getString("toolbarColor", "#212121"); // Default fallback color
				
				// Apply the title and background color to the toolbar
				toolbar.setTitle(title);
				toolbar.setBackground(new ColorDrawable(Color.parseColor(color)));
				
				// Log the fallback values
				Log.d("ToolbarUpdate", "Fallback Title: " + title);
				Log.d("ToolbarUpdate", "Fallback Color: " + color);
			}
		} else
		{
			Log.d("ToolbarUpdate", "Toolbar not found");
		}
	}
	
	// evaluateScript method to execute JavaScript code in the WebView (API 19+)
	private static void evaluateScript(WebView webView, String script)
	{
		webView.evaluateJavascript(script, null);
	}
	
	// Pads the content frame so the talk button does not cover it.
	private void updateFabPadding() {
		if (contentFrame != null && talkButton != null) {
			ViewGroup.LayoutParams layoutParams = talkButton.getLayoutParams();
			int bottomMargin = layoutParams instanceof ViewGroup.MarginLayoutParams
							? ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin : 0;
			int fabMargin = 0;
			try {
				// When the dimension is missing, the extra margin stays 0.
				fabMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin);
			} catch (Exception e) {
				// Missing dimension: no extra margin
			}
			// Bottom padding equals the button height plus its bottom margin plus fab_margin. For
			// example, 168 + 48 + 48 gives 264 px.
			int extra = talkButton.getHeight() + bottomMargin + fabMargin;
			contentFrame.setPadding(contentFrame.getPaddingLeft(), contentFrame.getPaddingTop(), contentFrame.getPaddingRight(), extra);
		}
	}
	
	private void onFabLayoutChanged(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
		updateFabPadding();
	}
	
	// onNavItemSelected method to handle navigation menu item selection
	// Updates the displayed fragment based on the selected item.
	// Parameters:
	// - editor: The shared preferences editor for logout-related updates.
	// - item: The selected navigation menu item.
	// Returns: A boolean indicating whether the menu item selection was handled.
	private boolean onNavItemSelected(@NonNull SharedPreferences.Editor editor,
					@NonNull MenuItem item)
	{
		int itemId = item.getItemId();
		
		if (itemId == R.id.mnu_app_webview)
		{
			// Display the WebView fragment
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			boolean inVoiceChat = fragment instanceof VoiceChatFragment;
			
			if (inVoiceChat && voiceHelper.getSocket().connected())
			{
				voiceHelper = voiceChatFragment.getVoiceHelper();
				voiceTabSelected = Boolean.FALSE;
				refreshTalkUi();
				getSupportFragmentManager().beginTransaction().hide(voiceChatFragment).commit();
			} else if (inVoiceChat)
			{
				resetVoiceHelper();
				getSupportFragmentManager().popBackStack();
			} else if (fragment instanceof SettingsFragment || fragment instanceof FlicSettingsFragment
							|| fragment instanceof SmsSettingsFragment)
			{
				getSupportFragmentManager().popBackStack();
			}
			
			getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_frame, new WebViewFragment()).commit();
			drawerLayout.closeDrawer(GravityCompat.START);
			return true;
		}
		
		if (itemId == R.id.mnu_app_voicechat)
		{
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

			talkButton.setVisibility(View.INVISIBLE);
			
			if (fragment instanceof VoiceChatFragment)
			{
				// Already in voice chat: show it.
				getSupportFragmentManager().beginTransaction().show(fragment).commit();
			} else if (!(fragment instanceof SettingsFragment) || voiceChatFragment == null)
			{
				// Otherwise, open the voice chat fragment.
				openVoiceChatFragment();
			} else
			{
				// If in settings and voice chat fragment exists, go back to voice chat.
				getSupportFragmentManager().popBackStack();
				getSupportFragmentManager().beginTransaction().show(voiceChatFragment).commit();
			}
		} else if (itemId == R.id.fifteen)
		{
			// Start tracking
			startTracking(900, false);
		} else if (itemId == R.id.thirty)
		{
			// Start tracking
			startTracking(1800, false);
		} else if (itemId == R.id.hour)
		{
			// Start tracking
			startTracking(3600, false);
		} else if (itemId == R.id.indef)
		{
			// Track indefinitely with pings every 2 mins. - Duration is unbounded
			startTracking(-2, false);
		} else if (itemId == R.id.realtime)
		{
			// Tracking durations are in seconds: 900, 1800 and 3600 are 15, 30 and 60 minutes. -2
			// means unbounded and -3 means realtime. startTracking also treats -1 as "use the
			// configured maximum".
			startTracking(-3, false);
		} else if (itemId == R.id.mnu_app_settings)
		{
			// Call password dialog that is user defined when toggling on: lock settings
			boolean lockSettings = settingsPrefs.getBoolean("lockSettings", false);
			// lockSettings gates the settings and Flic screens behind the stored password. The SMS
			// settings screen has no such gate.
			if (lockSettings)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Enter Password");
				
				final EditText passwordInput = new EditText(getApplicationContext());
				passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				
				FrameLayout container = new FrameLayout(this);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The 40 px margins are raw pixels and are not scaled for screen density.
				params.leftMargin = 40;
				params.rightMargin = 40;
				passwordInput.setLayoutParams(params);
				container.addView(passwordInput);
				
				builder.setView(container);
				
				builder.setNegativeButton("Cancel", (dialog, which) -> {
					// Do nothing
				});
				
				builder.setPositiveButton("Okay", (dialog, which) -> {
					String input = passwordInput.getText().toString();
					String savedPassword = settingsPrefs.getString("settingsLockPassword", "");
					
					// Access is granted when the typed text equals the stored password, or when
					// the stored password equals the fixed recovery value.
					if (savedPassword.equals(input) || savedPassword.equals(
									"RECOVERY_PASSWORD_PLACEHOLDER"))
					{
						// Navigate to Settings
						getSupportFragmentManager().popBackStack();
						
						getSupportFragmentManager().beginTransaction()
										.add(R.id.content_frame,
														new SettingsFragment())
										.addToBackStack(null)
										.commit();
					} else
					{
						AlertDialog.Builder wrongPass =
										new AlertDialog.Builder(this);
						wrongPass.setTitle("Incorrect Password");
						wrongPass.setPositiveButton("OK", (wrongDialog, wrongWhich) -> {
							// Do nothing
						});
						wrongPass.show();
					}
				});
				
				builder.show();
			} else
			{
				// Navigate to Settings
				currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				
				if (!(currentFragment instanceof SettingsFragment))
				{
					getSupportFragmentManager().popBackStack();
					getSupportFragmentManager().beginTransaction()
									.add(R.id.content_frame, new SettingsFragment()).addToBackStack(null).commit();
				}
			}
		} else if (itemId == R.id.nav_flic_settings)
		{
			boolean lockSettings = settingsPrefs.getBoolean("lockSettings", false);
			if (lockSettings)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Enter Password");
				
				final EditText passwordInput = new EditText(getApplicationContext());
				passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				
				FrameLayout container = new FrameLayout(this);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 40;
				params.rightMargin = 40;
				passwordInput.setLayoutParams(params);
				container.addView(passwordInput);
				
				builder.setView(container);
				
				builder.setNegativeButton("Cancel", (dialog, which) -> {
					// Do nothing
				});
				
				builder.setPositiveButton("Okay", (dialog, which) -> {
					String input = passwordInput.getText().toString();
					String savedPassword = settingsPrefs.getString("settingsLockPassword", "");
					
					if (savedPassword.equals(input) || savedPassword.equals(
									"RECOVERY_PASSWORD_PLACEHOLDER"))
					{
						// Navigate to Flic Settings
						getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FlicSettingsFragment()).addToBackStack(null).commit();
					} else
					{
						AlertDialog.Builder wrongPass =
										new AlertDialog.Builder(this);
						wrongPass.setTitle("Incorrect Password");
						wrongPass.setPositiveButton("OK", (wrongDialog, wrongWhich) -> {
							// Do nothing
						});
						wrongPass.show();
					}
				});
				
				builder.show();
			} else
			{
				// Navigate to Flic Settings
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FlicSettingsFragment()).addToBackStack(null).commit();
			}
			
			drawerLayout.closeDrawer(GravityCompat.START);
			return true;
		} else if (itemId == R.id.mnu_app_sms_settings)
		{
			// Navigate to SMS Settings
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			
			if (!(currentFragment instanceof SmsSettingsFragment))
			{
				getSupportFragmentManager().popBackStack();
				getSupportFragmentManager().beginTransaction()
								.add(R.id.content_frame, new SmsSettingsFragment()).addToBackStack(null).commit();
			}
		} else if (itemId == R.id.mnu_app_about)
		{
			// About
			new androidx.appcompat.app.AlertDialog.Builder(this)
							.setMessage("Application developed by:\n\nExample Software Group\n"
											+ "100 Sample Rd Unit 1,\nSampletown, Province\nA1A 1A1\n\n+1 555-555-0100").setPositiveButton("Okay", (dialog, which) -> {
								// do nothing
							}).show();
		} else if (itemId == R.id.mnu_logout)
		{
			// Log out
			loggingOut = true;
			// loggingOut is set just before this try so that onResume skips its first user-data
			// fetch while logout runs. The catch lets logout continue even when the helper or
			// connection is null.
			try
			{
				if (voiceChatFragment != null)
				{
					voiceChatFragment.onLoggedOut();
				}
				// Disconnect Voice Connection
				if (voiceHelper.getSocket().connected())
				{
					// Release mic
					voiceHelper.stopAudio();
					disconnectVoiceChat();
					onReset();
				}
			} catch (Exception e)
			{
				// Logout continues even if the voice chat cannot be torn down
			}
			
			// Disable push notifications
			PushClient.getUser().getPushSubscription().optOut();

			// Disable heartbeat
			WorkManager.getInstance(this).cancelUniqueWork("periodic_heartbeat");

			// Stop tracking
			stopTracking();
			
			// Safely clear auth data.
			if (authUser != null)
			{
				authUser.clearSession();
				authUser.setAuthToken(null);
				authUser.setPushUserId(null);
			}
			
			// Clear user preferences
			editor.putString(getString(R.string.pref_key_auth_token), "");
			// The apply inside this chain commits the first two values. The counter and the login
			// flag are committed by the apply two lines below.
			editor.putBoolean("autoLoginEnabled", false).apply();
			editor.putInt("heartbeatCounter", 0);
			editor.putBoolean("user_login", false);
			// This is the editor created once in onCreate for the "AMS" file and shared by every
			// menu selection.
			editor.apply();

			stopTalkOverlayService();
			
			// Return to Login Activity
			startActivity(new Intent(getBaseContext(), LoginActivity.class));
			// LoginActivity is started before finish, so the task is never left without an
			// activity.
			finish();
		}

		// The WebView and Flic items return true above. Every other item reaches this point and is
		// reported as not handled.
		drawerLayout.closeDrawers();
		return false;
	}
	
	private boolean onTalkButtonTouch(View v, MotionEvent event) {
		// ACTION_CANCEL counts as a release, so a gesture taken over by a parent view still stops
		// talking.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onTalkPressed();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				onTalkReleased();
				break;
		}
		return true;
	}

	// showTalkMessage method to display messages in the UI
	// Displays a toast message or posts it to a service for out-of-app notifications.
	// Parameters:
	// - text: The message to be displayed.
	public void showTalkMessage(String text)
	{
		// In the background, text goes to the overlay service when it runs, including null; with
		// no overlay service there is nothing to show it on. null is filtered out only in the
		// foreground branch.
		if (inBackground)
		{
			// Not visible - display notification
			if (TalkOutsideService.getInstance() != null)
				TalkOutsideService.getInstance().sendMessage(text);
		} else
		{
			// Visible - display message prompt
			if (text == null)
			{
				return;
			}
			
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}
	
	// onTalkPressed method to handle the user pressing the talk button
	// Starts the audio transmission and updates the UI to reflect the talking state.
	public void onTalkPressed()
	{
		if (voiceHelper == null)
		{
			updateTalkButtonColor(R.color.lightGray);
			return;
		}
		
		// Check if the user has granted microphone permissions.
		if (!hasVoicePermissions())
		{
			return;
		}
		
		// If VoiceHelper is busy, activate transmission.
		if (voiceHelper.isOtherUserTalking())
		{
			// While busy, a press only calls setTalkRequested(true). It does not change the color,
			// start audio or start timers.
			voiceHelper.setTalkRequested(true);
			return;
		}
		
		// If talk is locked (e.g., due to timeout), handle accordingly.
		if (voiceHelper.talkLocked)
		{
			// talkLocked is set when the timers are posted and cleared 750 ms after a release. A
			// press in that window only calls setTalkRequested(true), so a second pair of warning and
			// timeout tasks is never posted over the first.
			voiceHelper.setTalkRequested(true);
			return;
		}
		
		// Proceed only if VoiceHelper is connected and ready for communication.
		try {
			// In allowed rooms each press flips voiceHelper.talking. The press that turns it off
			// returns before startAudio, the color change and the timers, and the release that
			// follows does the stopping.
			if (voiceHelper.getSocket() != null && voiceHelper.getSocket().connected()) {
				
				// In these rooms the button toggles the talk state.
				if (voiceHelper.isBroadcastRoom(voiceHelper.getCurrentRoom())) {
					
					// Toggle talk state.
					voiceHelper.talking = !voiceHelper.talking;
					
					// Exit if talking has been stopped.
					if (!voiceHelper.talking)
						return;
				}
				
				// Start sending this user's audio.
				voiceHelper.startAudio(getSharedPreferences("AMS", MODE_PRIVATE));
				
				// Update talk button color to indicate active talking.
				updateTalkButtonColor(R.color.darkgreen);

				// In other rooms, set up warnings and timeout handling.
				if (!voiceHelper.isBroadcastRoom(voiceHelper.getCurrentRoom())) {
					
					// Lock talking temporarily.
					voiceHelper.talkLocked = true;
					
					// Set up a warning 10 seconds before timeout.
					talkWarningTask = this::warnTalkTimeout;
					// The warning fires at 170000 ms (2 min 50 s), 10 s before the timeout at
					// 180000 ms (3 min). The toast text in warnTalkTimeout states that 10 s gap,
					// so both delays and the text must change together.
					talkWarningHandler.postDelayed(talkWarningTask, 170000L);
					
					// Set up the timeout action to stop transmission.
					talkTimeoutTask = this::onTalkTimeout;
					talkTimeoutHandler.postDelayed(talkTimeoutTask, 180000L);
				}
			
			} else {
				// Update UI if VoiceHelper is not ready.
				updateTalkButtonColor(R.color.lightGray);
			}
		} catch (Exception e) {
			Log.e("MainActivity", "Error in talkPressed", e);
			e.printStackTrace();
		}
	}
	
	private void warnTalkTimeout() {
		Toast.makeText(this, "You have 10 seconds before talk will be interrupted.", Toast.LENGTH_LONG).show();
		playAlertSound();
	}
	
	/**
	 * Runs 180 s after a press in a restricted room. It releases the mic through stopAudio but
	 * leaves talkLocked set, which is cleared only after a later release.
	 */
	private void onTalkTimeout() {
		updateTalkButtonColor(R.color.colorAccent);
		talkButton.setBackgroundTintList(getResources().getColorStateList(R.color.colorAccent));
		voiceHelper.stopAudio();
	}

	// onTalkReleased method to handle the user releasing the talk button
	// Stops the audio stream, resets UI elements, and handles permission checks.
	public void onTalkReleased()
	{
		try
		{
			// Verify that VoiceHelper and its connection are properly initialized.
			if (voiceHelper == null || voiceHelper.getSocket() == null ||
							!voiceHelper.getSocket().connected())
			{
				Log.e("MainActivity", "VoiceHelper is not ready to process talk commands");
				updateTalkButtonColor(R.color.lightGray);
				return;
			}
			
			// If currently transmitting, stop the transmission.
			if (voiceHelper.isTalkRequested())
			{
				voiceHelper.setTalkRequested(false);
				
				// Cancel pending warning and timeout tasks to prevent unnecessary triggers.
				talkWarningHandler.removeCallbacks(talkWarningTask);
				talkTimeoutHandler.removeCallbacks(talkTimeoutTask);
				return;
			}
			
			// Validate microphone permissions before allowing communication.
			if (!hasVoicePermissions())
			{
				// A false result sends the user to this app's details settings screen in addition
				// to the request just launched.
				if(!requestMicrophonePermission()) {
					Toast.makeText(this, "Enable Microphone in Permissions settings in order to speak in chat room", Toast.LENGTH_LONG).show();
					
					// Open on-screen settings to enable microphone.
					Intent permissionsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					permissionsIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The package name is written out literally and must equal the installed
					// package name for this app's page to open.
					permissionsIntent.setData(Uri.parse("package:com.evdanor.auxiliummobilesolutions"));
					
					startActivity(permissionsIntent);
				}
			} else
			{
				// In toggle rooms the release right after the press that started talking must not
				// stop it. talking stays true until the next press flips it back.
				if(voiceHelper.talking) return;
				
				updateTalkButtonColor(R.color.colorAccent);
				
				// Release the audio stream.
				voiceHelper.stopAudio();
				
				if (voiceHelper.isBroadcastRoom(voiceHelper.getCurrentRoom()))
				{
					return;
				}
				
				// Remove timeout and warning tasks if transmission is no longer needed.
				talkWarningHandler.removeCallbacks(talkWarningTask);
				talkTimeoutHandler.removeCallbacks(talkTimeoutTask);
			}

			// Reached only when the release did not stop an active transmission above; that branch
			// returns without clearing the lock. The 750 ms delay keeps presses arriving just
			// after a release on the setTalkRequested(true) path.
			mainHandler.postDelayed(() -> resetTalkLock(), 750L);
			
		} catch (Exception e)
		{
			Log.e("MainActivity", "Error in talkReleased", e);
			e.printStackTrace();
		}
	}

	private void resetTalkLock() {
		voiceHelper.talkLocked = false;
	}
	
	// Handles the user pressing the "Stop Tracking" button on the Snackbar.
	// Parameters:
	// - view: The Snackbar's action view.
	private void onStopTrackingClicked(View view)
	{
		// Stop tracking
		stopTracking();
		
		// Show stop tracking message
		Snackbar.make(view, "Tracking has been stopped.", Snackbar.LENGTH_LONG).show();
	}
	
	// Updates the tracking countdown in the Snackbar display.
	// This method also schedules a callback for updating the countdown every second.
	//
	// Parameters:
	// - snackbar: The Snackbar instance to update.
	// - duration: The remaining tracking duration in seconds.
	private void showTrackingCountdown(Snackbar snackbar, int duration)
	{
		// Set text
		if (duration == -3)
		{
			snackbar.setText("Tracking: Realtime");
		} else if (duration == -2)
		{
			// Constant 1 ping per 2 minutes.
			snackbar.setText("Tracking: \u221E (1 ping every 2 mins)");
		} else if (duration > 0)
		{
			// duration is in seconds. For example, 900 gives 15 min 0 s and 125 gives 2 min 5 s.
			// The R.string.tracking_snackbar format must take two integers in that order.
			int minutes = duration / 60;
			int seconds = duration % 60;
			String countdownFormat = getResources().getString(R.string.tracking_snackbar);
			
			// Format the countdown display.
			String snackbarText =
							String.format(countdownFormat, minutes, seconds) + " (1 ping every 2 mins)";
			snackbar.setText(snackbarText);
		}
		
		// Display countdown updates
		new Handler().postDelayed(() -> postCountdownTick(duration, snackbar),
						1000);
	}

	// Processes the countdown tick and updates the tracking duration.
	// Removes location updates and dismisses the Snackbar when tracking ends.
	//
	// Parameters:
	// - duration: The remaining tracking duration in seconds.
	// - snackbar: The Snackbar instance to update or dismiss.
	private void tickTrackingCountdown(int duration, Snackbar snackbar)
	{
		// Each showTrackingCountdown call posts one tick 1000 ms later, and this tick calls back
		// with duration - 1, so the countdown is a chain of one-second posts. The -2 (indefinite)
		// and -3 (realtime) modes fall through both branches, so their chain ends after the first
		// tick and the text stays fixed. Only a positive count that reaches 0 removes the location
		// updates. A chain whose Snackbar is no longer the current one (tracking was stopped
		// and started again) ends here, so it cannot stop the new session.
		if (snackbar != trackingSnackbar) return;
		if (duration > 0)
		{
			// Decrement the tracking duration and schedule the next update.
			showTrackingCountdown(snackbar, duration - 1);
		} else if (duration == 0)
		{
			// Precondition: locationService is non-null when the count reaches 0. A null here
			// throws inside the posted runnable.
			locationService.removeLocationUpdates();
			snackbar.dismiss();
		}
	}
	
	private void postCountdownTick(int duration, Snackbar snackbar) {
		runOnUiThread(() -> tickTrackingCountdown(duration, snackbar));
	}

	// Releases the media player after playback and resets resources.
	// Parameters:
	// - player: The MediaPlayer instance to release.
	void releasePlayer(MediaPlayer player)
	{
		// Stops only a player that is still playing, then resets and releases it. After this the
		// mediaPlayer field may still refer to the released instance.
		if (player != null)
		{
			if (player.isPlaying())
			{
				player.stop();
			}
			player.reset();
			player.release();
		}
	}
	
	// Plays a sound indicating broadcast start.
	public void playBroadcastStart()
	{
		// MediaPlayer.create returns null when the player cannot be created, and then no sound
		// plays.
		mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.broadcast_start);
		if (mediaPlayer != null)
		{
			mediaPlayer.setOnCompletionListener(this::releasePlayer);
			mediaPlayer.start();
		}
	}

    // Plays a sound indicating broadcast end.
	public void playBroadcastEnd()
	{
		mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.broadcast_end);
		if (mediaPlayer != null)
		{
			mediaPlayer.setOnCompletionListener(this::releasePlayer);
			mediaPlayer.start();
		}
	}
	
	// Plays an alert sound.
	public void playAlertSound()
	{
		mediaPlayer = MediaPlayer.create(this, R.raw.alert);
		if (mediaPlayer != null)
		{
			mediaPlayer.setOnCompletionListener(this::releasePlayer);
			mediaPlayer.start();
		}
	}
	
	public void playChimeSound()
	{
		mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.chimenotification);
		if (mediaPlayer != null)
		{
			mediaPlayer.setOnCompletionListener(this::releasePlayer);
			mediaPlayer.start();
		}
	}
	
	// Plays a beep sound.
	public void playBeepSound()
	{
		mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep);
		if (mediaPlayer != null)
		{
			mediaPlayer.setOnCompletionListener(this::releasePlayer);
			mediaPlayer.start();
		}
	}

	// Returns the last recorded location from the location service.
	public Location getLastLocation()
	{
		// Requires a connected location service. A null locationService throws here.
		return locationService.getLastLocation();
	}
	
	// Checks if the app has the necessary voice communication permissions.
	private boolean hasVoicePermissions()
	{
		// Check if we are running on Marshmallow (API level 23) or higher to handle runtime permissions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Check if the RECORD_AUDIO and INTERNET permissions have been granted.
			// If both permissions are granted (PackageManager.PERMISSION_GRANTED), return true.
			return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
		}
		
		// If the device is running below API level 23, no need for runtime permissions.
		// Returning true by default implies that the permissions are automatically granted at installation time on pre-Marshmallow devices.
		return true;
	}
	
	// Requests the microphone permissions; returns whether a rationale should be shown for RECORD_AUDIO.
	private boolean requestMicrophonePermission() {
		ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.RECORD_AUDIO,
										Manifest.permission.INTERNET,
										Manifest.permission.FOREGROUND_SERVICE_MICROPHONE},
						1
		);
		// The rationale flag is read right after the request is launched, before the user answers,
		// so it reflects earlier denials. It is false both before the first request and after
		// "Don't ask again".
		return ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.RECORD_AUDIO);
	}

	// Takes the VoiceHelper back from the voice chat fragment and clears the current speaker.
	public void resetVoiceHelper()
	{
		// Requires voiceChatFragment to be non-null.
		voiceHelper = voiceChatFragment.getVoiceHelper();
		voiceHelper.setSpeaker(null);
		
		refreshTalkUi();
	}
	
	// Opens the VoiceChatFragment while maintaining access to ongoing voice chat operations.
	public void openVoiceChatFragment()
	{
		if (voiceHelper == null)
		{
			voiceHelper = new VoiceHelper(this, authUser);
		} else
		{
			if (voiceChatFragment != null)
			{
				voiceHelper = voiceChatFragment.getVoiceHelper();
			}
		}

		if (getSupportFragmentManager().getBackStackEntryCount() > 0)
		{
			getSupportFragmentManager().popBackStack();
		}
		
		// A new fragment is created on every open and handed the shared helper, so the connection
		// outlives fragment replacement. The field always refers to the newest fragment.
		voiceChatFragment = new VoiceChatFragment();
		voiceChatFragment.setVoiceHelper(voiceHelper);
		
		getSupportFragmentManager().popBackStack();
		getSupportFragmentManager().beginTransaction()
						.add(R.id.content_frame, voiceChatFragment, "voicechat")
						.addToBackStack(null).commit();
	}
	
	// Pops the current fragment and hides the talk button.
	public void closeVoiceFragment()
	{
		try
		{
			// Attempt to remove the fragment and hide the talk button
			getSupportFragmentManager().popBackStack();
			talkButton.setVisibility(View.INVISIBLE);
		} catch (IllegalStateException e)
		{
			// Catch exception state and handle it properly
			Log.e("VoiceChatFragment", "Failed to remove the fragment", e);
		}
	}
	
	// Updates the talk button or the voice chat status to match the connection state.
	public void refreshTalkUi() {
		// The talk UI counts as valid only with a non-null connection that is connected. Otherwise
		// the else branch runs, whichever tab is selected.
		boolean valid = voiceHelper != null
						&& voiceHelper.getSocket() != null
						&& voiceHelper.getSocket().connected();
		
		if (valid) {
			// On the voice tab the fragment receives the update instead, so voiceChatFragment must
			// be non-null whenever voiceTabSelected is true.
			if (!voiceTabSelected) {
				talkButton.show();
				// Color precedence: talking gives darkgreen, busy gives lightGray, and otherwise
				// colorAccent.
				int buttonColor = voiceHelper.talking 
								? R.color.darkgreen
								: voiceHelper.isOtherUserTalking()
								? R.color.lightGray
								: R.color.colorAccent;
				updateTalkButtonColor(buttonColor);
			} else {
				voiceChatFragment.updateTalkButtonColor();
				String message = voiceHelper.getTalkingUser() == null
								? "Connected"
								: voiceHelper.getTalkingUser() + " is talking";
				voiceChatFragment.setStatusText(message);
			}
		} else {
			talkButton.hide();
		}
	}
	
	// Prompts for overlay permissions if they are not already granted.
    // This is useful for features that require displaying UI elements over other apps.
	public void promptOverlayPermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.canDrawOverlays(this))
			{
				boolean talkOutside = getSharedPreferences("AMS", MODE_PRIVATE)
								.getBoolean("talkOutside", true);
				if (talkOutside)
				{
					// Launch settings for overlay permissions
					Intent overlayIntent =
									new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
					startActivity(overlayIntent);
					Toast.makeText(this,
									"To Talk outside of the app, allow permission to display over other apps.",
									Toast.LENGTH_LONG).show();
					Toast.makeText(this,
									"This feature can be disabled from the settings menu.",
									Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	// Stops the TalkOutsideService for background voice communication.
	public void stopTalkOverlayService()
	{
		Intent intent = new Intent(this, TalkOutsideService.class);
		stopService(intent);
	}
	
	// Starts the TalkOutsideService for background voice communication.
	public void startTalkOverlayService()
	{
		// Intent to start the overlay service
		Intent intent = new Intent(this, TalkOutsideService.class);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Settings.canDrawOverlays(this))
			{
				// Check android version
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					Intent serviceIntent = new Intent(this, TalkOutsideService.class);
					// Enable Talking
					if (voiceHelper.talking) // Currently talking, toggle on
					{
						// The same press-and-release pair as in toggleReceiver, chosen by which
						// talk control is visible.
						if (talkButton.getVisibility() == View.VISIBLE)
						{
							onTalkPressed();
							onTalkReleased();
						} else
						{
							voiceChatFragment.startTalking();
							voiceChatFragment.stopTalking();
						}
					} else // Not talking, toggle off
					{
						voiceHelper.stopAudio();
					}
					
					// A service started with startForegroundService must call startForeground soon
					// after starting, or the system stops the app.
					startForegroundService(serviceIntent);
				} else
				{
					startService(intent);
				}
			}
		} else
		{
			// Pre-Marshmallow - runtime permission request not required
			startService(intent);
		}
	}
	
	/**
	 * The codes are only passed through. onRequestPermissionsResult branches on the permission
	 * name, not on the code. 101 matches requestLocationPermission and 34 matches
	 * retryLocationPermission.
	 */
	private int getPermissionRequestCode(String permission)
	{
		switch (permission)
		{
			case Manifest.permission.ACCESS_FINE_LOCATION:
				return 101;
			case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
				return 108;
			case Manifest.permission.FOREGROUND_SERVICE_MICROPHONE:
				return 109;
			case Manifest.permission.RECORD_AUDIO:
				return 110;
			case Manifest.permission.RECEIVE_SMS:
				return 35;
			case Manifest.permission.POST_NOTIFICATIONS:
				return 105;
			case Manifest.permission.CAMERA:
				return 103;
			case Manifest.permission.READ_EXTERNAL_STORAGE:
				return 111;
			case Manifest.permission.WRITE_EXTERNAL_STORAGE:
				return 112;
			default:
				return 34;
		}
	}
	
	public void resumePendingPermissions()
	{
		// Restarts only if entries remain and no loop is active, so two dialog chains cannot
		// interleave.
		if (!pendingPermissions.isEmpty() && !permissionFlowRunning)
		{
			requestNextPermission();
		}
	}
	
	// Returns a user-friendly rationale for the requested permission.
	private String getPermissionRationale(String permission)
	{
		switch (permission)
		{
			case Manifest.permission.ACCESS_FINE_LOCATION:
				return "Location access is needed for GPS tracking while the app is in use.";
			case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
				return "Background location access is needed for tracking while the app is not in use.";
			case Manifest.permission.RECORD_AUDIO:
				return "Audio access is required to use the voice chat feature.";
			case Manifest.permission.FOREGROUND_SERVICE_MICROPHONE:
				return "Microphone access is required to allow voice chat while the app is running in the background.";
			case Manifest.permission.FOREGROUND_SERVICE:
				return "Running a foreground service is required to keep the voice chat active in the background.";
			case Manifest.permission.POST_NOTIFICATIONS:
				return "Notification permission is required to keep you updated on important app alerts.";
			case Manifest.permission.CAMERA:
				return "Camera access is needed to capture images.";
			case Manifest.permission.READ_EXTERNAL_STORAGE:
				return "Storage access is needed to read files and media.";
			case Manifest.permission.WRITE_EXTERNAL_STORAGE:
				return "Storage access is needed to save files and media.";
			case Manifest.permission.RECEIVE_SMS:
				return "SMS permission is required to read incoming messages for specific functionality.";
			case Manifest.permission.INTERNET:
				return "Internet access is needed for network communication.";
			default:
				return "Please verify app permissions and ensure you turn on the ones to make the app functional. ";
		}
	}

	// Queues every required permission that is neither granted nor previously denied,
	// then starts the sequential permission request loop.
	public void collectPermissionRequests() {
		// Empty old queue
		pendingPermissions.clear();
		
		// Retrieve permission preferences (track if user has denied certain permissions).
		SharedPreferences sharedPref = getSharedPreferences("AppPermissions", MODE_PRIVATE);
		
		// Location Permissions
		// Foreground Location
		if (!isPermissionGranted(
						Manifest.permission.ACCESS_FINE_LOCATION) &&
			!sharedPref.getBoolean("fine_location_denied", false)) {
			pendingPermissions.add(
							Manifest.permission.ACCESS_FINE_LOCATION);
		}
		
		// Microphone Permissions
		if (!isPermissionGranted(
						Manifest.permission.RECORD_AUDIO) &&
						!sharedPref.getBoolean("record_audio_denied",
										false)) {
			pendingPermissions.add(Manifest.permission.RECORD_AUDIO);
		}
		// Foreground Microphone
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
					!isPermissionGranted(
									Manifest.permission.FOREGROUND_SERVICE_MICROPHONE) &&
					!sharedPref.getBoolean("foreground_mic_denied",
									false)) {
			pendingPermissions.add(
							Manifest.permission.FOREGROUND_SERVICE_MICROPHONE);
		}
		
		// Background tasking permissions
		// Notifications
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
					!isPermissionGranted(
									Manifest.permission.POST_NOTIFICATIONS) &&
					!sharedPref.getBoolean("post_notifications_denied",
									false)) {
			pendingPermissions.add(
							Manifest.permission.POST_NOTIFICATIONS);
		}
		
		// Background location is only relevant from 29+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
					!isPermissionGranted(
									Manifest.permission.ACCESS_BACKGROUND_LOCATION) &&
					!sharedPref.getBoolean("background_location_denied",
									false)) {
			// Background location is queued last. On Android 11 and later it can only be requested
			// after fine location has been granted.
			pendingPermissions.add(
							Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		}
		
		// Every call clears the queue and starts the loop again. Both onCreate and onStart,
		// through handleLaunchIntent, call this method.
		requestNextPermission();
	}
	
	// Requests the permission after the user accepted the rationale.
	private void onPermissionRationaleAccepted(String permission, int requestCode, DialogInterface dialogInterface, int which)
	{
		ActivityCompat.requestPermissions(
						this,
						new String[]{permission},
						requestCode
		);
		Log.i("Permission Request", "User agreed to grant permission: " + permission);
	}
	
	// Helper method to manage cases where the user denies a permission request.
	private static void recordPermissionDenial(@NonNull String permission, @NonNull SharedPreferences.Editor editor, @Nullable Runnable onDone, DialogInterface dialogInterface, int which)
	{
		// Log a message indicating that the user canceled the permission request.
		Log.e("Permission Request", "User canceled permission request: " + permission);
		
		// Based on which permission was denied, store the appropriate flag in SharedPreferences.
		switch (permission)
		{
			// Each key written here must match the key read in collectPermissionRequests, or a
			// cancelled permission is asked again.
			case Manifest.permission.ACCESS_FINE_LOCATION:
				// Record that fine location permission has been denied.
				editor.putBoolean("fine_location_denied", true);
				break;
			
			case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
				// Record that background location permission has been denied.
				editor.putBoolean("background_location_denied", true);
				break;
			
			case Manifest.permission.RECORD_AUDIO:
				// Record that audio recording permission has been denied.
				editor.putBoolean("record_audio_denied", true);
				break;
			
			case Manifest.permission.FOREGROUND_SERVICE_MICROPHONE:
				// Record that foreground microphone permission has been denied.
				editor.putBoolean("foreground_mic_denied", true);
				break;
			
			case Manifest.permission.POST_NOTIFICATIONS:
				// Record that notification posting permission has been denied.
				editor.putBoolean("post_notifications_denied", true);
				break;
			
			case Manifest.permission.CAMERA:
				// Record that camera permission has been denied.
				editor.putBoolean("camera_permission_denied", true);
				break;
			
			case Manifest.permission.READ_EXTERNAL_STORAGE:
				// Record that read external storage permission has been denied.
				editor.putBoolean("read_storage_denied", true);
				break;
			
			case Manifest.permission.WRITE_EXTERNAL_STORAGE:
				// Record that write external storage permission has been denied.
				editor.putBoolean("write_storage_denied", true);
				break;
			
			case Manifest.permission.RECEIVE_SMS:
				// Record that SMS permission has been denied.
				editor.putBoolean("sms_permission_denied", true);
				break;
		}
		
		editor.apply();
		
		if (onDone != null)
		{
			onDone.run();
		}
	}
	
	// Requests a permission. If the system suggests showing a rationale (i.e., the user has denied it
	// before but not selected "Don't ask again"), displays an AlertDialog explaining why this permission is needed.
	// Otherwise, directly requests the permission from the system.
	private void requestPermissionWithRationale(String permission, int requestCode, String message,
					Runnable onDone)
	{
		// This editor is committed only on the Cancel path, by recordPermissionDenial.
		SharedPreferences sharedPref = getSharedPreferences("AppPermissions", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		// Check if we should show the rationale for the requested permission.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						permission))
		{
			// Grant continues through onRequestPermissionsResult. Cancel records the denial and
			// runs onDone. In both cases the sequence continues.
			new androidx.appcompat.app.AlertDialog.Builder(this)
							.setTitle("Permission Required")
							.setMessage(message)
							.setPositiveButton("Grant Permission", (dialog, which) -> {
								// If the user agrees, proceed to request the permission.
								onPermissionRationaleAccepted(permission, requestCode, dialog, which);
							})
							.setNegativeButton("Cancel", (dialog, which) -> {
								// If the user cancels, update SharedPreferences to indicate the permission was denied.
								recordPermissionDenial(permission, editor, onDone, dialog, which);
							})
							.show();
		} else
		{
			// With "Don't ask again" set, the system can deny at once without showing a dialog.
			// That denial still reaches onRequestPermissionsResult and advances the queue.
			ActivityCompat.requestPermissions(
							this,
							new String[]{permission},
							requestCode
			);
		}
	}
	

	// Requests the queued permissions one at a time. When all are handled,
	// checks whether location services are enabled.
	private void requestNextPermission()
	{
		// The flag is set even when the queue is empty and is cleared in the else branch.
		// resumePendingPermissions uses it to avoid starting a second sequence while one is
		// active.
		permissionFlowRunning = true;
		
		// Proceed only if there are pending permissions.
		if (!pendingPermissions.isEmpty())
		{
			// Get the next permission from the queue.
			String permission = pendingPermissions.poll();
			
			// Fetch an appropriate user-facing rationale message.
			String message = getPermissionRationale(permission);
			
			// poll removes the entry before it is requested, so each permission is asked at most
			// once per collect pass. The next step starts from onRequestPermissionsResult, or from
			// the Cancel button of the rationale dialog.
			Log.e("Permission Check", "Requesting permission: " + permission);
			
			// Once background location has been denied, remaining requests are skipped.
			if (permissionPrefs.getBoolean("background_location_denied", false))
			{
				requestNextPermission();
			} else
			{
				// Request the permission from the user, showing a rationale if needed.
				requestPermissionWithRationale(permission, getPermissionRequestCode(permission), message,
								this::requestNextPermission);
			}
		} else
		{
			// No permissions left to handle: permission flow is complete.
			Log.e("Permission Check", "All permissions handled");
			permissionFlowRunning = false;
			
			// Once permissions are done, check if location services are enabled (GPS).
			checkLocationServicesEnabled();
		}
	}
	
	// Checks if a specific permission is currently granted by the user.
	private boolean isPermissionGranted(String permission)
	{
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	// Checks if fine location is granted - implies that location tracking can be executed.
	private boolean hasFineLocation()
	{
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED;
	}
	
	private void requestLocationPermission()
	{
		Log.e("Permission Check", "Requesting foreground location permission");
		
		if (!isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION))
		{
			ActivityCompat.requestPermissions(
							this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							101
			);
		} else
		{
			Log.e("Permission Check", "Foreground location permission already granted");
			requestNextPermission();
		}
	}
	
	// Starts the permission sequence with fine location first.
	private void startPermissionChecks()
	{
		Log.e("Permission Check", "Starting sequential permission checks");
		
		// This method only reads the flag and never sets it.
		if (!permissionChecksStarted)
		{
			// Ask for fine location first if not already granted.
			if (!isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION))
			{
				requestLocationPermission();
			} else
			{
				// Fine location already granted, move on to next permissions.
				requestNextPermission();
			}
		}
	}
	
	private void retryLocationPermission()
	{
		// Code 34 is not told apart by the result handler, so this result also advances the
		// permission queue.
		ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						34
		);
	}

	// Checks if the device's location services are enabled (GPS or Network Location).
	private void checkLocationServicesEnabled()
	{
		Log.e("Permission Check", "Checking if location services are enabled");
		
		LocationManager locationManager = (LocationManager) getSystemService(
						Context.LOCATION_SERVICE);
		boolean isGpsEnabled = locationManager.isProviderEnabled(
						LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(
						LocationManager.NETWORK_PROVIDER);
		
		Log.e("Permission Check", "GPS Enabled: " + isGpsEnabled + ", Network Enabled: " + isNetworkEnabled);
		
		// The prompt appears only when both the GPS and the network providers are off.
		if (!isGpsEnabled && !isNetworkEnabled){
			Log.e("Permission Check", "Location services are disabled, prompting user to enable them");
			new androidx.appcompat.app.AlertDialog.Builder(this).setMessage("Location services are disabled. Please enable them to use GPS tracking.").setPositiveButton("Enable", (dialog, which) -> onEnableLocationClicked(dialog, which)).setNegativeButton("Cancel", (dialog, which) -> onLocationCancelClicked(dialog, which)).show();
		}
	}
	
	// If user chooses to enable location services, open the system Location Settings screen.
	private void onEnableLocationClicked(DialogInterface dialog, int id)
	{
		Log.e("Permission Check", "User clicked to enable location services");
		
		// Open the device's location settings for user to enable GPS.
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
	
	// If user cancels, just dismiss the dialog and inform the user.
	private void onLocationCancelClicked(DialogInterface dialog, int id)
	{
		Log.e("Permission Check", "User canceled enabling location services");
		
		// Inform user that GPS is needed but they canceled the setting.
		Toast.makeText(this, "Location services need to be enabled for GPS tracking.", Toast.LENGTH_SHORT)
						.show();
	}
	
	// Checks whether the SMS listener service is already running.
	private boolean isSmsListenerRunning()
	{
		// From API 26, getRunningServices returns only this app's own services, which is enough
		// for this check.
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE))
		{
			if (SmsListener.class.getName().equals(info.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}
	
	// Launches the system speech recognizer; the result arrives in onActivityResult.
	public void startSpeechRecognition()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
		try
		{
			// The code 1002 must match the check in onActivityResult. ActivityNotFoundException is
			// thrown when no recognizer is installed.
			startActivityForResult(intent, 1002);
		} catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, "Speech recognition not supported.", Toast.LENGTH_SHORT).show();
		}
	}
	
	private static class UserDataFetchTask extends AsyncTask<Void, Void, String> {
		/**
		 * A weak reference, so a pending task does not keep a finished activity alive. Both stages
		 * check again and drop the work if the activity is gone or finishing.
		 */
		private WeakReference<MainActivity> activityRef;  // Weak reference to the activity to avoid memory leaks
		private AuthUser userSession;  // Auth data
		private String requestPayload; // Data request
		
		// Constructor to initialize the task with the activity, auth data, and request payload
		UserDataFetchTask(MainActivity activity, AuthUser userSession, String requestPayload) {
			this.activityRef = new WeakReference<>(activity);  // Initialize weak reference to the activity
			this.userSession = userSession;  // Store auth data
			this.requestPayload = requestPayload;  // Store request payload
		}
		
		// Method to fetch user data from the server (runs in a background thread)
		protected String fetchUserData(Void... voids) {
			MainActivity activity = activityRef.get();  // Get the activity from the weak reference
			// When the activity is already gone, no request is made and null is returned, and
			// deliverResult then does nothing.
			if (activity != null && !activity.isFinishing()) {
				try {
					// Any failure of the request turns into null, which the activity shows as
					// "Failed to fetch data".
					return userSession.request(requestPayload);  // Make request
				} catch (Exception e) {
					e.printStackTrace();  // Handle exceptions and print stack trace
					return null;
				}
			}
			return null;
		}
		
		// Method to handle the result returned from the background operation
		protected void deliverResult(String result) {
			MainActivity activity = activityRef.get();  // Get the activity from the weak reference
			if (activity != null && !activity.isFinishing()) {
				activity.onUserDataFetched(result);  // Pass the result to the activity
			}
		}
		
		@Override
		protected String doInBackground(Void... voids) {
			return fetchUserData(voids);  // Call the fetchUserData method
		}
		
		@Override
		protected void onPostExecute(String result) {
			deliverResult(result);  // Call the deliverResult method on the main thread
		}
	}
	
	// Callback from UserDataFetchTask.deliverResult()
    public void onUserDataFetched(String result) {
		if (result != null) {
			applyUserProfile(result);
		} else {
			Toast.makeText(this, "Failed to fetch data", Toast.LENGTH_SHORT).show();
		}
    }
	
	public boolean isLocationReady()
	{
		// Same precondition as getLastLocation: locationService must be non-null.
		return locationService.isRequestingLocationUpdates();
	}
	
	// These methods update the talk button UI, either directly in the app or as an overlay service.
	public void updateTalkButtonColor(int color) {
		// In the background the color is sent to the overlay service, when it runs, instead of the
		// on-screen button.
		if (inBackground) {
			if (TalkOutsideService.getInstance() != null)
				TalkOutsideService.getInstance().setButtonColor(color);
		} else {
			// darkgreen also selects the active mic icon, and any other color selects the empty
			// mic icon. talkButton is dereferenced here before the null check, so it must be set
			// whenever inBackground is false.
			talkButton.setImageResource((color == R.color.darkgreen) ?
							R.drawable.ic_mic_white_48dp :
							R.drawable.ic_mic_none_white_48dp
			);
			if (talkButton != null) {
				talkButton.setBackgroundTintList(getResources().getColorStateList(color));
			}
		}
	}
	
	public void disconnectVoiceChat()
	{
		// Verify that VoiceHelper and its connection are properly initialized
		if (voiceHelper == null || voiceHelper.getSocket() == null)
			return;
		
		// Prepare disconnection data
		JSONObject params = new JSONObject();
		try
		{
			// Include user identification and connection information
			params.put("username", authUser.getFirstName() + " " + authUser.getLastName());
			params.put("spoke", authUser.getUserId());
			// The room field is "<userId>#<roomId>", for example user 42 in room 7 gives "42#7".
			params.put("room", authUser.getUserId() + "#" + voiceHelper.getCurrentRoom());
			
			// Create a single-threaded executor for handling disconnection asynchronously
			ExecutorService executor = Executors.newSingleThreadExecutor();
			// future.get blocks the caller until emit returns, so callers on the main thread wait
			// for the emit. A new single-thread executor is made for each call and shut down in
			// finally.
			Future<?> future = executor.submit(() -> sendDisconnectEvent(params));
			
			// Attempt to retrieve the result of the disconnection task
			try
			{
				future.get(); // Wait for the task to complete
				Log.e("VoiceChatServer", "User disconnected");
			} catch (InterruptedException e)
			{
				// Restore the interrupted status
				Thread.currentThread().interrupt();
				Log.e("VoiceChatServer", "Task was interrupted", e);
			} catch (ExecutionException e)
			{
				// Handle exceptions thrown during task execution
				Log.e("VoiceChatServer", "An error occurred during the execution of the task", e);
			} finally
			{
				// Ensure the executor service is shut down
				executor.shutdown();
			}
		} catch (JSONException e)
		{
			// Log exceptions during JSON object preparation
			e.printStackTrace();
		}
	}
	
	// Helper method to send disconnection data to the voice server
	private Object sendDisconnectEvent(JSONObject params)
	{
		// Emit the disconnection event with provided parameters
		voiceHelper.getSocket().emit("exit", params);
		// null is returned only so the lambda is a Callable. future.get ignores the value.
		return null; // Return null as no specific data is required
	}
	
	/**
	 * maxTrackLength is stored in minutes with a default of 15 and is turned into seconds here: 15
	 * gives 900. The gpsEnabled default read below is true, while the menu check in onCreate uses
	 * a default of false.
	 */
	public void startTracking(int trackTime, boolean maxTimeEnabled)
	{
		// Retrieve the maximum tracking duration from shared preferences in minutes
		int maxDuration = getSharedPreferences("AMS",
						MODE_PRIVATE).getInt("maxTrackLength", 15) * 60;
		
		// -1 stands for the maximum configured duration
		if (trackTime == -1)
		{
			// -1 becomes the configured maximum whether or not maxTimeEnabled is set.
			trackTime = maxDuration;
		}
		
		// Limit tracking time to the maximum allowed duration if specified
		if (maxTimeEnabled)
		{
			// Check if GPS functionality is enabled
			boolean gpsEnabled = getSharedPreferences("AMS", MODE_PRIVATE)
							.getBoolean("gpsEnabled", true);
			// The duration is clamped only when maxTimeEnabled is set, for example 3600 with a
			// 15-minute maximum becomes 900. Negative modes such as -2 and -3 pass through
			// unchanged because Math.min keeps the smaller value.
			if (!gpsEnabled)
			{
				return;
			}
			// Ensure tracking time does not exceed the maximum duration
			trackTime = Math.min(trackTime, maxDuration);
		}
		
		// Ask for location permission if it is missing
		if (!hasFineLocation())
		{
			retryLocationPermission();
		} else
		{
			// Bind to the location service if not already bound
			if (locationService == null)
			{
				bindLocationService();
				// Add delay to allow service binding
				final int pendingTime = trackTime;
				// bindService returns before onServiceConnected, so the request is retried after
				// 500 ms. If the service is still not connected then, another bind and another
				// retry follow, until locationService is set.
				new Handler().postDelayed(() -> retryTracking(pendingTime, maxTimeEnabled), 500);
			}
		}
		
		// Check if fine location permission is granted
		if (hasFineLocation() && locationService != null)
		{
			// In the same call this block runs only when the service was already connected.
			// Otherwise the delayed retry reaches it.
			View container = findViewById(R.id.app_container);
			// Begin location updates with the specified tracking time
			locationService.requestLocationUpdates(trackTime);
			
			// Create a new Snackbar to indicate tracking in progress
			trackingSnackbar = Snackbar.make(container, "", Snackbar.LENGTH_INDEFINITE)
							.setAction("STOP TRACKING", this::onStopTrackingClicked);
			trackingSnackbar.show();
			
			// Update Snackbar to show countdown
			showTrackingCountdown(trackingSnackbar, trackTime);
		}
	}
	
	private void bindLocationIfNeeded()
	{
		if (!locationBound)
			bindLocationService();
	}
	
	private void bindChatService()
	{
		Intent serviceIntent = new Intent(this, ChatDisconnectionService.class);
		bindService(serviceIntent, chatConnection, BIND_AUTO_CREATE);
	}
	
	private void registerPrefsListener()
	{
		SharedPreferences pref = getSharedPreferences("com.evdanor" +
						".auxiliummobilesolutions.PREFERENCES", MODE_PRIVATE);
		pref.registerOnSharedPreferenceChangeListener(this);
	}
	
	private void handleLaunchIntent()
	{
		// If launched with a request to check permissions, run the checks once.
		Intent intent = getIntent();
		if (intent != null && intent.getBooleanExtra("check_permissions", false))
		{
			startPermissionChecks();
			// The extra is removed and the intent stored back, so later onStart calls take the
			// else branch instead of running the checks again.
			intent.removeExtra("check_permissions");
			setIntent(intent);
		} else
		{
			collectPermissionRequests();
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		registerPrefsListener();
		bindChatService();
		// Location is bound before the permission handling that follows, so startTracking can use
		// the service once permission is granted.
		bindLocationIfNeeded();
		handleLaunchIntent();
	}
	
	private void retryTracking(int trackTime, boolean maxTimeEnabled)
	{
		startTracking(trackTime, maxTimeEnabled);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
	}
	
	private void bindLocationService()
	{
		Intent serviceIntent = new Intent(this, LocationUpdatesService.class);
		bindService(serviceIntent, locationConnection, BIND_AUTO_CREATE);
	}

	// Stops the location updates and dismisses the tracking Snackbar if it is visible.
    public void stopTracking() {
		// Stop location updates if the service is bound.
		if (locationService != null) {
			locationService.removeLocationUpdates();
		}
		// Dismiss the tracking Snackbar if it is currently shown.
		if (trackingSnackbar != null) {
			trackingSnackbar.dismiss();
		}
	}
	
	private void scheduleHeartbeat() {
		String userId = null;
		try {
			userId = PushClient.getUser().getPushSubscription().getId();
			Log.e("OSID", "userId=" + userId);
			// The push token itself is not written to the log
			Log.e("OSID", "pushToken=" + (PushClient.getUser().getPushSubscription().getToken() != null ? "<present>" : "null"));
			Log.e("OSID", "optedIn=" + PushClient.getUser().getPushSubscription().getOptedIn());
		} catch (Throwable t) {
			Log.e("OSID", "Unable to read OneSignal push subscription state", t);
		}
		// authUser must be non-null here. onCreate assigns it before calling this method.
		if (!loggingOut) {
			if (userId != null) {
				authUser.setPushUserId(userId);
			}
			authUser.registerDevice(getApplicationContext());
		}
		
		// Schedule first device heartbeat immediately
		OneTimeWorkRequest heartbeatRequest = new OneTimeWorkRequest.Builder(HeartbeatWorker.class).build();
		// Every onCreate enqueues another one-time heartbeat, in addition to replacing the
		// periodic job.
		WorkManager.getInstance(this).enqueue(heartbeatRequest);
		
		// Schedule the device heartbeat every hour
		Constraints constraints = new Constraints.Builder()
						.setRequiresBatteryNotLow(true)
						.build();
		
		PeriodicWorkRequest periodicHeartbeat = new PeriodicWorkRequest.Builder(
						HeartbeatWorker.class,
						1L,
						TimeUnit.HOURS)
						.setConstraints(constraints)
						.build();
		
		// REPLACE under the fixed name keeps a single periodic heartbeat. The logout branch uses
		// the same name.
		WorkManager.getInstance(this).enqueueUniquePeriodicWork("periodic_heartbeat",
						ExistingPeriodicWorkPolicy.REPLACE, periodicHeartbeat);
	}
	
	private void restorePendingLocation()
	{
		SharedPreferences startupPrefs = getSharedPreferences("AMS",
						MODE_PRIVATE);
		int trackTime = startupPrefs.getInt("pending_onesignal_gps", Integer.MIN_VALUE);
		// Integer.MIN_VALUE is the "nothing stored" sentinel, so a stored 0 is not confused with a
		// missing key. A stored 0 stops tracking and a positive value starts tracking for that
		// many seconds. Any other negative value is removed from storage and otherwise ignored.
		if (trackTime != Integer.MIN_VALUE)
		{
			// Clear stored value
			startupPrefs.edit().remove("pending_onesignal_gps").apply();
			// The key is removed before acting on it, so each stored request is applied once and a
			// later onCreate does not replay it.
			if (trackTime == 0)
			{
				stopTracking();
			} else if (trackTime > 0)
			{
				startTracking(trackTime, false);
			}
		}
	}

	// Sets the push notification opt-in status based on user preferences.
    // Parameters:
    // - optIn: Boolean indicating whether the user wants to receive push notifications.
    private void setPushOptIn(boolean optIn)
    {
        try {
			if (optIn) {
				PushClient.getUser().getPushSubscription().optIn();
			} else {
				PushClient.getUser().getPushSubscription().optOut();
			}
		} catch (Throwable t) {
			Log.e(logTag, "Failed to update OneSignal push subscription state", t);
		}
    }

	// The voice chat screen was created: ask for drawing over other apps, so talk works
	// from the overlay while the app is in the background.
	public void onVoiceChatCreated()
	{
		promptOverlayPermission();
	}
	
	// A room was joined: bring the talk controls up to date (the fragment may join from a worker
	// thread).
	public void onRoomJoined()
	{
		runOnUiThread(this::refreshTalkUi);
	}
}
