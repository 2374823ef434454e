/*
 * Pairs one span query with its clause index and color and keeps a Spans cursor over it. init
 * rewrites the query until it stops changing and builds a non-scoring weight. It then takes spans
 * with offsets for the searcher's first leaf only, advanced to the first matching document and its
 * first position. Once spans is null, the accessors report NO_MORE_POSITIONS and nextStartPosition
 * does nothing.
 */
package org.lorratra.solr.highlighter;

import java.io.IOException;

import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.queries.spans.SpanWeight;
import org.apache.lucene.queries.spans.Spans;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreMode;

public class HighlightSpans {
  public final short termIndex;
  public final String color;
  public final SpanQuery query;
  public Spans spans;

  HighlightSpans(short termIndex, SpanQuery query, String color) {
    this.termIndex = termIndex;
    this.query = query;
    this.color = color;
  }

  void init(IndexSearcher searcher) {
    try {
      spans = rewrite(query, searcher)
              .createWeight(searcher, ScoreMode.COMPLETE_NO_SCORES, 0)
              .getSpans(searcher.getIndexReader().leaves().getFirst(), SpanWeight.Postings.OFFSETS);
      // spans is null when nothing matches or the first document yields no position, so callers
      // need only the null check.
      if(spans != null) {
        if(spans.nextDoc() == Spans.NO_MORE_DOCS)
          spans = null;
        else if (spans.nextStartPosition() == Spans.NO_MORE_POSITIONS)
          spans = null;
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private SpanQuery rewrite(SpanQuery query, IndexSearcher indexSearcher) {
    try {
      while (true) {
        SpanQuery newQuery = rewriteOnce(query, indexSearcher);
        if (newQuery == query)
          return query;
        else
          query = newQuery;
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private SpanQuery rewriteOnce(SpanQuery query, IndexSearcher indexReader) throws IOException {
    try {
      return (SpanQuery) query.rewrite(indexReader);
    } catch (ClassCastException e) {
      // the rewritten query is expected to still be a SpanQuery
      throw new RuntimeException("SpanQuery rewrote to a non-span query: this is not supported", e);
    }
  }

  public int startPosition () {
    return spans == null ? Spans.NO_MORE_POSITIONS : spans.startPosition();
  }

  public int endPosition() {
    return spans == null ? Spans.NO_MORE_POSITIONS : spans.endPosition();
  }

  /**
   * With spans null both ends are NO_MORE_POSITIONS, so width is 0.
   */
  public int width() {
    return endPosition() - startPosition();
  }

  public void nextStartPosition() throws IOException {
    if(spans != null)
      spans.nextStartPosition();
  }
}
