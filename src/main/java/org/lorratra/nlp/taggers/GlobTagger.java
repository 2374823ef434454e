package org.lorratra.nlp.taggers;

import java.io.IOException;
import java.util.List;

import org.lorratra.nlp.CharTokenizer;
import org.lorratra.nlp.PhraseMatcher;
import org.lorratra.nlp.Tagger;
import org.lorratra.nlp.TokenTagRecord;
import org.lorratra.nlp.util.FlagSet;
import org.lorratra.nlp.util.IntList;
import org.lorratra.nlp.util.Strings;

/**
 * <p>The GlobTagger matches glob phrases against the lower-cased tokens
 * of each sentence and tags the sentence accordingly. A phrase that
 * starts with <code>*</code> tags the tokens preceding the match, a phrase
 * with a <code>*</code> elsewhere tags the tokens following the match.
 * Phrases without <code>*</code> mark ranges in which other matches
 * are ignored.</p>
 */
public class GlobTagger implements Tagger {

    // tag meta data
    public final IntList tags = new IntList();
    // tokens
    public TokenTagRecord tokenRecord;
    // sentence breaks
    public IntList sentenceBreaks;
    // matching data
    private final PhraseMatcher matcher = new PhraseMatcher();
    /**
     * Flat pairs of start and end token indices for phrases without a star, rebuilt for each
     * sentence.
     */
    private final IntList excludeMatches = new IntList();

    /**
     * <p>Loads glob phrases into the matcher.</p>
     */
    public class Loader {
        // data members
        public CharTokenizer tokenizer;
        private final Strings strings;
        private final PhraseMatcher.Loader loader;

        /**
         * <p>Initializes a new instance of the Loader class.
         * </p>
         */
        public Loader() {
            // tokenRecord must be set before a Loader is created, because the loader and the
            // matcher share its string table.
            strings = tokenRecord.strings;
            tokenizer = new CharTokenizer();
            tokenizer.strings = strings;
            // NOTE: the string map of the PhraseMatcher
            // is needed to process the phrases for the
            // corresponding PhraseMatcher.Loader instance
            matcher.strings = strings;
            loader = matcher.new Loader();
        }

        /**
         * <p>Adds the phrases for the given tags.</p>
         *
         * @param phrases     strings representing token sequences
         * @param phraseTag   tag of the phrases
         * @param preMatchTag tag stored after the phrase tag
         * @param postMatchTag tag stored after the pre-match tag
         */
        public void addPhrases(List<String> phrases, int phraseTag, int preMatchTag, int postMatchTag) {
            // preserve the mapping of the phrase tag to the tag
            // list indexes. we get there through the phrase side
            // in the matcher.
            tags.add(phraseTag);
            tags.add(preMatchTag);
            tags.add(postMatchTag);
            // 1-based index of phraseTag within tags. Its sign can then record the star side while
            // 0 stays free for phrases without a star. For example, the first call leaves tags
            // with length 3 and gives ordinal 1.
            int tagOrdinal = tags.length - 2;
            for (String phrase : phrases) {
                int side = 0; // no star token
                int p = loader.addPhrase(phrase);
                // Read after addPhrase so that the buffer already holds the phrase's characters.
                char[] b = strings.buffer();
                int start = strings.startIndex(p);
                int end = strings.endIndex(p);
                tokenizer.reset(start, end);
                int wordIndex = 0;
                while (tokenizer.hasNext()) {
                    if (b[tokenizer.from()] == '*') {
                        // A star before any word makes the side negative, for a leading star. A
                        // star after a word makes it positive, for a trailing star.
                        side = wordIndex == 0 ? -tagOrdinal : tagOrdinal;
                    } else if (tokenizer.type() != 0) {
                        // Tokens of type 0 are skipped, so only typed tokens count as phrase
                        // words.
                        int word = strings.addExisting(tokenizer.from(), tokenizer.to());
                        loader.addWord(word);
                        ++wordIndex;
                    }
                }
                // set the side
                loader.setSide(side);
            }
        }

        /**
         * <p>Loads the added phrases.</p>
         */
        public void load() {
            loader.load();
        }
    }

