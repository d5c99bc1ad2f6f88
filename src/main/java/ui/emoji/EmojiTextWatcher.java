package ui.emoji;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/**
 * TextWatcher that runs the text typed into an EditText through EmojiCompat. When EmojiCompat is
 * not expected to be set up, it does nothing until EmojiCompat is configured.
 */
final class EmojiTextWatcher implements TextWatcher {
    private final EditText editText;
    private final boolean expectInitializedEmojiCompat;
    private EmojiCompat.InitCallback initCallback;
    private boolean enabled = true;

    EmojiTextWatcher(final EditText editText, final boolean expectInitializedEmojiCompat) {
        this.editText = editText;
        this.expectInitializedEmojiCompat = expectInitializedEmojiCompat;
    }

    private boolean isReady() {
        return enabled && (expectInitializedEmojiCompat || EmojiCompat.isConfigured());
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
            final int after) {
        // Only insertions are processed; deletions cannot form a new emoji.
        if (editText.isInEditMode() || !isReady() || before > after || !(s instanceof Spannable)) {
            return;
        }
        switch (EmojiCompat.get().getLoadState()) {
            case EmojiCompat.LOAD_STATE_SUCCEEDED:
                EmojiCompat.get().process(s, start, start + after);
                break;
            case EmojiCompat.LOAD_STATE_LOADING:
            case EmojiCompat.LOAD_STATE_DEFAULT:
                EmojiCompat.get().registerInitCallback(getInitCallback());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private EmojiCompat.InitCallback getInitCallback() {
        if (initCallback == null) {
            initCallback = new EmojiCompat.InitCallback() {
                @Override
                public void onInitialized() {
                    processWholeText();
                }
            };
        }
        return initCallback;
    }

    /**
     * Processes the whole text once EmojiCompat is ready, keeping the selection.
     */
    private void processWholeText() {
        if (!isReady() || EmojiCompat.get().getLoadState() != EmojiCompat.LOAD_STATE_SUCCEEDED) {
            return;
        }
        final Editable editable = editText.getEditableText();
        if (editable == null) {
            return;
        }
        final int selStart = Selection.getSelectionStart(editable);
        final int selEnd = Selection.getSelectionEnd(editable);
        EmojiCompat.get().process(editable);
        if (selStart >= 0 && selEnd >= 0) {
            Selection.setSelection(editable, selStart, selEnd);
        }
    }

    void setEnabled(final boolean enabled) {
        if (this.enabled != enabled) {
            if (initCallback != null && EmojiCompat.isConfigured()) {
                EmojiCompat.get().unregisterInitCallback(initCallback);
            }
            this.enabled = enabled;
            if (enabled) {
                processWholeText();
            }
        }
    }
}
