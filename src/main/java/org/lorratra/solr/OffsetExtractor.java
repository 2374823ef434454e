/*
 * Iterates over the occurrences of one term in the term vector of one field of one document,
 * yielding position, start offset and end offset. The constructor only resolves the document by
 * unique key; each iterator() call reopens the term vector and resets the postings and countdown
 * fields, and the returned iterator reads those fields, so iterators from one instance share that
 * state.
 */
package org.lorratra.solr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.search.SolrIndexSearcher;

public class OffsetExtractor implements Iterable<int[]> {
  private final int[] offsets;
  private final SolrIndexSearcher indexSearcher;
  private final String fieldName;
  private final String termValue;
  /**
   * Stays -1 when no document has the key, which makes every iterator empty.
   */
  private int docId = -1;

  private boolean hasNext = false;
  private PostingsEnum postingsEnum;
  /**
   * Counts down the occurrences still to read; hasNext turns false at zero.
   */
  private int freq = 0;

  public OffsetExtractor(SolrIndexSearcher searcher, String uniqueKeyName, String uniqueKeyValue, String fieldName, String term) throws IOException {
    offsets = new int[3];
    indexSearcher = searcher;
    this.fieldName = fieldName;
    this.termValue = term;
    docId = indexSearcher.getFirstMatch(new Term(uniqueKeyName, uniqueKeyValue));
  }

  @Override
  public Iterator<int[]> iterator() {
    try {
      if (docId != -1) {
        Terms terms = indexSearcher.getIndexReader().getTermVector(docId, fieldName);
        if (terms != null) {
          final TermsEnum termsEnum = terms.iterator();
          if (!terms.hasPositions() || !terms.hasOffsets()) {
            // need parameter check before this function is called.
          } else if (termsEnum.seekExact(new BytesRef(termValue.getBytes(StandardCharsets.UTF_8)))) {
            postingsEnum = termsEnum.postings(null, PostingsEnum.OFFSETS);
            // A term vector holds a single document, so one nextDoc call either lands on it or
            // reports none.
            hasNext = postingsEnum.nextDoc() != DocIdSetIterator.NO_MORE_DOCS;
            freq = postingsEnum.freq();
          }
        }
      }
    } catch (IOException ignored) {
      hasNext = false;
    }

    return new Iterator<>() {
      @Override
      public boolean hasNext() {
        return hasNext && freq > 0;
      }

      @Override
      public int[] next() {
        try {
          // Past the end, or after a read error, next returns null instead of throwing; with freq
          // 2 two calls return data and the third returns null.
          if (!hasNext || freq-- <= 0) {
            return null;
          }
          // the same array is reused for every position
          offsets[0] = postingsEnum.nextPosition();
          offsets[1] = postingsEnum.startOffset();
          offsets[2] = postingsEnum.endOffset();
          return offsets;
        } catch (IOException ignored) {
          hasNext = false;
          return null;
        }
      }
    };
  }
}
