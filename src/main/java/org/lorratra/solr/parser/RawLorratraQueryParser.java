/*
 * Parses a search string in one left-to-right pass into an array of top-level ParsedSearch nodes,
 * one per word or quoted group, and reports problems to a ValidationErrors with column ranges into
 * the input. parse dispatches on the current character: quotes, carets, '!', '`' and '+'/'-' only
 * set pending state, while parseWord builds term, fuzzy or wildcard leaves. Each finished node
 * goes through push, which wraps it in the pending modifiers typed at the same quote level and
 * then stacks it. A closing quote pops the nodes pushed since the opening quote into a phrase or
 * proximity node. Tag signs wait in a queue until a node starts exactly where the tag ends.
 */
package org.lorratra.solr.parser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorratra.solr.parser.ast.BinaryTagParsedSearch;
import org.lorratra.solr.parser.ast.CaseSensitiveParsedSearch;
import org.lorratra.solr.parser.ast.ExclusionParsedSearch;
import org.lorratra.solr.parser.ast.FuzzyParsedSearch;
import org.lorratra.solr.parser.ast.NotParsedSearch;
import org.lorratra.solr.parser.ast.ParsedSearch;
import org.lorratra.solr.parser.ast.PhraseParsedSearch;
import org.lorratra.solr.parser.ast.ProximityParsedSearch;
import org.lorratra.solr.parser.ast.SearchContext;
import org.lorratra.solr.parser.ast.TermParsedSearch;
import org.lorratra.solr.parser.ast.WildcardParsedSearch;
import org.lorratra.solr.util.OffsetMap;

public class RawLorratraQueryParser {
    /**
     * Matches one literal backslash, which is stripped from every term after it has stopped a
     * following '*', '^' or '~' from acting as syntax.
     */
    private static final Pattern BACKSLASH = Pattern.compile(Pattern.quote("\\"));
    /**
     * Input and cursor of the current parse; the main loop ends once pos reaches or passes
     * text.length().
     */
    private String text;
    private int pos;
    /**
     * Finished nodes in input order; a quote records the stack size when it opens and pops back to
     * it when it closes.
     */
    private final ParseStack stack = new ParseStack();
    /**
     * Unbound tag signs, most recent at the head, where push and peek both work.
     */
    private final Deque<TagPosition> tagQueue = new ArrayDeque<>();
    private ValidationErrors errors;

    private final SearchContext context;

    /**
     * Each modifier flag is paired with the quote level it was typed at and its column, and push
     * applies it only when inQuote matches, so '^"a b"' makes the whole phrase case sensitive
     * rather than the word a.
     */
    private boolean inQuote;
    private int quoteStartStackIndex;
    private int quoteStartCol;
    private boolean inCaseSensitive;
    private boolean inCaseSensitiveInQuote;
    private int caseSensitiveStartCol;
    private boolean inExclusion;
    private boolean inExclusionInQuote;
    private int exclusionStartCol;
    private boolean inNot;
    private boolean inNotQuote;
    private int notStartCol;

    public RawLorratraQueryParser(SearchContext context) {
        this.context = context;
    }

    /**
     * Resets every per-parse field first, so one instance can run successive parses but not two at
     * once. Returns the top-level nodes in input order.
     */
    public ParsedSearch[] parse(String text, ValidationErrors errors) {
        this.errors = errors;
        this.text = text;
        pos = 0;

        inQuote = false;
        quoteStartStackIndex = 0;
        quoteStartCol = 0;
        inCaseSensitive = false;
        inCaseSensitiveInQuote = false;
        caseSensitiveStartCol = 0;
        inExclusion = false;
        inExclusionInQuote = false;
        exclusionStartCol = 0;
        inNot = false;
        inNotQuote = false;
        notStartCol = 0;

        stack.clear();
        tagQueue.clear();
        // '!', '`', '+' and '-' only act at the start of a token, since inside a word parseWord
        // consumes them; '!' and '`' inside a quote are read as word text.
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (c == '"') {
                parseQuote();
            } else if (c == '^') {
                parseCaseSensitive();
            } else if (c == '!' && !inQuote) {
                parseExclusion();
            } else if (c == '`' && !inQuote) {
                parseNot();
            } else if (c == '-' || c == '+') {
                startTagParsing(c == '+');
            } else if (c == '[' && !tagQueue.isEmpty() && tagQueue.peek().end == pos) {
                advanceWithTagName();
            } else {
                parseWord();
            }
        }
        if (inQuote) {
            errors.addError(quoteStartCol, quoteStartCol + 1, "Unclosed quote", false);
        }
        if (inCaseSensitive) {
            errors.addError(caseSensitiveStartCol, caseSensitiveStartCol + 1, "A term must follow a caret to do case sensitive search", false);
        }
        // Pops everything, so words left inside an unclosed quote come back as separate top-level
        // nodes.
        ParsedSearch[] queries = stack.pop(0);

