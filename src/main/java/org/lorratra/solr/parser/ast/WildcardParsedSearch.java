/*
 * Holds a wildcard search as the literal pieces between its stars and turns it into regex matches,
 * Lucene span queries and normalized searches. The main path is normalize: each piece is split
 * into terms, and the terms touching a star are rebuilt by makeWildcard into smaller wildcard
 * searches that isValid checks. The remaining terms become phrase parts. Matching against other
 * searches uses a lazily compiled regex of the pieces, while toSpanQuery and compareTo use the
 * prefixed text from _write. Context and ordinal defer to the parent once setParent is called, and
 * offsetMap ties text positions to input positions for from, to and error ranges.
 */
package org.lorratra.solr.parser.ast;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.lucene.index.Term;
import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.search.WildcardQuery;
import org.lorratra.lucene.CustomSpanMultiTermQueryWrapper;
import org.lorratra.solr.parser.ValidationErrors;
import org.lorratra.solr.util.CaseSensitiveComparable;
import org.lorratra.solr.util.OffsetMap;

public class WildcardParsedSearch implements ParsedSearch, CaseSensitiveComparable<WildcardParsedSearch> {
    /**
     * The pieces in order; write joins them with '*', so ["", "abc"] is written as "*abc".
     */
    private final String[] args;
    /**
     * Length of the text as written, star separators included; to() maps this end position.
     */
    private final int inputOffsetSpaceEnd;
    /**
     * Only -1 makes getOrdinal defer to the parent; the three-argument constructor leaves it at 0.
     */
    private int ordinal;

    public final long[] offsetMap;

    /**
     * Built from args on first use by getPattern and kept, since args is final.
     */
    private Pattern pattern;

    private ParsedSearch[] singleTermSearches;

    private ParsedSearch parent;
    /**
     * Kept in step with the parent's context by setParent; isValid, _write, makeWildcard and
     * toSpanQuery read this field directly.
     */
    private SearchContext context;

    public WildcardParsedSearch(SearchContext context, String[] args, long[] offsetMap) {
        this.context = context;
        this.args = args;
        this.offsetMap = offsetMap;
        int s = 0;
        for (String arg: args) {
            s += arg.length();
        }
        // One star sits between each pair of pieces, so ["abc", "def"] gives 3 + 3 + 1 = 7, the
        // length of "abc*def".
        inputOffsetSpaceEnd = s + args.length - 1;
    }
    public WildcardParsedSearch(SearchContext context, String[] args, long[] offsetMap, int ordinal) {
        this(context, args, offsetMap);
        this.ordinal = ordinal;
    }


    @Override
    public void write(Writer w) throws IOException {
        // Writes the pieces back with stars and no prefix, so empty pieces reproduce leading or
        // trailing stars.
        for (int i = 0; i < args.length; i++) {
            w.write(args[i]);
            if (i != (args.length - 1)) {
                w.write('*');
            }

        }
    }

    /**
     * Builds the query text: only the first non-empty piece goes through prependPrefix, and empty
     * pieces add neither text nor a star, so ["a", "", "b"] gives the prefixed "a" then "*b", and
     * ["abc", ""] gives the prefixed "abc" then '*'.
     */
    private String _write() {
        StringWriter w = new StringWriter();
        boolean prefixed = false;
        for (int i = 0; i < args.length; i++) {
            if(!args[i].isEmpty()){
                w.write(!prefixed ? prependPrefix(context, args[i]) : args[i]);
                prefixed = true;
                if (i != (args.length - 1)) {
                    w.write('*');
                }
            }
        }
        return w.toString();
    }

    @Override
    public int from() {
        return OffsetMap.map(offsetMap, 0, true);
    }

    @Override
    public int to() {
        return OffsetMap.map(offsetMap, inputOffsetSpaceEnd, false);
    }

    @Override
    public void setParent(ParsedSearch parent) {
        this.parent = parent;
        // Copying the parent's context keeps the field that several methods read directly equal to
        // what context() returns.
        this.context = parent.context();
    }

    @Override
    public SearchContext context() {
        return parent != null ? parent.context() : context;
    }

    @Override
    public boolean isSingleStar() {
        // True for a bare star, ["", ""], or a star followed only by digits, such as "*12" giving
        // ["", "12"].
        return args.length == 2 && args[0].isEmpty() && (args[1].isEmpty() || args[1].chars().allMatch(Character::isDigit));
    }

    @Override
    public boolean isQuotes() {
        return false;
    }

