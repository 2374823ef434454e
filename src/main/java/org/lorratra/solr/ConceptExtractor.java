/*
 * Looks up one document by its unique key, walks the term vector of one field and gathers the
 * occurrences of every term prefixed CUI_ or SMG_ into one flat integer list per term. With term
 * postings requested it also collects each TX_ occurrence, and getConceptMetaMap sorts those by
 * position and appends to each concept list the TX entries its occurrences cover, so it relies on
 * the constructor having filled both collections.
 */
package org.lorratra.solr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.search.SolrIndexSearcher;
import org.lorratra.nlp.util.PayLoadAware;

public class ConceptExtractor extends PayLoadAware {
  /**
   * In term-postings mode five -1 values close each concept's own records, so appended TX entries
   * start right after them.
   */
  final static List<Integer> Separator = List.of(-1, -1, -1, -1, -1);
  private final Map<String, List<Integer>> conceptMetaMap = new HashMap<>();

  /**
   * Null unless term postings were requested; each entry is position, term length minus the
   * three-char TX_ prefix, start offset and end offset.
   */
  private final List<List<Integer>> termPostingList;

  public ConceptExtractor(SolrIndexSearcher searcher, String uniqueKeyName, String uniqueKeyValue, String fieldName, boolean termPostings) throws IOException {
    termPostingList = termPostings ? new ArrayList<>() : null;
    int docId = searcher.getFirstMatch(new Term(uniqueKeyName, uniqueKeyValue));
    if (docId != -1) {
      Terms terms = searcher.getIndexReader().getTermVector(docId, fieldName);
      if (terms != null) {
        TermsEnum termsEnum = terms.iterator();
        BytesRef bytesRef;
        while ((bytesRef = termsEnum.next()) != null) {
          // If the term vector lacks positions or offsets, every term is skipped and the map stays
          // empty.
          if (!terms.hasPositions() || !terms.hasOffsets()) {
            // need parameter check before this function is called.
            continue;
          }
          String term = bytesRef.utf8ToString();
          if (term.startsWith("CUI_") || term.startsWith("SMG_")) {
            if (!conceptMetaMap.containsKey(term)) {
              conceptMetaMap.put(term, new ArrayList<>());
            }
            List<Integer> lst = conceptMetaMap.get(term);
            final PostingsEnum postingsEnum = termsEnum.postings(null, PostingsEnum.PAYLOADS | PostingsEnum.OFFSETS);
            postingsEnum.nextDoc();
            int freq = postingsEnum.freq();
            // Each occurrence adds position, getInt(payload, 0, 1) only in term-postings mode,
            // getInt(payload, 1, 4), start and end offset: five ints per record with term
            // postings, four without.
            for (int i = 0; i < freq; ++i) {
              lst.add(postingsEnum.nextPosition());
              if (termPostings) {
                lst.add(getInt(postingsEnum.getPayload(), 0, 1));
              }
              lst.add(getInt(postingsEnum.getPayload(), 1, 4));
              lst.add(postingsEnum.startOffset());
              lst.add(postingsEnum.endOffset());
            }
            if (termPostings) {
              lst.addAll(Separator);
            }
          } else if (termPostings && term.startsWith("TX_")) {
            final PostingsEnum postingsEnum = termsEnum.postings(null, PostingsEnum.OFFSETS);
            postingsEnum.nextDoc();
            int freq = postingsEnum.freq();
            for (int i = 0; i < freq; ++i) {
              termPostingList.add(List.of(postingsEnum.nextPosition(), term.length() - 3, postingsEnum.startOffset(), postingsEnum.endOffset()));
            }
          }
        }
      }
    }
  }

  public Map<String, List<Integer>> getConceptMetaMap() {
    if (termPostingList != null) {
      termPostingList.sort(Comparator.comparingInt(t -> t.get(0)));
    }
    if (conceptMetaMap != null && termPostingList != null) {
      conceptMetaMap.forEach(
          (k, v) -> {
            // Minus five drops the trailing separator, and fixing the bound first keeps the TX
            // entries appended below from being read as records.
            int len = v.size() - 5;
            for (int i = 0; i < len; i += 5) {
              assert v.get(i) < termPostingList.size() : "Concepts shall always be aligned with TX terms";
              // A record's second int is how many TX entries to take, and its position indexes the
              // sorted list: record [3, 2, ...] appends the entries at indexes 3 and 4.
              for (int j = 0; j < v.get(i + 1); ++j) {
                v.addAll(termPostingList.get(v.get(i) + j));
              }
            }
          });
    }
    return conceptMetaMap;
  }
}
