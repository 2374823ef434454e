/*
 * Walks a search tree and records its nodes, then reports overlaps between them. Subclasses fill
 * the term, wildcard, fuzzy, phrase-candidate and proximity lists through consumeTerms and
 * consumeSubSearch. Meanwhile path and tagsOnPath track the chain of nodes from the root to the
 * current level, which backtrace and fillPath use to mark each node with the kinds of its
 * ancestors. scanConflicts then compares terms with wildcard and fuzzy patterns whose tags are
 * compatible, and compares proximity queries with phrases. Errors are added to errors under the
 * term index of the search they belong to.
 */
package org.lorratra.solr.parser.ast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.lorratra.solr.parser.SearchValidation;
import org.lorratra.solr.util.CaseSensitiveComparable;
import org.lorratra.solr.util.CharTrie;

public abstract class ParsedSearchVisitor {
    /**
     * Must be set before scanConflicts runs, because it is used there without a null check.
     */
    protected SearchValidation errors;
    protected final List<Node> wildcardPatterns = new ArrayList<>();
    protected final List<Node> fuzzyList = new ArrayList<>();
    protected final List<Node> termSearches = new ArrayList<>();
    /**
     * Term nodes of each phrase, keyed by the term index of the search the phrase came from, in
     * phrase order.
     */
    protected final Map<Integer, List<Node>> purePhraseCandidates = new HashMap<>();
    protected final List<Node> proximitySearches = new ArrayList<>();
    /**
     * Depth of the current node in path. -1 means no node has been entered, and the first levelUp
     * moves it to 0.
     */
    protected int level = -1;
    /**
     * Index stamped on every node created until the next reset, so errors are reported against the
     * right search.
     */
    protected int termIndex;
    /**
     * Reused from one walk to the next, so entries above level can be left over from an earlier
     * branch and are overwritten by levelUp.
     */
    protected final List<Node> path = new ArrayList<>();
    protected final List<String> tagsOnPath = new ArrayList<>();

    public void consumeTerms(ParsedSearch search, String... terms) {
    };

    /**
     * Each levelUp is matched by one levelDown, so level comes back to where it started after the
     * children are visited.
     */
    public void consumeSubSearch(ParsedSearch parent, ParsedSearch... subs) {
        levelUp(parent);
        for (ParsedSearch search : subs) {
            search.visit(this);
        }
        levelDown();
    }

    /**
     * Does not clear path or the collected lists; only the depth and the index for new nodes are
     * reset.
     */
    public void reset(int index) {
        this.level = -1;
        this.termIndex = index;
    }

    public void scanConflicts() {
        for (Node term : termSearches) {
            // for each term search, check for conflicts with Wildcard/Fuzzy
            final ParsedSearch search = term.search;
            // Takes the first wildcard from a different search whose tags do not clash with the
            // term's and whose pattern matches the term, so at most one wildcard error is added
            // per term.
            final Node wildcard = wildcardPatterns.stream().filter(p ->
                            p.index != term.index && p.intersectTags(term) && conflictWithWildcard(p, term))
                    .findAny().orElseGet(() -> null);
            if (wildcard != null && wildcard.index != term.index) {
                errors.of(term.index).addError(search.from(), search.to(), String.format("Wildcard %s contains/overlaps term %s", wildcard.term, term.term), true);
            }
            // Unlike the wildcard check, every matching fuzzy query adds its own error.
            for (Node fuzzy : fuzzyList) {
                if (fuzzy.intersectTags(term) && conflictWithFuzzy(fuzzy, term)) {
                    errors.of(term.index).addError(search.from(), search.to(), String.format("Fuzzy query %s contains/overlaps term %s", fuzzy.term, term.term), true);
                }
            }
        }
        scanProximityConflict();
    }

    public boolean hasConflict() {
        return false;
    }

