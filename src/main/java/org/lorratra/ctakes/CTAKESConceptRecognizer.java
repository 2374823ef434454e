/*
 * Adds dictionary concept tags to a Lucene token stream, one sentence at a time. nextSentence
 * buffers input tokens in tokenRecord until one carries the end-of-sentence flag bit. lookup
 * matches the buffered word tokens against DictionaryLoader's concept dictionary and collects hits
 * in tagSpans, and buildTags turns them into per-token tag lists. incrementToken then replays each
 * buffered token and, right after it, that token's concept tags, each followed by its semantic
 * groups, all stacked at position increment 0. The counters tokenNum, tagNum and grpNum carry this
 * replay across calls, and reset clears them and the buffered sentence.
 */
package org.lorratra.ctakes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.util.BytesRef;
import org.lorratra.fsm.MachineIdentifiedOffset;
import org.lorratra.nlp.TokenTagRecord;
import org.lorratra.nlp.util.FlagSet;
import org.lorratra.nlp.util.IntList;
import org.lorratra.nlp.util.PayLoadAware;
import org.lorratra.nlp.util.Strings;

public final class CTAKESConceptRecognizer extends TokenFilter {

    /**
     * One tag to emit: text follows the prefix in the term, start and end are character offsets
     * over the matched words, size is the word count written as payload, and semanticGroup, which
     * may be null, lists groups emitted after the tag.
     */
    public static record ConceptTag(char[] text, int start, int end, int size, char[][] semanticGroup){}

    /**
     * Prefix of the extra tokens that carry a tag's semantic groups; it is static and mutable, so
     * a change affects every instance.
     */
    public static String semanticGroupPrefix = "SMG";

    private final Set<String> excludedPosTypes;
    private final List<String> tokenTypes;
    private final String tagPrefix;
    /**
     * One slot per buffered token index holding the tags that start at that token, or null when
     * there are none.
     */
    private final List<List<ConceptTag>> tags = new ArrayList<>();
    private final ConceptSpans tagSpans;
    /**
     * -1 while original tokens are replayed; otherwise the index of the next tag of token
     * tokenNum-1 to emit.
     */
    private int tagNum = -1;
    /**
     * Semantic groups of tag tagNum-1 still to emit, counted down to 0.
     */
    private int grpNum = 0;
    /**
     * Index of the next buffered token to replay; it equals tokens.length once the sentence is
     * fully emitted.
     */
    private int tokenNum = 0;
    private boolean moreTokensAvailable = true;
    private final BytesRef payLoad;
    private final int payLoadLength;
    private final TokenTagRecord tokenRecord;
    private final IntList payloadList;
    /**
     * Maps a word index, which counts only tokens without custom, tag or Lucene flag bits, to its
     * index in tokenRecord.
     */
    private final IntList wordToken2TokenRecordIndex;
    /**
     * Maps a tokenRecord index back to its word index, or -1 for flagged tokens that are not
     * words.
     */
    private final IntList tokenRecordItem2wordTokenIndex;
    private final PatternFinder patternFinder;

