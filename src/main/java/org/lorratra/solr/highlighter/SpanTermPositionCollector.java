package org.lorratra.solr.highlighter;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.spans.SpanCollector;

public class SpanTermPositionCollector implements SpanCollector {
  // The lower 16 bits of each long contain the term index of the span that matched. The bits above them hold the position
  // of one instance of that term, so the position is the key in the sort.
  public long[] posAndTermIndex = new long[8];
  public int length;
  public short termIndex;
  public int maxPosition;

  public void clear() {
    length = 0;
    // Starting at -1 lets the first collected position, even 0, become the maximum.
    maxPosition = -1;
  }

  public int position(int i) {
    return (int) (posAndTermIndex[i] >> 16);
  }

  public int termIndex(int i) {
    return (short) posAndTermIndex[i];
  }

  @Override
  public void collectLeaf(PostingsEnum postings, int position, Term term) throws IOException {
    // A leaf match covers exactly one position.
    collectSpan(position, position + 1);
  }

  public void collectSpan(int startPosition, int endPosition) throws IOException {
    int neededLength = length + (endPosition - startPosition);
    if (posAndTermIndex.length < neededLength) {
      // Grows to twice the needed size, so that repeated spans do not trigger a copy on every
      // call.
      posAndTermIndex = Arrays.copyOf(posAndTermIndex, neededLength * 2);
    }

    for (int position = startPosition; position < endPosition; position++) {
      // Packs the position above the 16-bit term index, e.g. position 3 with term index 2 gives 3
      // * 65536 + 2 = 196610.
      posAndTermIndex[length++] = (((long) position) << 16) | termIndex;
      if (maxPosition < position) {
        maxPosition = position;
      }
    }
  }

  @Override
  public void reset() {
  }

  /**
   * Sorting orders entries by position and then by term index, because both are packed in one
   * long; only exact duplicates (same position and same term index) are removed, so several term
   * indexes at one position all stay.
   */
  public void sortDedup() {
    if (length == 0) {
      return;
    }
    Arrays.sort(posAndTermIndex, 0, length);
    int j = 0;
    for (int i = 1; i < length; i++) {
      if (posAndTermIndex[i] != posAndTermIndex[j]) {
        posAndTermIndex[++j] = posAndTermIndex[i];
      }
    }
    length = j + 1;
  }
}
