/*
 * Shows the signed-in user's SMS ringtone rules in a searchable list and keeps them in step
 * between a local rule database and Firebase. When a user id is stored, view creation and each
 * resume request audio storage permission. On grant, the local rules load on a background task
 * and, if online, the rules under UserSMSRules/<userId> are read once. Remote data fills an empty
 * local list, is merged into a non-empty one, or, if empty, has the local rules pushed to it. The
 * shared rules list is read and rewritten by the adapter, the filter, the mute-all toggle and
 * every sync callback.
 */
package app.smssettings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.auxiliummobilesolutions.R;
import com.evdanor.auxiliummobilesolutions.models.RingtoneSetting;
import com.evdanor.auxiliummobilesolutions.smssetthings.AddRuleActivity;
import com.evdanor.auxiliummobilesolutions.smssetthings.SmsListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ui.rules.RulesAdapter;

import database.RuleDatabase;

import permissions.PermissionHelper;

/**
 * Several methods cast context to Activity, so the fragment must be hosted by an Activity, which
 * onCreate takes as context.
 */
public class SmsSettingsFragment extends Fragment {

    Context context;
    private String firstArgument;
    private String secondArgument;

    /**
     * Static, so every instance shares it; it is set in onCreate from the "user_id" preference. An
     * empty string means no user, and the load, permission and mute paths all check for it.
     */
    public static String userId = "";

    LinearLayout smsLayout;
    TextView noRulesText;
    LinearLayout noRulesLayout;
    TextView addRuleButton;
    EditText searchField;
    RecyclerView rulesList;
    RulesAdapter rulesAdapter;
    RuleDatabase ruleDatabase;
    SharedPreferences prefs;
    Dialog progressDialog;
    /**
     * Set only by loadRulesFromFirebase, before any merge, sync or refresh reads it to find local
     * ringtone files.
     */
    String ringtoneDir;
    private final String logTag = "Debug";
    /**
     * Passed to every RulesAdapter this class creates.
     */
    SmsSettingsFragment thisFragment;

    RelativeLayout muteActionLayout;
    ImageView muteIcon;

    /**
     * Holds the rules loaded from the local database. RuleLoadTask clears and refills it on a
     * background thread, and syncRules clears and refills it. Async upload callbacks look rules up
     * in it by the index they captured at start.
     */
    List rules = new ArrayList<RingtoneSetting>();
    /**
     * Reused on every search; filterRules clears it before refilling.
     */
    List filteredRules = new ArrayList<RingtoneSetting>();
    /**
     * Loop variable for mergeRemoteRules, kept as a field. It changes as the loop moves on, so
     * upload callbacks capture their own copy instead of reading it.
     */
    RingtoneSetting selectedRule = null;

    public SmsSettingsFragment() {
        // Required empty public constructor
    }

    // Called when 'Add Rule' button is clicked
    private void onAddRuleClicked(View view) {
        openAddRule();
    }

    // Called when mute all button is clicked
    private void onMuteAllClicked(View view) {
        // The preference is toggled, not compared against the rules. Any value other than "0"
        // takes the else branch. With no stored value, getString returns "", so the first click
        // writes "0", hides the icon and unmutes every rule.
        if (!userId.equals("")) {
            String muteAllRule = prefs.getString("mute_all_rules","");
            if (muteAllRule.equals("0")) {
                prefs.edit().putString("mute_all_rules","1").apply();
                muteIcon.setVisibility(View.VISIBLE);
                // On an empty list the preference and icon have already changed; returning here
                // only skips the database writes and the reload.
                if (rules.isEmpty())
                    return;

                // Each rule is written to the database on its own, keyed by its id.
                for (int i = 0; i < rules.size(); i++) {
                    ((RingtoneSetting) rules.get(i)).setIs_mute(1);
                    ruleDatabase.updateRule((RingtoneSetting) rules.get(i), ((RingtoneSetting) rules.get(i)).getId());
                }

            } else {
                prefs.edit().putString("mute_all_rules","0").apply();
                muteIcon.setVisibility(View.GONE);
                if (rules.isEmpty())
                    return;

                for (int i = 0; i < rules.size(); i++) {
                    ((RingtoneSetting) rules.get(i)).setIs_mute(0);
                    ruleDatabase.updateRule((RingtoneSetting) rules.get(i), ((RingtoneSetting) rules.get(i)).getId());
                }

            }

            // Re-reads the database so the list and the mute icon come from the stored values.
            reloadRules();
        }
    }

