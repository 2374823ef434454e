/*
 * Indexes three short notes, builds the spelling dictionary once, and then asks /select for
 * suggestions through spellcheck.q. "heart" occurs in two notes and "heard" in one.
 */
package org.lorratra.solr.spelling;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.common.util.NamedList;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lorratra.SolrTestBase;
import org.lorratra.nlp.util.DocumentPartitioner;

/** DictionaryBasedSpellChecker in the SpellCheckComponent of /select. */
public class SpellCheckTest extends SolrTestBase {

  @BeforeClass
  public static void indexAndBuild() throws Exception {
    String header = DocumentPartitioner.HEADER_FLAG + "1|5|\n";
    index("text", "n1", header + "heart attack", "n2", header + "heart pain", "n3", header + "heard");
    // The build runs after indexing so that the dictionary sees these notes.
    request("/select", "q", "*:*", "spellcheck", "true", "spellcheck.build", "true");
  }

  private static NamedList<?> suggestions(String q, String... more) throws Exception {
    List<String> params = new ArrayList<>(List.of("q", "*:*", "spellcheck", "true", "spellcheck.q", q));
    params.addAll(List.of(more));
    return (NamedList<?>) ((NamedList<?>) request("/select", params.toArray(String[]::new)).get("spellcheck")).get("suggestions");
  }

  @Test
  public void misspeltWordGetsTheMorePopularListedWord() throws Exception {
    NamedList<?> result = suggestions("heaet heart");
    // Only the misspelt word gets an entry; "heart" is left alone.
    assertEquals(1, result.size());
    assertEquals(List.of("heart"), ((NamedList<?>) result.get("heaet")).get("suggestion"));
  }

  @Test
  public void configuredAccuracyAppliesUnlessTheRequestGivesOne() throws Exception {
    // The configured accuracy rejects every candidate for "hxxrt".
    assertEquals(0, suggestions("hxxrt").size());
    // A request accuracy of 0.5 overrides the configured one and lets "heart" through.
    assertEquals(List.of("heart"), ((NamedList<?>) suggestions("hxxrt", "spellcheck.accuracy", "0.5").get("hxxrt")).get("suggestion"));
  }
}
