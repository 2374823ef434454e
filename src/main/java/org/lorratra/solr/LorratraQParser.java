package org.lorratra.solr;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.Query;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QueryParsing;
import org.apache.solr.search.SyntaxError;
import org.lorratra.solr.highlighter.LorratraSolrHighlighter;
import org.lorratra.solr.parser.LorratraAdvancedQueryParser;
import org.lorratra.solr.parser.LorratraQueryParser;
import org.lorratra.solr.parser.ast.SearchContext;

/**
 * Parses q with the query syntax on the field df. With hl.colors (one per positive search) the
 * searches are grouped by colour; with lorratra.advanced=true the and/or/not syntax is used. The
 * parser puts itself in the request context for the highlighters.
 */
public class LorratraQParser extends QParser {
  public static final String ADVANCED = "lorratra.advanced";

  /** NLP artifacts are searched as indexed, without prefix or analysis. */
  static final String[] ARTIFACT_PREFIXES = {"CUI_", "SMG_"};

  public List<SpanQuery> termQueries = new ArrayList<>();
  private String[] colors;

  public LorratraQParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
    super(qstr, localParams, params, req);
    // Stored under this class as key, so highlighters on the same request can fetch this parser.
    req.getContext().put(LorratraQParser.class, this);
  }

  /** The colours of hl.colors, or null when none were given. */
  public String[] rawColors() {
    return colors;
  }

  @Override
  public Query parse() throws SyntaxError {
    SearchContext context = new SearchContext();
    context.field = getParam(CommonParams.DF);
    context.analyzer = req.getSchema().getField(context.field).getType().getQueryAnalyzer();
    context.skipTokenizationPrefix = ARTIFACT_PREFIXES;
    if (getParams().getBool(ADVANCED, false)) {
      // The advanced path sets neither termQueries nor colors, so rawColors() stays null there.
      LorratraAdvancedQueryParser parser = new LorratraAdvancedQueryParser(context, null);
      Query query = parser.parse(qstr);
      // A null query means the parser found errors, and they become the SyntaxError message.
      if (query == null)
        throw new SyntaxError(parser.getErrors().errors.toString());
      return query;
    }
    LorratraQueryParser parser = new LorratraQueryParser(context);
    termQueries = parser.termQueries;
    // One colour is expected per positive search.
    colors = getParams().getParams(LorratraSolrHighlighter.COLOR_FIELD);
    if (colors == null)
      return parser.parse(qstr);
    try {
      // q.op=AND joins the searches with MUST, and any other value or none with SHOULD.
      return parser.parse(qstr, colors, "AND".equals(getParam(QueryParsing.OP)) ? Occur.MUST : Occur.SHOULD);
    } catch (RuntimeException e) {
      // Failures while grouping by colour reach Solr as syntax errors.
      throw new SyntaxError(e.getMessage());
    }
  }
}
