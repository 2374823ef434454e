package org.lorratra.nlp.integration;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Predicate;

import org.apache.lucene.analysis.CharArrayMap;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.BytesRef;
import org.lorratra.nlp.util.PayLoadAware;
import org.lorratra.nlp.util.Strings;
import org.lorratra.nlp.util.TagSpanTree;

/**
 * <p>Tokenizer for deriving words and concepts from documents
 * and overlapping tags and concept information into the document.</p>
 */
public final class NlpOverlayTokenizer extends Tokenizer {

    // prefixes for plain tokens
    private static final String tx_ = "tx_";
    private static final String TX_ = "TX_";
    private static final String Delimiter = "\t";

    // attributes
    private final String breakLine;
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);
    private final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);

    // tokenizer for atomic tokens
    private final Tokenizer tokenizer;
    private final CharTermAttribute tokenizerTermAtt;
    private final OffsetAttribute tokenizerOffsetAtt;
    private final PositionIncrementAttribute tokenizerPosAtt;

    // tag/token data
    private final List<TagSpanTree<Integer>> tagRanges = new ArrayList<>();
    /**
     * Built with ignoreCase true, so tag labels that differ only in case share the string index of
     * the first one seen.
     */
    private final CharArrayMap<Integer> tagSymbolMap = new CharArrayMap<>(10, true);
    private final Strings tokenStrings = new Strings();

    // state data
    private final Deque<TokenSpan> tokenQ = new ArrayDeque<>();
    /**
     * Holds concept spans whose token count is not yet known. While it is non-empty, dequeue emits
     * nothing, so every token after an open concept waits in tokenQ.
     */
    private final Deque<TokenSpan> incompleteSpanQ = new ArrayDeque<>();
    /**
     * Start offsets of the tokens read since the queues last drained, in ascending order.
     * completeSpans counts the tokens inside a span by binary search over this list.
     */
    private final List<Integer> tokenOffsets = new ArrayList<>();
    private final int payLoadLength;
    private final BytesRef bytesRef;
    private TagSpanTree<Integer> tagTreeRoot;
    private int[] lastMarkOnStrings;
    private BufferedReader reader;
    private boolean endOfStream;
    /**
     * Characters used by the header, including the break line. Each line adds its length plus
     * lfLen.
     */
    private int headerOffset;
    private final int lfLen;

    // sorted heap of concept spans
    private final PriorityQueue<TokenSpan> conceptSpanQ = new PriorityQueue<>(
            Comparator.<TokenSpan, Integer>comparing(TokenSpan::start)
                    .thenComparing(TokenSpan::end));

    /**
     * <p>Creates a NlpOverlayTokenizer that overlays tags and concept data
     * from the given input reader over a standard tokenizer.  Special
     * tokens from the summary section are emitted and the body is
     * tokenized and supplied with term info.</p>
     *
     * @param tokenizer a tokenizer to get the terms from
     * @param breakLine the line to check for the boundary in the data
     *                  between the summary and body
     * @param maxTokenInSpan maximum number of tokens to count within a span
     * @param lineFeedLength length of a line feed
     */
    public NlpOverlayTokenizer(Tokenizer tokenizer, String breakLine, int maxTokenInSpan, int lineFeedLength) {
        this.tokenizer = tokenizer;
        tokenizerTermAtt = tokenizer.addAttribute(CharTermAttribute.class);
        tokenizerOffsetAtt = tokenizer.addAttribute(OffsetAttribute.class);
        tokenizerPosAtt = tokenizer.addAttribute(PositionIncrementAttribute.class);
        this.breakLine = breakLine;
        // One payload byte covers span sizes up to 255; any larger maxTokenInSpan switches to two
        // bytes. For example, 255 gives 1 and 300 gives 2.
        payLoadLength = Math.max(255, maxTokenInSpan) >= 256 ? 2 : 1;
        bytesRef = new BytesRef(payLoadLength);
        lfLen = lineFeedLength;
    }

    @Override
    public boolean incrementToken() throws IOException {
        while (!dequeue()) {
            if (tokenizer.incrementToken()) {
                // enqueue the token itself
                int start = correctOffset(tokenizerOffsetAtt.startOffset()+headerOffset)-headerOffset;
                int end = correctOffset(tokenizerOffsetAtt.endOffset()+headerOffset)-headerOffset;
                tokenOffsets.add(start);
                // enqueue concepts that start before the current token
                // (order is important)
                checkSpans(start, end, s -> (s.start < start) );
                // Concepts that start before this token were queued first, so they precede it and
                // carry the position step. Concepts that start inside the token are queued after
                // it with increment 0 and share its position.
                enqueue(start, end, tokenizerPosAtt.getPositionIncrement(), -1, 1, false );
                // register the tags/concepts containing the current token.
                checkSpans(start, end, s -> (s.start < end) );
                // Tags go out with increment 0 and size 1, so they stack on the token's position
                // and get no payload.
                List<Integer> tagIds = TagSpanTree.overlap(tagTreeRoot, start, end);
                if ( tagIds != null ) {
                    tagIds.forEach(tagIndex-> {
                        enqueue(start, end, 0, tagIndex, 1, false );
                    } );
                }
                // Spans are completed in queue order, so one span that no token has passed yet
                // holds back all later output.
                completeSpans();
            } else {
                // tokenizer at the end of its stream. we want to continue
                // calling this method until all queues and heap elements
                // have been emitted.
                endOfStream = !incompleteSpanQ.isEmpty() || !tokenQ.isEmpty();
                if ( endOfStream ) {
                    // flush all spans that have left the token window
                    completeSpans();
                    // completeSpans has just emptied incompleteSpanQ, and every incomplete span is
                    // also in tokenQ, so this call emits a token.
                    dequeue();
                }
                return endOfStream;
            }
        }
        return true;
    }

    @Override
    public void end() throws IOException {
        super.end();
        tokenizer.end();
        clear();
    }

    @Override
    public void close() throws IOException {
        super.close();
        tokenizer.close();
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        clear();
        if ( ( reader = new BufferedReader(input) ) != null) {
            String line;
            // Header lines before breakLine have the form start TAB end TAB label. Fewer than
            // three columns or non-numeric offsets throw.
            while ( ( line = reader.readLine() ) != null) {
                if ( line.length() == 0) { headerOffset += lfLen; continue; }
                // The break line is counted before the loop stops, so headerOffset ends at the
                // first body character. For example, a 9-character span line and an 8-character
                // break line with lfLen 1 give 19.
                headerOffset +=  line.length() + lfLen;
                if ( line.equals(breakLine) ) break;
                String[] cols = line.split(Delimiter);
                int start = Integer.parseInt(cols[0]);
                int end = Integer.parseInt(cols[1]);
                // Labels starting with CUI_ or SMG_ are concepts and are emitted as tokens. All
                // other labels are tags attached to every token they overlap.
                if (cols[2].startsWith("CUI_") || cols[2].startsWith("SMG_")) {
                    // concept
                    conceptSpanQ.add(new TokenSpan(start, end, tokenStrings.add(cols[2]), -1, 0));
                } else {
                    // tag
                    if ( !tagSymbolMap.containsKey(cols[2]) ) {
                        // Each distinct tag label is stored once, and its index is reused by every
                        // range that carries it.
                        tagSymbolMap.put(cols[2], tokenStrings.add(cols[2]));
                    }
                    tagRanges.add(new TagSpanTree<>(start, end, tagSymbolMap.get(cols[2])));
                }
            }
            tagTreeRoot = TagSpanTree.createTree(tagRanges);
            // The inner tokenizer continues on the same reader after the header, so it sees only
            // the body.
            tokenizer.setReader(reader);
            tokenizer.reset();
            // Marks the string table after the header labels. dequeue rolls back to this mark,
            // which discards the per-token tx_ and TX_ strings and keeps the concept and tag
            // labels.
            lastMarkOnStrings = tokenStrings.mark();
        }
    }

    /**
     * <p>Queues the spans from the concept heap that satisfy the predicate.</p>
     *
     * @param start start offset of the current token
     * @param end end offset of the current token
     * @param predicate predicate to use for checking spans
     */
    private void checkSpans(int start, int end, Predicate<TokenSpan> predicate) {
        if ( !conceptSpanQ.isEmpty() ) {
            TokenSpan span = conceptSpanQ.peek();
            int lastSpanStart = -1;
            while ( span != null ) {
                if (predicate.test(span)) {
                    // a position increment of 1 only for the first span at each
                    // start offset before the current token
                    enqueue(span.start, span.end, span.start < start && span.start > lastSpanStart ? 1 : 0, span.code, span.size, true);
                    lastSpanStart = span.start;
                    conceptSpanQ.poll();
                    span = conceptSpanQ.peek();
                } else {
                    span = null;
                }
            }
        }
    }

    /**
     * <p>Removes the spans whose end has been reached from the incomplete
     * span queue and sets their size in tokens.</p>
     */
    private void completeSpans() {
        while ( !incompleteSpanQ.isEmpty() ) {
            TokenSpan cs = incompleteSpanQ.peek();
            // The insertion point counts the tokens that start before cs.end. A value below the
            // list size means a token at or past the span end has arrived, so the span is
            // finished.
            int endIndex = Collections.binarySearch(tokenOffsets, cs.end);
            if (endIndex < 0) endIndex = (-1 - endIndex);
            if ( endIndex < tokenOffsets.size() || endOfStream ) {
                cs = incompleteSpanQ.poll();
                if (endIndex > 0) {
                    int startIndex = Collections.binarySearch(tokenOffsets, cs.start);
                    if (startIndex < 0) startIndex = (-1 - startIndex);
                    // The size is the number of tokens starting inside [start, end). For example,
                    // starts 0,5,10,15 with span 5..12 give endIndex 3, startIndex 1 and size 2.
                    cs.size = endIndex - startIndex;
                }
            } else {
                // The queue is FIFO, and stopping at the first unfinished span keeps emission in
                // enqueue order.
                break;
            }
        }
    }

    /**
     * <p>Enqueues the token data, prefixing a token with tx_ and TX_ tags
     * if the str index is -1.</p>
     *
     * @param start start of token
     * @param end end of token
     * @param pos position increment
     * @param strIdx the string index to the token string (-1 for a token from the tokenizer)
     * @param spanSize size of span
     * @param incomplete true if incomplete token is queued
     */
    private void enqueue(int start, int end, int pos, int strIdx, int spanSize, boolean incomplete) {
        if (strIdx == -1) {
            addPrefixedTerm(start, end, pos, spanSize);
            return;
        }
        TokenSpan ts = new TokenSpan(start, end, strIdx, pos, spanSize);
        tokenQ.add(ts);
        if (incomplete) {
            incompleteSpanQ.add(ts);
        }
    }

    /**
     * <p>Dequeues the token and writes the data to the attributes.</p>
     *
     * @return true if token has been dequeued and returned, false otherwise
     */
    private boolean dequeue() {
        // Nothing is emitted while any span is incomplete, so concept payloads are final before
        // their tokens leave.
        if (incompleteSpanQ.isEmpty() && !tokenQ.isEmpty() ) {
            char[] b = termAtt.buffer();
            TokenSpan tokenSpan = tokenQ.pop();
            int len = tokenStrings.length(tokenSpan.code);
            if ( len > b.length ) {
                // resizeBuffer may return a new array, so b must be refreshed.
                b = termAtt.resizeBuffer(len);
            }
            tokenStrings.getChars(tokenSpan.code, b, 0);
            termAtt.setLength(len);
            offsetAtt.setOffset(tokenSpan.start, tokenSpan.end);
            posIncAtt.setPositionIncrement(tokenSpan.pos);
            // Only spans built with size 0, the concepts, carry a payload. Other spans clear it so
            // that an earlier payload does not carry over.
            if (tokenSpan.isSpanSensitive()) {
                PayLoadAware.setPayLoad(payloadAtt, tokenSpan.size, bytesRef, payLoadLength);
            } else {
                payloadAtt.setPayload(null);
            }
            return true;
        } else if (incompleteSpanQ.isEmpty()) {
            // Both queues are empty, so no TokenSpan still refers to strings added after the mark,
            // and they can be dropped.
            tokenOffsets.clear();
            tokenStrings.reset(lastMarkOnStrings);
        }
        return false;
    }

    /**
     * <p>Adds two new terms to the token queue, one prefixed by TX_
     * and one prefixed by tx_.</p>
     *
     * @param start of the current token
     * @param end of the current token
     * @param pos position increment
     * @param spanSize number of tokens in the span
     */
    private void addPrefixedTerm(int start, int end, int pos, int spanSize) {
        // TX_ keeps the original case and takes the position increment. tx_ is lower-cased and
        // stacked on the same position with increment 0.
        tokenQ.add(new TokenSpan(start, end, buildTerm(TX_, false), pos, spanSize));
        tokenQ.add(new TokenSpan(start, end, buildTerm(tx_, true), 0, spanSize));
    }

    /**
     * <p>Builds a new TX_|tx_ term from the value in the termAttribute.</p>
     *
     * @param prefix TX_|tx_ prefix to prepend
     * @param toLowercase convert to lowercase before returning
     * @return symbol for the new term
     */
    private int buildTerm(String prefix, boolean toLowercase) {
        // For example, the term Heart yields TX_Heart and tx_heart. Only the characters after the
        // prefix are lower-cased.
        int tokenLen = tokenizerTermAtt.length()+prefix.length();
        char[] b = new char[tokenLen];
        prefix.getChars(0, prefix.length(), b, 0);
        System.arraycopy(tokenizerTermAtt.buffer(), 0, b, prefix.length(), tokenizerTermAtt.length());
        if ( toLowercase ) {
            for (int i = prefix.length(); i < tokenLen; i++) b[i] = Character.toLowerCase(b[i]);
        }
        return tokenStrings.add(b, tokenLen);
    }

    /**
     * <p>Resets internal state data.</p>
     */
    private void clear() throws IOException {
        conceptSpanQ.clear();
        tagRanges.clear();
        tagSymbolMap.clear();
        tokenStrings.clear();
        tokenQ.clear();
        tokenOffsets.clear();
        incompleteSpanQ.clear();
        endOfStream = false;
        headerOffset = 0;
        // Closing the BufferedReader also closes the input it wraps.
        if ( reader != null ) reader.close();
    }

    /**
     * <p>Data object for token representation in the
     * token/concept heap and queue.</p>
     */
    private static class TokenSpan {

        // members
        public int start;
        public int end;
        public int code;
        public int pos;
        public int size;
        private final boolean spanSensitive;

        /**
         * <p>Initializes a new instance of the TokenSpan class using the given
         * arguments.</p>
         *
         * @param start start offset
         * @param end end offset
         * @param code string index of the term
         * @param pos position increment
         * @param size number of tokens in the span (0 for a concept)
         */
        public TokenSpan(int start, int end, int code, int pos, int size) {
            this.start = start;
            this.end = end;
            this.code = code;
            this.pos = pos;
            this.size = size;
            // Fixed at construction, so the span keeps its payload even after completeSpans
            // overwrites size.
            this.spanSensitive = ( size == 0 );
        }

        /**
         * <p>Returns the start offset of the token.</p>
         *
         * @return start offset of the token
         */
        public int start() { return start; }

        /**
         * <p>Returns the end offset of the token.</p>
         *
         * @return  end offset of the token
         */
        public int end() { return end; }

        /**
         * <p>Returns true if the TokenSpan was created with a size of 0
         * (a concept); such spans get the span size as payload.</p>
         *
         * @return true if the span size is written as payload
         */
        public boolean isSpanSensitive() {
            return spanSensitive;
        }
    }
}
