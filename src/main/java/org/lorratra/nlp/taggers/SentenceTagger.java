/*
 * Finds sentence breaks in the token list held by tokenRecord and removes whitespace tokens from
 * it in place. load turns delimiter phrases into PhraseMatcher patterns and needs tokenRecord
 * already set. process then walks the tokens: long or multi-newline whitespace and matcher hits
 * add breaks, while matches of the other kind add exclusion ranges. At the end, breaks are sorted,
 * and any that repeat or fall inside an exclusion range are dropped. Every break is an index into
 * the compacted list, where whitespace has been removed.
 */
package org.lorratra.nlp.taggers;

import java.io.IOException;
import java.util.List;

import org.lorratra.nlp.CharTokenizer;
import org.lorratra.nlp.PhraseMatcher;
import org.lorratra.nlp.Tagger;
import org.lorratra.nlp.TokenTagRecord;
import org.lorratra.nlp.util.IntList;
import org.lorratra.nlp.util.Strings;

public class SentenceTagger implements Tagger {

	/**
	 * Break positions, counted in the token list after whitespace removal; the caller must assign
	 * this list before process runs.
	 */
	public IntList sentenceBreaks;
	public TokenTagRecord tokenRecord;
	private final PhraseMatcher matcher = new PhraseMatcher();
	/**
	 * Flat (start, end) pairs; a break inside any pair, ends included, is dropped.
	 */
	private final IntList excludeMatches = new IntList();
	
	public void load(List<String> delimiters) {
		Strings strings = tokenRecord.strings;
		CharTokenizer tokenizer = new CharTokenizer();
		tokenizer.strings = strings;
		
		matcher.strings = strings;
		PhraseMatcher.Loader loader = matcher.new Loader();
		
		// Each phrase is interned into the shared strings and split by CharTokenizer; its
		// non-whitespace tokens become the phrase's words.
		for (String phrase : delimiters) {
			int p = strings.add(phrase);
			int s = strings.startIndex(p);
			int e = strings.endIndex(p);
			char[] b = strings.buffer();
			int side = 0;
			
			int wordIndex = 0;
			loader.addPhrase();
			tokenizer.reset(s, e);
			while (tokenizer.hasNext()) {
				if (b[tokenizer.from()] == '*') {
					// A '*' before any word marks the phrase with side -1; a later '*' leaves side
					// 0. The '*' itself is never added as a word.
					side = (wordIndex == 0) ? -1 : 0;
					continue;
				}
				
				// type 0 is whitespace
				if (tokenizer.type() != 0) {
					int word = strings.addExisting(tokenizer.from(), tokenizer.to());
					loader.addWord(word);
					wordIndex++;
				}
				
			}
			
			loader.setSide(side);
		}
		loader.load();
	}

	@Override
	public void process() throws IOException {
		// State from the previous document is reset, because both lists and the matcher persist
		// across calls.
		sentenceBreaks.clear();
		matcher.reset();
		
		Strings strings = tokenRecord.strings;
		char[] buf = strings.buffer();
		
		IntList tokens = tokenRecord.tokens;
		
		int removedCount = 0;
		excludeMatches.clear();
		
		for (int i = 0; i < tokens.length; i++) {
			int tok = tokens.items[i];
			int type = CharTokenizer.tokenType(buf[strings.startIndex(tok)]);
				
			// whitespace tokens are dropped, possibly leaving a sentence break
			if (type == 0) {
				// The break goes at i - removedCount, the index that the next kept token will
				// take.
				if (isWsSentenceEnd(tok))
					sentenceBreaks.add(i - removedCount);
				removedCount++; 				
			} else {
				// The matcher sees compacted indices, so its match positions line up with the
				// whitespace-free list.
				matcher.update(i - removedCount, tok);
				processMatches();
		
				tokenRecord.moveToken(i, i - removedCount);
			}
		}

		// Token i moved to i - removedCount; the tail now holds leftovers and is cut off.
		tokenRecord.truncateTo(tokens.length - removedCount);
		
		sortAndDedupBreaks();
	}

	private void sortAndDedupBreaks() {
		
		// Matcher breaks and whitespace breaks are added in separate passes, so they can arrive
		// out of order.
		sentenceBreaks.sort(1, (i, j) -> sentenceBreaks.items[i] < sentenceBreaks.items[j]);
		// Pairs are ordered by start, then by end, so the binary search below can locate them by
		// start.
		excludeMatches.sort(2, (i, j) -> {
			int s = Integer.compare(excludeMatches.items[i], excludeMatches.items[j]);
			int e = Integer.compare(excludeMatches.items[i + 1], excludeMatches.items[j + 1]);
			return (s == 0) ? e < 0 : s < 0;
		});
		
		int removedCount = 0;
		int last = -1;
		
		for (int i = 0; i < sentenceBreaks.length; i++) {
			int x = sentenceBreaks.items[i];
			// binarySearch returns -(insertion point) - 1 on a miss; for example -3 means
			// insertion point 2, and -2 - j gives record 1, the last range starting before x. -1
			// maps to record 0.
			int j = excludeMatches.binarySearch(2, 0, x);
			if (j < 0) // not found: take the last exclusion range starting before x
				j = (j < -1) ? -2 - j : 0;
			
			// A longer range starting earlier may still enclose x.
			while (j > 0 && excludeMatches.items[2 * j + 1] < x)
				j--;
			// Requires sorted breaks, so duplicates are adjacent; last holds the most recently
			// kept value.
			if (x == last || (excludeMatches.length > 0 && excludeMatches.items[2 * j] <= x && x <= excludeMatches.items[2 * j + 1])) {
				removedCount++;
			} else {
				sentenceBreaks.move(1, i, i - removedCount);
				last = x;
			}
		}
		
		// Kept breaks were shifted left over the dropped ones, so only the length needs to shrink.
		sentenceBreaks.length -= removedCount;
	}

	private void processMatches() {
		IntList matches = matcher.matches;
		// Matches come in triples; a first value of -1, the side load gives to '*'-led phrases,
		// yields an exclusion range from the next two values.
		for (int i = 0; i < matches.length; i += 3) {
			if (matches.items[i] == -1) {
				excludeMatches.add(matches.items[i + 1]);
				excludeMatches.add(matches.items[i + 2]);
			} else {
				int start = matches.items[i + 1];

				sentenceBreaks.add(start);
			}
		}
		matches.clear();
	}

	private boolean isWsSentenceEnd(int tok) {
		Strings strings = tokenRecord.strings;
		char[] b = strings.buffer();
		int s = strings.startIndex(tok);
		int e = strings.endIndex(tok);
		int l = e - s;
		// A whitespace token longer than 5 chars always ends a sentence; otherwise two newlines
		// are needed, so "\n \n" ends one and "  \n  " does not.
		if (l > 5)
			return true;
		
		int numNewlines = 0;
		for (int i = s; i < e; i++) {
			char c = b[i];
			if (c == '\n')
				if (++numNewlines == 2)
					return true;
		}
		return false;
	}
}