    @Override
    public ParsedSearch copy(SearchContext context) {
        // The copy shares the args and offsetMap arrays and keeps the effective ordinal, but takes
        // the new context and has no parent.
        return new WildcardParsedSearch(context, args, offsetMap, getOrdinal());
    }

    @Override
    public ParsedSearch[] singleTermSearches() {
        if(singleTermSearches == null) {
            singleTermSearches = new ParsedSearch[]{this};
        }

        return singleTermSearches;
    }

    @Override
    public boolean singleTermSearchesMustBePacked() {
        return true;
    }

    @Override
    public boolean matchesSupersetOf(ParsedSearch search) {
        // A term is covered when the whole term fits the pattern; another wildcard only when its
        // pieces are equal one by one, with no pattern containment checked.
        if (search instanceof TermParsedSearch t) {
            return matches(t.term());
        } else if (search instanceof WildcardParsedSearch w) {
            return Arrays.equals(w.args, args);
        }
        return false;
    }

    @Override
    public boolean matchesNoneOf(ParsedSearch search) {
        ParsedSearch[] terms = search.singleTermSearches();

        if (terms.length != 1) {
            // A single wildcard term cannot match a search made of several terms
            return true;
        }

        ParsedSearch term = terms[0];
        // Only a plain term, or a case-sensitive wrapper around one, yields text to test.
        String text = null;
        if (term instanceof TermParsedSearch t) {
            text = t.term();
        } else if (term instanceof CaseSensitiveParsedSearch s) {
            ParsedSearch arg = s.arg();
            if (arg instanceof TermParsedSearch t) {
                text = t.term();
            }
        }

        if (text == null) {
            // Without text nothing can be proved disjoint, so the answer is false.
            return false;
        }

        return !matches(text);
    }

