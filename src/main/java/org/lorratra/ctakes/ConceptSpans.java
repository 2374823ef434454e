/*
 * Collects candidate concept spans in a priority queue whose head is the span with the greatest
 * start, and can prune spans nested inside longer ones as they are pushed. buildTags drains the
 * queue into per-token tag lists. Both buildTags and clear leave the EMPTY_SPAN sentinel in the
 * queue for the next round.
 */
package org.lorratra.ctakes;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Function;

class ConceptSpans {

  public final static ConceptSpan EMPTY_SPAN = new ConceptSpan(null, -1, -1, -1, -1);

  record ConceptSpan(char[] text, int start, int end, int tokenIndex, int count) { }

  /**
   * For equal starts, matchLongest puts the longer span first; otherwise the shorter span comes
   * first.
   */
  PriorityQueue<ConceptSpan> conceptTags = new PriorityQueue<>((c1, c2) -> {

    if (c1.start < c2.start) {
      return 1;
    } else if (c1.start > c2.start) {
      return -1;
    } else // entries start at the same position: order by end
      if (c1.end < c2.end) {
        return this.matchLongest ? 1 : -1;
      } else if (c1.end > c2.end) {
        return this.matchLongest ? -1 : 1;
      }

    return 0;
  });

  boolean matchLongest;

  public ConceptSpans(boolean matchLongest) {
    this.matchLongest = matchLongest;
  }

  public void push(char[] text, int start, int end, int tokenIndex, int count) {

    ConceptSpan e = new ConceptSpan(text, start, end, tokenIndex, count);

    if (matchLongest) {

      // Only the head is compared. EMPTY_SPAN's -1 bounds neither contain nor lie inside a span
      // with non-negative bounds, so reaching it adds the new span.
      while (!conceptTags.isEmpty()) {
        // drop queued spans covered by the new one; skip the new one if it is covered
        ConceptSpan c = conceptTags.peek();

        if (contains(start, end, c.start, c.end)) {
          conceptTags.poll();

        } else if (contains(c.start, c.end, start, end)) {
          return;

        } else {
          conceptTags.add(e);
          return;
        }
      }

    } else {
      conceptTags.add(e);
    }
  }

  /**
   * tags must already have an entry for every tokenIndex, since set and get work by index; null
   * entries get a fresh list.
   */
  public void buildTags(List<List<CTAKESConceptRecognizer.ConceptTag>> tags, Function<char[], char[][]> groups) {

    while (!conceptTags.isEmpty()) {

      ConceptSpan t = conceptTags.poll();

      if (t != EMPTY_SPAN) {

        if (tags.get(t.tokenIndex) == null) {
          tags.set(t.tokenIndex, new ArrayList<>());
        }

        tags.get(t.tokenIndex).add(new CTAKESConceptRecognizer.ConceptTag(t.text, t.start, t.end, t.count, groups != null ? groups.apply(t.text) : null));
      }
    }

    conceptTags.add(EMPTY_SPAN);
  }

  public void clear() {
    conceptTags.clear();
    conceptTags.add(EMPTY_SPAN);
  }

  /**
   * Strict containment that allows a shared edge on one side only: (0,10) contains (0,5) and
   * (2,10). Two identical spans do not contain each other, so both are kept.
   */
  private boolean contains(int s1, int e1, int s2, int e2) {
    return ((s1 <= s2) && (e2 < e1)) || ((s1 < s2) && (e2 <= e1));
  }
}
