package org.lorratra.ctakes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opennlp.tools.util.Span;

/**
 * Splits token spans the way the concept dictionary expects its words: runs of letters and digits
 * stay together, every other character becomes a token of its own, and whitespace is dropped. A '.'
 * or ',' between two digits stays inside the number ("2.5", "1,000").
 */
public class TokenAdjuster {

  /**
   * Spans in and out are relative to start, the text ends at end. Returns the split spans sorted,
   * non-overlapping and non-empty; never null.
   */
  public Span[] adjust(char[] text, int start, int end, Span[] spans) {
    if (spans == null)
      return new Span[0];
    // The clone is sorted, so the caller's array keeps its order.
    Span[] sorted = spans.clone();
    Arrays.sort(sorted);
    List<Span> out = new ArrayList<>();
    int last = 0;
    for (Span span : sorted) {
      // Starting at last skips what an earlier span already covered, so overlapping spans yield no
      // token twice.
      int from = Math.max(span.getStart(), last);
      // A span reaching past end is cut at the text end.
      int to = Math.min(span.getEnd(), end - start);
      int i = from;
      while (i < to) {
        char c = text[start + i];
        int j = i + 1;
        if (Character.isLetterOrDigit(c)) {
          // A separator joins only with a digit on both sides inside the span: "2.5" stays whole,
          // while "2." splits into "2" and ".".
          while (j < to && (Character.isLetterOrDigit(text[start + j]) || isNumberSeparator(text, start, j, to)))
            j++;
        }
        // Whitespace moves i on by one and adds nothing.
        if (!Character.isWhitespace(c))
          out.add(new Span(i, j));
        i = j;
      }
      last = Math.max(last, to);
    }
    return out.toArray(new Span[0]);
  }

  private static boolean isNumberSeparator(char[] text, int start, int j, int to) {
    char c = text[start + j];
    return (c == '.' || c == ',') && j + 1 < to && Character.isDigit(text[start + j - 1])
        && Character.isDigit(text[start + j + 1]);
  }
}
