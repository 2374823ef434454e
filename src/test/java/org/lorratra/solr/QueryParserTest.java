/*
 * Runs lorratra queries against three notes through /select and drives the parser classes by hand.
 * ids returns the matching ids sorted by id, and status turns a failed request into its HTTP code.
 * colourConflicts keeps the required order: parse, validate, then reset(i) and visit for each
 * normalized search, then scanConflicts once; warnings collect in the validator's
 * SearchValidation.
 */
package org.lorratra.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.core.SolrCore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lorratra.SolrTestBase;
import org.lorratra.nlp.util.DocumentPartitioner;
import org.lorratra.solr.parser.LorratraQueryParser;
import org.lorratra.solr.parser.LorratraSearchVisitor;
import org.lorratra.solr.parser.SearchValidation;
import org.lorratra.solr.parser.Validator;
import org.lorratra.solr.parser.ast.ParsedSearch;
import org.lorratra.solr.parser.ast.SearchContext;

/** defType=lorratra on the main text field. */
public class QueryParserTest extends SolrTestBase {
  static final String HEADER = DocumentPartitioner.HEADER_FLAG + "1|5|\n";

  @BeforeClass
  public static void indexNotes() throws Exception {
    index("text", "q1", HEADER + "No heart attack today. Given 5 mg aspirin in May 2010.",
        "q2", HEADER + "Heart attack last year, chest pain now. Patient denies fever.",
        "q3", HEADER + "Pneumonia treated. Family history of diabetes.");
  }

  static List<String> ids(String q, String... more) throws Exception {
    List<String> params = new ArrayList<>(List.of("q", q, "defType", "lorratra", "df", "text", "fl", "id", "sort", "id asc"));
    params.addAll(List.of(more));
    List<String> ids = new ArrayList<>();
    for (SolrDocument doc : (SolrDocumentList) request("/select", params.toArray(String[]::new)).get("response"))
      ids.add((String) doc.getFieldValue("id"));
    return ids;
  }

  static int status(String q, String... more) throws Exception {
    try {
      ids(q, more);
      return 200;
    } catch (SolrServerException | SolrException e) {
      // A failure comes either as a SolrException or wrapped as the cause of a
      // SolrServerException.
      return e instanceof SolrException se ? se.code() : ((SolrException) e.getCause()).code();
    }
  }

  @Test
  public void syntaxFindsTheRightNotes() throws Exception {
    assertEquals(List.of("q1", "q2"), ids("heart"));
    assertEquals(List.of("q1", "q2"), ids("\"heart attack\""));
    // In q2 one word stands between "attack" and "year"; the *02 form finds it and *00 does not.
    assertEquals(List.of("q2"), ids("\"attack year *02\""));
    assertEquals(List.of(), ids("\"attack year *00\""));
    assertEquals(List.of("q3"), ids("pneum*"));
    // One edit turns "fevr" into "fever".
    assertEquals(List.of("q2"), ids("fevr~1"));
    // Only q2 has "Heart" capitalised; q1 has "heart".
    assertEquals(List.of("q2"), ids("^Heart"));
    // q1 has both heart and aspirin, so the backtick search drops it.
    assertEquals(List.of("q2"), ids("heart `aspirin"));
    assertEquals(List.of("q2"), ids("+[POL_NEG]fever"));
    assertEquals(List.of("q2"), ids("-[POL_NEG]heart"));
    assertEquals(List.of("q2"), ids("+[POL_NEG]fev*"));
    // A concept id can be searched directly, as the chain indexed it.
    assertEquals(List.of("q1"), ids("CUI_4057"));
    assertEquals(List.of("q3"), ids("pneumonia !treated diabetes"));
    // An exclusion and a not search without a positive search find nothing.
    assertEquals(List.of(), ids("!treated `aspirin"));
  }

  @Test
  public void colourGroupsNeedOneColourPerPositiveSearch() throws Exception {
    assertEquals(List.of("q1", "q2"), ids("heart aspirin", "hl.colors", "red", "hl.colors", "blue"));
    // With AND both searches must match, and only q1 mentions aspirin.
    assertEquals(List.of("q1"), ids("heart aspirin", "hl.colors", "red", "hl.colors", "blue", "q.op", "AND"));
    // The same colour ORs its searches.
    assertEquals(List.of("q1", "q2", "q3"), ids("heart aspirin pneumonia", "hl.colors", "red", "hl.colors", "red", "hl.colors", "blue", "q.op", "OR"));
    // Two positive searches with one colour are rejected with 400.
    assertEquals(400, status("heart aspirin", "hl.colors", "red"));
  }

