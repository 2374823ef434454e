/*
 * Splits each input token into parts and re-tokenizes every part with a StandardTokenizer.
 * TokenAdjuster turns the term into spans; when alphaNumericOnly is set, the non-token characters
 * of a span after any reserved prefix are whited out in the term buffer itself, and the span's
 * chars are then fed to the tokenizer. Every resulting sub-token is cloned into a queue with its
 * offsets moved into the input's coordinates and position increment 1, and incrementToken hands
 * the queue out one entry per call before reading more input.
 */
package org.lorratra.nlp;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import opennlp.tools.util.Span;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;
import org.lorratra.ctakes.TokenAdjuster;
import org.lorratra.nlp.util.RecyclableCharArrayReader;
import org.lorratra.nlp.util.Unicode;

/**
 * Filter that splits Lucene input tokens and re-tokenizes the parts.
 */
final class TokenAdjusterFilter extends TokenFilter {
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offset = addAttribute(OffsetAttribute.class);

    /**
     * The TokenAdjuster implementation used to split the Lucene token into
     * sub-tokens.
     */
    private final TokenAdjuster tokenAdjuster;
    /**
     * @see #incrementToken()
     */
    private final Queue<AttributeSource> queue;
    private final Tokenizer tokenizer;
    private final OffsetAttribute tokenizerOffsetAttr;
    private final PositionIncrementAttribute tokenizerPosAttr;
    private final RecyclableCharArrayReader charArrayReader;
    private final boolean alphaNumericOnly;

    /**
     * Parsed from the comma-separated argument, or empty when it is null or blank; only the whole
     * string is trimmed, so spaces next to commas stay part of a prefix.
     */
    private final char[][] reservedPrefixArray;

    TokenAdjusterFilter(final TokenStream in, final boolean alphaNumericOnly, final String reservedPrefix) {
        super(in);
        tokenAdjuster = new TokenAdjuster();
        queue = new ArrayDeque<>();
        tokenizer = new StandardTokenizer();
        tokenizerOffsetAttr = tokenizer.addAttribute(OffsetAttribute.class);
        tokenizerPosAttr = tokenizer.addAttribute(PositionIncrementAttribute.class);
        charArrayReader = new RecyclableCharArrayReader();
        this.alphaNumericOnly = alphaNumericOnly;

        if (reservedPrefix == null || reservedPrefix.isBlank()) {
            reservedPrefixArray = new char[0][];
        } else {
            final String[] prefixes = reservedPrefix.trim().split(",");
            reservedPrefixArray = new char[prefixes.length][];
            for (int i = 0; i < reservedPrefixArray.length; i++) {
                reservedPrefixArray[i] = prefixes[i].toCharArray();
            }
        }
    }

    @Override
    public boolean incrementToken() throws IOException {
        char[] cb;
        int start, end;

        // Loops because an input token may yield no parts; such a token is dropped and the next
        // one is read.
        for (; ; ) {

            // there may still be parts from previous token to return
            if (!queue.isEmpty()) {
                // All parts of one input token are returned before the next input token is read.
                queue.poll().copyTo(this);
                return true;
            }

            // try to load new token
            if (!input.incrementToken()) {
                return false;
            }

            cb = termAtt.buffer();

            // Starting span covers the whole term; adjust returns the spans that get re-tokenized.
            Span[] spans = new Span[]{new Span(0, termAtt.length())};

            spans = tokenAdjuster.adjust(cb, 0, termAtt.length(), spans);

            for (final Span span : spans) {
                start = span.getStart();
                end = span.getEnd();

                // Whiteout starts after the first matching reserved prefix, so the prefix
                // characters survive; it writes into termAtt's buffer.
                if (alphaNumericOnly) {
                    // skip over a reserved prefix
                    Unicode.whiteoutNonTokenChars(
                            cb,
                            start + indexAfterPrefix(cb, start, end),
                            end);
                }

                // The reader covers cb from start for end - start chars.
                charArrayReader.recycle(cb, start, end - start);
                tokenizer.setReader(charArrayReader);
                // setReader, reset, incrementToken, end and close is the Tokenizer life cycle;
                // close is needed before the next span's reader can be set.
                tokenizer.reset();

                // Tokenizer offsets are relative to the span, so they are shifted by the input
                // token's start offset and the span start: input at 100, span start 4, sub-token 0
                // to 3 gives 104 to 107.
                while (tokenizer.incrementToken()) {
                    // adjust offsets
                    tokenizerOffsetAttr.setOffset(
                            offset.startOffset() + start + tokenizerOffsetAttr.startOffset(),
                            offset.startOffset() + start + tokenizerOffsetAttr.endOffset());
                    // Every part gets its own position, whatever the tokenizer set.
                    tokenizerPosAttr.setPositionIncrement(1);
                    // Cloned, since the tokenizer's attributes are overwritten by its next
                    // incrementToken.
                    queue.add(tokenizer.cloneAttributes());
                }

                tokenizer.end();
                tokenizer.close();
            }
        }
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        // Drops parts left over from an earlier stream.
        queue.clear();
    }

    /**
     * Returns the length of the first listed prefix that the span begins with and is longer than,
     * else 0. Arrays.mismatch gives the first differing index, or -1 when both ranges are equal,
     * so prefix "ab" yields 2 for span "abc" but 0 for span "ab".
     */
    private int indexAfterPrefix(final char[] buffer, final int start, final int end) {
        for (final char[] prefix : reservedPrefixArray) {
            final int i = Arrays.mismatch(prefix, 0, prefix.length, buffer, start, end);
            if (i == prefix.length) {
                return prefix.length;
            }
        }
        return 0;
    }
}
