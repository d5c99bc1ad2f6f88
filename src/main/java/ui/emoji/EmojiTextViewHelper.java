package ui.emoji;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import androidx.core.util.Preconditions;

/**
 * Helper class for {@link android.widget.TextView} to integrate with EmojiCompat.
 *
 */
@SuppressWarnings("unused")
public final class EmojiTextViewHelper {

    private final TextViewHelperBase impl;

    public EmojiTextViewHelper(final TextView textView, final boolean expectInitializedEmojiCompat) {
        Preconditions.checkNotNull(textView, "textView cannot be null");

        // When EmojiCompat is not expected to be initialized yet, every call first checks whether
        // it has been configured.
        if (!expectInitializedEmojiCompat) {
            impl = new EmojiCompatAwareHelper(textView);
        } else {
            impl = new EnabledTextViewHelper(textView);
        }
    }


    /**
     * Applies the necessary input filters for TextView.
     *
     * @param filters InputFilter instances already set on the TextView.
     *
     * @return Array of input filters. It will return the same instance of you call
     * {@code textView.setFilters(applyFilters(textView.getFilters())}
     */
    public InputFilter[] applyFilters(final InputFilter[] filters) {
        return impl.applyFilters(filters);
    }

    /**
     * Should be called inside {@link android.widget.TextView#setAllCaps(boolean)}.
     *
     * @param allCap specifies if transformation will be applied.
     */
    public void setAllCaps(boolean allCap) {
        impl.setAllCaps(allCap);
    }

    /**
     * Whether EmojiCompat should process this {@link android.widget.TextView} instance or not.
     *
     * @param enabled {@code true} if EmojiCompat is enabled for this instance, {@code false}
     *                            otherwise.
     */
    public void setEnabled(boolean enabled) {
        impl.setEnabled(enabled);
    }

    abstract static class TextViewHelperBase {
        abstract InputFilter[] applyFilters(InputFilter[] filters);

        abstract void setAllCaps(boolean allCap);

        abstract void setEnabled(boolean enabled);
    }

    /**
     * Used when EmojiCompat is already initialized and is in supported state for the TextView.
     *
     */
    private static class EnabledTextViewHelper extends TextViewHelperBase {
        private final TextView textView;
        private final EmojiInputFilter inputFilter;
        private boolean enabled;

        EnabledTextViewHelper(final TextView textView) {
            this.textView = textView;
            // Starts enabled but does not touch the view; the view changes only through
            // setEnabled, setAllCaps or applyFilters.
            this.enabled = true;
            this.inputFilter = new EmojiInputFilter(textView);
        }

        /**
         * Enables or disables EmojiCompat for the TextView and updates its transformation
         * method and input filters accordingly.
         *
         * @param enabled {@code true} if EmojiCompat is enabled for this TextView, {@code false}
         *                            otherwise.
         */
        @Override
        void setEnabled(boolean enabled) {
            // The state is stored first because both updates below read enabled.
            this.enabled = enabled;
            updateTransformationMethod();
            updateFilters();
        }

        /**
         * Records the state without touching the view; later applyFilters and transformation
         * updates pick it up.
         */
        void setEnabledWithoutUpdate(boolean enabled) {
            this.enabled = enabled;
        }

        private void updateFilters() {
            final InputFilter[] filters = textView.getFilters();
            textView.setFilters(applyFilters(filters));
        }

        @Override
        void setAllCaps(boolean allCap) {
            // Only true re-wraps: turning all caps on installs a new transformation method on
            // TextView, which needs wrapping again.
            if (allCap) {
                updateTransformationMethod();
            }
        }

        void updateTransformationMethod() {
            final TransformationMethod tm = this.textView.getTransformationMethod();
            final TransformationMethod wrappedTm = transformationMethodFor(tm);
            this.textView.setTransformationMethod(wrappedTm);
        }

        @Override
        InputFilter[] applyFilters(final InputFilter[] filters) {
            // disable EmojiInputFilter:
            if (!enabled) {
                return removeEmojiFilters(filters);
            } else {
                return addInputFilter(filters);
            }
        }

        private InputFilter[] addInputFilter(final InputFilter[] filters) {
            final int length = filters.length;
            for (int i = 0; i < length; i++) {
                final InputFilter filter = filters[i];
                // Identity check against this helper's own filter; an EmojiInputFilter from
                // elsewhere is not recognised, and this one is still appended.
                if (filter == inputFilter) { // if already added, skip adding
                    // Returning the same array keeps setFilters(applyFilters(getFilters()))
                    // unchanged on repeated calls.
                    return filters;
                }
            }

            // Copies rather than mutating the caller's array; the emoji filter goes last.
            final InputFilter[] newFilters = new InputFilter[filters.length + 1];
            System.arraycopy(filters, 0, newFilters, 0, length);
            newFilters[length] = inputFilter;
            return newFilters;
        }

