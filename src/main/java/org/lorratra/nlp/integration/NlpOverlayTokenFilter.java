/*
 * Stacks externally supplied tags onto a token stream: each input token passes through unchanged,
 * followed by the tags whose offset spans overlap it, emitted as extra terms at position increment
 * 0 that keep the token's offsets. reset loads the tags for the document id held in DocIdAttribute
 * from nlpSource. Because start and end only advance, tags and tokens must arrive in offset order.
 */
package org.lorratra.nlp.integration;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

public final class NlpOverlayTokenFilter extends TokenFilter {
  public NlpSource nlpSource;

  private DocIdAttribute doc = addAttribute(DocIdAttribute.class);
  private OffsetAttribute offsets = addAttribute(OffsetAttribute.class);
  private CharTermAttribute text = addAttribute(CharTermAttribute.class);
  private PositionIncrementAttribute posInc = addAttribute(PositionIncrementAttribute.class);

  private int[] tagOffsets;
  private String[] tags;

  private int sOff, eOff, start, i, end;

  public NlpOverlayTokenFilter(TokenStream input) {
    super(input);
  }

  @Override
  public void reset() throws IOException {
    super.reset();
    String docId = doc.getID();
    NlpData data = nlpSource.getData(docId);
    tagOffsets = data.offsets;
    tags = data.tags;
    i = 0;
    start = 0;
    end = 0;
  }

  @Override
  public boolean incrementToken() throws IOException {
    advance();
    // i equals end when this token's tags are used up, and also on the first call, when both are
    // 0, so the next input token is pulled.
    if (i == end) {
      if (!input.incrementToken()) return false;
      setupRange();
    } else {
      String token = tags[i++];
      text.setLength(0);
      text.append(token);
      posInc.setPositionIncrement(0);
    }
    return true;
  }

  // tags overlapping the current token's offsets lie in [start, end)
  private void setupRange() {
    // Example: a token at [5,10) with tag spans [0,4), [3,7), [9,12) and [10,15) moves start to 1
    // and end to 3, so tags 1 and 2 are candidates.
    sOff = this.offsets.startOffset();
    eOff = this.offsets.endOffset();
    while (start < tags.length && sOff >= tagOffsets[start*2+1]) start++;
    while (end < tags.length && eOff > tagOffsets[end*2]) end++;
    i = start;
  }

  private void advance() {
    while (i < end && (tagOffsets[i*2+1] <= sOff || eOff <= tagOffsets[i*2])) i++;
  }
}