    private final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);
    private final FlagsAttribute flagsAtt = addAttribute(FlagsAttribute.class);
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
    private final PositionIncrementAttribute positionIncrementAtt =
        addAttribute(PositionIncrementAttribute.class);
    
    public CTAKESConceptRecognizer(TokenStream tokenStream, Set<String> excludedTypes,
        String prefix, int maxTokenInSpan, boolean longestMatchOnly)
    {
        super(tokenStream);
        excludedPosTypes = excludedTypes != null ? excludedTypes : new HashSet<>();
        tagPrefix = prefix;
        // One payload byte suffices up to 255 words per span: 255 gives 1 byte, while 300 gives
        // max(255,300)=300 >= 256, so 2 bytes.
        payLoadLength = Math.max(255,maxTokenInSpan) >= 256 ? 2 : 1;
        payLoad = new BytesRef(payLoadLength);
        tokenRecord = new TokenTagRecord();
        tokenRecord.strings = new Strings();
        payloadList = new IntList();
        wordToken2TokenRecordIndex = new IntList();
        tokenRecordItem2wordTokenIndex = new IntList();
        tokenTypes = new ArrayList<>();
        tagSpans = new ConceptSpans(longestMatchOnly);
        patternFinder = new PatternFinder();
    }
    
    @Override
    public boolean incrementToken() throws IOException {
        // The input is exhausted and no sentence is buffered, so the stream ends.
        if(!moreTokensAvailable && tokenNum == 0 && tokenRecord.tokens.length == 0) {
            clear();
            return false;
        }
        // The whole sentence was replayed; any tags of its last token are emitted first, and only
        // then is the next sentence read.
        if(tokenNum == tokenRecord.tokens.length) {
            if(tagNum != -1) {
                nextTag();
                return true;
            }
            if(!nextSentence()) {
                clear();
                return false;
            }
            // Per-sentence tag state is rebuilt for the newly buffered tokens before replay
            // restarts at token 0.
            tags.clear();
            tagSpans.clear();
            lookup();
            tokenNum = 0;
            tagNum = -1;
        }
        clearAttributes();
        if(tagNum == -1) {
            // Restores the buffered token's term, with its flags, payload and type, into the
            // cleared attributes.
            tokenRecord.recallTokenUnprefixed(tokenNum);
            flagsAtt.setFlags(tokenRecord.flagValue(tokenNum));
            // A zero payload is treated as no payload and leaves the attribute unset.
            if(payloadList.items[tokenNum] != 0) {
                setPayLoad(payloadList.items[tokenNum]);
            }
            typeAtt.setType(tokenTypes.get(tokenNum));
            // Switches to tag mode so the following calls emit this token's tags before the next
            // token.
            if(tags.get(tokenNum) != null && !tags.get(tokenNum).isEmpty()) {
                ++tagNum;
            }
            ++tokenNum;
        } else {
            nextTag();
        }
        return true;
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        moreTokensAvailable = true;
        // Drops any tokenRecord the pattern finder held; lookup hands it the new one per sentence.
        patternFinder.reset(null);
        clear();
        resetTokenRecord();
    }

    private void clear() {
        tokenNum = 0;
        tags.clear();
        tagSpans.clear();
        tagNum = -1;
        grpNum = 0;
    }

    private void resetTokenRecord() {
        tokenRecord.reset(this);
        tokenRecord.strings.reset(new int[2]);
        payloadList.clear();
        wordToken2TokenRecordIndex.clear();
        tokenRecordItem2wordTokenIndex.clear();
        tokenTypes.clear();
    }

    private boolean nextSentence() throws IOException {
        boolean endOfSentence = false;
        resetTokenRecord();
        // Stops after the token with the end-of-sentence bit, or when the input runs out;
        // moreTokensAvailable records which happened.
        while(!endOfSentence && (moreTokensAvailable = input.incrementToken())) {
            tokenRecord.recordCurrentToken();
            tokenRecord.recordCurrentOffset();
            tokenRecord.recordCurrentPosition();
            tokenRecord.recordCurrentFlag();
            payloadList.add(PayLoadAware.getPayload(payloadAtt));
            endOfSentence = 0 != (flagsAtt.getFlags() & FlagSet.EOS_FLAG_BIT);
            tokenTypes.add(typeAtt.type());
            // Flagged tokens are kept for replay but get no word index, so multi-word concepts are
            // matched across them.
            if((flagsAtt.getFlags() & (FlagSet.CUSTOM_FLAGS_BITS | FlagSet.TAG_FLAG_BIT |
                    FlagSet.LUCENE_TOKEN_BIT)) != 0)
            {
                tokenRecordItem2wordTokenIndex.add(-1);
                continue;
            }
            wordToken2TokenRecordIndex.add(tokenRecord.tokens.length-1);
            tokenRecordItem2wordTokenIndex.add(wordToken2TokenRecordIndex.length-1);
        }
        return tokenRecord.tokens.length > 0;
    }
    
    private void lookup() {
        final Strings strings = tokenRecord.strings;
        final char[] buffer = strings.buffer();
        patternFinder.reset(tokenRecord);
        List<UmlsConcept> rareWordHits;
        MachineIdentifiedOffset contextMatch = PatternFinder.NO_MATCH;
        for(int i = 0, t, j, l; i < tokenRecord.tokens.length; ++i) {
            // Grows tags so that every token index, matched or not, has a slot before buildTags
            // fills it.
            if(tags.size() == i) {
                tags.add(null);
            }
            // Only word tokens are looked up in the dictionary.
            if((tokenRecord.flagValue(i) & (FlagSet.CUSTOM_FLAGS_BITS |
                    FlagSet.TAG_FLAG_BIT | FlagSet.LUCENE_TOKEN_BIT)) != 0)
            {
                continue;
            }
            t = tokenRecord.tokens.items[i];
            rareWordHits = DictionaryLoader.CONCEPT_DICTIONARY.get(buffer,
                strings.startIndex(t),strings.length(t));
            if(rareWordHits == null) {
                continue;
            }
            for(UmlsConcept rareWordHit : rareWordHits) {
                if(rareWordHit.count == 1) {
                    // Pattern matches are consumed in order as i rises; those ending at or before
                    // i can no longer cover it.
                    while(contextMatch != null && contextMatch.end <= i) {
                        contextMatch = patternFinder.nextMatch();
                    }
                    // A single-word hit is dropped when a pattern match covers the token or its
                    // type is in the excluded set.
                    if((contextMatch != null && contextMatch.start <= i && i < contextMatch.end) ||
                            excludedPosTypes.contains(tokenTypes.get(i)))
                    {
                        continue;
                    }
                    pushHit(i, rareWordHit.cui, tokenRecord.offsets.items[i * 2], 
                        tokenRecord.offsets.items[i * 2 + 1], 1);
                    continue;
                }
                // index counts back from the looked-up word to the concept's first word: if the
                // hit word has word index 5 and index 1, the concept starts at word 4, and t
                // becomes that word's record index.
                j = tokenRecordItem2wordTokenIndex.items[i] - rareWordHit.index;
                t = 0 <= j && j < wordToken2TokenRecordIndex.length ? 
                    wordToken2TokenRecordIndex.items[j] : -1;
                if(t == -1) {
                    continue;
                }
                // l is the word index of the concept's last word; with j=4 and count 2 it is 5,
                // then mapped to its record index, or to tokens.length when the concept would run
                // past the sentence.
                l = j + rareWordHit.count -  1;
                l = 0 <= l && l < wordToken2TokenRecordIndex.length ? 
                    wordToken2TokenRecordIndex.items[l] : tokenRecord.tokens.length;
                if(l == tokenRecord.tokens.length ||
                        !compare(rareWordHit.text, j, j + rareWordHit.count))
                {
                    continue;
                }
                // The tag spans from the start offset of the first word to the end offset of the
                // last word.
                pushHit(t, rareWordHit.cui, tokenRecord.offsets.items[t * 2], 
                    tokenRecord.offsets.items[l * 2 + 1], rareWordHit.count);
            }
        }
        buildTags();
    }
    
    private void addHit(int i, char[] cui,int start, int end, int count) {
        if(tags.get(i) == null) {
            tags.set(i, new ArrayList<>());
        }
        tags.get(i).add(new ConceptTag(cui, start, end, count, getBestSemanticGroup(cui)));
    }
    
    private void pushHit(int i, char[] cui,int start, int end, int count) {
        tagSpans.push(cui, start, end, i, count);
    }

    private void buildTags() {
        tagSpans.buildTags(tags, this::getBestSemanticGroup);
    }

    /**
     * Wraps the dictionary's single best group in a one-element array, or returns null when there
     * is none.
     */
    private char[][] getBestSemanticGroup(char[] chars) {
        char[] group = DictionaryLoader.getBestSemanticGroup(chars, 0, chars.length);
        return group == null ? null : new char[][]{group};
    }

    /**
     * Checks that words start to end-1, lowercased, spell the concept exactly with one space
     * between words.
     */
    private boolean compare(char[] concept, int start, int end) {
        char[] buffer = tokenRecord.strings.buffer();
        int clen = concept.length;
        int i = 0;
        int j = start;
        int k = -1;
        int m = -2;
        int t;
        while(i < clen && j < end) {
            t = tokenRecord.tokens.items[wordToken2TokenRecordIndex.items[j++]];
            k = tokenRecord.strings.startIndex(t);
            m = tokenRecord.strings.endIndex(t);
            while(k < m && i < clen && concept[i] == Character.toLowerCase(buffer[k])) {
                ++i;
                ++k;
            }
            // Stops when a word was not fully matched, the concept is used up, or the next concept
            // character is not the word separator, which is stepped over otherwise.
            if(k != m || i == clen || concept[i] != ' ') {
                break;
            }
            ++i;
        }
        // For concept "heart attack" and words "Heart","attack" all three hold; with "attacks" the
        // concept is used up but k stops before m, so the match fails.
        return i == clen && j == end && k == m;
    }

    private void resetTag(int tokenIdx) {
        // Leaves tag mode once every tag of the token and the last tag's groups have been emitted.
        if(tagNum == tags.get(tokenIdx).size() && grpNum == 0) {
            tagNum = -1;
        }
    }

    private void nextTag() {
        int tokenIdx = tokenNum-1;
        // Groups of the tag emitted last come before the token's next tag.
        if(grpNum > 0 && tagNum > 0) {
            ConceptTag t = tags.get(tokenIdx).get(tagNum-1);
            // Counting grpNum down yields the groups in array order: with 2 groups, grpNum 2 picks
            // index 0 and grpNum 1 picks index 1.
            setAttributes(tokenIdx, t.semanticGroup[t.semanticGroup.length -grpNum--],
                semanticGroupPrefix, t.start, t.end);
            setPayLoad(t.size);
            resetTag(tokenIdx);
            return;
        }
        ConceptTag tag = tags.get(tokenIdx).get(tagNum++);
        // Sets how many group tokens must follow this tag.
        grpNum = tag.semanticGroup != null && tag.semanticGroup.length > 0 ? tag.semanticGroup.length : 0;
        setAttributes(tokenIdx, tag.text, tagPrefix, tag.start, tag.end);
        setPayLoad(tag.size);
        resetTag(tokenIdx);
    }

    /**
     * Builds the term as prefix, '_' and content: prefix "X" and content "abc" give "X_abc" of
     * length 5.
     */
    private void setAttributes(int tokenIdx, char[] content, String prefix, int start, int end) {
        int prefixLen = prefix.length();
        int tagLen = content.length + prefixLen + 1;
        char[] b = termAtt.buffer();
        if(tagLen > b.length) {
            b = termAtt.resizeBuffer(tagLen);
        }
        prefix.getChars(0, prefixLen, b, 0);
        b[prefixLen] = '_';
        System.arraycopy(content, 0, b, prefixLen+1, content.length);
        termAtt.setLength(tagLen);
        // Increment 0 stacks the tag on the position of the token it follows.
        positionIncrementAtt.setPositionIncrement(0);
        offsetAtt.setOffset(start, end);
        // Keeps the source token's flags and adds the CUI bit.
        flagsAtt.setFlags(tokenRecord.flagValue(tokenIdx) | FlagSet.CUI_FLAG_BIT);
    }

    /**
     * Writes the value in payLoadLength bytes into the shared payLoad buffer.
     */
    private void setPayLoad(int i) {
        PayLoadAware.setPayLoad(payloadAtt, i, payLoad, payLoadLength);
    }
}
