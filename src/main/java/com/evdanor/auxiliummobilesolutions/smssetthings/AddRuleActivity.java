/*
 * Lets the user create or edit one SMS rule: a title, an optional phone and phrase, and either a
 * ringtone file with a volume or a text-to-speech option. An empty "id" extra opens a blank form,
 * while any other id prefills the form from the serialized "rule" extra. A picked audio file is
 * uploaded to Firebase Storage under "Ringtones/" as soon as it is chosen, if the device is
 * online. Saving stores the rule in the local RuleDatabase and pushes it to the Firebase realtime
 * database when online. For new rules and new ringtones, saving also copies the audio into the
 * public Music/SMSHandler folder on a background task before the activity closes. A status number
 * records the sync state (0 pushed, 1 file uploaded but rule not pushed, 2 neither, 4
 * text-to-speech), and the static pendingPhone is copied into the phone field on each resume.
 */
package com.evdanor.auxiliummobilesolutions.smssetthings;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.evdanor.auxiliummobilesolutions.R;
import com.evdanor.auxiliummobilesolutions.models.RingtoneSetting;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

import database.RuleDatabase;
import permissions.PermissionHelper;
import app.smssettings.SmsSettingsFragment;
import utils.FileUtils;

public class AddRuleActivity extends AppCompatActivity {
    /**
     * Preview player for the volume bar. A new one is built on every user drag, and it is released
     * and nulled in onPause.
     */
    MediaPlayer mediaPlayer;
    /**
     * Registered in onCreate and launched by pickAudio. Its result is handled by onAudioPicked.
     */
    ActivityResultLauncher<Intent> audioPickerLauncher;

    LinearLayout addRingtoneLayout,textToSpeechLayout,ringtoneLayout;
    TextView addRingtoneText,playRingtoneBtn,textToSpeechBtn;
    Dialog progressDialog;
    private RuleDatabase ruleRepository;
    /**
     * Only set when editing. It supplies the mute flag, uid and previous status that an update
     * keeps or checks.
     */
    RingtoneSetting existingRule;
    EditText titleEdit, phraseEdit, ringtoneEdit, phoneEdit, readTextEdit;
    ImageView backButton;
    /**
     * Comes from the "id" extra. Every branch compares it with "", which means a new rule; any
     * other value is the key passed to updateRule.
     */
    String ruleId;
    TextView saveRuleBtn;
    RadioButton ringtoneRadio, textToSpeechRadio,readSmsRadio,readTextRadio;
    SharedPreferences prefs;
    /**
     * "1" means a ringtone rule and "2" means a text-to-speech rule. It is switched by both the
     * tab buttons and the radio buttons.
     */
    String ruleType = "1";
    /**
     * Used only for text-to-speech rules. "1" reads the SMS itself and is stored as an empty
     * ringtone_path; "2" reads the custom text, which is stored in ringtone_path.
     */
    String readOption = "1";

    ImageView audioIcon;
    AppCompatSeekBar volumeBar;

    String phone = "";
    String phrase = "";

    /**
     * Stays null until a file is picked in this session. When editing, null means the stored
     * ringtone is kept.
     */
    Uri selectedAudioUri = null;
    /**
     * Raw seek bar progress, stored in the rule as it is. The default 8 plays at 0.8 through
     * volumeToFloat.
     */
    int volume = 8;
    /**
     * Set by onUploadSuccess and cleared by each new pick. saveRule uses it to decide whether to
     * start another upload and whether an offline save gets status 1 or 2.
     */
    boolean uploaded = false;

    /**
     * Reset in each onCreate. Its millisecond value prefixes the file name in the upload path, the
     * stored ringtone_path and the local copy, so all three name the same file.
     */
    public static Date startTime;

    /**
     * Copied into the phone field by onResume when non-empty. It is cleared on back and on destroy
     * so a later screen does not start prefilled.
     */
    public static String pendingPhone = "";

    private void onAudioPickerClick(View view) {
        hideKeyboard(view);
        pickAudio();
    }

