/*
 * Indexes three notes and asks /select, with the lorratra parser, for highlighting by two methods.
 * "lorratra" returns snippets in which each search is wrapped in a span of its colour, or in em
 * when no colours are given; "original" returns the whole note with data attributes, a summary per
 * tag and excerpts cut to hl.snippets. Colours come as repeated hl.colors values, one per search
 * in query order.
 */
package org.lorratra.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.common.util.NamedList;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lorratra.SolrTestBase;
import org.lorratra.nlp.util.DocumentPartitioner;

/** CustomHighlightComponent: hl.method=lorratra (snippets) and hl.method=original (span highlighter). */
public class HighlightTest extends SolrTestBase {
  static final String YELLOW = "background-color: yellow;";
  static final String CYAN = "background-color: cyan;";

  @BeforeClass
  public static void indexNotes() throws Exception {
    String header = DocumentPartitioner.HEADER_FLAG + "1|5|\n";
    index("text", "q1", header + "No heart attack today. Given 5 mg aspirin in May 2010.",
        "q3", header + "Pneumonia treated. Family history of diabetes.",
        "q4", header + "heart rate normal. Attack of asthma yesterday; no pneumonia.");
  }

  static NamedList<?> highlight(String method, String q, String... more) throws Exception {
    // Only ids are fetched; extra parameters are appended after these.
    List<String> params = new ArrayList<>(List.of("q", q, "defType", "lorratra", "df", "text", "fl", "id", "hl", "true", "hl.method", method));
    params.addAll(List.of(more));
    return (NamedList<?>) request("/select", params.toArray(String[]::new)).get("highlighting");
  }

  static String snippet(NamedList<?> highlighting, String id) {
    // First snippet of the text field for the given document.
    return (String) ((List<?>) ((NamedList<?>) highlighting.get(id)).get("text")).getFirst();
  }

  @Test
  public void snippetsMarkEachSearchInItsColour() throws Exception {
    // One colour per search in order: heart yellow, aspirin cyan, pneum* yellow.
    NamedList<?> hl = highlight("lorratra", "heart aspirin pneum*", "hl.colors", YELLOW, "hl.colors", CYAN, "hl.colors", YELLOW);
    assertEquals("No <span style=\"" + YELLOW + "\">heart</span> attack today. Given 5 mg <span style=\"" + CYAN
        + "\">aspirin</span> in May 2010.", snippet(hl, "q1"));
    assertEquals("<span style=\"" + YELLOW + "\">Pneumonia</span> treated. Family history of diabetes.", snippet(hl, "q3"));
    // A wildcard inside a phrase takes the phrase's colour.
    hl = highlight("lorratra", "\"attack tod*\" aspirin", "hl.colors", YELLOW, "hl.colors", CYAN);
    assertEquals("No heart <span style=\"" + YELLOW + "\">attack</span> <span style=\"" + YELLOW + "\">today</span>. Given 5 mg <span style=\""
        + CYAN + "\">aspirin</span> in May 2010.", snippet(hl, "q1"));
    hl = highlight("lorratra", "heart \"history of\"");
    // With no colours each match is wrapped in em, and "history of" marks nothing in q1.
    assertEquals("No <em>heart</em> attack today. Given 5 mg aspirin in May 2010.", snippet(hl, "q1"));
  }

  @Test
  public void wholeNoteWithColouredSpansTagsAndSummaries() throws Exception {
    // In this mode the text entry is a NamedList holding fullText and tokens.
    NamedList<?> text = (NamedList<?>) ((NamedList<?>) highlight("original", "heart aspirin", "hl.colors", YELLOW, "hl.colors", CYAN).get("q1")).get("text");
    String fullText = (String) text.get("fullText");
    // data-tid numbers the searches in query order (heart 0, aspirin 1), and data-tags lists every
    // tag on the word.
    assertTrue(fullText, fullText.contains("<span style=\"" + YELLOW + "\" data-tid=\"0\" data-tags=\"POL_NEG SMG_DISO CUI_27051\">heart</span>"));
    assertTrue(fullText, fullText.contains("<span style=\"" + CYAN + "\" data-tid=\"1\" data-tags=\"SMG_DRUG CUI_4057\">aspirin</span>"));
    NamedList<?> tokens = (NamedList<?>) text.get("tokens");
    assertEquals("Disease/Disorder", ((NamedList<?>) tokens.get("CUI_27051")).get("group"));
    // The tokens summary gives a group label for a concept and a count for a tag.
    assertEquals(1, ((NamedList<?>) tokens.get("POL_NEG")).get("count"));
    // With one search and no colours, aspirin gets tid 0 and the yellow style; the excerpt is cut
    // with "..." on both sides, and its neighbours carry only their tags.
    assertEquals(List.of("...<span data-tags=\"SMG_DISO CUI_27051 POL_NEG\">attack</span> <span data-tags=\"POL_NEG\">today</span>. Given 5 mg <span style=\"" + YELLOW + "\" data-tid=\"0\" data-tags=\"SMG_DRUG CUI_4057\">aspirin</span> in May 2010..."),
        ((NamedList<?>) highlight("original", "aspirin", "hl.snippets", "1").get("q1")).get("text"));
    // A summary that reaches the last token of the note ends after it.
    List<?> summary = (List<?>) ((NamedList<?>) highlight("original", "asthma +[POL_NEG]pneumonia", "hl.snippets", "1").get("q4")).get("text");
    assertTrue(summary.toString(), summary.getFirst().toString().endsWith("pneumonia</span>..."));
  }

  @Test
  public void aDroppedSearchLeavesTheOthersHighlighted() throws Exception {
    NamedList<?> text = (NamedList<?>) ((NamedList<?>) highlight("original", "&& aspirin", "hl.colors", YELLOW, "hl.colors", CYAN).get("q1")).get("text");
    // "&&" yields no search, yet aspirin keeps cyan and tid 1, so the dropped search still holds
    // its place.
    assertTrue((String) text.get("fullText"), ((String) text.get("fullText")).contains("<span style=\"" + CYAN + "\" data-tid=\"1\""));
  }
}
