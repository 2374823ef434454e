package org.lorratra.solr;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.handler.component.HighlightComponent;
import org.apache.solr.highlight.SolrHighlighter;

public class CustomHighlightComponent extends HighlightComponent {

  @Override
  public SolrHighlighter getHighlighter(SolrParams params) {
    // Only hl.method=lorratra selects the custom highlighter, and any other value keeps the standard
    // choice.
    String method = params.get("hl.method");
    return "lorratra".equals(method) ? new CustomSolrHighlighter() : super.getHighlighter(params);
  }

}
