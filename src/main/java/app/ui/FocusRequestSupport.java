package app.ui;

/**
 * Called by AppSoundPlayer just before it builds an API 26 focus request; the caller shows no work
 * for it to do, so it does none.
 */
public abstract class FocusRequestSupport {
    public static void prepare() {
    }
}
