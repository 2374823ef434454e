package org.lorratra.nlp;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;
import org.lorratra.nlp.util.FlagSet;

/**
 * <p>
 * Prefixes tokens with "TX_" and "tx_", according to the following rules:
 * </p>
 *
 * <ul>
 * <li>Emit the original token with the prefix "TX_".</li>
 * <li>Then emit the token again, lowercased, with prefix "tx_" and a position increment of
 * {@code 0}.</li>
 * </ul>
 *
 * <p>
 * Tokens with any of the {@link FlagSet#NOT_EOB_OR_EOS} flag bits set, and tokens that already
 * start with one of the prefixes, are passed through unchanged.
 * </p>
 */
public final class WordPrefixFilter extends TokenFilter {
	private static final String UPPERCASE_PREFIX = "TX_";
	private static final String LOWERCASE_PREFIX = "tx_";
	private static final char[] UPPERCASE_PREFIX_ARR = UPPERCASE_PREFIX.toCharArray();
	private static final int UPPERCASE_PREFIX_ARR_LEN = UPPERCASE_PREFIX_ARR.length;
	private static final char[] LOWERCASE_PREFIX_ARR = LOWERCASE_PREFIX.toCharArray();
	private static final int LOWERCASE_PREFIX_ARR_LEN = LOWERCASE_PREFIX_ARR.length;

	private final FlagsAttribute flagsAtt = addAttribute(FlagsAttribute.class);
	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final PositionIncrementAttribute posIncAttribute = addAttribute(PositionIncrementAttribute.class);

	/**
	 * Non-null while the lowercase variant of the last prefixed token is still to be emitted.
	 */
	private AttributeSource.State lastState;

	WordPrefixFilter(TokenStream input) {
		super(input);
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (lastState != null) {
			// The captured state holds the unprefixed term, so the lowercase form is built from
			// the original text rather than from the "TX_" form.
			restoreState(lastState);
			buildToken(LOWERCASE_PREFIX, LOWERCASE_PREFIX_ARR_LEN, termAtt, true);
			posIncAttribute.setPositionIncrement(0);
			lastState = null;
			return true;
		} else if (!input.incrementToken()) {
			return false;
		} else {
			char[] cb = termAtt.buffer();
			// Only the first three buffer chars are compared, so a term already carrying either
			// prefix passes through once, untouched.
			if ((flagsAtt.getFlags() & FlagSet.NOT_EOB_OR_EOS) == 0 && !Arrays.equals(UPPERCASE_PREFIX_ARR, 0, UPPERCASE_PREFIX_ARR_LEN, cb, 0, UPPERCASE_PREFIX_ARR_LEN)
				&& !Arrays.equals(LOWERCASE_PREFIX_ARR, 0, LOWERCASE_PREFIX_ARR_LEN, cb, 0, LOWERCASE_PREFIX_ARR_LEN)) {
				// Captured before the "TX_" form is built, so the state keeps the original term.
				lastState = captureState();
				buildToken(UPPERCASE_PREFIX, UPPERCASE_PREFIX_ARR_LEN, termAtt, false);
			}
			return true;
		}
	}

	private void buildToken(String prefix, int prefixLen, CharTermAttribute term, boolean isLowerCase) {
		char[] cb = term.buffer();
		int len = prefixLen + term.length();
		if (len > cb.length) {
			cb = term.resizeBuffer(len);
		}
		// Shifts the term right by the prefix length into the already grown buffer; arraycopy
		// copes with the overlapping ranges. "Foo" becomes "TX_Foo", then "tx_foo".
		System.arraycopy(cb, 0, cb, prefixLen, term.length());
		if (isLowerCase) {
			for (int i = prefixLen; i < len; i++) {
				cb[i] = Character.toLowerCase(cb[i]);
			}
		}
		// The prefix is written last, so it overwrites no term chars and is not lowercased.
		prefix.getChars(0, prefixLen, cb, 0);
		term.setLength(len);
	}
}
