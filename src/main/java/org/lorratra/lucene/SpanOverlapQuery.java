/*
 * A span query that matches where the spans of all its sub-queries overlap within one field.
 * createWeight builds a weight for each sub-query and combines them into a SpanOverlapWeight,
 * which yields SpanOverlapSpans. rewrite turns multi-term sub-queries into span terms and builds a
 * new query only if some sub-query changed. Equality depends on the field and the ordered
 * sub-queries.
 */
package org.lorratra.lucene;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermStates;
import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.queries.spans.SpanWeight;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;

public class SpanOverlapQuery extends SpanQuery {
	private final SpanQuery[] queries;
	private final String field;


	/**
	 * The varargs array is kept as given, and its order is significant for equals.
	 */
	public SpanOverlapQuery(String field, SpanQuery...queries) {
		this.field = field;
		this.queries = queries;
	}

	public String getField() {
		return field;
	}

	@Override
	public String toString(String field) {
		StringBuilder sb = new StringBuilder();
		sb.append("SpanOverlap[");
		for (SpanQuery q : queries)
			sb.append(q.toString(field)).append(",");
		// With no sub-queries the result is "SpanOverlap[]".
		if (queries.length > 0)
			sb.setLength(sb.length() - 1); // Remove the last comma
		sb.append("]");
		return sb.toString();
	}

	@Override
	public SpanWeight createWeight(IndexSearcher searcher, ScoreMode scoreMode,
			float boost) throws IOException {

		SpanWeight[] weights = new SpanWeight[queries.length];
		for (int i = 0; i < queries.length; i++)
			weights[i] = queries[i].createWeight(searcher, scoreMode, boost);
		Map<Term, TermStates> states = scoreMode.needsScores() ?
				getTermStates(weights) : null;

		return new SpanOverlapWeight(this, searcher, states, boost, weights);		
	}

	/**
	 * Rewrites the sub-queries, so that multi-term ones (wildcard, fuzzy) become span terms.
	 */
	@Override
	public Query rewrite(IndexSearcher searcher) throws IOException {
		SpanQuery[] rewritten = new SpanQuery[queries.length];
		boolean changed = false;
		for (int i = 0; i < queries.length; i++) {
			rewritten[i] = (SpanQuery) queries[i].rewrite(searcher);
			// Reference comparison detects change, because a rewrite that changes nothing returns
			// the same instance.
			changed |= rewritten[i] != queries[i];
		}
		return changed ? new SpanOverlapQuery(field, rewritten) : this;
	}

	@Override
	public void visit(QueryVisitor visitor) {
	   // If the visitor rejects the field, none of the sub-queries are visited.
	   if (visitor.acceptField(this.field) == false) {
	      return;
	    }
	    // MUST reflects that every sub-query has to match for an overlap.
	    QueryVisitor v = visitor.getSubVisitor(BooleanClause.Occur.MUST, this);
	    for (SpanQuery q : queries) {
	      q.visit(v);
	    }
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SpanOverlapQuery soq) {
			return field.equals(soq.field) && Arrays.equals(this.queries, soq.queries);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The sum ignores both the field and the order of the sub-queries. Equal queries still
		// hash equally, since equals requires the same field and the same array.
		int h = 0;
		for (SpanQuery q : queries)
			h += q.hashCode();
		return h;
	}
}
