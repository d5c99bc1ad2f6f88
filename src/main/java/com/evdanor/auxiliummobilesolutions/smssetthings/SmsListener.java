package com.evdanor.auxiliummobilesolutions.smssetthings;

import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.evdanor.auxiliummobilesolutions.models.RingtoneSetting;

import java.util.Locale;

import database.RuleDatabase;

/**
 * Watches the notifications of the default SMS app. When an SMS from a rule's contact holds the
 * rule's key phrase, the first such unmuted rule of the signed-in user ("user_id" in "AMS") plays
 * its ringtone from Music/SMSHandler at its volume, or speaks (status 4: the SMS itself when the
 * path is empty, else the path's text).
 */
public class SmsListener extends NotificationListenerService {

    private static final String TAG = "SmsListener";

    RuleDatabase ruleDatabase;
    TextToSpeech tts;
    MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        ruleDatabase = new RuleDatabase(this);
        tts = new TextToSpeech(this, status -> {
            if (status != TextToSpeech.ERROR) {
                tts.setLanguage(Locale.UK);
            }
        });
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String smsPackage = Telephony.Sms.getDefaultSmsPackage(this);
        if (smsPackage == null || !smsPackage.equals(sbn.getPackageName())) {
            return;
        }
        Bundle extras = sbn.getNotification().extras;
        CharSequence sender = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        if (sender != null && text != null) {
            onSms(sender.toString().trim(), text.toString());
        }
    }

    private void onSms(String sender, String text) {
        String userId = getSharedPreferences("AMS", MODE_PRIVATE).getString("user_id", "");
        if (userId.equals("")) {
            return;
        }
        for (RingtoneSetting rule : ruleDatabase.getRules(userId)) {
            // An empty contact or phrase matches any sender or text.
            boolean fromContact = rule.getPhone() == null || rule.getPhone().equals("")
                    || rule.getPhone().trim().equalsIgnoreCase(sender);
            boolean hasPhrase = rule.getPhrase() == null || rule.getPhrase().equals("")
                    || text.toLowerCase().contains(rule.getPhrase().toLowerCase());
            if (rule.getIs_mute() == 0 && fromContact && hasPhrase) {
                alert(rule, text);
                return;
            }
        }
    }

    private void alert(RingtoneSetting rule, String text) {
        if (rule.getStatus() == 4) {
            String speech = rule.getRingtone_path() == null || rule.getRingtone_path().equals("") ? text : rule.getRingtone_path();
            tts.speak(speech, TextToSpeech.QUEUE_FLUSH, null, rule.getUid());
            return;
        }
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                + "/SMSHandler/" + rule.getRingtone_path();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            // The stored volume 0-10 is the player's gain 0.0-1.0, as in the rule screens.
            mediaPlayer.setVolume(rule.getVolume() / 10f, rule.getVolume() / 10f);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.d(TAG, "alert: cannot play " + path + ": " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        tts.shutdown();
        super.onDestroy();
    }
}
