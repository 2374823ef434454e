/*
 * Solr calls this factory for each query string; it creates a LorratraQParser, which registers
 * itself in the request context.
 */
package org.lorratra.solr;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

/**
 * Registered in solrconfig.xml as "lorratra" (defType=lorratra).
 */
public class LorratraQParserPlugin extends QParserPlugin {
  @Override
  public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
    return new LorratraQParser(qstr, localParams, params, req);
  }
}
