/*
 * Term spans in which a match covers as many positions as the first byte of its payload says, or
 * one position when there is no payload.
 */
package org.lorratra.lucene;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.queries.spans.SpanCollector;
import org.apache.lucene.queries.spans.TermSpans;
import org.apache.lucene.search.LeafSimScorer;
import org.apache.lucene.util.BytesRef;
import org.lorratra.solr.highlighter.SpanTermPositionCollector;

public class PayloadTermSpans extends TermSpans {

	private int width;
	
	public PayloadTermSpans(TermSpans termSpans, LeafSimScorer scorer, Term term) {
		super(scorer, termSpans.getPostings(), term, termSpans.positionsCost());
	}

	@Override
	public int nextStartPosition() throws IOException {
		int pos = super.nextStartPosition();
	    if (pos != -1 && pos != NO_MORE_POSITIONS) {
	      BytesRef payload = postings.getPayload();
	      // The width is the signed first payload byte. For example, a payload byte of 3 at
	      // position 5 gives the span [5, 8).
	      width = payload == null ? 1 : payload.bytes[payload.offset];
	    } else {
	      width = 1;
	    }
	    readPayload = true;
	    return pos;
	}

	@Override
	public int endPosition() {
	    int pos = super.startPosition();
	    // The sentinels -1 and NO_MORE_POSITIONS are returned unchanged.
	    return pos == NO_MORE_POSITIONS || pos == -1 ? pos : pos + width;
	}

	@Override
	public void collect(SpanCollector collector) throws IOException {
		// The highlighter's position collector receives the start and the payload-widened end; any
		// other collector gets the normal term collection.
		if (collector instanceof SpanTermPositionCollector c) {
			c.collectSpan(startPosition(), endPosition());
		} else {
			super.collect(collector);
		}
	}

}
