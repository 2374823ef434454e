/*
 * Exercises the main text field's chain and the OpenNLP field, both on the indexed note n1 and by
 * building tokenizers and filters by hand. NOTE begins with an overlay header whose tab-separated
 * rows (start, end, term, a letter) run to an END line and add concepts and tags beside those the
 * chain finds itself; the stored field keeps only BODY. Hand-built streams go through terms, which
 * calls reset, incrementToken, end and close in the order Lucene requires. Two tests stop a stream
 * early and then check that the next analysis carries no leftover overlay state.
 */
package org.lorratra.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.opennlp.tools.OpenNLPOpsFactory;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.ClasspathResourceLoader;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.SolrCore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lorratra.SolrTestBase;
import org.lorratra.nlp.integration.DocIdAttribute;
import org.lorratra.nlp.integration.NlpData;
import org.lorratra.nlp.integration.NlpOverlayFilterFactory;
import org.lorratra.nlp.integration.NlpOverlayTokenFilter;
import org.lorratra.nlp.util.DocumentPartitioner;

/** The main text field's chain: HybridTokenizer, TaggerFilter, PostAnalysisFilter; and the OpenNLP field. */
public class NlpChainTest extends SolrTestBase {
  /**
   * Plain header, with no overlay rows after it.
   */
  static final String HEADER = DocumentPartitioner.HEADER_FLAG + "1|5|\n";
  static final String BODY = "Heart attack today. No fever or chills.\n\nFamily history of diabetes. Possible pneumonia.";
  /**
   * Header variant ending in END; overlay rows follow it up to a lone END line, and then the body
   * starts.
   */
  static final String OVERLAY_HEADER = DocumentPartitioner.HEADER_FLAG + "1|5|END\n";
  /**
   * In BODY, 0 to 12 is "Heart attack" and 13 to 18 is "today".
   */
  static final String NOTE = OVERLAY_HEADER + "0\t12\tCUI_C0027051\tR\n0\t12\tSMG_DISO\tR\n13\t18\tTG_CUSTOM\tT\nEND\n" + BODY;

  @BeforeClass
  public static void indexNote() throws Exception {
    index("text", "n1", NOTE);
  }

  private static List<Integer> tagOffsets(String tag) throws Exception {
    // A flat list of position, start and end for each occurrence of the tag in n1.
    return (List<Integer>) request("/tagOffsets", "tags", tag, "id", "n1", "df", "text").get("offsets");
  }

  @Test
  public void noteIsIndexedWithPairsTagsAndConcepts() throws Exception {
    SolrDocument doc = (SolrDocument) ((List<?>) request("/select", "q", "id:n1", "fl", "text").get("response")).get(0);
    // Header and overlay rows are gone from the stored value.
    assertEquals(BODY, doc.getFieldValue("text"));
    // The overlay's concept stands beside the one the dictionary finds.
    assertEquals(List.of("TX_Heart/1/-", "tx_heart/0/-", "CUI_27051/0/[2 0 0 0 0]", "CUI_C0027051/0/[2 0 0 0 1]",
        "SMG_DISO/0/[2 0 0 0 0]", "SMG_DISO/0/[2 0 0 0 1]", "TX_attack/1/-", "tx_attack/0/-", "TX_today/1/-", "tx_today/0/-",
        "TG_CUSTOM/0/-"), tokens("text", NOTE).subList(0, 11));
    // No fever or chills: the words after "no", each with position, start and end.
    assertEquals(List.of(4, 23, 28, 5, 29, 31, 6, 32, 38), tagOffsets("POL_NEG"));
    // "No" itself, at position 3 and characters 20 to 22, gets a tag of its own, apart from the
    // words it negates.
    assertEquals(List.of(3, 20, 22), tagOffsets("PPOL_NEG"));
    // Position 10 is "diabetes" (59 to 67): the family and history tags land on the word after
    // "Family history of", not on the cue words.
    assertEquals(List.of(10, 59, 67), tagOffsets("TG_FAMILY"));
    assertEquals(List.of(10, 59, 67), tagOffsets("TG_HISTORY"));
    // Position 12 is "pneumonia" (78 to 87), the word after "Possible".
    assertEquals(List.of(12, 78, 87), tagOffsets("CT_UNCERTAIN"));
    // This tag comes only from the overlay row and lands on "today".
    assertEquals(List.of(2, 13, 18), tagOffsets("TG_CUSTOM"));
  }

