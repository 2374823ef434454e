/*
 * Walks the tokens of a TokenTagRecord and yields each one as a CharBuffer view over the record's
 * string pool buffer. hasNext does the skipping of LUCENE_TOKEN_BIT tokens, so next relies on it
 * being called first, and getSkipped reports how far the cursor moved since the last hasNext.
 */
package org.lorratra.nlp;

import java.nio.CharBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.lorratra.nlp.util.FlagSet;
import org.lorratra.nlp.util.Strings;

/**
 * {@link Iterator Iterates} over the tokens of a {@link TokenTagRecord}.
 * <p/>
 * The iterator skips tokens flagged with {@link FlagSet#LUCENE_TOKEN_BIT}.
 *
 */
public class TokenIterator implements Iterator<CharBuffer> {

    private final TokenTagRecord tokenTagRecord;
    private int next;
    private int prev;
    private final int length;
    private final CharBuffer cb;

    public TokenIterator(final TokenTagRecord tokenTagRecord) {
        this.tokenTagRecord = tokenTagRecord;
        // Fixed here, so tokens recorded later are not visited.
        this.length = this.tokenTagRecord.tokens.length;
        this.cb = CharBuffer.wrap(this.tokenTagRecord.strings.buffer());
    }

    @Override
    public boolean hasNext() {
        // Remembers where this hasNext started, for getSkipped.
        prev = next;
        while (next < length && 0 != (tokenTagRecord.flagValue(next) & FlagSet.LUCENE_TOKEN_BIT)) {
            next++;
        }
        return next != length;
    }

    @Override
    public CharBuffer next() {
        // next does not skip flagged tokens on its own.
        if (next >= length) {
            throw new NoSuchElementException();
        }

        final int idx = tokenTagRecord.tokens.items[next++];
        final Strings s = tokenTagRecord.strings;
        // With position 0, subSequence takes the pool's absolute start and end indexes and shares
        // cb's content.
        return cb.subSequence(s.startIndex(idx), s.endIndex(idx));
    }

    public int getSkipped() {
        // Counts the skipped tokens, plus one once next was called: flags [L, L, plain] give 2
        // after hasNext and 3 after next.
        return next - prev;
    }
}