    private void onSaveClick(View view) {
        // A title is required. Without one the field shows an error and nothing is saved.
        if (titleEdit.getText().toString().isEmpty()) {
            titleEdit.setError("Please enter title!");
        } else {
            saveRule();
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Tab-button path to the ringtone form. It recolors both buttons and unchecks the
     * text-to-speech radio, but does not check the ringtone radio itself.
     */
    private void showRingtoneOptions(View view) {
        playRingtoneBtn.setTextColor(getResources().getColor(R.color.white));
        playRingtoneBtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorAccent));
        textToSpeechBtn.setTextColor(getResources().getColor(R.color.black));
        textToSpeechBtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.white));
        textToSpeechRadio.setChecked(false);
        ruleType = "1";
        ringtoneLayout.setVisibility(View.VISIBLE);
        textToSpeechLayout.setVisibility(View.GONE);
    }

    private void showTextToSpeechOptions(View view) {
        textToSpeechBtn.setTextColor(getResources().getColor(R.color.white));
        textToSpeechBtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorAccent));
        playRingtoneBtn.setTextColor(getResources().getColor(R.color.black));
        playRingtoneBtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.white));
        ringtoneRadio.setChecked(false);
        ruleType = "2";
        ringtoneLayout.setVisibility(View.GONE);
        textToSpeechLayout.setVisibility(View.VISIBLE);

    }

    /**
     * The two type radios are kept exclusive by hand. Unchecking the other radio calls its
     * listener with checked false, which does nothing, so there is no loop.
     */
    private void onRingtoneChecked(CompoundButton buttonView, boolean checked) {
        if (checked) {
            textToSpeechRadio.setChecked(false);
            ruleType = "1";
            ringtoneLayout.setVisibility(View.VISIBLE);
            textToSpeechLayout.setVisibility(View.GONE);
        }
    }

    private void onTextToSpeechChecked(CompoundButton buttonView, boolean checked) {
        if (checked) {
            ringtoneRadio.setChecked(false);
            ruleType = "2";
            ringtoneLayout.setVisibility(View.GONE);
            textToSpeechLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The phone is picked in ContactsActivity rather than typed, so gaining focus opens that
     * screen.
     */
    private void onPhoneFocusChanged(View view, boolean hasFocus) {
        if (hasFocus){
            hideKeyboard(view);
            startActivity(new Intent(AddRuleActivity.this, ContactsActivity.class));
        }
    }

    /**
     * Covers taps on a field that already has focus, because the focus listener only fires when
     * focus changes.
     */
    private void onPhoneClick(View view) {
        hideKeyboard(view);
        startActivity(new Intent(AddRuleActivity.this, ContactsActivity.class));
    }

    /**
     * Marks the picked file as present in remote storage until another file is picked.
     */
    private void onUploadSuccess(UploadTask.TaskSnapshot taskSnapshot) {
        progressDialog.dismiss();
        uploaded = true;
    }

    /**
     * Only closes the dialog. uploaded stays false, so a later online save starts the upload
     * again.
     */
    private void onUploadFailure(@NonNull Exception e) {
        progressDialog.dismiss();
    }

    /**
     * Reads the DISPLAY_NAME column of the first row for the URI. The name becomes the ringtone
     * field text and so part of the stored file name.
     */
    private String getDisplayName(ContentResolver contentResolver, Uri uri) {
        Cursor returnCursor =
                contentResolver.query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String fileName = returnCursor.getString(nameIndex);
        returnCursor.close();
        return fileName;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Cleared first so the next opening of this screen does not reuse the phone picked this
        // time.
        pendingPhone = "";
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_rule);


        // Initialized before any permission request, because pickAudio and
        // onRequestPermissionsResult both go through this singleton.
        PermissionHelper.getInstance().init(this);
        prefs = getSharedPreferences("AMS", MODE_PRIVATE);
        ruleRepository = new RuleDatabase(this);
        // A fresh timestamp per screen, so two rules that pick files with the same name still get
        // different stored names.
        startTime = new Date();
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so it blocks input until an upload callback, the copy task or an update
        // dismisses it.
        progressDialog.setCancelable(false);
        textToSpeechBtn = findViewById(R.id.text_to_speech_btn);
        playRingtoneBtn = findViewById(R.id.play_ringtone_btn);
        textToSpeechLayout = findViewById(R.id.texttospeech_ll);
        backButton = findViewById(R.id.back_add_user);
        phraseEdit = findViewById(R.id.phrase_edt);
        ringtoneEdit = findViewById(R.id.ringtone_edt);
        addRingtoneText = findViewById(R.id.add_ringtone);
        saveRuleBtn = findViewById(R.id.save_rule);
        addRingtoneLayout = findViewById(R.id.add_ringtone_ll);
        audioIcon = findViewById(R.id.audio_icon);
        titleEdit = findViewById(R.id.title_edt);
        volumeBar = findViewById(R.id.volume_bar);
        phoneEdit = findViewById(R.id.phone_edt);
        ringtoneRadio = findViewById(R.id.ringtone_rd);
        textToSpeechRadio = findViewById(R.id.texttospeech_rd);
        ringtoneLayout = findViewById(R.id.ringtone_ll);

        readSmsRadio = findViewById(R.id.read_sms_rd);
        readTextRadio = findViewById(R.id.read_text_rd);
        readTextEdit = findViewById(R.id.read_txt_edt);
        readTextEdit.setTag(readTextEdit.getKeyListener());

        readSmsRadio.setOnCheckedChangeListener(this::onReadSmsChecked);
        readTextRadio.setOnCheckedChangeListener(this::onReadTextChecked);

        playRingtoneBtn.setOnClickListener(this::showRingtoneOptions);

        textToSpeechBtn.setOnClickListener(this::showTextToSpeechOptions);

        ringtoneRadio.setOnCheckedChangeListener(this::onRingtoneChecked);

        textToSpeechRadio.setOnCheckedChangeListener(this::onTextToSpeechChecked);

        // Callers pass "" for a new rule, or the rule id together with a serialized "rule" extra
        // for an edit.
        ruleId = getIntent().getStringExtra("id");

        if (!ruleId.equals("")) {
            existingRule = (RingtoneSetting) getIntent().getSerializableExtra("rule");
            phraseEdit.setText(existingRule.getPhrase());

            if (existingRule.getTitle() != null)
                titleEdit.setText(existingRule.getTitle());

            if (existingRule.getPhone() != null)
                phoneEdit.setText(existingRule.getPhone());

            if (existingRule.getPhrase() != null)
                phraseEdit.setText(existingRule.getPhrase());

            // Both the bar and the field are set, because the bar listener is attached further
            // down and does not see this change.
            volumeBar.setProgress(existingRule.getVolume());
            volume = existingRule.getVolume();
            
            audioIcon.setVisibility(View.VISIBLE);

            // text to speech
            if (existingRule.getStatus() == 4) {
                textToSpeechBtn.setTextColor(getResources().getColor(R.color.white));
                textToSpeechBtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorAccent));
                playRingtoneBtn.setTextColor(getResources().getColor(R.color.black));
                playRingtoneBtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.white));
                textToSpeechLayout.setVisibility(View.VISIBLE);
                ringtoneLayout.setVisibility(View.GONE);

                textToSpeechRadio.setChecked(true);
                ringtoneRadio.setChecked(false);
                ruleType = "2";

                // For text-to-speech rules, ringtone_path holds the custom text. An empty value
                // means the SMS itself is read.
                if (existingRule.getRingtone_path().equals("")){
                    readOption = "1";
                    readSmsRadio.setChecked(true);
                    readTextRadio.setChecked(false);
                    readTextEdit.setText("");
                    readTextEdit.setVisibility(View.GONE);
                }else {
                    readOption = "2";
                    readSmsRadio.setChecked(false);
                    readTextRadio.setChecked(true);
                    readTextEdit.setText(existingRule.getRingtone_path());
                    readTextEdit.setVisibility(View.VISIBLE);
                }

            } else { // ringtone path

                // Shows the stored, time-prefixed file name. selectedAudioUri stays null, so
                // saving keeps this name unless a new file is picked.
                if (existingRule.getRingtone_path() != null && !existingRule.getRingtone_path().equals("")) {
                    ringtoneEdit.setText(existingRule.getRingtone_path());
                    addRingtoneText.setText(existingRule.getRingtone_path());
                }

                playRingtoneBtn.setTextColor(getResources().getColor(R.color.white));
                playRingtoneBtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorAccent));
                textToSpeechBtn.setTextColor(getResources().getColor(R.color.black));
                textToSpeechBtn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.white));
                textToSpeechLayout.setVisibility(View.GONE);
                ringtoneLayout.setVisibility(View.VISIBLE);

                textToSpeechRadio.setChecked(false);
                ringtoneRadio.setChecked(true);
                ruleType = "1";
            }

        }

        phoneEdit.setOnFocusChangeListener(this::onPhoneFocusChanged);

        phoneEdit.setOnClickListener(this::onPhoneClick);

        // Registered during onCreate because activity result launchers must be registered before
        // the activity is started.
        audioPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAudioPicked);

        ringtoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty name shows a toast and clears the bar's activated state. That state
                // only affects how the bar is drawn; it still takes drags.
                if (s.toString().isEmpty()) {
                    Toast.makeText(AddRuleActivity.this, "Please select the ringtone first.", Toast.LENGTH_SHORT).show();
                    volumeBar.setActivated(false);
                } else
                    volumeBar.setActivated(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Recorded for every change, so the saved volume is the last bar position.
                volume = progress;
                // fromUser is true only for user drags. Programmatic progress changes only record
                // the volume.
                if (fromUser) {
                    // The previous player is stopped if it is still playing and released. A new
                    // player is created on every user drag.
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying())
                            mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                    mediaPlayer = new MediaPlayer();

                    try {
                        if (selectedAudioUri != null) {
                            mediaPlayer.setDataSource(AddRuleActivity.this, selectedAudioUri);
                            mediaPlayer.setVolume(volumeToFloat(progress), volumeToFloat(progress));
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } else {
                            // Without a new pick, playback uses the local copy in
                            // Music/SMSHandler, named by the field text, which for an existing
                            // rule is the stored time-prefixed name.
                            String dir = Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                                    + "/SMSHandler/";

                            File file = new File(dir + ringtoneEdit.getText().toString());

                            // A missing local copy shows a toast, and nothing is played for this
                            // drag.
                            if (!file.exists()) {
                                Toast.makeText(AddRuleActivity.this, "This audio file does not exist. Please add new file", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            mediaPlayer.setDataSource(dir + ringtoneEdit.getText().toString());
                            mediaPlayer.setVolume(volumeToFloat(progress), volumeToFloat(progress));
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        addRingtoneLayout.setOnClickListener(this::onAddRingtoneClick);

        addRingtoneText.setOnClickListener(this::onAudioPickerClick);

        saveRuleBtn.setOnClickListener(this::onSaveClick);

        backButton.setOnClickListener(this::onBackClick);


    }

    /**
     * Maps bar progress to the 0.0–1.0 range MediaPlayer.setVolume takes, by dividing by 10. For
     * example 8 gives 0.8 and 10 gives 1.0.
     */
    private float volumeToFloat(int value) {
        return (float) (value / 10.0);

    }

    private void saveRule() {
        // A non-empty userId from SmsSettingsFragment is required, because it is both stored in
        // the rule and used as the remote node.
        if (!SmsSettingsFragment.userId.equals("")) {

            // Reset on each save so that empty fields are stored as "" and not as values from an
            // earlier attempt.
            phone = "";
            phrase = "";

            if (!phoneEdit.getText().toString().isEmpty())
                phone = phoneEdit.getText().toString().trim();

            if (!phraseEdit.getText().toString().isEmpty())
                phrase = phraseEdit.getText().toString().trim();

            // Text-to-speech rules only need text when the custom-text option is chosen. Ringtone
            // rules need a file name.
            if (ruleType.equals("2")){
                if (readOption.equals("2") && readTextEdit.getText().toString().isEmpty()){
                    readTextEdit.setError("Please enter!");
                    return;
                }
            }else {
                if (ringtoneEdit.getText().toString().isEmpty()) {
                    Toast.makeText(AddRuleActivity.this, "PLease select a ringtone.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // For a fresh pick this is the display name; for an unchanged ringtone it is the
            // stored name, which already has its prefix.
            String ringtoneName = ringtoneEdit.getText().toString();

            progressDialog.show();

            // The flag is written on every save that passed validation, before the rule is stored.
            prefs.edit().putString("update_rules", "1").apply();

            if (ruleId.equals("")) { // new entry, add in table and remote database

                RingtoneSetting ringtoneSetting = new RingtoneSetting();
                ringtoneSetting.setTitle(titleEdit.getText().toString());
                ringtoneSetting.setPhrase(phrase);
                ringtoneSetting.setUser_id(SmsSettingsFragment.userId);
                ringtoneSetting.setVolume(volume);
                ringtoneSetting.setPhone(phone);
                ringtoneSetting.setIs_mute(0);
                // A random uid, which also serves as the rule's key under the user's remote node.
                ringtoneSetting.setUid(UUID.randomUUID().toString());

                if (ruleType.equals("1")) {

                    // Same formula as the upload path in onAudioPicked. With a startTime of 1234
                    // ms and "bell.mp3", both give "1234bell.mp3", so the rule points at
                    // Ringtones/1234bell.mp3.
                    String newFileName = startTime.getTime() + ringtoneName;
                    ringtoneSetting.setRingtone_path(newFileName);

                    if (isNetworkAvailable()) {
                        // If the upload started at pick time has not finished yet, another upload
                        // is started here without listeners. Status 0 is set right away and does
                        // not wait for it.
                        if (!uploaded) {
                            String destinationPath = "Ringtones/" + newFileName;

                            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
                            StorageReference ringtoneRef = storageRef.child(destinationPath);

                            ringtoneRef.putFile(selectedAudioUri);
                        }

                        ringtoneSetting.setStatus(0);

                        pushRuleToDatabase(ringtoneSetting);
                    }else {
                        // Offline, nothing is sent and the rule is stored locally only, with its
                        // status showing what is still pending.
                        if (uploaded) // file uploaded, rule not pushed
                            ringtoneSetting.setStatus(1);
                        else // file not uploaded and rule not pushed
                            ringtoneSetting.setStatus(2);
                    }

                } else {
                    if (readOption.equals("1")){
                        ringtoneSetting.setRingtone_path("");
                    }else {
                        ringtoneSetting.setRingtone_path(readTextEdit.getText().toString());
                    }
                    ringtoneSetting.setStatus(4);
                }
                // inserting the settings to app database
                ruleRepository.addRule(ringtoneSetting);

                // For new rules the toast and finish come from the copy task's onPostExecute, so
                // the dialog stays up until the copy has run.
                new CopyAudioTask().execute(ringtoneEdit.getText().toString());
            } else { // update rule id exists
                RingtoneSetting ringtoneSetting = new RingtoneSetting();

                ringtoneSetting.setTitle(titleEdit.getText().toString());
                ringtoneSetting.setPhrase(phrase);
                ringtoneSetting.setUser_id(SmsSettingsFragment.userId);
                ringtoneSetting.setVolume(volume);
                ringtoneSetting.setPhone(phone);
                // Keeping the mute flag and uid means pushRuleToDatabase overwrites the same
                // remote node instead of making a new one.
                ringtoneSetting.setIs_mute(existingRule.getIs_mute());
                ringtoneSetting.setUid(existingRule.getUid());

                if (ruleType.equals("1")) {

                    if (selectedAudioUri != null) { // save new ringtone

                        String newFileName = startTime.getTime() + ringtoneName;
                        ringtoneSetting.setRingtone_path(newFileName);

                        if (isNetworkAvailable()) {
                            if (!uploaded) {
                                String destinationPath = "Ringtones/" + newFileName;

                                StorageReference storageRef = FirebaseStorage.getInstance().getReference();
                                StorageReference ringtoneRef = storageRef.child(destinationPath);

                                ringtoneRef.putFile(selectedAudioUri);
                            }

                            ringtoneSetting.setStatus(0);

                            pushRuleToDatabase(ringtoneSetting);
                        } else {
                            if (uploaded) // file uploaded, rule not pushed
                                ringtoneSetting.setStatus(1);
                            else // file not uploaded and rule not pushed
                                ringtoneSetting.setStatus(2);
                        }

                        // Early return, because the copy task closes the activity itself. The
                        // shared update, toast and finish below are skipped.
                        ruleRepository.updateRule(ringtoneSetting, ruleId);
                        new CopyAudioTask().execute(ringtoneEdit.getText().toString());
                        return;
                    } else { // don't change ringtone
                        // No new file was picked, so the existing stored name is kept unchanged.
                        // A file not uploaded yet (status 2) is uploaded now, or stays pending
                        // offline.
                        ringtoneSetting.setRingtone_path(ringtoneName);
                        if (isNetworkAvailable()) {
                            // Status 2 means the file never reached storage, so it is uploaded now
                            // from the local copy under its stored name.
                            if (existingRule.getStatus() == 2)
                                FirebaseStorage.getInstance().getReference().child("Ringtones/" + ringtoneName).putFile(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/SMSHandler/" + ringtoneName)));
                            ringtoneSetting.setStatus(0);
                            pushRuleToDatabase(ringtoneSetting);
                        } else
                            ringtoneSetting.setStatus(existingRule.getStatus() == 2 ? 2 : 1);
                    }
                } else {
                    if (readOption.equals("1")){
                        ringtoneSetting.setRingtone_path("");
                    }else {
                        ringtoneSetting.setRingtone_path(readTextEdit.getText().toString());
                    }
                    // Text-to-speech rules are never pushed here. They are only written locally
                    // with status 4.
                    ringtoneSetting.setStatus(4);
                }

                // Used for an unchanged ringtone and for text-to-speech. Both close at once,
                // without the copy task.
                ruleRepository.updateRule(ringtoneSetting, ruleId);

                progressDialog.dismiss();

                Toast.makeText(AddRuleActivity.this, "Rule has been updated.", Toast.LENGTH_SHORT).show();
                finish();
            }

        } else {
            Toast.makeText(this, "Something went wrong.", Toast.LENGTH_SHORT).show();
        }
    }

    // writes the rule under the user's node in the remote database
    private void pushRuleToDatabase(RingtoneSetting ringtoneSetting) {
        FirebaseDatabase.getInstance().getReference()
                .child("UserSMSRules")
                .child(SmsSettingsFragment.userId)
                .child(ringtoneSetting.getUid())
                .setValue(ringtoneSetting);

    }

    /**
     * Copies the picked file into Music/SMSHandler under the same time-prefixed name as the stored
     * ringtone_path. The preview and the status-2 re-upload both read from there. params[0] is the
     * display name.
     */
    private class CopyAudioTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            // FileUtils turns the picked URI into a file path. If it returns null, the copy is
            // skipped, but onPostExecute still closes the screen.
            String audioPath = FileUtils.getPath(AddRuleActivity.this, selectedAudioUri);

            if (audioPath != null) {

                String destination = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                        + "/SMSHandler";

                try {

                    File folder = new File(destination);

                    // The SMSHandler folder is created on first use.
                    if (!folder.exists())
                        folder.mkdirs();

                    // Same startTime-plus-name formula as saveRule, so the local file matches the
                    // stored ringtone_path.
                    OutputStream out = new FileOutputStream(destination + "/" + startTime.getTime() + params[0]);

                    InputStream in = new FileInputStream(audioPath);

                    // Plain stream copy in 1024-byte chunks until read returns -1.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.flush();
                    out.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            progressDialog.dismiss();

            String message = "Rule has been added.";

            if (!ruleId.equals("")) { // update data
                message = "Rule has been updated.";
            }

            Toast.makeText(AddRuleActivity.this, message, Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    private void pickAudio() {
        // Above S_V2, on Android 13 and later, audio access needs READ_MEDIA_AUDIO. Older versions
        // ask for read and write external storage instead, and both branches launch the same
        // picker on grant.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {

            PermissionHelper.getInstance().requestPermissions(new PermissionHelper.PermissionListener() {
                @Override
                public void onResult(PermissionHelper.PermissionResult result) {
                    if (result.isGranted()) {//permission is granted
                        Intent intent = new Intent();
                        intent.setType("audio/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        audioPickerLauncher.launch(intent);

                    } else { //permission not granted
                        result.handleDenied(Manifest.permission.READ_MEDIA_AUDIO);
                        Toast.makeText(AddRuleActivity.this, "permission denied.", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onRationale(PermissionHelper.PermissionToken continuation, String... deniedPermissions) {
                    // Shows the explanation dialog. The continuation token lets the helper resume
                    // the request after it.
                    PermissionHelper.getInstance().showRationaleDialog(null, "Please enable permission to get audio from storage.", "Ok", continuation);
                }
            }, Manifest.permission.READ_MEDIA_AUDIO);
        } else {
            PermissionHelper.getInstance().requestPermissions(new PermissionHelper.PermissionListener() {
                @Override
                public void onResult(PermissionHelper.PermissionResult result) {
                    if (result.isGranted()) {//permission is granted
                        Intent intent = new Intent();
                        intent.setType("audio/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        audioPickerLauncher.launch(intent);

                    } else { //permission not granted
                        result.handleDenied(Manifest.permission.READ_EXTERNAL_STORAGE);
                        Toast.makeText(AddRuleActivity.this, "permission denied.", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onRationale(PermissionHelper.PermissionToken continuation, String... deniedPermissions) {
                    PermissionHelper.getInstance().showRationaleDialog(null, "Please enable permission to get audio from storage.", "Ok", continuation);
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

    }

    private boolean isNetworkAvailable() {
        // Only checks that an active network reports it is connected. It does not test whether
        // Firebase can be reached.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void onReadSmsChecked(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            readOption = "1";
            readTextRadio.setChecked(false);
            // Choosing to read the SMS clears any custom text, so saving stores an empty
            // ringtone_path.
            readTextEdit.setText("");
            readTextEdit.setVisibility(View.GONE);
        }
    }

    private void onReadTextChecked(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            readOption = "2";
            readSmsRadio.setChecked(false);
            // The previous text is kept, so switching back and forth does not lose what was typed.
            readTextEdit.setVisibility(View.VISIBLE);
        }
    }

    private void onAudioPicked(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            // The result intent's data holds the picked content URI.
            selectedAudioUri = result.getData().getData();
            // A new file has not been uploaded yet, even if an earlier pick had been.
            uploaded = false;

            // Both fields show the display name. The ringtone field's text also feeds the upload
            // path below and the name built in saveRule.
            ringtoneEdit.setText(getDisplayName(getContentResolver(), selectedAudioUri));

            addRingtoneText.setText(getDisplayName(getContentResolver(), selectedAudioUri));

            audioIcon.setVisibility(View.VISIBLE);

            // Online, the upload starts right away and the dialog stays up until success or
            // failure. Offline, the file is uploaded at save time instead, or left at status 2.
            if (isNetworkAvailable()) {
                progressDialog.show();

                // Same name formula as saveRule, so this upload lands where the saved rule points.
                String destinationPath = "Ringtones/" + startTime.getTime() + ringtoneEdit.getText().toString();

                StorageReference storageRef = FirebaseStorage.getInstance().getReference();
                StorageReference ringtoneRef = storageRef.child(destinationPath);

                UploadTask uploadTask = ringtoneRef.putFile(selectedAudioUri);

                uploadTask.addOnSuccessListener(this::onUploadSuccess)
                        .addOnFailureListener(this::onUploadFailure);
            }
        } else {
            // A cancelled picker also ends up here and shows this toast.
            Toast.makeText(this, "An error occurred", Toast.LENGTH_SHORT).show();
        }
    }

    private void onAddRingtoneClick(View view) {
        hideKeyboard(view);
        pickAudio();
    }

    @Override
    protected void onDestroy() {
        // Cleared so that a phone chosen for this rule does not carry over into the next one.
        pendingPhone = "";
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any preview when the screen leaves the foreground. Nulling the player lets the
        // next drag build a fresh one.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the system result to PermissionHelper, which passes it to the listeners
        // registered in pickAudio.
        PermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A non-empty pendingPhone overwrites the phone field on every resume, including after
        // ContactsActivity closes. An empty one leaves the current text alone.
        if (!pendingPhone.equals("")){
            phoneEdit.setText(pendingPhone);
        }
    }
}
