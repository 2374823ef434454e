/*
 * Reads the input one sentence at a time into a shared TokenTagRecord, runs the tagger chain (a
 * GlobTagger loaded with negation, family, certainty and history phrases) over that sentence,
 * sorts the tags, and then replays the recorded tokens and their tags as output tokens. The
 * record, the Strings pool and the sentenceBreaks list are shared by the filter, the sentence
 * breaker and the glob tagger. A token's tags come out right after the token and before the next
 * one. reset marks the string pool and end rolls it back, so strings added while streaming are
 * dropped while those added in the constructor stay.
 */
package org.lorratra.nlp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.opennlp.tools.NLPTokenizerOp;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.BytesRef;
import org.lorratra.nlp.taggers.GlobTagger;
import org.lorratra.nlp.taggers.TaggerChain;
import org.lorratra.nlp.util.FlagSet;
import org.lorratra.nlp.util.IntList;
import org.lorratra.nlp.util.Strings;
import org.lorratra.opennlp.OpenNLPCharTokenizer;
import org.lorratra.opennlp.OpenNLPSentenceBreaker;

/**
 * Records token data and applies {@link Tagger}s to it.
 */
public final class TaggerFilter extends TokenFilter {

    /**
     * Shared string pool: recorded token text is kept as ranges into its buffer, and tag names are
     * ids from it.
     */
    public final Strings strings;
    /**
     * stores indexes of sentence breaks.
     */
    public final IntList sentenceBreaks;
    /**
     * Chain holding the phrase taggers; the sentence breaker is not part of it and is fed directly
     * by nextSentence.
     */
    private final Tagger tagger;
    private final TokenTagRecord tokenRecord;
    private final OpenNLPSentenceBreaker sentenceBreaker;
    // mark strings' used size
    private int[] stringsMark;
    /**
     * Output cursor in half-token steps: the value / 2 is the token, and the parity picks the
     * recallToken form (0) or the recallLowerToken form (1) when prefixed output is on; with it
     * off the cursor steps by 2, so parity stays 0.
     */
    private int nextTokenDoubled;
    /**
     * Index into tokenRecord.tags, read as (token ordinal, tag) pairs, so it always moves by 2.
     */
    private int nextTag;
    /**
     * Last result of input.incrementToken, stored inside nextSentence.
     */
    private boolean moreTokensAvailable = true;
    /**
     * Tokens of the current sentence not yet fully emitted; at 0 the leftover tags are drained and
     * the next sentence is loaded.
     */
    private int tokenCount = 0;

    /**
     * Pairs of (token ordinal, slot in payloads) for tokens whose payload was kept.
     */
    private final IntList payloadList;
    private BytesRef[] payloads;
    private int payloadsUsed = 0;
    /**
     * When true each plain token is emitted twice, first through recallToken and then through
     * recallLowerToken; when false only once.
     */
    private final boolean wordTokenPrefix;

    private final FlagsAttribute flagsAtt = addAttribute(FlagsAttribute.class);
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
    private final PositionIncrementAttribute posIncAttribute = addAttribute(PositionIncrementAttribute.class);

    TaggerFilter(TokenStream in, NlpParams params, NLPTokenizerOp tokenizerOp, boolean prefixWordToken) {
        super(in);
        this.wordTokenPrefix = prefixWordToken;


        strings = new Strings();
        sentenceBreaks = new IntList();

        // initialize taggers
        // list of taggers
        final ArrayList<Tagger> taggers;
        {
            taggers = new ArrayList<>();

            tokenRecord = new TokenTagRecord();
            // The record and the char tokenizer built below share this pool, so string ids from
            // either refer to the same entries.
            tokenRecord.strings = strings;

            // add further taggers to chain here
            final TaggerChain chain = new TaggerChain();
            // The chain gets the list itself, so taggers added to it afterwards still run.
            chain.taggers = taggers;
            tagger = chain;

            final OpenNLPSentenceBreaker breaker = new OpenNLPSentenceBreaker();
            breaker.tokenRecord = tokenRecord;
            breaker.sentenceBreaks = sentenceBreaks;
            breaker.load(params.delimiters);
            sentenceBreaker = breaker;

            // phrasal taggers
            final GlobTagger globTagger = new GlobTagger();
            globTagger.tokenRecord = tokenRecord;
            globTagger.sentenceBreaks = sentenceBreaks;
            taggers.add(globTagger);


            // Inner-class loader bound to globTagger; phrases added through it end up in that
            // tagger.
            final GlobTagger.Loader loader = globTagger.new Loader();

            loader.tokenizer = new OpenNLPCharTokenizer(tokenizerOp, strings);

            // Each phrase group is loaded only when its list is present, and gets three tag ids:
            // the base name and its P- and A-prefixed forms.
            if (params.negationPhrases != null) {
                loader.addPhrases(params.negationPhrases,
                        strings.add("POL_NEG"),
                        strings.add("PPOL_NEG"),
                        strings.add("APOL_NEG"));
            }

            if (params.familyPhrases != null) {
                loader.addPhrases(params.familyPhrases,
                        strings.add("TG_FAMILY"),
                        strings.add("PTG_FAMILY"),
                        strings.add("ATG_FAMILY"));
            }

            if (params.certaintyPhrases != null) {
                loader.addPhrases(params.certaintyPhrases,
                        strings.add("CT_UNCERTAIN"),
                        strings.add("PCT_UNCERTAIN"),
                        strings.add("ACT_UNCERTAIN"));
            }

            if (params.historyPhrases != null) {
                loader.addPhrases(params.historyPhrases,
                        strings.add("TG_HISTORY"),
                        strings.add("PTG_HISTORY"),
                        strings.add("ATG_HISTORY"));
            }

            // Runs once, after every addPhrases call.
            loader.load();
        }

        payloadList = new IntList();
        // Initial slot count; recordPayload doubles it when full.
        payloads = new BytesRef[10];
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        // The record is reset before the pool mark is taken.
        tokenRecord.reset(this);
        stringsMark = tokenRecord.strings.mark();
        clear();
    }

