package com.evdanor.auxiliummobilesolutions.smssetthings;

import static com.evdanor.auxiliummobilesolutions.smssetthings.RuleTestSupport.idle;
import static com.evdanor.auxiliummobilesolutions.smssetthings.RuleTestSupport.read;
import static com.evdanor.auxiliummobilesolutions.smssetthings.RuleTestSupport.remoteRules;
import static com.evdanor.auxiliummobilesolutions.smssetthings.RuleTestSupport.ringtoneDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.evdanor.auxiliummobilesolutions.R;
import com.evdanor.auxiliummobilesolutions.models.RingtoneSetting;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import app.smssettings.SmsSettingsFragment;
import database.RuleDatabase;

@RunWith(RobolectricTestRunner.class)
public class AddRuleActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File firebase;

    @Before
    public void setUp() throws Exception {
        firebase = tmp.newFolder("firebase");
        System.setProperty("firebase.local.dir", firebase.getPath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        SmsSettingsFragment.userId = "u1";
        AddRuleActivity.pendingPhone = "";
    }

    private AddRuleActivity open() {
        Intent intent = new Intent(app, AddRuleActivity.class).putExtra("id", "");
        return Robolectric.buildActivity(AddRuleActivity.class, intent).setup().get();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // Picks content://test.audio/song.mp3 through the activity's audio picker
    private void pickSong(AddRuleActivity activity) throws Exception {
        RuleTestSupport.Provider.file = RuleTestSupport.write(tmp.newFile("song.mp3"), "song bytes");
        RuleTestSupport.Provider.rows = new Object[][]{{"song.mp3"}};
        Robolectric.setupContentProvider(RuleTestSupport.Provider.class, "test.audio");
        activity.findViewById(R.id.add_ringtone).performClick();
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.audio/song.mp3")));
        idle();
    }

    @Test
    public void ringtoneRuleIsStoredCopiedAndPushed() throws Exception {
        AddRuleActivity activity = open();
        type(activity, R.id.title_edt, "Boss");
        type(activity, R.id.phone_edt, "Alice");
        type(activity, R.id.phrase_edt, "urgent");
        pickSong(activity);
        activity.findViewById(R.id.save_rule).performClick();
        idle();

        List<RingtoneSetting> rules = new RuleDatabase(app).getRules("u1");
        assertEquals(1, rules.size());
        RingtoneSetting rule = rules.get(0);
        String name = AddRuleActivity.startTime.getTime() + "song.mp3";
        assertEquals(name, rule.getRingtone_path());
        assertEquals("Alice", rule.getPhone());
        assertEquals(8, rule.getVolume());
        assertEquals(0, rule.getStatus());
        assertEquals("song bytes", read(new File(ringtoneDir(), name)));
        assertEquals("song bytes", read(new File(firebase, "storage/Ringtones/" + name)));
        List<RingtoneSetting> remote = remoteRules();
        assertEquals(1, remote.size());
        assertEquals(rule.getUid(), remote.get(0).getUid());
        assertEquals("urgent", remote.get(0).getPhrase());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textToSpeechRuleKeepsItsTextWithStatus4() {
        AddRuleActivity activity = open();
        type(activity, R.id.title_edt, "Read");
        activity.findViewById(R.id.text_to_speech_btn).performClick();
        activity.findViewById(R.id.read_text_rd).performClick();
        type(activity, R.id.read_txt_edt, "Your boss wrote");
        activity.findViewById(R.id.save_rule).performClick();
        idle();

        List<RingtoneSetting> rules = new RuleDatabase(app).getRules("u1");
        assertEquals(1, rules.size());
        assertEquals(4, rules.get(0).getStatus());
        assertEquals("Your boss wrote", rules.get(0).getRingtone_path());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineRingtoneRuleStaysLocalWithStatus2() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AddRuleActivity activity = open();
        type(activity, R.id.title_edt, "Boss");
        pickSong(activity);
        activity.findViewById(R.id.save_rule).performClick();
        idle();

        List<RingtoneSetting> rules = new RuleDatabase(app).getRules("u1");
        assertEquals(2, rules.get(0).getStatus());
        assertTrue(new File(ringtoneDir(), rules.get(0).getRingtone_path()).exists());
        assertEquals(0, remoteRules().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editedRuleIsUpdatedInPlaceAndPushed() {
        RuleDatabase store = new RuleDatabase(app);
        RingtoneSetting existing = RuleTestSupport.rule("a", "Alice", "urgent", "123song.mp3", 2, 5, 1);
        store.addRule(existing);
        Intent intent = new Intent(app, AddRuleActivity.class).putExtra("id", existing.getId()).putExtra("rule", existing);
        AddRuleActivity activity = Robolectric.buildActivity(AddRuleActivity.class, intent).setup().get();
        assertEquals("123song.mp3", ((EditText) activity.findViewById(R.id.ringtone_edt)).getText().toString());
        type(activity, R.id.phrase_edt, "call me");
        activity.findViewById(R.id.save_rule).performClick();
        idle();

        List<RingtoneSetting> rules = store.getRules("u1");
        assertEquals(1, rules.size());
        assertEquals(existing.getId(), rules.get(0).getId());
        assertEquals("call me", rules.get(0).getPhrase());
        assertEquals(1, rules.get(0).getIs_mute());
        assertEquals(0, rules.get(0).getStatus());
        assertEquals("call me", remoteRules().get(0).getPhrase());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedAudioPermissionAsksAgainAfterTheRationaleAndOpensNoPicker() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_AUDIO, true);
        AddRuleActivity activity = open();
        activity.findViewById(R.id.add_ringtone).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("permission denied.", ShadowToast.getTextOfLatestToast());
        // the system's permission screen was the one thing started: no audio picker
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
