package org.lorratra.opennlp;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.lorratra.nlp.CharTokenizer;
import org.lorratra.nlp.PhraseMatcher;
import org.lorratra.nlp.TokenTagRecord;
import org.lorratra.nlp.util.IntList;
import org.lorratra.nlp.util.Strings;

/**
 * Collects sentence break positions from end-of-sentence tokens and "sep" phrases, and drops
 * breaks that fall inside "can't sep" phrase ranges.
 */
public class OpenNLPSentenceBreaker {

  public IntList sentenceBreaks;
  public TokenTagRecord tokenRecord;

  private final PhraseMatcher matcher;
	private final IntList excludeMatches;
	private int removedCount;
  public OpenNLPSentenceBreaker() {
    matcher = new PhraseMatcher();
    excludeMatches = new IntList();

    removedCount = 0;
  }

  public void load(List<String> delimiters) {

    Strings strings = tokenRecord.strings;
    CharTokenizer tokenizer = new CharTokenizer();
    tokenizer.strings = strings;
    matcher.strings = strings;

    // Load the phrase matcher with all can't sep and sep phrases
    PhraseMatcher.Loader loader = matcher.new Loader();
    for (String phrase : delimiters) {
      int phraseIndex = strings.add(phrase);
      int s = strings.startIndex(phraseIndex);
      int e = strings.endIndex(phraseIndex);

      char[] buf = strings.buffer();
      int side = 0;
      int wordIndex = 0;

      loader.addPhrase();

      tokenizer.reset(s, e);
      while (tokenizer.hasNext()) {
        if (buf[tokenizer.from()] == '*') {
          // A leading '*' marks a phrase with side -1, a "can't sep" phrase; a '*' later sets side
          // 0, a separator.
          side = wordIndex == 0 ? -1 : 0;
        } else if (tokenizer.type() != 0) {
          int word = strings.addExisting(tokenizer.from(), tokenizer.to());
          loader.addWord(word);
          wordIndex++;
        }
      }
      loader.setSide(side);
    }
    loader.load();
  }

  public void reset() { sentenceBreaks.clear(); matcher.reset(); excludeMatches.clear(); removedCount = 0;}

  public int tokenAt(int pos, int tok, CharTermAttribute termAtt, FlagsAttribute flagsAtt)
    throws IOException {

    // Look for end of sentences while finding can't sep and seps
    if (0 != (flagsAtt.getFlags() & OpenNLPTokenizer.EOB_FLAG_BIT)) {
      // End-of-sentence tokens are taken out of the stream, so later positions are moved down by
      // the number removed so far.
      sentenceBreaks.add(pos - removedCount);
      ++removedCount;
    } else {
      matcher.update(pos - removedCount, tok);
      processMatches();
      tokenRecord.moveToken(pos, pos - removedCount);
    }

    return removedCount;
  }

  public void tokenAt(int pos, int tok, FlagsAttribute flagsAtt) {
    // Look for end of sentences while finding can't sep and seps
    if (0 != (flagsAtt.getFlags() & OpenNLPTokenizer.EOB_FLAG_BIT)) {
      sentenceBreaks.add(pos);
    } else {
      matcher.update(pos, tok);
      processMatches();
    }
  }
  public void end() { sortAndDedupBreaks(); }

  private void sortAndDedupBreaks() {
    // Sort the sentence breaks and can't separate ranges so we can process them in order
    // Can't sep ranges are sorted by start, then by end.
    sentenceBreaks.sort(1, (leftIndex, rightIndex) -> sentenceBreaks.items[leftIndex] < sentenceBreaks.items[rightIndex]);
    excludeMatches.sort(2, (leftIndex, rightIndex) -> {
      int s = Integer.compare(excludeMatches.items[leftIndex], excludeMatches.items[rightIndex]); // Start < Start
      int e = Integer.compare(excludeMatches.items[leftIndex + 1], excludeMatches.items[rightIndex + 1]); // End < End, Start == Start

      return s == 0 ? e < 0 : s < 0;
    });

    // Move the kept sentence breaks down over the removed ones
    int remove = 0;
    int last = -1;
    for(int i = 0; i < sentenceBreaks.length; i++) {

      // Do a binary search for the target
      final int x = sentenceBreaks.items[i];
      // The search uses a stride of 2, so only the start of each pair is compared.
      int j = excludeMatches.binarySearch(2, 0, x);

      // Not found: use the range before the insertion point, or the first one
      if (j < 0) {
        // With no exact match, the range that starts just before x is checked; x before every
        // range checks the first one.
        j = j < -1 ? -2 - j : 0;
      }
      // A longer range starting earlier may still enclose x.
      while (j > 0 && 2 * j + 1 < excludeMatches.length && excludeMatches.items[2 * j + 1] < x) {
        j--;
      }

      // Remove the current sentence break if it is a duplicate or falls inside a can't sep range
      if (x == last || (2 * j + 1 < excludeMatches.length && x >= excludeMatches.items[2 * j] && x <= excludeMatches.items[2 * j + 1])) {
        ++remove;
        continue;
      }
      sentenceBreaks.move(1, i, i - remove);
      last = x;
    }

    // Breaks were moved down over the removed ones, so shortening the list drops the leftover
    // tail.
    sentenceBreaks.length -= remove;
  }

  private void processMatches() {
    IntList matches = matcher.matches;
    IntList phrases = matcher.phrases;

    // Matches are triples: phrase index, start and end positions.
    for (int i = 0; i < matches.length; i += 3) {
      // Side == -1 means we have a can't sep pair
      if (phrases.items[matches.items[i] + 1] == -1) {
				excludeMatches.add(matches.items[i + 1]);
				excludeMatches.add(matches.items[i + 2]);
      } else {
        int start = matches.items[i + 1];
				sentenceBreaks.add(start);
      }
    }
    // Matches are cleared so that no match is handled twice on the next update.
    matches.clear();
  }
}
