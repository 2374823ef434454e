/*
 * Static helpers shared by the search nodes. They copy arrays of nodes, split text into kept
 * tokens and stripped gaps using the analyzer, normalize bundles of raw terms, and render nodes to
 * strings. They also run the array-level equality, superset and exclusion tests. normalizeQuotes
 * is the common normalize step for quoted nodes: it normalizes children, unwraps exclusions and
 * nested quotes while reporting warnings, and rebuilds the node through a factory the caller
 * supplies.
 */
package org.lorratra.solr.parser.ast;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.lorratra.solr.parser.SearchValidation;
import org.lorratra.solr.parser.StringBuilderWriter;
import org.lorratra.solr.parser.ValidationErrors;
import org.lorratra.solr.util.OffsetMap;

public class ValidationHelpers {
    /**
     * Each element is copied with the given context, so the array elements must be non-null.
     */
    static ParsedSearch[] copy(ParsedSearch[] arguments, SearchContext context) {
        ParsedSearch[] copy = new ParsedSearch[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            copy[i] = arguments[i].copy(context);
        }
        return copy;
    }

    /**
     * A slice of analyzed text. Kept segments hold the token text, which can differ from the
     * source slice. Stripped segments hold the original characters between tokens. Offsets point
     * into the analyzed text.
     */
    public static class TextSegment {
        public final String text;
        public final boolean stripped;
        public final int startOffset;
        public final int endOffset;

        private TextSegment(String text, boolean stripped, int startOffset, int endOffset) {
            this.text = text;
            this.stripped = stripped;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }
    }

    public static TermParsedSearch[] splitOnStripped(SearchContext context, String text, ValidationErrors errors, long[] offsetMap) {
        OffsetMap offsets = new OffsetMap();
        // Loading the map lets segment offsets, which are relative to the text, be mapped to
        // source offsets.
        offsets.load(offsetMap);
        ArrayList<TermParsedSearch> notStripped = new ArrayList<>();
        for (TextSegment segment: segment(context.analyzer, context.field, text)) {
            // Stripped gaps become "Ignored" warnings over their source range. Each kept token
            // becomes a term with the sub-map of its slice and has its range recorded as
            // normalized.
            if (segment.stripped) {
                errors.addError(offsets.map(segment.startOffset, true), offsets.map(segment.endOffset, false), "Ignored", true);
            } else {
                notStripped.add(new TermParsedSearch(context, segment.text, offsets.submap(segment.startOffset, segment.endOffset, 0)));
                errors.addNormalizedWordOffsets(offsets.map(segment.startOffset, true), offsets.map(segment.endOffset, false));
            }
        }

        return notStripped.toArray(new TermParsedSearch[0]);
    }

