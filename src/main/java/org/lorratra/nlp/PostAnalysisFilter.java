package org.lorratra.nlp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;
import org.lorratra.nlp.util.FlagSet;
import org.lorratra.nlp.util.PayLoadAware;
import org.lorratra.nlp.util.TagSpanTree;

/**
 * This Filter post-processes tagged analysis output. It should be added last
 * after all other filters have been processed.
 * 
 * With token prefixes enabled, every document token is emitted twice at the
 * same position: once as 'TX_[term]' with the original case and once as
 * 'tx_[term]' lowercased. Without prefixes the token is emitted unchanged.
 * 
 * Span-sensitive artifacts are collected and emitted next to the tokens they
 * start at, with a payload holding the number of tokens they span and a
 * concept id. Tag artifacts are attached to every token pair whose span they
 * cover.
 * 
 * Tokens are buffered in groups until a token starts a new position beyond the
 * end of all buffered artifacts; each group is then aligned, sorted and emitted.
 */
public final class PostAnalysisFilter extends TokenFilter {

    /**
     * Prefix strings applied by termWithPrefix; the char arrays below hold the same letters for
     * buffer comparison without building a String.
     */
    private static final String TX_ = "TX_";
    private static final String tx_ = "tx_";

    private static final char[] TX_C = new char[]{'T', 'X', '_'};
    private static final char[] tx_C = new char[]{'t', 'x', '_'};
    private static final char[] CUI_C = new char[]{'C', 'U', 'I', '_'};
    
    /**
     * Uses addAttribute rather than getAttribute so a source lacking offsets compares as having
     * one and never throws.
     */
    private static final Comparator<AttributeSource> START_OFFSET_CMP = 
        Comparator.comparing(src -> src.addAttribute(OffsetAttribute.class), 
                Comparator.comparingInt(OffsetAttribute::startOffset));
    
    private static final Comparator<AttributeSource> END_OFFSET_CMP = 
            Comparator.comparing(src -> src.addAttribute(OffsetAttribute.class), 
                    Comparator.comparingInt(OffsetAttribute::endOffset));
    
    //Sort order: by start offset, then TX_ tokens before tx_ tokens before all others,
    //then by text, then by end offset.
    private static final Comparator<AttributeSource> ATTR_SOURCE_CMP = START_OFFSET_CMP
            .thenComparing(src -> src.addAttribute(CharTermAttribute.class), 
                    PostAnalysisFilter::compareTextWithBuckets)
            .thenComparing(END_OFFSET_CMP);
    
    /**
     * These are this filter's own attributes, which nextToken overwrites by copying a buffered
     * token into them.
     */
    private final OffsetAttribute inputOffsetAttr;
    private final PositionIncrementAttribute inputPosAttr;
    private final CharTermAttribute termAttr;
    /**
     * Buffered tokens of the current group. With prefixes on they always come in TX_/tx_ pairs,
     * TX_ at even indices, which align relies on.
     */
    private List<AttributeSource> processedTokens = new ArrayList<>();
    /**
     * Count of valid entries in processedTokens; nextToken resets it to 0 when a group is
     * exhausted.
     */
    private int processedTokensLen = 0;
    /**
     * Reset only in reset(), so concept ids keep counting across groups within one stream.
     */
    private int nextConceptId = 0;
    private int currentProcessedTokenIndex;
    private final List<AttributeSource> spanSensitiveList = new ArrayList<>();
    private int spanSensitiveIndex;
    /**
     * Largest end offset of the buffered span-sensitive artifacts; a new group is only started
     * after a token that begins past it.
     */
    private int maxConceptEndOffset;
    private final List<TagSpanTree<AttributeSource>> tagIntervalNodeList = new ArrayList<>();
    /**
     * Input token that closed the previous group; it must be processed first when the next group
     * starts.
     */
    private AttributeSource readAheadToken;
    private final boolean addTokenPrefix;
    private final boolean tolerateMisalignment;