  @Test
  public void conceptsWithAndWithoutTextAlignment() throws Exception {
    NamedList<?> concepts = (NamedList<?>) request("/concepts", "id", "n1", "df", "text").get("concepts");
    // Without text alignment the overlay concept's entry is four numbers, starting with position 0
    // and ending with offsets 0 to 12.
    assertEquals(List.of(0, 1, 0, 12), concepts.get("CUI_C0027051"));
    concepts = (NamedList<?>) request("/concepts", "id", "n1", "df", "text", "tl", "true").get("concepts");
    // position, span width, id, offsets, separator, then the two TX tokens it covers
    assertEquals(List.of(0, 2, 1, 0, 12, -1, -1, -1, -1, -1, 0, 5, 0, 5, 1, 6, 6, 12), concepts.get("CUI_C0027051"));
  }

  @Test
  public void negationEndsOnlyAtSentenceBreaksOutsideCantSeparatePhrases() throws Exception {
    // "but" separates, "* all but" is a phrase that must not be separated (two ranges here).
    List<String> terms = tokens("text", HEADER + "No cough in all but one or all but two patients.");
    // POL_NEG still reaches "patients", so neither "all but" ended the negation.
    assertEquals(List.of("TX_patients/1/-", "tx_patients/0/-", "POL_NEG/0/-"), terms.subList(terms.size() - 3, terms.size()));
    terms = tokens("text", HEADER + "No cough but pain.");
    // A plain "but" ends the negation, so "pain" has no POL_NEG.
    assertEquals(List.of("TX_pain/1/-", "tx_pain/0/-"), terms.subList(terms.size() - 2, terms.size()));
  }

  @Test
  public void aStreamStoppedEarlyLeavesNothingForTheNext() throws Exception {
    try (SolrCore core = core();
        TokenStream ts = core.getLatestSchema().getField("text").getType().getIndexAnalyzer().tokenStream("text",
            OVERLAY_HEADER + "0\t27\tCUI_A\tR\nEND\nPatient denies heart attack. Fine.")) {
      ts.reset();
      // One token is read and the stream is closed without end, leaving the overlay's CUI_A span
      // open.
      ts.incrementToken();
    }
    // Nothing of CUI_A or its span shows up in the next analysis.
    assertEquals(List.of("TX_Heart/1/-", "tx_heart/0/-", "TX_fine/1/-", "tx_fine/0/-"), tokens("text", HEADER + "Heart fine."));
  }

  @Test
  public void inputWithoutHeaderGoesWholeToTheBaseTokenizer() throws Exception {
    // The overlay note is analyzed first, so any state it left behind would show up in the call
    // below.
    tokens("text", NOTE);
    // Each word gives a TX_ term in its original case with flag 1 and a lowercased tx_ term with
    // flag 0; the line break adds no token.
    assertEquals(List.of("TX_Plain/1/-", "tx_plain/0/-", "TX_note/1/-", "tx_note/0/-", "TX_Second/1/-", "tx_second/0/-",
        "TX_line/1/-", "tx_line/0/-"), tokens("text", "Plain note.\nSecond line."));
  }

  @Test
  public void standardTokenizerModeWithTwoBytePayloads() throws Exception {
    HybridTokenizerFactory factory = new HybridTokenizerFactory(new HashMap<>(Map.of("standardTokenizer", "true", "maxTokenCount", "300")));
    Tokenizer tokenizer = factory.create();
    tokenizer.setReader(new java.io.StringReader(OVERLAY_HEADER + "0\t11\tCUI_C1\tR\nEND\nchest pain now"));
    // In this mode the concept over "chest pain" (0 to 11) follows "chest" with a two-byte
    // payload, against the one-byte payloads of the OpenNLP mode below.
    assertEquals(List.of("TX_chest", "tx_chest", "CUI_C1/[0 2]", "TX_pain", "tx_pain", "TX_now", "tx_now"), terms(tokenizer));
  }