    /**
     * Emits the next pending tag of the given token, if any. Tags of tokens
     * flagged {@link FlagSet#NOT_EOB_OR_EOS} are skipped.
     *
     * @param tokenOrdinal the token whose tags are checked
     * @return {@code true} if a tag was recalled into the attributes
     */
    private boolean incrementTag(int tokenOrdinal) {

        final IntList tags = tokenRecord.tags;
        // Only the pair under the cursor is compared, so this depends on sortTags having grouped
        // each token's tags in token order.
        if (nextTag < tags.length && tokenOrdinal == tags.items[nextTag]) {
            nextTag += 2;

            // Tokens flagged NOT_EOB_OR_EOS emit no tags: all their pairs are passed over at once
            // and false is returned.
            if (!tokenRecord.hasFlag(tokenOrdinal, FlagSet.NOT_EOB_OR_EOS)) {
                // nextTag - 2 is the pair just consumed.
                tokenRecord.recallTag(nextTag - 2, tokenOrdinal);
                return true;
            } else {
                while (nextTag < tags.length && tags.items[nextTag] == tokenOrdinal) {
                    nextTag += 2;
                }
            }
        }
        return false;
    }

    private boolean hasTag(int tokenOrdinal) {
        final IntList tags = tokenRecord.tags;
        return (nextTag < tags.length && tokenOrdinal == tags.items[nextTag]);
    }

    @Override
    public boolean incrementToken() throws IOException {

        // Before a new sentence replaces the record, or the input ends, drain tags still pending
        // on the last token of this one; nextSentence and the end-of-input check would drop them.
        if (tokenCount == 0 && incrementTag(nextTokenDoubled / 2 - 1)) {
            return true;
        }
        // check if buffer contains tokens or load the next sentence
        if (tokenCount == 0 && moreTokensAvailable) {

            // Returns the number of tokens read, which is 0 only when the input ended before any
            // token.
            tokenCount = nextSentence();
            if (tokenCount > 0) {
                tagger.process();
                // Sorting must follow processing, because incrementTag walks the tags in token
                // order.
                tokenRecord.sortTags();

                nextTokenDoubled = 0;
                nextTag = 0;
                tokenCount = tokenRecord.tokens.length;
            }
        }

        // check EOF
        if (tokenCount == 0 && !moreTokensAvailable) {
            clear();
            return false;
        }

        final int nextToken = nextTokenDoubled / 2;
        // Each call emits at most one tag of currentToken without moving the token cursor, so
        // calls keep returning here until its tags are used up; before the first token, and
        // between a token's two forms, no tag is checked against currentToken's pairs a second
        // time because nextTag has already passed them.
        final int currentToken = nextToken - 1;
        final IntList tokens = tokenRecord.tokens;
        // Clears payload and flags so values from the previous output token don't carry over.
        clearAttributes();

        // check tag
        if (incrementTag(currentToken)) {
            return true;
        }

        // check token
        if (nextToken < tokens.length) {
            final int parity = nextTokenDoubled % 2;

            if (parity == 0) {
                // Tokens flagged NOT_EOB_OR_EOS are emitted once, with their stored payload, and
                // without the prefixed form.
                final boolean skipPrefix = tokenRecord.hasFlag(nextToken, FlagSet.NOT_EOB_OR_EOS);
                tokenRecord.recallToken(nextToken, skipPrefix | !wordTokenPrefix);

                if (skipPrefix) {
                    recallPayload(nextToken);
                    tokenCount--;

                    // Together with the step below this moves the cursor by 2, passing over the
                    // second form: for example 4 becomes 6, token 2 to token 3.
                    if (wordTokenPrefix) {
                        nextTokenDoubled++;
                    }
                } else if (!wordTokenPrefix) {
                    // With prefixing off the token is finished after one output; with it on, the
                    // count drops on the second form instead.
                    tokenCount--;
                }
                // Only the first form gets the record's flags; the second form keeps the cleared
                // flags.
                flagsAtt.setFlags(tokenRecord.flagValue(nextToken));
            } else {
                tokenRecord.recallLowerToken(nextToken);
                tokenCount--;
            }

            if (wordTokenPrefix) {
                nextTokenDoubled++;
            } else {
                nextTokenDoubled += 2;
            }

            return true;
        }

        return false;
    }

