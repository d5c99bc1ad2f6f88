/*
 * Runs the push-to-talk voice chat screen, with three tabs (talk, rooms, users), room creation,
 * PIN entry, invitations and join requests, all sent as JSON events over the socket held by
 * VoiceHelper. onCreateView inflates the views and then either restores the UI for a socket that
 * is already connected or connects and joins "Main Room". Server results come back through the
 * public methods ending in Ui, which post to the UI thread before they touch any view. Every room
 * name sent to the server is prefixed as spoke + "#" + room. Talk state (talking, broadcasting,
 * talk requests) lives in VoiceHelper. setVoiceHelper must run before onCreateView, which
 * dereferences the helper without a check.
 */
package com.evdanor.auxiliummobilesolutions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import androidx.appcompat.content.res.AppCompatResources;
import app.ui.RoomListAdapter;
import io.socket.emitter.Emitter;
import voice.VoiceApi;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceChatFragment extends Fragment implements View.OnClickListener {
    /**
     * Intent for ChatNotificationService, reused for every start and stop; its "chatRoomName"
     * extra is overwritten on each join or room creation.
     */
    public Intent chatServiceIntent;
    /**
     * Built in showPinDialog and shown by requestRoomAccess, so it stays null until the first PIN
     * prompt; public so code outside this class can dismiss it once the server answers.
     */
    public AlertDialog waitingDialog;
    /**
     * Most recent alert player; playAlert replaces it on each call, and each player is released by
     * its own completion listener.
     */
    MediaPlayer alertPlayer;
    /**
     * Shows the length of the current talk turn; its base is set to now on each start and stop, so
     * it reads from zero.
     */
    Chronometer talkTimer;
    VoiceHelper voiceHelper;
    VoiceApi voiceApi;
    AuthUser authUser;
    String talkingRoom;
    private TextView statusText;
    private TextView broadcastStatusText;
    private ListView allUsersList;
    private ImageButton talkButton;
    private TextView createRoomButton;
    private TextView roomNameText;
    private ListView roomUsersList;
    private ListView roomsList;
    /**
     * Set in onAttach and cast to MainActivity throughout, so this fragment only works when its
     * host is a MainActivity.
     */
    Activity activity;
    TabLayout chatTabs;
    private RecyclerView usersList;
    private ImageView talkTabIcon;
    private ImageView roomsTabIcon;
    private ImageView usersTabIcon;
    private TextView leaveButton;
    private AlertDialog roomInviteDialog;
    private AlertDialog sendRoomInviteDialog;

    private AlertDialog inviteDialog;
    private AlertDialog createRoomDialog;

    private CheckBox privateCheckBox;
    private CheckBox broadcastCheckBox;
    private TextInputLayout roomPasswordLayout;

    /**
     * Recreated for nearly every dialog; showPinDialog uses one builder instance to create both
     * the PIN dialog and the waiting dialog.
     */
    private android.app.AlertDialog.Builder dialogBuilder;

    private AlertDialog joinRequestDialog;
    // Join request dialogs that have been shown
    public LinkedList pendingJoinDialogs = new LinkedList();
    private AlertDialog pinDialog;
    private AlertDialog newRoomInviteDialog;
    private AlertDialog rejectionDialog;
    private AlertDialog moveRoomDialog;
    private AlertDialog leaveConfirmDialog;
    /**
     * Set once by onLoggedOut; from then on connect-success events return early and never rejoin a
     * room.
     */
    private boolean loggedOut = false;
    /**
     * Starts true, so the first successful connect does not trigger a rejoin; a connect error sets
     * it false, so the next success rejoins the current room.
     */
    private boolean socketConnected = true;

    public SeekBar micThresholdBar;
    private TextView micThresholdValue;
    private TextView thresholdTitle;
    /**
     * These three Handlers post to the Looper of the thread that constructs the fragment.
     * stopDelayHandler clears the talking flag after release, and the other two run the warning
     * and the forced stop of a talk turn.
     */
    private final Handler stopDelayHandler = new Handler();
    private final Handler timeoutHandler = new Handler();
    private final Handler warningHandler = new Handler();
    /**
     * Replaced on each timed talk start; removeCallbacks must get the same reference to cancel the
     * pending run.
     */
    private Runnable talkTimeoutTask;
    private Runnable talkWarningTask;
    /**
     * Target room and its stored password, set by onRoomItemClick and read later by the
     * leave-confirm, PIN and access-request handlers.
     */
    private String pendingRoomName;
    private String pendingRoomPassword;
    /**
     * Connect errors counted by onConnectFailed; nothing in this class resets it, and from the
     * fifth error on a teardown becomes possible.
     */
    private int connectFailures = 0;

    /**
     * socket.io calls this listener off the main thread; onConnectError forwards the work to the
     * UI thread.
     */
    public final Emitter.Listener connectErrorListener = args -> onConnectError(args);

    // Press starts talking, release or cancel stops talking
    private final View.OnTouchListener talkTouchListener = new View.OnTouchListener() {
        // Consumes the touch only while a socket exists and the fragment is attached; otherwise it
        // returns false. Other actions such as ACTION_MOVE do nothing but are still consumed.
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (voiceHelper.getSocket() != null && getActivity() != null) {
                int action = event.getAction();
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        stopTalking();
                    }
                } else {
                    startTalking();
                }
                return true;
            }
            return false;
        }
    };


    /**
     * Socket callbacks do not run on the main thread, so the failure handling is posted to the UI
     * thread, where views may be changed.
     */
    private void onConnectError(Object[] args) {
        activity.runOnUiThread(() -> onConnectFailed());
    }


    /**
     * Counts the failure, shows the not-connected status and a toast, and stops the notification
     * service. Any NullPointerException, for example from views that are not inflated yet, is
     * printed and swallowed.
     */
    private void onConnectFailed() {
        try {
            connectFailures++;
            socketConnected = false;

            statusText.setText(R.string.not_connected);
            Toast toast = Toast.makeText(activity.getApplicationContext(), "Unable to connect to voice chat server", Toast.LENGTH_LONG);
            toast.show();

            if (getActivity() != null) {
                getActivity().stopService(chatServiceIntent);
            }


            // Example: on the first four failures only the status and toast change. From the fifth
            // on, the button is hidden and the helper disconnected and reset only when this
            // fragment is not the one in content_frame or MainActivity reports inBackground; while
            // the chat screen is in front the socket is kept.
            if (connectFailures >= 5) {
                if (getActivity() != null && isAdded() && (!(getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VoiceChatFragment) || ((MainActivity) activity).inBackground)) {
                    activity.runOnUiThread(new ResetMainViewRunnable(this));
                    voiceHelper.disconnect();
                    voiceHelper.reset();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    public final Emitter.Listener connectSuccessListener = args -> onConnectSuccess(args);

    /**
     * Runs on the socket thread. After logout it does nothing. After an earlier connect error it
     * rejoins the current room with the password VoiceHelper stores for it before marking the
     * socket connected, then shows the toast on the UI thread.
     */
    private void onConnectSuccess(Object[] args) {
        if (loggedOut) {
            Log.w("VoiceChat", "Ignoring onConnected because user is logged out");
            return;
        }
        if (!socketConnected) {
            String roomPassword = voiceHelper.getRoomPassword(voiceHelper.getCurrentRoom());
            joinRoom(voiceHelper.getCurrentRoom(), roomPassword, false);
            socketConnected = true;
        }
        activity.runOnUiThread(() -> showConnectedToast());
    }

    private void showConnectedToast() {
        statusText.setText(R.string.connected);
        Toast toast = Toast.makeText(activity.getApplicationContext(), "Connected to voice chat server", Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Runs from onCreate. It tells MainActivity the chat was created, turns the speakerphone on,
     * creates the VoiceApi and hooks the socket's connect event.
     */
    private void initVoiceApi() {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onVoiceChatCreated();
        }

        // getActivity() is non-null here because onCreate returns before this point when it is
        // null.
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.setSpeakerphoneOn(true);
        voiceApi = new VoiceApi(getContext());
        registerConnectHandler();
    }

    /**
     * Binds the socket's "connect" event to onAutoJoin. If setVoiceHelper has not run or the
     * helper has no socket yet, nothing is registered. Each call adds one more listener.
     */
    private void registerConnectHandler() {
        if (voiceHelper == null || voiceHelper.getSocket() == null) {
            return;
        }
        voiceHelper.getSocket().on("connect", args -> onAutoJoin(args));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The chat screen locks to portrait in onResume; leaving it frees rotation again.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Keep the host activity
    @Override
    public void onAttach(Context context) {
        // Any talk overlay left from an earlier session is stopped as soon as the chat screen
        // attaches; the cast requires a MainActivity host.
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
            ((MainActivity) activity).stopTalkOverlayService();
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // step up the media stream so that hitting the volume buttons
        // controls voice chat chatter level
        if (getActivity() == null) return;

        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onCreate runs on the main thread, where runOnUiThread runs the task at once, so VoiceApi
        // exists before onCreateView.
        activity.runOnUiThread(() -> initVoiceApi());
    }

    /**
     * loggedOut is set first so that a connect event arriving during teardown is ignored. Only a
     * connected socket gets its broadcast ended, the exit event sent and the status cleared.
     */
    public void onLoggedOut() {
        loggedOut = true;
        if (voiceHelper != null && voiceHelper.getSocket() != null && voiceHelper.getSocket().connected()) {
            endBroadcast();
            disconnectUser();
            activity.runOnUiThread(() -> showDisconnectedStatus());
        }
    }

    /**
     * Null checks because logout can arrive before onCreateView has created these views.
     */
    private void showDisconnectedStatus() {
        if (statusText != null) {
            statusText.setText(R.string.not_connected);
        }
        if (roomNameText != null) {
            roomNameText.setText("");
        }
        hideBroadcastStatusUi();
    }

    // Inflates the voice chat view and sets up its tabs, lists and connection
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("FragmentVoiceChat", "onCreateView: Starting");
        View view = inflater.inflate(R.layout.fragment_app_voicechat, container, false);

        // Loaded from the private file "authUser"; later code dereferences it for the name and
        // spoke, so the file must hold an AuthUser.
        authUser = (AuthUser) AppUtils.readObjectFromFile(requireActivity(), "authUser");

        talkButton = view.findViewById(R.id.btnTalk);


        // Gray while another user holds the floor, accent colour otherwise; this is the first use
        // of voiceHelper and has no null check.
        setTalkButtonTint(voiceHelper.isOtherUserTalking() ? R.color.lightGray : R.color.colorAccent);

        chatServiceIntent = new Intent(getActivity(), ChatNotificationService.class);

        chatTabs = view.findViewById(R.id.chatRoomNav);

        // Each tab's custom view is inflated without a parent and is attached by setCustomView
        // below.
        @SuppressLint("InflateParams") View talkTab = LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, null);
        TextView talkTabText = talkTab.findViewById(R.id.tabText);
        // The biases place the text at 60% of the tab height and the icon at 25% in the tab's
        // ConstraintLayout; the rooms and users tabs use slightly different values.
        styleTabText(talkTabText, 0.5f, 0.6f, R.color.black, requireActivity().getResources().getString(R.string.str_talk));
        talkTabIcon = talkTab.findViewById(R.id.tabIcon);
        styleTabIcon(talkTabIcon, 0f, 0.25f, R.drawable.talk_tab_icon_red);


        // Access the tab element and set its custom view
        TabLayout.Tab talkTabView = chatTabs.getTabAt(0);
        // If the TabLayout has no tab at this position, the tab keeps its default look.
        if (null != talkTabView) {
            talkTabView.setCustomView(talkTab);
        }


        @SuppressLint("InflateParams") View roomTab = LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, null);
        TextView roomTabText = roomTab.findViewById(R.id.tabText);
        styleTabText(roomTabText, 0.5f, 0.69f, R.color.black, requireActivity().getResources().getString(R.string.str_room));
        roomsTabIcon = roomTab.findViewById(R.id.tabIcon);
        styleTabIcon(roomsTabIcon, 0f, 0.18f, R.drawable.rooms_tab_icon_black);

        TabLayout.Tab roomTabView = chatTabs.getTabAt(1);
        if (null != roomTabView) {
            roomTabView.setCustomView(roomTab);
        }

        @SuppressLint("InflateParams") View userTab = LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, null);
        TextView usersTabText = userTab.findViewById(R.id.tabText);
        styleTabText(usersTabText, 0.5f, 0.68f, R.color.black, requireActivity().getResources().getString(R.string.str_users));
        usersTabIcon = userTab.findViewById(R.id.tabIcon);
        styleTabIcon(usersTabIcon, 0f, 0.25f, R.drawable.users_tab_icon_black);

        TabLayout.Tab userTabView = chatTabs.getTabAt(2);
        if (null != userTabView) {
            userTabView.setCustomView(userTab);
        }

        // The listener switches panels, icons and the main talk button, and asks the server for
        // the room or user list.
        chatTabs.addOnTabSelectedListener(tabChangeListener());

        thresholdTitle = view.findViewById(R.id.thresholdTitle);
        micThresholdBar = view.findViewById(R.id.micThreshold);
        micThresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to dB relative to 32768: 32768 gives 0.0 dB, 3277 gives about
                // -20.0 dB, 328 about -40.0 dB, and 0 gives log10(0) = -Infinity, which is shown
                // as "Off".
                double dbValue = 20 * Math.log10((double) progress / 32768);
                String formattedDb = String.format("%.1f dB", dbValue);
                if (Double.isInfinite(dbValue)) {
                    micThresholdValue.setText("Off");
                } else {
                    micThresholdValue.setText(formattedDb);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // No need to implement
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // No need to implement
            }
        });
        micThresholdValue = view.findViewById(R.id.micThresholdValue);
        // Initialize the display with the initial value
        double initialDbValue = 20 * Math.log10((double) micThresholdBar.getProgress() / 32768);
        String initialFormattedDb = String.format("%.1f dB", initialDbValue);
        micThresholdValue.setText(initialFormattedDb);

        talkButton.setOnTouchListener(talkTouchListener);

        statusText = view.findViewById(R.id.txtStatus);
        // Starts as not connected; joinRoom and the user list updates change it to connected.
        statusText.setText(R.string.not_connected);
        broadcastStatusText = view.findViewById(R.id.txtBroadcastStatus);
        // If the helper still names a broadcast room, its status line is shown again with the
        // black icon.
        if (voiceHelper.broadcastRoom != null) {
            showBroadcastStatusUi(false, voiceHelper.broadcastRoom);
        }
        talkTimer = view.findViewById(R.id.talkTimer);

        usersList = view.findViewById(R.id.lstUsers);
        // Its adapter is created on the first user list update; elsewhere a null adapter means no
        // member list has arrived yet.
        usersList.setLayoutManager(new LinearLayoutManager(activity));
        allUsersList = view.findViewById(R.id.lstAllUsers);
        allUsersList.setOnItemClickListener(userItemListener());

        leaveButton = view.findViewById(R.id.btnLeave);
        leaveButton.setOnClickListener(this);

        createRoomButton = view.findViewById(R.id.btnCreateRoom);
        createRoomButton.setOnClickListener(this);

        roomsList = view.findViewById(R.id.lstRooms);
        roomsList.setOnItemClickListener(roomItemListener());

        roomNameText = view.findViewById(R.id.room);

        // Initialize Socket IO
        try {
            // When the view is recreated over a live socket, it asks for the current room's info,
            // restores the mic threshold controls for a broadcast room and the room name, and does
            // not join again.
            if (voiceHelper != null && voiceHelper.getSocket() != null && voiceHelper.getSocket().connected()) {
                ((MainActivity) getActivity()).voiceTabSelected = true;
                JSONObject obj = new JSONObject();
                obj.put("spoke", authUser.getSpoke());
                obj.put("room", authUser.getSpoke() + "#" + voiceHelper.getCurrentRoom());

                voiceHelper.getSocket().emit("getRoomInfo", obj);

                if (voiceHelper.isBroadcastRoom(voiceHelper.getCurrentRoom())) {
                    micThresholdBar.setVisibility(View.VISIBLE);
                    micThresholdValue.setVisibility(View.VISIBLE);
                    thresholdTitle.setVisibility(View.VISIBLE);
                }
                setStatusText("Connected");
                roomNameText.setText(voiceHelper.getCurrentRoom());
                ((MainActivity) getActivity()).onRoomJoined();

            } else {
                // Fresh start: connect, record "Main Room" as current and emit the join for it.
                connectVoice();
                voiceHelper.setCurrentRoom("Main Room");
                joinRoom("Main Room", "", false);
            }
        } catch (Exception e) {
            Log.e("FragmentVoiceChat", "Error initializing socket", e);
            connectVoice();
            voiceHelper.setCurrentRoom("Main Room");
            joinRoom("Main Room", "", false);
        }
        // When permissions are missing, onRequestPermissionsResult starts the chat service once
        // they are granted.
        if (!hasAudioPermissions()) {
            requestMicPermission();
        } else {
            startChatService();
        }

        return view;
    }

    public boolean hasAudioPermissions() {
        // INTERNET is a normal permission granted at install, so in practice the microphone and
        // foreground-service checks decide the result.
        int micPermission = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        int internetPermission = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.INTERNET);
        // Android before 9 has no foreground service permission and reports it denied
        int foregroundServicePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.FOREGROUND_SERVICE);

        return micPermission == PackageManager.PERMISSION_GRANTED && internetPermission == PackageManager.PERMISSION_GRANTED && foregroundServicePermission == PackageManager.PERMISSION_GRANTED;
    }

    public void updateTalkButtonColor() {
        // Priority: own broadcast (dark green) beats another user talking (gray), which beats idle
        // (accent).
        setTalkButtonTint(voiceHelper.broadcasting ? R.color.darkgreen : voiceHelper.isOtherUserTalking() ? R.color.lightGray : R.color.colorAccent);
    }

    public void showLeaveConfirm(PendingAction pendingAction) {
        // A start/stop pair ends an active broadcast: startTalking flips broadcasting off and
        // returns, then stopTalking sees it off, stops the audio and resets the button.
        if (voiceHelper.broadcasting) {
            startTalking();
            stopTalking();
            ((MainActivity) getActivity()).refreshTalkUi();
        }

        dialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") final View confirmLeavePopupView = getLayoutInflater().inflate(R.layout.popup_confirmation, null);

        TextView textLeavePrompt = confirmLeavePopupView.findViewById(R.id.textLeavePrompt);

        // Customize prompt based on broadcast status
        String promptText = voiceHelper.isBroadcastRoom(voiceHelper.getCurrentRoom()) ? "Are you sure you want to end this broadcast?" : "Leaving will delete this room. Are you sure?";
        textLeavePrompt.setText(promptText);


        Button btnLeaveConfirmOk = confirmLeavePopupView.findViewById(R.id.btnConfirm);
        Button btnLeaveConfirmCancel = confirmLeavePopupView.findViewById(R.id.btnCancel);

        dialogBuilder.setView(confirmLeavePopupView);
        leaveConfirmDialog = dialogBuilder.create();

        leaveConfirmDialog.show();

        btnLeaveConfirmOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the action that was waiting on the confirmation: leave stops the
                // notification service and disconnects, create opens the create dialog, and a join
                // either asks for the PIN or joins directly.
                if (pendingAction == PendingAction.LEAVING_CHAT) {
                    getActivity().stopService(chatServiceIntent);
                    disconnectUser();
                } else if (pendingAction == PendingAction.CREATING_ROOM) {
                    showCreateRoom("");
                    createRoomButton.setEnabled(true);
                } else if (!Objects.equals(voiceHelper.getCurrentRoom(), pendingRoomName) && pendingRoomPassword != null && pendingRoomPassword.length() == 4 && !pendingRoomPassword.equals("null")) {
                    showPinDialog();
                } else {
                    voiceHelper.setCurrentRoom(pendingRoomName);
                    joinRoom(pendingRoomName, "", false);
                    createRoomButton.setEnabled(true);
                }

                leaveConfirmDialog.dismiss();
            }
        });

        btnLeaveConfirmCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel keeps the current room; setting it to its own value changes nothing, and
                // the create button is re-enabled.
                voiceHelper.setCurrentRoom(voiceHelper.getCurrentRoom());
                leaveConfirmDialog.dismiss();
                createRoomButton.setEnabled(true);


            }
        });
    }

    /**
     * Also used as the completion listener, so each alert player stops, resets and frees itself
     * after one play.
     */
    void releasePlayer(MediaPlayer mp) {
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.reset();
            mp.release();
        }
    }

    /**
     * Shown when the server refuses a join. If the PIN dialog is open, the error is shown on its
     * field and the field is cleared instead of opening a second dialog, and the header goes back
     * to the current room.
     */
    public void showRejection() {
        if (pinDialog != null && pinDialog.isShowing()) {
            EditText pinInput = pinDialog.findViewById(R.id.passwordText);
            pinInput.setError("Incorrect PIN", ContextCompat.getDrawable(activity, android.R.drawable.ic_dialog_alert));
            pinInput.setText("");
            roomNameText.setText(voiceHelper.getCurrentRoom());
            return;
        }
        dialogBuilder = new android.app.AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") final View rejectionPopupView = getLayoutInflater().inflate(R.layout.popup_request_rejection, null);
        Button btnRejOk = rejectionPopupView.findViewById(R.id.btnRejAck);

        dialogBuilder.setView(rejectionPopupView);
        rejectionDialog = dialogBuilder.create();

        rejectionDialog.show();

        btnRejOk.setOnClickListener(this::dismissRejection);
    }

    public void playAlert() {
        // MediaPlayer.create returns null when the resource cannot be prepared; in that case no
        // sound plays.
        alertPlayer = MediaPlayer.create(getActivity(), R.raw.alert);
        if (alertPlayer != null) {
            alertPlayer.setOnCompletionListener(this::releasePlayer);
            alertPlayer.start();
        }
    }

    /**
     * Shows an invitation from another user to a new room. Accepting joins that room with the
     * given password, answers the inviter with spoke#room, and then moves to the talk tab.
     */
    public void showNewRoomInvite(String invitingUserName, String roomName, String roomPassword) {
        dialogBuilder = new AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") final View newRoomInvitePopupView = getLayoutInflater().inflate(R.layout.popup_new_room_invitation, null);
        TextView txtInvitingUser = newRoomInvitePopupView.findViewById(R.id.textInvitingUser);
        TextView txtNewRoomName = newRoomInvitePopupView.findViewById(R.id.textNewRoomName);

        Button btnAcceptInvite = newRoomInvitePopupView.findViewById(R.id.btnAcceptNewRoomInvite);
        Button btnDeclineInvite = newRoomInvitePopupView.findViewById(R.id.btnDeclineNewRoomInvite);

        dialogBuilder.setView(newRoomInvitePopupView);
        newRoomInviteDialog = dialogBuilder.create();

        txtInvitingUser.setText(invitingUserName);
        txtNewRoomName.setText(roomName);

        newRoomInviteDialog.show();

        btnAcceptInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current room is set before the join so that joinRoom's UI update and the
                // confirmation string both use the new room.
                voiceHelper.setCurrentRoom(roomName);
                String inviteConfirmationString = authUser.getSpoke() + "#" + voiceHelper.getCurrentRoom();

                // One executor per click, shut down in the finally block whether or not the task
                // failed.
                ExecutorService executorService = Executors.newSingleThreadExecutor();

                // Use a Future to submit the room creation task
                Future<?> future = executorService.submit(() -> {
                    // Run the room creation task
                    joinRoom(roomName, roomPassword, false);
                    voiceHelper.respondToNewRoomInvite(invitingUserName, inviteConfirmationString);
                });

                // Block the main thread while waiting for the async task to complete
                try {
                    // This will block until the Future is done
                    future.get();
                    Log.e("VoiceChatServer", "New room created");
                    // Update UI on the main thread
                    getActivity().runOnUiThread(() -> {
                        createRoomButton.setEnabled(true);
                        chatTabs.getTabAt(0).select();
                        newRoomInviteDialog.dismiss();
                    });
                } catch (InterruptedException e) {
                    // Handle the case where the thread was interrupted
                    Thread.currentThread().interrupt();
                    Log.e("VoiceChatServer", "Task was interrupted", e);
                } catch (ExecutionException e) {
                    // Handle the case where the room creation task threw an exception
                    Log.e("VoiceChatServer", "Error occurred during the execution of the task", e);
                } finally {
                    executorService.shutdown();
                }

            }
        });

        btnDeclineInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newRoomInviteDialog.dismiss();
            }
        });
    }

    /**
     * An empty userName creates and joins the room for this user; a non-empty one sends that user
     * an invitation to the new room instead. Only the empty case allows the broadcast checkbox.
     */
    public void showCreateRoom(String userName) {
        dialogBuilder = new android.app.AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") final View createRoomPopupView = getLayoutInflater().inflate(R.layout.popup_create_room, null);
        Button btnCreate = createRoomPopupView.findViewById(R.id.createButton);
        Button btnCancel = createRoomPopupView.findViewById(R.id.cancelCreateButton);
        privateCheckBox = createRoomPopupView.findViewById(R.id.cbPrivate);

        broadcastCheckBox = createRoomPopupView.findViewById(R.id.cbBroadcast);
        EditText roomNameInput = createRoomPopupView.findViewById(R.id.roomNameInput);
        roomPasswordLayout = createRoomPopupView.findViewById(R.id.roomPwd);
        EditText pwdInput = createRoomPopupView.findViewById(R.id.pwdInput);
        dialogBuilder.setView(createRoomPopupView);
        createRoomDialog = dialogBuilder.create();

        roomNameInput.setText("");
        roomNameInput.setError(null);
        roomPasswordLayout.setVisibility(View.INVISIBLE);
        pwdInput.setText("");

        // Asks for the keyboard to show as soon as the dialog opens so the name can be typed at
        // once.
        createRoomDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        createRoomDialog.show();
        roomNameInput.requestFocus();

        broadcastCheckBox.setEnabled(userName.equals(""));


        btnCreate.setOnClickListener(new View.OnClickListener() {

            // Called on a ForkJoin common pool thread through runAsync; it sends the typed PIN and
            // the broadcast flag with the join.
            private void createRoom(String roomName, EditText pwdInput) {
                joinRoom(roomName, pwdInput.getText().toString(), broadcastCheckBox.isChecked());
            }

            @Override
            public void onClick(View v) {
                // Checks run in order: empty name, a name that already exists in VoiceHelper, then
                // '#'. Only names that pass all three create the room.
                if (roomNameInput.getText().toString().isEmpty()) {
                    roomNameInput.setError("Room name required");
                } else if (voiceHelper.roomExists(roomNameInput.getText().toString())) {
                    roomNameInput.setError("Must be a new room");
                } else if (!roomNameInput.getText().toString().contains("#")) {
                    // The PIN is checked only for private rooms, and only against a length below
                    // four. Example: private with "12" shows the error and keeps the dialog open;
                    // a public room with "12" goes on.
                    if (privateCheckBox.isChecked() && pwdInput.getText().toString().length() < 4) {
                        pwdInput.setError("PIN must be 4 digits", ContextCompat.getDrawable(activity, R.drawable.mtrl_ic_error));
                        return;
                    }
                    // Shadows the outer variable with the same view found again in the popup.
                    EditText roomNameInput = createRoomPopupView.findViewById(R.id.roomNameInput);

                    String roomNameInviteString = authUser.getSpoke() + "#" + roomNameInput.getText().toString();
                    String[] roomNameTokens = roomNameInviteString.split("#");
                    // The last token after splitting on '#' is the bare room name. Example:
                    // "north#Ops" splits to ["north", "Ops"], so the room is "Ops"; the name
                    // itself cannot contain '#' after the check above.
                    String roomName = roomNameTokens[roomNameTokens.length - 1];
                    // Below API 24 neither the join nor the invitation is sent, but the tab
                    // switch, notification start and dismiss below still run.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (userName.equals("")) {
                            voiceHelper.setCurrentRoom(roomName);
                            // Create a CompletableFuture to run the room creation task:
                            CompletableFuture<Void> createRoomFuture = CompletableFuture.runAsync(() -> createRoom(roomName, pwdInput));

                            // Spins on the main thread until the async join has been emitted, so
                            // the steps after it run once the join is sent.
                            while (!createRoomFuture.isDone()) {
                                Log.e("VoiceChatServer", "Waiting for server to create room...");
                            }

                            Log.e("VoiceChatServer", "New room created");

                        } else {
                            voiceHelper.sendNewRoomInvite(userName, roomNameInviteString, pwdInput.getText().toString());
                        }
                    }
                    createRoomButton.setEnabled(true);
                    chatTabs.getTabAt(0).select();
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("AMS", Context.MODE_PRIVATE);
                    // The "chatNotification" preference defaults to true, so the notification
                    // service starts unless the user turned it off.
                    if (sharedPreferences.getBoolean("chatNotification", true)) {
                        chatServiceIntent.putExtra("chatRoomName", roomNameInput.getText().toString());
                        getActivity().startService(chatServiceIntent);
                    }

                    createRoomDialog.dismiss();
                } else {
                    roomNameInput.setError("Illegal character in room name: '#'");
                }

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createRoomDialog.dismiss();
            }
        });

        privateCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking private shows the PIN field and unchecks broadcast; unchecking it
                // clears and hides the PIN field.
                if ((privateCheckBox.isChecked())) {
                    roomPasswordLayout.setVisibility(View.VISIBLE);
                    broadcastCheckBox.setChecked(false);
                } else {
                    pwdInput.setText("");
                    roomPasswordLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        broadcastCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking broadcast unchecks private and runs its click handler, which empties
                // and hides the PIN field; unchecking broadcast changes nothing else.
                if (broadcastCheckBox.isChecked()) {
                    privateCheckBox.setChecked(false);
                    privateCheckBox.callOnClick();
                }
            }
        });
    }

    /**
     * Asks this user to grant or refuse another user's request to join; the answer goes to the
     * server through respondToJoinRequest.
     */
    public void showJoinRequest(String userName, String roomName, String roomPassword) {
        dialogBuilder = new android.app.AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") final View joinRequestPopupView = getLayoutInflater().inflate(R.layout.popup_join_request, null);
        TextView txtJoiningUser = joinRequestPopupView.findViewById(R.id.textJoiningUser);
        Button btnGrantJoin = joinRequestPopupView.findViewById(R.id.btnGrantJoin);
        Button btnRejectJoin = joinRequestPopupView.findViewById(R.id.btnRejectJoin);

        dialogBuilder.setView(joinRequestPopupView);
        // Not cancelable, so it closes only through grant or reject.
        dialogBuilder.setCancelable(false);
        joinRequestDialog = dialogBuilder.create();

        txtJoiningUser.setText(userName);

        joinRequestDialog.show();
        pendingJoinDialogs.add(joinRequestDialog);

        // A local copy is captured so each dialog's buttons dismiss that dialog, even after a
        // later request replaces joinRequestDialog.
        AlertDialog requestDialog = joinRequestDialog;
        btnGrantJoin.setOnClickListener(view -> grantJoin(userName, roomName, roomPassword, requestDialog));
        btnRejectJoin.setOnClickListener(view -> rejectJoin(userName, roomName, roomPassword, requestDialog));
    }

    /**
     * Asks whether to create a room with the tapped member; sending opens the create dialog in
     * invite mode for that user.
     */
    public void showInviteToRoom(String userName) {
        dialogBuilder = new android.app.AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") final View sendRoomInvitePopupView = getLayoutInflater().inflate(R.layout.popup_send_room_invite, null);
        TextView txtUser = sendRoomInvitePopupView.findViewById(R.id.btnUserNameCreate);
        Button txtSendRoomCancel = sendRoomInvitePopupView.findViewById(R.id.btnCancelRoomInvite);
        Button txtRoomSend = sendRoomInvitePopupView.findViewById(R.id.btnSendCreateRoomInvite);

        dialogBuilder.setView(sendRoomInvitePopupView);
        sendRoomInviteDialog = dialogBuilder.create();

        txtUser.setText(userName);
        sendRoomInviteDialog.show();

        txtSendRoomCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRoomInviteDialog.dismiss();
            }
        });

        txtRoomSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateRoom(userName);
                sendRoomInviteDialog.dismiss();
            }
        });
    }

    public void setTalkButtonTint(int resourceId) {
        try {
            // requireActivity throws IllegalStateException when the fragment is detached; the tint
            // is then skipped and the trace printed.
            talkButton.setBackgroundTintList(AppCompatResources.getColorStateList(requireActivity(), resourceId));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an invitation to an existing room along with its member list; accepting joins with an
     * empty password.
     */
    public void showRoomInvitation(String roomName, List roomMembers) {
        dialogBuilder = new android.app.AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") final View confirmInvitePopupView = getLayoutInflater().inflate(R.layout.popup_room_invitation, null);
        TextView textRoomName = confirmInvitePopupView.findViewById(R.id.textRoomName);

        Button btnAcceptInvite = confirmInvitePopupView.findViewById(R.id.btnAcceptInvite);
        Button btnDeclineInvite = confirmInvitePopupView.findViewById(R.id.btnDeclineInvite);
        // roomUsersList must point at this dialog's list before showRoomsUi runs, because
        // showRooms fills whatever list the field holds.
        roomUsersList = confirmInvitePopupView.findViewById(R.id.listRoomUsers);
        dialogBuilder.setView(confirmInvitePopupView);
        roomInviteDialog = dialogBuilder.create();

        textRoomName.setText(roomName);
        roomInviteDialog.show();
        confirmInvitePopupView.findViewById(R.id.listRoomUsers).setVisibility(View.VISIBLE);
        showRoomsUi(roomMembers);


        btnAcceptInvite.setOnClickListener(view -> acceptRoomInvite(roomName, view));
        btnDeclineInvite.setOnClickListener(view -> declineRoomInvite(view));
    }

    void setStatusText(String text) {
        // Null-safe because the socket side can call it before the view exists.
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Offers to move to a room named by the server; moving joins it with an empty password and
     * selects the talk tab.
     */
    public void showMoveRoomPrompt(String roomName) {
        dialogBuilder = new android.app.AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") final View moveToRoomPromptView = getLayoutInflater().inflate(R.layout.popup_received_response, null);
        TextView textRoom = moveToRoomPromptView.findViewById(R.id.textRoom);

        Button btnMoveToRoom = moveToRoomPromptView.findViewById(R.id.btnMoveToRoom);
        Button btnDeclineMove = moveToRoomPromptView.findViewById(R.id.btnDeclineMove);

        dialogBuilder.setView(moveToRoomPromptView);
        moveRoomDialog = dialogBuilder.create();

        textRoom.setText(roomName);
        moveRoomDialog.show();

        btnMoveToRoom.setOnClickListener(view -> moveToRoom(roomName, view));
        btnDeclineMove.setOnClickListener(view -> declineMove(view));
    }

    public void setTimerColor(int resourceId) {
        // Unlike setTalkButtonTint, an IllegalStateException from requireActivity is not caught
        // here.
        talkTimer.setTextColor(AppCompatResources.getColorStateList(requireActivity(), resourceId));
    }

    /**
     * isSameUser is true when the tapped user is already in this room, or when this room is a
     * broadcast room; then only the option to create a new room with them stays.
     */
    public void showSendInvitation(String userName, Boolean isSameUser) {
        dialogBuilder = new android.app.AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") final View confirmInvitePopupView = getLayoutInflater().inflate(R.layout.popup_send_invitation, null);
        TextView txtConfirmInvite = confirmInvitePopupView.findViewById(R.id.textSendInvite);
        TextView txtUserToConfirm = confirmInvitePopupView.findViewById(R.id.textUserName);
        Button btnSendInvite = confirmInvitePopupView.findViewById(R.id.btnSendInvite);
        Button btnSendRoomInvite = confirmInvitePopupView.findViewById(R.id.btnSendRoomInvite);
        if (isSameUser) {
            txtConfirmInvite.setText("Would you like to create a room with this user?");
            btnSendInvite.setVisibility(View.GONE);
            //Move button to the left when send invite button is hidden
            btnSendRoomInvite.setTranslationX(-15f);
        }

        Button btnCancelInvite = confirmInvitePopupView.findViewById(R.id.btnCancelInvite);

        dialogBuilder.setView(confirmInvitePopupView);
        inviteDialog = dialogBuilder.create();

        txtUserToConfirm.setText(userName);
        inviteDialog.show();


        btnSendInvite.setOnClickListener(view -> sendInvite(userName, view));


        btnCancelInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteDialog.dismiss();
            }
        });

        btnSendRoomInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateRoom(userName);
                inviteDialog.dismiss();
            }
        });
    }

    public void setVoiceHelper(VoiceHelper helper) {
        // Links both ways: the helper gets this fragment back so it can call the methods ending in
        // Ui.
        this.voiceHelper = helper;
        this.voiceHelper.setFragment(this);
    }

    public void connectVoice() {
        // The status is set before the activity check, so statusText must already be inflated.
        statusText.setText(R.string.connecting);
        if (getActivity() == null) {
            return;
        }
        if (voiceHelper != null) {
            voiceHelper.connect(this);
        }
    }

    /**
     * Sends the exit event for this user's spoke#room from an executor, waits for it, pauses 300
     * ms, stops the overlay, disconnects and resets the helper, and finally pops the back stack. A
     * JSONException skips the disconnect but still pops.
     */
    public void disconnectUser() {
        JSONObject userExitData = new JSONObject();
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
            userExitData.put("username", authUser.getFirstName() + " " + authUser.getLastName());
            userExitData.put("spoke", authUser.getSpoke());
            userExitData.put("room", authUser.getSpoke() + "#" + voiceHelper.getCurrentRoom());

            Future<?> future = executorService.submit(() -> {
                emitExit(userExitData);
            });

            // Spins on the calling thread until the exit emit has run, so the disconnect below
            // cannot happen before it.
            while (!future.isDone()) {
                Log.e("VoiceChatServer", "Waiting for server to disconnect user...");
            }
            Log.e("VoiceChatServer", "User disconnected");

            try {
                // The calling thread sleeps 300 ms after the emit and before the socket is
                // disconnected.
                TimeUnit.MILLISECONDS.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
            ((MainActivity) activity).stopTalkOverlayService();

            voiceHelper.disconnect();
            voiceHelper.reset();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            executorService.shutdown();
        }
        try {
            // Leaves the chat screen; popBackStack throws IllegalStateException when the fragment
            // is detached, and that is printed.
            requireActivity().getSupportFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btnCreateRoom) {
            try {
                // A null socket throws NullPointerException, which is caught below, so the toast
                // only covers a socket that exists but is not connected.
                if (voiceHelper != null && voiceHelper.getSocket().connected()) {
                    // When this user is the only member of a user-created room, leaving deletes
                    // it, so a confirmation comes first. Example: one member in "Ops" asks to
                    // confirm; one member in "Public 3" or "Main Room" does not.
                    if (usersList.getAdapter() != null && usersList.getAdapter().getItemCount() == 1 && !isSystemRoom(voiceHelper.getCurrentRoom())) {
                        showLeaveConfirm(PendingAction.CREATING_ROOM);
                    } else {
                        showCreateRoom("");
                    }
                } else {
                    Toast toast = Toast.makeText(activity.getApplicationContext(), "Unable to connect to voice chat server", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } catch (NullPointerException e) {
                Log.e("FragmentVoiceChat", "NullPointerException in btnCreateRoom onClick: " + e.getMessage());
                e.printStackTrace();
            }

        } else if (id == R.id.btnLeave) {
            try {
                // Same single-member rule as room creation, here for leaving the chat.
                if (usersList.getAdapter() != null && usersList.getAdapter().getItemCount() == 1 && !isSystemRoom(voiceHelper.getCurrentRoom())) {
                    showLeaveConfirm(PendingAction.LEAVING_CHAT);
                } else {
                    if (getActivity() != null) {
                        getActivity().stopService(chatServiceIntent);
                    } else {
                        Log.e("FragmentVoiceChat", "getActivity() is null");
                    }
                    if (voiceHelper != null) {
                        disconnectUser();
                    } else {
                        Log.e("FragmentVoiceChat", "voiceHelper is null");
                    }
                }
            } catch (NullPointerException e) {
                Log.e("FragmentVoiceChat", "NullPointerException in btnLeave onClick: " + e.getMessage());
                Toast toast = Toast.makeText(activity, "Unable to connect to voice chat server", Toast.LENGTH_SHORT);
                toast.show();
                getParentFragmentManager().popBackStack();
            }
        }
    }

    public TabLayout.OnTabSelectedListener tabChangeListener() {
        return new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(@NonNull TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(@NonNull TabLayout.Tab tab) {

            }

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                // Position 1 is rooms, 2 is users, and any other position is talk. A
                // NullPointerException, such as from a view or socket that is not ready, pops the
                // child back stack instead.
                try {
                    // Room Tab
                    if (tab.getPosition() == 1) {
                        // update the boolean in the main activity
                        ((MainActivity) getActivity()).voiceTabSelected = false;
                        ((MainActivity) getActivity()).talkButton.hide();
                        ((MainActivity) getActivity()).talkButton.setTranslationY(-400);
                        ((MainActivity) getActivity()).refreshTalkUi();

                        talkTabIcon.setImageResource(R.drawable.talk_tab_icon_black);
                        roomsTabIcon.setImageResource(R.drawable.rooms_tab_icon_red);
                        usersTabIcon.setImageResource(R.drawable.users_tab_icon_black);
                        requireView().findViewById(R.id.roomsConstraintLayout).setVisibility(View.VISIBLE);
                        requireView().findViewById(R.id.usersConstraintLayout).setVisibility(View.INVISIBLE);
                        requireView().findViewById(R.id.talkConstraintLayout).setVisibility(View.INVISIBLE);
                        requireView().findViewById(R.id.bottomSheet).setVisibility(View.INVISIBLE);
                        // Request to get rooms
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("spoke", authUser.getSpoke());
                            obj.put("room", authUser.getSpoke() + "#" + voiceHelper.getCurrentRoom());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Asks the server for the room list of this user's spoke, with the current
                        // full room name.
                        voiceHelper.getSocket().emit("getRoomList", obj);
                    }
                    // User Tab
                    else if (tab.getPosition() == 2) {
                        // Request to get All Users
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("spoke", authUser.getSpoke());
                            obj.put("room", authUser.getSpoke() + "#" + voiceHelper.getCurrentRoom());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        voiceHelper.getSocket().emit("getAllUsers", obj);

                        ((MainActivity) getActivity()).voiceTabSelected = false;
                        ((MainActivity) getActivity()).talkButton.hide();
                        ((MainActivity) getActivity()).talkButton.setTranslationY(-200);
                        ((MainActivity) getActivity()).refreshTalkUi();
                        talkTabIcon.setImageResource(R.drawable.talk_tab_icon_black);
                        roomsTabIcon.setImageResource(R.drawable.rooms_tab_icon_black);
                        usersTabIcon.setImageResource(R.drawable.users_tab_icon_red);
                        requireView().findViewById(R.id.usersConstraintLayout).setVisibility(View.VISIBLE);
                        requireView().findViewById(R.id.roomsConstraintLayout).setVisibility(View.INVISIBLE);
                        requireView().findViewById(R.id.talkConstraintLayout).setVisibility(View.INVISIBLE);
                        requireView().findViewById(R.id.bottomSheet).setVisibility(View.INVISIBLE);
                    }
                    // Talk tab selected
                    else {
                        ((MainActivity) getActivity()).voiceTabSelected = true;
                        ((MainActivity) getActivity()).talkButton.show();

                        // The talk tab restores the button state. When idle, the timer is stopped
                        // and reset, both pending timers are cancelled, and resetTalkState stops
                        // the audio.
                        if (voiceHelper.broadcasting) {
                            setTalkButtonTint(R.color.darkgreen);
                        } else if (voiceHelper.isOtherUserTalking()) {
                            setTalkButtonTint(R.color.lightGray);
                            setStatusText(voiceHelper.getTalkingUser() + " is talking");
                        } else {
                            setTalkButtonTint(R.color.colorAccent);
                            setStatusText("Connected");
                            talkTimer.stop();
                            talkTimer.setBase(SystemClock.elapsedRealtime());
                            warningHandler.removeCallbacks(talkWarningTask);
                            timeoutHandler.removeCallbacks(talkTimeoutTask);
                            talkTimer.setVisibility(View.INVISIBLE);
                            resetTalkState();
                        }


                        talkTabIcon.setImageResource(R.drawable.talk_tab_icon_red);
                        roomsTabIcon.setImageResource(R.drawable.rooms_tab_icon_black);
                        usersTabIcon.setImageResource(R.drawable.users_tab_icon_black);
                        requireView().findViewById(R.id.roomsConstraintLayout).setVisibility(View.INVISIBLE);
                        requireView().findViewById(R.id.usersConstraintLayout).setVisibility(View.INVISIBLE);
                        requireView().findViewById(R.id.talkConstraintLayout).setVisibility(View.VISIBLE);
                        requireView().findViewById(R.id.bottomSheet).setVisibility(View.VISIBLE);
                        roomNameText.setText(voiceHelper.getCurrentRoom());
                    }
                } catch (NullPointerException e) {
                    getChildFragmentManager().popBackStack();

                }

            }
        };
    }

    public AdapterView.OnItemClickListener roomItemListener() {
        return (parent, view, position, id) -> onRoomItemClick(parent, view, position, id);
    }

    public AdapterView.OnItemClickListener userItemListener() {
        return (parent, view, position, id) -> onUserItemClick(parent, view, position, id);
    }

    /**
     * Handles a tap in the room list. Broadcast rooms are switched between listening and not
     * listening without leaving the current room. Other rooms go through the single-member
     * confirmation, the PIN dialog, or a direct join.
     */
    private void onRoomItemClick(AdapterView<?> parent, View view, int position, long id) {
        // get selected items
        pendingRoomName = roomsList.getAdapter().getItem(position).toString();
        // Read before the connection check so the PIN dialog can still open while disconnected.
        pendingRoomPassword = voiceHelper.getRoomPassword(pendingRoomName);
        try {
            if (voiceHelper.getSocket().connected()) {
                if (pendingRoomName.equals(voiceHelper.getCurrentRoom())) {
                    return; // same room, ignore
                }
                // No member list yet means the current room's state is unknown, so the tap is
                // ignored.
                if (usersList.getAdapter() == null) {
                    return;
                }
                if (voiceHelper.isBroadcastRoom(pendingRoomName)) {
                    // A second tap on a broadcast room being listened to stops listening and hides
                    // its status line.
                    if (voiceHelper.isListening(pendingRoomName)) {
                        voiceHelper.stopListening(pendingRoomName);
                        hideBroadcastStatusUi();
                    } else {
                        voiceHelper.startListening(pendingRoomName);
                        showBroadcastStatusUi(false, pendingRoomName);
                    }
                } else {
                    if (usersList.getAdapter().getItemCount() == 1 && !isSystemRoom(voiceHelper.getCurrentRoom())) {
                        showLeaveConfirm(PendingAction.JOINING_ROOM);
                    } else if (Objects.equals(pendingRoomPassword, null) || pendingRoomPassword.length() != 4 || pendingRoomPassword.equals("null")) {
                        voiceHelper.setCurrentRoom(pendingRoomName);
                        joinRoom(pendingRoomName, "", false);
                        chatTabs.getTabAt(0).select();
                    } else {
                        showPinDialog();
                    }
                }
            } else {
                // While disconnected, the confirmation and PIN dialogs still open, but a public
                // room only shows the connection toast.
                if (usersList.getAdapter().getItemCount() == 1 && !isSystemRoom(voiceHelper.getCurrentRoom())) {
                    showLeaveConfirm(PendingAction.JOINING_ROOM);
                } else if (Objects.equals(pendingRoomPassword, null) || pendingRoomPassword.length() != 4 || pendingRoomPassword.equals("null")) {
                    Toast toast = Toast.makeText(activity.getApplicationContext(), "Unable to connect to voice chat server", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    showPinDialog();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a tap in the all-users list, whose items have the form "Name: Room".
     */
    private void onUserItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (voiceHelper.getSocket().connected()) {
                // Get selected item
                String promptString = allUsersList.getAdapter().getItem(position).toString();
                // Example: "Ann Lee: Main Room" gives userName "Ann Lee" and splitItem[1] " Main
                // Room".
                String[] splitItem = promptString.split(":");
                String userName = splitItem[0];
                Boolean isSameUser;
                if (voiceHelper.isBroadcastRoom(voiceHelper.getCurrentRoom())) {
                    isSameUser = true;
                } else if (promptString.equals(getString(R.string.no_users_online))) {
                    return;
                } else {
                    // Compares without spaces and ignoring case: " Main Room" becomes "mainroom"
                    // and matches a current room of "Main Room", so the user is treated as already
                    // in this room.
                    isSameUser = splitItem[1].replace(" ", "").toLowerCase().equals(voiceHelper.getCurrentRoom().replace(" ", "").toLowerCase());
                }
                showSendInvitation(userName, isSameUser);
            } else {
                Toast toast = Toast.makeText(activity.getApplicationContext(), "Unable to connect to voice chat server", Toast.LENGTH_SHORT);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts a talk turn. It does nothing without permissions, queues a request while another user
     * talks or while the talking flag is still set, toggles a broadcast in broadcast rooms, and
     * otherwise starts audio with a 180 s limit.
     */
    public void startTalking() {
        if (!hasAudioPermissions()) {
            statusText.setText(requireActivity().getResources().getString(R.string.str_storage_mic_permission_check));
            return;
        }

        // The request is cancelled by stopTalking on release; it does not start audio later here.
        if (voiceHelper.isOtherUserTalking()) {
            voiceHelper.setTalkRequested(true);
            return;
        }
        setTimerColor(R.color.black);
        // talking stays true for 750 ms after release. Example: release at t and press again at t
        // + 0.5 s only sets talkRequested.
        if (voiceHelper.talking) {
            voiceHelper.setTalkRequested(true);
            return;
        }

        try {
            if (voiceHelper.getSocket().connected()) {
                if (chatTabs.getSelectedTabPosition() == 0) {
                    // update the boolean in the main activity
                    ((MainActivity) getActivity()).voiceTabSelected = true;
                }
                if (voiceHelper.isBroadcastRoom(voiceHelper.getCurrentRoom())) {
                    // Flips broadcasting on each press. First press: true, so audio starts and
                    // stopTalking on release returns early. Second press: false, so this returns
                    // and the following release stops the audio.
                    voiceHelper.broadcasting ^= true; // flip the T/F flag
                    // but leave this callstack if the room is a broadcast
                    if (!voiceHelper.broadcasting) return;
                }

                // Audio settings are read by the helper from the "AMS" preferences.
                voiceHelper.startAudio(getActivity().getSharedPreferences("AMS", Context.MODE_PRIVATE));

                talkButton.setImageResource(R.drawable.ic_mic_white_48dp);
                setTalkButtonTint(R.color.darkgreen);
                statusText.setText(requireActivity().getResources().getString(R.string.str_you_are_talking));

                talkTimer.setVisibility(View.VISIBLE);
                talkTimer.setBase(SystemClock.elapsedRealtime());
                talkTimer.start();

                // Broadcasts skip the talking flag and timers, so they run until toggled off.
                if (voiceHelper.isBroadcastRoom(voiceHelper.getCurrentRoom()))
                    return; // Broadcast rooms have no talk time limit

                voiceHelper.talking = true;

                talkWarningTask = () -> warnTalkTimeout();
                // The warning runs at 170 s and the forced stop at 180 s, so the user gets 10 s
                // notice before the turn is cut.
                warningHandler.postDelayed(talkWarningTask, 170 * 1000);

                talkTimeoutTask = () -> stopTalkTimeout();
                timeoutHandler.postDelayed(talkTimeoutTask, 180 * 1000);

            } else {
                Toast toast = Toast.makeText(activity.getApplicationContext(), "Unable to connect to voice chat server", Toast.LENGTH_SHORT);
                toast.show();
                setTalkButtonTint(R.color.lightGray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public VoiceHelper getVoiceHelper() {
        return this.voiceHelper;
    }

    /**
     * Ends a talk turn on release. It cancels a queued request, sends the user to settings when
     * the microphone cannot be requested, keeps a running broadcast going, and otherwise stops
     * audio and timers and clears the talking flag 750 ms later.
     */
    public void stopTalking() {
        try {
            if (voiceHelper.getSocket().connected()) {
                // A release that matches a queued press only cancels the request and timers; the
                // audio is not touched.
                if (voiceHelper.isTalkRequested()) {
                    voiceHelper.setTalkRequested(false);
                    warningHandler.removeCallbacks(talkWarningTask);
                    timeoutHandler.removeCallbacks(talkTimeoutTask);
                    return;
                }

                if (!hasAudioPermissions()) {
                    // requestMicPermission returns the rationale flag. False means the system will
                    // not explain the request, as when it was never asked or was refused for good,
                    // so the app's settings page is opened.
                    if (!requestMicPermission()) {
                        // User doesn't have permissions for Mic, send them to Settings to enable
                        Toast toast = Toast.makeText(getActivity(), "Enable Microphone in Permissions settings in order to speak in chat room", Toast.LENGTH_LONG);
                        toast.show();

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:com.evdanor.auxiliummobilesolutions"));
                        startActivity(intent);
                    }
                } else {
                    if (voiceHelper.broadcasting) {
                        // Broadcasting is not stopped on release
                        return;
                    }
                    statusText.setText(requireActivity().getResources().getString(R.string.str_you_stopped_talking));
                    talkTimer.stop();
                    talkTimer.setBase(SystemClock.elapsedRealtime());
                    talkTimer.setVisibility(View.INVISIBLE);
                    setTalkButtonTint(R.color.colorAccent);
                    setTimerColor(R.color.black);
                    resetTalkState();
                    // Broadcast rooms never posted the warning and timeout tasks, so there is
                    // nothing to cancel.
                    if (voiceHelper.isBroadcastRoom(voiceHelper.getCurrentRoom())) return;
                    warningHandler.removeCallbacks(talkWarningTask);
                    timeoutHandler.removeCallbacks(talkTimeoutTask);
                }

                // Clear the talking flag after a short delay
                stopDelayHandler.postDelayed(this::clearTalkFlag, 750);

            } else {
                setTalkButtonTint(R.color.colorAccent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetTalkState() {
        talkingRoom = null;
        // Stops the helper's audio and puts back the idle round button and empty mic icon.
        voiceHelper.stopAudio();

        talkButton.setBackgroundResource(R.drawable.round_button);
        talkButton.setImageResource(R.drawable.ic_mic_none_white_48dp);
    }

    public void hideBroadcastStatusUi() {
        // Posted to the UI thread so socket callbacks and endBroadcast may call it from any
        // thread.
        activity.runOnUiThread(() -> hideBroadcastStatus());
    }

    private void hideBroadcastStatus() {
        broadcastStatusText.setVisibility(View.GONE);
    }

    public void showBroadcastStatusUi(boolean isBroadcast, String roomName) {
        activity.runOnUiThread(() -> showBroadcastStatus(roomName, isBroadcast));
    }

    private void showBroadcastStatus(String roomName, boolean isBroadcast) {
        // The leading space keeps the room name apart from the left icon set below; the icon is
        // green when isBroadcast is true and black otherwise.
        broadcastStatusText.setText(" " + roomName);
        broadcastStatusText.setVisibility(View.VISIBLE);
        broadcastStatusText.setCompoundDrawablesWithIntrinsicBounds(isBroadcast ? R.drawable.broadcast_icon_green : R.drawable.broadcast_icon_black, 0, 0, 0);
    }

    public void updateUserListUi(List users, Map roomsWithPassword, String joinedUser, String leftUser) {
        // Posted to the UI thread; note that the wrapper and the worker take their arguments in
        // different orders.
        activity.runOnUiThread(() -> updateUserList(users, joinedUser, roomsWithPassword, leftUser));
    }

    private void updateUserList(List users, String joinedUser, Map rooms, String leftUser) {
        // The PIN dialog closes once the server reports this user joined, which is how a correct
        // PIN is confirmed.
        if (pinDialog != null && joinedUser.equals(authUser.getFirstName() + " " + authUser.getLastName())) {
            pinDialog.dismiss();
        }
        // The first update creates the adapter; later ones update it in place and report joins and
        // leaves.
        if (usersList.getAdapter() == null) {
            updateUserListInit(users, joinedUser, rooms);
        } else {
            //Display room exit message
            if (!leftUser.isEmpty() && ((ChatUsersAdapter) usersList.getAdapter()).hasItem(leftUser)) {
                Toast toast = Toast.makeText(activity.getApplicationContext(), leftUser + " left the chat room", Toast.LENGTH_SHORT);
                toast.show();
            }

            // Display room join message
            if (chatTabs.getSelectedTabPosition() != 0 && !joinedUser.isEmpty() && !((ChatUsersAdapter) usersList.getAdapter()).hasItem(joinedUser) && !joinedUser.equals(authUser.getFirstName() + " " + authUser.getLastName())) {
                Toast toast = Toast.makeText(activity.getApplicationContext(), joinedUser + " joined the chat room", Toast.LENGTH_SHORT);
                toast.show();
            }
            // Update no matter what
            ((ChatUsersAdapter) usersList.getAdapter()).setItems(users, joinedUser);

            setStatusText("Connected");
            roomNameText.setText(voiceHelper.getCurrentRoom());
            if (voiceHelper.isBroadcastRoom(voiceHelper.getCurrentRoom())) {
                roomNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.broadcast_icon_red, 0);
                micThresholdBar.setVisibility(View.VISIBLE);
                micThresholdValue.setVisibility(View.VISIBLE);
                thresholdTitle.setVisibility(View.VISIBLE);
            } else {
                // rooms must map the current room to a string; an empty string marks a public room
                // and any other value a private one.
                if (((String) rooms.get(voiceHelper.getCurrentRoom())).length() > 0) {
                    roomNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.private_room_icon_red, 0);
                } else {
                    roomNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.public_room_icon_red, 0);
                }
                micThresholdBar.setVisibility(View.GONE);
                micThresholdValue.setVisibility(View.GONE);
                thresholdTitle.setVisibility(View.GONE);
            }
        }
    }

    private void updateUserListInit(List users, String joinedUser, Map rooms) {
        ChatUsersAdapter adapter = new ChatUsersAdapter(activity, users, joinedUser);

        usersList.setAdapter(adapter);
        setStatusText("Connected");
        roomNameText.setText(voiceHelper.getCurrentRoom());

        // Taps on a member go to onUserSelected, which may offer to create a room with that
        // member.
        adapter.setOnItemClickListener((view, position) -> onUserSelected(adapter, view, position));
        if (voiceHelper.isBroadcastRoom(voiceHelper.getCurrentRoom())) {
            roomNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.broadcast_icon_red, 0);
        } else {
            if (((String) rooms.get(voiceHelper.getCurrentRoom())).length() > 0) {
                roomNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.private_room_icon_red, 0);
            } else {
                roomNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.public_room_icon_red, 0);
            }
        }
    }

    private void onUserSelected(ChatUsersAdapter adapter, View view, int position) {
        try {
            if (voiceHelper.getSocket().connected()) {
                String userName = adapter.getItem(position).split(":")[0];
                // Taps on this user's own entry are ignored, comparing ignoring case.
                if (userName.equalsIgnoreCase(authUser.getFirstName() + " " + authUser.getLastName())) {
                    return;
                }
                showInviteToRoom(userName);
            } else {
                Toast toast = Toast.makeText(activity.getApplicationContext(), "Unable to connect to voice chat server", Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void grantJoin(String userName, String roomName, String roomPassword, AlertDialog requestDialog) {
        // Each dialog dismisses itself before the answer is sent, so other open requests are left
        // untouched.
        requestDialog.dismiss();
        voiceHelper.respondToJoinRequest(true, userName, roomName, roomPassword);
    }

    private void rejectJoin(String userName, String roomName, String roomPassword, AlertDialog requestDialog) {
        requestDialog.dismiss();
        voiceHelper.respondToJoinRequest(false, userName, roomName, roomPassword);
    }

    /**
     * Runs on socket connect. It joins the room stored under "lastRoom" in the "UserPreferences"
     * file, defaulting to "Main Room" with an empty password, but only when the fragment is
     * attached and the activity is not finishing.
     */
    private void onAutoJoin(Object[] args) {

        // Check if the fragment is properly attached to an activity
        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

            String roomName = sharedPreferences.getString("lastRoom", "Main Room");
            String roomPassword = sharedPreferences.getString("lastRoomPassword", "");

            // Join the room with the extracted name and password
            joinRoom(roomName, roomPassword, false);
        } else {
            Log.e("FragmentVoiceChat", "Fragment is not properly attached or Activity is finishing");
        }
    }

    /**
     * Emits a "join" for spoke#roomName with this user's name, the password and the broadcast
     * flag. It also stores the full name as "voiceRoomName" in the "AMS" preferences, tells
     * MainActivity, updates the status, selects the talk tab unless the app is in the background,
     * and may start the notification service. Nothing happens if the user, helper or activity is
     * missing.
     */
    public void joinRoom(String roomName, String roomPassword, boolean broadcast) {
        // Ensure critical objects are initialized
        if (authUser != null && voiceHelper != null && getActivity() != null) {
            // Example: spoke "north" and room "Ops" give "north#Ops".
            String fullRoomName = authUser.getSpoke() + "#" + roomName;
            JSONObject obj = new JSONObject();
            try {
                obj.put("username", authUser.getFirstName() + " " + authUser.getLastName());
                obj.put("spoke", authUser.getSpoke());
                obj.put("room", fullRoomName);
                obj.put("password", roomPassword);
                obj.put("broadcast", broadcast);
                SharedPreferences sharedPref = requireActivity().getSharedPreferences("AMS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putString("voiceRoomName", fullRoomName);
                editor.apply();

                // getSocket() is not null-checked here; a null socket would throw a
                // NullPointerException, which this catch does not handle.
                voiceHelper.getSocket().emit("join", obj);

                ((MainActivity) getActivity()).onRoomJoined();

                if (getActivity() != null) {
                    activity.runOnUiThread(() -> showConnectedStatus());

                }
                // In the background no tab is selected, so the app does not switch panels while
                // out of view.
                if (!((MainActivity) activity).inBackground) {
                    activity.runOnUiThread(() -> selectTalkTab());
                }
            } catch (JSONException | IllegalStateException e) {
                e.printStackTrace();
            }
            // This runs even when building the payload failed and was caught above.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("AMS", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("chatNotification", true)) {
                chatServiceIntent.putExtra("chatRoomName", roomName);
                getActivity().startService(chatServiceIntent);
            }
        } else {
            Log.e("FragmentVoiceChat", "One or more critical objects are null - api, voiceHelper, or getActivity()");
        }
    }

    private void showConnectedStatus() {
        statusText.setText(R.string.connected);
        leaveButton.setText(R.string.leave);
        roomNameText.setText(voiceHelper.getCurrentRoom());
    }

    private void selectTalkTab() {
        TabLayout.Tab talkTab = chatTabs.getTabAt(0);
        // Throws NullPointerException if the TabLayout has no first tab.
        Objects.requireNonNull(talkTab).select();
    }

    public void showAllUsersUi(List allUsers) {
        Activity currentActivity = getActivity();

        // Check if the fragment is properly attached to an Activity
        if (currentActivity != null && isAdded()) {
            currentActivity.runOnUiThread(() -> showAllUsers(allUsers, currentActivity));
        }
    }

    private void showAllUsers(List allUsers, Activity currentActivity) {
        // An empty result gets the "no users online" placeholder added to the caller's own list;
        // onUserItemClick ignores taps on it outside broadcast rooms.
        if (allUsers.isEmpty()) {
            allUsers.add(getResources().getString(R.string.no_users_online));
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(currentActivity, R.layout.customtext, allUsers);

        allUsersList.setAdapter(arrayAdapter);
    }

    public void showRoomsUi(List users) {
        activity.runOnUiThread(() -> showRooms(users));
    }

    private void showRooms(List users) {
        // Fills the member list that showRoomInvitation pointed roomUsersList at.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, R.layout.customtext, users);

        roomUsersList.setAdapter(arrayAdapter);
    }

    public void showRoomListUi(List roomList, List roomUserCount, Map roomsAndPasswords, Set roomsBroadcasting) {
        activity.runOnUiThread(() -> showRoomList(roomList, roomsBroadcasting, roomsAndPasswords, roomUserCount));
    }

    /**
     * Builds one icon per room: red for the current room and for broadcasts being listened to,
     * black otherwise, and a private or public icon chosen by whether the password is empty. It
     * then pads the user counts to the room list's length.
     */
    private void showRoomList(List roomList, Set roomsBroadcasting, Map roomsAndPasswords, List roomUserCount) {
        List<Integer> roomIconValues = new ArrayList<>();

        // Stays 0 when the current room is not in the list, so the first row is then marked as
        // current.
        int currentRoomPosition = 0;
        for (int i = 0; i < roomList.size(); i++) {
            if (voiceHelper.getCurrentRoom().equals(roomList.get(i))) {
                // Current room found - Store the position
                currentRoomPosition = i;
                if (roomsBroadcasting.contains(roomList.get(i))) {
                    roomIconValues.add(R.drawable.broadcast_icon_red);
                } else {
                    String roomPassword = (String) roomsAndPasswords.get(roomList.get(i));
                    // Every room that is not broadcasting must have a password entry, empty for
                    // public rooms, or this throws.
                    Objects.requireNonNull(roomPassword);
                    roomIconValues.add(roomPassword.length() > 0 ? R.drawable.private_room_icon_red : R.drawable.public_room_icon_red);
                }

            } else {
                if (roomsBroadcasting.contains(roomList.get(i))) {
                    roomIconValues.add(voiceHelper.isListening((String) roomList.get(i)) ? R.drawable.broadcast_icon_red : R.drawable.broadcast_icon_black);
                } else {
                    String roomPassword = (String) roomsAndPasswords.get(roomList.get(i));
                    Objects.requireNonNull(roomPassword);
                    roomIconValues.add(roomPassword.length() > 0 ? R.drawable.private_room_icon_black : R.drawable.public_room_icon_black);
                }
            }
            // "null" counts become "0", and missing ones are appended. Example: 3 rooms with
            // counts ["2"] become ["2", "0", "0"].
            try {
                if (roomUserCount.get(i).equals("null")) {
                    roomUserCount.set(i, "0");
                }
            } catch (IndexOutOfBoundsException e) {
                roomUserCount.add("0");
            }
        }


        // Create an instance of your adapter
        RoomListAdapter adapter = new RoomListAdapter(activity, roomList, roomIconValues, roomUserCount, currentRoomPosition);

        // Set the adapter for the ListView
        roomsList.setAdapter(adapter);
    }

    private void acceptRoomInvite(String roomName, View view) {
        // An active broadcast is ended by the start/stop pair before leaving for the invited room.
        if (voiceHelper.broadcasting) {
            startTalking();
            stopTalking();
        }
        voiceHelper.setCurrentRoom(roomName);
        joinRoom(roomName, "", false);
        chatTabs.getTabAt(0).select();
        roomInviteDialog.dismiss();
    }

    private void declineRoomInvite(View view) {
        roomInviteDialog.dismiss();
    }

    private void moveToRoom(String roomName, View view) {
        voiceHelper.setCurrentRoom(roomName);
        joinRoom(roomName, "", false);
        chatTabs.getTabAt(0).select();
        moveRoomDialog.dismiss();
    }

    private void declineMove(View view) {
        moveRoomDialog.dismiss();
    }

    private void sendInvite(String userName, View view) {
        // The invitation names this user's current room in spoke#room form.
        String roomNameInviteString = authUser.getSpoke() + "#" + voiceHelper.getCurrentRoom();
        voiceHelper.sendInvite(userName, roomNameInviteString);
        inviteDialog.dismiss();
    }

    private void emitExit(JSONObject obj) {
        voiceHelper.getSocket().emit("exit", obj);
    }

    // styles a tab based on the parameters and the custom tab layout
    private void styleTabIcon(ImageView tabIcon, float horizontalBias, float verticalBias, int customIcon) {
        // The padding values are used as constraint targets. With a padding of 0, which equals
        // PARENT_ID, the view is pinned to all four parent edges and the biases place it;
        // styleTabText does the same for text.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.topToTop = tabIcon.getPaddingTop();
        layoutParams.endToEnd = tabIcon.getPaddingEnd();
        layoutParams.startToStart = tabIcon.getPaddingStart();
        layoutParams.bottomToBottom = tabIcon.getPaddingBottom();
        layoutParams.horizontalBias = horizontalBias;
        layoutParams.verticalBias = verticalBias;

        tabIcon.setLayoutParams(layoutParams);

        tabIcon.setImageResource(customIcon);
    }

    private void styleTabText(TextView tabText, float horizontalBias, float verticalBias, int tabTextColorId, String text) {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topToTop = tabText.getPaddingTop();
        layoutParams.endToEnd = tabText.getPaddingEnd();
        layoutParams.startToStart = tabText.getPaddingStart();
        layoutParams.bottomToBottom = tabText.getPaddingBottom();
        layoutParams.horizontalBias = horizontalBias;
        layoutParams.verticalBias = verticalBias;

        tabText.setLayoutParams(layoutParams);

        tabText.setText(text);
    }

    /**
     * Which action showLeaveConfirm carries on with once the user confirms.
     */
    enum PendingAction {
        CREATING_ROOM,
        LEAVING_CHAT,
        JOINING_ROOM
    }

    private void startChatService() {
        // From API 26 a background-started service must run in the foreground, so
        // startForegroundService is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(getActivity(), chatServiceIntent);
        } else {
            getActivity().startService(chatServiceIntent);
        }
    }

    /**
     * Turns off the helper's broadcast flag, stops audio, and shows the broadcast status with the
     * black icon; it does nothing when no broadcast is running.
     */
    private void endBroadcast() {
        if (voiceHelper != null && voiceHelper.broadcasting) {
            voiceHelper.broadcasting = false;
            resetTalkState();
            showBroadcastStatusUi(false, null);
        }
    }

    private boolean requestMicPermission() {
        // Request code 1 is matched in onRequestPermissionsResult, and the array order sets the
        // indices there: microphone, internet, microphone foreground service.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE}, 1);
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    boolean micPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // The indices follow the order of the request array in requestMicPermission.
                    boolean internetPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    // Android before 14 has no microphone foreground service permission and reports it denied
                    boolean foregroundService = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    if (micPermission && internetPermission && foregroundService) {
                        Toast.makeText(getActivity(), "Permission Granted", Toast.LENGTH_LONG).show();
                        startChatService();
                    } else {
                        Toast.makeText(getActivity(), "Permission Denied", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    private void warnTalkTimeout() {
        // At 170 s the timer text turns accent-coloured and the alert sound plays.
        setTimerColor(R.color.colorAccent);
        playAlert();
    }

    private void stopTalkTimeout() {
        // At 180 s the audio stops and the button turns idle; the timer stays visible, frozen at
        // its final reading.
        setTalkButtonTint(R.color.colorAccent);
        talkTimer.stop();
        resetTalkState();
    }

    private void clearTalkFlag() {
        voiceHelper.talking = false;
    }

    private boolean isSystemRoom(String roomName) {
        // Only exact names count. Example: "Public 1" to "Public 5" and "Main Room" match, while
        // "Public 6" or "Main Room 2" do not.
        String regex = "^Public [1-5]$|^Main Room$";

        // Create a Pattern object
        Pattern pattern = Pattern.compile(regex);

        // Create a matcher for the input string
        java.util.regex.Matcher matcher = pattern.matcher(roomName);

        return matcher.find();
    }

    /**
     * Opens the PIN prompt for pendingRoomName, and also prepares the waiting dialog that is shown
     * if the user asks the room's members for access instead.
     */
    private void showPinDialog() {
        EditText passwordTextView;
        Button cancelPass;
        Button submitPassword;
        Button requestAccess;
        dialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") final View passwordPopupView = getLayoutInflater().inflate(R.layout.popup_enter_pin, null);
        passwordTextView = passwordPopupView.findViewById(R.id.passwordText);
        passwordTextView.setText("");
        passwordTextView.setError(null);
        cancelPass = passwordPopupView.findViewById(R.id.cancelPassword);
        submitPassword = passwordPopupView.findViewById(R.id.submitPassword);
        requestAccess = passwordPopupView.findViewById(R.id.requestAccess);

        dialogBuilder.setView(passwordPopupView);
        pinDialog = dialogBuilder.create();

        pinDialog.show();

        @SuppressLint("InflateParams") final View waitingPopupView = getLayoutInflater().inflate(R.layout.popup_waiting_for_response, null);

        // The same builder now creates the waiting dialog, which is shown only by
        // requestRoomAccess.
        dialogBuilder.setView(waitingPopupView);
        waitingDialog = dialogBuilder.create();


        submitPassword.setOnClickListener(view -> checkPin(passwordTextView, view));

        cancelPass.setOnClickListener(this::cancelPin);

        requestAccess.setOnClickListener(this::requestRoomAccess);
    }

    // The server checks the PIN: it refuses a wrong one (showRejection), and the dialog closes
    // once it admits the user (updateUserList)
    private void checkPin(EditText pinInput, View view) {
        voiceHelper.setCurrentRoom(pendingRoomName);
        joinRoom(pendingRoomName, pinInput.getText().toString(), false);
    }

    private void cancelPin(View view) {
        pinDialog.dismiss();
    }

    /**
     * Closes the PIN prompt, shows the waiting dialog, and asks the server for access to
     * spoke#pendingRoomName.
     */
    private void requestRoomAccess(View unused) {
        pinDialog.dismiss();
        waitingDialog.show();
        voiceHelper.requestRoomAccess(authUser.getSpoke() + "#" + pendingRoomName);
    }

    private void dismissRejection(View view) {
        rejectionDialog.dismiss();
    }
}
