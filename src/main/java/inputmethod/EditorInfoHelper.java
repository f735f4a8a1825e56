/*
 * Fills an EditorInfo with the text around the cursor so an input method can read it. On API 30
 * and later it hands off to the platform setter. On older versions it converts the selection so it
 * indexes into the given text. It withholds the text for password input types or a selection that
 * falls outside it. Otherwise it stores text of up to 2048 characters whole and trims longer text
 * around the selection, then writes the result into extras under the androidx EditorInfoCompat
 * keys.
 */
package inputmethod;

import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import androidx.core.util.Preconditions;

/**
 * Allow one to statically extend {@link EditorInfo}.
 */
public abstract class EditorInfoHelper {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Type 0 tests for a low surrogate, 1 for a high surrogate and any other value returns false;
     * index must lie inside text or charAt throws.
     */
    public static boolean isSurrogateAt(CharSequence text, int index, int surrogateType) {
        switch (surrogateType) {
            case 0:
                return Character.isLowSurrogate(text.charAt(index));
            case 1:
                return Character.isHighSurrogate(text.charAt(index));
            default:
                return false;
        }
    }

    public static boolean isPasswordInputType(int inputType) {
        // The mask keeps only class and variation, so flags such as TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // do not stop a password type from matching.
        int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    public static void setSurroundingSubText(EditorInfo editorInfo, CharSequence text, int textOffset) {
        Preconditions.checkNotNull(text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Api30Helper.setSurroundingSubText(editorInfo, text, textOffset);
        } else {
            // Start and end may come in either order; head takes the smaller and tail the larger,
            // each minus textOffset, e.g. start 10, end 4, offset 2 gives head 2, tail 8.
            int selectionStart = editorInfo.initialSelStart;
            int selectionEnd = editorInfo.initialSelEnd;
            int selectionHead = selectionStart > selectionEnd
                    ? selectionEnd - textOffset : selectionStart - textOffset;
            int selectionTail = selectionStart > selectionEnd
                    ? selectionStart - textOffset : selectionEnd - textOffset;
            int textLength = text.length();

            // A negative offset or a selection that reaches outside text stores null text with a
            // zero selection.
            if (textOffset < 0 || selectionHead < 0 || selectionTail > textLength) {
                putSurroundingExtras(editorInfo, null, 0, 0);
            } else if (isPasswordInputType(editorInfo.inputType)) {
                putSurroundingExtras(editorInfo, null, 0, 0);
            } else if (textLength <= 2048) {
                putSurroundingExtras(editorInfo, text, selectionHead, selectionTail);
            } else {
                putTruncatedSurroundingExtras(editorInfo, text, selectionHead, selectionTail);
            }
        }
    }

    public static void setSurroundingText(EditorInfo info, CharSequence text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On older versions this goes through setSurroundingSubText with offset 0, which
            // checks the version again and takes its fallback branch.
            Api30Helper.setSurroundingSubText(info, text, 0);
        } else {
            setSurroundingSubText(info, text, 0);
        }
    }

    public static void putSurroundingExtras(EditorInfo editorInfo, CharSequence text, int selectionHead, int selectionTail) {
        // An existing bundle is reused, so other extras survive.
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        SpannableStringBuilder sb = null;
        if (text != null) {
            // Null text stays null, which clears any surrounding text stored before.
            sb = new SpannableStringBuilder(text);
        }
        editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", sb);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead);
        // The tail is stored under the key ending in SELECTION_END.
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionTail);
    }

    public static void putTruncatedSurroundingExtras(EditorInfo info, CharSequence text, int selHead, int selTail) {
        CharSequence sb;
        // A selection longer than 1024 characters is left out of the stored text, and only the
        // text before and after it is kept.
        int truncatedSelLength = (selTail - selHead) > 1024 ? 0 : selTail - selHead;
        int availableCharCount = 2048 - truncatedSelLength;
        // Characters after the selection: the text before it may take at most 80% of the budget,
        // and the rest goes after. E.g. length 5000, head 3000, tail 3010 gives available 2038 and
        // min(3000, 1630) = 1630 before, so shared = min(1990, 408) = 408, for 1630+10+408 = 2048.
        int sharedCount = Math.min(text.length() - selTail, availableCharCount - Math.min(selHead, (int) (((double) availableCharCount) * 0.8d)));
        int charCountBeforeSelection = Math.min(selHead, availableCharCount - sharedCount);
        int truncatedTextStart = selHead - charCountBeforeSelection;
        // Skipping a leading low surrogate avoids keeping half of a surrogate pair.
        if (isSurrogateAt(text, truncatedTextStart, 0)) {
            truncatedTextStart++;
            charCountBeforeSelection--;
        }
        // A trailing high surrogate is dropped for the same reason.
        if (isSurrogateAt(text, (selTail + sharedCount) - 1, 1)) {
            sharedCount--;
        }
        // When the selection was left out, the text before and after it is joined, and the
        // selection becomes empty at charCountBeforeSelection.
        if (truncatedSelLength != selTail - selHead) {
            sb = TextUtils.concat(new CharSequence[]{
                    text.subSequence(truncatedTextStart, truncatedTextStart + charCountBeforeSelection),
                    text.subSequence(selTail, selTail + sharedCount)});
        } else {
            sb = text.subSequence(truncatedTextStart, truncatedTextStart + (charCountBeforeSelection + truncatedSelLength + sharedCount));
        }
        // Head and tail are positions in the trimmed text, not in the original.
        putSurroundingExtras(info, sb, charCountBeforeSelection, charCountBeforeSelection + truncatedSelLength);
    }

    public abstract static class Api30Helper {
        /**
         * Platform method available from API 30.
         */
        public static void setSurroundingSubText(EditorInfo editorInfo, CharSequence text, int textOffset) {
            editorInfo.setInitialSurroundingSubText(text, textOffset);
        }
    }
}