    public static void normalizeBundleTerms(SearchContext context, String[] terms, SearchValidation errors) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < terms.length; i++) {
            String origTerm = terms[i];
            var termVal = errors.of(i, origTerm);
            // A length of at least 2 keeps a lone quote from counting as quoted. from = 1 shifts
            // segment offsets past the opening quote.
            boolean quoted = origTerm.startsWith("\"") && origTerm.endsWith("\"") && origTerm.length() >= 2;
            int from = quoted ? 1 : 0;
            String term = quoted ? origTerm.substring(1, origTerm.length() - 1) : origTerm;
            // Blank content, such as a quoted run of spaces, gets an error over the whole term and
            // an empty normalized form.
            if (term.isBlank()) {
                termVal.addError(0, origTerm.length(), "Cannot have empty phrase query", false);
                termVal.normalizedTerm = "";
            } else {
                sb.setLength(0);

                boolean hasTerm = false;
                if (quoted) sb.append('"');
                for(var segment : segment(context.analyzer, context.field, term)) {
                    // Blank stripped gaps such as whitespace are dropped silently, while non-blank
                    // ones produce an "Ignored" warning.
                    if (segment.stripped && !segment.text.isBlank()) {
                        termVal.addError(from + segment.startOffset, from + segment.endOffset, "Ignored", true);
                    } else if (!segment.stripped) {
                        // Kept tokens are joined by single spaces. For example, with an analyzer
                        // that lowercases and drops punctuation, "Foo, bar" in quotes becomes "foo
                        // bar" in quotes, and a warning is raised at 4..6 for the ", " gap,
                        // because the gap at 3..5 is shifted by 1.
                        sb.append(segment.text).append(' ');
                        termVal.addNormalizedWordOffsets(from + segment.startOffset, from + segment.endOffset);
                        hasTerm = true;
                    }
                }

                if (hasTerm) {
                    // Drops the trailing space, then closes the quote.
                    sb.setLength(sb.length() - 1);
                    if (quoted) sb.append('"');
                } else {
                    // Nothing was kept, so no lone opening quote stays behind.
                    sb.setLength(0);
                }

                termVal.normalizedTerm = sb.toString();
            }
        }
    }

    public static List<TextSegment> segment(Analyzer analyzer, String field, String text) {
        ArrayList<TextSegment> out = new ArrayList<>();
        // try-with-resources closes the stream, and Lucene requires reset() before the first
        // incrementToken().
        try(TokenStream stream = analyzer.tokenStream(field, text)) {
            var off = stream.addAttribute(OffsetAttribute.class);
            CharTermAttribute word = stream.addAttribute(CharTermAttribute.class);

            stream.reset();

            // lastI is the end of the previous token. The gap before each token and the tail after
            // the last token become stripped segments. For example, "a-b" with tokens a at 0..1
            // and b at 2..3 gives a, a stripped "-" at 1..2, then b.
            int lastI = 0;
            while (stream.incrementToken()) {
                if (lastI < off.startOffset()) {
                    out.add(new TextSegment(text.substring(lastI, off.startOffset()), true, lastI, off.startOffset()));
                }
                out.add(new TextSegment(word.toString(), false, off.startOffset(), off.endOffset()));
                lastI = off.endOffset();
            }
            if (lastI < text.length()) {
                out.add(new TextSegment(text.substring(lastI), true, lastI, text.length()));
            }
        } catch (IOException ex) {
            // IOException is rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(ex);
        }
        return out;
    }

    static String[] toStrings(ParsedSearch[] parse) {
        try {
            // Null entries are skipped, so the result can be shorter than the input and its
            // indices need not line up with it.
            int sz = (int)Arrays.stream(parse).filter(Objects::nonNull).count();
            String[] strings = new String[sz];
            var writer = new StringBuilderWriter();
            int j = 0;
            for (int i = 0; i < parse.length; i++) {
                if (parse[i] != null) {
                    parse[i].write(writer);
                    // A single builder is reused and cleared after each entry is written.
                    strings[j++] = writer.getBuilder().toString();
                    writer.getBuilder().setLength(0);
                }
            }
            return strings;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String toStringWithSpaces(ParsedSearch[] parse) {
        try {
            var sbw = new StringBuilderWriter();
            for (int i = 0; i < parse.length; i++) {
                if (parse[i] != null) {
                    parse[i].write(sbw);
                    sbw.write(' ');
                }
            }
            var builder = sbw.getBuilder();
            // Removes the trailing space. The result is empty when every entry is null.
            if (builder.length() > 0) {
                builder.setLength(builder.length() - 1);
            }
            return builder.toString();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    static String toString(ParsedSearch parse) {
        try {
            StringWriter w = new StringWriter();
            // A null search renders as an empty string.
            if (parse != null) {
                parse.write(w);
            }

            return w.toString();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Elements are compared by position, and the arrays must have equal lengths.
     */
    static boolean arraysEqual(ParsedSearch[] a, ParsedSearch[] b) {
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (!a[i].equals(b[i])) {
                return false;
            }
        }

        return true;
    }

    static boolean matchesNoneOf(ParsedSearch[] arguments, ParsedSearch search) {
        ParsedSearch[] terms = search.singleTermSearches();
        // shift -arguments.length+1 .. terms.length-1 to align arguments to terms
        outer: for (int i = 1 - arguments.length; i < terms.length; i++) {
            // for each shift, an argument that cannot match its term rules out this alignment;
            // if no overlapping argument rules it out, a match cannot be excluded
            int argsStart = Math.max(0, -i);
            // With 2 arguments and 3 terms, shifts -1 through 2 are tried. Shift -1 compares only
            // arguments[1] with terms[0], and shift 2 compares only arguments[0] with terms[2].
            // The result is true only if every shift is ruled out.
            int termsStart = Math.max(0, i);
            int l = Math.min(arguments.length - argsStart, terms.length - termsStart);
            for (int j = 0; j < l; j++) {
                if (arguments[argsStart + j].matchesNoneOf(terms[termsStart + j])) {
                    continue outer;
                }
            }

            return false;
        }

        return true;
    }

    static boolean matchesSupersetOf(ParsedSearch[] arguments, ParsedSearch search) {
        ParsedSearch[] terms = search.singleTermSearches();
        // Looks for a contiguous window of terms that matches the arguments in order. For example,
        // arguments [a, b] and terms [x, a, b] fail at i = 0 and succeed at i = 1.
        if (terms.length < arguments.length) return false;
        outer: for (int i = 0; i <= terms.length-arguments.length; i++) {
            for (int j = 0; j < arguments.length; j++) {
                if (!arguments[j].matchesSupersetOf(terms[i+j])) {
                    continue outer;
                }
            }

            return true;
        }

        return false;
    }

    static ParsedSearch normalizeQuotes(ParsedSearch[] args, ValidationErrors errors, boolean requirePacked, Function<ParsedSearch[], ParsedSearch> makeQuotes) {
        // An empty argument list normalizes to nothing.
        if (args.length == 0) return null;

        List<ParsedSearch> transformed = new ArrayList<>();
        Deque<ParsedSearch> queue = new ArrayDeque<>();
        for (ParsedSearch arg : args) {
            // Children are normalized first, and any that vanish are dropped.
            var n = arg.normalize(errors);
            if (n != null) queue.add(n);
        }

        // Items are taken from the front of the queue. A nested quoted node has its children
        // pushed to the front in their original order, so they are spliced inline. For example, a,
        // "b c", d becomes a, b, c, d.
        outer: while (!queue.isEmpty()) {
            ParsedSearch arg = queue.remove();

            boolean changed;
            do {
                changed = false;
                // A case-sensitive wrapper is distributed first, so any quotes inside it can be
                // seen.
                if (arg instanceof CaseSensitiveParsedSearch) {
                    arg = arg.distributeOverQuotes();
                }

                // An exclusion is unwrapped with a warning, and the loop repeats because the inner
                // search may itself be quotes or another exclusion.
                if (arg instanceof ExclusionParsedSearch) {
                    changed = true;
                    errors.addError(arg.from(), arg.to(), "Exclude terms cannot be used inside quotes", true);
                    arg = ((ExclusionParsedSearch) arg).arg();
                } else if (arg.isQuotes()) {
                    if (arg.singleTermSearchesMustBePacked() != requirePacked) {
                        errors.addError(arg.from(), arg.to(), "This will match a range of words, not a single word", true);
                    }
                    var children = arg.singleTermSearches();
                    // Walking backwards with addFirst keeps the children in their original order
                    // at the front of the queue.
                    for (int i = children.length; i-- > 0;) {
                        queue.addFirst(children[i]);
                    }
                    continue outer; // continue prevents the push to transformed
                }
            } while (changed);

            transformed.add(arg);
        }

        // A lone remaining search is returned unwrapped, and only two or more get a new quoted
        // node.
        if (transformed.isEmpty()) return null;
        else if (transformed.size() == 1) {
            return transformed.get(0);
        } else {
            return makeQuotes.apply(transformed.toArray(new ParsedSearch[0]));
        }
    }
}
