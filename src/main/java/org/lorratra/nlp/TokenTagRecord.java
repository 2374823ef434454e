/*
 * Records an analyzed token stream as string ids in a shared Strings store, with lowercased
 * variants, offset pairs, position increments, flags keyed by string id and (token index, tag)
 * pairs, then writes chosen entries back into the same Lucene attributes through the recall
 * methods. reset binds the attribute fields and clears every list, so it runs before any record or
 * recall call; strings is assigned separately. The offsets list is expected to hold one pair per
 * token plus a trailing pair, which truncateTo keeps and recallEnd reads.
 */
package org.lorratra.nlp;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;
import org.lorratra.nlp.util.Equivalence;
import org.lorratra.nlp.util.FlagSet;
import org.lorratra.nlp.util.IntIntMap;
import org.lorratra.nlp.util.IntList;
import org.lorratra.nlp.util.Strings;

public class TokenTagRecord {
	public Strings strings;

	public final IntList tokens = new IntList();
	/**
	 * Same index as tokens; holds the token's own id when it has no uppercase char, otherwise the
	 * id of a lowercased copy.
	 */
	public final IntList lowerTokens = new IntList();
	/**
	 * Flat pairs: even slots hold a token index, odd slots the tag's string id.
	 */
	public final IntList tags = new IntList();

	// flags keyed by string id, and start/end offset pairs for each token
	public final IntIntMap flaggedTokens = new IntIntMap(Equivalence.STANDARD, -1, 0);
	public final IntList offsets = new IntList();

	// per-token increments
	public final IntList positions = new IntList();

	// attributes
	public CharTermAttribute charTermAttribute;
	public PositionIncrementAttribute posIncAttribute;
	private OffsetAttribute offsetAttribute;
	private FlagsAttribute flagsAttribute;

	/**
	 * addAttribute returns the instance already in the source or adds one, so recall writes into
	 * the attributes the stream itself exposes.
	 */
	public void reset(AttributeSource attrs) {
		tokens.clear();
		lowerTokens.clear();
		tags.clear();
		flaggedTokens.clear();
		offsets.clear();
		positions.clear();

		//extract attributes from source
		charTermAttribute = attrs.addAttribute(CharTermAttribute.class);
		posIncAttribute = attrs.addAttribute(PositionIncrementAttribute.class);
		offsetAttribute = attrs.addAttribute(OffsetAttribute.class);
		flagsAttribute = attrs.addAttribute(FlagsAttribute.class);
	}

	/**
	 * Copies slot from into slot to across tokens, lowerTokens, offsets and, if recorded,
	 * positions; tags and flags are left alone.
	 */
	public void moveToken(int from, int to) {
		tokens.items[to] = tokens.items[from];
		lowerTokens.items[to] = lowerTokens.items[from];
		if (positions.length > 0) positions.items[to] = positions.items[from];
		offsets.items[to * 2] = offsets.items[from * 2];
		offsets.items[to * 2 + 1] = offsets.items[from * 2 + 1];
	}

	/**
	 * nTokens must not exceed the token count. Example: with 3 tokens the offsets length is 8, and
	 * truncateTo(2) copies items 6 and 7 to 4 and 5 and sets the length to 6. Tags are not
	 * trimmed.
	 */
	public void truncateTo(int nTokens) {
		tokens.length = nTokens;
		lowerTokens.length = nTokens;
		if (positions.length > 0) positions.length = nTokens;
		offsets.items[nTokens * 2] = offsets.items[offsets.length - 2];
		offsets.items[nTokens * 2 + 1] = offsets.items[offsets.length - 1];
		offsets.length = nTokens * 2 + 2;
	}

	public void addTag(int tokenIndex, int tag) {
		tags.add(tokenIndex);
		tags.add(tag);
	}

	public void recordCurrentToken() {
		int term = strings.add(charTermAttribute.buffer(), charTermAttribute.length());
		tokens.add(term);
	}

	/**
	 * start and end index chars already in the strings buffer; a lowercased copy is added only
	 * when some char is uppercase, otherwise both lists share one id.
	 */
	public void recordToken(int start, int end) {
		int term = strings.addExisting(start, end);
		tokens.add(term);
		boolean anyUpper = false;
		char[] chars = strings.buffer();
		for (int i = start; i < end; i++) {
			if (Character.isUpperCase(chars[i])) {
				anyUpper = true;
				break;
			}
		}
		if (!anyUpper) {
			lowerTokens.add(term);
		} else {
			int loweredTerm = strings.add(chars, start, end - start);
			int loweredStart = strings.startIndex(loweredTerm);
			int loweredEnd = strings.endIndex(loweredTerm);
			// The buffer is fetched again in case add replaced the array before the copy is
			// lowered in place.
			chars = strings.buffer();
			for (int i = loweredStart; i < loweredEnd; i++) {
				chars[i] = Character.toLowerCase(chars[i]);
			}
			lowerTokens.add(loweredTerm);
		}
	}

