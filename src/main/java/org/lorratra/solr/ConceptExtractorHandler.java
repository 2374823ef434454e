/*
 * Returns one document's concepts: when df and id are both given it runs ConceptExtractor on that
 * document and field, with the boolean tl choosing whether TX entries are collected and attached,
 * and puts the resulting map under concepts.
 */
package org.lorratra.solr;

import java.util.List;
import java.util.Map;

import org.apache.solr.common.util.NamedList;
import org.apache.solr.handler.RequestHandlerBase;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.security.AuthorizationContext;
import org.apache.solr.security.PermissionNameProvider;

public class ConceptExtractorHandler extends RequestHandlerBase {

  @Override
  public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse rsp) throws Exception {
    String docId = req.getParams().get("id");
    boolean termLevel = req.getParams().getBool("tl", false);
    String fieldName = req.getParams().get("df");
    SolrIndexSearcher searcher = req.getSearcher();

    // A missing df or id still yields a concepts entry, only an empty one.
    Map<String, List<Integer>> ret = Map.of();
    if (fieldName != null && docId != null) {
      // The id is matched against the schema's unique key field.
      ConceptExtractor conceptExtractor = new ConceptExtractor(req.getSearcher(), searcher.getSchema().getUniqueKeyField().getName(), docId, fieldName, termLevel);
      ret = conceptExtractor.getConceptMetaMap();
    }

    rsp.add("concepts", new NamedList(ret));
  }

  @Override
  public String getDescription() {
    return "Provide concept name, position and offsets in a document";
  }

  @Override
  public PermissionNameProvider.Name getPermissionName(AuthorizationContext request) {
    return PermissionNameProvider.Name.READ_PERM;
  }

}
