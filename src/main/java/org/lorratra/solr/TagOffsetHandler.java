/*
 * Reports where comma-separated tags occur in one document (id) or several (ids, comma-separated)
 * as flat position, start offset, end offset triples. getOffsets reads each tag through
 * OffsetExtractor, joins back-to-back occurrences, then folds the per-tag lists pairwise into one
 * position-ordered list with the two merge helpers.
 */
package org.lorratra.solr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.solr.handler.RequestHandlerBase;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.security.AuthorizationContext;
import org.apache.solr.security.PermissionNameProvider;

public class TagOffsetHandler extends RequestHandlerBase {

  @Override
  public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse rsp) throws Exception {
    String tags = req.getParams().get("tags");
    String docId = req.getParams().get("id");
    String docIds = req.getParams().get("ids");
    String fieldName = req.getParams().get("df");
    SolrIndexSearcher searcher = req.getSearcher();

    // Without df and tags nothing is added; if both id and ids are given, id wins.
    if (fieldName != null && tags != null) {
      if (docId != null) {
        List<Integer> offsets = getOffsets(docId, tags, fieldName, searcher);
        rsp.add("offsets", offsets);
      } else if (docIds != null) {
        List<List<Integer>> multipleOffsets = new ArrayList<>();
        // One offsets list per id, in request order; an unmatched id gives an empty list.
        Arrays.stream(docIds.split(",")).forEach(
            id -> multipleOffsets.add(getOffsets(id, tags, fieldName, searcher))
        );
        rsp.add("offsets", multipleOffsets);
      }
    }
  }

  @Override
  public String getDescription() {
    return "Provide tag position and offsets in a document";
  }

  @Override
  public PermissionNameProvider.Name getPermissionName(AuthorizationContext request) {
    return PermissionNameProvider.Name.READ_PERM;
  }

  private List<Integer> getOffsets(String docId, String tags, String dataField, SolrIndexSearcher searcher) {
    return Arrays.stream(tags.trim().split(",")).map(
        tag -> {
          List<Integer> lst = new ArrayList<>();
          OffsetExtractor extractor;
          try {
            extractor = new OffsetExtractor(searcher, searcher.getSchema().getUniqueKeyField().getName(), docId, dataField, tag.trim());
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
          int pos = -1;
          for (int[] offset : extractor) {
            assert offset[0] > pos : "Position on the same term shall be in with an increasing order.";
            // Adjacent tags will be concatenated as an enlarged one.
            if (!lst.isEmpty() && lst.getLast() == offset[1]) {
              lst.set(lst.size() - 1, offset[2]);
            } else {
              lst.add(offset[0]);
              lst.add(offset[1]);
              lst.add(offset[2]);
            }
            pos = offset[0];
          }
          return lst;
        }
    ).reduce(
        (l1, l2) -> {
          List<Integer> merged = new ArrayList<>();
          int len1 = l1.size();
          int len2 = l2.size();
          int i = 0, j = 0;
          // Lists hold whole triples, so one remains while at least three ints are left; each step
          // takes the triple with the smaller or equal position.
          while (i < len1 - 2 && j < len2 - 2) {
            if (l1.get(i) <= l2.get(j)) {
              int[] idx = merge(merged, l1, l2, i, j);
              i = idx[0];
              j = idx[1];
            } else {
              int[] idx = merge(merged, l2, l1, j, i);
              j = idx[0];
              i = idx[1];
            }
          }
          // Once one list runs out, the rest of the other is copied unchanged.
          if (i < len1 - 2) {
            merge(merged, l1, i);
          } else if (j < len2 - 2) {
            merge(merged, l2, j);
          }
          return merged;
        }
    ).orElse(List.of());
  }

  /**
   * Copies l1's triple and advances i by three; if l2's triple has the same start and an end not
   * before l1's, its end replaces l1's and j advances too, so [2,10,15] and [2,10,20] give
   * [2,10,20].
   */
  private int[] merge(List<Integer> merged, List<Integer> l1, List<Integer> l2, int i, int j) {
    merged.add(l1.get(i));
    merged.add(l1.get(i + 1));
    if (Objects.equals(l1.get(i + 1), l2.get(j + 1)) && l1.get(i + 2) <= l2.get(j + 2)) {
      merged.add(l2.get(j + 2));
      j += 3;
    } else {
      merged.add(l1.get(i + 2));
    }
    i += 3;
    return new int[]{i, j};
  }

  private void merge(List<Integer> merged, List<Integer> l1, int i) {
    for (int j = i; j < l1.size(); ++j) {
      merged.add(l1.get(j));
    }
  }

}
