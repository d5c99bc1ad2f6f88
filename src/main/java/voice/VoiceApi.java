package voice;

import android.content.Context;

/**
 * Voice chat API handle the voice chat screen creates with its context.
 */
public class VoiceApi {
    public VoiceApi(Context context) {
    }
}
