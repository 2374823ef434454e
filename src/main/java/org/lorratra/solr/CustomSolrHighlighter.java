package org.lorratra.solr;

import java.io.IOException;
import java.text.BreakIterator;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.uhighlight.CustomSeparatorBreakIterator;
import org.apache.lucene.search.uhighlight.LengthGoalBreakIterator;
import org.apache.lucene.search.uhighlight.PassageFormatter;
import org.apache.lucene.search.uhighlight.UnifiedHighlighter;
import org.apache.lucene.search.uhighlight.WholeBreakIterator;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.params.HighlightParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.highlight.SolrHighlighter;
import org.apache.solr.highlight.UnifiedSolrHighlighter;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.DocList;
import org.lorratra.lucene.CustomHighlighter;
import org.lorratra.lucene.CustomPassageFormatter;

public class CustomSolrHighlighter extends UnifiedSolrHighlighter {

  @Override
  public NamedList<Object> doHighlighting(DocList docs, Query query, SolrQueryRequest req, String[] defaultFields) throws IOException {
    final SolrParams params = req.getParams();
    if (!isHighlightingEnabled(params))
      return null;

    int[] docIDs = toDocIDs(docs);
    String[] keys = getUniqueKeys(req.getSearcher(), docIDs);

    String[] fieldNames = getHighlightFields(query, req, defaultFields);
    int[] maxPassages = new int[fieldNames.length];
    for (int i = 0; i < fieldNames.length; i++) {
      maxPassages[i] = params.getFieldInt(fieldNames[i], HighlightParams.SNIPPETS, 1);
    }

    UnifiedHighlighter highlighter = getHighlighter(req);

    Map<String, String[]> snippets = fieldNames.length == 0 ? Collections.emptyMap() : highlighter.highlightFields(fieldNames, query, docIDs, maxPassages);
    return encodeSnippets(keys, fieldNames, snippets);
  }

  @Override
  protected UnifiedHighlighter getHighlighter(SolrQueryRequest req) {
    return new ExtendedCustomHighlighter(req);
  }

  protected static class ExtendedCustomHighlighter extends CustomHighlighter {

    public static final int DEFAULT_FRAGMENT_SIZE = 70;

    protected final SolrParams params;
    String[] colors;

    public ExtendedCustomHighlighter(SolrQueryRequest req) {
      super(new UnifiedHighlighter.Builder(req.getSearcher(), req.getSchema().getIndexAnalyzer()).withMaxLength(req.getParams().getInt(HighlightParams.MAX_CHARS, SolrHighlighter.DEFAULT_MAX_CHARS))
          .withCacheFieldValCharsThreshold(req.getParams().getInt(HighlightParams.CACHE_FIELD_VAL_CHARS_THRESHOLD, 1024 * 512)));
      params = req.getParams();
      LorratraQParser parser = (LorratraQParser) req.getContext().get(LorratraQParser.class);
      // A query of another parser has no colours.
      colors = parser == null ? null : parser.rawColors();
    }

    @Override
    protected PassageFormatter getFormatter(String fieldName) {
      String preTag = params.getFieldParam(fieldName, HighlightParams.TAG_PRE, params.getFieldParam(fieldName, HighlightParams.SIMPLE_PRE, "<em>"));
      String postTag = params.getFieldParam(fieldName, HighlightParams.TAG_POST, params.getFieldParam(fieldName, HighlightParams.SIMPLE_POST, "</em>"));

      String ellipsis = params.getFieldParam(fieldName, HighlightParams.TAG_ELLIPSIS, "\u0000");

      String encoder = params.getFieldParam(fieldName, HighlightParams.ENCODER, "simple");

      return new CustomPassageFormatter(preTag, postTag, ellipsis, "html".equals(encoder), colors);
    }

    @Override
    protected BreakIterator getBreakIterator(String field) {
      final int fragsize = params.getFieldInt(field, HighlightParams.FRAGSIZE, DEFAULT_FRAGMENT_SIZE);
      final String type = params.getFieldParam(field, HighlightParams.BS_TYPE);

      if (fragsize == 0 || "WHOLE".equals(type)) {
        return new WholeBreakIterator(); // hl.fragsize=0 is document size; effectively
      }

      final BreakIterator baseBI;
      if ("SEPARATOR".equals(type)) {
        @SuppressWarnings("deprecation")
        final char customSep = parseBiSepChar(params.getFieldParam(field, HighlightParams.BS_SEP));
        baseBI = new CustomSeparatorBreakIterator(customSep);
      } else {
        // both the default and SENTENCE case
        final String language = params.getFieldParam(field, HighlightParams.BS_LANGUAGE);
        final String country = params.getFieldParam(field, HighlightParams.BS_COUNTRY);
        final String variant = params.getFieldParam(field, HighlightParams.BS_VARIANT);
        final Locale locale = parseLocale(language, country, variant);
        baseBI = parseBreakIterator(type, locale);
      }
      // wrap baseBI
      if (fragsize <= 1) { // no real minimum size
        return baseBI;
      }

      final float fragalign = params.getFieldFloat(field, "hl.fragAlignRatio", 0.33f);
      if (params.getFieldBool(field, HighlightParams.FRAGSIZEISMINIMUM, true)) {
        return LengthGoalBreakIterator.createMinLength(baseBI, fragsize, fragalign);
      } else {
        return LengthGoalBreakIterator.createClosestToLength(baseBI, fragsize, fragalign);
      }
    }

    @SuppressWarnings("deprecation")
    protected char parseBiSepChar(String sepChar) {
      if (sepChar == null)
        throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, HighlightParams.BS_SEP + " not passed");
      if (sepChar.length() != 1)
        throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, HighlightParams.BS_SEP + " must be a single char but got: '" + sepChar + "'");
      return sepChar.charAt(0);
    }

    protected BreakIterator parseBreakIterator(String type, Locale locale) {
      if (type == null || "SENTENCE".equals(type)) {
        return BreakIterator.getSentenceInstance(locale);
      } else if ("LINE".equals(type)) {
        return BreakIterator.getLineInstance(locale);
      } else if ("WORD".equals(type)) {
        return BreakIterator.getWordInstance(locale);
      } else if ("CHARACTER".equals(type)) {
        return BreakIterator.getCharacterInstance(locale);
      } else {
        throw new IllegalArgumentException("Unknown " + HighlightParams.BS_TYPE + ": " + type);
      }
    }

    protected Locale parseLocale(String language, String country, String variant) {
      if (language == null && country == null && variant == null) {
        return Locale.ROOT;
      }
      if (language == null) {
        throw new IllegalArgumentException("language is required if country or variant is specified");
      }
      if (country == null && variant != null) {
        throw new IllegalArgumentException("To specify variant, country is required");
      }
      if (country != null && variant != null) {
        return new Locale(language, country, variant);
      } else if (country != null) {
        return new Locale(language, country);

      } else {
        return new Locale(language);
      }
    }
  }
}
