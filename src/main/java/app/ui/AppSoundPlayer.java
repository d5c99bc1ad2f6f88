/*
 * Plays one short sound at a time, from a raw resource or a URI, through a single static
 * MediaPlayer while holding transient, duckable audio focus. Each play call first stops and
 * releases the previous player and drops its focus. It then builds a new player, requests focus,
 * prepares synchronously, starts playback and only then records the player as current. The public
 * methods lock on the class, and the completion callback takes the same lock, so the shared player
 * and focus request are changed only under that lock.
 */
package app.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

public abstract class AppSoundPlayer {
    /**
     * Holds the API 26+ focus request so the same object can be abandoned later. It is set in
     * requestFocus, cleared in abandonFocus, and null while no focus is held.
     */
    private static AudioFocusRequest focusRequest;
    /**
     * The started player that has not yet been stopped. It is null after stop, and it stays null
     * when prepare or start fails, because it is assigned last.
     */
    private static MediaPlayer currentPlayer;

    /**
     * A null context skips focus handling entirely, so stop(null) still releases the player but
     * keeps any focus. Before API 26 focus is abandoned with the same null listener it was
     * requested with.
     */
    private static void abandonFocus(Context context) {
        if (context == null) {
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }

        // Failures are only logged, so stop and the error paths in the play methods always run to
        // the end.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                    focusRequest = null;
                }
            } else {
                audioManager.abandonAudioFocus(null);
            }
        } catch (Throwable t) {
            Log.w("AppSoundPlayer", "Unable to abandon audio focus", t);
        }
    }

    /**
     * Runs from the completion listener. If the finished player is still current, a full stop also
     * drops focus. If another player has replaced it, only the finished one is reset and released,
     * and the newer sound keeps playing with its focus.
     */
    private static void onPlaybackComplete(Context context, MediaPlayer mediaPlayer) {
        Context appContext = context.getApplicationContext();
        synchronized (AppSoundPlayer.class) {
            if (currentPlayer == mediaPlayer) {
                stop(appContext);
            } else {
                try {
                    mediaPlayer.reset();
                } catch (Throwable ignored) {
                }
                try {
                    mediaPlayer.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Used as the focus listener in requestFocus, so a loss of focus or a duck request never
     * pauses, lowers or stops the sound.
     */
    private static void onFocusChange(int focusChange) {
        // Focus changes are intentionally ignored.
    }

    /**
     * Returns without stopping anything on a null context. Otherwise any running sound is cut off
     * before the resource is opened.
     */
    public static synchronized void playRawResource(Context context, int rawResId) {
        if (context == null) {
            return;
        }

        stop(context);

        MediaPlayer mp = null;
        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(rawResId);
            if (afd == null) {
                // Nothing plays here, and focus was already abandoned by the stop call above.
                return;
            }

            mp = new MediaPlayer();
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Safe to close once the data source is set, because the player was given the offset
                // and length; closed as well when setting it fails.
                afd.close();
            }

            // Plays at full volume (1.0 on both channels).
            startPlayer(context, mp, 1.0f);
        } catch (Throwable t) {
            // The player was never stored as current when startPlayer threw, so it is released
            // here and the focus that startPlayer may already hold is dropped.
            if (mp != null) {
                mp.release();
            }
            abandonFocus(context);
            Log.e("AppSoundPlayer", "Unable to play raw resource sound", t);
        }
    }

    /**
     * Same flow as playRawResource, but a null URI also returns before the previous sound is
     * stopped.
     */
    public static synchronized void playUri(Context context, Uri uri) {
        if (context == null) {
            return;
        }
        if (uri == null) {
            return;
        }

        stop(context);

        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            // The URI is resolved through the application context rather than the caller's
            // context.
            mp.setDataSource(context.getApplicationContext(), uri);
            startPlayer(context, mp, 1.0f);
        } catch (Throwable t) {
            if (mp != null) {
                // Reset and release each sit in their own try, so a player left in an error state
                // by a failed data source is still released.
                try {
                    mp.reset();
                } catch (Throwable ignored) {
                }
                try {
                    mp.release();
                } catch (Throwable ignored) {
                }
            }
            abandonFocus(context);
            Log.e("AppSoundPlayer", "Unable to play uri sound: " + uri, t);
        }
    }

    /**
     * Throws IOException from prepare, which leaves cleanup to the calling play method. The
     * attributes are set before prepare, as MediaPlayer requires.
     */
    private static void startPlayer(Context context, MediaPlayer mediaPlayer, float volume) throws IOException {
        // The same attributes describe both the focus request and the player, so the two match.
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // Focus is requested before preparing; the callers abandon it when prepare later throws.
        requestFocus(context, attrs);

        mediaPlayer.setAudioAttributes(attrs);
        mediaPlayer.setVolume(volume, volume);

        // The listener is attached before start, so even a very short clip reports its completion.
        mediaPlayer.setOnCompletionListener(mp -> onPlaybackComplete(context, mp));
        mediaPlayer.prepare();
        mediaPlayer.start();

        // Stored only after start succeeds, so a failed start never leaves a half-built player as
        // current.
        currentPlayer = mediaPlayer;
    }

    /**
     * The result of requestAudioFocus is ignored, so playback goes ahead even when focus is
     * denied. The play methods call stop first, so the old request is abandoned before this one
     * replaces it.
     */
    private static void requestFocus(Context context, AudioAttributes attrs) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                FocusRequestSupport.prepare();
                focusRequest = AudioFocusBuilders.newFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(attrs)
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(AppSoundPlayer::onFocusChange)
                        .build();
                audioManager.requestAudioFocus(focusRequest);
            } else {
                // Before API 26 focus is requested on the music stream with no listener.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
        } catch (Throwable t) {
            Log.w("AppSoundPlayer", "Unable to request audio focus", t);
        }
    }

    /**
     * Each teardown step has its own try, so a failing isPlaying or stop still leads to reset,
     * release and clearing the field. Focus is abandoned even when no player exists.
     */
    public static synchronized void stop(Context context) {
        if (currentPlayer != null) {
            try {
                // The stop call runs only while the player is playing, so a finished or idle
                // player skips straight to reset.
                if (currentPlayer.isPlaying()) {
                    currentPlayer.stop();
                }
            } catch (Throwable ignored) {
            }
            try {
                currentPlayer.reset();
            } catch (Throwable ignored) {
            }
            try {
                currentPlayer.release();
            } catch (Throwable ignored) {
            }
            currentPlayer = null;
        }

        abandonFocus(context);
    }
}
