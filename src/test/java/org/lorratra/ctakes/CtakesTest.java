/*
 * Indexes one note through the main text field and checks which dictionary concepts and semantic
 * groups the chain adds, using the /concepts and /conceptOffsets handlers and direct analysis; a
 * separate test runs the script tool on temporary files. The note is indexed once before all
 * tests, so each request names document n1 and field text.
 */
package org.lorratra.ctakes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.solr.common.util.NamedList;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lorratra.SolrTestBase;
import org.lorratra.nlp.util.DocumentPartitioner;

/** CTAKESFilterFactory in the main field's chain, with conf/dictionary.sql; and the script tool. */
public class CtakesTest extends SolrTestBase {
  /**
   * Header line put before every analyzed text; without it the chain hands the whole input to the
   * base tokenizer, as NlpChainTest shows.
   */
  static final String HEADER = DocumentPartitioner.HEADER_FLAG + "1|5|\n";

  @BeforeClass
  public static void indexNote() throws Exception {
    // A negated disorder, then a drug between a dose and a date; only the disorder and the drug
    // should yield concepts.
    index("text", "n1", HEADER + "No heart attack. Given 5 mg aspirin in May 2010.");
  }

  @Test
  public void conceptsAndGroupsOutsideMeasurementsAndDates() throws Exception {
    NamedList<?> concepts = (NamedList<?>) request("/concepts", "id", "n1", "df", "text").get("concepts");
    // position, concept id, offsets; the multi-word concept is a disorder before a sign/symptom
    assertEquals(List.of(1, 0, 3, 15), concepts.get("CUI_27051"));
    assertEquals(List.of(1, 0, 3, 15), concepts.get("SMG_DISO"));
    assertEquals(List.of(6, 1, 28, 35), concepts.get("CUI_4057"));
    assertEquals(List.of(6, 1, 28, 35), concepts.get("SMG_DRUG"));
    // Two concepts plus their two groups make four keys, so "5 mg" and "May 2010" must have added
    // nothing.
    assertEquals(4, concepts.size());
    // Position 1, characters 3 to 15 of the body: "heart attack" after "No ".
    assertEquals(List.of(1, 3, 15), request("/conceptOffsets", "concept", "CUI_27051", "id", "n1", "df", "text").get("offsets"));
    assertTrue(tokens("text", HEADER + "No heart attack.").contains("CUI_27051/0/[2 0 0 0 0]"));
  }

  @Test
  public void patternsEndWhereTheNextOneStarts() throws Exception {
    // A dose followed straight by a date must yield no concept at all.
    assertFalse(tokens("text", HEADER + "Given 5 mg May 2010.").stream().anyMatch(t -> t.startsWith("CUI_")));
  }

  @Test
  public void aWordIsNoNumberBecauseAnEarlierOneWas() throws Exception {
    // CUI_24467 must still be found although "mg" comes after the number 80.
    assertTrue(tokens("text", HEADER + "Pulse 80 and mg level low.").stream().anyMatch(t -> t.startsWith("CUI_24467")));
  }

  @Test
  public void scriptToolKeepsOneRowPerConceptTextAndEveryTui() throws Exception {
    Path in = Files.createTempFile("script", ".sql");
    Path out = Files.createTempFile("deduped", ".sql");
    // The last row has no line break.
    Files.writeString(in, "INSERT INTO TUI VALUES(27051,47)\nINSERT INTO TUI VALUES(27051,184)\n"
        + "INSERT INTO CUI_TERMS VALUES(27051,1,2,'heart attack','attack')\n"
        + "INSERT INTO CUI_TERMS VALUES(27051,0,2,'heart attack','heart')");
    // Filling the output with 1000 characters first makes the check below also prove that the tool
    // replaces the old content rather than writing over its start.
    Files.writeString(out, "x".repeat(1000));
    CTAKEScriptReader.main(new String[] {in.toString(), out.toString()});
    // Of the two 'heart attack' rows only the one ending 'heart' stays, both TUI rows stay,
    // CUI_TERMS rows now come first, and every row ends in CRLF.
    assertEquals("INSERT INTO CUI_TERMS VALUES(27051,0,2,'heart attack','heart')\r\n"
        + "INSERT INTO TUI VALUES(27051,47)\r\nINSERT INTO TUI VALUES(27051,184)\r\n", Files.readString(out));
    Files.delete(in);
    Files.delete(out);
  }
}
