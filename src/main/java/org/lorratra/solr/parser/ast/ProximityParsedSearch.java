/*
 * Models a quoted proximity search: several sub-searches that must occur near each other, together
 * with its source offsets, slop, order flag and ordinal. The constructors and setParent make every
 * argument a child of this node, so each child resolves its context and ordinal through the parent
 * chain. write renders the quoted text form, and toSpanQuery turns the node into a SpanNearQuery
 * built from the children's span queries. copy, normalize and distribute each build a new node
 * that keeps the slop, order flag and resolved ordinal. Equality compares children by position
 * when ordered and regardless of order otherwise.
 */
package org.lorratra.solr.parser.ast;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.lucene.queries.spans.SpanNearQuery;
import org.apache.lucene.queries.spans.SpanQuery;
import org.lorratra.solr.parser.ValidationErrors;

public class ProximityParsedSearch implements ParsedSearch {
    /**
     * write leaves out the slop marker for an unordered search whose slop equals this value.
     */
    public static final int defaultSlop = 5;

    private ParsedSearch[] args;
    private int from;
    private int to;
    /**
     * A value of -1 means no ordinal has been set here, so getOrdinal defers to the parent.
     */
    private int ordinal;
    private int slop;
    private ParsedSearch parent;
    private SearchContext context;
    private boolean inOrder;

    public ProximityParsedSearch(SearchContext context, ParsedSearch[] args, int from, int to, int slop, boolean inOrder) {
        this.context = context;
        this.args = args;
        // Each argument takes this node as its parent, so its context() and getOrdinal() resolve
        // through here.
        for (ParsedSearch arg : args) {
            arg.setParent(this);
        }
        this.from = from;
        this.to = to;
        this.slop = slop;
        this.inOrder = inOrder;
        this.ordinal = -1;
    }

    public ProximityParsedSearch(SearchContext context, ParsedSearch[] args, int from, int to, int slop, boolean inOrder, int ordinal) {
        this(context, args, from, to, slop, inOrder);
        setOrdinal(ordinal);
    }

    @Override
    public void write(Writer w) throws IOException {
        w.write('"');
        for (int i = 0; i < args.length; i++) {
            args[i].write(w);
            if (i != args.length - 1) {
                // A slop marker follows only the first argument, and later separators are plain
                // stars. For example, arguments a, b, c give "a *13 b * c" when ordered with slop
                // 3, "a *02 b * c" when unordered with slop 2, and "a * b * c" when unordered with
                // slop 5.
                if (i == 0) {
                    if (inOrder) {
                        w.write(String.format(" *1%d ", slop));
                    } else { // unordered
                        if (slop != defaultSlop) {
                            w.write(String.format(" *0%d ", slop));
                        } else {
                            w.write(" * ");
                        }
                    }
                } else {
                    w.write(" * ");
                }
            }
        }
        w.write('"');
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
        return true;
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
        // The parent's context is copied in, and the arguments are re-parented so the change
        // reaches the whole subtree.
        this.context = parent.context();
        for(ParsedSearch arg : args) {
            arg.setParent(this);
        }
    }

    @Override
    public SearchContext context() {
        // The context comes from the root of the parent chain, and the stored one is used only
        // when there is no parent.
        return parent != null ? parent.context() : context;
    }

    @Override
    public ParsedSearch copy(SearchContext context) {
        // The copy keeps the ordinal, as phrase copies and distribute do.
        return new ProximityParsedSearch(context, ValidationHelpers.copy(args, context), from, to, slop, inOrder, getOrdinal());
    }

    @Override
    public ParsedSearch[] singleTermSearches() {
        return args;
    }

    @Override
    public boolean singleTermSearchesMustBePacked() {
        return false;
    }

    @Override
    public boolean matchesSupersetOf(ParsedSearch search) {
        return ValidationHelpers.matchesSupersetOf(args, search);
    }

    @Override
    public boolean matchesNoneOf(ParsedSearch search) {
        return false;
    }

    @Override
    public ParsedSearch normalize(ValidationErrors errors) {
        // Children are normalized and nested quoted children are flattened inline. The result is
        // null if nothing remains, the lone child if one remains, and otherwise a new proximity
        // node. Because requirePacked is false here, a nested quoted child whose packing flag is
        // true gets a range-of-words warning.
        return ValidationHelpers.normalizeQuotes(args, errors, false, unwrappedArgs -> new ProximityParsedSearch(context, unwrappedArgs, from, to, slop, inOrder, getOrdinal()));
    }

    @Override
    public ParsedSearch distributeOverQuotes() {
        return this;
    }

    @Override
    public ParsedSearch distribute(SearchContext context, Function<ParsedSearch, ParsedSearch> f) {
        // f is applied to every argument, and the results become the arguments of a new node built
        // with the given context.
        return new ProximityParsedSearch(context, Arrays.stream(args).map(f).toArray(ParsedSearch[]::new), from, to, slop, inOrder, getOrdinal());
    }

    @Override
    public boolean equals(ParsedSearch search) {
        if (search instanceof ProximityParsedSearch that) {
            // Ordered nodes need the same children in the same positions and the same slop.
            // Unordered nodes only need the same children in any order.
            return this.inOrder ? ValidationHelpers.arraysEqual(this.args, that.args) && this.slop == that.slop : unOrderedEqual(this.args, that.args);
        }
        return false;
    }

    @Override
    public SpanQuery toSpanQuery() {
        // Slop and order are passed through unchanged to Lucene.
        return new SpanNearQuery(Arrays.stream(args).map(ParsedSearch::toSpanQuery).toArray(SpanQuery[]::new), slop, inOrder);
    }

    @Override
    public void relocate(int newFrom) {
        // Both bounds move by the same delta, so the length is kept. For example, from 10 and to
        // 20 with relocate(4) gives d = -6, and the bounds become 4 and 14.
        final int d = newFrom - this.from;
        this.from += d;
        this.to += d;
    }

    @Override
    public void setOrdinal(int index) {
        this.ordinal = index;
        // The ordinal is pushed into every argument and overwrites any ordinal they held.
        for (ParsedSearch a : args) {
            a.setOrdinal(index);
        }
    }

    @Override
    public int getOrdinal() {
        return ordinal == -1 && parent != null ? parent.getOrdinal() : ordinal;
    }

    @Override
    public void visit(ParsedSearchVisitor visitor) {
        visitor.consumeSubSearch(this, args);
    }

    public int getSlop() {

        return slop ;
    }

    /**
     * Uses greedy matching: each element of a claims the first unclaimed equal element of b, so
     * duplicates must be matched one for one. For example, a = [x, x] and b = [x, y] fails,
     * because the second x finds no free match.
     */
    private boolean unOrderedEqual(ParsedSearch[] a, ParsedSearch[] b) {
        if (a.length != b.length) {
            return false;
        }
        Set<Integer> matched = new HashSet<>();
        int lenb = b.length;
        for (var p : a) {
            boolean noMatch = true;
            for (int i = 0; i < lenb; i++) {
                if (!matched.contains(i) && p.equals(b[i])) {
                    noMatch = false;
                    matched.add(i);
                    break;
                }
            }

            if (noMatch) return false;
        }

        return true;
    }
}