    /**
     * Loads one sentence from {@link #input} by reading tokens up through an
     * {@link OpenNLPSentenceBreaker EOS token}. A call to {@code nextSentence}
     * clears any data written during the previous {@code nextSentence} call.
     * <p/>
     * Before returning token data is archived with the result of
     * <code>{@link OpenNLPSentenceBreaker#tokenAt(int, int, org.apache.lucene.analysis.tokenattributes.FlagsAttribute) sentenceBreaker.tokenAt}(i, strings.add(termAtt.buffer(), termAtt.length()), flagsAtt)</code>.
     *
     *
     * @return the number of tokens recorded.
     *
     * @throws IOException
     */
    public int nextSentence() throws IOException {
        int cnt = 0;
        int strIdx;
        boolean skipped, endOfSentence = false;
        int stringId, i = 0;

        clear();
        // Record and breaker are reset so the new sentence starts at ordinal 0.
        tokenRecord.reset(this);
        sentenceBreaker.reset();

        // Stops after a token carrying the EOS bit or when the input ends; moreTokensAvailable
        // keeps the last result either way.
        while (!endOfSentence && (moreTokensAvailable = input.incrementToken())) {

            stringId = strings.add(termAtt.buffer(), termAtt.length());
            // The record stores the term as a start/end range within the pool buffer.
            strIdx = strings.startIndex(stringId);
            skipped = 0 != (flagsAtt.getFlags() & FlagSet.NOT_EOB_OR_EOS);

            tokenRecord.recordTokenWithFlag(strIdx, strIdx + termAtt.length(), flagsAtt.getFlags());
            tokenRecord.recordOffset(offsetAtt.startOffset(), offsetAtt.endOffset());
            tokenRecord.recordPosition(posIncAttribute.getPositionIncrement());

            // tokenAt sees flagsAtt before the EOS test below, so the bits present after it
            // returns decide the sentence end.
            sentenceBreaker.tokenAt(i++, stringId, flagsAtt);
            if (skipped) {
                // i was already incremented, so i - 1 is this token's ordinal.
                recordPayload(i - 1);
            }

            endOfSentence = 0 != (flagsAtt.getFlags() & FlagSet.EOS_FLAG_BIT);
            cnt++;
        }
        if (cnt > 0) {
            // A non-empty sentence gets one more offset (0, 0) and position increment 1, and the
            // breaker is told it ended.
            tokenRecord.recordOffset(0, 0);
            tokenRecord.recordPosition(1);
            sentenceBreaker.end();
        }

        return cnt;
    }

    /**
     * Also sets moreTokensAvailable, so nextSentence is willing to read again.
     */
    private void clear() {
        moreTokensAvailable = true;
        tokenCount = 0;
        payloadsUsed = 0;

        payloadList.clear();
        // Drops the references held for the previous sentence's payloads.
        Arrays.fill(payloads, null);
    }

    private void recordPayload(final int i) {
        final BytesRef pl = payloadAtt.getPayload();
        if (pl == null) {
            return;
        }
        // Ordinals arrive in increasing order, so the list stays sorted for the binary search in
        // recallPayload.
        payloadList.add(i);
        payloadList.add(payloadsUsed);

        if (payloadsUsed == payloads.length) {
            // Grows by doubling: 10 slots become 20, then 40.
            payloads = Arrays.copyOf(payloads, payloadsUsed * 2);
        }
        // Deep copy, so the stored bytes don't share the attribute's array.
        payloads[payloadsUsed++] = BytesRef.deepCopyOf(pl);
    }

    private void recallPayload(final int i) {
        // The found index counts pairs, as the idx * 2 + 1 lookup of the slot shows.
        final int idx = payloadList.binarySearch(2, 0, i);
        // A negative result means no payload was kept, and the attribute stays as clearAttributes
        // left it.
        if (0 <= idx) {
            final BytesRef pl = payloads[payloadList.items[idx * 2 + 1]];
            payloadAtt.setPayload(pl);
        }
    }

    @Override
    public void end() throws IOException {
        super.end();
        tokenRecord.recallEnd();
        // Discards strings added since reset.
        tokenRecord.strings.reset(stringsMark);
    }
}
