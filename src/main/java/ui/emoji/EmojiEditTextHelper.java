package ui.emoji;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.core.util.Preconditions;
import androidx.emoji2.text.EmojiCompat;

/**
 * Helper class for {@link android.widget.EditText} to integrate with EmojiCompat.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class EmojiEditTextHelper {

    private final EditTextHelperBase impl;
    private int maxEmojiCount = Integer.MAX_VALUE;
    private int emojiReplaceStrategy = EmojiCompat.REPLACE_STRATEGY_DEFAULT;

    /**
     * @param editText TextView instance, cannot be {@code null}.
     * @param expectInitializedEmojiCompat {@code true} if EmojiCompat should be initialized, false for
     *                      disabled state.
     */
    public EmojiEditTextHelper(final EditText editText, boolean expectInitializedEmojiCompat) {
        Preconditions.checkNotNull(editText, "editText cannot be null");
        // Construction registers a text watcher and an editable factory on editText, so each new
        // helper adds another watcher.
        impl = new EnabledEditTextHelper(editText, expectInitializedEmojiCompat);
    }

    /**
     * Wraps the given {@code keyListener} so that emojis are handled on key events.
     * Returns {@code null} if {@code null} is passed.
     */
    public KeyListener wrapKeyListener(final KeyListener keyListener) {
        return impl.wrapKeyListener(keyListener);
    }

    /**
     * Wraps the given {@code inputConnection} to delete emojis.
     *
     * <p>
     * If the {@code inputConnection} to be wrapped is already an {@link EmojiInputConnection}, the
     * same {@code inputConnection} will be returned.
     * If {@code null} is provided for inputConnection parameter, null is returned.
     *
     * @param inputConnection InputConnection instance to be wrapped, can be {@code null}.
     * @param outAttrs EditorInfo instance represents the type of the TextView.
     *
     * @return InputConnection instance wrapping the original one to delete emojis. Returns {@code null}
     * if {@code null} is provided for the inputConnection.
     */
    public InputConnection wrapInputConnection(final InputConnection inputConnection,
            final EditorInfo outAttrs) {
        // The null case is handled here, so impl never receives null.
        if (inputConnection == null) {
            return null;
        }
        return impl.wrapInputConnection(inputConnection, outAttrs);
    }

    /**
     * Whether EmojiCompat should process this EditText instance.
     *
     * @param enabled {@code true} if EmojiCompat is enabled for this instance, {@code false}
     *                            otherwise.
     */
    public void setEnabled(boolean enabled) {
        impl.setEnabled(enabled);
    }

    abstract static class EditTextHelperBase {
        abstract KeyListener wrapKeyListener(final KeyListener keyListener);

        abstract InputConnection wrapInputConnection(final InputConnection inputConnection,
                final EditorInfo outAttrs);

        abstract void setEnabled(boolean enabled);
    }

    /**
     * Used when EmojiCompat is already initialized and is in supported state for the EditText.
     *
     */
    private static class EnabledEditTextHelper extends EditTextHelperBase {
        private final EmojiTextWatcher textWatcher;
        private final EditText editText;

        /**
         * @param editText TextView instance, cannot be {@code null}.
         * @param expectInitializedEmojiCompat
         */
        EnabledEditTextHelper(final EditText editText, boolean expectInitializedEmojiCompat) {
            this.editText = editText;
            this.textWatcher = new EmojiTextWatcher(editText, expectInitializedEmojiCompat);
            editText.addTextChangedListener(textWatcher);
            // Editables the EditText creates from now on come from EmojiEditableFactory.
            editText.setEditableFactory(
                    EmojiEditableFactory.getInstance());
        }

        /**
         * Returns the listener unchanged if it is already wrapped, {@code null} or a
         * {@link NumberKeyListener}; otherwise wraps it in an {@link EmojiKeyListener}.
         */
        @Override
        KeyListener wrapKeyListener(
                final KeyListener keyListener) {
            // Already wrapped: returned as is, so repeated calls never nest wrappers.
            if (keyListener instanceof EmojiKeyListener) {
                return keyListener;
            }

            if (keyListener == null) {
                return null;
            }

            // Number-only listeners are passed through unwrapped.
            if (keyListener instanceof NumberKeyListener) {
                return keyListener;
            }

            return new EmojiKeyListener(keyListener);
        }

        /**
         * Wraps the given {@code inputConnection} to delete emojis.
         *
         * @param inputConnection InputConnection instance to be wrapped.
         * @param outAttrs EditorInfo instance represents the type of the TextView
         *
         * @return InputConnection instance wrapping the original one to delete emojis
         */
        @Override
        InputConnection wrapInputConnection(final InputConnection inputConnection,
                final EditorInfo outAttrs) {
            // Idempotent: an existing EmojiInputConnection is not wrapped again.
            if (inputConnection instanceof EmojiInputConnection) {
                return inputConnection;
            }

            return new EmojiInputConnection(editText, inputConnection, outAttrs);
        }

        @Override
        void setEnabled(boolean enabled) {
            // Toggles only the watcher; wrapped listeners and connections stay installed.
            textWatcher.setEnabled(enabled);
        }
    }
}
