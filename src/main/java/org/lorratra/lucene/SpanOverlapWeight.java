/*
 * A weight for SpanOverlapQuery that holds one sub-weight per sub-query and gathers their term
 * states. For each segment it builds SpanOverlapSpans from the sub-weights' spans, and returns
 * null when the field is absent or any sub-weight has no spans, because all of them must match.
 * Results are never cached per segment.
 */
package org.lorratra.lucene;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermStates;
import org.apache.lucene.index.Terms;
import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.queries.spans.SpanWeight;
import org.apache.lucene.queries.spans.Spans;
import org.apache.lucene.search.IndexSearcher;

public class SpanOverlapWeight extends SpanWeight {
	private final SpanWeight[] weights;
  
	public SpanOverlapWeight(SpanQuery query, IndexSearcher searcher,
			Map<Term, TermStates> termStates, float boost, SpanWeight...weights) throws IOException {
		super(query, searcher, termStates, boost);
		this.weights = weights;
	}

	@Override
	public void extractTermStates(Map<Term, TermStates> contexts) {
		for (SpanWeight w : weights)
			w.extractTermStates(contexts);
	}

	@Override
	public boolean isCacheable(LeafReaderContext ctx) {
		return false;
	}

	@Override
	public Spans getSpans(LeafReaderContext ctx, Postings requiredPostings)
			throws IOException {
	    Terms terms = ctx.reader().terms(field);
	    if (terms == null) {
	      return null; // field does not exist
	    }
	    
	    Spans[] spans = new Spans[weights.length];
	    for (int i = 0; i < weights.length; i++) {
	    	spans[i] = weights[i].getSpans(ctx, requiredPostings);
	    	// One sub-query without spans in this segment rules out any match here.
	    	if (spans[i] == null) {
	    		return null;
		    }
	    }
	    
	    return new SpanOverlapSpans(spans);
	}
	
	

}
