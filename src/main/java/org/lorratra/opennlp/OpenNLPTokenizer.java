package org.lorratra.opennlp;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.BreakIterator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import opennlp.tools.util.Span;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.opennlp.OpenNLPSentenceBreakIterator;
import org.apache.lucene.analysis.opennlp.tools.NLPSentenceDetectorOp;
import org.apache.lucene.analysis.opennlp.tools.NLPTokenizerOp;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.util.CharArrayIterator;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.AttributeFactory;
import org.apache.lucene.util.AttributeSource;
import org.lorratra.ctakes.TokenAdjuster;
import org.lorratra.nlp.util.DocContextAware;
import org.lorratra.nlp.util.DocumentPartitioner;
import org.lorratra.nlp.util.FlagSet;
import org.lorratra.nlp.util.IntList;
import org.lorratra.nlp.util.RecyclableCharArrayReader;
import org.lorratra.nlp.util.Unicode;

/**
 * 
 * OpenNLPTokenizer is a Tokenizer implementation that splits the input text
 * • using a given OpenNLPSentenceBreakIterator • and a given NLPTokenizerOp
 * (or a word break iterator when none is given)
 * • and a given Lucene tokenizer [optional], applied to each term
 * 
 * @see NLPSentenceDetectorOp
 * @see NLPTokenizerOp
 */
