/*
 * Supplies a text field type whose fields carry getString, which strips a one-line header and an
 * optional overlay section from a value and returns the rest.
 */
package org.lorratra.solr;

import org.apache.lucene.index.IndexableField;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.schema.TextField;
import org.lorratra.lucene.NlpIntegrationField;
import org.lorratra.nlp.util.DocumentPartitioner;

public class TextWithHeaderFieldType extends TextField {
  @Override
  public IndexableField createField(SchemaField field, Object value) {
    return new NlpIntegrationField(field.getName(), value.toString(), field, TextWithHeaderFieldType::getString);
  }

  /**
   * For "H\nbody", i stops at 1, the header is "H" and "body" is returned. A value with no LF,
   * with a named overlay end that is absent or not followed by LF, or with nothing after the
   * header throws IllegalArgumentException.
   */
  public static String getString(String text) {
    DocumentPartitioner headerParser = new DocumentPartitioner(100);
    int i = 0;
    int len = text.length();
    while (i < len && text.charAt(i) != '\n')
      i++;
    if (i == len)
      throw new IllegalArgumentException("The document either lacks a valid LORRATRA header or is empty.");

    DocumentPartitioner.DocumentContext context = headerParser.parseHeader(text.substring(0, i++));

    String end = context.header().endOfOverlay();
    if (end != null) {
      int j = text.indexOf(end, i);
      if (j == -1)
        throw new IllegalArgumentException("The document defines an overlay boundary but can not be found.");
      i = j + end.length();
      if (!(i < len && text.charAt(i) == '\n'))
        throw new IllegalArgumentException("Overlay boundary is either invalid or not ended by LF.");
      i++;
    }

    if (i >= len)
      throw new IllegalArgumentException("The document either lacks a valid LORRATRA header or is empty.");

    return text.substring(i, len);
  }
}
