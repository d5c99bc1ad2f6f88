/*
 * Returns a new AudioFocusRequest builder for the given focus gain type.
 */
package app.ui;

import android.media.AudioFocusRequest;

public abstract class AudioFocusBuilders {
    public static AudioFocusRequest.Builder newFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
