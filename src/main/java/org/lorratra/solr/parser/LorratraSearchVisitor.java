/*
 * Finds conflicts between searches whose entries in groupMap differ by visiting a parsed search
 * tree. Term, wildcard and fuzzy leaves become nodes, and plain terms are indexed under their
 * exact and lower-cased text in two posting maps. Phrase and proximity members are also listed per
 * search in visiting order. After the visit, scanConflicts adds wildcard and fuzzy nodes under
 * every posting key they match. It then pairs nodes that share a key, traces ordered runs between
 * phrases, and checks proximity slop, recording each conflict as a warning on both searches. The
 * visit must finish before scanConflicts, which must run before hasConflict. With a null groupMap,
 * only the NLP-artifact errors are produced.
 */
package org.lorratra.solr.parser;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.lorratra.solr.parser.ast.FuzzyParsedSearch;
import org.lorratra.solr.parser.ast.ParsedSearch;
import org.lorratra.solr.parser.ast.ParsedSearchVisitor;
import org.lorratra.solr.parser.ast.ProximityParsedSearch;
import org.lorratra.solr.parser.ast.SearchContext;
import org.lorratra.solr.parser.ast.TermParsedSearch;
import org.lorratra.solr.parser.ast.WildcardParsedSearch;

/**
 * This class detect color conflicts for Lorratra. It take a encoded group map
 * and use this map to evaluate all expression group pairs.
 *
 */
public class LorratraSearchVisitor extends ParsedSearchVisitor {
    /**
     * A very simple and fast inverted index to evaluate color conflict among
     * color groups. It supports key lookup only.
     */
    private final Map<String, List<Node>> csPostings = new HashMap<>();
    /**
     * Same nodes as csPostings, keyed by the lower-cased term, so the case-insensitive pass can
     * match terms that differ only in case.
     */
    private final Map<String, List<Node>> cisPostings = new HashMap<>();

    /**
     * Members of each phrase or proximity search, keyed by termIndex, in visiting order; a
     * member's position is its index in this list.
     */
    private final Map<Integer, List<Node>> phraseQueryNodesMap = new HashMap<>();
    /**
     * Slop of each proximity search, keyed by the node index; phraseProximityConflict reads it
     * back using the proximity search index.
     */
    private final Map<Integer, Integer> proximitySlop = new HashMap<>();

    /**
     * Warning keys from getWarningIndex: a bare index for a whole search, or "index:position" for
     * one phrase member; used both to skip flagged nodes and as the result of hasConflict.
     */
    private final Set<String> hasWarnings = new HashSet<>();

    private final SearchContext context;

    private final Map<Integer, String> groupMap;

    /**
     * Set only by a plain term at level 0, and required (unless wildcard or fuzzy nodes exist)
     * before the pairwise posting scan runs.
     */
    private boolean hasTermQuery = false;

    public LorratraSearchVisitor(SearchContext context, SearchValidation errors,
                               Map<Integer, String> groupMap) {
        this.context = context;
        this.errors = errors;
        this.groupMap = groupMap;
    }

    @Override
    public void consumeSubSearch(ParsedSearch search, ParsedSearch... subSearches) {
        levelUp(search);
        
        if (groupMap != null) {
            Node n = path.get(level);
            // special process for proximity query
            if (search instanceof ProximityParsedSearch pps) {
            	if (!n.touched) {
            		backtrace(level);
            	}
				n.tags = getTagsAtCurrentLevel();
				
				proximitySlop.put(n.index, pps.getSlop());
            }
        }
        
        for (ParsedSearch subSearch : subSearches) {
            subSearch.visit(this);
        }
        levelDown();
    }

