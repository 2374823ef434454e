package org.lorratra.solr.util;

/**
 * A sequence whose elements can be compared one by one with those of another, for edit distances.
 */
public interface EditDistanceComparable<T> {
  <E extends EditDistanceComparable<T>> int compareTo(int index1, E other, int index2);

  /**
   * compareTo indexes run from 0 to length() - 1.
   */
  int length();

  T getPayload();
}
