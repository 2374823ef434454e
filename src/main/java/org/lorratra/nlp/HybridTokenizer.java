/*
 * Wraps an inner Lucene tokenizer and mixes its terms with extra terms for annotations read from
 * an optional header at the start of the input. reset parses the header's tab-separated overlay
 * lines: "R" lines become concept spans in a queue ordered by start, "T" lines become tag ranges
 * in an interval tree, and their names go into a shared string store. incrementToken pulls inner
 * tokens, queues concept span terms before or beside the tokens they cover and tag terms over each
 * overlapping token. It holds back all output until every pending concept span knows how many
 * tokens it covers, which becomes its payload. When the stream ends, concept spans never reached
 * or tag nodes never touched raise an error.
 */
package org.lorratra.nlp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Predicate;

import org.apache.lucene.analysis.CharArrayMap;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;
import org.lorratra.nlp.util.DocContextAware;
import org.lorratra.nlp.util.DocumentPartitioner;
import org.lorratra.nlp.util.FlagSet;
import org.lorratra.nlp.util.PayLoadAware;
import org.lorratra.nlp.util.Strings;
import org.lorratra.nlp.util.TagSpanTree;

public final class HybridTokenizer extends Tokenizer
{
    /**
     * Prefixes for the two forms of each term when needPrefix is set: TX_ keeps the case, tx_ is
     * lowercased.
     */
    private final static String tx_ = "tx_";
    private final static String TX_ = "TX_";
    private final static String Delimiter = "\t";

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);
    private final FlagsAttribute flagAtt = addAttribute(FlagsAttribute.class);
    private final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
    private final Tokenizer tokenizer;
    private final CharTermAttribute tokenizerTermAtt;
    private final OffsetAttribute tokenizerOffsetAtt;
    private final PositionIncrementAttribute tokenizerPosAtt;
    private final FlagsAttribute tokenizerFlagAtt;

    private final List<TagSpanTree<Integer>> tagRanges = new ArrayList<>();
    /**
     * Maps each tag name, ignoring case, to its id in tokenStrings, so a repeated tag name is
     * stored only once.
     */
    private final CharArrayMap<Integer> tagSymbolMap = new CharArrayMap<>(10, true);
    /**
     * Stores the text of every queued term by int id; TokenSpan.code holds these ids.
     */
    private final Strings tokenStrings = new Strings();
    /**
     * tokenQ holds spans ready to emit in order; incompleteSpanQ holds the concept spans among
     * them whose token count is still unknown, and dequeue emits nothing while it is non-empty.
     */
    private final Deque<TokenSpan> tokenQ = new ArrayDeque<>();
    private final Deque<TokenSpan> incompleteSpanQ = new ArrayDeque<>();
    /**
     * One entry per inner token in stream order, so it is sorted by start; completeSpans
     * binary-searches it to count the tokens inside a concept span.
     */
    private final List<TokenSpan> tokenOffsets = new ArrayList<>();

    private final int payLoadLength;
    private final BytesRef bytesRef;
    private TagSpanTree<Integer> tagTreeRoot;
    /**
     * The mark is taken after the header is parsed, so resetting to it drops per-token term text
     * but keeps concept and tag names.
     */
    private int[] lastMarkOnStrings;

    private BufferedReader reader;
    private boolean moreOnStream;
    /**
     * Characters of header and overlay that lie before the body the inner tokenizer reads.
     */
    private int headerOffset;
    /**
     * End of the previous inner token; checkSpans uses it to find concept spans that fall in the
     * gap before the current token.
     */
    private int lastEndOffset;
    private final int lfLen;

    private final DocumentPartitioner documentPartitioner = new DocumentPartitioner(100);
    private final boolean needPrefix;
    private final PriorityQueue<TokenSpan> conceptSpanQ = new PriorityQueue<>(
        Comparator.comparing(TokenSpan::start).thenComparing(TokenSpan::end));

    public HybridTokenizer(Tokenizer tokenizer, int maxTokenInSpan, int lineFeedLength){
        this.tokenizer = tokenizer;
        // Prefixed terms are built unless a DocContextAware inner tokenizer turns them off.
        if(tokenizer instanceof DocContextAware dca)this.needPrefix = dca.prefixTokens();
        else this.needPrefix = true;
        this.tokenizerTermAtt = tokenizer.addAttribute(CharTermAttribute.class);
        this.tokenizerOffsetAtt = tokenizer.addAttribute(OffsetAttribute.class);
        this.tokenizerPosAtt = tokenizer.addAttribute(PositionIncrementAttribute.class);
        this.tokenizerFlagAtt = tokenizer.addAttribute(FlagsAttribute.class);
        // One payload byte when maxTokenInSpan is at most 255, else two; e.g. 255 gives 1 and 300
        // gives 2.
        this.payLoadLength = Math.max(255, maxTokenInSpan) >= 256 ? 2 : 1;
        bytesRef = new BytesRef(payLoadLength);
        lfLen = lineFeedLength;
    }

    @Override
    public boolean incrementToken() throws IOException {
        while (!dequeue()){
            if(tokenizer.incrementToken()) {
                // Inner offsets count from the body start; adding headerOffset lets correctOffset
                // map them as whole-input positions, and subtracting it makes them body-relative
                // again. With headerOffset 40 and inner start 5, correctOffset(45) is mapped and
                // 40 removed.
                int start = correctOffset(tokenizerOffsetAtt.startOffset() + headerOffset) - headerOffset;
                int end = correctOffset(tokenizerOffsetAtt.endOffset() + headerOffset) - headerOffset;

                // Tokens with the Lucene bit skip span and tag matching and are emitted as plain
                // terms.
                if((tokenizerFlagAtt.getFlags() & FlagSet.LUCENE_TOKEN_BIT) > 0){
                    tokenOffsets.add(enqueue(start, end, tokenizerPosAtt.getPositionIncrement(), -1, 1, false));
                }else{
                    // check concept spans first, check those have start offset < current token start
                    checkSpans(start, end, s -> s.start < start);

                    // add token
                    tokenOffsets.add(enqueue(start, end, tokenizerPosAtt.getPositionIncrement(), -1, 1, false));

                    // check concept spans again, check those have start offset < current token end
                    // to make sure if this token is included in any concept span
                    checkSpans(start, end, s -> s.start < end);

                    // then check tag span
                    List<Integer> tagIds = TagSpanTree.overlap(tagTreeRoot, start, end);
                    // Each overlapping tag becomes a term at the token's own offsets with position
                    // increment 0, stacked on the token.
                    if(tagIds != null)tagIds.forEach(tagIndex->enqueue(start, end,0, tagIndex, 1, false));

                    // check if there are some incomplete span need to be done
                    completeSpans();
                }
                // Set only after both checkSpans calls, which compare against the previous token's
                // end.
                lastEndOffset = end;
            }else{
                // After the inner stream ends, output remains only if a queue is non-empty;
                // moreOnStream being true lets completeSpans finish every waiting span.
                moreOnStream = !incompleteSpanQ.isEmpty() || !tokenQ.isEmpty();
                if(moreOnStream){
                    completeSpans();
                    dequeue();
                }else{
                    checkError();
                }
                return moreOnStream;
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

        reader = new BufferedReader(input);
        String line = reader.readLine();
        // The first line is tested as a header; reading it consumes it from the reader.
        DocumentPartitioner.DocumentContext docContext = line != null ? documentPartitioner.parseHeader(line) : null;
        if(docContext == null){
            // The line already read goes back in front of the rest of the input.
            StringWriter whole = new StringWriter();
            whole.append(line == null ? "" : line + "\n");
            reader.transferTo(whole);
            tokenizer.setReader(new StringReader(whole.toString()));
            lastMarkOnStrings = tokenStrings.mark();
            tokenizer.reset();
            return;
        }

        String endOfOverlay = docContext.header().endOfOverlay();
        if(endOfOverlay != null){
            while((line = reader.readLine()) != null){
                // A blank overlay line still counts one line ending.
                if(line.length() == 0){ headerOffset += lfLen; continue; }
                // Every overlay line, the terminator included, is counted so token
                // offsets can later be shifted past it; lfLen is the line-ending width.
                headerOffset += line.length() + lfLen;
                if(line.equals(endOfOverlay))break;
                // Columns are start, end, name and type separated by tabs, e.g. "12\t20\tname\tR".
                String[] cols = line.split(Delimiter);
                int start = Integer.parseInt(cols[0]);
                int end = Integer.parseInt(cols[1]);
                if(start >= end){
                    throw new RuntimeException(String.format("NLP artifact %s has invalid offsets [%d, %d)",
                        cols[2], start, end));
                }
                String type = cols[3];
                // Size 0 makes a concept span span-sensitive and gives it the concept flag.
                if(type.equals("R")){
                    conceptSpanQ.add(new TokenSpan(start, end, tokenStrings.add(cols[2]), -1, 0,
                        0, true));
                }else if(type.equals("T")){
                    if(!tagSymbolMap.containsKey(cols[2]))tagSymbolMap.put(cols[2], tokenStrings.add(cols[2]));
                    tagRanges.add(new TagSpanTree<>(start, end, tagSymbolMap.get(cols[2])));
                }else{
                    throw new RuntimeException("Annotation type should be either R or T.");
                }
            }
            // The tree is built once, after every overlay line is read.
            tagTreeRoot = TagSpanTree.createTree(tagRanges);
        }

        if(tokenizer instanceof DocContextAware dca) dca.inform(docContext);
        // The read-ahead length from the header context also lies before the body, so offsets are
        // shifted past it too.
        headerOffset +=docContext.readAheadLength();
        tokenizer.setReader(reader);
        tokenizer.reset();
        lastMarkOnStrings = tokenStrings.mark();
    }

    /**
     * Gathers every concept span left in the queue and every tag node whose touched flag is unset
     * into one "Unused Artifact" message, then throws it; it returns normally only when both lists
     * are empty.
     */
    private void checkError(){
        StringBuilder sb = null;
        if(!conceptSpanQ.isEmpty()){
            sb = new StringBuilder("Unused Artifact: ");
            char[] buf = new char[16];
            while (!conceptSpanQ.isEmpty()){
                TokenSpan s = conceptSpanQ.poll();
                int len = tokenStrings.length(s.code);
                if(buf.length < len) buf = ArrayUtil.grow(buf, len);
                tokenStrings.getChars(s.code, buf, 0);
                sb.append(buf, 0, len).append(String.format("[%d, %d)", s.start, s.end)).append(", ");
            }
        }
        if(tagTreeRoot != null){
            // finalSb gets the prefix only when no concept entry started sb; slen then shows
            // whether any tag entry was added.
            StringBuilder finalSb = new StringBuilder(sb == null? "Unused Artifact: " : "");
            final int slen = finalSb.length();
            char[] buf = new char[16];
            for(TagSpanTree<Integer> node : tagTreeRoot){
                if(!node.touched && node.attributeSources != null) {
                    for(int id : node.attributeSources){
                        int l = tokenStrings.length(id);
                        if(buf.length < l) buf = Arrays.copyOf(buf, l * 2);
                        tokenStrings.getChars(id, buf, 0);
                        finalSb.append(buf, 0, l).append(String.format("[%d, %d)", node.low, node.high)).append(", ");
                    }
                }
            }
            if(slen < finalSb.length())
                if(sb != null)sb.append(finalSb); else sb = finalSb;
        }
        if(sb != null && sb.length() > 0)throw new RuntimeException(sb.toString());
    }

    /**
     * Pops concept spans from the head of the queue while the predicate holds, so spans leave in
     * start order, and queues each as an incomplete span term.
     */
    private void checkSpans(int start, int end, Predicate<TokenSpan> predicate){
        if(!conceptSpanQ.isEmpty()){
            TokenSpan span = conceptSpanQ.peek();
            int lastSpanStart = -1;
            while (span != null){
                if(predicate.test(span)){
                    // A span lying wholly between the previous token's end and this token's start
                    // covers no token; with the previous token ending at 10 and this one starting
                    // at 15, a span [11,13) throws.
                    if(span.start >= lastEndOffset && span.end <= start){
                        char[] buf = new char[tokenStrings.length(span.code)];
                        tokenStrings.getChars(span.code, buf, 0);
                        String error = "No token can match concept:" + String.valueOf(buf, 0, buf.length) +
                            String.format("[%d, %d)", span.start, span.end);
                        throw new RuntimeException(error);
                    }
                    // Position increment 1 goes only to the first span at each new start before
                    // the token: spans starting at 3, 3 and 5 before a token at 8 get 1, 0 and 1.
                    // Spans starting inside the token get 0.
                    enqueue(span.start, span.end, span.start < start && span.start > lastSpanStart ? 1 : 0,
                        span.code, span.size, true);
                    lastSpanStart = span.start;
                    conceptSpanQ.poll();
                    span = conceptSpanQ.peek();
                }else{
                    span = null;
                }
            }
        }
    }

    /**
     * Sets the token count of incomplete spans in FIFO order. With tokens [0,3), [4,7), [8,10),
     * [11,14) and span [4,10), endIndex is 3 (the token at 11), startIndex is 1, so size is 2.
     */
    private void completeSpans(){
        while (!incompleteSpanQ.isEmpty()){
            TokenSpan cs = incompleteSpanQ.peek();
            // Finds the first token whose start is not before the span end; endIndex then counts the
            // tokens starting before it.
            int endIndex = Collections.binarySearch(tokenOffsets, cs, (t, k) -> t.start - k.end);
            if(endIndex < 0)endIndex = -1 - endIndex;
            // The head is finished once a token starting at or after its end has arrived, or the
            // stream has ended; otherwise it waits, and every span behind it waits too.
            if(endIndex < tokenOffsets.size() || moreOnStream){
                cs = incompleteSpanQ.poll();
                // endIndex 0 means no token starts before the span end, so size keeps its value.
                if(endIndex > 0){
                    int startIndex = Collections.binarySearch(tokenOffsets, cs, (t, k) -> t.end - k.start);
                    if(startIndex < 0)startIndex = -1 - startIndex;
                    cs.size = endIndex - startIndex;
                }
            }else{
                break;
            }
        }
    }

    /**
     * strIdx -1 means a term from the current inner token; any other value is the id of a stored
     * concept or tag name.
     */
    private TokenSpan enqueue(int start, int end, int pos, int strIdx, int spanSize, boolean incomplete){
        if(strIdx == -1){
            return needPrefix ? addPrefixedTerm(start, end, pos, spanSize) : addTerm(start, end, pos, spanSize);
        }else{
            TokenSpan ts = new TokenSpan(start, end, strIdx, pos, spanSize, 0, true);
            tokenQ.add(ts);
            if(incomplete)this.incompleteSpanQ.add(ts);
            return ts;
        }
    }

    /**
     * Fills the output attributes from the head of tokenQ and returns true; returns false when the
     * queue is empty or concept spans are still waiting for their count.
     */
    private boolean dequeue(){
        if(incompleteSpanQ.isEmpty() && !tokenQ.isEmpty()){
            char[] b = termAtt.buffer();
            TokenSpan tokenSpan = tokenQ.pop();

            int len = tokenStrings.length(tokenSpan.code);
            if(len > b.length)b = termAtt.resizeBuffer(len);
            tokenStrings.getChars(tokenSpan.code, b, 0);
            termAtt.setLength(len);

            offsetAtt.setOffset(tokenSpan.start, tokenSpan.end);
            posIncAtt.setPositionIncrement(tokenSpan.pos);
            flagAtt.setFlags(tokenSpan.flag);
            if(tokenSpan.isSpanSensitive()){
                // Only concept spans carry a payload, holding the number of tokens the span
                // covers.
                PayLoadAware.setPayLoad(payloadAtt, tokenSpan.size, bytesRef, payLoadLength);
            }else{
                payloadAtt.setPayload(null);
            }
            return true;
        }else{
            if(incompleteSpanQ.isEmpty()){
                // Once no span is pending, earlier tokens are no longer searched, so their offsets
                // and term text can be dropped.
                tokenOffsets.clear();
                tokenStrings.reset(lastMarkOnStrings);
            } // else: to be completed
            return false;
        }
    }

    /**
     * Queues two terms at the same offsets; only the first is returned and kept in tokenOffsets,
     * so each inner token counts once in span sizes.
     */
    private TokenSpan addPrefixedTerm(int start, int end, int pos, int spanSize){
        TokenSpan ts = new TokenSpan(start, end, buildTerm(TX_, false), pos, spanSize, 0, false);
        tokenQ.add(ts);
        tokenQ.add(new TokenSpan(start, end, buildTerm(tx_, true), 0, spanSize, 0, false));
        return ts;
    }

    private TokenSpan addTerm(int start, int end, int pos, int spanSize){
        // Unprefixed terms keep the inner tokenizer's flags; prefixed terms get flag 0.
        TokenSpan ts = new TokenSpan(start, end, buildTerm(false), pos, spanSize, tokenizerFlagAtt.getFlags(), false);
        tokenQ.add(ts);
        return ts;
    }

    /**
     * Copies the inner term after the prefix, lowercasing only the copied part, and stores the
     * result in tokenStrings.
     */
    private int buildTerm(String prefix, boolean toLowercase){
        int tokenLen = tokenizerTermAtt.length() + prefix.length();
        char[] b = new char[tokenLen];
        prefix.getChars(0, prefix.length(), b, 0);
        System.arraycopy(tokenizerTermAtt.buffer(), 0, b, prefix.length(), tokenizerTermAtt.length());
        if(toLowercase){
            for(int i = prefix.length();i < tokenLen; ++i)b[i] = Character.toLowerCase(b[i]);
        }
        return tokenStrings.add(b, tokenLen);
    }

    private int buildTerm(boolean toLowercase){
        int tokenLen = tokenizerTermAtt.length();
        char[] b = new char[tokenLen];
        System.arraycopy(tokenizerTermAtt.buffer(), 0, b, 0, tokenizerTermAtt.length());
        if(toLowercase){
            for(int i = 0;i < tokenLen; ++i)b[i] = Character.toLowerCase(b[i]);
        }
        return tokenStrings.add(b, tokenLen);
    }

    /**
     * Drops all per-document state and closes the reader; reset and end both call it.
     */
    private void clear() throws IOException {
        conceptSpanQ.clear();
        tagRanges.clear();
        tagTreeRoot = null;
        tagSymbolMap.clear();
        tokenStrings.clear();
        tokenQ.clear();
        incompleteSpanQ.clear();
        tokenOffsets.clear();
        moreOnStream = false;
        if(reader != null)reader.close();
        lastEndOffset = 0;
        headerOffset = 0;
    }

    /**
     * A queued term, concept span or tag. code is an id in tokenStrings, pos the position
     * increment, and size the number of tokens a concept span covers.
     */
    private static class TokenSpan
    {
        public int start;
        public int end;
        public int code;
        public int pos;
        public int size;
        public int flag;

        public TokenSpan(int start, int end, int code, int pos, int size, int flag, boolean preAnalyzed){
            this.start = start;
            this.end = end;
            this.code = code;
            this.pos = pos;
            this.size = size;
            this.flag = flag;
            // Fixed at construction; completeSpans later changes size but not this flag, so
            // concept spans still get their payload.
            this.spanSensitive = this.size == 0;
            if(preAnalyzed) {
                this.flag |= this.spanSensitive ? FlagSet.CUSTOM_CONCEPT_FLAG_BIT : FlagSet.CUSTOM_TAG_FLAG_BIT;
            }
        }

        public int start(){return start;}

        public int end(){return end;}

        private final boolean spanSensitive;
        public boolean isSpanSensitive(){return spanSensitive;}
    }
}