    private Pattern getPattern() {
        if (pattern == null) {
            // Each piece is quoted so regex characters stay literal, and the pieces are joined by
            // ".*"; ["ab", "cd"] matches "abcd" and "abxyzcd" but not "xabcd", since matches()
            // needs the whole term.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                sb.append(Pattern.quote(args[i]));
                if (i != args.length - 1) {
                    sb.append(".*");
                }
            }
            pattern = Pattern.compile(sb.toString());
        }
        return pattern;
    }

    public String[] args() {
        return args;
    }

    private boolean matches(String term) {
        return getPattern().matcher(term).matches();
    }

    public boolean isValid(ValidationErrors errors) {
        // An empty first piece means the text starts with a star; the error covers the one
        // character at from().
        if (args[0].isEmpty()) {
            errors.addError(from(), from() + 1, "Wildcards must have at least three characters before the first wildcard character", false);
            return false;
        } else if (args[0].length() < context.wildcardMinLength) {
            errors.addError(
                    OffsetMap.map(offsetMap, 0, true),
                    OffsetMap.map(offsetMap, args[0].length() + 1, false),
                    "Wildcards must have at least three characters before the first wildcard character",
                    false
            );
            return false;
        }

        return true;
    }

    @Override
    public ParsedSearch normalize(ValidationErrors errors) {
        // offsets supplies a submap for each piece; wildcardOffsets is reused by every
        // makeWildcard call, which resets it first.
        OffsetMap offsets = new OffsetMap();
        OffsetMap wildcardOffsets = new OffsetMap();
        offsets.load(this.offsetMap);

        ArrayList<ParsedSearch> phraseParts = new ArrayList<>();
        ArrayList<TermParsedSearch> wildcardParts = new ArrayList<>();

        int base = 0;
        for(int i = 0; i < args.length; i++) {
            // The submap covers just this piece; base skips the star after each piece.
            List<TermParsedSearch> terms = splitOnStripped(errors, args[i], offsets.submap(base, base + args[i].length(), 0));
            terms.forEach(t -> t.setOrdinal(getOrdinal()));

            // In the first arg, terms before the last are plain phrase parts; the last touches the
            // first star and opens the wildcard.
            if (i == 0) {
                phraseParts.addAll(terms.subList(0, terms.size() - 1));
                wildcardParts.add(terms.getLast());
            } else if (i == (args.length - 1)) {
                wildcardParts.add(terms.getFirst());

                WildcardParsedSearch wildcard = makeWildcard(wildcardParts, wildcardOffsets);
                if (wildcard.isValid(errors)) {
                    phraseParts.add(wildcard);
                }

                phraseParts.addAll(terms.subList(1, terms.size()));
            } else if (terms.size() == 1) {
                wildcardParts.add(terms.getFirst());
            } else {
                // With several terms the first closes the wildcard, inner ones join the phrase and
                // the last opens a new wildcard; args splitting into [a, b], [c, d, e] and [f]
                // give a, b*c, d, e*f.
                TermParsedSearch firstTerm = terms.getFirst();
                wildcardParts.add(firstTerm);

                WildcardParsedSearch wildcard = makeWildcard(wildcardParts, wildcardOffsets);
                if (wildcard.isValid(errors)) {
                    phraseParts.add(wildcard);

                }

                phraseParts.addAll(terms.subList(1, terms.size() - 1));
                wildcardParts.add(terms.getLast());
            }

            base = base + args[i].length() + 1;
        }

        // Null when every part was dropped, the lone part unwrapped, otherwise a phrase from the
        // first part's start to the last part's end.
        if (phraseParts.isEmpty()) {
            return null;
        } else if (phraseParts.size() == 1) {
            return phraseParts.getFirst();
        } else {
            return new PhraseParsedSearch(context(), phraseParts.toArray(new ParsedSearch[0]), phraseParts.getFirst().from(), phraseParts.getLast().to(), getOrdinal());
        }
    }

    private WildcardParsedSearch makeWildcard(List<TermParsedSearch> parts, OffsetMap offsets) {
        offsets.reset();

        int xBase = 0;
        String [] termTexts = new String[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            TermParsedSearch t = parts.get(i);
            offsets.addMappings(t.offsetMap, xBase, 0);
            // xBase drops by each term's length plus one for its star, so for "ab" and "cd" the
            // bases passed are 0 and -3.
            xBase =  xBase - (t.term().length() + 1);
            termTexts[i] = t.term();
        }

        // Clearing the caller's list lets normalize begin the next wildcard from an empty list.
        parts.clear();

        // The shared OffsetMap is reset on the next call, so the new wildcard gets offsets.copy()
        // rather than the map itself.
        return new WildcardParsedSearch(context, termTexts, offsets.copy(), getOrdinal());
    }

    private List<TermParsedSearch> splitOnStripped(ValidationErrors errors, String term, long[] offsetMap) {
        TermParsedSearch[] split = ValidationHelpers.splitOnStripped(context(), term, errors, offsetMap);
        // An arg that splits into nothing still yields one empty term, so normalize can always
        // take the first and last of the list.
        if (split.length == 0) {
            return Collections.singletonList(new TermParsedSearch(context(), "", offsetMap));
        } else {
            return Arrays.asList(split);
        }
    }

    @Override
    public ParsedSearch distributeOverQuotes() {
        return this;
    }

    @Override
    public ParsedSearch distribute(SearchContext context, Function<ParsedSearch, ParsedSearch> f) {
        // f is not applied; the search is rebuilt under the new context with the same pieces,
        // offsets and ordinal.
        return new WildcardParsedSearch(context, args, offsetMap, getOrdinal());
    }

    @Override
    public boolean equals(ParsedSearch search) {
        if (search instanceof WildcardParsedSearch wps) {
            // Equal means the same prefixed text under each side's case-sensitivity setting.
            return compareTo(wps) == 0;
        }
        return false;
    }

    @Override
    public SpanQuery toSpanQuery() {
        return new CustomSpanMultiTermQueryWrapper<>(new WildcardQuery(new Term(context.field, _write())), getOrdinal());
    }

    @Override
    public void relocate(int newFrom) {
        // The shift passed is from() - newFrom; for from() 10 and newFrom 4 it is 6.
        OffsetMap.transform(offsetMap, 0, from() - newFrom);
    }

    @Override
    public void setOrdinal(int index) {
        this.ordinal = index;
    }

    @Override
    public int getOrdinal() {
        // When ordinal is -1 and a parent exists, the parent's ordinal is used; without a parent
        // -1 is returned.
        return this.ordinal == -1 && parent != null ? parent.getOrdinal() : ordinal;
    }

    @Override
    public void visit(ParsedSearchVisitor visitor) {
        // Visitors get the raw pieces, not the prefixed text.
        visitor.consumeTerms(this, args);
    }

    @Override
    public int compareTo(WildcardParsedSearch n) {
        String w1 = _write();
        String w2 = n._write();

        return compare(w1, context.caseSensitive, w2, n.context.caseSensitive);
    }

    @Override
    public int compareFirstN(WildcardParsedSearch n, int firstN) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int similarity(WildcardParsedSearch n) {
        throw new UnsupportedOperationException();
    }
}
