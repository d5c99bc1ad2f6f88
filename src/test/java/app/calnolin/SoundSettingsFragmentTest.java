package app.calnolin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evdanor.auxiliummobilesolutions.R;
import com.evdanor.auxiliummobilesolutions.flichub.FlicSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import app.selrera.FlicPrefs;
import app.selrera.FlicSetup;

@RunWith(RobolectricTestRunner.class)
public class SoundSettingsFragmentTest {
    private static final String MEDIA = "content://media/internal/audio/media/";

    /** The phone's notification sounds: ids 11 and 12 ("Chime 1", "Chime 2"). */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            if (!uri.toString().contains("internal")) return c;
            for (int i = 1; i <= 2; i++) {
                Object[] row = new Object[cols.length];
                for (int k = 0; k < cols.length; k++) row[k] = cols[k].equals("_id") ? (Object) (10L + i) : "Chime " + i;
                c.addRow(row);
            }
            return c;
        }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private View view;

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[]{app.selrera.FlicManager.class, flicsdk.FlicManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Media.class, "media");
        FlicSetup.init(app);
        FlicSettingsActivity activity = Robolectric.buildActivity(FlicSettingsActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_sound_settings);
        idle();
        view = activity.getSupportFragmentManager().findFragmentById(R.id.container).requireView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Pick button, "Notification" type, an optional search, a tap on a row (or none), OK. */
    private void pick(int pickButton, String search, int row) {
        view.findViewById(pickButton).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView typeList = types.getListView();
        typeList.performItemClick(typeList.getAdapter().getView(1, null, typeList), 1, 1);
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View content = picker.getWindow().getDecorView();
        if (search != null) find(content, EditText.class).setText(search);
        ListView sounds = find(content, ListView.class);
        if (row >= 0) sounds.getAdapter().getView(row, null, sounds).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<NotificationChannel> channels(Context ctx, String prefix) {
        List<NotificationChannel> out = new ArrayList<>();
        for (NotificationChannel c : ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels()) {
            if (c.getId().startsWith(prefix)) out.add(c);
        }
        return out;
    }

    @Test
    public void choosingASoundStoresItAndRebuildsItsChannel() {
        assertEquals("Default", ((TextView) view.findViewById(R.id.txtSoundSingle)).getText().toString());
        assertEquals(1, channels(app, "flic_single_").size());

        pick(R.id.btnPickSingle, null, 1);
        assertEquals(Uri.parse(MEDIA + "12"), FlicPrefs.getSingleSoundUri(app));
        assertEquals(MEDIA + "12", ((TextView) view.findViewById(R.id.txtSoundSingle)).getText().toString());
        List<NotificationChannel> single = channels(app, "flic_single_");
        assertEquals(1, single.size());
        assertEquals(Uri.parse(MEDIA + "12"), single.get(0).getSound());

        // OK with no row tapped takes the first sound
        pick(R.id.btnPickDouble, null, -1);
        assertEquals(Uri.parse(MEDIA + "11"), FlicPrefs.getDoubleSoundUri(app));
        assertEquals(Uri.parse(MEDIA + "11"), channels(app, "flic_double_").get(0).getSound());

        // after a search the tapped row is saved, not the row at that position in the full list
        pick(R.id.btnPickHold, "2", 0);
        assertEquals(Uri.parse(MEDIA + "12"), FlicPrefs.getHoldSoundUri(app));
        assertEquals(Uri.parse(MEDIA + "12"), channels(app, "flic_hold_").get(0).getSound());
        assertEquals(Uri.parse(MEDIA + "12"), FlicPrefs.getSingleSoundUri(app));
    }

    @Test
    public void previewPlaysThePressSoundAndPausesOnSecondTap() {
        Uri sound = Uri.parse(MEDIA + "11");
        FlicPrefs.setSingleSoundUri(app, sound);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ImageButton play = view.findViewById(R.id.btnPlaySingle);

        // without READ_MEDIA_AUDIO the tap only asks for it
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        play.performClick();
        assertEquals(0, players.size());

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        play.performClick();
        assertEquals(1, players.size());
        assertEquals(sound, players.get(0).getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }
}