    @Override
    public void process() throws IOException {
        int start = 0;
        // sentenceBreaks holds ascending token indices. A break token belongs to neither
        // neighbouring sentence, and the tokens after the last break form a final sentence.
        for (int i = 0; i < sentenceBreaks.length; ++i) {
            int end = sentenceBreaks.items[i];
            processSentence(start, end);
            start = end + 1;
        }
        processSentence(start, tokenRecord.lowerTokens.length);
    }

    private void processSentence(int start, int end) {
        IntList tokens = tokenRecord.lowerTokens;
        matcher.reset();
        for (int i = start; i < end; ++i) {
            // Flagged tokens are not fed to the matcher, so a match may span them.
            if (!tokenRecord.hasFlag(i, FlagSet.NOT_EOB_OR_EOS)) {
                matcher.update(i, tokens.items[i]);
            }
        }
        // matches holds triples of phrase index, start and end. phrases holds the word count and
        // then the side for each phrase.
        IntList matches = matcher.matches;
        IntList phrases = matcher.phrases;
        // for phrases spanning an end of line we incorrectly include the
        // end of line tokens so we need to correct for this.
        for (int i = 0; i < matches.length; i += 3) {
            matches.items[i + 1] = correctStartMatch(matches.items[i+2], phrases.items[matches.items[i]]);
        }
        // sort by tag, then by match start, then longer matches first
        matches.sort(3, (a, b) -> {
            int c;
            int tagA = Math.abs(matcher.phrases.items[matches.items[a] + 1]);
            int tagB = Math.abs(matcher.phrases.items[matches.items[b] + 1]);
            // first compare the phrase tags
            if ((c = tagA - tagB) != 0) {
                return c < 0;
            }
            // then compare the start of the match
            if ((c = matches.items[a + 1] - matches.items[b + 1]) != 0) {
                return c < 0;
            }
            // compare the ends of the match
            if ((c = matches.items[b + 2] - matches.items[a + 2]) != 0) {
                return c < 0;
            }
            return c < 0;
        });
        // clear the excluded list, collect the exclusion ranges and
        // keep the matches that pass the flag test, skipping repeats
        // of the last kept match.
        excludeMatches.clear();
        // j is the number of kept entries times 3. Since j never exceeds i, moving entry i to j
        // overwrites only entries already read.
        int j = 0;
        for (int i = 0; i < matches.length; i += 3) {
            int phraseIndex = matches.items[i];
            int phraseLength = phrases.items[phraseIndex];
            int phraseSide = phrases.items[phraseIndex + 1];
            // get the match start and end
            int matchStart = matches.items[i + 1];
            int matchEnd = matches.items[i + 2];
            // test if we have a phrase match in the sentence
            int phraseFlag = matcher.getPhraseFlag(phraseIndex);
            if (phraseSide == 0) {
                // Exclusion ranges are recorded whatever their flag and are never kept as matches,
                // so cutting matches.length to j drops them.
                excludeMatches.add(correctStartMatch(matches.items[i+2], phrases.items[matches.items[i]]));
                excludeMatches.add(matches.items[i+2]);
            } else if (matchFlag(phraseFlag, matchStart, matchEnd, start, end)) {
                // matches.items[j-1] is the end of the last kept match, so a match starting after
                // it cannot overlap it and is always kept.
                if ( 0 >= j || matchStart > matches.items[j-1] ) {
                    // we have a new last element to keep. we use
                    // j as an upper limit index
                    matches.move(3, i, j);
                    j += 3;
                } else {
                    // we don't want to keep the element if the last one
                    // in the result set has the same phrase length, tag
                    // and side
                    int matchedTag = tags.items[Math.abs(phraseSide)-1];
                    int prevPhraseIndex = matches.items[j-3];
                    int prevPhraseLength = phrases.items[prevPhraseIndex];
                    int prevPhraseSide = phrases.items[prevPhraseIndex+1];
                    int prevMatchedTag = tags.items[Math.abs(prevPhraseSide)-1];
                    if ( prevPhraseLength != phraseLength || prevMatchedTag != matchedTag
                                || prevPhraseSide != phraseSide ) {
                        matches.move(3, i, j);
                        j += 3;
                    }
                }
            }
        }
        // we can now remove the last elements of the list
        matches.length = j;
        for (int i = 0; i < matches.length; i += 3) {
            if ( !overlapsWithAnExclusionMatch(i) ) tagMatch(start, end, i);
        }
    }

