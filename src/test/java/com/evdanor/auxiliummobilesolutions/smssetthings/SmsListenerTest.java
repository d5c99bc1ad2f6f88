package com.evdanor.auxiliummobilesolutions.smssetthings;

import static com.evdanor.auxiliummobilesolutions.smssetthings.RuleTestSupport.ringtoneDir;
import static com.evdanor.auxiliummobilesolutions.smssetthings.RuleTestSupport.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import database.RuleDatabase;

@RunWith(RobolectricTestRunner.class)
public class SmsListenerTest {

    private static final String SMS_APP = "com.example.sms";
    private final Application app = RuntimeEnvironment.getApplication();
    private SmsListener listener;
    private RuleDatabase rules;

    @Before
    public void setUp() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS_APP);
        app.getSharedPreferences("AMS", Context.MODE_PRIVATE).edit().putString("user_id", "u1").commit();
        rules = new RuleDatabase(app);
        listener = Robolectric.buildService(SmsListener.class).create().get();
    }

    private void post(String app, String sender, String text) {
        Notification n = new Notification.Builder(this.app, "sms").setContentTitle(sender).setContentText(text).build();
        listener.onNotificationPosted(new StatusBarNotification(app, app, 1, null, 0, 0, 0, n,
                Process.myUserHandle(), System.currentTimeMillis()));
    }

    private String spoken() {
        return shadowOf(listener.tts).getLastSpokenText();
    }

    @Test
    public void matchingRulePlaysItsRingtoneAtItsVolume() throws Exception {
        File tone = RuleTestSupport.write(new File(ringtoneDir(), "boss.mp3"), "tone");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        rules.addRule(rule("a", "Alice", "urgent", "boss.mp3", 0, 7, 0));

        post(SMS_APP, "Alice", "This is URGENT, call me");

        ShadowMediaPlayer player = shadowOf(listener.mediaPlayer);
        assertEquals(DataSource.toDataSource(tone.getPath()), player.getDataSource());
        assertTrue(listener.mediaPlayer.isPlaying());
        assertEquals(0.7f, player.getLeftVolume(), 0.001f);
        assertEquals(0.7f, player.getRightVolume(), 0.001f);
    }

    @Test
    public void textToSpeechRuleReadsTheSmsOrItsOwnText() {
        rules.addRule(rule("a", "Alice", "meeting", "", 4, 8, 0));
        rules.addRule(rule("b", "Bob", "", "Bob needs you", 4, 8, 0));

        post(SMS_APP, "Alice", "Meeting moved to 3pm");
        assertEquals("Meeting moved to 3pm", spoken());

        post(SMS_APP, "Bob", "anything at all");
        assertEquals("Bob needs you", spoken());
        assertNull(listener.mediaPlayer);
    }

    @Test
    public void mutedRuleOtherSenderOtherPhraseOrOtherAppDoNothing() {
        rules.addRule(rule("a", "Alice", "urgent", "", 4, 8, 1));
        rules.addRule(rule("b", "Bob", "urgent", "", 4, 8, 0));

        post(SMS_APP, "Alice", "urgent");
        post(SMS_APP, "Carol", "urgent");
        post(SMS_APP, "Bob", "nothing special");
        post("com.example.chat", "Bob", "urgent");
        assertNull(spoken());

        app.getSharedPreferences("AMS", Context.MODE_PRIVATE).edit().putString("user_id", "u2").commit();
        post(SMS_APP, "Bob", "urgent");
        assertNull(spoken());
    }
}