        // Always bind the last word with tags
        if (queries.length > 0) {
            queries[queries.length - 1] = wrapQueryWithTag(queries[queries.length - 1]);
        }

        // Only the most recent unbound tag is reported, even if several remain.
        if (!tagQueue.isEmpty()) {
            errors.addError(tagQueue.peek().start, tagQueue.peek().end, "Unclosed tag", false);
        }

        return queries;
    }

    /**
     * The opening quote records the stack size and its column; the closing quote pops the nodes
     * pushed since then. Without a star among them they become a phrase, and with one they become
     * a proximity node whose slop and order come from the first star.
     */
    private void parseQuote() {
        pos++;
        if (!inQuote) {
            inQuote = true;
            quoteStartStackIndex = stack.length();
            quoteStartCol = pos - 1;
        } else {
            inQuote = false;
            ParsedSearch[] arguments = stack.pop(quoteStartStackIndex);
            // The stars configure the proximity and are dropped from its arguments.
            List<ParsedSearch> stars = Arrays.stream(arguments).filter(ParsedSearch::isSingleStar).toList();
            if (stars.size() > 0) {
                if (stars.size() > 1) {
                    errors.addError(quoteStartCol, pos, "There are multiple * in a proximity query. Slop will be decided by the first *", true);
                }
                int slop = -1;
                boolean inOrder = false;
                // For a star written '*13', args()[1] is "13": a leading '1' selects in-order, and
                // the rest is read as decimal slop, giving slop 3 and inOrder true; '*05' gives
                // slop 5, unordered.
                if (stars.get(0) instanceof WildcardParsedSearch wps) {
                    String num = wps.args()[1];
                    // Digits are read from the last one back to index 1, each times the next power
                    // of ten; Math.max lifts slop from -1 to 0 on the first digit, so slop stays
                    // -1 when nothing follows the first character.
                    for (int i = num.length() - 1, base = 1; i > 0; i--, base *= 10) {
                        slop = Math.max(0, slop);
                        slop += base * (num.charAt(i) - '0');
                    }
                    inOrder = num.length() > 0 && num.charAt(0) == '1';
                }
                // A bare '*' or '*1' carries no slop digits and falls back to 5.
                if (slop == -1) {
                    slop = 5;
                }
                arguments = Arrays.stream(arguments).filter(search -> !search.isSingleStar()).toArray(ParsedSearch[]::new);
                // Too few words is reported, but the proximity node is still built.
                if (arguments.length < 2) {
                    checkProximityViolation(quoteStartCol);
                }
                if (slop == 0 && inOrder) {
                    // A proximity search with 0 slop and in order is a phrase search
                    push(new PhraseParsedSearch(context, arguments, quoteStartCol, pos));
                } else {
                    push(new ProximityParsedSearch(context, arguments, quoteStartCol, pos, slop, inOrder));
                }
            } else {
                push(new PhraseParsedSearch(context, arguments, quoteStartCol, pos));
            }
        }
    }

    /**
     * A second caret before push has consumed the first is reported and ignored. The warning fires
     * when a tag typed at the same quote level is still pending, because push binds case
     * sensitivity inside tags.
     */
    private void parseCaseSensitive() {
        pos++;
        if (inCaseSensitive) {
            errors.addError(pos - 1, pos, "Duplicate '^'", false);
        } else {
            inCaseSensitive = true;
            inCaseSensitiveInQuote = inQuote;
            caseSensitiveStartCol = pos - 1;
            if (!tagQueue.isEmpty() && inCaseSensitiveInQuote == tagQueue.peek().inQuote) {
                errors.addError(tagQueue.peek().start, pos, "'^+/-' will be interpreted as '+/-^'", true);
            }
        }
    }

    /**
     * Exclusion and not cannot share a node, so the second one is reported and ignored. Since push
     * nests case sensitivity and tags inside the exclusion, a pending caret or tag at the same
     * quote level draws a reordering warning.
     */
    private void parseExclusion() {
        pos++;
        if (inExclusion) {
            errors.addError(pos - 1, pos, "Duplicate '!'", false);
        } else if (inNot) {
            errors.addError(pos - 1, pos, "Can not do exclude and not at the same time", false);
        } else {
            inExclusion = true;
            inExclusionInQuote = inQuote;
            exclusionStartCol = pos - 1;
            if (inCaseSensitive && inExclusionInQuote == inCaseSensitiveInQuote) {
                errors.addError(caseSensitiveStartCol, pos, "'^!' will be interpreted as '!^'", true);
            }
            if (!tagQueue.isEmpty() && inExclusionInQuote == tagQueue.peek().inQuote) {
                errors.addError(tagQueue.peek().start, pos, "'+/-!' will be interpreted as '!+/-'", true);
            }
        }
    }

    /**
     * Mirrors parseExclusion for '`', which push applies outermost.
     */
    private void parseNot() {
        pos++;
        if (inNot) {
            errors.addError(pos - 1, pos, "Duplicate '`'", false);
        } else if (inExclusion) {
            errors.addError(pos - 1, pos, "Can not do exclude and not at the same time", false);
        } else {
            inNot = true;
            inNotQuote = inQuote;
            notStartCol = pos - 1;
            if (inCaseSensitive && inNotQuote == inCaseSensitiveInQuote) {
                errors.addError(caseSensitiveStartCol, pos, "'^`' will be interpreted as '`^'", true);
            }
            if (!tagQueue.isEmpty() && inNotQuote == tagQueue.peek().inQuote) {
                errors.addError(tagQueue.peek().start, pos, "'+/-`' will be interpreted as '`+/-'", true);
            }
        }
    }

    /**
     * Records a bare sign; its end is the column right after it, where either a '[' name or the
     * tagged word must begin.
     */
    private void startTagParsing(boolean positive) {
        pos++;
        tagQueue.push(new TagPosition(positive, inQuote, pos - 1, pos, null));
    }

    /**
     * Reads the name up to the next ']' and moves the tag's end past the bracket, so for '+[x]foo'
     * at column 0 the tag is "x" with end 4, matching foo at column 4. Without a ']', pos lands
     * one past the end of the input, which stops the main loop.
     */
    private void advanceWithTagName() {
        if (tagQueue.isEmpty()) {
            throw new RuntimeException("No tag has been recorded yet.");
        }
        TagPosition topTag = tagQueue.peek();
        int j = pos + 1;
        while (j < text.length() && text.charAt(j) != ']') {
            j++;
        }
        if (j < text.length()) {
            topTag.tag = text.substring(topTag.start + 2, j);
            topTag.end = j + 1;
        } else {
            errors.addError(pos, pos + 1, "Unclosed bracket", false);
        }
        pos = j + 1; // Continue whether we find a ']' or not
    }

    /**
     * Pops and applies tags, most recent first, while the top one ends exactly where s starts and
     * was typed at the current quote level. Each wrapper is built with its tag's start as its own
     * start, so in '+[a]-[b]term' the b tag wraps first and then the a tag, which ends at b's
     * sign.
     */
    private ParsedSearch wrapQueryWithTag(ParsedSearch s) {
        Map<String, Boolean> usedTags = new HashMap<>();
        while (!tagQueue.isEmpty() && tagQueue.peek().end == s.from() && tagQueue.peek().inQuote == inQuote) {
            TagPosition top = tagQueue.pop();
            // Bare signs share one key, so in '+-term' only '-', the sign nearest the word, is
            // applied; '+' is popped with a warning.
            String tagKey = top.tag != null ? top.tag : "POL_NEG";
            if (!usedTags.containsKey(tagKey)) {
                usedTags.put(tagKey, top.isPositive);
                // E.g. "-!term": the tag is applied inside the exclusion
                if (s instanceof ExclusionParsedSearch eps) {
                    BinaryTagParsedSearch tgs = new BinaryTagParsedSearch(eps.context(), eps.arg(), eps.from(), eps.to(), tagKey, top.isPositive);
                    s = eps.getInstance(context, tgs, top.start, pos, -1);
                } else {
                    s = new BinaryTagParsedSearch(context, s, top.start, pos, tagKey, top.isPositive);
                }
            } else {
                errors.addError(top.start, top.end, "Duplicated tag", true);
            }
        }
        return s;
    }

    private void push(ParsedSearch s) {
        // Modifiers bind in fixed order: case sensitivity innermost, then tags, then exclusion,
        // then not outermost, regardless of typing order; the warnings in parseExclusion and
        // parseNot report this reordering. Tags typed before the exclusion or not are taken
        // after them and go inside them.
        if (inCaseSensitive && inCaseSensitiveInQuote == inQuote) {
            // For '^ foo' the caret is detached from its word, so a warning is given and the node
            // starts at the word instead.
            if (caseSensitiveStartCol + 1 != s.from()) {
                errors.addError(caseSensitiveStartCol, pos, "^ is not at the beginning of the word", true);
                caseSensitiveStartCol = s.from();
            }
            inCaseSensitive = false;
            s = new CaseSensitiveParsedSearch(context, s, caseSensitiveStartCol, pos);
        }

        // This first pass binds tags touching the word itself. The second runs after exclusion or
        // not has moved s to start at its marker, and binds tags typed before that marker, as in
        // '-!term'.
        s = wrapQueryWithTag(s);

        if (inExclusion && inExclusionInQuote == inQuote) {
            inExclusion = false;
            s = new ExclusionParsedSearch(context, s, exclusionStartCol, pos);
        }
        if (inNot && inNotQuote == inQuote) {
            inNot = false;
            s = new NotParsedSearch(context, s, notStartCol, pos);
        }
        s = wrapQueryWithTag(s);
        stack.push(s);
    }

    /**
     * A quoted group, whitespace or a caret not preceded by a backslash ends a word, so '\^' stays
     * in it.
     */
    private boolean breakPoint(String text, int i) {
        char c = text.charAt(i);
        return c == '"' ||
               Character.isWhitespace(c) ||
               c == '^' && (i == 0 || text.charAt(i - 1) != '\\');
    }

    /**
     * Consumes one word and splits it at each unescaped '*', so n stars give n+1 pieces, possibly
     * empty: 'a*' gives "a" and "". One piece becomes a term, or a fuzzy term when it ends in '~'
     * or '~N'; several become a wildcard.
     */
    private void parseWord() {
        List<String> words = new ArrayList<>();
        int startCol = pos;
        int lastI = pos;
        while (pos < text.length()) {
            if (breakPoint(text, pos)) {
                break;
            }
            if (text.charAt(pos) == '*' && (pos == 0 || text.charAt(pos - 1) != '\\')) {
                words.add(text.substring(lastI, pos));
                lastI = ++pos;
            } else {
                pos++;
            }
        }
        words.add(text.substring(lastI, pos));
        // The first character is never a break point and, without a star, lies in this piece, so
        // the piece is never empty.
        if (words.size() == 1) {
            String word = words.get(0);
            int trailingNum = -2; // -2: not a fuzzy search; -1: trailing '~', plain fuzzy; 0-9: trailing '~N', fuzzy with that distance
            int slashPos = -1;
            // For 'foo~2', slashPos is 2, the character before the '~'. If that character is a
            // backslash, as in 'foo\~', the tilde is literal and a plain term is built.
            if (word.charAt(word.length() - 1) == '~') {
                if (word.length() > 1) {
                    trailingNum = -1;
                    slashPos = word.length() - 2;
                } else {
                    // A lone '~' or '~N' cannot be fuzzy. It is checked against the previous node,
                    // as in '"a b"~', and then pushed as a plain term.
                    checkFuzzyViolation(lastI);
                }
            } else if (word.length() >= 2 && word.charAt(word.length() - 2) == '~' && Character.isDigit(word.charAt(word.length() - 1))) {
                if (word.length() > 2) {
                    trailingNum = word.charAt(word.length() - 1) - '0';
                    slashPos = word.length() - 3;
                } else {
                    checkFuzzyViolation(lastI);
                }
            }
            if (trailingNum == -2 || word.charAt(slashPos) == '\\') {
                String term = resetAndRemove(RawLorratraQueryParser.BACKSLASH, word, startCol);
                push(new TermParsedSearch(context, term, offsetMap.copy()));
            } else {
                String term = resetAndRemove(RawLorratraQueryParser.BACKSLASH, word, startCol);
                // The character before the '~' is not a backslash here, so stripping backslashes
                // leaves the tail intact; 'foo~2' yields "foo" with distance 2.
                push(new FuzzyParsedSearch(context, term.substring(0, term.length() - (trailingNum == -1 ? 1 : 2)), trailingNum, offsetMap.copy()));
            }
        } else {
            offsetMap.reset();
            String[] terms = new String[words.size()];
            // rollingInStart tracks positions in the stripped pieces joined by one '*' each, and
            // rollingOutStart tracks input columns; for 'a\b*c' at column 0, "ab" maps from 0 and
            // "c" maps position 3 to column 4.
            int rollingInStart = 0;
            int rollingOutStart = startCol;
            for (int i = 0; i < words.size(); i++) {
                String word = words.get(i);
                String term = remove(RawLorratraQueryParser.BACKSLASH,  word, rollingInStart, rollingOutStart);
                rollingInStart += term.length() + 1;
                rollingOutStart += word.length() + 1;
                terms[i] = term;
            }
            push(new WildcardParsedSearch(context, terms, offsetMap.copy()));

            // This special case is that the wildcard is at the end of the term and caught by the word loop
            String lastWord = words.getLast();
            // In 'foo*~' the tilde is its own piece after a star, and it is checked against the
            // wildcard just pushed.
            if ((lastWord.length() == 1 || (lastWord.length() == 2 && Character.isDigit(lastWord.charAt(1)))) && lastWord.charAt(0) == '~') {
                checkFuzzyViolation(lastI);
            }
        }
    }

    /**
     * Inspects the node most recently pushed; an empty stack reports nothing.
     */
    private void checkFuzzyViolation(int start) {
        if (stack.length() > 0) {
            ParsedSearch p = stack.stack[stack.length() - 1];
            if (p instanceof PhraseParsedSearch) {
                errors.addError(start, pos, "Fuzzy can not be applied on a phrase", false);
            } else if (p instanceof WildcardParsedSearch) {
                errors.addError(start, pos, "Fuzzy can not be applied on a wildcard query", false);
            }
        }
    }

    private void checkProximityViolation(int start) {
        errors.addError(start, pos, "Proximity search can only be applied on more than one word", false);
    }

    /**
     * Scratch state reused for every word; nodes receive offsetMap.copy() rather than the map
     * itself.
     */
    private final OffsetMap offsetMap = new OffsetMap();
    private final StringBuilder sb = new StringBuilder();

    private String resetAndRemove(Pattern pattern, String text, int outStart) {
        offsetMap.reset();
        return remove(pattern, text, 0, outStart);
    }

    /**
     * Strips each match from text into the shared builder. Each mapping pairs a result position,
     * offset by inStart, with an input column, offset by outStart. Each removed backslash adds two
     * mappings at the same result position: one to the backslash's column and one to the column
     * after it. For 'a\*b' at column 10 this gives (0,10), (1,11) and (1,12).
     */
    private String remove(Pattern pattern, String text, int inStart, int outStart) {
        sb.setLength(0);
        offsetMap.addMapping(inStart, outStart);
        Matcher m = pattern.matcher(text);

        while (m.find()) {
            m.appendReplacement(sb, "");
            offsetMap.addMapping(inStart + sb.length(), outStart + m.start());
            offsetMap.addMapping(inStart + sb.length(), outStart + m.end());
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Growable array that doubles when full; pop(to) removes and returns the entries from index to
     * upward in push order, and clear only resets the size.
     */
    private static class ParseStack {
        private ParsedSearch[] stack = new ParsedSearch[10];
        private int size;

        ParsedSearch[] pop(int to) {
            ParsedSearch[] args = new ParsedSearch[size - to];
            System.arraycopy(stack, to, args, 0, args.length);
            size = to;
            return args;
        }

        void push(ParsedSearch search) {
            if (stack.length == size) {
                ParsedSearch[] newStack = new ParsedSearch[stack.length * 2];
                System.arraycopy(stack, 0, newStack, 0, stack.length);
                stack = newStack;
            }
            stack[size++] = search;
        }

        int length() {
            return size;
        }

        public void clear() {
            size = 0;
        }
    }

    /**
     * start is the sign's column; end is the column after the sign, or after the ']' once a name
     * is read; tag stays null for a bare sign.
     */
    private static class TagPosition {
        public boolean isPositive;
        public boolean inQuote;
        public int start;
        public int end;
        public String tag;

        TagPosition(boolean isPositive, boolean inQuote, int start, int end, String tag) {
            this.isPositive = isPositive;
            this.inQuote = inQuote;
            this.start = start;
            this.end = end;
            this.tag = tag;
        }
    }
}
