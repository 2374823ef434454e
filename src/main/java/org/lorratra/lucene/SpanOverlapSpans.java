/*
 * Walks the documents where every sub-span matches, and within each one, the positions where all
 * sub-span intervals intersect. Each result covers that intersection, from the largest start to
 * the smallest end. nextDoc, advance and the two-phase matches call advanceToAgreement to find the
 * first overlap and set beforeFirstPosition, so the next nextStartPosition call returns that
 * overlap instead of moving on. Later calls advance one sub-span and realign all of them.
 */
package org.lorratra.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.queries.spans.SpanCollector;
import org.apache.lucene.queries.spans.Spans;
import org.apache.lucene.search.ConjunctionUtils;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.TwoPhaseIterator;
import org.lorratra.solr.highlighter.SpanTermPositionCollector;

public class SpanOverlapSpans extends Spans {
	private final Spans[] spans;
	private final DocIdSetIterator docIter;
	private int startPosition;
	private int endPosition;
	private boolean beforeFirstPosition;

	public SpanOverlapSpans(Spans[] spans) {
		this.spans = spans;
      // Sub-spans that offer two-phase iteration add their approximation and match check to the
      // conjunction; the others add themselves as plain iterators.
      List<DocIdSetIterator> docIdIters = new ArrayList<>();
      List<TwoPhaseIterator> twoPhases = new ArrayList<>();
      for (Spans span : spans) {
        TwoPhaseIterator t = span.asTwoPhaseIterator();
        if (t != null) {
          ConjunctionUtils.addTwoPhaseIterator(t, docIdIters, twoPhases);
        }
        else {
          ConjunctionUtils.addIterator(span, docIdIters, twoPhases);
        }
      }
      this.docIter = ConjunctionUtils.createConjunction(docIdIters, twoPhases);
 	}
	
	@Override
	public int nextStartPosition() throws IOException {
	   // The first call after positioning on a document returns the overlap that was already
	   // found.
	   if (beforeFirstPosition) {
	      beforeFirstPosition = false;
	      return startPosition;
	    }

	    Spans minSpan = spans[0];
	    int minLength = Integer.MAX_VALUE;
	    int minPos = Integer.MAX_VALUE;
	    // advance shortest Spans first to limit the range of span intersections
	    int l;
	    // if lengths are equal pick Spans with the first start position
	    for (Spans s : spans) {
	      l = s.endPosition() - s.startPosition();
	      if (l < minLength || (l == minLength && s.startPosition() < minPos)) {
	        minLength = l;
	        minPos = s.startPosition();
	        minSpan = s;
	      }
	    }

	    // Once the chosen sub-span runs out, no further overlap is possible in this document.
	    if (minSpan.nextStartPosition() == Spans.NO_MORE_POSITIONS) {
	      endPosition = NO_MORE_POSITIONS;
	      startPosition = NO_MORE_POSITIONS;
	      return NO_MORE_POSITIONS;
	    }

	    return advanceToAgreement();
	}

	/**
	 * Keeps a window [start, end) and checks each sub-span against it. A span that ends at or
	 * before the window start is advanced and checked again; this is also how freshly positioned
	 * sub-spans, still at -1, move onto their first position. A span that starts at or after the
	 * window end replaces the window and restarts the scan. Any other span narrows the window to
	 * the intersection. Example: A [2,3) and B [6,8): A sets [2,3), B replaces it with [6,8), then
	 * A is advanced.
	 */
	private int advanceToAgreement() throws IOException {
		int start = 0;
		int end = Integer.MAX_VALUE;

		int i = 0;
		while (i < spans.length) {
			final Spans s = spans[i];
			if (s.endPosition() <= start) {
				if (s.nextStartPosition() == NO_MORE_POSITIONS) {
					startPosition = NO_MORE_POSITIONS;
					endPosition = NO_MORE_POSITIONS;
					return NO_MORE_POSITIONS;
				}
				// re-check the same span at its new position
			} else if (end <= s.startPosition()) {
				// Restarting at index 0 is needed because earlier spans were only checked against
				// the old window.
				start = s.startPosition();
				end = s.endPosition();

				i = 0;

			} else {
				if (start < s.startPosition())
					start = s.startPosition();
				if (s.endPosition() < end)
					end = s.endPosition();
				i++;
			}
		}

		startPosition = start;
		endPosition = end;
		return startPosition;
	}

	@Override
	public int startPosition() {
		// Before the first nextStartPosition in a document, both positions read as -1.
		return beforeFirstPosition ? -1 : startPosition;
	}

	@Override
	public int endPosition() {
		return beforeFirstPosition ? -1 : endPosition;
	}

	public int width() {
		return endPosition - startPosition;
	}

	@Override
	public void collect(SpanCollector collector) throws IOException {
		if (collector instanceof SpanTermPositionCollector c) {
			// The highlighter's collector gets the intersection itself; any other collector
			// receives each sub-span's own collection.
			c.collectSpan(startPosition, endPosition);
		} else {
			for (Spans span: spans)
				span.collect(collector);
		}
	}

	@Override
	public float positionsCost() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int docID() {
		return docIter.docID();
	}

	@Override
	public int nextDoc() throws IOException {
		// Documents that pass the conjunction but have no overlapping positions are skipped, until
		// one overlaps or the documents run out.
		beforeFirstPosition = true;
		while (docIter.nextDoc() != NO_MORE_DOCS && advanceToAgreement() == NO_MORE_POSITIONS) {
		}
		return docIter.docID();
	}

	@Override
	public int advance(int target) throws IOException {
	    beforeFirstPosition = true;
		// If the target document has no overlap, the search moves on to the next document; past the
		// last document it stays exhausted.
		if (docIter.advance(target) != NO_MORE_DOCS && advanceToAgreement() == NO_MORE_POSITIONS) {
			return nextDoc();
		} else {
			return docIter.docID();
		}
	}

	@Override
	public long cost() {
		return docIter.cost();
	}
	
	@Override
	public TwoPhaseIterator asTwoPhaseIterator() {

		// Confirms an approximate document by looking for an overlap. The match cost is the sum of
		// each sub-span's two-phase match cost, or its positions cost if it has no two-phase
		// iterator.
		class TPI extends TwoPhaseIterator {
			float cost; 

			protected TPI() {
				super(docIter);
			}

			@Override
			public boolean matches() throws IOException {
				beforeFirstPosition = true;
				return advanceToAgreement() != NO_MORE_POSITIONS;
			}

			@Override
			public float matchCost() {
				return cost;
			}
		}

		TPI tpi = new TPI();
		for (Spans s : spans) {
			TwoPhaseIterator t = s.asTwoPhaseIterator();
			tpi.cost += (t != null) ? t.matchCost() : s.positionsCost();
		}
		return tpi;
	}

}