    @Override
    public void consumeTerms(ParsedSearch search, String... terms) {
        levelUp(search);
        // A term starting with any configured prefix cannot also carry case-sensitive, fuzzy or
        // wildcard flags from its parent node; each violation is reported as an error, not a
        // warning, since the last argument is false.
        if (context.skipTokenizationPrefix != null && Arrays.stream(terms).anyMatch(term -> Arrays.stream(context.skipTokenizationPrefix).anyMatch(term::startsWith))) {
            // this term does not support tokenization since it is an NLP artifact
            int from = search.from();
            int to = search.to();
            if (!path.get(level).touched) {
                backtrace(level);
            }
            Node leafParent = path.get(level);

            if (leafParent.caseSensitive) {
                errors.of(termIndex).addError(from, to, "Case sensitive can not be applied on any NLP artifact", false);
            }

            if (leafParent.fuzzy) {
                errors.of(termIndex).addError(from, to, "Fuzzy can not be applied on any NLP artifact", false);
            }

            if (leafParent.wildcard) {
                errors.of(termIndex).addError(from, to, "Wildcard can not be applied on any NLP artifact", false);
            }
        }

        if (groupMap != null) {
            if (!path.get(level).touched) {
                backtrace(level);
            }
            Node n = path.get(level);

            n.tags = getTagsAtCurrentLevel();

            int phrasePos = -1;

            // Example: the first member of a phrase gets phrasePos 0 from the empty list and the
            // third gets 2, so positions follow visiting order.
            if ((n.phrase || n.proximity) && !phraseQueryNodesMap.containsKey(termIndex)) {
            	phraseQueryNodesMap.put(termIndex, new ArrayList<>());
            }
            
            if (n.phrase || n.proximity) {
                phrasePos = phraseQueryNodesMap.get(termIndex).isEmpty() ? 0 : phraseQueryNodesMap.get(termIndex).size();
			}

            if (search instanceof TermParsedSearch tps) {

                // Only a bare term at the top level counts as a term query; terms nested inside
                // phrases leave the flag unset.
                if (level == 0) {
                    hasTermQuery = true;
                }

                n.term = tps.term();
                n.type = 1;
                
                // Each term string is indexed under its exact and lower-cased form, so one node
                // can appear under several keys.
                for (String term : terms) {
                    String lower = term.toLowerCase();
                    if (!csPostings.containsKey(term)) {
                        csPostings.put(term, new ArrayList<>());
                    }

                    if (!cisPostings.containsKey(lower)) {
                        cisPostings.put(lower, new ArrayList<>());
                    }

                    csPostings.get(term).add(n);
                    cisPostings.get(lower).add(n);
                }

                if (n.phrase || n.proximity) {
                    n.position = phrasePos;
                    phraseQueryNodesMap.get(termIndex).add(n);
                }
            }

            if (search instanceof WildcardParsedSearch wps) {

                try (StringWriter writer = new StringWriter()) {
                    wps.write(writer);
                    String regex = writer.toString();

                    // Blank or single-character written forms leave the node without a term or
                    // pattern, so it takes part in no conflict.
                    if (!regex.isBlank() && regex.length() > 1) {
                        n.term = regex;
                        n.type = 2;
                        // Only "*" is turned into a regex wildcard; every other character of the
                        // written form matches itself.
                        regex = Arrays.stream(regex.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
                        n.patternCS = Pattern.compile(regex);
                        n.patternCIS = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                        // Wildcards are matched against posting keys only in scanConflicts, once
                        // every term is indexed.
                        wildcardPatterns.add(n);

                        if (n.phrase || n.proximity) {
                            n.position = phrasePos;
                            phraseQueryNodesMap.get(termIndex).add(n);
                        }
                    }
                } catch (IOException e) {
                    // The writer is in-memory, and any IOException is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            } else if (search instanceof FuzzyParsedSearch fps) {
                n.term = fps.term();
                n.type = 4;
                fuzzyList.add(n);

                if (n.phrase || n.proximity) {
                    n.position = phrasePos;
                    phraseQueryNodesMap.get(termIndex).add(n);
                }
            }
        }

        levelDown();
    }

    @Override
    public void scanConflicts() {
        if (groupMap == null) {
            return;
        }

        // Posting keys come only from plain terms, so wildcard and fuzzy nodes are attached to
        // term keys and never matched against each other directly.
        for (Node wildcard : wildcardPatterns) {
            addWildcard2Postings(csPostings, wildcard, wildcard.patternCS);
            addWildcard2Postings(cisPostings, wildcard, wildcard.patternCIS);
        }

        for (Node fuzzy : fuzzyList) {
            addFuzzy2Postings(csPostings, fuzzy, fuzzy.caseSensitive);
            // The case-insensitive map is probed with caseSensitive false regardless of the node's
            // own flag.
            addFuzzy2Postings(cisPostings, fuzzy, false);
        }

        if (hasTermQuery || !wildcardPatterns.isEmpty() || !fuzzyList.isEmpty()) {
            // only do this if there are some query except for pure phrase or proximity query
            conflictFromPostings(csPostings, true);
            conflictFromPostings(cisPostings, false);
        }

        // Phrase tracing runs even for queries made only of phrases or proximity searches.
        phraseConflict(csPostings, true);
        phraseConflict(cisPostings, false);
    }

    @Override
    public boolean hasConflict() {
        return !hasWarnings.isEmpty();
    }

    private void addWildcard2Postings(Map<String, List<Node>> postings, Node n, Pattern p) {
        for (String k : postings.keySet()) {
            if (p.matcher(k).matches()) {
                postings.get(k).add(n);
            }
        }
    }

    /**
     * The probe node tn is reused for each key. Example: with maxEdit 2, term "cat" accepts key
     * "cats" if similarity is at most 2, but accepts key "a" only at 1.
     */
    private void addFuzzy2Postings(Map<String, List<Node>> postings, Node n, boolean caseSensitive) {
        Node tn = new Node(null, -1);
        int maxEdit = ((FuzzyParsedSearch) n.search).getMaxEdit();
        for (String k : postings.keySet()) {
            tn.term = k;
            tn.caseSensitive = caseSensitive;
            if (n.similarity(tn) <= Math.min(maxEdit, Math.min(n.term.length(), k.length()))) {
                postings.get(k).add(n);
            }
        }
    }

    /**
     * Example: phrase member index 3 at position 1 gives "3:1" at member level and "3" at phrase
     * level; non-phrase nodes always give the bare index.
     */
    private String getWarningIndex(Node node, boolean phraseLevel) {
    	return (phraseLevel || !(node.phrase || node.proximity)) ? 
    			String.format("%d", node.index) :
    			String.format("%d:%d", node.index, node.position);
    }
    
    /**
     * Nodes sharing a key are compared pairwise. A plain-term n1 is made the target and so gets
     * flagged; otherwise n2 does. An n1 already flagged is skipped for all later pairs and keys.
     */
    private void conflictFromPostings(Map<String, List<Node>> postings, boolean caseSensitive) {
        for (String k : postings.keySet()) {
            List<Node> lst = postings.get(k);

            for (int i = 0; i < lst.size() - 1; i++) {
                Node n1 = lst.get(i);
                if (hasWarnings.contains(getWarningIndex(n1, false))) {
                    continue;
                }
                for (int j = i + 1; j < lst.size(); j++) {
                    Node n2 = lst.get(j);
                    if (notPhraseOrProximity(n1, n2) && truePositive(n1, n2, caseSensitive)) {
                        if (n1.search instanceof TermParsedSearch) {
                            addWarning(n2, n1, false);
                        } else {
                            addWarning(n1, n2, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * One partial match: the last matched positions in the source and target phrases and the
     * length of the run so far.
     */
    private static class TraceInfo {
        public int sourcePosition;
        public int targetPosition;
        public int count;

        public TraceInfo(int pos1, int pos2, int count) {
            this.sourcePosition = pos1;
            this.targetPosition = pos2;
            this.count = count;
        }
    }

    /**
     * implement a algorithm to track every candidate term
     *
     */
    private void phraseConflict(Map<String, List<Node>> postings, boolean caseSensitive) {
        // Example: source "red car" and target "big red car" in different groups: "red" starts run
        // (0,1,1), "car" extends it to (1,2,2), and target position 2 is last, so a warning
        // follows if the first nodes' tags intersect. A run also counts when its length equals the
        // source length.
        Map<Integer, List<TraceInfo>> tracer = new HashMap<>();
        Set<Integer> proximityCandidates = new HashSet<>();

        for (Integer idx : phraseQueryNodesMap.keySet()) {

            List<Node> plst = phraseQueryNodesMap.get(idx);
            if (hasWarnings.contains(getWarningIndex(plst.getFirst(), true))) {
                continue;
            }
            tracer.clear();
            proximityCandidates.clear();

            // for each source position, we loop all target positions
            for (int i = 0; i < plst.size(); i++) {
                // No run was started by the first member, so later members cannot extend anything.
                if (i > 0 && tracer.isEmpty()) {
                    break;
                }

                Node n = plst.get(i);

                switch (n.type) {
                    case 1 -> {
                        String term = caseSensitive ? n.term : n.term.toLowerCase();
                        // A plain-term target node must have a search equal to this member's;
                        // wildcard and fuzzy target nodes pass.
                        Predicate<Node> predicate = t -> t.type != 1 || n.search.equals(t.search);

                        if (postings.containsKey(term)) {
                            trace(tracer, postings.get(term).stream(), idx, i, predicate, proximityCandidates);
                        }
                    }
                    case 2 -> {
                        Pattern p = caseSensitive ? n.patternCS : n.patternCIS;
                        for (String k : postings.keySet()) {
                            if (p.matcher(k).matches()) {
                                trace(tracer, postings.get(k).stream(), idx, i, null, proximityCandidates);
                            }
                        }
                    }
                    case 4 -> {
                        Node tn = new Node(null, -1);
                        int maxEdit = ((FuzzyParsedSearch) n.search).getMaxEdit();
                        for (String k : postings.keySet()) {
                            tn.term = k;
                            tn.caseSensitive = caseSensitive;
                            if (n.similarity(tn) <= Math.min(maxEdit, Math.min(n.term.length(), k.length()))) {
                                trace(tracer, postings.get(k).stream(), idx, i, null, proximityCandidates);
                            }
                        }
                    }
                }
            }

            tracer.forEach((key, value) -> {
                Node n1 = plst.get(0);
                List<Node> p2 = phraseQueryNodesMap.get(key);
                Node n2 = p2.get(0);
                if (value.stream().anyMatch(v -> v.targetPosition == p2.size() - 1 || v.count == plst.size()) &&
                        n1.intersectTags(n2)) {
                    addWarning(n1, n2 , true);
                }
            });

            // Every proximity search met as a target is checked, even where no run was started.
            proximityCandidates.forEach(i1 -> phraseProximityConflict(idx, i1, postings, caseSensitive));

        }
    }

    private void trace(Map<Integer, List<TraceInfo>> tracer, Stream<Node> stream, int targetIdx, int position,
                       Predicate<Node> predicate, Set<Integer> proximitySet) {
        stream.filter(t -> (t.phrase || t.proximity) && t.index != targetIdx && differentGroup(targetIdx, t.index))
                .forEach(t -> {
                    // Proximity indices are collected before any run check, so later members also
                    // nominate candidates.
                    if (t.proximity) proximitySet.add(t.index);
                    // Runs start only from the first source member, at every target position where
                    // it appears.
                    if (position == 0 && (predicate == null || predicate.test(t))) {
                        if (!tracer.containsKey(t.index)) {
                            tracer.put(t.index, new ArrayList<>());
                        }

                        tracer.get(t.index).add(new TraceInfo(0, t.position, 1));
                    } else if (tracer.containsKey(t.index)) {
                        List<TraceInfo> lst = tracer.get(t.index);
                        for (TraceInfo ts : lst) {
                            // A run grows only when both source and target advance by exactly one
                            // position.
                            if (position - ts.sourcePosition == 1 && t.position - ts.targetPosition == 1
                                    && (predicate == null || predicate.test(t))) {
                                ts.sourcePosition++;
                                ts.targetPosition++;
                                ts.count++;
                            }
                        }
                    }
                });
    }

    private boolean differentGroup(int i, int j) {
        // Returns false when either index has no group, so ungrouped searches never conflict.
        return groupMap.containsKey(i) && groupMap.containsKey(j) && !groupMap.get(i).equals(groupMap.get(j));
    }

    /**
     * The phrase's first and last members must both occur in the proximity search. Then every pair
     * of proximity members is located in the phrase, and one pair whose maxDistance exceeds the
     * slop ends the check without a warning.
     */
    private void phraseProximityConflict(int phraseIdx, int proximityIdx, Map<String, List<Node>> postings, boolean caseSensitive) {
        List<Node> phrase = phraseQueryNodesMap.get(phraseIdx);
        List<Node> proximity = phraseQueryNodesMap.get(proximityIdx);
        
        Integer slop = proximitySlop.get(proximityIdx);
        if (lookupPostings(phrase.getFirst(), proximityIdx, postings, caseSensitive).findAny().isEmpty()
                || lookupPostings(phrase.getLast(), proximityIdx, postings, caseSensitive).findAny().isEmpty()) {
            return;
        }

        for (int i = 0; i < proximity.size() - 1; i++) {
            Node t1 = proximity.get(i);
            for (int j = i + 1; j < proximity.size(); j++) {
                Node t2 = proximity.get(j);

                List<Integer> p1 = lookupPostings(t1, phraseIdx, postings, caseSensitive).map(l -> l.position).toList();
                List<Integer> p2 = lookupPostings(t2, phraseIdx, postings, caseSensitive).map(l -> l.position).toList();

                if (maxDistance(p1, p2) > slop) {
                    return;
                }
            }
        }

        addWarning(phrase.get(0), proximity.get(0), true);
    }

    /**
     * Returns nodes of search target found under the keys that n matches, using the same term,
     * wildcard and fuzzy rules as phraseConflict; any other type yields nothing.
     */
    private Stream<Node> lookupPostings(Node n, int target, Map<String, List<Node>> postings, boolean caseSensitive) {
        if (n.type == 1) {
            String term = caseSensitive ? n.term : n.term.toLowerCase();
            if (postings.containsKey(term))
                return postings.get(term).stream().filter(t -> t.index == target && (t.type != 1 || n.search.equals(t.search)));
            else
                return Stream.empty();
        } else if (n.type == 2) {
            Pattern p = caseSensitive ? n.patternCS : n.patternCIS;
            // Every matching key is used for wildcard and fuzzy lookups.
            return postings.keySet().stream().filter(k -> p.matcher(k).matches())
                    .flatMap(k -> postings.get(k).stream().filter(t -> t.index == target));
        } else if (n.type == 4) {
            Node tn = new Node(null, -1);
            int maxEdit = ((FuzzyParsedSearch) n.search).getMaxEdit();
            tn.caseSensitive = caseSensitive;
            return postings.keySet().stream().filter(k -> {
                tn.term = k;
                return n.similarity(tn) <= Math.min(maxEdit, Math.min(n.term.length(), k.length()));
            }).flatMap(k -> postings.get(k).stream().filter(t -> t.index == target));
        }

        return Stream.empty();
    }

    /**
     * At phrase level both whole searches are flagged; otherwise only the target's key is added.
     * Each side gets a message naming the other term first, numbered index + 1, so index 2 is
     * shown as Warning #3.
     */
    private void addWarning(Node source, Node target, boolean phraseLevel) {
        hasWarnings.add(getWarningIndex(target, phraseLevel));
        if (phraseLevel) {
            hasWarnings.add(getWarningIndex(source, true));
        }
        String term1 = errors.of(source.index).originalTerm;
        String term2 = errors.of(target.index).originalTerm;

        String errorStr = "A term color conflict was encountered between %s (Warning #%d) and %s (Warning #%d)";

        errors.of(source.index).addError(source.search.from(), source.search.to(),
                String.format(errorStr, term2, target.index + 1, term1, source.index + 1), true);
        errors.of(target.index).addError(target.search.from(), target.search.to(),
                String.format(errorStr, term1, source.index + 1, term2, target.index + 1), true);
    }

    /**
     * When both nodes are case-sensitive, only the case-sensitive pass counts: "Red" and "red"
     * share the lower-cased key but are rejected there.
     */
    private boolean truePositive(Node n1, Node n2, boolean caseSensitive) {
        return n1.index != n2.index &&
                groupMap.containsKey(n1.index) && groupMap.containsKey(n2.index) &&
                !groupMap.get(n1.index).equals(groupMap.get(n2.index)) && n1.intersectTags(n2)
                && (!n1.caseSensitive || !n2.caseSensitive || caseSensitive);
    }

    /**
     * Pairs of two phrase or proximity members are left to phraseConflict.
     */
    private boolean notPhraseOrProximity(Node n1, Node n2) {
        return ((!n1.phrase && !n1.proximity) || (!n2.phrase && !n2.proximity));
    }
}