  @Test
  public void openNlpModeMatchesConceptsOnTheLastWordOfASentence() throws Exception {
    HybridTokenizerFactory factory = new HybridTokenizerFactory(new HashMap<>(Map.of("sentenceModel", "en-sent.bin", "tokenizerModel", "en-token.bin")));
    try (SolrCore core = core()) {
      // The models load through the core's resource loader while the core is open; the factory is
      // used after the core is closed.
      factory.inform(core.getResourceLoader());
    }
    Tokenizer tokenizer = factory.create();
    tokenizer.setReader(new java.io.StringReader(OVERLAY_HEADER + "0\t18\tCUI_C1\tR\n13\t18\tCUI_C2\tR\nEND\nHeart attack today"));
    // A span still open at the end counts only the words it covers.
    assertEquals(List.of("Heart", "CUI_C1/[3]", "attack", "today", "CUI_C2/[1]"), terms(tokenizer));
  }

  @Test
  public void taggerFilterFactoryLoadsItsOwnTokenizerModel() throws Exception {
    // Emptying the shared model cache makes the filter factory load the tokenizer model itself
    // instead of finding one from an earlier test.
    OpenNLPOpsFactory.clearModels();
    Map<String, String> args = new HashMap<>(Map.of("tokenizerModel", "en-token.bin", "delimiters", "delimiters.txt",
        "negations", "negations.txt", "negationIgnore", "negationIgnore.txt"));
    // With certainty, family and history tags skipped and no prefix added, only bare words and
    // negation tags remain.
    args.putAll(Map.of("skipCertainty", "true", "skipFamily", "true", "skipHistory", "true", "addTokenPrefix", "false"));
    TaggerFilterFactory factory = new TaggerFilterFactory(args);
    try (SolrCore core = core()) {
      factory.inform(core.getResourceLoader());
    }
    WhitespaceTokenizer input = new WhitespaceTokenizer();
    input.setReader(new java.io.StringReader("no pain today"));
    // The last word keeps its tag although no sentence end follows it.
    assertEquals(List.of("no", "PPOL_NEG", "pain", "POL_NEG", "today", "POL_NEG"), terms(factory.create(input)));
  }

  @Test
  public void openNlpFieldFlagsSentenceEndsAndLineBreaks() throws Exception {
    List<String> out = new ArrayList<>();
    try (SolrCore core = core();
        TokenStream ts = core.getLatestSchema().getField("opennlp").getType().getIndexAnalyzer().tokenStream("opennlp", "Heart attack\ntoday. No fever.")) {
      CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
      FlagsAttribute flags = ts.addAttribute(FlagsAttribute.class);
      ts.reset();
      while (ts.incrementToken())
        out.add(term.toString().replace("\n", "\\n") + "/" + flags.getFlags());
      ts.end();
    }
    // Flag 1 marks a sentence-ending period, flag 2 a line-break token, and 0 every other token.
    assertEquals(List.of("Heart/0", "attack/0", "\\n/2", "today/0", "./1", "No/0", "fever/0", "./1"), out);
  }

  @Test
  public void overlayFilterAddsTagsOfTheCallersSource() throws Exception {
    WhitespaceTokenizer input = new WhitespaceTokenizer();
    input.setReader(new java.io.StringReader("no chest pain"));
    NlpOverlayTokenFilter filter = (NlpOverlayTokenFilter) new NlpOverlayFilterFactory(new HashMap<>()).create(input);
    NlpData data = new NlpData();
    // Characters 3 to 13 of "no chest pain" cover "chest" and "pain".
    data.offsets = new int[] {3, 13};
    data.tags = new String[] {"POL_NEG"};
    // The filter reads its overlay through nlpSource by the id in DocIdAttribute; any other id
    // gets null.
    filter.nlpSource = id -> "doc7".equals(id) ? data : null;
    filter.addAttribute(DocIdAttribute.class).setID("doc7");
    // Each word inside the span is followed by the tag, and "no", outside it, gets none.
    assertEquals(List.of("no", "chest", "POL_NEG", "pain", "POL_NEG"), terms(filter));
  }

  /** Terms of a stream, with the payload in brackets where there is one. */
  private static List<String> terms(TokenStream ts) throws Exception {
    List<String> out = new ArrayList<>();
    CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
    PayloadAttribute payload = ts.addAttribute(PayloadAttribute.class);
    ts.reset();
    while (ts.incrementToken())
      out.add(term + (payload.getPayload() == null ? "" : "/" + payload.getPayload()));
    ts.end();
    ts.close();
    // A stream that yields nothing fails here, so no test can pass on empty output.
    assertTrue(out.size() > 0);
    return out;
  }
}
