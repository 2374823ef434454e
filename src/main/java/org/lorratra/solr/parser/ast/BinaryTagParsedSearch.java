/*
 * Wraps one sub-search in a tag condition. A positive node keeps argument spans that combine with
 * spans of the tag term through SpanOverlapQuery. A negative node drops argument spans that
 * overlap them. The written form puts "+[TAG]" or "-[TAG]" before the argument. Each node links
 * its argument back to itself, so the child reads context and ordinal through the chain, and an
 * ordinal of -1 is taken from the parent. normalize and the distribute methods rebuild the tree
 * with a fresh tag node around each piece.
 */
package org.lorratra.solr.parser.ast;

import java.io.IOException;
import java.io.Writer;
import java.util.function.Function;

import org.apache.lucene.index.Term;
import org.apache.lucene.queries.spans.SpanNotQuery;
import org.apache.lucene.queries.spans.SpanQuery;
import org.lorratra.lucene.PayloadSpanTermQuery;
import org.lorratra.lucene.SpanOverlapQuery;
import org.lorratra.solr.parser.NullErrors;
import org.lorratra.solr.parser.ValidationErrors;

public class BinaryTagParsedSearch implements ParsedSearch {

	private final ParsedSearch argument;

	/**
	 * Cached normalized copy of the argument, filled on the first matchesNoneOf call; when
	 * normalization fails it stays null, so that case is recomputed on every call.
	 */
	private ParsedSearch normalizedArgument;

	/**
	 * Built on the first singleTermSearches call and reused afterwards.
	 */
	private ParsedSearch[] singleTermSearches;

	private int from, to;

	private int ordinal;

	private ParsedSearch parent;

	private SearchContext context;

	private final String tag;

	private final boolean isPositive;

	public BinaryTagParsedSearch(SearchContext context, ParsedSearch argument,
	      int from, int to, String tag, boolean isPositive) {
		this.context = context;
		this.argument = argument;
		this.from = from;
		this.to = to;
		// -1 marks the ordinal as unset, so getOrdinal falls back to the parent's.
		ordinal = -1;
		this.tag = tag;
		this.isPositive = isPositive;
		// Links the argument to this node so its context() and getOrdinal() resolve through here.
		argument.setParent(this);
	}

	public BinaryTagParsedSearch(SearchContext context, ParsedSearch argument,
	      int from, int to, String tag, boolean isPositive, int ordinal) {
		this(context, argument, from, to, tag, isPositive);
		setOrdinal(ordinal);
	}

	@Override
	public void write(Writer w) throws IOException {
		w.write(isPositive ? "+" : "-");
		// The tag POL_NEG is written with no bracket, so a negative one prints just "-" followed
		// by the argument.
		if (!tag.equals("POL_NEG")) {
			w.write("[" + tag + "]");
		}
		argument.write(w);
	}

	@Override
	public int from() {
		return from;
	}

	@Override
	public int to() {
		return to;
	}

	@Override
	public void setParent(ParsedSearch parent) {
		this.parent = parent;
		this.context = parent.context();
		// Re-linked so the argument refreshes its context from the new parent chain.
		argument.setParent(this);
	}

	@Override
	public SearchContext context() {
		return parent != null ? parent.context() : context;
	}

	@Override
	public boolean isSingleStar() {
		return false;
	}

	@Override
	public boolean isQuotes() {
		return false;
	}

	@Override
	public ParsedSearch copy(SearchContext context) {
		return new BinaryTagParsedSearch(context, argument.copy(context), from,
		    to, tag, isPositive);
	}

	@Override
	public ParsedSearch[] singleTermSearches() {
		if (singleTermSearches == null) {
			// Each single term of the argument gets its own tag node spanning that term's range; a
			// phrase of two terms yields two tagged terms with the same tag and polarity.
			ParsedSearch[] terms = argument.singleTermSearches();
			singleTermSearches = new ParsedSearch[terms.length];
			for (int i = 0; i < singleTermSearches.length; i++) {
				singleTermSearches[i] = new BinaryTagParsedSearch(context, terms[i],
				    terms[i].from(), terms[i].to(), tag, isPositive);
			}
		}
		return singleTermSearches;
	}

	@Override
	public boolean singleTermSearchesMustBePacked() {
		return false;
	}

