/*
 * Splits a range of the shared strings buffer into tokens. reset takes spans from the OpenNLP
 * tokenizer op, or from a word BreakIterator when the op is null, and passes them through the
 * TokenAdjuster. hasNext then walks those spans and sets from and to as absolute buffer positions,
 * so reset must come before hasNext.
 */
package org.lorratra.opennlp;

import java.text.BreakIterator;

import opennlp.tools.util.Span;

import org.apache.lucene.analysis.opennlp.tools.NLPTokenizerOp;
import org.lorratra.ctakes.TokenAdjuster;
import org.lorratra.nlp.CharTokenizer;
import org.lorratra.nlp.util.Strings;

public class OpenNLPCharTokenizer extends CharTokenizer {

	private final NLPTokenizerOp tokenizerOp;
	private BreakIterator wordBreakIterator;
	private Span[] spans;
	private int current;
	private int start;
	
	private final TokenAdjuster tokenAdjuster = new TokenAdjuster();
	
	public OpenNLPCharTokenizer(NLPTokenizerOp op, Strings strs)
	{
		strings = strs;
		tokenizerOp = op;
		// Without a tokenizer model, fall back to word breaks
		if (op == null) {
			wordBreakIterator = BreakIterator.getWordInstance();
		}
	}

	public void reset(int s, int e)
	{
		super.reset(s, e);
		start = s;
		spans = tokenizerOp != null ? tokenizerOp.getTerms(new String(strings.buffer(), s, (e - s)))
				: OpenNLPTokenizer.getTermSpans(wordBreakIterator, strings.buffer(), s, e);
		spans = tokenAdjuster.adjust(strings.buffer(), s, e, spans);
		current = 0;
	}
	
	public boolean hasNext()
	{
		// After the last span, hasNext keeps returning false until the next reset.
		if(current == spans.length){
			return false;
		}
		Span span = spans[current++];
		// Spans are relative to the range start s, so start is added; with s=10, a span of 0..3
		// gives from=10 and to=13.
		from = start + span.getStart();
		to = start + span.getEnd();
		return true;
	}

}