    protected void scanProximityConflict() {
        if (purePhraseCandidates.isEmpty()) return;
        final List<ProximityTerms> proximityList = extractProximityTerms();
        if (proximityList.isEmpty()) return;
        final Map<Integer, CharTrie<Node>> proximityTrieMap = new HashMap<>();
        final Map<Integer, CharTrie<Node>> termPositionMap = new HashMap<>();
        // Each proximity query's terms are put into a trie once, and each phrase's terms are put
        // into a trie once and reused for every proximity query.
        for (int k = 0; k < proximityList.size(); ++k) {
            // a phrase containing all terms of a proximity query within its distance conflicts with it
            final var proximity = proximityList.get(k);
            if (!proximityTrieMap.containsKey(k)) {
                final var ct = new CharTrie<Node>();
                for (int j = 0; j < proximity.terms.size(); ++j) {
                    final var n = proximity.terms.get(j);
                    ct.insert(n.term, n);
                }
                proximityTrieMap.put(k, ct);
            }
            final var proximityTrie = proximityTrieMap.get(k);

            for (var i : purePhraseCandidates.keySet()) {
                final var termList = purePhraseCandidates.get(i);
                if (termList == null) { continue; }
                if (!termPositionMap.containsKey(i)) {
                    final var ct = new CharTrie<Node>();
                    for (int j = 0; j < termList.size(); ++j) {
                        final var n = termList.get(j);
                        // The index within the phrase is stored on the node, and withinDistance
                        // later reads it to measure gaps.
                        n.position = j;
                        ct.insert(n.term, n);
                    }
                    termPositionMap.put(i, ct);
                }
                final var termTrie = termPositionMap.get(i);

                // A conflict needs all three conditions: every proximity term appears in the
                // phrase, the phrase's first and last terms both appear in the proximity query,
                // and every pair of proximity terms lies within the slop.
                if (proximity.terms.stream().filter(t -> termTrie.search(t.term, t) != null).count() == proximity.terms.size()) {
                    if (proximityTrie.search(termList.getFirst().term, termList.getFirst()) != null &&
                        proximityTrie.search(termList.getLast().term, termList.getLast()) != null) {
                        if (withinDistance(proximity, termTrie)) {
                            errors.of(i)
                                    .addError(termList.getFirst().search.from(),
                                            termList.getLast().search.to(),
                                            String.format("Proximity query \"%s\" contains/overlaps phrase query \"%s\"",
                                                    proximity.display,
                                                    String.join(" ", termList.stream().map(t -> t.term).toList())),
                                    true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks each node on the path from index i down to 0 with its own search kind, and then calls
     * fillPath.
     */
    protected void backtrace(int i) {
        if (i < 0) {
            fillPath();
            return;
        }
        final var node = path.get(i);
        if (node.search instanceof CaseSensitiveParsedSearch) {
            node.caseSensitive = true;
            node.touched = true;
        } else if (node.search instanceof FuzzyParsedSearch) {
            node.fuzzy = true;
            node.touched = true;
        } else if (node.search instanceof WildcardParsedSearch) {
            node.wildcard = true;
            node.touched = true;
        } else if (node.search instanceof PhraseParsedSearch) {
            node.phrase = true;
            node.touched = true;
        } else if (node.search instanceof ProximityParsedSearch) {
            node.proximity = true;
            node.touched = true;
        }
        backtrace(i - 1);
    }

    protected void levelUp(ParsedSearch search) {
        ++level;
        final boolean hasTag = search instanceof BinaryTagParsedSearch;
        // The path grows only when a new depth is reached. Otherwise the slot at this depth is
        // replaced, and the tag list is kept parallel to the path.
        if (level == path.size()) {
            path.add(new Node(search, termIndex));
            tagsOnPath.add(hasTag ? ((BinaryTagParsedSearch) search).getTag() : null);
        } else {
            path.set(level, new Node(search, termIndex));
            tagsOnPath.set(level, hasTag ? ((BinaryTagParsedSearch) search).getTag() : null);
        }
    }

    protected void levelDown() { --level; }

    /**
     * Runs from the root downwards, so a flag set on an upper node reaches every deeper node up to
     * the current level.
     */
    protected void fillPath() {
        for (int i = 1; i <= level; ++i) {
            var j = path.get(i);
            var k = path.get(i - 1);
            if (k.caseSensitive) { j.caseSensitive = true; }
            if (k.fuzzy) { j.fuzzy = true; }
            if (k.wildcard) { j.wildcard = true; }
            if (k.phrase) { j.phrase = true; }
            if (k.proximity) { j.proximity = true; }
        }
    }

    /**
     * A tag such as "+x" becomes x mapped to true, and "-x" becomes x mapped to false.
     * Collectors.toMap throws IllegalStateException if the same tag appears twice on the path.
     */
    protected Map<String, Boolean> getTagsAtCurrentLevel() {
        return tagsOnPath.subList(0, level + 1).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(t -> t.substring(1), t -> t.charAt(0) == '+'));
    }

    protected boolean conflictWithWildcard(Node wildcard, Node term) {
        // The case-sensitive pattern is used only when both nodes are case-sensitive; in every
        // other case the case-insensitive pattern is used.
        if (wildcard.caseSensitive && term.caseSensitive) {
            return wildcard.patternCS.matcher(term.term).matches();
        }
        return wildcard.patternCIS.matcher(term.term).matches();
    }

    protected boolean conflictWithFuzzy(Node fuzzy, Node term) {
        // The allowed distance is capped by the shorter term. With maxEdit 2, a term "a" and the
        // fuzzy term "abc", the limit is min(2, 1) = 1.
        final var distanceAllowed = Math.min(
                ((FuzzyParsedSearch) fuzzy.search).getMaxEdit(),
                Math.min(term.term.length(), fuzzy.term.length()));
        return fuzzy.similarity(term) <= distanceAllowed;
    }

    /**
     * One visited search node, with flags for the kinds of search on its path and, when it is a
     * term, the data used for comparing it.
     */
    public static class Node implements CaseSensitiveComparable<Node>
    {
        public ParsedSearch search;

        /**
         * Set by backtrace so that a node already marked is not backtraced again.
         */
        public boolean touched;

        public boolean caseSensitive;
        public boolean fuzzy;
        public boolean wildcard;
        public boolean phrase;
        public boolean proximity;
        public boolean termQ;
        public byte type;

        public int index;
        /**
         * Index of the term inside its phrase, set during proximity scanning.
         */
        public int position;
        public String term;
        public Pattern patternCS;
        public Pattern patternCIS;
        /**
         * Must be non-null on both nodes when intersectTags is called.
         */
        public Map<String, Boolean> tags;

        public Node(ParsedSearch search, int index) {
            this.search = search;
            this.index = index;
            this.termQ = false;
            this.proximity = false;
            this.phrase = false;
            this.wildcard = false;
            this.fuzzy = false;
            this.caseSensitive = false;
            this.touched = false;
        }

        @Override
        public int compareTo(Node n) {
            return compare(term, caseSensitive,n.term, n.caseSensitive);
        }

        /**
         * Compares only the first firstN characters of each term, or the whole term if it is
         * shorter.
         */
        @Override
        public int compareFirstN(Node n, int firstN) {
            return compare(term.substring(0, Math.min(term.length(), firstN)), caseSensitive,
                    n.term.substring(0, Math.min(n.term.length(), firstN)), n.caseSensitive);
        }

        @Override
        public int similarity(Node n) {
            return editDistance(term, caseSensitive, n.term, n.caseSensitive);
        }

        /**
         * True unless some tag appears in both maps with opposite signs: {x: true} against {x:
         * false} gives false.
         */
        public boolean intersectTags(Node n) {
            return tags.entrySet().stream()
                    .noneMatch(e -> n.tags.containsKey(e.getKey()) && n.tags.get(e.getKey()) != e.getValue());
        }
    }

    private List<ProximityTerms> extractProximityTerms() {
        final List<ProximityTerms> termsList = new ArrayList<>();
        for (var p : proximitySearches) {
            final List<Node> termList = new ArrayList<>();
            final var allCaseSensitive = p.caseSensitive;
            final var slop = ((ProximityParsedSearch) p.search).getSlop();
            // Uses a fresh visitor, with its own path and level, to collect the proximity query's
            // terms in order.
            p.search.visit(new ParsedSearchVisitor() {
                boolean invalid = false;
                @Override
                public void consumeTerms(ParsedSearch search, String... terms) {
                    levelUp(search);
                    if (!path.get(level).touched) {
                        backtrace(level);
                    }
                    // If any part of the query is not a plain term, the list is cleared and stays
                    // empty, so that proximity query is skipped.
                    if (!invalid && search instanceof TermParsedSearch tps) {
                        var n = path.get(level);
                        n.term = tps.term();
                        if (allCaseSensitive) { n.caseSensitive = true; }
                        termList.add(n);
                    } else {
                        termList.clear();
                        invalid = true;
                    }
                    levelDown();
                }
            });
            if (!termList.isEmpty()) {
                termsList.add(new ProximityTerms(p, slop, termList,
                        termList.stream().map(t -> t.term).collect(Collectors.joining(" * "))));
            }
        }
        return termsList;
    }

    /**
     * Terms and slop of one proximity query; display joins the terms with " * " for error
     * messages.
     */
    public record ProximityTerms(Node node, int distance, List<Node> terms, String display) {}

    private boolean withinDistance(ProximityTerms proximityTerms, CharTrie<Node> termPositions) {
        final var terms = proximityTerms.terms;
        for (int i = 0; i < terms.size() - 1; ++i) {
            final var t1 = terms.get(i);
            for (int j = i + 1; j < terms.size(); ++j) {
                final var t2 = terms.get(j);
                final var l1 = termPositions.searchAll(t1.term, t1);
                final var l2 = termPositions.searchAll(t2.term, t2);
                // A proximity term missing from the phrase trie means the proximity query does not
                // conflict with that phrase.
                if (l1.isEmpty() || l2.isEmpty()) return false;
                if (proximityTerms.distance < maxDistance(l1.stream().map(l -> l.position).toList(),
                                                          l2.stream().map(l -> l.position).toList())) {
                    return false;
                }
            }
        }
        return true;
    }

    protected int maxDistance(List<Integer> p1, List<Integer> p2) {
        int min1 = Integer.MAX_VALUE, min2 = Integer.MAX_VALUE, max1 = -1, max2 = -1;
        for (var i : p1) {
            min1 = Math.min(min1, i);
            max1 = Math.max(max1, i);
        }
        for (var i : p2) {
            min2 = Math.min(min2, i);
            max2 = Math.max(max2, i);
        }
        // Gap between the two outermost positions, minus one. With positions [2] and [5] the
        // result is max(3, 3) - 1 = 2, so a slop below 2 is not within distance.
        return Math.max(Math.abs(max1 - min2), Math.abs(max2 - min1)) - 1;
    }
}
