package com.evdanor.auxiliummobilesolutions.smssetthings;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.evdanor.auxiliummobilesolutions.models.RingtoneSetting;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Test helpers for the SMS rule tests: a picked-file provider, rules, the remote rule store. */
public class RuleTestSupport {

    /** A content provider answering every query with rows, and opening file (a picker's, the contacts one). */
    public static class Provider extends ContentProvider {
        public static File file;
        public static Object[][] rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static File ringtoneDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "SMSHandler");
        dir.mkdirs();
        return dir;
    }

    public static File write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    public static RingtoneSetting rule(String uid, String phone, String phrase, String path, int status, int volume, int mute) {
        RingtoneSetting rule = new RingtoneSetting();
        rule.setUid(uid);
        rule.setUser_id("u1");
        rule.setTitle("title " + uid);
        rule.setPhone(phone);
        rule.setPhrase(phrase);
        rule.setRingtone_path(path);
        rule.setStatus(status);
        rule.setVolume(volume);
        rule.setIs_mute(mute);
        return rule;
    }

    /** The rules stored remotely for user u1, read through the client. */
    public static List<RingtoneSetting> remoteRules() {
        List<RingtoneSetting> rules = new ArrayList<>();
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("UserSMSRules").child("u1");
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) {
                    rules.add(child.getValue(RingtoneSetting.class));
                }
                ref.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return rules;
    }
}
