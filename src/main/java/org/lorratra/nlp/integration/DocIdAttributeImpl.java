package org.lorratra.nlp.integration;

import org.apache.lucene.util.AttributeImpl;
import org.apache.lucene.util.AttributeReflector;

/**
 * Default implementation of DocIdAttribute, found by Lucene's attribute factory by its name.
 */
public class DocIdAttributeImpl extends AttributeImpl implements DocIdAttribute {

  /**
   * The id starts null until setID or copyTo sets it.
   */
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
    // The id is reflected under the key "ID", null included.
    reflector.reflect(DocIdAttributeImpl.class, "ID", ID);
  }

  /**
   * The cast fails unless the target is a DocIdAttributeImpl.
   */
  @Override
  public void copyTo(AttributeImpl target) {
    ((DocIdAttributeImpl) target).ID = ID;
  }
}