        /**
         * Returns SparseArray of key-value pair representation of EmojiInputFilter positions and
         * instances in filters.
         *
         * @param filters Array of InputFilter instance
         *
         * @return SparseArray instance containing index-EmojiInputFilter instance and empty if no
         * EmojiInputFilters found
         */
        private SparseArray findEmojiFilters(final InputFilter[] filters) {
            // Keys are positions in filters; values are the matching filters.
            SparseArray result = new SparseArray(1);
            for (int i = 0; i < filters.length; i++) {
                final InputFilter filter = filters[i];
                // Matches by type, so removal drops every EmojiInputFilter, not only this helper's
                // own.
                if (filter instanceof EmojiInputFilter) {
                    result.put(i, filter);
                }
            }
            return result;
        }

        /**
         * Removes EmojiInputFilters in the array.
         *
         * @param filters InputFilter instance.
         *
         * @return Array without the EmojiInputFilters, the same filters in case no
         * elements are removed.
         */
        private InputFilter[] removeEmojiFilters(final InputFilter[] filters) {
            SparseArray emojiFilters = findEmojiFilters(filters);
            if (emojiFilters.size() == 0) { // no emoji filter found;
                return filters;
            }
            final int len = filters.length;
            // Example: 3 filters, one of them an emoji filter, give a result of length 2.
            InputFilter[] result = new InputFilter[filters.length - emojiFilters.size()];

            int newFilterIndex = 0;
            for (int i = 0; i < len; i++) {
                if (emojiFilters.indexOfKey(i) >= 0) {
                    continue;
                }
                result[newFilterIndex] = filters[i];
                newFilterIndex++;
            }
            return result;
        }


        TransformationMethod transformationMethodFor(final TransformationMethod tm) {
            if (enabled) {
                return wrapTransformationMethod(tm);
            } else {
                return unwrapTransformationMethod(tm);
            }
        }

        private TransformationMethod wrapTransformationMethod(
                final TransformationMethod transformationMethod) {
            // Already-wrapped methods are not nested, and password masking is left unwrapped.
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return transformationMethod;
            } else if (transformationMethod instanceof PasswordTransformationMethod) {
                return transformationMethod;
            } else {
                return new EmojiTransformationMethod(transformationMethod);
            }
        }

        private TransformationMethod unwrapTransformationMethod(
                final TransformationMethod transformationMethod) {
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return ((EmojiTransformationMethod) transformationMethod)
                        .getOriginalTransformationMethod();
            } else {
                return transformationMethod;
            }
        }
    }

    /**
     * Used when EmojiCompat may not be configured yet. Calls are delegated to an
     * EnabledTextViewHelper once EmojiCompat is configured; until then only the enabled
     * state is recorded.
     *
     */
    private static class EmojiCompatAwareHelper extends TextViewHelperBase {
        private final EnabledTextViewHelper delegate;

        EmojiCompatAwareHelper(final TextView textView) {
            this.delegate = new EnabledTextViewHelper(textView);
        }

        private boolean isEmojiCompatDisabled() {
            // "Disabled" here means only that EmojiCompat has not been configured yet.
            return !EmojiCompat.isConfigured();
        }

        /**
         * If EmojiCompat has not been configured, returns the filters unchanged.
         * Otherwise delegates to
         * {@link EnabledTextViewHelper#applyFilters(InputFilter[])}.
         */
        @Override
        InputFilter[] applyFilters(InputFilter[] filters) {
            if (isEmojiCompatDisabled()) {
                return filters;
            }
            return delegate.applyFilters(filters);
        }

        /**
         * Does nothing if EmojiCompat has not been configured; otherwise delegates to
         * {@link EnabledTextViewHelper#setAllCaps(boolean)}.
         */
        @Override
        void setAllCaps(boolean allCap) {
            if (isEmojiCompatDisabled()) {
                return;
            }
            delegate.setAllCaps(allCap);
        }

        @Override
        void setEnabled(boolean enabled) {
            if (isEmojiCompatDisabled()) {
                // Before configuration only the flag is stored, so the view is not modified.
                delegate.setEnabledWithoutUpdate(enabled);
            } else {
                delegate.setEnabled(enabled);
            }

        }
    }

}
