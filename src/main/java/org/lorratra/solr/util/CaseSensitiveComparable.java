package org.lorratra.solr.util;

/**
 * Compares searches whose terms may be case-sensitive: case counts only when both sides are
 * case-sensitive.
 */
public interface CaseSensitiveComparable<T> extends Comparable<T> {
  int compareFirstN(T other, int firstN);

  int similarity(T other);

  default int compare(String a, boolean aCaseSensitive, String b, boolean bCaseSensitive) {
    // Case is ignored unless both sides are case-sensitive: "Aspirin" and "aspirin" compare equal
    // when either side is not.
    return aCaseSensitive && bCaseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
  }

  /**
   * The Levenshtein distance of the two strings under the same case rule.
   */
  default int editDistance(String a, boolean aCaseSensitive, String b, boolean bCaseSensitive) {
    boolean cs = aCaseSensitive && bCaseSensitive;
    return levenshtein(new EDChars(cs ? a : a.toLowerCase()), new EDChars(cs ? b : b.toLowerCase()));
  }

  private static <P, E extends EditDistanceComparable<P>> int levenshtein(E a, E b) {
    // Two rows of the distance table are swapped per row; "kitten" to "sitting" gives 3.
    int[] prev = new int[b.length() + 1];
    int[] cur = new int[b.length() + 1];
    for (int j = 0; j <= b.length(); j++)
      prev[j] = j;
    for (int i = 1; i <= a.length(); i++) {
      cur[0] = i;
      for (int j = 1; j <= b.length(); j++)
        cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.compareTo(i - 1, b, j - 1) == 0 ? 0 : 1));
      int[] t = prev;
      prev = cur;
      cur = t;
    }
    // After the last swap, prev holds the final row, and an empty a gives b's length.
    return prev[b.length()];
  }
}
