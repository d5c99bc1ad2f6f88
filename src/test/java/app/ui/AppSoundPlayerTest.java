package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppSoundPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        AppSoundPlayer.stop(context);
    }

    private Uri sound(String name) {
        Uri uri = Uri.parse("file:///sdcard/" + name + ".ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        return uri;
    }

    @Test
    public void playUriStopsThePreviousSoundAndGivesFocusBackWhenDone() {
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        AppSoundPlayer.playUri(context, sound("first"));
        AudioFocusRequest firstFocus = shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest;
        Uri second = sound("second");
        AppSoundPlayer.playUri(context, second);

        assertEquals(2, players.size());
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertSame(firstFocus, shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        ShadowMediaPlayer playing = shadowOf(players.get(1));
        assertTrue(playing.isReallyPlaying());
        assertEquals(DataSource.toDataSource(context, second), playing.getDataSource());
        assertEquals(AudioAttributes.USAGE_MEDIA, playing.getAudioAttributes().getUsage());
        AudioFocusRequest focus = shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.getFocusGain());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(State.END, playing.getState());
        assertSame(focus, shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void unplayableUriReleasesItsPlayer() {
        Uri uri = Uri.parse("file:///sdcard/broken.ogg");
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, uri), new IOException("bad"));

        AppSoundPlayer.playUri(context, uri);

        assertEquals(1, players.size());
        assertEquals(State.END, shadowOf(players.get(0)).getState());
    }
}