    // Reloads the rules from the local database when a user is logged in
    public void reloadRules(){
        if (!userId.equals("")){
            loadRulesFromDatabase();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lifts the portrait lock that onResume sets, while the fragment is paused.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the permission flow again on every resume. That flow can start both a local and a
        // remote load.
        if (!userId.equals("")) {
            checkPermissions();
        }
        Log.d(logTag, "onResume: Activity resumed");
        // The helper is re-initialised with the host activity before the listener check and any
        // load below.
        PermissionHelper.getInstance().init((Activity) context);
        // Starts SmsListener only if the system reports this package among the enabled
        // notification listeners.
        if (isNotificationListenerEnabled()) {
            context.startService(new Intent(context, SmsListener.class));
            Log.d(logTag, "onResume: Notification Listener Service started");
        }

        // Queues a local load on each resume with a user. This is in addition to any load the
        // permission callback starts.
        if (userId != null && !userId.equals("")) {
            loadRulesFromDatabase();
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Log.d(logTag, "onResume: Screen orientation set to portrait");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarded to the helper first, so its pending listener gets the result before the
        // results are stored.
        PermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d(logTag, "onRequestPermissionsResult: Received permissions result");
        SharedPreferences sharedPreferences = context.getSharedPreferences("AMS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();


        // Each result is stored as "<permission>_granted" in the "AMS" preferences.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                Log.d("Permissions", permissions[i] + " permission granted.");
                editor.putBoolean(permissions[i] + "_granted", true);
            } else {
                Log.d("Permissions", permissions[i] + " permission denied.");
                editor.putBoolean(permissions[i] + "_granted", false);
            }
        }
        // All results are written in one batch, asynchronously, after the loop.
        editor.apply();
    }

    // Request Permissions
    private void checkPermissions() {

        Log.d(logTag, "checkPermissions: Checking permissions");
        // S_V2 is API 32, so this branch covers API 33 and up and asks only for READ_MEDIA_AUDIO.
        // Older versions ask for both external storage permissions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {

            PermissionHelper.getInstance().requestPermissions(new PermissionHelper.PermissionListener() {
                @Override
                public void onResult(PermissionHelper.PermissionResult result) {
                    Log.d(logTag, "onPermissionResult: Permissions checked for API > 32");
                    if (!result.isGranted()) {
                        if (result.handleDenied(Manifest.permission.READ_MEDIA_AUDIO)) {
                            Toast.makeText(context, "permission denied.", Toast.LENGTH_SHORT).show();
                            Log.d(logTag, "onPermissionResult: READ_MEDIA_AUDIO permission permanently denied");

                        } else {
                            Toast.makeText(context, "permission denied.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Log.d(logTag, "onPermissionResult: All permissions granted");
                        // The local load is queued before the remote read. loadRulesFromFirebase
                        // relies on this order so that its merge sees the loaded rules.
                        loadRulesFromDatabase();
                        if (isNetworkConnected()) {
                            // The dialog is shown only when online. It is dismissed by the sync
                            // paths or by onCancelled, and it cannot be cancelled by the user.
                            progressDialog.show();
                            loadRulesFromFirebase();
                        }
                    }
                    // Runs whether or not storage access was granted, so the notification checks
                    // always follow the storage request.
                    checkNotificationPermission();
                }

                @Override
                public void onRationale(PermissionHelper.PermissionToken token, String... deniedPermissions) {

                    // Passing the token lets the helper continue the request after the user
                    // answers the rationale.
                    PermissionHelper.getInstance().showRationaleDialog(null, "Please enable permission to get audio from storage.", "Ok", token);
                }
            }, Manifest.permission.READ_MEDIA_AUDIO);

        } else {

            Log.d(logTag, "onPermissionResult: Permissions checked for API NOT 32");
            // Same flow as above, but for the older external storage permissions.
            PermissionHelper.getInstance().requestPermissions(new PermissionHelper.PermissionListener() {
                @Override
                public void onResult(PermissionHelper.PermissionResult result) {
                    if (!result.isGranted()) {
                        if (result.handleDenied(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            Toast.makeText(context, "permission denied.", Toast.LENGTH_SHORT).show();
                            Log.d(logTag, "onPermissionResult: READ_MEDIA_AUDIO permission permanently denied");

                        } else {
                            Toast.makeText(context, "permission denied.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        loadRulesFromDatabase();
                        if (isNetworkConnected()) {
                            progressDialog.show();
                            loadRulesFromFirebase();
                        }
                    }
                    checkNotificationPermission();
                }

                @Override
                public void onRationale(PermissionHelper.PermissionToken token, String... deniedPermissions) {

                    PermissionHelper.getInstance().showRationaleDialog(null, "Please enable permission to get audio from storage.", "Ok", token);
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }
    }

    // Check Notification Permission
    private void checkNotificationPermission() {

            Log.d(logTag, "checkPhonePermission: Checking phone-specific permissions");

            // The notification permission exists from API 33 on
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                // Nothing is asked when the permission is already granted. Otherwise the user gets
                // either a Snackbar with a rationale or a direct request, both with request code
                // 222.
                if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(logTag, "checkPhonePermission: POST_NOTIFICATIONS not granted");
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.POST_NOTIFICATIONS)) {
                        Log.d(logTag, "checkPhonePermission: Showing rationale for POST_NOTIFICATIONS");
                        // The Snackbar is anchored to searchField and stays until its action is
                        // used.
                        Snackbar.make(searchField, "Please enable permission to send custom notifications.", Snackbar.LENGTH_INDEFINITE).setAction("Ok", v -> requestPostNotificationsPermission(v)).show();
                    }else {
                        // Explanation not needed, just request the permission
                        ActivityCompat.requestPermissions((Activity) context, new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 222);
                    }
                }
            }
            // Runs on every API level and whatever the notification permission state.
            checkNotificationListenerService();

    }

    // Filter the rules - by Phone/Name/Phrase
    private void filterRules(String text) {
        // With no rules the current adapter is left as is. Phone is null-checked, but title and
        // phrase are not. The query arrives trimmed and lowercased, so a query of "mom" matches a
        // title "Mom". An empty query matches every rule, because contains("") is true.
        if (!rules.isEmpty()) {
            filteredRules.clear();
            for (int i = 0; i < rules.size(); i++) {
                if ((((RingtoneSetting) this.rules.get(i)).getPhone() != null && ((RingtoneSetting) this.rules.get(i)).getPhone().toLowerCase().contains(text)) || ((RingtoneSetting) this.rules.get(i)).getTitle().toLowerCase().contains(text) || ((RingtoneSetting) this.rules.get(i)).getPhrase().toLowerCase().contains(text)) {
                    filteredRules.add(this.rules.get(i));
                }
            }
            // Replaces the adapter bound to rules. The list then shows filteredRules until
            // RuleLoadTask binds rules again.
            rulesAdapter = new RulesAdapter(context, filteredRules, thisFragment);
            rulesList.setAdapter(rulesAdapter);
        }
    }

    // Done to 'Merge' local db with data in firebase
    private void mergeRemoteRules(List list) {

        // Each remote rule is matched to a local rule by uid. If local status is 1 it is reset to
        // 0 and both stores are written. If 2, the ringtone file is uploaded, and the reset
        // happens once the upload succeeds or at once when the file is missing. If 4, it is
        // rewritten to both stores. Any other status is left unchanged.
        for (int i = 0; i < list.size(); i++) {
            RingtoneSetting rule = (RingtoneSetting) list.get(i);
            for (int j = 0; j < rules.size(); j++) {
                // Checked against the local rule at j. The inner loop breaks on the first uid
                // match.
                selectedRule = (RingtoneSetting) rules.get(j);
                if (rule.getUid().equals(selectedRule.getUid())) {
                    if (selectedRule.getStatus() == 1) {

                        selectedRule.setStatus(0);
                        ruleDatabase.updateRule(selectedRule, selectedRule.getId());
                        FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child(userId).child(selectedRule.getUid()).setValue(selectedRule);
                        break;
                    } else if (selectedRule.getStatus() == 2) {

                        String ringtonePathInFirebase = "Ringtones/" + selectedRule.getRingtone_path();
                        final File file = new File(ringtoneDir + "/" + selectedRule.getRingtone_path());
                        if (file.exists()) {
                            // Captured because selectedRule moves on before the upload finishes.
                            final RingtoneSetting uploadedRule = selectedRule;
                            FirebaseStorage.getInstance().getReference().child(ringtonePathInFirebase).putFile(Uri.fromFile(file)).addOnSuccessListener(snapshot -> resetSelectedRuleStatus(uploadedRule, snapshot));

                            break;
                        } else {

                            selectedRule.setStatus(0);
                            ruleDatabase.updateRule(selectedRule, selectedRule.getId());
                            FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child(userId).child(selectedRule.getUid()).setValue(selectedRule);
                            break;
                        }
                    } else if (selectedRule.getStatus() == 4) {

                        selectedRule.setStatus(4);
                        ruleDatabase.updateRule(selectedRule, selectedRule.getId());
                        FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child(userId).child(selectedRule.getUid()).setValue(selectedRule);
                        break;
                    } else {

                        break;
                    }
                } else {

                    // Reached only when no local rule matched, so the remote entry is deleted. For
                    // example, with local uids [a, b] and remote c, j=1 equals size-1 and c is
                    // removed.
                    if (j == rules.size() - 1) {
                        FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child(userId).child(rule.getUid()).removeValue();
                        break;
                    }
                }
            }
        }
        // Walks the whole local list again by status, including local rules that had no remote
        // entry.
        updatePendingRules(list);
    }

    // Resets the status of the rule whose file was uploaded
    private void resetSelectedRuleStatus(RingtoneSetting rule, UploadTask.TaskSnapshot snapshot) {
        rule.setStatus(0);
        ruleDatabase.updateRule(rule, rule.getId());
        FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child(userId).child(rule.getUid()).setValue(rule);
    }

    // Load rules from firebase
    private void loadRulesFromFirebase() {
        // Ringtone files live in an SMSHandler folder inside the public Music directory.
        ringtoneDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/SMSHandler";
        final DatabaseReference rulesRef = FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child(userId);
        ValueEventListener rulesListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Only dismisses the dialog; the listener stays attached.
                progressDialog.dismiss();
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Each child under the user's node is turned into a RingtoneSetting.
                List<RingtoneSetting> currentRules = new ArrayList();
                Iterator<DataSnapshot> it = dataSnapshot.getChildren().iterator();
                while (it.hasNext()) {
                    DataSnapshot postSnapshot = it.next();
                    RingtoneSetting rule = postSnapshot.getValue(RingtoneSetting.class);
                    currentRules.add(rule);

                }
                // Three outcomes: remote rules with no local ones are copied down, remote and
                // local rules are merged, and local rules alone are pushed up. If both are empty,
                // only the dialog is closed.
                if (!currentRules.isEmpty()) {
                    if (rules.isEmpty()) {
                        syncRules(currentRules);
                    } else {
                        mergeRemoteRules(currentRules);
                    }
                } else if (!rules.isEmpty()) {
                    refreshRuleStatuses();
                } else {
                    progressDialog.dismiss();
                }
                // Detached after the first delivery, so the listener acts as a one-time read.
                rulesRef.removeEventListener(this);
            }

        };
        // AsyncTask runs its tasks one after another, so this one ends after the local load queued
        // before it. The listener is added only then, and the merge above sees the loaded rules.
        new AsyncTask<String, String, String>() {
            protected String doInBackground(String... strings) {
                return null;
            }
            protected void onPostExecute(String result) {
                rulesRef.addValueEventListener(rulesListener);
            }
        }.execute("");
    }

    // Updates pending rules local db - to the firebase
    private void updatePendingRules(List<RingtoneSetting> list) {
        // Only called from mergeRemoteRules, which runs only when rules is non-empty, so the loop
        // always has a last index. Each branch dismisses the dialog on the last index. For
        // example, with 3 rules where index 2 has status 2 and its file exists, the dialog stays
        // until that upload succeeds or fails.
        for (int i = 0; i < rules.size(); i++) {
            RingtoneSetting rule = (RingtoneSetting) rules.get(i);
            if (rule.getStatus()==1){
                rule.setStatus(0);
                ruleDatabase.updateRule(rule, rule.getId());
                FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child(userId).child(rule.getUid()).setValue(rule);

            if (i == rules.size() - 1){
                progressDialog.dismiss();
            }
            }else if (rule.getStatus() == 2){
                final String ringtonePathInFirebase = "Ringtones/" + rule.getRingtone_path();
                    final File file = new File(ringtoneDir + "/" + rule.getRingtone_path());
                    if (file.exists()) {
                        // Captured so the callback can tell whether it handled the last rule.
                        final int index = i;
                        FirebaseStorage.getInstance().getReference().child(ringtonePathInFirebase).putFile(Uri.fromFile(file))
                                .addOnSuccessListener(snapshot -> onPendingRingtoneUploaded(rule, index, snapshot))
                                .addOnFailureListener(exception -> onPendingRingtoneUploadFailed(index, exception));

                    }else {
                        rule.setStatus(0);
                        ruleDatabase.updateRule(rule, rule.getId());
                        FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child(userId).child(rule.getUid()).setValue(rule);
                        if (i == rules.size() - 1) {
                            progressDialog.dismiss();
                        }
                    }
            } else if (rule.getStatus()==4){
                // Status 4 is kept and the rule is written to both stores unchanged.
                rule.setStatus(4);
                ruleDatabase.updateRule(rule, rule.getId());
                FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child(userId).child(rule.getUid()).setValue(rule);
                if (i == rules.size() - 1){
                    progressDialog.dismiss();
                }
            }else {
                if (i == rules.size() - 1) {
                    progressDialog.dismiss();
                }
                continue;
            }
        }
    }

    // Pushes the status of the local rules to firebase when firebase has no rules
    public void refreshRuleStatuses() {
        // Used when the remote node is empty. Status 2 rules with a file are uploaded, and the
        // callbacks finish them. Every other rule gets status 0, except status 4, which is kept,
        // and is written to both stores.
        for (int i = 0; i < rules.size(); i++) {
            if (((RingtoneSetting) rules.get(i)).getStatus() == 2) {
                String ringtonePathInFirebase = "Ringtones/" + ((RingtoneSetting) rules.get(i)).getRingtone_path();
                File file = new File(ringtoneDir + "/" + ((RingtoneSetting) rules.get(i)).getRingtone_path());
                if (file.exists()) {
                    final int index = i;
                    FirebaseStorage.getInstance().getReference().child(ringtonePathInFirebase).putFile(Uri.fromFile(file))
                            .addOnSuccessListener(snapshot -> onStoredRingtoneUploaded(index, snapshot))
                            .addOnFailureListener(exception -> onStoredRingtoneUploadFailed(index, exception));
                    // Skips the dismiss below, so for an uploaded last rule the dialog is closed
                    // in its callback instead.
                    continue;
                }
                ((RingtoneSetting) rules.get(i)).setStatus(0);
                ruleDatabase.updateRule((RingtoneSetting) rules.get(i), ((RingtoneSetting) rules.get(i)).getId());
                FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child(userId).child(((RingtoneSetting) rules.get(i)).getUid()).setValue(rules.get(i));
                // The continue statements skip the dismiss except on the last index. For example,
                // with 2 rules where the second has status 1, i=1 falls through to the dismiss.
                if (i != rules.size() - 1) {
                    continue;
                }
            } else {
                if (((RingtoneSetting) rules.get(i)).getStatus() != 4) {
                    ((RingtoneSetting) rules.get(i)).setStatus(0);
                }
                ruleDatabase.updateRule((RingtoneSetting) rules.get(i), ((RingtoneSetting) rules.get(i)).getId());
                FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child(userId).child(((RingtoneSetting) rules.get(i)).getUid()).setValue(rules.get(i));
                if (i != rules.size() - 1) {
                    continue;
                }
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Reads the rule from rules by position when the upload finishes, so it depends on the list
     * keeping the same order until then.
     */
    private void onStoredRingtoneUploaded(int i, UploadTask.TaskSnapshot snapshot) {
        ((RingtoneSetting) rules.get(i)).setStatus(0);
        ruleDatabase.updateRule((RingtoneSetting) rules.get(i), ((RingtoneSetting) rules.get(i)).getId());
        FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child(userId).child(((RingtoneSetting) rules.get(i)).getUid()).setValue(rules.get(i));
        if (i == rules.size() - 1) {
            progressDialog.dismiss();
        }
    }

    /**
     * A failed upload leaves the status unchanged; it only logs and, if this was the last rule,
     * closes the dialog.
     */
    private void onStoredRingtoneUploadFailed(int i, Exception exception) {
        Log.d("TAG", "addOnFailureListener: " + exception.getMessage());
        if (i == rules.size() - 1) {
            progressDialog.dismiss();
        }
    }

    // Load rules from local databse
    private void loadRulesFromDatabase() {
        // Each call starts a new RuleLoadTask. AsyncTask.execute runs tasks one after another, so
        // it finishes before any task queued after it.
        new RuleLoadTask().execute("");

    }
    // Check if the Notification Listener Service is running
    private boolean isNotificationListenerEnabled() {
        // The secure setting lists enabled listener components. A substring match on the package
        // name counts any of this app's components.
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String packageName = context.getPackageName();
        return (enabledListeners != null && enabledListeners.contains(packageName));
    }

    // Check if internet is connected
    private boolean isNetworkConnected() {
        // Returns false when there is no ConnectivityManager or no active network.
        NetworkInfo networkInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnected();
    }

    // Synchronize rules between firebase and local database
    private void syncRules(List list) {
        // Used only when no local rules are loaded. Rules with status 4, and rules whose file
        // already exists, are added and saved at once. Others first download their file, and the
        // callback adds them. For example, with remote [a (file missing), b (file present)], b is
        // added at i=1, which triggers the UI update, and a is added later when its download
        // completes.
        rules.clear();
        for (int i = 0; i < list.size(); i++) {
            RingtoneSetting rule = (RingtoneSetting) list.get(i);
            // Status 4 rules are stored without checking for or downloading their ringtone.
            if (rule.getStatus() != 4) {
                if (!new File(ringtoneDir + "/" + rule.getRingtone_path()).exists()) {
                    final String ringtonePathInFirebase = "Ringtones/" + rule.getRingtone_path();
                    StorageReference mediaRef = FirebaseStorage.getInstance().getReference().child(ringtonePathInFirebase);
                    final File folder = new File(ringtoneDir);
                    // Creates the folder first so the download has a place to write.
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    final int index = i;
                    mediaRef.getFile(new File(folder, rule.getRingtone_path()))
                            .addOnSuccessListener(snapshot -> onRingtoneFetchedForSync(rule, index, list, snapshot))
                            .addOnFailureListener(exception -> onRingtoneSyncFailed(index, list, exception));

                } else {

                    rules.add(rule);
                    ruleDatabase.addRule(rule);
                    // The last index is measured against the remote list, not against rules.
                    if (i == list.size() - 1) {
                        progressDialog.dismiss();
                        if (!rules.isEmpty()) {
                            noRulesLayout.setVisibility(View.GONE);
                            rulesList.setVisibility(View.VISIBLE);
                        } else {
                            noRulesLayout.setVisibility(View.VISIBLE);
                            rulesList.setVisibility(View.GONE);
                        }
                        rulesAdapter.notifyDataSetChanged();
                    }
                }
            } else {

                rules.add(list.get(i));
                ruleDatabase.addRule((RingtoneSetting) list.get(i));
                if (i == list.size() - 1) {
                    progressDialog.dismiss();
                    if (!rules.isEmpty()) {
                        noRulesLayout.setVisibility(View.GONE);
                        rulesList.setVisibility(View.VISIBLE);
                    } else {
                        noRulesLayout.setVisibility(View.VISIBLE);
                        rulesList.setVisibility(View.GONE);
                    }
                    rulesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Starts the add rule activity
    private void openAddRule() {
        // Opens the rule editor with an empty id extra.
        Intent intent = new Intent(context, AddRuleActivity.class);
        intent.putExtra("id", "");
        startActivity(intent);
    }

    // Helper methods for permission handling
    private void requestPostNotificationsPermission(View view) {
        ActivityCompat.requestPermissions((Activity) context, new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 222);
    }

    /**
     * Takes the clicked view only to fit the click lambda's shape.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void openNotificationSettings(Dialog dialog, View view) {
        dialog.dismiss();
        // Opens the system screen where the user can enable notification listeners.
        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

    // Starts the Notification Listener Service, or asks the user to enable it
    public void checkNotificationListenerService() {
        Log.d(logTag, "checkService: Checking if Notification Listener Service is running");
        // When this app is not an enabled listener, shows a dialog. Cancel closes it; allow opens
        // the listener settings. Buttons missing from the layout get no handler.
        if (!isNotificationListenerEnabled()) {
            Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_message);
            // A transparent window background lets the layout draw its own shape.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            View cancelButton = dialog.findViewById(R.id.cancel_btn);
            View allowButton = dialog.findViewById(R.id.allow_btn);
            if (cancelButton != null) {
                cancelButton.setOnClickListener(v -> dismissDialog(dialog, v));
            }
            if (allowButton != null) {
                allowButton.setOnClickListener(v -> openNotificationSettings(dialog, v));
            }
            dialog.show();
        } else {
            context.startService(new Intent(context, SmsListener.class));
            Log.d(logTag, "checkService: Notification Listener Service already running");
        }
    }

    /**
     * Called when the ringtone download succeeds. Only then is the rule added to the list and the
     * database.
     */
    private void onRingtoneFetchedForSync(RingtoneSetting rule, int i, List list, FileDownloadTask.TaskSnapshot taskSnapshot) {
        rules.add(rule);
        ruleDatabase.addRule(rule);
        if (i == list.size() - 1) {
            progressDialog.dismiss();
            if (rules.isEmpty()) {
                noRulesLayout.setVisibility(View.VISIBLE);
                rulesList.setVisibility(View.GONE);
            } else {
                noRulesLayout.setVisibility(View.GONE);
                rulesList.setVisibility(View.VISIBLE);
            }
            rulesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A failed download leaves the rule out of both the list and the database. The UI is still
     * finalised if this was the last remote rule.
     */
    private void onRingtoneSyncFailed(int i, List list, Exception exception) {
        if (i == list.size() - 1) {
            progressDialog.dismiss();
            if (rules.isEmpty()) {
                noRulesLayout.setVisibility(View.VISIBLE);
                rulesList.setVisibility(View.GONE);
            } else {
                noRulesLayout.setVisibility(View.GONE);
                rulesList.setVisibility(View.VISIBLE);
            }
            rulesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called after a ringtone upload succeeds; resets the captured rule to 0 in both stores.
     */
    private void onPendingRingtoneUploaded(RingtoneSetting rule, int i, UploadTask.TaskSnapshot snapshot) {
        rule.setStatus(0);
        ruleDatabase.updateRule(rule, rule.getId());
        FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child(userId).child(rule.getUid()).setValue(rule);
        if (i == rules.size() - 1) {
            progressDialog.dismiss();
        }
    }

    /**
     * A failed upload leaves the rule's status as it was.
     */
    private void onPendingRingtoneUploadFailed(int i, Exception exception) {
        Log.d("TAG", "addOnFailureListener: " + exception.getMessage());
        if (i == rules.size() - 1) {
            progressDialog.dismiss();
        }
    }

    // Helper class to load rules from database in background
    private class RuleLoadTask extends AsyncTask<String, String, String> {

        /**
         * Runs off the main thread and replaces the contents of the shared rules list with that
         * user's rules from the database.
         */
        protected String  doInBackground (String...strings){
            rules.clear();
            rules.addAll(ruleDatabase.getRules(userId));
            return null;
        }
        protected void onPreExecute () {
        }
        /**
         * Runs on the main thread after the load.
         */
        protected void onPostExecute (String result){
            if (rules.isEmpty()) {
                noRulesLayout.setVisibility(View.VISIBLE);
                rulesList.setVisibility(View.GONE);
            } else {
                noRulesLayout.setVisibility(View.GONE);
                rulesList.setVisibility(View.VISIBLE);
            }
            // Binds the full list again, replacing any filtered adapter.
            rulesAdapter = new RulesAdapter(context, rules, thisFragment);
            rulesList.setAdapter(rulesAdapter);
            rulesAdapter.notifyDataSetChanged();

            // Any text change here goes through the watcher to filterRules, where an empty query
            // matches every rule.
            searchField.setText("");
            // If all rules are muted, the stored flag becomes "1". If none are muted, it becomes
            // "0". When the rules are mixed, the icon follows the stored flag. For example, with 3
            // rules and 2 muted, mutedCount=2 and unmutedCount=1, so the stored flag decides.
            if (!rules.isEmpty()) {
                int mutedCount = 0;
                int unmutedCount = 0;
                for (int i = 0; i < rules.size(); i++) {
                    if (((RingtoneSetting) rules.get(i)).getIs_mute() == 0) {
                        unmutedCount = unmutedCount+1;
                    } else {

                        mutedCount = mutedCount+1;
                    }
                }
                if (mutedCount == rules.size()) {
                    muteIcon.setVisibility(View.VISIBLE);
                    prefs.edit().putString("mute_all_rules","1").apply();
                } else {
                    if (unmutedCount == rules.size()) {
                        muteIcon.setVisibility(View.GONE);
                        prefs.edit().putString("mute_all_rules","0").apply();
                        return;
                    }
                    // The default here is "0", while onMuteAllClicked defaults to "".
                    String muteAllRule = prefs.getString("mute_all_rules","0");
                    if (muteAllRule.equals("0")) {
                        muteIcon.setVisibility(View.GONE);
                        return;
                    } else
                        muteIcon.setVisibility(View.VISIBLE);

                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity becomes the context for the database, the preferences, dialogs and the
        // Activity casts elsewhere.
        context = getActivity();
        thisFragment = this;
        ruleDatabase = new RuleDatabase(context);
        prefs = context.getSharedPreferences("AMS", Context.MODE_PRIVATE);
        // Read from the same "AMS" preferences that also hold the mute flag and the permission
        // results.
        userId = prefs.getString("user_id","");
        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms_settings, container, false);

        // Initialised here so checkPermissions below can use it before the first onResume.
        PermissionHelper.getInstance().init((Activity) context);

        progressDialog = new Dialog(context);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so only the sync code or onCancelled closes it.
        progressDialog.setCancelable(false);
        smsLayout = view.findViewById(R.id.sms_ll);
        noRulesText = view.findViewById(R.id.no_rules_txt);
        noRulesLayout = view.findViewById(R.id.no_rule_ll);
        addRuleButton = view.findViewById(R.id.add_rule);
        searchField = view.findViewById(R.id.search_edt);
        rulesList = view.findViewById(R.id.rules_rcv);

        muteActionLayout = view.findViewById(R.id.mute_rule_action_rl);
        muteIcon = view.findViewById(R.id.mute_rules);


        rulesList.setHasFixedSize(true);
        rulesList.setLayoutManager(new LinearLayoutManager(context));
        // Bound at first to the shared rules list, which stays empty until a load fills it.
        rulesAdapter = new RulesAdapter(context, rules, thisFragment);
        rulesList.setAdapter(rulesAdapter);

        addRuleButton.setOnClickListener(v -> onAddRuleClicked(v));

        // First permission check. onResume runs it again, so on first show both trigger the flow.
        if (!userId.equals("")){
            checkPermissions();
        }

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed and lowercased so it matches the lowercased fields in filterRules.
                filterRules(s.toString().trim().toLowerCase());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tapping the layout toggles mute for every rule.
        muteActionLayout.setOnClickListener(v -> onMuteAllClicked(v));

        return view;
    }

    }
