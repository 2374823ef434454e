/*
 * Represents a quoted phrase as an ordered array of searches that must match as adjacent
 * positions. It sets itself as parent of every element, so the elements resolve context and
 * ordinal through it, and it passes any ordinal it receives down to them. Normalizing rejects an
 * empty phrase and otherwise rebuilds the phrase from the normalized elements. The span query
 * requires the element queries to follow one another in order with no gap. A visitor sees the
 * phrase as one level with the elements as its children.
 */
package org.lorratra.solr.parser.ast;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.function.Function;

import org.apache.lucene.queries.spans.SpanNearQuery;
import org.apache.lucene.queries.spans.SpanQuery;
import org.lorratra.solr.parser.ValidationErrors;

public class PhraseParsedSearch implements ParsedSearch {
    private ParsedSearch[] arguments;
    private int from;
    private int to;
    private int ordinal;
    private ParsedSearch parent;
    private SearchContext context;

    public PhraseParsedSearch(SearchContext context, ParsedSearch[] arguments, int from, int to) {
        this.context = context;
        this.arguments = arguments;
        this.from = from;
        this.to = to;
        this.ordinal = -1;
        for (ParsedSearch argument : arguments) {
            // Adopting the elements here lets each of them read the phrase's context and inherit
            // its ordinal.
            argument.setParent(this);
        }
    }

    public PhraseParsedSearch(SearchContext context, ParsedSearch[] arguments, int from, int to, int ordinal) {
        this(context, arguments, from, to);
        this.setOrdinal(ordinal);
    }

    @Override
    public void write(Writer w) throws IOException {
        // Writes "a b c": the elements are separated by single spaces and wrapped in double
        // quotes.
        w.write('\"');

        for (int i = 0; i < arguments.length; i++) {
            arguments[i].write(w);
            if (i != arguments.length - 1) {
                w.write(' ');
            }
        }

        w.write('\"');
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
        for (ParsedSearch argument : arguments) {
            // Elements are adopted again so they pick up the context of the new parent.
            argument.setParent(this);
        }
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
        return true;
    }

    @Override
    public boolean containsMultipleSearches() {
        // Reports true, so a negation around this phrase is pushed into each element during
        // normalization.
        return true;
    }

    @Override
    public ParsedSearch copy(SearchContext context) {
        return new PhraseParsedSearch(context,
                ValidationHelpers.copy(arguments, context), from, to, this.getOrdinal());
    }

    @Override
    public ParsedSearch[] singleTermSearches() {
        // Returns the element array held by this phrase, not a copy.
        return arguments;
    }

    @Override
    public boolean singleTermSearchesMustBePacked() {
        // Elements must sit next to each other, as the slop-0 ordered query requires.
        return true;
    }

    @Override
    public boolean matchesSupersetOf(ParsedSearch other) {
        // Only another search whose terms must also be adjacent can be matched this way; for any
        // other kind of search the result is false.
        return other.singleTermSearchesMustBePacked() &&
                ValidationHelpers.matchesSupersetOf(arguments, other);
    }

    @Override
    public boolean matchesNoneOf(ParsedSearch other) {
        return other.singleTermSearchesMustBePacked() &&
                ValidationHelpers.matchesNoneOf(arguments, other);
    }

    @Override
    public ParsedSearch normalize(ValidationErrors errors) {
        if (arguments.length == 0) {
            // An empty phrase is recorded as an error and returns null, so enclosing nodes drop it
            // too.
            errors.addError(from, to, "Cannot have empty phrase query", false);
            return null;
        }
        return ValidationHelpers.normalizeQuotes(arguments, errors, true,
                unwrappedArgs -> new PhraseParsedSearch(context(), unwrappedArgs, from, to, this.getOrdinal()));
    }

    @Override
    public ParsedSearch distributeOverQuotes() {
        // phrase is already quotes
        return this;
    }

    @Override
    public ParsedSearch distribute(SearchContext context, Function<ParsedSearch, ParsedSearch> f) {
        // The function is applied to each element, in order, under the given context.
        return new PhraseParsedSearch(context,
                Arrays.stream(arguments).map(f).toArray(ParsedSearch[]::new),
                from, to, this.getOrdinal());
    }

    @Override
    public boolean equals(ParsedSearch other) {
        if (other instanceof PhraseParsedSearch) {
            // Only the element arrays are compared; span and ordinal are ignored.
            return ValidationHelpers.arraysEqual(((PhraseParsedSearch) other).arguments, arguments);
        } else {
            return false;
        }
    }

    @Override
    public SpanQuery toSpanQuery() {
        // Slop 0 with inOrder true: for "a b", b must be at the position right after a.
        return new SpanNearQuery(Arrays
                .stream(arguments)
                .<SpanQuery>map(ParsedSearch::toSpanQuery)
                .toArray(SpanQuery[]::new), 0, true);
    }

    @Override
    public void relocate(int newFrom) {
        int d = newFrom - this.from;
        this.from += d;
        this.to += d;
    }

    @Override
    public void setOrdinal(int index) {
        this.ordinal = index;
        for (ParsedSearch argument : arguments) {
            // Stamps every element, so their getOrdinal returns this value and does not fall back
            // to the parent.
            argument.setOrdinal(index);
        }
    }

    @Override
    public int getOrdinal() {
        return (this.ordinal == -1 && parent != null) ? parent.getOrdinal() : this.ordinal;
    }

    @Override
    public void visit(ParsedSearchVisitor visitor) {
        // The visitor enters one level for the phrase and visits each element below it.
        visitor.consumeSubSearch(this, arguments);
    };
}
