/*
 * Wraps a list of strings so edit-distance code treats each element as one unit, comparing whole
 * words instead of characters.
 */
package org.lorratra.solr.util;

import java.util.List;

public class EDStrings implements EditDistanceComparable<List<String>> {
  
  private List<String> phrase;
  
  public EDStrings(List<String> phrase) {
    this.phrase = phrase;
  }
  
  @Override
  public <E extends EditDistanceComparable<List<String>>> int compareTo(int index1, E t2, int index2) {
    // Returns String.compareTo's raw difference rather than -1/0/1, so only its sign is
    // meaningful; "a" against "c" gives -2.
    return phrase.get(index1).compareTo(t2.getPayload().get(index2));
  }
  
  @Override
  public int length() {
    return phrase.size();
  }
  
  @Override
  public List<String> getPayload() {
    return phrase;
  }
  
}
