package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdanor.auxiliummobilesolutions.models.RingtoneSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of the SMS alert rules (one row per RingtoneSetting). The row id is the rule's
 * local id; uid is its key in the remote rule store.
 */
public class RuleDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sms_rules.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_RULES = "rules";

    public RuleDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_RULES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, uid TEXT, "
                + "title TEXT, phone TEXT, phrase TEXT, ringtone_path TEXT, audio_path TEXT, status INTEGER, "
                + "volume INTEGER, is_mute INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RULES);
        onCreate(db);
    }

    private ContentValues toValues(RingtoneSetting rule) {
        ContentValues values = new ContentValues();
        values.put("user_id", rule.getUser_id());
        values.put("uid", rule.getUid());
        values.put("title", rule.getTitle());
        values.put("phone", rule.getPhone());
        values.put("phrase", rule.getPhrase());
        values.put("ringtone_path", rule.getRingtone_path());
        values.put("audio_path", rule.getAudio_path());
        values.put("status", rule.getStatus());
        values.put("volume", rule.getVolume());
        values.put("is_mute", rule.getIs_mute());
        return values;
    }

    // Stores a new row; the rule takes the new row's id.
    public void addRule(RingtoneSetting rule) {
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert(TABLE_RULES, null, toValues(rule));
        rule.setId(String.valueOf(id));
    }

    public void updateRule(RingtoneSetting rule, String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_RULES, toValues(rule), "id = ?", new String[]{id});
    }

    public List<RingtoneSetting> getRules(String userId) {
        List<RingtoneSetting> rules = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_RULES, null, "user_id = ?", new String[]{userId}, null, null, "id");
        while (cursor.moveToNext()) {
            RingtoneSetting rule = new RingtoneSetting();
            rule.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
            rule.setUser_id(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
            rule.setUid(cursor.getString(cursor.getColumnIndexOrThrow("uid")));
            rule.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            rule.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
            rule.setPhrase(cursor.getString(cursor.getColumnIndexOrThrow("phrase")));
            rule.setRingtone_path(cursor.getString(cursor.getColumnIndexOrThrow("ringtone_path")));
            rule.setAudio_path(cursor.getString(cursor.getColumnIndexOrThrow("audio_path")));
            rule.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
            rule.setVolume(cursor.getInt(cursor.getColumnIndexOrThrow("volume")));
            rule.setIs_mute(cursor.getInt(cursor.getColumnIndexOrThrow("is_mute")));
            rules.add(rule);
        }
        cursor.close();
        return rules;
    }

    public void delete(String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_RULES, "id = ?", new String[]{id});
    }
}
