/*
 * Represents a single word leaf of the parsed-search tree. It stores the word together with an
 * offset map, which from(), to(), relocate and normalize use to translate positions inside the
 * word into source positions. normalize runs the word through the context's analyzer via
 * splitOnStripped and yields nothing, one term, or a PhraseParsedSearch over the tokens.
 * toSpanQuery builds a PayloadSpanTermQuery on the context field that carries the ordinal.
 * Equality goes through CaseSensitiveComparable.compare, using each side's case flag.
 */
package org.lorratra.solr.parser.ast;

import java.io.IOException;
import java.io.Writer;
import java.util.function.Function;

import org.apache.lucene.index.Term;
import org.apache.lucene.queries.spans.SpanQuery;
import org.lorratra.lucene.PayloadSpanTermQuery;
import org.lorratra.solr.parser.ValidationErrors;
import org.lorratra.solr.util.CaseSensitiveComparable;
import org.lorratra.solr.util.OffsetMap;

public class TermParsedSearch implements ParsedSearch, CaseSensitiveComparable<TermParsedSearch> {
    private final String term;
    private int ordinal;
    public final long[] offsetMap;
    private ParsedSearch[] singleTermSearches;

    private ParsedSearch parent;
    private SearchContext context;

    public TermParsedSearch(SearchContext context, String term, long[] offsetMap) {
        this.context = context;
        this.term = term;
        this.offsetMap = offsetMap;
        this.ordinal = -1;
    }

    public TermParsedSearch(SearchContext context, String term, long[] offsetMap, int ordinal) {
        this(context, term, offsetMap);
        this.ordinal = ordinal;
    }

    @Override
    public void write(Writer w) throws IOException {
        w.write(term);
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
    public int from() {
        // from() is the mapped position of the word's first character, and to() is the mapped
        // position just past its last character.
        return OffsetMap.map(offsetMap, 0, true);
    }

    @Override
    public int to() {
        return OffsetMap.map(offsetMap, term.length(), false);
    }

    @Override
    public void setParent(ParsedSearch parent) {
        this.parent = parent;
        this.context = parent.context();
    }

    @Override
    public SearchContext context() {
        return parent != null ? parent.context() : context;
    }

    public String term() {
        return term;
    }

    @Override
    public ParsedSearch copy(SearchContext context) {
        return new TermParsedSearch(context, term, offsetMap);
    }

    @Override
    public ParsedSearch[] singleTermSearches() {
        // Lazily creates and caches a one-element array holding this term, so repeated calls
        // return the same array.
        if (singleTermSearches == null) {
            singleTermSearches = new ParsedSearch[] {this};
        }
        return singleTermSearches;
    }

    @Override
    public boolean singleTermSearchesMustBePacked() {
        return true;
    }

    @Override
    public boolean matchesSupersetOf(ParsedSearch search) {
        // Returns true when any single term of the search is exactly this word, compared with
        // case-exact String.equals. Case-sensitive wrappers are looked through to their argument.
        ParsedSearch[] terms = search.singleTermSearches();
        for (var term : terms) {
            if (term instanceof TermParsedSearch) {
                if (((TermParsedSearch) term).term().equals(this.term)) {
                    return true;
                }
            } else if (term instanceof CaseSensitiveParsedSearch csterm) {
                if (matchesSupersetOf(csterm.arg())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean matchesNoneOf(ParsedSearch search) {
        // The comparison ignores case unless the other search's context is case sensitive.
        return matchesNoneOf(search, !search.context().caseSensitive);
    }

    private boolean matchesNoneOf(ParsedSearch search, boolean lowercase) {
        if (search instanceof TermParsedSearch) {
            String term = ((TermParsedSearch) search).term();
            // When lowercase is set, both words are lowercased before comparing. For example,
            // "Foo" against "foo" then returns false, meaning a match is possible.
            if (lowercase) {
                term = term.toLowerCase();
            }
            return !term.equals(lowercase ? this.term.toLowerCase() : this.term);
        } else if (search instanceof CaseSensitiveParsedSearch csterm) {
            // A case-sensitive wrapper is compared through its argument, with lowercasing turned
            // on.
            return matchesNoneOf(csterm.arg(), true);
        } else {
            // Phrase and proximity searches count as matching none of this term, and any other
            // kind of search is treated as a possible match.
            return search instanceof PhraseParsedSearch || search instanceof ProximityParsedSearch;
        }
    }

    @Override
    public ParsedSearch normalize(ValidationErrors errors) {
        // When shouldNotPrefix holds for the context and word, the word is kept whole without
        // analysis and its full range is recorded as normalized.
        if (shouldNotPrefix(context(), term)) {
            errors.addNormalizedWordOffsets(from(), to());
            return this;
        }
        var terms = ValidationHelpers.splitOnStripped(context(), term, errors, offsetMap);
        // Every split-off term inherits this term's resolved ordinal.
        for (var t : terms) {
            t.ordinal = getOrdinal();
        }

        // If the analyzer strips everything, null is returned, which lets normalizeQuotes drop the
        // term.
        if (terms.length == 0) {
            return null;
        } else if (terms.length == 1) {
            return terms[0];
        } else {
            // Several tokens become a phrase spanning the original word's source range.
            return new PhraseParsedSearch(context(), terms, OffsetMap.map(offsetMap, 0, true), OffsetMap.map(offsetMap, term.length(), false), getOrdinal());
        }
    }

    @Override
    public ParsedSearch distributeOverQuotes() {
        return this;
    }

    @Override
    public ParsedSearch distribute(SearchContext context, Function<ParsedSearch, ParsedSearch> f) {
        // f is ignored because a leaf has no children. The term is rebuilt with its resolved
        // ordinal fixed in.
        return new TermParsedSearch(context, term, offsetMap, getOrdinal());
    }

    @Override
    public boolean equals(ParsedSearch search) {
        if (search instanceof TermParsedSearch that) {
            return this.compareTo(that) == 0;
        }
        return false;
    }

    @Override
    public SpanQuery toSpanQuery() {
        // The indexed term is the word with prependPrefix applied, taken from the stored context.
        return new PayloadSpanTermQuery(new Term(context.field, prependPrefix(context, term)), getOrdinal());
    }

    @Override
    public void relocate(int newFrom) {
        // The offset map is shifted in place by from() - newFrom.
        OffsetMap.transform(offsetMap, 0, from() - newFrom);
    }

    @Override
    public void setOrdinal(int index) {
        this.ordinal = index;
    }

    @Override
    public int getOrdinal() {
        return ordinal == -1 && parent != null ? parent.getOrdinal() : ordinal;
    }

    @Override
    public void visit(ParsedSearchVisitor visitor) {
        visitor.consumeTerms(this, term);
    }

    @Override
    public int compareTo(TermParsedSearch n) {
        // Compares by the words and both nodes' case-sensitivity flags.
        return compare(this.term, this.context.caseSensitive, n.term, n.context.caseSensitive);
    }

    @Override
    public int compareFirstN(TermParsedSearch n, int firstN) {
        // Neither prefix comparison nor similarity is supported for terms.
        throw new UnsupportedOperationException();
    }

    @Override
    public int similarity(TermParsedSearch n) {
        throw new UnsupportedOperationException();
    }
}
