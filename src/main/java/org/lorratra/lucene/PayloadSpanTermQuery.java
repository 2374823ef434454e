/*
 * A span term query whose spans take their length from each position's payload. createWeight
 * builds a PayloadSpanTermWeight, and that weight asks for payload postings and wraps the plain
 * term spans in PayloadTermSpans. The ordinal passes from query to weight unchanged.
 */
package org.lorratra.lucene;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.lucene.index.IndexReaderContext;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermStates;
import org.apache.lucene.queries.spans.SpanTermQuery;
import org.apache.lucene.queries.spans.SpanWeight;
import org.apache.lucene.queries.spans.Spans;
import org.apache.lucene.queries.spans.TermSpans;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreMode;

public class PayloadSpanTermQuery extends SpanTermQuery {

	int ordinal = -1;
	
	public PayloadSpanTermQuery(Term term) {
		super(term);
	}
	
	public PayloadSpanTermQuery(Term term, int ordinal) {
		super(term);
		this.ordinal = ordinal;
	}

	public PayloadSpanTermQuery(Term term, TermStates termStates) {
		super(term, termStates);
	}

	@Override
	public SpanWeight createWeight(IndexSearcher searcher, ScoreMode scoreMode,
			float boost) throws IOException {
		final TermStates context;
	    final IndexReaderContext topContext = searcher.getTopReaderContext();
	    // Cached term states are reused only when they were built for this searcher's top reader
	    // context; otherwise they are rebuilt for the term.
	    if (termStates == null || termStates.wasBuiltFor(topContext) == false) {
	      context = TermStates.build(searcher, term, scoreMode.needsScores());
	    } else {
	      context = termStates;
	    }

	    // The term-to-states map is only supplied when scores are needed, so non-scoring searches
	    // skip term statistics.
	    return new PayloadSpanTermWeight(context, searcher, scoreMode.needsScores() ? Collections.singletonMap(term, context) : null, boost, ordinal);

	}
		  
	public class PayloadSpanTermWeight extends SpanTermQuery.SpanTermWeight {
		private int ordinal;
		
		public PayloadSpanTermWeight(TermStates termStates, IndexSearcher searcher,
				Map<Term, TermStates> terms, float boost, int ordinal) throws IOException {
			super(termStates, searcher, terms, boost);
			this.ordinal = ordinal;
		}

		@Override
	    public Spans getSpans(LeafReaderContext context, Postings requiredPostings) throws IOException {
	      // Raising the required postings to PAYLOADS makes the payload readable at each position.
	      // The cast relies on the parent returning TermSpans.
	      Spans spans = super.getSpans(context, requiredPostings.atLeast(Postings.PAYLOADS));
	      return spans == null ? null : new PayloadTermSpans((TermSpans) spans, getSimScorer(context), term);
	    }
		
	}

}