	@Override
	public boolean matchesSupersetOf(ParsedSearch search) {
		if (search instanceof BinaryTagParsedSearch tps) {
			return this.tag.equals(tps.tag) && this.isPositive == tps.isPositive
					&& this.argument.matchesSupersetOf(tps.argument);
		} else {
			return false;
		}
	}

	@Override
	public boolean matchesNoneOf(ParsedSearch search) {
		// The copy is normalized with NullErrors, so this check reports no validation errors; only
		// the normalized argument is consulted, not the tag.
		if (normalizedArgument == null)
			normalizedArgument = argument.copy(context)
					.normalize(new NullErrors());
		// An argument that fails validation matches nothing.
		return normalizedArgument == null || normalizedArgument.matchesNoneOf(search);
	}

	private ParsedSearch _normalizeUnwrapped(ParsedSearch unwrapped) {
		// A normalized argument holding several searches is split, and this method is applied to
		// each part, so every piece gets its own tag wrapper.
		if (unwrapped.containsMultipleSearches())
			return unwrapped.distribute(context, this::_normalizeUnwrapped);
		// Under a case-sensitive parent, the piece is first reparented here so it takes up this
		// node's context before being wrapped.
		if (parent instanceof CaseSensitiveParsedSearch)
			unwrapped.setParent(this);
		// The ordinal is resolved now, so the new node keeps an inherited ordinal even though it
		// has no parent yet.
		return new BinaryTagParsedSearch(context, unwrapped, unwrapped.from(),
		    unwrapped.to(), tag, isPositive, getOrdinal());
	}

	@Override
	public ParsedSearch normalize(ValidationErrors errors) {
		ParsedSearch narg = argument.normalize(errors);
		// If the argument fails normalization, the whole tagged search is dropped.
		if (narg == null)
			return null;
		return _normalizeUnwrapped(narg);
	}

	@Override
	public ParsedSearch distributeOverQuotes() {
		// Only a quoted argument is spread out; each of its parts is wrapped in a tag node with
		// this node's tag, polarity and ordinal.
		if (argument.isQuotes()) {
			return argument.distribute(context, unwrapped -> new BinaryTagParsedSearch(
			    context, unwrapped, unwrapped.from(), unwrapped.to(), tag, isPositive,
			    getOrdinal()));
		}
		return this;
	}

	@Override
	public ParsedSearch distribute(SearchContext context, Function<ParsedSearch, ParsedSearch> f) {
		return new BinaryTagParsedSearch(context, f.apply(argument), from, to, tag, isPositive, getOrdinal());
	}

	@Override
	public boolean equals(ParsedSearch search) {
		if (search instanceof BinaryTagParsedSearch tps) {
			// Positions and ordinal are not compared, only argument, tag and polarity.
			return this.argument.equals(tps.argument) && this.tag.equals(tps.tag)
					&& this.isPositive == tps.isPositive;
		} else {
			return false;
		}
	}

	@Override
	public SpanQuery toSpanQuery() {
		// The tag is searched as a term in the same field as the argument.
		PayloadSpanTermQuery tagQ = new PayloadSpanTermQuery(
		    new Term(context.field, tag));
		SpanQuery argQ = argument.toSpanQuery();
		// Lucene's SpanNotQuery keeps only argument spans that overlap no tag span.
		return isPositive ? new SpanOverlapQuery(context.field, argQ, tagQ)
		    : new SpanNotQuery(argQ, tagQ);
	}

	@Override
	public void relocate(int newFrom) {
		// Both ends move by the same distance: from 3 and to 7, relocated to 10, give d = 7 and
		// the range 10..14.
		final int d = newFrom - from;
		from += d;
		to += d;
	}

	@Override
	public void setOrdinal(int index) {
		ordinal = index;
		// The ordinal is also pushed down to the argument.
		argument.setOrdinal(index);
	}

	@Override
	public int getOrdinal() {
		return ordinal == -1 && parent != null ? parent.getOrdinal() : ordinal;
	}

	@Override
	public void visit(ParsedSearchVisitor visitor) {
		visitor.consumeSubSearch(this, argument);
	}

	public String getTag() {
		// Example: tag "X" with positive polarity gives "+[X]", and POL_NEG with negative polarity
		// gives "-[]".
		return String.format("%s[%s]", isPositive ? "+" : "-",
		    !tag.equals("POL_NEG") ? tag : "");
	}

}
