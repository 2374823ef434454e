/*
 * Represents a search whose argument carries a sign flag: "-" for negated, "+" for explicitly not
 * negated, or no sign. It renders the sign in front of the argument's text. Normalizing pushes the
 * flag down into each element of a multi-search argument such as a phrase, so every element gets
 * its own negation node. The node becomes a span query that pairs the argument with a tag term in
 * the same field. Position span, ordinal and context fall back to the parent when one is set, and
 * the ordinal is passed down to the argument.
 */
package org.lorratra.solr.parser.ast;

import java.io.IOException;
import java.io.Writer;
import java.util.function.Function;

import org.apache.lucene.index.Term;
import org.apache.lucene.queries.spans.SpanNearQuery;
import org.apache.lucene.queries.spans.SpanNotQuery;
import org.apache.lucene.queries.spans.SpanQuery;
import org.lorratra.lucene.PayloadSpanTermQuery;
import org.lorratra.solr.parser.NullErrors;
import org.lorratra.solr.parser.ValidationErrors;

public class NegationParsedSearch implements ParsedSearch {
    final private ParsedSearch argument;

    /**
     * Cached normalized copy of the argument, built on the first matchesNoneOf call and reused
     * after that.
     */
    private ParsedSearch normalizedArgument;
    private int from;
    private int to;
    private int ordinal;
    private ParsedSearch parent;
    private SearchContext context;
    final private NegationFlag negated;

    /**
     * Holds the text for each flag, which write prints in front of the argument: NEGATED gives
     * "-foo", NOT_NEGATED gives "+foo", NONE gives "foo".
     */
    public enum NegationFlag {
        NONE(null), NEGATED("-"), NOT_NEGATED("+");

        public final String sign;

        NegationFlag (String sign) {
            // A null sign is stored as the empty string, so write can print the sign without a
            // null check.
            this.sign = (sign == null) ? "" : sign;
        }
    }

    public NegationParsedSearch(SearchContext context, ParsedSearch argument, int from, int to, NegationFlag negated) {
        this.context = context;
        this.argument = argument;
        this.from = from;
        this.to = to;
        // -1 means no ordinal of its own, so getOrdinal asks the parent instead.
        this.ordinal = -1;
        this.negated = negated;
    }

    public NegationParsedSearch(SearchContext context, ParsedSearch argument, int from, int to, NegationFlag negated, int ordinal) {
        this(context, argument, from, to, negated);
        // Goes through setOrdinal so the argument is stamped with the same ordinal.
        setOrdinal(ordinal);
    }

    @Override
    public void write(Writer w) throws IOException {
        w.write(negated.sign);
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
        // The context is taken from the parent when the node is attached, and context() keeps
        // reading through the parent after that.
        this.context = parent.context();
    }

    @Override
    public SearchContext context() {
        return (parent != null) ? parent.context() : context;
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
        return new NegationParsedSearch(context, argument.copy(context), this.from, this.to, this.negated);
    }

    @Override
    public ParsedSearch[] singleTermSearches() {
        // A negation has no flat list of single terms, so callers must not ask it for one.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean singleTermSearchesMustBePacked() {
        return false;
    }

    @Override
    public boolean matchesSupersetOf(ParsedSearch other) {
        if (other instanceof NegationParsedSearch np) {
            // Matches only another negation with the same flag whose argument is a subset of this
            // one's argument; the source positions are not compared.
            return np.negated == this.negated && this.argument.matchesSupersetOf(np.argument);
        } else {
            return false;
        }
    }

    @Override
    public boolean matchesNoneOf(ParsedSearch other) {
        if (normalizedArgument == null) {
            // Normalizes a copy so the stored argument is left unchanged, and uses NullErrors so
            // any validation messages are dropped.
            normalizedArgument = argument.copy(context).normalize(new NullErrors());
        }
        // An argument that fails validation matches nothing.
        return normalizedArgument == null || normalizedArgument.matchesNoneOf(other);
    }

    /**
     * Called recursively through distribute. For an argument that holds several searches, such as
     * a phrase, each element is wrapped in its own negation: -"a b" becomes a phrase of -a and -b.
     * A single search gets a new negation node that takes the position span of the unwrapped
     * argument.
     */
    private ParsedSearch _normalizeUnwrapped(ParsedSearch unwrapped) {
        if (unwrapped.containsMultipleSearches()) {
            return unwrapped.distribute(context, this::_normalizeUnwrapped);
        }
        if (parent instanceof CaseSensitiveParsedSearch) {
            // Under a case-sensitive parent, the argument is reparented here so that it picks up
            // this node's context and ordinal.
            unwrapped.setParent(this);
        }
        return new NegationParsedSearch(context, unwrapped, unwrapped.from(), unwrapped.to(), negated, getOrdinal());
    }

    @Override
    public ParsedSearch normalize(ValidationErrors errors) {
        ParsedSearch normalized = argument.normalize(errors);
        // An argument that fails validation makes the whole negation invalid. The null is passed
        // up and the errors are already recorded.
        if (normalized == null) {
            return null;
        }
        return _normalizeUnwrapped(normalized);
    }

    @Override
    public ParsedSearch distributeOverQuotes() {
        if (argument.isQuotes()) {
            // negation distributes over phrases
            return argument.distribute(context, unwrapped ->
                    new NegationParsedSearch(context, unwrapped, unwrapped.from(), unwrapped.to(), negated, getOrdinal())
            );
        } else {
            return this;
        }
    }

    @Override
    public ParsedSearch distribute(SearchContext context, Function<ParsedSearch, ParsedSearch> f) {
        // The function is applied only to the single argument, and the result is wrapped again
        // with this node's span, flag and ordinal under the given context.
        return new NegationParsedSearch(context, f.apply(argument), from, to, negated, getOrdinal());
    }

    @Override
    public boolean equals(ParsedSearch other) {
        if (other instanceof NegationParsedSearch npSearch) {
            // Equality checks only the flag and the argument; positions and ordinal do not count.
            return this.argument.equals(npSearch.argument) && this.negated == npSearch.negated;
        } else {
            return false;
        }
    }

    @Override
    public SpanQuery toSpanQuery() {
        // negated terms are recognized by the POL_NEG tag
        final PayloadSpanTermQuery clause = new PayloadSpanTermQuery(new Term(context.field, NEGATED_TAG));
        if (negated == NegationFlag.NOT_NEGATED) {
            // SpanNotQuery keeps the argument's spans that do not overlap a tag span, so a term
            // marked with the tag does not match.
            return new SpanNotQuery(argument.toSpanQuery(), clause);
        } else {
            // NEGATED and NONE both take this branch. With an unordered near query and slop -1,
            // two one-position spans match only when they sit at the same position: the width is 1
            // and the total length is 2, which gives -1. So the tag must be indexed at the term's
            // own position.
            return SpanNearQuery.newUnorderedNearQuery(context.field)
                .setSlop(-1)
                .addClause(argument.toSpanQuery())
                .addClause(clause)
                .build();
        }
    }

    @Override
    public void relocate(int newFrom) {
        // Moves the node and keeps its width: from 3 and to 7 with relocate(10) gives d = 7, so
        // from becomes 10 and to becomes 14.
        int d = newFrom - this.from;
        this.from += d;
        this.to += d;
    }

    @Override
    public void setOrdinal(int index) {
        this.ordinal = index;
        this.argument.setOrdinal(index);
    }

    @Override
    public int getOrdinal() {
        // An unset ordinal (-1) is inherited from the parent. Without a parent, -1 is returned.
        return (this.ordinal == -1 && parent != null) ? parent.getOrdinal() : this.ordinal;
    }
}
