/*
 * Makes its argument case-sensitive by handing it a private copy of the surrounding context with
 * caseSensitive set, while queries and matching pass through to the argument. The node keeps both
 * the source context and its copy. context() rebuilds the copy whenever the parent's context
 * object changes. normalize, copy and the distribute methods rebuild a "^" node around the
 * transformed argument, and an ordinal of -1 is taken from the parent.
 */
package org.lorratra.solr.parser.ast;

import java.io.IOException;
import java.io.Writer;
import java.util.function.Function;

import org.apache.lucene.queries.spans.SpanQuery;
import org.lorratra.solr.parser.NullErrors;
import org.lorratra.solr.parser.ValidationErrors;

public class CaseSensitiveParsedSearch implements ParsedSearch {

	private final ParsedSearch arg;

	private int from, to;

	private int ordinal;

	private ParsedSearch[] singleTermSearches;

	private ParsedSearch parent;

	/**
	 * The context the case-sensitive copy was made from; context() compares it by reference to
	 * notice a new parent context.
	 */
	private SearchContext parentContext;

	private SearchContext context;

	/**
	 * Cached normalized copy of the argument for matchesNoneOf; it is null again whenever
	 * normalization fails.
	 */
	private ParsedSearch lowercasedArg;

	public CaseSensitiveParsedSearch(SearchContext context, ParsedSearch arg,
			int from, int to) {
		// The context must be set before arg.setParent(this), because the argument reads context()
		// from this node during that call.
		setContext(context);
		this.from = from;
		this.to = to;
		ordinal = -1;
		this.arg = arg;
		arg.setParent(this);
	}

	public CaseSensitiveParsedSearch(SearchContext context, ParsedSearch arg,
			int from, int to, int ordinal) {
		this(context, arg, from, to);
		setOrdinal(ordinal);
	}

	@Override
	public void write(Writer w) throws IOException {
		w.write('^');
		arg.write(w);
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
		setContext(parent.context());
	}

	private void setContext(SearchContext context) {
		this.parentContext = context;
		// Copied so that setting caseSensitive leaves the parent's context object unchanged.
		this.context = context.copy();
		this.context.caseSensitive = true;
	}

	@Override
	public SearchContext context() {
		// This is a reference comparison, so an equal but distinct context object from the parent
		// still causes a fresh copy.
		if (parent != null && parent.context() != parentContext)
			setContext(parent.context());
		return context;
	}

	public ParsedSearch arg() {
		return arg;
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
		// The new node makes its own case-sensitive copy of the given context.
		return new CaseSensitiveParsedSearch(context, arg.copy(context), from,
				to, getOrdinal());
	}

	@Override
	public ParsedSearch[] singleTermSearches() {
		if (singleTermSearches == null) {
			ParsedSearch[] terms = arg.singleTermSearches();
			singleTermSearches = new ParsedSearch[terms.length];
			// Each single term of the argument is wrapped in its own case-sensitive node spanning
			// that term, with this node's ordinal.
			for (int i = 0; i < singleTermSearches.length; i++)
				singleTermSearches[i] = new CaseSensitiveParsedSearch(
						context,
						terms[i],
						terms[i].from(),
						terms[i].to(),
						getOrdinal());
		}
		return singleTermSearches;
	}

	@Override
	public boolean singleTermSearchesMustBePacked() {
		return true;
	}

	@Override
	public boolean matchesSupersetOf(ParsedSearch search) {
		// Only another case-sensitive node can match; a plain search with the same argument gives
		// false.
		if (search instanceof CaseSensitiveParsedSearch) {
			ParsedSearch searchArg = ((CaseSensitiveParsedSearch) search).arg;
			return arg.matchesSupersetOf(searchArg);
		} else {
			return false;
		}
	}

	@Override
	public boolean matchesNoneOf(ParsedSearch search) {
		// Normalized under this node's case-sensitive context, with errors discarded through
		// NullErrors.
		if (lowercasedArg == null)
			lowercasedArg = arg.copy(context).normalize(new NullErrors());
		// An argument that fails validation matches nothing.
		return lowercasedArg == null || lowercasedArg.matchesNoneOf(search);
	}

	@Override
	public boolean equals(ParsedSearch search) {
		if (search instanceof CaseSensitiveParsedSearch that) {
			return this.arg.equals(that.arg);
		} else {
			return false;
		}
	}

	@Override
	public ParsedSearch normalize(ValidationErrors errors) {
		ParsedSearch newArg = arg.normalize(errors);
		if (newArg == null)
			return null;
		return new CaseSensitiveParsedSearch(context, newArg, from, to,
				getOrdinal());
	}

	@Override
	public ParsedSearch distributeOverQuotes() {
		if (arg.isQuotes()) {
			// The outer distribution uses the source context, while each distributed piece is
			// wrapped in a new case-sensitive node.
			return arg.distribute(
					parentContext,
					(a) -> new CaseSensitiveParsedSearch(context, a, a.from(),
							a.to(), getOrdinal()));
		} else
			return this;
	}

	@Override
	public ParsedSearch distribute(SearchContext context,
			Function<ParsedSearch, ParsedSearch> f) {
		return new CaseSensitiveParsedSearch(context, f.apply(arg),
				from, to, getOrdinal());
	}

	@Override
	public SpanQuery toSpanQuery() {
		// Adds no query clause of its own; the argument builds its query under the case-sensitive
		// context it reads from this node.
		return arg.toSpanQuery();
	}

	@Override
	public void relocate(int newFrom) {
		final int d = newFrom - from;
		from += d;
		to += d;
	}

	@Override
	public void setOrdinal(int index) {
		ordinal = index;
		arg.setOrdinal(index);
	}

	@Override
	public int getOrdinal() {
		// -1 means unset and defers to the parent's ordinal.
		return ordinal == -1 && parent != null ? parent.getOrdinal() : ordinal;
	}

	@Override
	public void visit(ParsedSearchVisitor visitor) {
		visitor.consumeSubSearch(this, arg);
	}

}
