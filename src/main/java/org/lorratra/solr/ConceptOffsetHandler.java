/*
 * Returns, under offsets, the occurrences of one concept term in one document's field as a flat
 * list of position, start offset and end offset triples read through OffsetExtractor.
 */
package org.lorratra.solr;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.handler.RequestHandlerBase;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.security.AuthorizationContext;
import org.apache.solr.security.PermissionNameProvider;

public class ConceptOffsetHandler extends RequestHandlerBase {

  @Override
  public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse rsp) throws Exception {
    String concept = req.getParams().get("concept");
    String docId = req.getParams().get("id");
    String fieldName = req.getParams().get("df");
    SolrIndexSearcher searcher = req.getSearcher();

    List<Integer> offsets = new ArrayList<>();
    // Any missing parameter, or a concept starting with neither CUI_ nor SMG, leaves offsets
    // empty.
    if (fieldName != null && concept != null && docId != null && (concept.startsWith("CUI_") || concept.startsWith("SMG"))) {
      OffsetExtractor extractor = new OffsetExtractor(req.getSearcher(), searcher.getSchema().getUniqueKeyField().getName(), docId, fieldName, concept);
      // The extractor hands back the same array on every step, so its three values are copied out
      // before the next one.
      for (int[] ofst : extractor) {
        offsets.add(ofst[0]);
        offsets.add(ofst[1]);
        offsets.add(ofst[2]);
      }
    }
    rsp.add("offsets", offsets);
  }

  @Override
  public String getDescription() {
    return "Provide offsets of a concept inside a document";
  }

  @Override
  public PermissionNameProvider.Name getPermissionName(AuthorizationContext request) {
    return PermissionNameProvider.Name.READ_PERM;
  }

}