	/**
	 * Since flags are keyed by string id, every token with the same string shares the flag.
	 */
	public void recordTokenWithFlag(int start, int end, int flag) {
		recordToken(start, end);
		flaggedTokens.put(tokens.items[tokens.length - 1], flag);
		flaggedTokens.put(lowerTokens.items[lowerTokens.length - 1], flag);
	}

	public void recordOffset(int offsetStart, int offsetEnd) {
		offsets.add(offsetStart);
		offsets.add(offsetEnd);
	}

	public void recordCurrentOffset() {
		offsets.add(offsetAttribute.startOffset());
		offsets.add(offsetAttribute.endOffset());
	}

	public void recordPosition(int pos) {
		positions.add(pos);
	}

	public void recordCurrentPosition() {
		positions.add(posIncAttribute.getPositionIncrement());
	}

	public void recordCurrentFlag() {
		flaggedTokens.put(tokens.items[tokens.length - 1], flagsAttribute.getFlags());
	}

	public void recallTokenUnprefixed(int i) {
		recallString("", tokens.items[i]);
		this.recallPosAndOffset(i);
	}

	public void recallToken(int i) {
		recallString("TX_", tokens.items[i]);
		this.recallPosAndOffset(i);
	}

	public void recallToken(int i, boolean skipPrefix) {
		if (skipPrefix) {
			recallTokenUnprefixed(i);
		} else {
			recallToken(i);
		}
	}

	/**
	 * Increment 0 stacks the lowered form on the position of the previously emitted token.
	 */
	public void recallLowerToken(int i) {
		recallString("tx_", lowerTokens.items[i]);
		posIncAttribute.setPositionIncrement(0);
		offsetAttribute.setOffset(offsets.items[2 * i], offsets.items[2 * i + 1]);
	}

	/**
	 * i is the even index of a tag pair, not a token index; offsets stay as they were.
	 */
	public void recallTag(int i) {
		recallString("", tags.items[i + 1]);
		posIncAttribute.setPositionIncrement(0);
	}

	public void recallTag(int i, int tokenIndex) {
		recallString("", tags.items[i + 1]);
		posIncAttribute.setPositionIncrement(0);
		offsetAttribute.setOffset(offsets.items[2 * tokenIndex], offsets.items[2 * tokenIndex + 1]);
		flagsAttribute.setFlags(FlagSet.TAG_FLAG_BIT);
	}

	private void recallString(String prefix, int stringId) {
		char[] b = charTermAttribute.buffer();
		// Example: prefix TX_ with a five-char string gives length 8, with the string starting at
		// index 3.
		int tokenLen = strings.length(stringId) + prefix.length();
		if (tokenLen > b.length) {
			b = charTermAttribute.resizeBuffer(tokenLen);
		}
		prefix.getChars(0, prefix.length(), b, 0);
		strings.getChars(stringId, b, prefix.length());
		charTermAttribute.setLength(tokenLen);
	}

	private void recallPosAndOffset(int i) {
		// A position that was not recorded, as in an empty list, advances by 1.
		posIncAttribute.setPositionIncrement(positions.length > i ? positions.items[i] : 1);
		offsetAttribute.setOffset(offsets.items[2 * i], offsets.items[2 * i + 1]);
	}

	/**
	 * Reads the trailing pair past the last token; the increment is 1 unless positions holds an
	 * extra entry.
	 */
	public void recallEnd() {
		this.recallPosAndOffset(tokens.length);
	}

	/**
	 * Sorts pairs by token index then tag, then drops each pair equal to the one before it.
	 * Example: (0,5),(0,5),(1,3) becomes (0,5),(1,3) with length 4.
	 */
	public void sortTags() {
		tags.sort(2, (first, second) -> {
			int tokenCmp = Integer.compare(tags.items[first], tags.items[second]);
			int tagCmp = Integer.compare(tags.items[first + 1], tags.items[second + 1]);
			return tokenCmp != 0 ? tokenCmp < 0 : tagCmp < 0;
		});
		int deleteCount = 0;
		for (int i = 2; i < tags.length; i += 2) {
			if (tags.items[i] == tags.items[i - 2] && tags.items[i + 1] == tags.items[i - 1]) {
				deleteCount += 2;
			} else {
				tags.move(2, i, i - deleteCount);
			}
		}
		tags.length -= deleteCount;
	}

	public boolean hasFlag(int i, int mask) {
		return (flaggedTokens.get(tokens.items[i]) & mask) != 0;
	}

	public int flagValue(int i) {
		return flaggedTokens.get(tokens.items[i]);
	}

}
