package ui.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;
import androidx.emoji2.text.MetadataRepo;
import androidx.emoji2.text.flatbuffer.FlatBufferBuilder;
import androidx.emoji2.text.flatbuffer.MetadataItem;
import androidx.emoji2.text.flatbuffer.MetadataList;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiHelpersTest {
    private static final String GRIN = "\uD83D\uDE00";
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        EmojiCompat.reset((EmojiCompat) null);
    }

    /** Configures EmojiCompat with emoji data that knows one emoji, U+1F600. */
    private static void configureEmojiCompat() {
        EmojiCompat.reset(new EmojiCompat.Config(callback -> {
            try {
                callback.onLoaded(MetadataRepo.create(Typeface.DEFAULT, emojiFont(0x1F600)));
            } catch (Exception e) {
                callback.onFailed(e);
            }
        }) {
        }.setReplaceAll(true));
        assertEquals(EmojiCompat.LOAD_STATE_SUCCEEDED, EmojiCompat.get().getLoadState());
    }

    /** A font file holding only the 'meta' table with EmojiCompat's 'Emji' metadata. */
    private static ByteBuffer emojiFont(int codepoint) {
        FlatBufferBuilder b = new FlatBufferBuilder();
        int codepoints = MetadataItem.createCodepointsVector(b, new int[]{codepoint});
        int item = MetadataItem.createMetadataItem(b, 1, true, (short) 0, (short) 1, (short) 10,
                (short) 10, codepoints);
        b.finish(MetadataList.createMetadataList(b, 1, MetadataList.createListVector(b, new int[]{item}), 0));
        byte[] data = b.sizedByteArray();
        ByteBuffer font = ByteBuffer.allocate(56 + data.length);
        font.putInt(0x00010000).putShort((short) 1).putShort((short) 0).putInt(0)
                .putInt(0x6D657461).putInt(0).putInt(28).putInt(28 + data.length)
                .putInt(1).putInt(0).putInt(0).putInt(1)
                .putInt(0x456D6A69).putInt(28).putInt(data.length)
                .put(data);
        font.rewind();
        return font;
    }

    private static int emojiSpans(CharSequence text) {
        return text instanceof Spanned
                ? ((Spanned) text).getSpans(0, text.length(), EmojiSpan.class).length : 0;
    }

    @Test
    public void textViewFilterProcessesEmojiUntilDisabled() {
        configureEmojiCompat();
        TextView textView = new TextView(context);
        EmojiTextViewHelper helper = new EmojiTextViewHelper(textView, true);

        InputFilter[] filters = helper.applyFilters(textView.getFilters());
        textView.setFilters(filters);
        assertSame(filters, helper.applyFilters(filters));
        textView.setText("hi " + GRIN);
        assertEquals(1, emojiSpans(textView.getText()));

        helper.setEnabled(false);
        assertEquals(0, textView.getFilters().length);
        textView.setText("hi " + GRIN);
        assertEquals(0, emojiSpans(textView.getText()));
    }

    @Test
    public void textViewHelperWaitsForEmojiCompatToBeConfigured() {
        TextView textView = new TextView(context);
        EmojiTextViewHelper helper = new EmojiTextViewHelper(textView, false);
        InputFilter[] filters = textView.getFilters();

        helper.setEnabled(true);
        helper.setAllCaps(true);
        assertSame(filters, helper.applyFilters(filters));

        configureEmojiCompat();
        assertEquals(filters.length + 1, helper.applyFilters(filters).length);
    }

    @Test
    public void editTextWatcherAndKeyListenerHandleEmojiWhenConfigured() {
        configureEmojiCompat();
        EditText editText = new EditText(context);
        EmojiEditTextHelper helper = new EmojiEditTextHelper(editText, true);
        KeyListener wrapped = helper.wrapKeyListener(editText.getKeyListener());
        editText.setKeyListener(wrapped);

        assertTrue(wrapped instanceof EmojiKeyListener);
        assertSame(wrapped, helper.wrapKeyListener(wrapped));
        DigitsKeyListener digits = DigitsKeyListener.getInstance("0123");
        assertSame(digits, helper.wrapKeyListener(digits));
        assertNull(helper.wrapKeyListener(null));

        editText.setText("a" + GRIN);
        assertEquals(1, emojiSpans(editText.getText()));
        editText.setSelection(editText.length());
        editText.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("a", editText.getText().toString());

        EditorInfo info = new EditorInfo();
        assertTrue(helper.wrapInputConnection(new BaseInputConnection(editText, true), info)
                instanceof EmojiInputConnection);
        assertTrue(info.extras.containsKey(EmojiCompat.EDITOR_INFO_METAVERSION_KEY));
    }

    @Test
    public void editTextStillTypesWhenEmojiCompatIsNotConfigured() {
        EditText editText = new EditText(context);
        EmojiEditTextHelper helper = new EmojiEditTextHelper(editText, false);
        editText.setKeyListener(helper.wrapKeyListener(editText.getKeyListener()));

        editText.setText("ab" + GRIN);
        assertEquals(0, emojiSpans(editText.getText()));
        editText.setSelection(2);
        editText.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("a" + GRIN, editText.getText().toString());
        assertNull(helper.wrapInputConnection(null, new EditorInfo()));
    }
}
