/*
 * Streams, as a raw binary response, every term of one field that starts with a given prefix,
 * segment by segment. handleRequestBody only reads the prefix (default TX_) and the field (default
 * RPT_TEXT) and registers a RawWriter. run does the work when that writer is invoked. Each record
 * holds a big-endian short length, the term bytes after the prefix, docFreq as a long and
 * totalTermFreq as a long. Frequencies are per segment, so a term found in several segments yields
 * one record per segment.
 */
package org.lorratra.solr;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCore;
import org.apache.solr.handler.RequestHandlerBase;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.security.AuthorizationContext;
import org.apache.solr.security.PermissionNameProvider;
import org.apache.solr.util.RefCounted;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VocabularyHandler extends RequestHandlerBase {

  private static final Logger LOGGER = LoggerFactory.getLogger(VocabularyHandler.class);

  public VocabularyHandler() {
    LOGGER.info("Vocabulary Handler Created");
  }

  @Override
  public synchronized void handleRequestBody(SolrQueryRequest req, SolrQueryResponse rsp) {
    SolrParams params = req.getParams();

    byte[] prefix = params.get("prefix", "TX_").getBytes(StandardCharsets.UTF_8);
    String field = params.get("df", "RPT_TEXT");
    // Nothing is read from the index here; req.getCore() and run are called only when the response
    // writer invokes this lambda.
    rsp.add("content", (SolrCore.RawWriter) os -> run(req.getCore(), field, prefix, os));
  }

  private void run(SolrCore core, String field, byte[] prefix, OutputStream os) {
    // getSearcher increments the searcher's reference count, and the decref in finally balances it
    // even when streaming fails.
    RefCounted<SolrIndexSearcher> ref = core.getSearcher();
    try {
      SolrIndexSearcher searcher = ref.get();
      List<LeafReaderContext> leaves = searcher.getLeafContexts();
      ByteBuffer bb = ByteBuffer.allocate(4096);

      int leafOrdinal = 0;
      for (LeafReaderContext leaf : leaves) {
        LOGGER.info("/vocabulary working on leaf: {}/{}", ++leafOrdinal, leaves.size());
        Terms terms = leaf.reader().terms(field);
        // A segment without the field has no terms to stream.
        if (terms == null)
          continue;
        TermsEnum iter = terms.iterator();
        LOGGER.info("/vocabulary working on leaf: {}: received iterator", leafOrdinal);

        while (iter.next() != null) {
          BytesRef term = iter.term();
          int start = term.offset;
          int end = term.offset + term.length;
          // mismatch is -1 for equal ranges and prefix.length when the term just starts with the
          // prefix; a smaller index means a differing byte or a term shorter than the prefix. With
          // prefix TX_, TX_cat gives 3 and is written as cat, while TY_a gives 1 and is skipped.
          int mismatch = Arrays.mismatch(prefix, 0, prefix.length, term.bytes, start, end);
          if (mismatch < prefix.length && mismatch != -1)
            continue;
          start += prefix.length;
          short l = (short) (end - start);
          // length prefix, term bytes, doc frequency, total term frequency
          int neededSpace = Short.BYTES + l + Long.BYTES + Long.BYTES;
          if (bb.remaining() < neededSpace) {
            bb.flip();
            write(os, bb);
            bb.compact();
            // After a flush the buffer is empty, so only a record over 4096 bytes reaches this
            // check.
            if (bb.remaining() < neededSpace)
              throw new RuntimeException("Need %,d bytes but after flushing only have %,d"
                  .formatted(neededSpace, bb.remaining()));
          }
          bb.putShort(l);
          bb.put(term.bytes, start, l);
          bb.putLong(iter.docFreq());
          bb.putLong(iter.totalTermFreq());
        }
        bb.flip();
        write(os, bb);
        bb.compact();
      }
    } catch (Throwable e) {
      // Errors are logged and rethrown, so the client sees a failed response, not a short one.
      LOGGER.error("Could not compute vocabulary", e);
      throw new RuntimeException(e);
    } finally {
      ref.decref();
      LOGGER.info("/vocabulary ended");
    }
  }

  private void write(OutputStream os, ByteBuffer bb) throws IOException {
    // Writes the bytes between position and limit from the backing array and marks them consumed,
    // so the caller's compact leaves an empty buffer ready for writing.
    int n = bb.remaining();
    os.write(bb.array(), bb.arrayOffset() + bb.position(), n);
    bb.position(bb.position() + n);
  }

  @Override
  public String getDescription() {
    return "Produce a TSV of the terms plus their doc frequency and term frequency across the entire index.";
  }

  @Override
  public PermissionNameProvider.Name getPermissionName(AuthorizationContext request) {
    return PermissionNameProvider.Name.READ_PERM;
  }
}