  @Test
  public void andOrNotWithParentheses() throws Exception {
    // The advanced syntax applies only with lorratra.advanced=true.
    assertEquals(List.of("q2", "q3"), ids("(heart or pneumonia) and not aspirin", "lorratra.advanced", "true"));
    assertEquals(List.of("q1"), ids("heart and \"5 mg\"", "lorratra.advanced", "true"));
    // An open parenthesis is a syntax error, answered with 400.
    assertEquals(400, status("heart and (", "lorratra.advanced", "true"));
    // A clause that yields no search at all.
    assertEquals(400, status("heart and ^", "lorratra.advanced", "true"));
  }

  static SearchContext context() {
    try (SolrCore core = core()) {
      SearchContext context = new SearchContext();
      context.field = "text";
      // The analyzer is taken while the core is open and used after it closes.
      context.analyzer = core.getLatestSchema().getField("text").getType().getQueryAnalyzer();
      return context;
    }
  }

  /** Warnings of a query's searches after a visit with the given colour per search. */
  static List<List<String>> colourConflicts(String q, Map<Integer, String> groups) {
    Validator validator = new Validator(context());
    ParsedSearch[] normalized = validator.validate(validator.parse(q, false));
    LorratraSearchVisitor visitor = new LorratraSearchVisitor(context(), validator.getErrors(), groups);
    for (int i = 0; i < normalized.length; i++) {
      // reset(i) ties the terms collected next to search i, which is also the key in groups.
      visitor.reset(i);
      normalized[i].visit(visitor);
    }
    // Conflicts are looked for only after every search has been visited.
    visitor.scanConflicts();
    // One list of messages per search, in query order.
    return validator.getErrors().terms.stream().map(t -> t.errors.stream().map(e -> e.message).toList()).toList();
  }

  @Test
  public void colourConflictsBetweenGroups() throws Exception {
    String conflict = "A term color conflict was encountered between hert (Warning #2) and heart (Warning #1)";
    // hert~1 (blue) reaches heart (red), so each gets a warning naming itself first; aspirin gets
    // none.
    assertEquals(List.of(List.of(conflict), List.of(conflict.replace("hert (Warning #2) and heart (Warning #1)",
        "heart (Warning #1) and hert (Warning #2)")), List.of()), colourConflicts("heart hert~1 aspirin", Map.of(0, "red", 1, "blue", 2, "blue")));
    // The same colour on both gives no conflict.
    assertEquals(List.of(List.of(), List.of(), List.of()), colourConflicts("heart hert~1 aspirin", Map.of(0, "red", 1, "red", 2, "blue")));
    // Two edits are beyond a fuzzy search of one.
    assertEquals(List.of(List.of(), List.of()), colourConflicts("heart hort~1", Map.of(0, "red", 1, "blue")));
    // A dot in a wildcard is no regex wildcard.
    assertEquals(List.of(List.of(), List.of()), colourConflicts("h.art* heart", Map.of(0, "red", 1, "blue")));
    // A phrase whose counterpart has no colour is in no conflict.
    assertEquals(List.of(List.of(), List.of()), colourConflicts("\"heart attack\" \"heart attack\"", Map.of(0, "red")));
  }

  @Test
  public void errorsWarningsAndNormalizedForms() throws Exception {
    LorratraQueryParser parser = new LorratraQueryParser(context());
    // parse still returns a result although the query has errors.
    assertNotNull(parser.parse("heart, \"chest pain *2\" ^^x -!fever aspirin &&~"));
    SearchValidation validation = parser.getErrors();
    assertEquals(List.of("heart,", "\"chest pain *2\"", "x", "-!fever", "aspirin", "&&"),
        validation.terms.stream().map(t -> t.originalTerm).toList());
    // The comma and the trailing ~ are dropped, "*2" becomes a gap inside the phrase, and "&&"
    // normalizes to nothing.
    assertEquals(List.of("heart", "\"chest * pain\"", "^x", "!-fever", "aspirin", ""),
        validation.terms.stream().map(t -> t.normalizedTerm).toList());
    // The comma is at character 5 of the query.
    assertEquals(List.of("Warning (5-6): Ignored"), validation.terms.get(0).errors.stream().map(Object::toString).toList());
    // '-!' is read as '!-' with a warning, and the tag is not left unclosed.
    assertEquals(List.of("Warning (0-2): '+/-!' will be interpreted as '!+/-'"),
        validation.terms.get(3).errors.stream().map(Object::toString).toList());
    // An error outside every search stays search-wide.
    assertEquals(List.of("Error (24-25): Duplicate '^'", "Warning (23-26): ^ is not at the beginning of the word"), validation.errors.stream().map(Object::toString).toList());

    // A lone ^ yields no search and so null.
    assertEquals(null, parser.parseSingle("^"));
    parser.parse("!fever");
    // Each parse starts fresh errors, and a lone exclusion gets a message of its own.
    assertFalse(parser.getErrors().terms.getFirst().errors.isEmpty());
  }
}
