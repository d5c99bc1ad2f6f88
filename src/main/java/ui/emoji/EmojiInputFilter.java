package ui.emoji;

import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

/**
 * InputFilter that runs text entering a TextView through EmojiCompat. While the emoji data is
 * still loading the text passes unchanged, and the whole text is processed once loading ends.
 */
final class EmojiInputFilter implements InputFilter {
    private final TextView textView;
    private EmojiCompat.InitCallback initCallback;

    EmojiInputFilter(final TextView textView) {
        this.textView = textView;
    }

    @Override
    public CharSequence filter(final CharSequence source, final int start, final int end,
            final Spanned dest, final int dstart, final int dend) {
        if (textView.isInEditMode() || source == null) {
            return source;
        }

        switch (EmojiCompat.get().getLoadState()) {
            case EmojiCompat.LOAD_STATE_SUCCEEDED:
                // setText passes the view's own text back through the filters; it was processed
                // already.
                if (dstart == 0 && dend == 0 && dest.length() == 0 && source == textView.getText()) {
                    return source;
                }
                final CharSequence text = (start == 0 && end == source.length())
                        ? source : source.subSequence(start, end);
                return EmojiCompat.get().process(text, 0, text.length());
            case EmojiCompat.LOAD_STATE_LOADING:
            case EmojiCompat.LOAD_STATE_DEFAULT:
                EmojiCompat.get().registerInitCallback(getInitCallback());
                return source;
            default:
                return source;
        }
    }

    private EmojiCompat.InitCallback getInitCallback() {
        if (initCallback == null) {
            initCallback = new EmojiCompat.InitCallback() {
                @Override
                public void onInitialized() {
                    final CharSequence text = textView.getText();
                    final CharSequence result = EmojiCompat.get().process(text);
                    if (result == text) {
                        return;
                    }
                    final int selStart = Selection.getSelectionStart(text);
                    final int selEnd = Selection.getSelectionEnd(text);
                    textView.setText(result);
                    if (result instanceof Spannable && selStart >= 0 && selEnd >= 0) {
                        Selection.setSelection((Spannable) result, selStart, selEnd);
                    }
                }
            };
        }
        return initCallback;
    }
}
