package org.lorratra.nlp.integration;

import org.apache.lucene.util.Attribute;
import org.apache.lucene.util.AttributeImpl;
import org.apache.lucene.util.AttributeReflector;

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

  /**
   * Default implementation.
   */
  public class Impl extends AttributeImpl implements DocIdAttribute {

    public String ID;

    @Override
    public String getID() {
      return ID;
    }

    @Override
    public void setID(String ID) {
      this.ID = ID;
    }

    @Override
    public void clear() {
      // After clear the id is null until it is set again.
      ID = null;
    }

    @Override
    public void reflectWith(AttributeReflector reflector) {
      reflector.reflect(DocIdAttribute.Impl.class, "ID", ID);
    }

    /**
     * The cast fails unless the target is a DocIdAttribute.Impl.
     */
    @Override
    public void copyTo(AttributeImpl target) {
      ((DocIdAttribute.Impl) target).ID = ID;
    }
  }
}