    public PostAnalysisFilter(TokenStream input) {
        this(input, true);
    }
    
    @Override
    public void end() throws IOException{
        super.end();
        // The shared four-byte buffer used for concept ids is cleared so the next stream starts
        // writing at position 0.
        byteBuffer.clear();
    }
    
    @Override
    public void reset() throws IOException{
        super.reset();
        nextConceptId = 0;
        // A consumer that stopped early leaves a group behind; none of it reaches the next stream.
        clearGroup();
        readAheadToken = null;
    }

    // Drops the state of the current group of tokens.
    private void clearGroup() {
        spanSensitiveIndex = 0;
        maxConceptEndOffset = 0;
        processedTokensLen = 0;
        currentProcessedTokenIndex = 0;
        processedTokens.clear();
        spanSensitiveList.clear();
        tagIntervalNodeList.clear();
    }
    
    ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.BYTES);
    
    public PostAnalysisFilter(TokenStream input, boolean addTokenPrefix) {
        this(input, addTokenPrefix,false);
    }

    public PostAnalysisFilter(TokenStream input, boolean addTokenPrefix, boolean tolerateMisalignment) {
        super(input);
        inputOffsetAttr = addAttribute(OffsetAttribute.class);
        inputPosAttr = addAttribute(PositionIncrementAttribute.class);
        termAttr = addAttribute(CharTermAttribute.class);
        this.addTokenPrefix = addTokenPrefix;
        this.tolerateMisalignment = tolerateMisalignment;
    }

    /**
     * Emits the next buffered token. When the buffer is empty, reads input
     * tokens into a new group until a token starts a new position past the end
     * of all buffered artifacts; that token is kept for the following group.
     *
     * @return false when there are no further tokens
     * @throws IOException
     */
    @Override
    public boolean incrementToken() throws IOException {
        boolean ret = true;
        if(!nextToken()){
            while(input.incrementToken()){
                // A group is cut only at a real position step (increment 1) beyond every buffered
                // artifact, so no artifact spans two groups.
                if(processedTokensLen > 0 
                        && inputPosAttr.getPositionIncrement() == 1
                        && inputOffsetAttr.startOffset() > maxConceptEndOffset){
                    // The closing token is cloned because input's attributes are overwritten by
                    // the next read.
                    readAheadToken = input.cloneAttributes();
                    break;
                }
                
                processInputToken(input);
            }
            // If input ended with nothing buffered, this returns false and the stream is over.
            ret = nextToken();
        }
        return ret;
    }

    /**
     * Returns a processed token by copying the attributes from the processed token using copyTo(Attribute)
     *
     * @return false when there are no further tokens to process
     */
    private boolean nextToken() {
        if (currentProcessedTokenIndex < processedTokensLen) {
            clearAttributes();
            // before the first token of a group is emitted,
            // align the buffered tokens with the collected artifacts and tags
            
            if(currentProcessedTokenIndex == 0 && addTokenPrefix){
                
                processedTokens = align();
                processedTokensLen = processedTokens.size();
            }
            

            AttributeSource curToken = processedTokens.get(currentProcessedTokenIndex++);
            // Tokens may lack attributes this filter has; clearAttributes above prevents values
            // from the previous token leaking through.
            curToken.copyTo(this);
            return true;
        } else {
            // The group is exhausted: reset all group state, then seed the next group with the
            // read-ahead token so it is not lost.
            clearGroup();
            if(readAheadToken != null){
                processInputToken(readAheadToken);
            }
            readAheadToken = null;
            return false;
        }
    }
    
    private void processInputToken(AttributeSource attributeSource){
        CharTermAttribute termAtt = attributeSource.addAttribute(CharTermAttribute.class);
        OffsetAttribute offsetAtt = attributeSource.addAttribute(OffsetAttribute.class);
        FlagsAttribute flagAttribute = attributeSource.addAttribute(FlagsAttribute.class);
        final int startOffset = offsetAtt.startOffset();
        final int endOffset = offsetAtt.endOffset();
        if ((flagAttribute.getFlags() & FlagSet.LUCENE_TOKEN_BIT) != 0) {//is a token in the document
            // End-of-sentence markers are dropped entirely.
            if((flagAttribute.getFlags() & FlagSet.EOS_FLAG_BIT) != 0){
                return;
            }
            FlagsAttribute lastFlg = processedTokensLen > 0? 
                    processedTokens.get(processedTokensLen - 1).addAttribute(FlagsAttribute.class)
                    : null;
            // An empty term undoes the last one or two buffered entries by shrinking the count;
            // the entries stay in the list. At the start of a group there is nothing to undo.
            if (termAtt.length()== 0) { 
                // nothing to process
                processedTokensLen = Math.max(0, processedTokensLen - (addTokenPrefix? 2 : 1));
            } else if(lastFlg != null 
                    && ((lastFlg.getFlags() & FlagSet.LUCENE_TOKEN_BIT) == 0)) {
                // if previous token was not a lucene token, insert this token before it.
                if(addTokenPrefix){
                    // Inserting before the last pair keeps document tokens ahead of a trailing
                    // non-document token.
                    buildToken(attributeSource, TX_, false, 1, processedTokensLen - 2);//insert TX_ before tx_
                    buildToken(attributeSource, tx_, true, 0, processedTokensLen - 1);
                    processedTokensLen += 2;
                } else {
                    //only insert token with original case
                    buildToken(attributeSource, "", false, 1, processedTokensLen - 1);
                    processedTokensLen++;
                }
            } else if(addTokenPrefix){
                // previous token was a lucene token or there is none
                buildToken(attributeSource, TX_, false, 1, processedTokensLen++);
                buildToken(attributeSource, tx_, true, 0, processedTokensLen++);
            } else {
                //only insert token with original case
                buildToken(attributeSource, "", false, 1, processedTokensLen++);
            }
            
        }  else if (addTokenPrefix && (flagAttribute.getFlags() & FlagSet.SPAN_SENSITIVE_BITS) != 0) {//is a span sensitive artifact
            // Artifacts are only collected with prefixes on; without prefixes they fall through to
            // the last branch as plain tokens.
            maxConceptEndOffset = Math.max(maxConceptEndOffset, endOffset);
            spanSensitiveList.add(attributeSource.cloneAttributes());
        }  else if (addTokenPrefix && (flagAttribute.getFlags() & FlagSet.TAG_BITS) != 0) {//is a span matcher on surface
            // Cloned from attributeSource, so a read-ahead tag keeps its own term and payload.
            AttributeSource cloned = attributeSource.cloneAttributes();
            cloned.getAttribute(PositionIncrementAttribute.class)
            .setPositionIncrement(0);
            CharTermAttribute clonedTerm 
                    = cloned.getAttribute(CharTermAttribute.class);
            // Tags are stored by offset range with a surface test comparing their term text
            // exactly to another token's term.
            tagIntervalNodeList.add(new TagSpanTree<>(
                    startOffset, endOffset, 
                    cloned,
                    as->{//surface test
                        CharTermAttribute other = 
                                as.getAttribute(CharTermAttribute.class);
                        if(clonedTerm.length() == other.length()){
                            char[] bm = clonedTerm.buffer();
                            char[] bo = other.buffer();
                            for(int i = 0; i < clonedTerm.length(); ++i){
                                if(bm[i] != bo[i]){
                                    return false;
                                }
                            }
                            return true;
                        }
                        return false;
                    }));
        } else if(addTokenPrefix){
            
            // Any other flagged token is buffered as an ordinary TX_/tx_ pair.
            buildToken(attributeSource, TX_, false, 1, processedTokensLen++);
            buildToken(attributeSource, tx_, true, 0, processedTokensLen++);
        } else {
            //only insert token with original case
            buildToken(attributeSource, "", false, 1, processedTokensLen++);
        }
    }
    
    private List<AttributeSource> align(){
        List<AttributeSource> ret = new ArrayList<>();
        TagSpanTree<AttributeSource> tagIntervalTree = TagSpanTree.createTree(tagIntervalNodeList);
        // Every even-index entry is a TX_ token; these are the search target for span lengths,
        // sorted by start offset.
        ArrayList<AttributeSource> sortedTokens = new ArrayList<>(processedTokensLen / 2);
        for(int i = 0; i < processedTokensLen; i += 2){
            sortedTokens.add(processedTokens.get(i));
        }
        for(int i = 0; i < processedTokensLen; ++i){
            AttributeSource token = processedTokens.get(i);
            OffsetAttribute offsets = token.getAttribute(OffsetAttribute.class);
            int pos = token.getAttribute(PositionIncrementAttribute.class)
                            .getPositionIncrement();
            ret.add(token);
            // An increment of 0 marks the tx_ half of a pair, so tags and concepts are handled
            // once per pair, after both halves are in ret.
            if(pos == 0){//we have a snap.
                assert (i & 1) == 1 : "snap only occurs on tx_ tokens and there should always be" +
                        " even numbers of tokens.";
                int j = ret.size() - 2;//index of the TX_ token paired with this tx_ token
                //see if we need to attach any surface forms first
                attach(ret, tagIntervalTree, offsets.startOffset(), offsets.endOffset());
                //now test concepts
                snap(ret, offsets.startOffset(), sortedTokens, j, ret.size() - 1);
            }
        }
        
        // Final order: start offset, TX_ before tx_ before artifacts, then text, then end offset.
        ret.sort(ATTR_SOURCE_CMP);
        return ret;
    }
    
    /**
     * Each tag covering [start, end) is cloned per pair and given that pair's offsets, so one tag
     * can appear beside several tokens.
     */
    private void attach(
            List<AttributeSource> ret,
            TagSpanTree<AttributeSource> root, 
            int start, 
            int end){
        List<AttributeSource> tags = TagSpanTree.contains(root, start, end);
        if(tags != null){
            for(AttributeSource ad : tags){
                AttributeSource cloned = ad.cloneAttributes();
                OffsetAttribute ofs = cloned.getAttribute(OffsetAttribute.class);
                ofs.setOffset(start, end);
                ret.add(cloned);
            }
        }
    }
    
    /**
     * Adds the pending span-sensitive artifacts that start at or before the given offset.
     * @param ret output list
     * @param start start offset of the current token
     * @param searchTarget the TX_ tokens of the group, in offset order
     * @param i index of the first token of the current pair in ret
     * @param j index of the last token of the current pair in ret
     */
    private void snap(
            List<AttributeSource> ret, 
            int start,
            List<AttributeSource> searchTarget,
            int i,
            int j) {
        // All artifacts already emitted in this group.
        if(spanSensitiveIndex == spanSensitiveList.size()){
            return;
        }
        AttributeSource concept = spanSensitiveList.get(spanSensitiveIndex);
        int startOffset = concept.getAttribute(OffsetAttribute.class).startOffset();
        boolean levelUpConceptPos = false;
        int lastConceptId = nextConceptId;
        // Artifacts are consumed in list order while they start at or before the current token;
        // list order must therefore follow start offset.
        while (start >= startOffset) {
            int pl = getSpanLength(concept, searchTarget);
            CharTermAttribute charAtt = concept.getAttribute(CharTermAttribute.class);
            PayloadAttribute payload = concept.getAttribute(PayloadAttribute.class);
            // A span of 0 tokens means the artifact matches no token boundaries; this always fails
            // the whole stream.
            if(pl == 0) {
                int endOffset = concept.getAttribute(OffsetAttribute.class).endOffset();
                throw new RuntimeException(
                        String.format("Misaligned artifact: %s[%d, %d)",
                                new String(charAtt.buffer(), 0, charAtt.length()),
                                startOffset,
                                endOffset));
            }
            //the span length is stored in one byte when it is < 256, otherwise in two,
            //followed by a four-byte concept id
            int payLoadLength = pl < 256? Byte.BYTES : Short.BYTES;
            // Example: a span of 3 gives a 1-byte length plus 4-byte id, 5 bytes; a span of 300
            // gives 2 + 4 = 6 bytes.
            PayLoadAware.setPayLoad(payload, pl, new BytesRef(payLoadLength + Integer.BYTES), payLoadLength);
            //only assign a new concept ID if this is a CUI,
            //otherwise reuse the ID of the last CUI
            
            if(isCui(charAtt)){
                // Non-CUI artifacts after this one in the same call share this id; the first call
                // before any CUI uses the current counter value unincremented.
                lastConceptId = nextConceptId;
                
                PayLoadAware.addPayLoad(payload, nextConceptId++, byteBuffer);
            } else {
                PayLoadAware.addPayLoad(payload, lastConceptId, byteBuffer);
            }
            ret.add(concept);
            // An artifact that began before this token is placed by increment at its own start, so
            // the pair joins its position instead of advancing.
            if(start > startOffset && !levelUpConceptPos){
                // the first concept starting before the current token takes the
                // position increment of one, and the current token pair moves to
                // an increment of 0
                concept.getAttribute(PositionIncrementAttribute.class).setPositionIncrement(1);
                for(int k = i; k <= j; ++k){
                    ret.get(k).getAttribute(PositionIncrementAttribute.class)
                            .setPositionIncrement(0);
                }
                levelUpConceptPos = true;
            }
            if(++spanSensitiveIndex >= spanSensitiveList.size()){
                break;
            }
            concept = spanSensitiveList.get(spanSensitiveIndex);
            startOffset = concept.getAttribute(OffsetAttribute.class).startOffset();
        }
    }
    
    private int getSpanLength(AttributeSource concept, List<AttributeSource> target){
        OffsetAttribute offsets = concept.getAttribute(OffsetAttribute.class);
        int startOffset = offsets.startOffset();
        int endOffset = offsets.endOffset();
        // Start index: the first token not starting before the concept. Example: tokens [0,3)
        // [4,8), concept at 4 finds index 1.
        int i = searchOffset(concept, target, START_OFFSET_CMP);
        if(i < target.size()){
            OffsetAttribute iTok = target.get(i).addAttribute(OffsetAttribute.class) ;//token ends where the concept starts, get next
            // A token ending exactly at the concept start is outside the span, so skip it.
            if(iTok.endOffset() == startOffset) {
                ++i;
            }
        }
        
        // With misalignment tolerated, a token straddling the concept start is counted in the
        // span.
        if(tolerateMisalignment && 0 < i){
            OffsetAttribute i1Tok = target.get(i - 1).addAttribute(OffsetAttribute.class) ;//previous token overlaps the concept start
            if(startOffset < i1Tok.endOffset()){
                --i;
            }
        }
        int j = searchOffset(concept, target, END_OFFSET_CMP);
        if(j < target.size()){
            OffsetAttribute jTok = target.get(j).addAttribute(OffsetAttribute.class) ;//include the token at the concept end
            // Count the token at the end position if it ends at the concept end or, when
            // tolerated, merely starts inside it.
            if(jTok.endOffset() == endOffset || (tolerateMisalignment && jTok.startOffset() < endOffset)) {
                ++j;
            }
        }
        // Example: tokens [0,3) [4,8) [9,12) and concept [4,12) give i = 1, j = 3, span 2.
        return j - i;
    }
    
    private int searchOffset(
            AttributeSource concept,
            List<AttributeSource> target,
            Comparator<AttributeSource> cmp) {
        int i = 
                Collections.binarySearch(
                        target, 
                        concept, 
                        cmp);
        // A miss returns the insertion point, the index of the first larger element.
        return i < 0? -1 - i : i;
    }

    private void buildToken(
            AttributeSource attributeSource,
            String prefix, 
            boolean isLowerCase,
            int positionInc,
            int index) {
        //clone so that every emitted token has its own term buffer
        AttributeSource cloned = attributeSource.cloneAttributes();
        termWithPrefix(
                cloned.addAttribute(CharTermAttribute.class), 
                prefix, 
                isLowerCase);
        cloned.addAttribute(PositionIncrementAttribute.class)
                .setPositionIncrement(positionInc);
        // Inserting at an index before the end shifts the following tokens right.
        processedTokens.add(index, cloned);
    }

    /**
     * Inserts prefix into the buffer and rearranges
     *
     * @param termAtt - attribute
     * @param prefix - prefix to insert, may be empty
     * @param isLowerCase - true if the rest of the array should be lowercased
     */
    private void termWithPrefix(CharTermAttribute termAtt, String prefix, boolean isLowerCase){
        char[] b = termAtt.buffer();
        final int prefixLen = prefix.length();
        int tokenLen = termAtt.length() + prefixLen;
        if(tokenLen > b.length){
            b = termAtt.resizeBuffer(tokenLen);
        }
        //start from the end and work backwards
        for(int i = tokenLen - 1, j = i - prefixLen; j >= 0; --i, --j){
            b[i] = b[j];
        }
        //copy the prefix
        for(int i = 0; i < prefixLen; ++i){
            b[i] = prefix.charAt(i);
        }
        if(isLowerCase){
            String t = new String(b, 0, tokenLen);
            String lt = t.toLowerCase();
            // Lowercasing can change the string length, so the buffer is resized and the new
            // length used.
            if(t.length() != lt.length()){//lowercasing can change the length of some characters
                tokenLen = lt.length();
                b = termAtt.resizeBuffer(tokenLen);
            }
            // The prefix is kept in its given case; only the term part is copied from the
            // lowercased string.
            for(int i = prefixLen; i < tokenLen; ++i){
                b[i] = lt.charAt(i);
            }
        }
        termAtt.setLength(tokenLen);
    }
    
    private static int compareText(CharTermAttribute att1, CharTermAttribute att2){
        return Arrays.compare(
                att1.buffer(), 0, att1.length(), 
                att2.buffer(), 0, att2.length());
    }
    
    private static int compareTextWithBuckets(CharTermAttribute chars1, CharTermAttribute chars2){
        int b1 = getSortBucket(chars1);
        int b2 = getSortBucket(chars2);
        int c = b1 - b2;
        if(c != 0){
            return c;
        }
        return compareText(chars1, chars2);
    }

    /**
     * Terms shorter than three chars cannot carry a prefix and sort with the others.
     */
    private static int getSortBucket(CharTermAttribute charTermAtt) {
        if (charTermAtt.length() < TX_C.length) {
            return 2;
        }
        char[] c = charTermAtt.buffer();
        if (c[0] == TX_C[0] && c[1] == TX_C[1] && c[2] == TX_C[2]){//c starts with TX_
            return 0;
        }
        if (c[0] == tx_C[0] && c[1] == tx_C[1] && c[2] == tx_C[2]){//c starts with tx_
            return 1;
        }
        return 2;//other
    }
    private static boolean isCui(CharTermAttribute charAtt){
        char[] b = charAtt.buffer();
        // A term is a CUI only if it starts with exactly "CUI_".
        return charAtt.length() >=  CUI_C.length 
                &&  b[0] == CUI_C[0]
                &&  b[1] == CUI_C[1]
                &&  b[2] == CUI_C[2]
                &&  b[3] == CUI_C[3];
    }
}
