package app.smssettings;

import static com.evdanor.auxiliummobilesolutions.smssetthings.RuleTestSupport.idle;
import static com.evdanor.auxiliummobilesolutions.smssetthings.RuleTestSupport.read;
import static com.evdanor.auxiliummobilesolutions.smssetthings.RuleTestSupport.remoteRules;
import static com.evdanor.auxiliummobilesolutions.smssetthings.RuleTestSupport.ringtoneDir;
import static com.evdanor.auxiliummobilesolutions.smssetthings.RuleTestSupport.rule;
import static com.evdanor.auxiliummobilesolutions.smssetthings.RuleTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.auxiliummobilesolutions.R;
import com.evdanor.auxiliummobilesolutions.models.RingtoneSetting;
import com.evdanor.auxiliummobilesolutions.smssetthings.AddRuleActivity;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import database.RuleDatabase;

@RunWith(RobolectricTestRunner.class)
public class SmsSettingsFragmentTest {

    /** A plain activity that hosts the fragment, as MainActivity's content frame does. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.LightTheme);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(View.generateViewId());
            setContentView(frame);
            getSupportFragmentManager().beginTransaction().add(frame.getId(), new SmsSettingsFragment()).commitNow();
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File firebase;
    private RuleDatabase local;

    @Before
    public void setUp() throws Exception {
        firebase = tmp.newFolder("firebase");
        System.setProperty("firebase.local.dir", firebase.getPath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.evdanor.auxiliummobilesolutions.smssetthings.SmsListener");
        app.getSharedPreferences("AMS", Context.MODE_PRIVATE).edit().putString("user_id", "u1").commit();
        local = new RuleDatabase(app);
    }

    private RecyclerView open() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        idle();
        return host.findViewById(R.id.rules_rcv);
    }

    private View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Map<String, RingtoneSetting> byUid(List<RingtoneSetting> rules) {
        Map<String, RingtoneSetting> map = new HashMap<>();
        for (RingtoneSetting rule : rules) {
            map.put(rule.getUid(), rule);
        }
        return map;
    }

    private void putRemote(RingtoneSetting rule) {
        FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child("u1").child(rule.getUid()).setValue(rule);
    }

    @Test
    public void rulesAreListedSearchedMutedPreviewedAndDeleted() throws Exception {
        File tone = write(new File(ringtoneDir(), "a.mp3"), "tone");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        local.addRule(rule("a", "Alice", "urgent", "a.mp3", 0, 5, 0));
        local.addRule(rule("b", "Bob", "meeting", "", 4, 8, 0));
        RecyclerView list = open();
        View root = (View) list.getParent();
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) root.findViewById(R.id.search_edt)).setText("meet");
        assertEquals(1, list.getAdapter().getItemCount());
        ((EditText) root.findViewById(R.id.search_edt)).setText("");

        root.findViewById(R.id.mute_rule_action_rl).performClick();
        idle();
        for (RingtoneSetting rule : local.getRules("u1")) {
            assertEquals(1, rule.getIs_mute());
        }
        row(list, 1).findViewById(R.id.mute_rule_action_rl).performClick();
        assertEquals(0, byUid(local.getRules("u1")).get("b").getIs_mute());

        row(list, 1).findViewById(R.id.btn_edit).performClick();
        Intent edit = shadowOf((Host) list.getContext()).getNextStartedActivity();
        assertEquals(AddRuleActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("b", ((RingtoneSetting) edit.getSerializableExtra("rule")).getUid());

        row(list, 0).findViewById(R.id.play_ringtone).performClick();
        assertTrue(players.get(0).isPlaying());
        assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0.001f);
        row(list, 0).findViewById(R.id.play_ringtone).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());

        row(list, 0).findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, local.getRules("u1").size());
        assertEquals("b", local.getRules("u1").get(0).getUid());
        assertFalse(new File(ringtoneDir(), "a.mp3").exists());
        assertFalse(byUid(remoteRules()).containsKey("a"));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void remoteRulesAreCopiedDownWithTheirRingtones() throws Exception {
        FirebaseStorage.getInstance().getReference().child("Ringtones/a.mp3")
                .putFile(Uri.fromFile(write(tmp.newFile("a.mp3"), "tone a")));
        putRemote(rule("a", "Alice", "urgent", "a.mp3", 0, 5, 0));
        putRemote(rule("b", "Bob", "meeting", "", 4, 8, 0));
        putRemote(rule("c", "Carol", "lost", "missing.mp3", 0, 5, 0));
        idle();

        RecyclerView list = open();

        Map<String, RingtoneSetting> rules = byUid(local.getRules("u1"));
        assertEquals(2, rules.size());
        assertEquals("Alice", rules.get("a").getPhone());
        assertEquals(4, rules.get("b").getStatus());
        assertEquals("tone a", read(new File(ringtoneDir(), "a.mp3")));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void pendingLocalRulesArePushedWhenTheRemoteStoreIsEmpty() throws Exception {
        write(new File(ringtoneDir(), "a.mp3"), "tone a");
        local.addRule(rule("a", "Alice", "urgent", "a.mp3", 2, 5, 0));
        local.addRule(rule("b", "Bob", "meeting", "", 4, 8, 0));
        local.addRule(rule("c", "Carol", "late", "gone.mp3", 2, 5, 0));

        open();

        Map<String, RingtoneSetting> remote = byUid(remoteRules());
        assertEquals(3, remote.size());
        assertEquals(0, remote.get("a").getStatus());
        assertEquals(4, remote.get("b").getStatus());
        assertEquals(0, remote.get("c").getStatus());
        assertEquals("tone a", read(new File(firebase, "storage/Ringtones/a.mp3")));
        for (RingtoneSetting rule : local.getRules("u1")) {
            assertTrue(rule.getStatus() == 0 || rule.getStatus() == 4);
        }
    }

    @Test
    public void mergePushesPendingRulesAndDropsRemoteOnlyOnes() throws Exception {
        putRemote(rule("a", "Alice", "old phrase", "a.mp3", 0, 5, 0));
        putRemote(rule("z", "Zed", "gone", "", 4, 5, 0));
        idle();
        local.addRule(rule("a", "Alice", "new phrase", "a.mp3", 1, 5, 0));
        local.addRule(rule("b", "Bob", "meeting", "", 4, 8, 0));

        open();

        Map<String, RingtoneSetting> remote = byUid(remoteRules());
        assertEquals(2, remote.size());
        assertEquals("new phrase", remote.get("a").getPhrase());
        assertEquals(0, remote.get("a").getStatus());
        assertEquals(4, remote.get("b").getStatus());
        assertEquals(0, byUid(local.getRules("u1")).get("a").getStatus());
    }

    @Test
    public void mergeWaitsForTheLocalLoadAndResetsTheUploadedRule() throws Exception {
        write(new File(ringtoneDir(), "a.mp3"), "tone a");
        putRemote(rule("a", "Alice", "urgent", "a.mp3", 0, 5, 0));
        putRemote(rule("b", "Bob", "meeting", "", 4, 8, 0));
        idle();
        local.addRule(rule("a", "Alice", "urgent", "a.mp3", 2, 5, 0));
        local.addRule(rule("b", "Bob", "meeting", "", 4, 8, 0));
        // the local load runs late, as behind other work on AsyncTask's thread
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        open();
        for (int i = 0; i < background.size(); i++) {
            background.get(i).run();
            idle();
        }

        Map<String, RingtoneSetting> rules = byUid(local.getRules("u1"));
        assertEquals(2, local.getRules("u1").size());
        assertEquals(0, rules.get("a").getStatus());
        assertEquals(4, rules.get("b").getStatus());
        assertEquals(4, byUid(remoteRules()).get("b").getStatus());
    }

    @Test
    public void noStoredUserReadsNoRemoteRules() {
        putRemote(rule("a", "Alice", "urgent", "a.mp3", 0, 5, 0));
        idle();
        app.getSharedPreferences("AMS", Context.MODE_PRIVATE).edit().putString("user_id", "").commit();

        open();

        assertEquals(1, remoteRules().size());
    }
}
