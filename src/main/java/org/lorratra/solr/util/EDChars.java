/*
 * Wraps a single string so edit-distance code can compare it with another wrapper one character at
 * a time and read its length and text.
 */
package org.lorratra.solr.util;

public class EDChars implements EditDistanceComparable<String> {
  
  private String word;
  
  public EDChars(String word) {
    this.word = word;
  }
  
  @Override
  public <E extends EditDistanceComparable<String>> int compareTo(int index1, E t2, int index2) {
    // Both indices must lie inside their strings or charAt throws; order is by UTF-16 code unit,
    // so 'a' against 'b' yields -1.
    char c1 = this.word.charAt(index1);
    char c2 = t2.getPayload().charAt(index2);
    if (c1 < c2) {
      return -1;
    }
    if (c1 > c2) {
      return 1;
    }
    return 0;
  }
  
  @Override
  public int length() {
    return word.length();
  }
  
  @Override
  public String getPayload() {
    return word;
  }
  
}
