/*
 * Gives each test class a fresh core named "lorratra" over a temporary copy of solr/. startSolr
 * copies the home and opens the server before the class's tests run, and stopSolr closes it and
 * deletes the copy afterwards. Tests use the static helpers, which all share that one server, to
 * index documents, send GET requests to handlers and inspect a field's index-time tokens.
 */
package org.lorratra;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.request.GenericSolrRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.SolrCore;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Runs the repository's Solr home (a copy of solr/) in an EmbeddedSolrServer for each test class. */
public abstract class SolrTestBase {
  /**
   * Shared by all tests of a class; null until startSolr has run.
   */
  protected static EmbeddedSolrServer solr;
  private static Path home;

  @BeforeClass
  public static void startSolr() throws IOException {
    home = Files.createTempDirectory("lorratra-solr");
    Path source = Path.of("solr");
    try (Stream<Path> files = Files.walk(source)) {
      // Files.walk lists each directory before its contents, so target directories exist before
      // their files are copied; the first path is solr/ itself, which maps to home, and
      // REPLACE_EXISTING lets it replace the empty temp directory just created.
      for (Path file : (Iterable<Path>) files::iterator) {
        // Index data and a built spellchecker index stay behind.
        if (!file.toString().contains("data") && !file.toString().contains("spellchecker/"))
          Files.copy(file, home.resolve(source.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    }
    solr = new EmbeddedSolrServer(home, "lorratra");
  }

  @AfterClass
  public static void stopSolr() throws IOException {
    solr.close();
    try (Stream<Path> files = Files.walk(home)) {
      // Reverse order deletes children before their parent directories, because a directory can
      // only be deleted once it is empty; a false result from delete() is ignored.
      files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }
  }

  protected static void index(String field, String... idsAndTexts) throws Exception {
    // Arguments alternate id and text, so their count must be even.
    for (int i = 0; i < idsAndTexts.length; i += 2) {
      SolrInputDocument doc = new SolrInputDocument();
      doc.addField("id", idsAndTexts[i]);
      doc.addField(field, idsAndTexts[i + 1]);
      solr.add(doc);
    }
    // A single commit after all the adds makes the documents searchable together.
    solr.commit();
  }

  /** Sends a GET request to a handler of the core; params are name, value pairs. */
  protected static NamedList<Object> request(String path, String... params) throws Exception {
    ModifiableSolrParams p = new ModifiableSolrParams();
    for (int i = 0; i < params.length; i += 2)
      p.add(params[i], params[i + 1]);
    return solr.request(new GenericSolrRequest(SolrRequest.METHOD.GET, path, p));
  }

  /**
   * Each call takes a new reference to the core, which the caller must close, as tokens does with
   * try-with-resources.
   */
  protected static SolrCore core() {
    return solr.getCoreContainer().getCore("lorratra");
  }

  /** The index analyzer's tokens of a field as "term/posInc/payload" with the payload in hex, or "-". */
  protected static List<String> tokens(String field, String text) throws IOException {
    List<String> out = new ArrayList<>();
    try (SolrCore core = core()) {
      Analyzer analyzer = core.getLatestSchema().getField(field).getType().getIndexAnalyzer();
      try (TokenStream ts = analyzer.tokenStream(field, text)) {
        CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
        PositionIncrementAttribute inc = ts.addAttribute(PositionIncrementAttribute.class);
        PayloadAttribute payload = ts.addAttribute(PayloadAttribute.class);
        // reset before the first incrementToken and end after the last one follow the TokenStream
        // contract that Lucene enforces.
        ts.reset();
        while (ts.incrementToken()) {
          BytesRef p = payload.getPayload();
          // For example, a token "fever" one position on with no payload gives "fever/1/-"; a
          // payload is printed as its bytes in hex.
          out.add(term + "/" + inc.getPositionIncrement() + "/" + (p == null ? "-" : p.toString()));
        }
        ts.end();
      }
    }
    return out;
  }
}
