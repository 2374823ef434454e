/*
 * Reports where one term occurs in one document's field. The handler finds the document by its
 * unique key and picks the index segment that holds it. It seeks the term in that segment's terms
 * for the field and walks the term's postings until it reaches the document. Each occurrence i
 * then adds position_i, startOffset_i, endOffset_i and payload entries, as far as the field
 * indexes them, to the map returned under "attributes".
 */
package org.lorratra.solr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.handler.RequestHandlerBase;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.security.AuthorizationContext;
import org.apache.solr.security.PermissionNameProvider;

public class TermAttrHandler extends RequestHandlerBase {

  @SuppressWarnings("resource")
  @Override
  public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse rsp)
      throws Exception {

    String id = req.getParams().get("id");
    String term = req.getParams().get("term");
    // df names the field whose terms are read; id and term must also be present.
    String fieldName = req.getParams().get("df");
    SolrIndexSearcher searcher = req.getSearcher();

    Map<String, Integer> ret = new HashMap<>();
    // Without df, id or term, or for an unknown id, the response holds an empty attributes list.
    if (fieldName != null && id != null && term != null) {
      // find the segment containing the document with this id
      int docId = searcher.getFirstMatch(new Term(
          searcher.getSchema().getUniqueKeyField().getName(), id));
      // Keeps the last leaf whose docBase is not above the global doc id. With leaves at docBase
      // 0, 100 and 250 and docId 180, the loop stops at 250 and keeps 100. For docId -1 the first
      // leaf's docBase 0 already exceeds it, so leaf stays null.
      List<LeafReaderContext> leafContexts = searcher.getIndexReader().leaves();
      LeafReaderContext leaf = null;
      for (LeafReaderContext leafContext : leafContexts) {
        if (leafContext.docBase > docId)
          break;
        leaf = leafContext;
      }
      assert leaf != null || docId == -1;
      Terms terms = leaf == null ? null : leaf.reader().terms(fieldName);

      if (terms != null) {
        TermsEnum termsEnum = terms.iterator();
        if (termsEnum.seekExact(new BytesRef(term))) {
          PostingsEnum postingsEnum = termsEnum.postings(null, PostingsEnum.ALL);

          while (postingsEnum.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {
            // postings doc ids are relative to the segment
            if (postingsEnum.docID() != docId - leaf.docBase)
              continue;
            final int freq = postingsEnum.freq();

            // nextPosition must run first in each pass, because startOffset, endOffset and
            // getPayload describe the current position; freq is the number of positions in this
            // document.
            for (int i = 0; i < freq; i++) {
              if (terms.hasPositions())
                ret.put("position_" + i, postingsEnum.nextPosition());
              if (terms.hasOffsets()) {
                ret.put("startOffset_" + i, postingsEnum.startOffset());
                ret.put("endOffset_" + i, postingsEnum.endOffset());
              }

              if (terms.hasPayloads()) {
                BytesRef br = postingsEnum.getPayload();
                if (br != null) {
                  // Only the first payload byte, read as unsigned 0-255, and the payload length
                  // are reported.
                  ret.put("payloads_" + i, Byte.toUnsignedInt(br.bytes[br.offset]));
                  ret.put("payloads_len_" + i, br.length);
                }
              }
            }
          }
        }

      }
    }

    // ret is a HashMap, so attribute order in the response does not follow position order.
    rsp.add("attributes", new NamedList<>(ret));
  }

  @Override
  public String getDescription() {
    return "Provide a term's attributes";
  }

  @Override
  public PermissionNameProvider.Name getPermissionName(AuthorizationContext request) {
    return PermissionNameProvider.Name.READ_PERM;
  }

}
