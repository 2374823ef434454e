package org.lorratra.nlp.integration;

import org.apache.lucene.util.Attribute;

/**
 * Carries the document id through the analysis chain; NlpOverlayTokenFilter reads it in reset to
 * fetch that document's tags.
 */
public interface DocIdAttribute extends Attribute {

  /**
   * Returns the ID of this document
   */
  public String getID();

  /**
   * Sets the ID of this document
   */
  public void setID(String ID);
}
