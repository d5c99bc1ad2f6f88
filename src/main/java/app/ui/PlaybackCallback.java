package app.ui;

/**
 * Two-event callback: onDisconnect to leave the voice chat and onReset to restore the start state.
 */
public interface PlaybackCallback {
    void onDisconnect();

    void onReset();
}
