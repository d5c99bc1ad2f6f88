package app.ui;

/**
 * Two-event callback: onEvent for an occurrence and onReset to restore the start state.
 */
public interface PlaybackCallback {
    void onEvent();

    void onReset();
}
