package org.lorratra.nlp.util;

/**
 * Character types are all below 32, so each fits one bit of an int mask.
 */
public class Unicode {
    // Unicode categories of characters that are kept in tokens:
    // letters, non-spacing marks, decimal digits, surrogates and other symbols.
    public static final int TOKEN_CHAR_TYPES = (1 << Character.UPPERCASE_LETTER)
            | (1 << Character.LOWERCASE_LETTER)
            | (1 << Character.TITLECASE_LETTER)
            | (1 << Character.MODIFIER_LETTER)
            | (1 << Character.OTHER_LETTER)
            | (1 << Character.NON_SPACING_MARK)
            | (1 << Character.DECIMAL_DIGIT_NUMBER)
            | (1 << Character.SURROGATE)
            | (1 << Character.OTHER_SYMBOL);

    public static void whiteoutNonTokenChars(char[] text, int begin, int end) {
        // Replace all characters that doesn't have the Unicode type in
        // TOKEN_CHAR_TYPES (provided they are not an emoji component) by U+0020.
        // The loops advances a variable width depending on how many chars the
        // code point of the current Unicode char occupies.
        for (int i = begin; i < end; ) {
            // Type of current character
            int codePoint = Character.codePointAt(text, i);
            int type = Character.getType(codePoint);

            // Determine size of character in chars
            int charCount = Character.charCount(codePoint);
            // If the character isn't entirely contained between the start and
            // end markers, stop immediately as the following chars may be
            // garbage.
            if (end < i + charCount) {
                break;
            }

            // If the type of the character is not contained in TOKEN_CHAR_TYPES
            // and the charater is also not an emoji component, replace all code
            // units of the code point by blanks.
            if (((Unicode.TOKEN_CHAR_TYPES >> type) & 1) == 0 && !Character.isEmojiComponent(codePoint)) {
                // One blank per code unit, so text length and all offsets stay unchanged.
                while (charCount-- > 0) {
                    text[i++] = ' ';
                }
            } else {
                i += charCount;
            }
        }
    }
}