public final class OpenNLPTokenizer extends Tokenizer implements
	DocContextAware {

    /**
     * 
     * Flag marking the last term of a sentence
     */
    public static int EOS_FLAG_BIT = FlagSet.EOS_FLAG_BIT;
    /**
     * Flag marking a break span (a run of spaces or newlines) emitted as a term
     */
    public static int EOB_FLAG_BIT = FlagSet.EOB_FLAG_BIT;
    
    /**
     * Fills up to length chars, looping because Reader.read may return fewer than requested.
     * Returns the count actually read, which is below length only at end of stream, and 0 when
     * length is 0.
     */
    private static int read(Reader input, char[] buffer, int offset, int length)
	    throws IOException {
	assert length >= 0 : "length must not be negative: " + length;
	int remaining = length;
	while (remaining > 0) {
	    int location = length - remaining;
	    int count = input.read(buffer, offset + location, remaining);
	    if (-1 == count) {
		break;
	    }
	    remaining -= count;
	}
	return length - remaining;
    }

    // maximum buffer size: 10 MB
    private static final int MAX_BUFFER_SIZE = 10485760;

    private static final int MIN_BUFFER_SIZE = 1024;

    private char[] buffer;

    private int length;

    /**
     * total size of the valid chars in the buffer, up to the last valid break
     * or for last sentence the whole length.
     */
    private int usableLength;
    private final BreakIterator sentenceIter;
    private final CharArrayIterator charIter;
    private int offset;

    // length of the document header read ahead before the body
    private int headerOffset;

    private final CharTermAttribute termAtt;
    private final FlagsAttribute flagsAtt;
    private final OffsetAttribute offsetAtt;
    private final PositionIncrementAttribute posAtt;

    private Span[] termSpans;

    private Span lastTermSpan;

    // IntList is <break [start, end]>, start and end offsets within the sentence
    private final IntList breakSpans;

    private int termNum;

    // start of the current sentence within the buffer
    private int sentenceStart;

    // OpenNLP tokenizer; when null, wordBreakIterator is used instead
    private NLPTokenizerOp tokenizerOp;

    // tokenizer for whole words
    private BreakIterator wordBreakIterator;

    private Tokenizer
    	luceneTokenizer;
    
    private OffsetAttribute
    	luceneTokenizerOffsetAttr;
    
    private CharTermAttribute
    	luceneTokenizerCharAttr;
    
    private FlagsAttribute
    	luceneTokenizerFlagAttr;

    // Char Stream implementation which can be recycled
    private RecyclableCharArrayReader charArrayReader;

    // queued attribute states produced by the Lucene tokenizer
    private ArrayDeque<AttributeSource> luceneAttrSourceQ;

    // document context
    private DocumentPartitioner.DocumentContext docContext;

    private final boolean checkHeader;

    // If enabled, non-token chars of a term are whited out before it is sent
    // to the Lucene tokenizer
    private final boolean alphaNumericOnly;

    private int newLineCount;

    private final int newLineSymbolCount;
    private final int spaceCount;

    private int spaceNewlineCount;

    private final TokenAdjuster tokenAdjuster = new TokenAdjuster();

    private final DocumentPartitioner documentPartitioner = new DocumentPartitioner(
	    100);

    /**
     * Creates a new {@link OpenNLPTokenizer} instance
     * 
     * 
     * @param factory
     *            the {@link AttributeFactory} to use
     * @param sentenceOp
     *            the sentence detection operation to use to detect sentences
     *            within the full body of text tokenized by this tokenizer
     * @param tokenizerOp
     *            the tokenizer operation to use to obtain tokens withing the
     *            individual sentences identified
     * @param tokenizer
     *            optional Lucene tokenizer applied to each term
     */
    public OpenNLPTokenizer(AttributeFactory factory,
	    NLPSentenceDetectorOp sentenceOp, NLPTokenizerOp tokenizerOp,
	    Tokenizer tokenizer, boolean hasHeader, int numOfNewLineSymbols,
	    int numOfSpaces, boolean alphaNumericOnly) {
	super(factory);
	offset = 0;
	// The buffer starts near 1 KB and only grows, up to MAX_BUFFER_SIZE.
	buffer = new char[ArrayUtil.oversize(MIN_BUFFER_SIZE,
		Character.BYTES)];
	length = 0;
	usableLength = 0;

	termAtt = addAttribute(CharTermAttribute.class);
	flagsAtt = addAttribute(FlagsAttribute.class);
	offsetAtt = addAttribute(OffsetAttribute.class);
	posAtt = addAttribute(PositionIncrementAttribute.class);

	termSpans = null;
	lastTermSpan = null;
	breakSpans = new IntList();
	termNum = 0;
	sentenceStart = 0;

	// Without an OpenNLP model, the JDK sentence instance is used.
	sentenceIter = sentenceOp != null ? new OpenNLPSentenceBreakIterator(
		sentenceOp) : BreakIterator.getSentenceInstance();
	charIter = CharArrayIterator.newSentenceInstance();

	if (tokenizerOp != null) {
	    this.tokenizerOp = tokenizerOp;
	} else {
	    this.wordBreakIterator = BreakIterator.getWordInstance();
	}

	if (tokenizer != null) {
	    luceneTokenizer = tokenizer;
	    // These attribute references are read after each incrementToken of the Lucene tokenizer.
	    luceneTokenizerOffsetAttr = luceneTokenizer
		    .addAttribute(OffsetAttribute.class);
	    luceneTokenizerCharAttr = luceneTokenizer
		    .addAttribute(CharTermAttribute.class);
	    luceneTokenizerFlagAttr = luceneTokenizer
		    .addAttribute(FlagsAttribute.class);

	    charArrayReader = new RecyclableCharArrayReader();
	    luceneAttrSourceQ = new ArrayDeque<AttributeSource>();
	}

	checkHeader = hasHeader;

	this.newLineSymbolCount = numOfNewLineSymbols;
	this.spaceCount = numOfSpaces;

	this.alphaNumericOnly = alphaNumericOnly;
    }

    @Override
    public void close() throws IOException {
	super.close();
	termSpans = null;
	breakSpans.clear();
	sentenceStart = 0;
	termNum = 0;

	if (luceneAttrSourceQ != null) {
	    luceneAttrSourceQ.clear();
	}
    }

    /**
     * Tries the next token of the current sentence first. At the end of a sentence, it moves to
     * the next one and refills once the buffer has no sentences left. Returns false only when a
     * refill yields no chars.
     */
    @Override
    public boolean incrementToken() throws IOException {
	if (length == 0 || !incrementWord()) {
	    while (!incrementSentence()) {
		refill();
		if (length <= 0) // no more bytes to read;
		{
		    return false;
		}
	    }
	}
	return true;
    }

    void setNextSentence(int sentenceStart, int sentenceEnd) {
	this.sentenceStart = sentenceStart;

	String sentenceText = null;
	char[] cdata = buffer;
	// sentenceStart and sentenceEnd are relative to the iterator text, which starts at
	// charIter.getStart() in buffer.
	int cdataStart = charIter.getStart() + sentenceStart;
	int cdataEnd = charIter.getStart() + sentenceEnd;

	if (tokenizerOp != null) {

	    sentenceText = new String(cdata, cdataStart, cdataEnd - cdataStart);
	    String lowercaseSentenceText = sentenceText.toLowerCase();
	    // The lowercased text is used only when its length is unchanged, because toLowerCase can
	    // change the length of some chars and the spans would then no longer map onto buffer.
	    // Terms are still copied from buffer, so they keep their original case.
	    if (lowercaseSentenceText.length() == sentenceText.length()) {
		sentenceText = lowercaseSentenceText;

		cdata = sentenceText.toCharArray();
		cdataStart = 0;
		cdataEnd = cdata.length;
	    }
	}

	termSpans = tokenizerOp != null ? tokenizerOp.getTerms(sentenceText)
		: getTermSpans(wordBreakIterator, cdata, cdataStart, cdataEnd);

	// Break spans are computed from the spans before tokenAdjuster runs.
	setBreaksInSentence(sentenceText != null ? sentenceText
		: new String(cdata, cdataStart, cdataEnd - cdataStart));

	termSpans = tokenAdjuster.adjust(cdata, cdataStart, cdataEnd, termSpans);
	
	termNum = 0;
	lastTermSpan = null;
    }

    /**
     * Emits the next token of the current sentence.
     * 
     * <p> If luceneTokenizer is enabled, the tokens it produces for a term are
     * queued and emitted before the next term; they must all be consumed, or
     * incrementSentence() might loop endlessly.
     * 
     * @return true if a token was emitted, false at the end of the sentence
     */
    boolean incrementWord() {

	if (termSpans == null
		|| (termNum == termSpans.length && (luceneAttrSourceQ == null || luceneAttrSourceQ
			.isEmpty()))) {
	    return false;
	}

	clearAttributes();

	// Queued Lucene tokens are drained before the next term. An increment of 0 stacks them on the
	// position of the term they came from; only the end-of-sentence marker advances by 1.
	if (luceneAttrSourceQ != null && !luceneAttrSourceQ.isEmpty()) {
	    AttributeSource pluginAttrs = luceneAttrSourceQ.pop();
	    pluginAttrs.copyTo(this);

	    // For EOS the increment will be ONE
	    posAtt.setPositionIncrement((flagsAtt.getFlags() & EOS_FLAG_BIT) != 0 ? 1
		    : 0);

	    return true;
	}

	Span term = termSpans[termNum];
	int pos = lastTermSpan == null ? -1 : breakSpans.binarySearch(2,
		0, lastTermSpan.getStart());

	// A break span that starts where the last term started would place that term inside a
	// whitespace run.
	if (pos >= 0) {
	    throw new IllegalStateException(
		    "Opennlp should not extract token like space or newline.");
	}

	int start; // start in buffer
	int length; // from start in buffer
	int rawStartOffset; // unchanged absolute document position
	int rawEndOffset; // unchanged absolute document position

	// A break span that starts where the last term ended is emitted before
	// the next term
	pos = (-1 - pos) * 2;
	// -1 - pos recovers the insertion point, and doubling it indexes that break's start in the
	// flat start/end list. Example: pos -2 gives index 2, the second pair. The break is emitted
	// only when it begins exactly at the end of the last term.
	if (lastTermSpan != null && pos + 1 < breakSpans.length
		&& lastTermSpan.getStart() + lastTermSpan.length() == breakSpans.items[pos]) {

	    start = charIter.getStart() + sentenceStart
		    + breakSpans.items[pos];
	    length = breakSpans.items[pos + 1] - breakSpans.items[pos];
	    // Positions include headerOffset so that correctOffset sees positions in the whole input,
	    // header included. The header is then subtracted, making reported offsets relative to the
	    // body. Example: with a 40-char header, body position 10 gives correctOffset(50) - 40.
	    rawStartOffset = headerOffset + offset + sentenceStart
		    + breakSpans.items[pos];
	    rawEndOffset = headerOffset + offset + sentenceStart
		    + breakSpans.items[pos + 1];

	    termAtt.copyBuffer(buffer, start, length);
	    offsetAtt.setOffset(
		    correctOffset(rawStartOffset) - headerOffset,
		    correctOffset(rawEndOffset) - headerOffset);

	    flagsAtt.setFlags(flagsAtt.getFlags() | EOB_FLAG_BIT);

	    // termNum is not advanced and lastTermSpan is cleared, so the next call emits the pending
	    // term instead of this break again.
	    lastTermSpan = null;
	} else {
	    // return each item in NLPTokenizer
	    start = charIter.getStart() + sentenceStart + term.getStart();
	    length = term.length();
	    rawStartOffset = headerOffset + offset + sentenceStart
		    + term.getStart();
	    rawEndOffset = headerOffset + offset + sentenceStart
		    + term.getEnd();

	    termAtt.copyBuffer(buffer, start, length);

	    offsetAtt.setOffset(
		    correctOffset(rawStartOffset) - headerOffset,
		    correctOffset(rawEndOffset) - headerOffset);

	    /*
	     * Token buffer is EOS if there is no lucene tokenizer aggregated
	     */
	    if (luceneTokenizer == null && termNum == termSpans.length - 1) {
		flagsAtt.setFlags(flagsAtt.getFlags() | EOS_FLAG_BIT);
	    }

	    termNum++;
	    lastTermSpan = term;
	}

	// We attach the plug-in tokenizer to tokenizer span here,
	if (luceneTokenizer != null) {

	    // This runs after termAtt has copied the term, so the emitted term keeps its chars; only
	    // buffer is altered in place.
	    if (alphaNumericOnly) {

		Unicode.whiteoutNonTokenChars(buffer, start, start + length);
	    }

	    charArrayReader.recycle(buffer, start, length);
	    luceneTokenizer.setReader(charArrayReader);

	    try {
		luceneTokenizer.reset();

		boolean sameToken = false;

		// wrap them into attribute source
		while (luceneTokenizer.incrementToken()) {
		    // A single token spanning the whole term duplicates it, so nothing is queued for it.
		    if (luceneTokenizerOffsetAttr.startOffset() == 0
			    && luceneTokenizerCharAttr.length() == length) {
			sameToken = true;
			break;
		    }

		    // Lucene offsets are relative to the term; adding rawStartOffset turns them into
		    // document offsets.
		    setLuceneTokenOffset(luceneTokenizerOffsetAttr,
			    rawStartOffset, headerOffset);

		    luceneTokenizerFlagAttr
			    .setFlags(FlagSet.LUCENE_TOKEN_BIT);

		    // The tokens are cloned because the tokenizer reuses its attributes on the next
		    // incrementToken.
		    luceneAttrSourceQ.add(luceneTokenizer.cloneAttributes());
		}

		luceneTokenizer.end();

		// if there is not Lucene token after un-nlp token, we assign a
		// empty Lucene token to fool the ending condition
		if (!sameToken && luceneAttrSourceQ.isEmpty()) {
		    setLuceneTokenOffset(luceneTokenizerOffsetAttr,
			    rawStartOffset, headerOffset);

		    luceneTokenizerCharAttr.setEmpty();

		    luceneTokenizerFlagAttr
			    .setFlags(FlagSet.LUCENE_TOKEN_BIT);

		    luceneAttrSourceQ.add(luceneTokenizer.cloneAttributes());
		}

		if (termNum == termSpans.length) {
		    // After the last term of the sentence an empty Lucene
		    // token marks the end of the sentence
		    AttributeSource state = luceneTokenizer.cloneAttributes();

		    OffsetAttribute offsets = state
			    .getAttribute(OffsetAttribute.class);

		    // The marker sits one char past the term start. Example: rawStartOffset 50 and
		    // headerOffset 40 give 11 when correctOffset leaves positions unchanged.
		    offsets.setOffset(1, 1);
		    setLuceneTokenOffset(offsets, rawStartOffset, headerOffset);

		    state.getAttribute(CharTermAttribute.class).setEmpty();

		    state.getAttribute(FlagsAttribute.class)
			    .setFlags(FlagSet.LUCENE_TOKEN_BIT | EOS_FLAG_BIT);

		    luceneAttrSourceQ.add(state);
		}

		luceneTokenizer.close();
	    } catch (IOException e) {
		// Wrapped because incrementWord does not declare IOException.
		throw new RuntimeException(e);
	    }
	}

	return true;
    }

    private void setLuceneTokenOffset(OffsetAttribute offsetAtt,
	    int startOffset, int headerOffset) {
	offsetAtt.setOffset(
		correctOffset(startOffset + offsetAtt.startOffset())
			- headerOffset,
		correctOffset(startOffset + offsetAtt.endOffset())
			- headerOffset);
    }

    /**
     * The header Reader copies every char it reads into buffer, so the read-ahead is kept and is
     * not lost from the stream.
     */
    @Override
    public void reset() throws IOException {
	super.reset();

	headerOffset = 0;
	offset = 0;
	usableLength = 0;
	length = 0;
	termSpans = null;
	breakSpans.clear();

	if (luceneAttrSourceQ != null) {
	    luceneAttrSourceQ.clear();
	}
	sentenceStart = 0;
	termNum = 0;

	if (checkHeader) {
	    docContext = documentPartitioner.parseHeader(new Reader() {
		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
		    if (len > buffer.length) {
			throw new IllegalArgumentException(
				"buffer is too small.");
		    }
		    int l = OpenNLPTokenizer.read(input, cbuf, off, len);
		    System.arraycopy(cbuf, off, buffer, length, len);
		    length += l;

		    return l;
		}

		@Override
		public void close() throws IOException {
		}
	    });
	}

	// docContext may also come from inform(), even when checkHeader is false.
	if (docContext != null) {
	    // default = 1
	    newLineCount = Math.max(newLineSymbolCount, docContext.header()
		    .numberOfNewLine());
	    // default = 5
	    spaceNewlineCount = Math.max(spaceCount, docContext.header()
		    .numberOfSpace());

	    if (checkHeader) {
		// The header chars stay at the front of buffer. Setting offset to the negative read-ahead
		// makes the first refill bring offset to 0 and shift the header out, so the body starts at
		// buffer[0].
		this.usableLength = docContext.readAheadLength();
		this.offset = -usableLength;
		this.headerOffset = docContext.readAheadLength();
	    }

	} else {
	    if (checkHeader) {
		throw new RuntimeException("Header is required.");
	    }
	    newLineCount = newLineSymbolCount;
	    spaceNewlineCount = spaceCount;
	}

	refill();
    }

    /**
     * Skips sentences that yield no token. Returns false once the iterator is exhausted, which
     * tells the caller to refill.
     */
    private boolean incrementSentence() throws IOException {
	if (length == 0) {
	    return false;
	}

	int start, end;
	do {
	    start = sentenceIter.current();
	    if (start == BreakIterator.DONE) {
		return false;
	    }
	    end = sentenceIter.next();
	    if (end == BreakIterator.DONE) {
		return false;
	    }

	    setNextSentence(start, end);
	} while (!incrementWord());
	return true;
    }

    @Override
    public void end() throws IOException {
	super.end();
	// The final offset is the document position just past the last char read.
	final int finalOffset = correctOffset(length < 0 ? offset : offset
		+ length);
	offsetAtt.setOffset(finalOffset, finalOffset);
    }

    /**
     * Returns the index just after the last line terminator, or -1 when there is none. For
     * example, "ab\ncd" gives 3.
     */
    private int findSafeEnd() {
	for (int i = length - 1; i >= 0; i--) {
	    if (isSafeEnd(buffer[i])) {
		return i + 1;
	    }
	}
	return -1;
    }

    /**
     * The line terminators: CR, LF, NEL, LS and PS.
     */
    boolean isSafeEnd(char ch) {
	switch (ch) {
	case '\r':
	case '\n':
	case '\u0085':
	case '\u2028':
	case '\u2029':
	    return true;
	default:
	    return false;
	}
    }

    /**
     * Moves the chars after usableLength to the front and tops up the buffer. usableLength is set
     * just past the last line terminator so that a sentence is not cut by the buffer edge.
     * Example: with 1024 chars read and the last '\n' at index 899, usableLength becomes 900, the
     * 124 chars after it wait for the next refill, and offset later advances by 900.
     */
    private void refill() throws IOException {
	// offset is the document position of buffer[0], so it advances by exactly the chars already
	// handed to the sentence iterator.
	offset += usableLength;
	int leftover = length - usableLength;
	System.arraycopy(buffer, usableLength, buffer, 0, leftover);
	int requested = buffer.length - leftover;
	int returned = read(input, buffer, leftover, requested);
	length = returned < 0 ? leftover : returned + leftover;

	if (returned < requested) { // reached EOF, nothing more to read
	    usableLength = length;
	} else { // attempt to break on a line terminator
	    usableLength = findSafeEnd();
	    if (usableLength < 0) { // proceed as normal and try to find a safe
				    // end again next refill
		if (buffer.length < MAX_BUFFER_SIZE) {
		    // trying to grow buffer
		    length = buffer.length; // force next read to start after
					    // leftover data
		    usableLength = 0; // must not set usableLength to buffer
				      // length here, since we need another
				      // refill if there is no line end found
		    buffer = ArrayUtil.grow(buffer);
		    // With usableLength 0, this call leaves offset unchanged and keeps every old char as
		    // leftover, so only the grown tail is read. Growth stops at MAX_BUFFER_SIZE; after
		    // that, the whole buffer is used even without a line end.
		    refill();
		    return;
		} else {
		    usableLength = length;
		}
	    }
	}
	// The sentence iterator sees only the usable part; chars past it are tokenized after the next
	// refill.
	charIter.setText(buffer, 0, Math.max(0, usableLength));
	sentenceIter.setText(charIter);
    }

    /**
     * Records the runs of newlines or spaces between consecutive terms that
     * reach the configured thresholds as break spans.
     * 
     * <p>
     * termSpans must not be null
     * 
     * @param sentence
     */
    private void setBreaksInSentence(String sentence) {
	// Example with thresholds of 1 newline and 5 spaces: for terms "a" [0,1] and "b" [3,4] in
	// "a\n\nb", j runs 1..3 and counts two newlines. At j=3 the default branch records the break
	// [1,3].
	breakSpans.clear();

	if (termSpans.length < 2) {
	    return;
	}

	for (int i = 1; i < termSpans.length; i++) {
	    int spaceCount = 0;
	    int newlineCount = 0;
	    int j = termSpans[i - 1].getEnd();
	    int start = j;
	    // j reaches the start of the next term, which is a non-space char, so every run ends in
	    // the default branch.
	    for (; j <= termSpans[i].getStart(); ++j) {
		switch (sentence.charAt(j)) {
		case '\n':
		case '\r':
		    newlineCount++;
		    break;

		case ' ':
		    spaceCount++;
		    break;

		default:
		    if (newlineCount >= newLineCount
			    || spaceCount >= spaceNewlineCount) {
			// A run that starts where the previous break ended extends that break instead of
			// adding a pair, which keeps the pairs disjoint and sorted.
			if (breakSpans.length > 0
				&& breakSpans.items[breakSpans.length - 1] == start) {
			    breakSpans.items[breakSpans.length - 1] = j;
			} else {
			    breakSpans.add(start);
			    breakSpans.add(j);
			}
		    }

		    newlineCount = spaceCount = 0;
		    start = j;
		    break;
		}
	    }
	}
    }

    private void setBreaksInSentence(String sentence, int spaceCountThreshold,
	    int newlineCountThreshold) {
	breakSpans.clear();

	int start = -1;
	int i = 0;
	int slen = sentence.length();
	int spaceCount = 0;
	int newlineCount = 0;

	// Skip leading white spaces and safe ends
	while (i < slen
		&& (sentence.charAt(i) == ' ' || isSafeEnd(sentence.charAt(i)))) {
	    ++i;
	}

	for (; i < slen; i++) {
	    switch (sentence.charAt(i)) {
	    case '\n':
	    case '\r':
		newlineCount++;
		break;

	    case ' ':
		spaceCount++;
		break;

	    default:
		if (newlineCount >= newlineCountThreshold
			|| spaceCount >= spaceCountThreshold) {
		    if (breakSpans.length > 0
			    && breakSpans.items[breakSpans.length - 1] == start) {
			breakSpans.items[breakSpans.length - 1] = i;

		    } else {
			breakSpans.add(correctBreakPoint(start));
			breakSpans.add(i);
		    }
		}
		newlineCount = spaceCount = 0;
		start = i;
		break;
	    }
	}
    }

    /**
     * Term spans of the sentence as produced by the Lucene tokenizer.
     * 
     * @param sentence
     *            the sentence text
     * @return the spans of the tokens found
     * @throws IOException
     */
    private Span[] getTermSpans(String sentence) throws IOException {
	List<Span> spans = new ArrayList<Span>();
	luceneTokenizer.setReader(new StringReader(sentence));
	luceneTokenizer.reset();

	while (luceneTokenizer.incrementToken()) {
	    spans.add(new Span(luceneTokenizerOffsetAttr.startOffset(),
		    luceneTokenizerOffsetAttr.endOffset()));
	}
	luceneTokenizer.end();
	luceneTokenizer.close();

	return spans.toArray(new Span[0]);
    }

    /**
     * Term spans of text[start, end) by the word break iterator, relative to start; segments of
     * whitespace are left out.
     */
    static Span[] getTermSpans(BreakIterator wordIter, char[] text, int start,
	    int end) {
	CharArrayIterator chars = CharArrayIterator.newWordInstance();
	chars.setText(text, start, end - start);
	wordIter.setText(chars);
	List<Span> spans = new ArrayList<Span>();
	for (int s = wordIter.first(), e = wordIter.next(); e != BreakIterator.DONE; s = e, e = wordIter
		.next()) {
	    if (!Character.isWhitespace(text[start + s])) {
		spans.add(new Span(s, e));
	    }
	}
	return spans.toArray(new Span[0]);
    }

    private int correctBreakPoint(int start) {
	// Finding the input in a sorted array.
	int l = 0;
	int r = termSpans.length - 1;
	int m;
	while (l <= r) {
	    m = l + (r - l) / 2;

	    Span s = termSpans[m];
	    if (s.getStart() == start) {
		return s.getEnd();
	    }
	    if (s.getStart() < start) {
		l = m + 1;
	    } else {
		r = m - 1;
	    }
	}

	// if the term before the insertion point ends at start, start is kept;
	// otherwise the break point moves one past start
	return start + (-1 < r && r < termSpans.length
		&& termSpans[r].getEnd() == start ? 0 : 1);
    }

    @Override
    public void inform(DocumentPartitioner.DocumentContext context) {
	docContext = context;
    }

    @Override
    public boolean prefixTokens() {
	return false;
    }
}
