/*
 * Produces highlighted output for one stored document field from registered span queries. The
 * field's term vectors become a token stream that fills a per-document in-memory index, against
 * which the span queries run, and is also walked token by token in step with the stored text.
 * Matches leave a priority queue in document order; overlapping matches are merged and wrapped in
 * colored span elements listing their term indexes, while the other tokens stacked at a position
 * are gathered as tags. highlight first builds short summary fragments with HTML removed, then
 * rewinds the stream to mark up the full text, and returns both with per-tag counts. Both passes
 * share the walking state (position, writtenTo, output buffer), so a document must be loaded
 * before either runs.
 */
package org.lorratra.solr.highlighter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.miscellaneous.EmptyTokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.memory.MemoryIndex;
import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.highlight.TokenSources;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.PriorityQueue;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.lorratra.ctakes.DictionaryLoader;
import org.lorratra.nlp.util.IntList;

public class SpansHighlighter {
  /**
   * Number of token positions of context kept before and after the matches in a summary fragment.
   */
  private static final int CONTEXT_WIDTH = 5;
  private final String field;
  private final CharArrayStringMap.Lookup tagRewrite;
  private PriorityQueue<HighlightSpans> queue;
  private final IndexSearcher searcher;
  private IndexSearcher docSearcher;
  private String text;
  private TokenStream tokens;
  private CharTermAttribute termAtt;
  private OffsetAttribute offsetAtt;
  private PositionIncrementAttribute posIncAtt;
  private PayloadAttribute payloadAtt;
  private int position;
  private int startOffset;
  private int endOffset;
  /**
   * Offset in the stored text up to which output has been written; every append of original text
   * starts here.
   */
  private int writtenTo;

  private final List<HighlightSpans> highlightSpans = new ArrayList<>();
  private static final String ELLIPSIS = "...";
  private static final int ELLIPSIS_LENGTH = ELLIPSIS.length();
  private final StringBuilder highlightedText = new StringBuilder();
  private boolean eraseHTML;
  /**
   * Position the stream held before its last change of position; it is -1 while the stream is
   * still on its first position.
   */
  private int priorPosition;
  private final SpanTermPositionCollector termPositionCollector = new SpanTermPositionCollector();
  private final SmallStringSet tags = new SmallStringSet();
  private final CharArrayIntIntMap tagCounts = new CharArrayIntIntMap();
  /**
   * Scratch stack of offsets just past opening HTML tags found inside one token's text.
   */
  private final IntList openTagEnds = new IntList();

  public SpansHighlighter(IndexSearcher searcher, String field, CharArrayStringMap tagRewrite) {
    this.searcher = searcher;
    this.field = field;
    // Reusable lookup on the rewrite map; after a successful find, its array, start and end fields
    // give the replacement tag.
    this.tagRewrite = tagRewrite.new Lookup();
  }

