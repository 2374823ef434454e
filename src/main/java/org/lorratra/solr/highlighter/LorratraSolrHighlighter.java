/*
 * Builds highlight output for each document in a result list. Every non-null clause is registered
 * on a new SpansHighlighter with its color and clause index. Each document is then rendered whole
 * or summarized, and its output is stored under the df name.
 */
package org.lorratra.solr.highlighter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.search.Query;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.apache.solr.highlight.SolrHighlighter;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocList;
import org.apache.solr.search.SolrDocumentFetcher;
import org.lorratra.solr.LorratraQParser;

/**
 * Highlights the df field using the span clauses that LorratraQParser left in the request context.
 * Results are keyed by each document's id value.
 */
public class LorratraSolrHighlighter extends SolrHighlighter {

  public static final String COLOR_FIELD = "hl.colors";
  public static final String ID_FIELD = "idf";
  /**
   * One instance is handed to every SpansHighlighter, so all requests through this highlighter
   * share it.
   */
  public CharArrayStringMap tokenRewrite = new CharArrayStringMap();

  @Override
  public NamedList<Object> doHighlighting(DocList docs, Query query, SolrQueryRequest req, String[] defaultFields)
      throws IOException {
    SolrParams params = req.getParams();
    String df = params.get(CommonParams.DF);
    // idf, when given, replaces the schema's unique key as the field whose stored value keys each
    // result.
    String idField = params.get(ID_FIELD);
    if (idField == null) {
      idField = req.getCore().getLatestSchema().getUniqueKeyField().getName();
    }

    // Any non-zero hl.snippets selects summarize; absent or 0 selects highlight.
    boolean useSnippets = params.getInt("hl.snippets", 0) != 0;

    LorratraQParser parser = (LorratraQParser) req.getContext().get(LorratraQParser.class);
    String[] colors = parser == null ? new String[0]: parser.rawColors();
    List<SpanQuery> clauses = parser == null ? List.of() : parser.termQueries;

    SpansHighlighter highlighter = new SpansHighlighter(req.getSearcher(), df, tokenRewrite);
    for(short i=0; i<clauses.size(); i++) {
      SpanQuery clause = clauses.get(i);
      if(clause != null) {
        // colors[i] is read for each non-null clause, so a non-null colors array needs at least as
        // many entries as there are clauses; null colors falls back to yellow.
        String color = colors == null ? "background-color: yellow;" : colors[i];
        highlighter.addSpanQuery(clause, color, i);
      }
    }

    DocIterator iterator = docs.iterator();
    Set<String> idFieldSet = Collections.singleton(idField);
    SimpleOrderedMap<Object> result = new SimpleOrderedMap<>();
    SolrDocumentFetcher docFetcher = req.getSearcher().getDocFetcher();

    while (iterator.hasNext()) {
      final int doc = iterator.nextDoc();
      Object o = useSnippets ? highlighter.summarize(doc) : highlighter.highlight(doc);
      SimpleOrderedMap<Object> entry = new SimpleOrderedMap<>();
      entry.add(df, o);

      String id = docFetcher.doc(doc, idFieldSet).get(idField);
      result.add(id, entry);
    }

    return result;
  }
}
