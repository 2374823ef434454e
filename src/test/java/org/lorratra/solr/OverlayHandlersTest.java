/*
 * Tests the overlay field, whose input starts with tab-separated overlay rows (start, end, term)
 * ended by a "=====" line and then the note. One part checks the tokens the overlay tokenizer
 * emits; another runs /conceptOffsets, /tagOffsets, /termAttributes and /vocabulary on notes n1
 * and n2. Document t1 is indexed on its own beforehand, so the handlers also meet a segment
 * lacking the overlay field.
 */
package org.lorratra.solr;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.TokenStream;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.SolrCore;
import org.apache.solr.request.LocalSolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lorratra.SolrTestBase;

/** The request handlers on the overlay field (NlpOverlayTokenizerFactory). */
public class OverlayHandlersTest extends SolrTestBase {
  /**
   * In the body, "Patient" is 0 to 7, "heart attack" 15 to 27 and "attack" 21 to 27.
   */
  static final String NOTE = "0\t7\tPOL_NEG\n15\t27\tCUI_C0027051\n15\t27\tSMG_DISO\n21\t27\tPOL_NEG\n=====\n"
      + "Patient denies heart attack today. Heart is fine.";

  @BeforeClass
  public static void indexNotes() throws Exception {
    // The first segment has no overlay field.
    index("opennlp", "t1", "Plain note.");
    index("overlay", "n1", NOTE, "n2", "0\t5\tPOL_NEG\n=====\nHeart fine.");
  }

  @Test
  public void overlayTokenizerEmitsPairsConceptsAndTags() throws Exception {
    // A concept or tag follows the first word it covers; the concept's payload 2 is its two words.
    assertEquals(List.of("TX_Patient/1/-", "tx_patient/0/-", "POL_NEG/0/-", "TX_denies/1/-", "tx_denies/0/-",
        "TX_heart/1/-", "tx_heart/0/-", "CUI_C0027051/0/[2]", "SMG_DISO/0/[2]", "TX_attack/1/-", "tx_attack/0/-",
        "POL_NEG/0/-"), tokens("overlay", NOTE).subList(0, 12));
  }

  @Test
  public void spansOpenAtTheEndAndAStreamStoppedEarly() throws Exception {
    // Each concept counts the words it covers, not every word still buffered.
    assertEquals(List.of("TX_Patient/1/-", "tx_patient/0/-", "CUI_A/0/[4]", "TX_denies/1/-", "tx_denies/0/-", "TX_heart/1/-",
        "tx_heart/0/-", "CUI_B/0/[2]", "TX_attack/1/-", "tx_attack/0/-"), tokens("overlay", "0\t27\tCUI_A\n15\t27\tCUI_B\n=====\nPatient denies heart attack"));
    try (SolrCore core = core();
        TokenStream ts = core.getLatestSchema().getField("overlay").getType().getIndexAnalyzer().tokenStream("overlay",
            "0\t27\tCUI_A\n=====\nPatient denies heart attack")) {
      ts.reset();
      ts.incrementToken();
    }
    // Only CUI_B appears, so CUI_A from the stopped stream did not carry over.
    assertEquals(List.of("TX_Heart/1/-", "tx_heart/0/-", "CUI_B/0/[2]", "TX_attack/1/-", "tx_attack/0/-", "TX_today/1/-", "tx_today/0/-"),
        tokens("overlay", "0\t12\tCUI_B\n=====\nHeart attack today"));
  }

  @Test
  public void conceptOffsets() throws Exception {
    // Position 2, characters 15 to 27.
    assertEquals(List.of(2, 15, 27), request("/conceptOffsets", "concept", "CUI_C0027051", "id", "n1", "df", "overlay").get("offsets"));
    // A word term gives an empty list, not an error.
    assertEquals(List.of(), request("/conceptOffsets", "concept", "TX_heart", "id", "n1", "df", "overlay").get("offsets"));
  }

  @Test
  public void tagOffsetsMergeTagsInPositionOrder() throws Exception {
    // Position, start and end for each occurrence: "Patient" at position 0 and "attack" at
    // position 3.
    assertEquals(List.of(0, 0, 7, 3, 21, 27), request("/tagOffsets", "tags", "POL_NEG", "id", "n1", "df", "overlay").get("offsets"));
    // One list per document in the order of ids; n1's list equals the one for POL_NEG alone, and
    // n2 has its single tag on "Heart".
    assertEquals(List.of(List.of(0, 0, 7, 3, 21, 27), List.of(0, 0, 5)),
        request("/tagOffsets", "tags", "POL_NEG, TX_attack", "ids", "n1,n2", "df", "overlay").get("offsets"));
  }

  @Test
  public void termAttributesOfAConcept() throws Exception {
    NamedList<?> attributes = (NamedList<?>) request("/termAttributes", "id", "n1", "term", "CUI_C0027051", "df", "overlay").get("attributes");
    // Each key ends in the occurrence index, here 0 for the only occurrence.
    assertEquals(2, attributes.get("position_0"));
    assertEquals(15, attributes.get("startOffset_0"));
    assertEquals(27, attributes.get("endOffset_0"));
    assertEquals(2, attributes.get("payloads_0"));
    assertEquals(1, attributes.get("payloads_len_0"));
    // An unknown id gives an empty attributes list.
    assertEquals(0, ((NamedList<?>) request("/termAttributes", "id", "n9", "term", "CUI_C0027051", "df", "overlay").get("attributes")).size());
  }

  @Test
  public void vocabularyStreamsPrefixedTermsWithFrequencies() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (SolrCore core = core()) {
      ModifiableSolrParams params = new ModifiableSolrParams().add("prefix", "TX_").add("df", "overlay");
      SolrQueryResponse rsp = new SolrQueryResponse();
      try (LocalSolrQueryRequest req = new LocalSolrQueryRequest(core, params)) {
        core.execute(core.getRequestHandler("/vocabulary"), req, rsp);
      }
      ((SolrCore.RawWriter) rsp.getValues().get("content")).write(out);
    }
    Map<String, long[]> terms = new HashMap<>();
    ByteBuffer bb = ByteBuffer.wrap(out.toByteArray());
    while (bb.hasRemaining()) {
      // Each record is a two-byte length, that many UTF-8 bytes, then two longs; the longs are
      // summed per term in case a term shows up more than once.
      byte[] term = new byte[bb.getShort()];
      bb.get(term);
      long[] freqs = terms.computeIfAbsent(new String(term, StandardCharsets.UTF_8), t -> new long[2]);
      freqs[0] += bb.getLong();
      freqs[1] += bb.getLong();
    }
    // Keys come without the TX_ prefix, and t1's words are absent because it has no overlay field.
    assertEquals(Set.of("Patient", "denies", "heart", "attack", "today", "Heart", "is", "fine"), terms.keySet());
    assertEquals(2, terms.get("Heart")[0]);
    assertEquals(1, terms.get("heart")[1]);
  }
}