  private void loadDocument(int doc) {
    try {
      Fields fields = searcher.getIndexReader().termVectors().get(doc);
      MemoryIndex index = new MemoryIndex(true, true);
      tokens = TokenSources.getTermVectorTokenStreamOrNull(field, fields, -1);
      // A field without term vectors gives no tokens, so no span can match and only the stored
      // text is written.
      if (tokens == null) {
        tokens = new EmptyTokenStream();
      }
      index.addField(field, tokens);
      // addField reads the stream to its end, so it is reset before the highlighter walks the same
      // tokens.
      tokens.reset();
      termAtt = tokens.addAttribute(CharTermAttribute.class);
      offsetAtt = tokens.addAttribute(OffsetAttribute.class);
      posIncAtt = tokens.addAttribute(PositionIncrementAttribute.class);
      payloadAtt = tokens.addAttribute(PayloadAttribute.class);
      // Starting at -1 lets the first position increment land on the first token's position; the
      // incrementToken call below leaves the stream on that first token, where the walking code
      // expects to begin.
      position = -1;

      StoredFields storedFields = searcher.getIndexReader().storedFields();
      Document document = storedFields.document(doc, Collections.singleton(field));
      text = document.get(field);
      docSearcher = index.createSearcher();
      incrementToken();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void addSpanQuery(SpanQuery query, String color) {
    // Without an explicit index, the term index is the span's place in the list, which lets
    // getSpanWithTermIndex find it at once.
    addSpanQuery(query, color, (short) highlightSpans.size());
  }

  public void addSpanQuery(SpanQuery query, String color, short index) {
    highlightSpans.add(new HighlightSpans(index, query, color));
  }

  public SimpleOrderedMap<Object> highlight(int doc) throws IOException {
    loadDocument(doc);
    List<String> summaries = summarize();
    // Summarizing consumes tokens, so the stream is rewound and placed back on its first token
    // before the full-text pass.
    tokens.reset();
    position = -1;
    incrementToken();
    String highlighted = highlight();
    SimpleOrderedMap<Object> ts = new SimpleOrderedMap<>();
    // These counts come from the full-text pass, which clears them and then sends every token it
    // reaches through gatherTagsAndAdvance.
    tagCounts.iterate();
    while (tagCounts.next()) {
      String token = tagCounts.iterKey;
      String group = null;
      if (token.startsWith("CUI_")) {
        // 4 is the length of the "CUI_" prefix, so the lookup gets the part of the token after it.
        group = DictionaryLoader.getBestSemanticGroupLabel(token, 4, token.length());
      }
      int count = tagCounts.iterValue;
      SimpleOrderedMap<Object> tokenDesc = new SimpleOrderedMap<>();
      tokenDesc.add("count", count);
      tokenDesc.add("group", group);
      ts.add(token, tokenDesc);
    }
    SimpleOrderedMap<Object> nl = new SimpleOrderedMap<>();
    nl.add("fullText", highlighted);
    nl.add("summaries", summaries);
    nl.add("tokens", ts);
    return nl;
  }

  private String highlight() throws IOException {
    tagCounts.clear();
    queue = new HighlightSpansQueue(highlightSpans, docSearcher);
    eraseHTML = false;
    highlightedText.setLength(0);
    writtenTo = 0;

    // Call highlightNextSpanSequence while it returns 0. It returns 1 when there are no more spans and 2 when the
    // token stream is exhausted; only in the first case is there remaining text to output token by token.
    int ret;
    while ((ret = highlightNextSpanSequence()) == 0) {}
    if (ret != 2) {
      while (outputTokenAndAdvance()) {}
    }
    // Writes whatever follows the last written offset, which is the whole text when no token was
    // written.
    append(writtenTo, text.length());
    queue = null;
    return highlightedText.toString(); 
  }

  public List<String> summarize(int doc) throws IOException {
    loadDocument(doc);
    return summarize();
  }

  private List<String> summarize() throws IOException {
    tagCounts.clear();
    queue = new HighlightSpansQueue(highlightSpans, docSearcher);
    // Summaries drop HTML tags from every appended range, so fragments are plain text.
    eraseHTML = true;
    ArrayList<String> fragments = new ArrayList<>();

    highlightedText.setLength(0);
    // Every fragment starts with an ellipsis; endCurrentFragment truncates back to this prefix
    // instead of clearing.
    highlightedText.append(ELLIPSIS);
    writtenTo = 0;
    // Invoke highlightNextSpanFragment until no additional spans are found or the token stream is exhausted.
    int ret;
    while ((ret = highlightNextSpanFragment(fragments)) == 0) {}
    // When the stream ran out (ret 2) no trailing context can be read, so only the closing
    // ellipsis is added.
    endCurrentFragment(fragments, ret != 2);
    queue = null;
    return fragments;
  }

  public void clear() {
    highlightSpans.clear();
  }

  private HighlightSpans findNextSpan() throws IOException {
    while (true) {
      HighlightSpans top = queue.top();
      // Integer.MAX_VALUE marks a span with no further matches; since the queue orders by start,
      // an exhausted top means every span is exhausted.
      int p = top == null ? Integer.MAX_VALUE : top.startPosition();
      if (p == Integer.MAX_VALUE) {
        return null;
      }
      // Spans starting before the current token lie in text already passed, so they are advanced
      // and re-sorted until one starts at or after it.
      if (p >= position) {
        return top;
      }
      top.nextStartPosition();
      queue.updateTop();
    }
  }

  /**
   * Calls highlightNextSpanSequence after moving to a new summary position if necessary.
   * @return Returns what highlightNextSpanSequence returns, or 1 when there are no more spans
   */
  private int highlightNextSpanFragment(ArrayList<String> fragments) throws IOException {
    HighlightSpans top = findNextSpan();
    if (top == null) {
      return 1;
    }
    int p = top.startPosition();
    // Is this a new fragment position?
    if (priorPosition == -1 || priorPosition + CONTEXT_WIDTH <= p - CONTEXT_WIDTH) {
      endCurrentFragment(fragments, true);
      // Skips, without writing, to the context start before the match but never backwards; tags of
      // skipped tokens are still counted. writtenTo then moves to that token's start so the
      // fragment's text begins there.
      incrementToPosition(Math.max(position, p - CONTEXT_WIDTH));
      writtenTo = offsetAtt.startOffset();
    }
    return highlightNextSpanSequence();
  }

  private void endCurrentFragment(ArrayList<String> fragments, boolean tokensLeft) throws IOException {
    // Only the leading ellipsis is buffered, so there is no fragment to finish
    if (highlightedText.length() == ELLIPSIS_LENGTH) {
      return;
    }
    // Trailing context runs through the token five positions past the last passed one; e.g.
    // priorPosition 20 writes tokens up to position 25.
    int target = priorPosition + CONTEXT_WIDTH;
    while (tokensLeft && position <= target) {
      if (!outputTokenAndAdvance()) {
        break;
      }
    }
    append(ELLIPSIS);
    fragments.add(highlightedText.toString());
    // Keeps the leading ellipsis for the next fragment.
    highlightedText.setLength(ELLIPSIS_LENGTH);
  }

  private int highlightNextSpanSequence() throws IOException {
    // Move to the next highlighted position, collect all the overlapping matched spans at that position
    termPositionCollector.clear();
    HighlightSpans top = findNextSpan();
    if (top == null) {
      return 1;
    }
    // Collect all matches on overlapping spans. Terminate when no more matches are found at or prior to the last match.
    // The collected positions are then output in a single pass, each highlighted position carrying the data-tid of
    // every term index that matched there.
    boolean hasAnotherSpan = true;

    // The loop goes on while the next span starts at or before the furthest collected position, so
    // chained overlaps merge: after positions 4 and 5 are collected, a span starting at 5 joins
    // the group and one starting at 6 does not.
    do {
      // Every position covered by the current span is recorded with this span's term index
      termPositionCollector.termIndex = top.termIndex;
      // collect reports each matched term position to collectLeaf, which stores it with the term
      // index set just above.
      top.spans.collect(termPositionCollector);
      top.nextStartPosition();
      queue.updateTop();
      top = findNextSpan();
    }
    while (top != null && termPositionCollector.maxPosition >= top.startPosition());

    // Output highlight for the collected spans. Sort the collected data by position in the document.
    // Repeatedly advance the token stream to the position then output that position's token(s)
    termPositionCollector.sortDedup();
    for (int j = 0; j < termPositionCollector.length; j++) {
      int p = termPositionCollector.position(j);
      int termIndex = termPositionCollector.termIndex(j);
      // The span's color comes from the first entry at this position.
      HighlightSpans hs = getSpanWithTermIndex(termIndex);
      outputToPosition(p);
      // Gathers the tags at p, sets startOffset and endOffset to the text range of its TX_ token,
      // and moves on; the result tells whether tokens remain.
      hasAnotherSpan = gatherTagsAndAdvance();
      // This must run before the opening span tag, because it may write leading markup and move
      // writtenTo forward.
      int midOffset = appendLeadingUnclosedTagsReturningMiddleEnd(startOffset, endOffset);
      append("<span style=\"");
      append(hs.color);
      append("\" data-tid=\"");
      int k;
      // Writes every term index at position p into data-tid; on meeting another position it steps
      // k back so the outer j++ lands on that entry. E.g. entries (7,0),(7,2),(9,1) with j=0 write
      // "0 2" and leave j at 1.
      for (k = j; k < termPositionCollector.length; k++) {
        if (termPositionCollector.position(k) != p) {
          k--;
          break;
        }
        else if (k > j) {
          append(" ");
        }
        append("" + termPositionCollector.termIndex(k));
      }
      j = k;
      if (tags.numElements > 0) {
        append("\" data-tags=\"");
        append(tags.buffer, tags.length);
      }
      append("\">");
      // The span covers writtenTo, possibly moved past an opening tag, up to midOffset; the rest
      // of the token, such as a closing tag, follows outside it.
      append(writtenTo, midOffset);
      append("</span>");
      append(midOffset, endOffset);
      writtenTo = endOffset;
    }
    // 2 tells the caller that the stream ended at the last highlighted position.
    return hasAnotherSpan ? 0 : 2;
  }

  private HighlightSpans getSpanWithTermIndex(int termIndex) {
    int l = highlightSpans.size();
    // A span's termIndex is never below its index in the list, so an earlier search is found by
    // walking back.
    int i = Math.min(termIndex, l - 1);
    // E.g. spans with term indexes 3 and 4: index 3 starts at slot min(3,1)=1, finds 4 there and
    // walks back to slot 0. Null is returned when no span has the index.
    HighlightSpans hs = highlightSpans.get(i);
    if (termIndex < hs.termIndex) {
      for (; i >= 0; i--) {
        hs = highlightSpans.get(i);
        if (hs.termIndex == termIndex) {
          return hs;
        }
      }
    }
    else if (hs.termIndex < termIndex){
      for (; i < l; i++) {
        hs = highlightSpans.get(i);
        if (hs.termIndex == termIndex) {
          return hs;
        }
      }
    }
    else {
      return hs;
    }
    return null;
  }

  /**
   * Gathers tags at current token advancing to the next token. Returns false if the token stream
   * was exhausted, true otherwise.
   */
  private boolean gatherTagsAndAdvance() throws IOException {
    // Ages the tag set once per position, before this position's tags are added with their ttl.
    tags.age();
    int p = position;
    // These defaults give an empty text range at writtenTo when no TX_ token stands at this
    // position.
    this.startOffset = writtenTo;
    this.endOffset = writtenTo;
    // Visits every token stacked at p; a term starting with TX_ or tx_ supplies the text offsets,
    // and any other non-empty term is a tag.
    do {
      char[] b = termAtt.buffer();
      int l = termAtt.length();
      if (l >= 3 && (b[0] == 'T' && b[1] == 'X' && b[2] == '_' || b[0] == 't' && b[1] == 'x' && b[2] == '_')) {
        startOffset = offsetAtt.startOffset();
        endOffset = offsetAtt.endOffset();
      }
      else {
        BytesRef ref = payloadAtt.getPayload();
        // Without a payload a tag has a ttl of 1; otherwise the payload's first byte is used.
        byte ttl = 1;
        if (ref != null) {
          ttl = ref.bytes[ref.offset];
        }
        if (l > 0) {
          tags.add(b, l, ttl);
          char[] countedTag = b;
          int countedStart = 0;
          int countedEnd = l;
          // Counting uses the rewritten name when the map has one, while the tag set keeps the raw
          // term.
          if (tagRewrite.find(b, 0, l)){
            countedTag = tagRewrite.array;
            countedStart = tagRewrite.start;
            countedEnd = tagRewrite.end;
          }
          tagCounts.extend(countedTag, countedStart, countedEnd, p, p + 1);
        }
      }
      if (!incrementToken()){
        return false;
      }
    }
    while (position == p);
    return true;
  }

  /**
   * Emit a token's original text, wrapped in a span carrying its tags when it has any.
   * Mutates this.writtenTo to the value of the endOffset. Increments to the next token.
   */
  private boolean outputTokenAndAdvance() throws IOException {
    boolean advanced = gatherTagsAndAdvance();
    // Tokens without tags are copied as plain text; tagged ones get a span with data-tags but no
    // color or data-tid.
    if (tags.numElements == 0) {
      append(writtenTo, endOffset);
    }
    else {
      int mid = appendLeadingUnclosedTagsReturningMiddleEnd(startOffset, endOffset);
      append("<span data-tags=\"");
      append(tags.buffer, tags.length);
      append("\">");
      append(writtenTo, mid);
      append("</span>");
      append(mid, endOffset);
    }
    writtenTo = endOffset;
    return advanced;
  }

  private void outputToPosition(int p) throws IOException {
    // Writes every token before p; it throws if the stream ends early or skips past p because no
    // token stands exactly at p.
    while (position < p && outputTokenAndAdvance()) {}
    if (p != position) {
      throw new RuntimeException("Tried to move to %d in token stream but ended at %d".formatted(p, position));
    }
  }

  private boolean incrementToken() throws IOException {
    if (!tokens.incrementToken()) {
      return false;
    }
    // An increment of 0 means a token stacked on the same position, so priorPosition changes only
    // when the position does.
    int inc = posIncAtt.getPositionIncrement();
    if (inc != 0) {
      priorPosition = position;
    }
    position += inc;
    return true;
  }

  private void incrementToPosition(int p) throws IOException {
    // Like outputToPosition but writes nothing, only gathering tags on the way.
    while (position < p && gatherTagsAndAdvance()) {}
    if (position != p) {
      throw new RuntimeException("Tried to move to %d in token stream but ended at %d".formatted(p, position));
    }
  }

  private void append(String str) {
    highlightedText.append(str);
  }

  private void append(char[] b, int l) {
    highlightedText.append(b, 0, l);
  }

  /**
   * For a token whose text [start,end) may hold HTML, writes the text before the point where the
   * span may open, moves writtenTo there, and returns where the span must close.
   */
  private int appendLeadingUnclosedTagsReturningMiddleEnd(int start, int end) {
    // With HTML erased, the gap before the token is written without tags and the whole token goes
    // inside the span.
    if (eraseHTML) {
      appendHtmlErased(writtenTo, start);
      writtenTo = start;
      return end;
    }
    openTagEnds.clear();
    outer:
    for (int p = start; p + 1 < end; p++) {
      if (text.charAt(p) == '<') {
        if (text.charAt(p + 1) == '/') {
          // A closing tag with no opening tag before it in this token closes an element begun
          // earlier, so the span must end before it: for "word</b>" the span wraps "word" and
          // "</b>" follows it.
          if (openTagEnds.length == 0) {
            append(writtenTo, start);
            writtenTo = start;
            return p;
          }
          else {
            openTagEnds.pop();
          }
        }
        else {
          while (p < end) {
            if (text.charAt(p) == '>') {
              // Records the offset just past the opening tag's '>'; continuing the outer loop
              // resumes the scan after it.
              openTagEnds.add(p + 1);
              continue outer;
            }
            p++;
          }
        }
      }
    }
    // When an opening tag stays unclosed, text through the last one is written outside, so for
    // "<b>word" the span wraps only "word".
    if (openTagEnds.length > 0) {
      int s = openTagEnds.pop();
      append(writtenTo, s);
      writtenTo = s;
    }
    else {
      append(writtenTo, start);
      writtenTo = start;
    }
    return end;
  }

  private void append(int start, int end) {
    if (eraseHTML) {
      appendHtmlErased(start, end);
    }
    else {
      highlightedText.append(text, start, end);
    }
  }

  private void appendHtmlErased(int start, int end) {
    int p = start;
    while (p < end) {
      char c = text.charAt(p);
      // Skips from '<' through the matching '>'; a tag with no '>' before end drops the rest of
      // the range.
      if (c == '<') {
        while (p < end && text.charAt(p) != '>') {
          p++;
        }
      }
      else {
        highlightedText.append(c);
      }
      p++;
    }
  }

  private static class HighlightSpansQueue extends PriorityQueue<HighlightSpans> {
    /**
     * Each span is bound to the per-document searcher before queueing; the queue's capacity equals
     * the number of spans.
     */
    HighlightSpansQueue(List<HighlightSpans> highlightSpans, IndexSearcher searcher) {
      super(highlightSpans.size());
      for (HighlightSpans highlightSpan : highlightSpans) {
        highlightSpan.init(searcher);
        add(highlightSpan);
      }
    }
  
    @Override
    protected boolean lessThan(HighlightSpans a, HighlightSpans b) {
      int aStart = a.startPosition();
      int bStart = b.startPosition();
      if (aStart != bStart){
        return aStart < bStart;
      }
      int aWidth = a.width();
      int bWidth = b.width();
      if (aWidth != bWidth){
        return aWidth > bWidth;
      }
      return a.termIndex < b.termIndex;
    }
  }
}
