/*
 * Per-document tags; tag k spans offsets[2k] to offsets[2k+1].
 */
package org.lorratra.nlp.integration;

public class NlpData {
  public int[] offsets;
  public String[] tags;
}