    private boolean overlapsWithAnExclusionMatch(int matchIndex) {
        IntList matches = matcher.matches;
        int matchStart = matches.items[matchIndex + 1];
        int matchEnd = matches.items[matchIndex + 2];
        for (int i = 0; i < excludeMatches.length; i += 2) {
            int s = excludeMatches.items[i];
            int e = excludeMatches.items[i+1];
            // Ranges are half-open, so [2,5) and [5,8) do not overlap.
            if (matchStart < e && s < matchEnd) return true;
        }
        return false;
    }

    private int correctStartMatch(int start, int tokenCount) {
        // Steps back tokenCount unflagged tokens from the exclusive end to reach the first word of
        // the match. For example, with length 2, end 7 and token 5 flagged, start becomes 6 and
        // then 4.
        while ( tokenCount-- > 0) {
            // step back one token, skipping flagged tokens
            while (tokenRecord.hasFlag(--start, FlagSet.NOT_EOB_OR_EOS)) {
            }
        }
        return start;
    }

    private boolean upperBound(int matchEnd, int sentEnd) {
        if (matchEnd == sentEnd) return true;
        // Indices here are inclusive. Up to two unflagged tokens may follow the match, as long as
        // the last of them is one non-letter, non-digit character; three or more reject the match.
        int cnt = 0;
        int k = matchEnd + 1;
        int m = matchEnd;
        IntList tokens = tokenRecord.lowerTokens;
        Strings strings = tokenRecord.strings;
        while (k <= sentEnd) {
            if (!tokenRecord.hasFlag(k++, FlagSet.NOT_EOB_OR_EOS)) {
                if ( ++cnt >= 3 ) return false;
                m = k-1;
            }
        }
        // accept a single trailing punctuation token
        if ( m == matchEnd ) return true;
        int j = tokens.items[m];
        int len = strings.length(j);
        char[] cb = strings.buffer();
        return len == 1 && !Character.isLetterOrDigit(cb[strings.startIndex(j)]);
    }

    private boolean matchFlag(int flag, int matchStart, int matchEnd, int sentStart, int sentEnd) {
        boolean z;
        switch (flag) {
            case 0:
                // Flag 0 requires the match to open the sentence and flag 1 requires it to reach
                // the sentence end; any other flag accepts every position. Ends are passed as last
                // indices, hence the -1.
                z = matchStart == sentStart;
                break;
            case 1:
                z = upperBound(matchEnd - 1, sentEnd-1);
                break;
            default:
                z = true;
                break;
        }
        return z;
    }

    private void tagMatch(int sentStart, int sentEnd, int matchIndex) {
        IntList matches = matcher.matches;
        int phraseIndex = matches.items[matchIndex];
        int matchStart = matches.items[matchIndex+1];
        int matchEnd = matches.items[matchIndex+2];
        int phraseSide = matcher.phrases.items[phraseIndex + 1];
        int matchedTag = tags.items[Math.abs(phraseSide)-1];
        // Matched tokens get matchedTag+2 or matchedTag+1 only when tokens precede or follow the
        // match. When nothing lies on the starred side, the match itself stays untagged.
        if ( phraseSide < 0 ) {
            // leading star: tag the tokens preceding the match
            for (int i = sentStart; i < matchStart; ++i) {
                tokenRecord.addTag(i, matchedTag);
            }
            if (sentStart < matchStart) {
                for (int i = matchStart; i < matchEnd; ++i) {
                    tokenRecord.addTag(i, matchedTag + 2);
                }
            }
        } else {
            // trailing star: tag the tokens following the match
            if (matchEnd < sentEnd) {
                for (int i = matchStart; i < matchEnd; ++i) {
                    tokenRecord.addTag(i, matchedTag + 1);
                }
            }
            for (int i = matchEnd; i < sentEnd; ++i) {
                tokenRecord.addTag(i, matchedTag);
            }
        }
    }
}
