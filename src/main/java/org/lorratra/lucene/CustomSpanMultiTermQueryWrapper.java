/*
 * Wraps a multi-term query, such as a wildcard or fuzzy query, so it can act as a span query, and
 * carries an integer ordinal given at construction.
 */
package org.lorratra.lucene;

import org.apache.lucene.queries.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.search.MultiTermQuery;

public class CustomSpanMultiTermQueryWrapper<Q extends MultiTermQuery> extends SpanMultiTermQueryWrapper<Q> {

	int ordinal = -1;

	public CustomSpanMultiTermQueryWrapper(Q query, int ordinal) {
		super(query);
		this.ordinal = ordinal;
	}
}
