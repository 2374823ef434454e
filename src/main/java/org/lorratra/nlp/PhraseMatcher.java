package org.lorratra.nlp;

import org.apache.lucene.analysis.CharArrayMap;
import org.lorratra.nlp.util.IntList;
import org.lorratra.nlp.util.Strings;

/**
 * Finds word phrases in a token sequence fed one token at a time. Words are compared by their text
 * in {@link #strings}. Every phrase completed at a token is appended to {@link #matches} as the
 * triple (phrase index, position of its first word, position after its last word), nested and
 * overlapping phrases included.
 */
public class PhraseMatcher {

    /**
     * Phrase data: the word count at a phrase index and the phrase side right after it.
     */
    public final IntList phrases = new IntList();
    /**
     * Triples of phrase index, start and exclusive end; callers sort, trim and clear it.
     */
    public final IntList matches = new IntList();
    /**
     * The strings holding the phrase words and the tokens.
     */
    public Strings strings;

    /** Word string ids of all phrases, a phrase's words from wordStart.items[phraseIndex / 2]. */
    private final IntList words = new IntList();
    /**
     * wordStart and flags hold one entry per phrase at phraseIndex / 2, because phrase indexes
     * step by two in phrases.
     */
    private final IntList wordStart = new IntList();
    private final IntList flags = new IntList();
    /** Phrase indexes by the text of their first word. */
    private final CharArrayMap<IntList> byFirstWord = new CharArrayMap<>(16, false);
    /** Partial matches as triples of phrase index, next word ordinal and start position. */
    private IntList partial = new IntList();
    private IntList nextPartial = new IntList();

    /**
     * Forgets partial matches and found matches.
     */
    public void reset() {
        // Loaded phrases stay; only the matching state is dropped.
        partial.clear();
        matches.clear();
    }

    /**
     * 0 when the phrase must open the segment (a leading '^' in its text), 1 when it must reach
     * the end (a trailing '$'), -1 for no constraint.
     */
    public int getPhraseFlag(int phraseIndex) {
        return flags.items[phraseIndex / 2];
    }

    /**
     * Feeds the token at pos and appends every phrase that it completes.
     */
    public void update(int pos, int tokStringId) {
        // A partial survives only if this token is its next word, and the survivors replace the
        // old list after the swap.
        nextPartial.clear();
        for (int i = 0; i < partial.length; i += 3) {
            advance(partial.items[i], partial.items[i + 1], partial.items[i + 2], pos, tokStringId);
        }
        // The lookup is by text with case counting, since the map was made with ignoreCase false.
        IntList starting = byFirstWord.get(strings.buffer(), strings.startIndex(tokStringId), strings.length(tokStringId));
        if (starting != null) {
            for (int i = 0; i < starting.length; i++) {
                // Word 0 starts at pos, so a one-word phrase completes at once.
                advance(starting.items[i], 0, pos, pos, tokStringId);
            }
        }
        // The lists are swapped rather than reallocated; nextPartial is cleared at the next
        // update.
        IntList t = partial;
        partial = nextPartial;
        nextPartial = t;
    }

    private void advance(int phraseIndex, int word, int start, int pos, int tokStringId) {
        // A mismatch drops the partial, so phrases match only contiguous tokens.
        if (!strings.equal(words.items[wordStart.items[phraseIndex / 2] + word], tokStringId))
            return;
        // phrases.items[phraseIndex] is the word count: a two-word phrase started at 4 completes
        // at 5 and is stored with end 6.
        if (word + 1 == phrases.items[phraseIndex]) {
            matches.add(phraseIndex);
            matches.add(start);
            matches.add(pos + 1);
        } else {
            nextPartial.add(phraseIndex);
            nextPartial.add(word + 1);
            nextPartial.add(start);
        }
    }

    /**
     * Collects phrases word by word; load() makes them available to the matcher.
     */
    public class Loader {
        private final IntList pendingWords = new IntList();
        /** Triples of word start in pendingWords, side and flag, one per added phrase. */
        private final IntList pending = new IntList();

        /**
         * Starts a phrase given by its text. A leading '^' or a trailing '$' sets its flag and is
         * dropped; returns the string id of the remaining text.
         */
        public int addPhrase(String phrase) {
            String text = phrase.strip();
            int flag = -1;
            // Only one marker is read, and '^' is checked first.
            if (text.startsWith("^")) {
                flag = 0;
                text = text.substring(1);
            } else if (text.endsWith("$")) {
                flag = 1;
                text = text.substring(0, text.length() - 1);
            }
            addPhrase();
            // The flag goes into the last of the three slots that addPhrase() just added.
            pending.items[pending.length - 1] = flag;
            // The id is for the text without its marker; the words still come from addWord.
            return strings.add(text);
        }

        /**
         * Starts a phrase without constraint; the following addWord calls give its words.
         */
        public void addPhrase() {
            pending.add(pendingWords.length);
            pending.add(0);
            pending.add(-1);
        }

        public void addWord(int stringId) {
            pendingWords.add(stringId);
        }

        /**
         * Sets the side of the phrase being added.
         */
        public void setSide(int side) {
            // The side is the middle slot of the last pending triple, so call this after
            // addPhrase.
            pending.items[pending.length - 2] = side;
        }

        /**
         * Adds the collected phrases to the matcher; a phrase without words is dropped.
         */
        public void load() {
            for (int p = 0; p < pending.length; p += 3) {
                int from = pending.items[p];
                // A phrase's words run up to the next phrase's word start, or to the end for the
                // last phrase.
                int to = p + 3 < pending.length ? pending.items[p + 3] : pendingWords.length;
                // A phrase with no words gets no index at all.
                if (from == to)
                    continue;
                // The index is the offset in phrases, so indexes go 0, 2, 4.
                int phraseIndex = phrases.length;
                phrases.add(to - from);
                phrases.add(pending.items[p + 1]);
                flags.add(pending.items[p + 2]);
                wordStart.add(words.length);
                for (int w = from; w < to; w++)
                    words.add(pendingWords.items[w]);
                // Phrases with the same first word share one list, in load order.
                String first = strings.toString(pendingWords.items[from]);
                if (!byFirstWord.containsKey(first))
                    byFirstWord.put(first, new IntList());
                byFirstWord.get(first).add(phraseIndex);
            }
            // Cleared so the next load adds only new phrases; indexes go on from phrases.length.
            pending.clear();
            pendingWords.clear();
        }
    }
}
