/*
 * Extends the unified highlighter so each highlighted term can be traced to the positive search
 * that produced it. highlightFields clears two lookups and refills them by visiting the query,
 * then lets the parent highlight. newFieldHighlighter, which the parent calls to build each
 * field's highlighter, hands ordinalOf to a CustomPassageFormatter, which calls it for each match.
 * The lookups are instance state rebuilt on every highlightFields call.
 */
package org.lorratra.lucene;

import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.uhighlight.FieldHighlighter;
import org.apache.lucene.search.uhighlight.FieldOffsetStrategy;
import org.apache.lucene.search.uhighlight.Passage;
import org.apache.lucene.search.uhighlight.PassageFormatter;
import org.apache.lucene.search.uhighlight.PassageScorer;
import org.apache.lucene.search.uhighlight.UnifiedHighlighter;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.ByteRunAutomaton;

/**
 * A UnifiedHighlighter that knows which positive search each matched term belongs to: it walks the
 * query for the ordinals that PayloadSpanTermQuery and CustomSpanMultiTermQueryWrapper carry and
 * hands the mapping to a CustomPassageFormatter.
 */
public class CustomHighlighter extends UnifiedHighlighter {

	/**
	 * Exact terms mapped to their ordinals; filled by consumeTerms, where the first ordinal stored
	 * for a term is kept.
	 */
	private final Map<BytesRef, Integer> termOrdinals = new HashMap<>();
	/**
	 * Automata of multi-term queries paired with their ordinals; they are tried in visiting order
	 * when a term has no exact entry.
	 */
	private final List<Map.Entry<ByteRunAutomaton, Integer>> automatonOrdinals = new ArrayList<>();

	public CustomHighlighter(UnifiedHighlighter.Builder builder) {
		super(builder);
	}

	@Override
	public Map<String, String[]> highlightFields(String[] fields, Query query, int[] docIds, int[] maxPassages)
			throws IOException {
		termOrdinals.clear();
		automatonOrdinals.clear();
		// The root visitor carries -1, so a term outside any ordinal-carrying query maps to -1.
		query.visit(new OrdinalCollector(-1));
		return super.highlightFields(fields, query, docIds, maxPassages);
	}

	/**
	 * The ordinal of the search that matched the term, or -1.
	 */
	int ordinalOf(BytesRef term) {
		Integer ordinal = termOrdinals.get(term);
		if (ordinal != null)
			return ordinal;
		// Fallback when there is no exact entry: the first automaton that accepts the term's bytes
		// decides.
		for (Map.Entry<ByteRunAutomaton, Integer> e : automatonOrdinals)
			if (e.getKey().run(term.bytes, term.offset, term.length))
				return e.getValue();
		return -1;
	}

	@Override
	protected FieldHighlighter newFieldHighlighter(String field, FieldOffsetStrategy fieldOffsetStrategy,
			BreakIterator breakIterator, PassageScorer passageScorer, int maxPassages, int maxNoHighlightPassages,
			PassageFormatter passageFormatter, Comparator<Passage> passageSortComparator) {
		// Other formatters are passed on unchanged and receive no ordinals.
		if (passageFormatter instanceof CustomPassageFormatter custom)
			custom.ordinals = this::ordinalOf;
		return super.newFieldHighlighter(field, fieldOffsetStrategy, breakIterator, passageScorer, maxPassages,
				maxNoHighlightPassages, passageFormatter, passageSortComparator);
	}

	private class OrdinalCollector extends QueryVisitor {
		private final int ordinal;

		OrdinalCollector(int ordinal) {
			this.ordinal = ordinal;
		}

		@Override
		public QueryVisitor getSubVisitor(Occur occur, Query parent) {
			// Excluded searches are never highlighted.
			if (occur == Occur.MUST_NOT)
				return QueryVisitor.EMPTY_VISITOR;
			// Below a CustomSpanMultiTermQueryWrapper, the wrapper's ordinal applies to everything
			// nested in it; other parents keep this visitor and its ordinal.
			return parent instanceof CustomSpanMultiTermQueryWrapper<?> wrapper ? new OrdinalCollector(wrapper.ordinal) : this;
		}

		@Override
		public void consumeTerms(Query query, Term... terms) {
			// A PayloadSpanTermQuery's own ordinal overrides the inherited one; keys are deep
			// copies so they do not share the term's bytes.
			int ord = query instanceof PayloadSpanTermQuery p ? p.ordinal : ordinal;
			for (Term term : terms)
				termOrdinals.putIfAbsent(BytesRef.deepCopyOf(term.bytes()), ord);
		}

		@Override
		public void consumeTermsMatching(Query query, String field, Supplier<ByteRunAutomaton> automaton) {
			// The automaton is built here, once per visited query, and takes the visitor's
			// inherited ordinal.
			automatonOrdinals.add(Map.entry(automaton.get(), ordinal));
		}
	}
}
