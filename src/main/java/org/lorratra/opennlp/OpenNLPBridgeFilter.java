package org.lorratra.opennlp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;
import org.lorratra.nlp.util.FlagSet;
import org.lorratra.nlp.util.IntList;
import org.lorratra.nlp.util.PayLoadAware;
import org.lorratra.nlp.util.RecyclableCharArrayReader;
import org.lorratra.nlp.util.TagSpanTree;

/**
 * Regroups the input stream: TX_ and tx_ terms are re-tokenized, and each group of overlapping
 * tokens is sorted and merged with span and tag tokens before being emitted.
 */
public final class OpenNLPBridgeFilter extends TokenFilter {

	
	private static final char[] TX_ = {'T', 'X', '_'};
	private static final char[] tx_ = {'t', 'x', '_'};

	private final RecyclableCharArrayReader charArrayReader;
	private final Tokenizer tokenizer;

	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
	private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);
	private final FlagsAttribute flagsAtt = addAttribute(FlagsAttribute.class);

	private List<AttributeSource> newAttrs = new ArrayList<>();
	private AttributeSource lastAttrs;
	private int lastStartOffset;
	private int tokenNum;
	private int baseOffset;
	private int maxConceptEndOffset;
	private int nextSpan;

	private final OffsetAttribute newOffsetAtt;
	private final PositionIncrementAttribute newPosIncAtt;

	private final IntList newTokenEndOffsets = new IntList();
	private final List<TagSpanTree<AttributeSource>> tagRanges = new ArrayList<>();
	private final List<AttributeSource> spans = new ArrayList<>();

	/**
	 * Offsets order by start, then end, so a shorter token at the same start comes first.
	 */
	private final Comparator<OffsetAttribute> offsetAttributeComparator = Comparator.comparingInt(OffsetAttribute::startOffset).thenComparing(OffsetAttribute::endOffset);

	// Orders by offsets, then TX_ terms first, then tx_ terms.
	private final Comparator<AttributeSource> attributeSourceComparator = Comparator.comparing((AttributeSource src) -> src.addAttribute(OffsetAttribute.class), offsetAttributeComparator).thenComparing(
			(AttributeSource src) -> src.addAttribute(CharTermAttribute.class),
			(chars1, chars2) -> {
				if (prefixWith(chars1, TX_)) {
					return prefixWith(chars2, TX_) ? 0 : -1;
				}
				if (prefixWith(chars2, TX_)) {
					return 1;
				}
				if (prefixWith(chars1, tx_)) {
					return prefixWith(chars2, tx_) ? 0 : -1;
				}
				if (prefixWith(chars2, tx_)) {
					return 1;
				}
				return 0;
			}
	);

	public OpenNLPBridgeFilter(TokenStream input, Tokenizer tokenizer) {
		super(input);
		charArrayReader = new RecyclableCharArrayReader();
		this.tokenizer = tokenizer;
		newOffsetAtt = tokenizer.addAttribute(OffsetAttribute.class);
		newPosIncAtt = tokenizer.addAttribute(PositionIncrementAttribute.class);
	}

	@Override
	public boolean incrementToken() throws IOException {
		boolean ret = true;
		// When the current group is used up, read input until a token starts past both the
		// previous token's end and every span-sensitive end seen, then emit the new group.
		if (nextToken() == false) {
			// If a token was saved off by the previous call, this holds its start offset.
			int startOffset = newAttrs.size() == 1 ? lastStartOffset : -1;
			int tokenCount = 0;
			int maxEndOffset = -1;

			lastStartOffset = -1;
			while (input.incrementToken() == true) {
				if (startOffset == -1) {
					startOffset = offsetAtt.startOffset();
				} else if (offsetAtt.startOffset() != startOffset) { // A new start offset
					// A start before the previous token's end still overlaps it, so the token
					// stays in the current group.
					if (offsetAtt.startOffset() > maxEndOffset) { // A new start offset greater than the previous token's end offset
						if (tokenCount > 0) {
							// A group is not closed while a span-sensitive token still covers this
							// offset, so a span and the tokens it covers are emitted together.
							if (offsetAtt.startOffset() >= maxConceptEndOffset) {
								// This token opens the next group; it is processed only after the
								// current group has been emitted and the state reset.
								lastAttrs = input.cloneAttributes(); // Save off the token for the next group
								lastStartOffset = offsetAtt.startOffset();
								break;
							}
						}
						startOffset = offsetAtt.startOffset();
						// Each new start offset takes the base offset from its first re-tokenized
						// token.
						baseOffset = -1;
					}
				}

				maxEndOffset = offsetAtt.endOffset();
				tokenCount += processInputToken(input);
			}
			ret = nextToken();
		}
		return ret;
	}

	// Tokens without a TX_ or tx_ prefix are kept as spans (span sensitive flags) or as tag ranges and count as 0.
	// TX_ and tx_ tokens are re-tokenized and the number of new tokens is returned.
	private int processInputToken(AttributeSource attributeSource) throws IOException {
		CharTermAttribute termAtt = attributeSource.addAttribute(CharTermAttribute.class);
		OffsetAttribute offsetAtt = attributeSource.addAttribute(OffsetAttribute.class);
		FlagsAttribute flagAttribute = attributeSource.addAttribute(FlagsAttribute.class);
		int position = attributeSource.addAttribute(PositionIncrementAttribute.class).getPositionIncrement();
		int tokenCount = 0;
		boolean isTX = prefixWith(termAtt, TX_);
		boolean istx = prefixWith(termAtt, tx_);

		if (isTX || istx) {
			int start = offsetAtt.startOffset();

			// The buffer is read only up to the term length, because it can hold leftover
			// characters past the end.
			charArrayReader.recycle(termAtt.buffer(), 0, termAtt.length());
			tokenizer.setReader(charArrayReader);
			// The tokenizer is reset, ended and closed for each input token so that it can be
			// given a new reader next time.
			tokenizer.reset();
			boolean newToken = false;
			while (tokenizer.incrementToken()) {
				// A token at offsets 0..3 is the prefix itself; it is skipped.
				if (newOffsetAtt.startOffset() == 0 && newOffsetAtt.startOffset() + TX_.length == newOffsetAtt.endOffset()) {
					newToken = true;
				} else {
					// Map the offsets back onto the original text, leaving out the prefix length.
					newOffsetAtt.setOffset(start + newOffsetAtt.startOffset() - (newOffsetAtt.startOffset() > 0 ? TX_.length : 0),
							start + newOffsetAtt.endOffset() - (start + newOffsetAtt.endOffset() != offsetAtt.endOffset() ? TX_.length : 0));
					if (baseOffset == -1) {
						baseOffset = newOffsetAtt.startOffset();
					}

					newPosIncAtt.setPositionIncrement(position);
					AttributeSource src = tokenizer.cloneAttributes();
					// Only tx_ ends are recorded, and only when larger than the last one, so the
					// list stays strictly ascending for binary search.
					if (istx //
							&& (newTokenEndOffsets.length == 0 || newOffsetAtt.endOffset() > newTokenEndOffsets.items[newTokenEndOffsets.length - 1])) {
						// Keep increasing end offsets as we move along
						newTokenEndOffsets.add(newOffsetAtt.endOffset());
					}
					// The first token after a skipped prefix token gets the prefix back, so later
					// stages can still tell TX_ from tx_ terms.
					if (newToken) {
						char[] prefix = isTX ? TX_ : tx_;
						CharTermAttribute tatt = src.getAttribute(CharTermAttribute.class);
						char[] chars = tatt.buffer();

						if (prefix.length + tatt.length() > chars.length) { // Resize the buffer if needed.
							chars = tatt.resizeBuffer(prefix.length + tatt.length());
						}
						// The term is shifted right before the prefix is copied in, so no
						// characters are overwritten.
						System.arraycopy(chars, 0, chars, prefix.length, tatt.length());

						// Prepend the prefix to the term.
						System.arraycopy(prefix, 0, chars, 0, prefix.length);
						tatt.setLength(prefix.length + tatt.length());

						newAttrs.add(src);
					} else {
						newAttrs.add(src);
						newToken = true;
					}
					tokenCount++;
				}
			}
			tokenizer.end();
			tokenizer.close();
		} else {
			int startOffset = offsetAtt.startOffset();
			int endOffset = offsetAtt.endOffset();
			if ((flagAttribute.getFlags() & FlagSet.SPAN_SENSITIVE_BITS) != 0) {
				maxConceptEndOffset = Math.max(maxConceptEndOffset, endOffset);
				spans.add(attributeSource.cloneAttributes());
			} else {
				// Keep the tag by its offset range until a tx_ token it can be attached to is aligned.
				AttributeSource cloned = attributeSource.cloneAttributes();
				// A tag sits at the same position as the token it is attached to.
				cloned.getAttribute(PositionIncrementAttribute.class).setPositionIncrement(0);
				tagRanges.add(new TagSpanTree<>(startOffset, endOffset, cloned));
			}
		}
		return tokenCount;
	}

	private boolean nextToken() throws IOException {
		if (tokenNum < newAttrs.size()) {
			// The group is sorted and merged once, before its first token is emitted.
			if (tokenNum == 0) { // Align once per group of tokens.
				newAttrs = align();
			}

			clearAttributes();
			// Each saved source is copied over this filter's attributes so that the token is
			// emitted.
			newAttrs.get(tokenNum++).copyTo(this);
			return true;
		}

		clearGroup();

		// Process the last saved off token
		if (lastAttrs != null) {
			processInputToken(lastAttrs);
		}
		lastAttrs = null;

		return false;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		// A consumer that stopped early leaves a group behind; none of it reaches the next stream.
		lastAttrs = null;
		clearGroup();
	}

	// Drops the state of the current group of tokens.
	private void clearGroup() {
		nextSpan = 0;
		maxConceptEndOffset = 0;
		tokenNum = 0;
		baseOffset = -1;
		newAttrs.clear();
		tagRanges.clear();
		spans.clear();
		newTokenEndOffsets.clear();
	}

	// Sort the list by offsets, then add attributes in alignment with the token streams
	private List<AttributeSource> align() {
		// Tokens must be sorted so tags and spans are attached in offset order, and snap can walk
		// spans with a single cursor.
		newAttrs.sort(attributeSourceComparator);
		TagSpanTree<AttributeSource> root = TagSpanTree.createTree(tagRanges);
		List<AttributeSource> ret = new ArrayList<>();
		int tokenIdx = 0;

		for (AttributeSource attr : newAttrs) {
			CharTermAttribute cb = attr.getAttribute(CharTermAttribute.class);
			OffsetAttribute offsets = attr.getAttribute(OffsetAttribute.class);
			ret.add(attr);

			if (prefixWith(cb, tx_)) {
				// The index of the token just before this tx_ token, which is stacked with it when
				// a span is placed before them.
				int i = ret.size() - 2;

				// Attach the tags whose ranges this tx_ token's range covers.
				attach(ret, root, offsets.startOffset(), offsets.endOffset());

				// Add the spans starting at or before this tx_ token
				snap(ret, offsets.startOffset(), i, ret.size() - 1, tokenIdx);
			}
			tokenIdx++;
		}

		// Sorted again so that added tags and spans fall into offset order.
		ret.sort(attributeSourceComparator);
		return ret;
	}

	private void attach(List<AttributeSource> ret, TagSpanTree<AttributeSource> root, int start, int end) {
		// A null result means no tag range fits inside the token.
		List<AttributeSource> addon = TagSpanTree.contains(root, start, end);

		if (addon != null) {
			for (AttributeSource ad : addon) {
				AttributeSource cloned = ad.cloneAttributes();

				OffsetAttribute ofs = cloned.getAttribute(OffsetAttribute.class);
				// A tag clone takes the tx_ token's offsets so that it lines up with that token.
				ofs.setOffset(start, end);
				ret.add(cloned);
			}
		}
	}

	// Add the pending spans that start at or before the tx_ token
	private void snap(List<AttributeSource> ret, int start, int i, int j, int tokenIdx) {
		// Spans are used in order; nextSpan marks the first one not yet placed and is reset only
		// for each new group.
		if (nextSpan == spans.size()) {
			return;
		}

		assert (tokenIdx & 1) == 1 : "snap only occurs on tx_ tokens and there should always be even numbers of tokens.";

		AttributeSource span = spans.get(nextSpan);
		OffsetAttribute offsets = span.getAttribute(OffsetAttribute.class);
		int startOffset = offsets.startOffset();
		int endOffset = offsets.endOffset();
		boolean resetPos = false;

		// Every remaining span starting at or before the token is placed here; the others wait for
		// later tx_ tokens.
		while (start >= startOffset) {
			int spanLength = getSpanLength(startOffset, endOffset);
			// The payload carries the span's length in tx_ tokens.
			createPayload(span.getAttribute(PayloadAttribute.class), spanLength);
			ret.add(span);

			// A span starting before the token takes the position; the token's group is stacked on it.
			if (start > startOffset && !resetPos) {
				span.getAttribute(PositionIncrementAttribute.class).setPositionIncrement(1);
				for (int k = i; k <= j; k++) {
					ret.get(k).getAttribute(PositionIncrementAttribute.class).setPositionIncrement(0);
				}
				resetPos = true;
			}

			if (++nextSpan >= spans.size()) {
				break;
			}

			span = spans.get(nextSpan);
			OffsetAttribute spanOffsets = span.getAttribute(OffsetAttribute.class);
			startOffset = spanOffsets.startOffset();
			endOffset = spanOffsets.endOffset();
		}
	}

	private int getSpanLength(int start, int end) {
		// Count the token end offsets between start and end
		int j = newTokenEndOffsets.binarySearch(1, 0, start);
		// A negative result encodes the insertion point as -1 - index.
		if (j < 0) {
			j = -1 - j;
		}
		if (j < newTokenEndOffsets.length && newTokenEndOffsets.items[j] == start) {
			j++;
		}

		int i = newTokenEndOffsets.binarySearch(1, 0, end);
		if (i < 0) {
			i = -1 - i;
		}
		if (i < newTokenEndOffsets.length && newTokenEndOffsets.items[i] == end) {
			i++;
		}

		return i - j;
	}

	private void createPayload(PayloadAttribute payloadAtt, int spanLength) {
		// Lengths below 256 fit in one payload byte; larger ones take two.
		int payLoadLength = spanLength < 256 ? 1 : 2;
		PayLoadAware.setPayLoad(payloadAtt, spanLength, new BytesRef(payLoadLength), payLoadLength);
	}

	private void correctToken1EndOffset(int spanLength, int tokenBaseIdx, int endOffset) {
		spanLength--;
		OffsetAttribute ofs = newAttrs.get(tokenBaseIdx + 2 * spanLength - 1).getAttribute(OffsetAttribute.class);
		ofs.setOffset(ofs.startOffset(), endOffset);
	}

	private void correctRemainingTokenEndOffsets(int tokenBaseIdx, List<AttributeSource> ret, int start, int end) {
		OffsetAttribute ofs1 = newAttrs.get(tokenBaseIdx - 1).getAttribute(OffsetAttribute.class);
		OffsetAttribute ofs2 = newAttrs.get(tokenBaseIdx).getAttribute(OffsetAttribute.class);
		if (ofs1.endOffset() != ofs2.endOffset()) {
			// Give the tokens in the range the end offset of the previous token.
			for (int i = start; i <= end; i++) {
				OffsetAttribute ofs = ret.get(i).getAttribute(OffsetAttribute.class);
				ofs.setOffset(ofs.startOffset(), ofs1.endOffset());

			}
		}
	}

	private boolean prefixWith(CharTermAttribute term, char[] target) {
		// Needs a term longer than the prefix, and compares only the first three characters.
		char[] cb = term.buffer();
		return term.length() > target.length && cb[0] == target[0] && cb[1] == target[1] && cb[2] == target[2];
	}

}
