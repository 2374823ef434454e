/*
 * Contract for producing, per integer document id, one highlighted string or a list of summary
 * strings.
 */
package org.lorratra.solr.highlighter;

import java.util.List;

public interface LorratraHighlighter {
  
  String highlight(int docId);
  
  List<String> summarize(int docId);
  
}
