package ui.emoji;

import android.text.Editable;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * KeyListener that lets EmojiCompat delete a whole emoji on a delete key, and hands every other
 * key event to the wrapped listener.
 */
final class EmojiKeyListener implements KeyListener {
    private final KeyListener keyListener;

    EmojiKeyListener(final KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    public int getInputType() {
        return keyListener.getInputType();
    }

    @Override
    public boolean onKeyDown(final View view, final Editable content, final int keyCode,
            final KeyEvent event) {
        return EmojiCompat.handleOnKeyDown(content, keyCode, event)
                || keyListener.onKeyDown(view, content, keyCode, event);
    }

    @Override
    public boolean onKeyUp(final View view, final Editable text, final int keyCode,
            final KeyEvent event) {
        return keyListener.onKeyUp(view, text, keyCode, event);
    }

    @Override
    public boolean onKeyOther(final View view, final Editable text, final KeyEvent event) {
        return keyListener.onKeyOther(view, text, event);
    }

    @Override
    public void clearMetaKeyState(final View view, final Editable content, final int states) {
        keyListener.clearMetaKeyState(view, content, states);
    }
}
