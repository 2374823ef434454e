/*
 * Streams a SQL-style dictionary script line by line and parses two kinds of statements: CUI_TERMS
 * inserts become UmlsConcept objects and TUI inserts become CUI_TUI pairs. Callers loop on
 * hasNext, which reads lines into a growable char buffer until it finds one it recognises and
 * stores that line's kind in nextId. nextUmlsConcept or nextCUI_TUI then parses the line in place,
 * and each returns null when the kind does not match. The main method uses the same loop to
 * deduplicate concepts and rewrite the script sorted by CUI.
 */
package org.lorratra.ctakes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.ResourceLoader;

public class CTAKEScriptReader implements AutoCloseable {

  private final static char[] INSERT = "INSERT INTO ".toCharArray();

  private final static char[] CUI_VALUES = "CUI_TERMS VALUES(".toCharArray();

  private final static char[] TUI_VALUES = "TUI VALUES(".toCharArray();

  /**
   * Counts how many characters of prefix have matched so far while lineId scans a line; id is what
   * lineId returns on a full match.
   */
  private static class InsertStat {

    public int id;

    public int count = 0;

    public char[] prefix;

    public InsertStat(int id, char[] prefix) {
      this.id = id;
      this.prefix = prefix;
    }
  }

  /**
   * String form of a parsed concept, used only by main; the constructor trims each field and
   * parses the CUI as a decimal integer, so a non-numeric CUI throws NumberFormatException.
   */
  private static class RawUmlsConcept {

    public Integer cui;

    public String text;

    public String rareWord;

    public int index;

    public int count;

    public RawUmlsConcept(UmlsConcept cpt) {
      this.cui = Integer.parseInt(new String(cpt.cui).trim());
      this.text = new String(cpt.text).trim();
      this.rareWord = new String(cpt.rareWord).trim();
      this.index = cpt.index;
      this.count = cpt.count;
    }

    public boolean equals(Object o) {

      if (this == o) {
        return true;
      }

      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      RawUmlsConcept that = (RawUmlsConcept) o;
      return index == that.index && count == that.count && cui.equals(that.cui) && text.equals(that.text) && rareWord.equals(that.rareWord);
    }

    /**
     * Hashes a subset of the fields compared in equals, so equal objects still hash alike.
     */
    public int hashCode() {
      return Objects.hash(cui, text, count);
    }
  }

  protected static int defaultCharBufferSize = 1024;

  protected final Object lock = this;

  private Reader in;

  /**
   * Holds the buffered chars in [0, nChars); the current line is [lineStart, lineEnd), and lineEnd
   * includes the line's trailing CR/LF run.
   */
  private char[] cb;

  private int nChars;

  private int lineStart;

  private int lineEnd;

  /**
   * Kind of the current line as set by hasNext: 1 for CUI_TERMS, 2 for TUI, 0 for anything else.
   */
  private int nextId;

  private boolean eof = false;

  /**
   * Carries the doubled-quote state of isStopValid from one character position to the next while a
   * quoted value is scanned.
   */
  private boolean skipNext = false;

  private final InsertStat[] counters = new InsertStat[]{ new InsertStat(1, CUI_VALUES), new InsertStat(2, TUI_VALUES) };

  /**
   * Scan limit for lineId: 12 + max(17, 11) = 29 characters from the line start.
   */
  private final int maxLenOfInsertPrefix = Math.max(CUI_VALUES.length, TUI_VALUES.length) + INSERT.length;

  public CTAKEScriptReader(Path path, int sz) throws IOException {
    in = Files.newBufferedReader(path);
    init(sz);
  }

  public CTAKEScriptReader(ResourceLoader loader, String path, int sz) throws IOException {
    in = new BufferedReader(new InputStreamReader(loader.openResource(path)));
    init(sz);
  }

  private void init(int sz) {

    // A requested size below defaultCharBufferSize is raised to it; fill grows the buffer later if
    // one line does not fit.
    cb = new char[Math.max(CTAKEScriptReader.defaultCharBufferSize, sz)];
    nextId = 0;
    lineStart = lineEnd = nChars = 0;
  }

  /**
   * The first three values end at commas, and after count the stop char switches to a single quote
   * so text and rare_word may contain commas. Example: VALUES(123,0,2,'heart attack','attack')
   * gives cui "123", index 0, count 2, text "heart attack" and rareWord "attack", and the loop
   * stops at col 5. Quotes doubled inside a value are passed over by isStopValid and collapsed by
   * copyText.
   */
  public UmlsConcept nextUmlsConcept() {

    UmlsConcept concept = null;

    if (nextId == 1) {

      char stopChar = ',';
      // columns: cui, index, count, text, rare_word
      final int i = lineStart + INSERT.length + CUI_VALUES.length;
      int last = i, col = 0;
      // find next word
      for (int j = i; j < lineEnd && cb[j] != '\n' && cb[j] != '\r'; j++) {

        for (; (j < lineEnd) && (!isStopValid(stopChar, j)); j++) {
        }

        // If no stop char is found before lineEnd, the pending column is left unset.
        if (j < lineEnd) {

          if (concept == null) {
            concept = new UmlsConcept();
          }

          switch (col) {
            case 0 ->
              concept.cui = copyText(last, j - last);
            case 1 ->
              concept.index = (int) parseLong(last, j);
            case 2 -> {
              concept.count = (int) parseLong(last, j);
              stopChar = '\'';
            }
            case 3 ->
              concept.text = copyText(last, j - last);
            case 4 ->
              concept.rareWord = copyText(last, j - last);
          }

          if (++col == 5) {
            break;
          }

          // Here j is on a comma or a closing quote; moving to the next quote mark puts last just
          // inside the next opening quote.
          if (stopChar != ',') {
            // handle text like this: 'some text'
            j++;
            // find next quote mark
            while (cb[j] != stopChar) {
              j++;
            }

          }
          // next value starts after the stop char
          last = j + 1;
        }
      }
    }
    return concept;
  }

  /**
   * Parses a line such as VALUES(123,45): the scan stops at ')' while substart keeps the last
   * comma, giving cui "123" and tui "45". Returns null for other line kinds, or when no ')' or
   * comma appears before lineEnd.
   */
  public CUI_TUI nextCUI_TUI() {

    CUI_TUI cuiTui = null;

    if (nextId == 2) {

      int substart = -1, j;
      int i = lineStart + INSERT.length + TUI_VALUES.length, last = i;
      // find the last comma before the closing parenthesis
      for (j = last; j < lineEnd && cb[j] != ')';) {

        if (cb[j++] == ',') {
          substart = j - 1;
        }
      }

      if (j < lineEnd && substart > 0) {
        cuiTui = new CUI_TUI(copyText(last, substart - last), copyText(substart + 1, j - substart - 1));
      }
    }
    return cuiTui;
  }

  /**
   * Skips lines until readLine fails or lineId recognises one. At end of input the result depends
   * on whether a non-empty partial line remains; nextId may then be 0, and both parse methods
   * return null.
   */
  public boolean hasNext() throws IOException {
    int id = 0;

    while (readLine() && (id = lineId()) == 0) {
    }

    nextId = id;

    return !eof || lineEnd - lineStart > 0;
  }

  /**
   * A second call finds in already null and does nothing.
   */
  public void close() throws IOException {

    synchronized(lock) {

      if (in != null) {

        try {
          in.close();
        } finally {
          in = null;
          cb = null;
        }
      }
    }
  }

  /**
   * Starts the new line at the previous lineEnd. When the scan reaches nChars without a break it
   * calls fill, which may move the line to index 0, and resumes from the adjusted lineEnd. The
   * whole run of CR and LF chars after a line is taken into it, so blank lines never become lines
   * of their own. At end of input it returns true only for a non-empty unterminated last line.
   */
  private boolean readLine() throws IOException {

    for (int i = (lineStart = lineEnd); !eof;) {

      while (i < nChars && cb[i] != '\r' && cb[i] != '\n') {
        i++;
      }

      if (i == nChars) {
        // Progress is stored in lineEnd before fill, because fill shifts lineEnd along with
        // lineStart when it compacts.
        lineEnd = nChars;
        fill();
        i = lineEnd;
        continue;

      } else {

        while (i < nChars && (cb[i] == '\r' || cb[i] == '\n')) {
          i++;
        }

        lineEnd = i;
        return true;
      }
    }

    return (lineEnd - lineStart) > 0;
  }

  /**
   * Repeats the read while it returns 0. When the buffer is full it grows it if the current line
   * already starts at 0; otherwise it moves the line to the front. With 1024 chars and lineStart
   * 1000, 24 chars move down, nChars becomes 24 and lineEnd drops by 1000. A return of -1 sets
   * eof.
   */
  private void fill() throws IOException {
    int n;

    do {

      if (cb.length == nChars) {

        if (lineStart == 0) {
          cb = ArrayUtil.grow(cb);
        } else {
          System.arraycopy(cb, lineStart, cb, 0, nChars - lineStart);
          nChars -= lineStart;
        }

        lineEnd -= lineStart;
        lineStart = 0;
      }

      n = in.read(cb, nChars, cb.length - nChars);

    } while (n == 0);

    if (n > 0) {
      nChars += n;
    }

    eof = n == -1;
  }

  /**
   * Accumulates decimal digits in [start, end); it expects digits only, with no sign or spaces.
   */
  private long parseLong(int start, int end) {

    long l = 0;

    for (int i = start; i < end; i++) {
      l = l * 10L + (cb[i] - '0');
    }

    return l;
  }

  private char[] extractText(int start, int end) {

    char[] chars = null;

    if (end - start > 1) {
      chars = new char[end - start - 1];
      System.arraycopy(cb, start + 1, chars, 0, end - start - 1);
    }

    return chars;
  }

  /**
   * Collapses each doubled single quote into one, so it''s becomes it's. A run of four quotes
   * becomes two, because paired stops the kept quote from starting a new pair.
   */
  private char[] copyText(int start, int len) {

    char[] chars = new char[len];
    System.arraycopy(cb, start, chars, 0, len);
    int removed = 0;
    // A quote that was kept as the second of a pair does not start another pair.
    boolean paired = false;

    for (int i = 0; i < len; i++) {

      if (!paired && i > 0 && chars[i - 1] == '\'' && chars[i] == '\'') {
        removed++;
        paired = true;
      } else {
        chars[i - removed] = chars[i];
        paired = false;
      }
    }

    // The array is trimmed only when something was removed; otherwise the first copy is returned
    // as is.
    if (removed > 0) {

      char[] tmp = new char[len - removed];
      System.arraycopy(chars, 0, tmp, 0, len - removed);
      chars = tmp;
    }

    return chars;
  }

  private boolean isLineValid() {

    int i = 0;

    if (nChars != 0 && nChars > CUI_VALUES.length) {
      while (i < CUI_VALUES.length && cb[i + lineStart] == CUI_VALUES[i]) {
        i++;
      }

    } else {
      return false;
    }

    return i == CUI_VALUES.length;
  }

  /**
   * True when the buffered chars from lineStart begin with INSERT INTO and continue past it, the
   * only case in which mismatch returns the prefix length.
   */
  private boolean isInsert() {
    return Arrays.mismatch(cb, lineStart, nChars, INSERT, 0, INSERT.length) == INSERT.length;
  }

  /**
   * Returns the id of the insert prefix found right after INSERT INTO, or 0. Each InsertStat
   * advances its count while chars match its prefix and resets it on a mismatch; a counter that
   * reaches its prefix length yields its id, and the first such id is kept.
   */
  private int lineId() {

    if (!isInsert()) {
      return 0;
    }

    int id = 0;

    for (int i = INSERT.length; i < maxLenOfInsertPrefix; i++) {

      for (InsertStat cnt : counters) {

        if (cb[i + lineStart] != cnt.prefix[cnt.count]) {
          cnt.count = 0;

        } else if (++cnt.count == cnt.prefix.length) {

          cnt.count = 0;

          if (id == 0) {
            id = cnt.id;
          }
        }
      }
    }

    return id;
  }

  /**
   * For a quote stop, a doubled quote does not end the value: the first quote of the pair sets
   * skipNext and the second clears it, and both return false. A stop char preceded by a backslash
   * also does not end the value.
   */
  private boolean isStopValid(char stop, int i) {

    if (stop == '\'') {

      if (skipNext) {
        skipNext = false;
        return false;
      } else if (i < lineEnd - 1 && cb[i] == stop && cb[i + 1] == stop) {
        skipNext = true;
        return false;
      }
    }

    return cb[i - 1] != '\\' && cb[i] == stop;
  }

  /**
   * Rewrites the script named by argv[0] into argv[1]; any other argument count does nothing.
   * Concepts are keyed by "cui||text", and the one with the lowest index is kept for each key.
   * Output lists the concept inserts first, then the TUI inserts ordered by CUI and TUI, each line
   * ending in CRLF.
   */
  public static void main(String[] argv) {

    if (argv.length != 2) {
      return;
    }

    // The TreeMaps keep CUIs ascending for output; the texts under each CUI are in a HashSet, so
    // their order within one CUI is unspecified.
    final Map<Integer, Set<Integer>> cuiTuiMap = new TreeMap<>();

    final Map<String, RawUmlsConcept> text2ConceptMap = new HashMap<>();

    final Map<Integer, Set<String>> cuis = new TreeMap<>();

    try (CTAKEScriptReader reader = new CTAKEScriptReader(Path.of(argv[0]), 1024)) {

      while (reader.hasNext()) {

        UmlsConcept concept;

        if ((concept = reader.nextUmlsConcept()) != null) {

          RawUmlsConcept cpt = new RawUmlsConcept(concept);

          String text = String.format("%d||%s", cpt.cui, cpt.text);

          // On a tie the first concept seen is kept, since only a strictly smaller index replaces
          // it.
          if (!text2ConceptMap.containsKey(text) || cpt.index < text2ConceptMap.get(text).index) {
            text2ConceptMap.put(text, cpt);
          }

          if (!cuis.containsKey(cpt.cui)) {
            cuis.put(cpt.cui, new HashSet<>());
          }

          cuis.get(cpt.cui).add(text);

        } else {

          CUI_TUI cui_tui;

          if ((cui_tui = reader.nextCUI_TUI()) != null) {
            cuiTuiMap.computeIfAbsent(Integer.parseInt(new String(cui_tui.cui()).trim()), k -> new TreeSet<>()).add(Integer.parseInt(new String(cui_tui.tui()).trim()));
          }
        }
      }

    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    try(RandomAccessFile fileStream = new RandomAccessFile(argv[1], "rw"); FileChannel channel = fileStream.getChannel()) {

      // An existing longer output must not keep its old tail.
      fileStream.setLength(0);
      ByteBuffer bb = ByteBuffer.allocate(1024);

      for (var cui : cuis.keySet()) {

        for (var txt : cuis.get(cui)) {

          RawUmlsConcept cpt = text2ConceptMap.get(txt);

          bb.clear();

          // Single quotes are doubled again so that copyText can read the output back.
          byte[] bts = String.format("INSERT INTO CUI_TERMS VALUES(%d,%d,%d,'%s','%s')\r\n", cpt.cui, cpt.index, cpt.count, cpt.text.replaceAll("'", "''"), cpt.rareWord.replaceAll("'", "''")).
              getBytes(StandardCharsets.UTF_8);

          // A line longer than the buffer gets a new buffer rounded up to a power of two, e.g.
          // 1500 bytes gives 2048; the larger buffer is kept for later lines.
          if (bts.length > bb.capacity()) {
            bb = ByteBuffer.allocate(roundUp(bts.length));
          }

          bb.put(bts);
          bb.flip();
          channel.write(bb);
        }
      }

      for (var cui : cuiTuiMap.keySet()) for (var tui : cuiTuiMap.get(cui)) {

        bb.clear();

        byte[] bts = String.format("INSERT INTO TUI VALUES(%d,%d)\r\n", cui, tui).
            getBytes(StandardCharsets.UTF_8);

        if (bts.length > bb.capacity()) {
          bb = ByteBuffer.allocate(roundUp(bts.length));
        }

        bb.put(bts);
        bb.flip();
        channel.write(bb);
      }

    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Gives the smallest power of two at least i by spreading the highest set bit of i-1 downward
   * and adding one: 1500-1=1499 becomes 2047, then 2048. Values below 1 give 0, and any i above
   * 2^30 throws.
   */
  private static int roundUp(int i) {

    if (i < 1) {
      return 0;
    }

    long v = i;
    v -= 1;
    v |= v >> 1;
    v |= v >> 2;
    v |= v >> 4;
    v |= v >> 8;
    v |= v >> 16;
    v += 1;

    if (v > Integer.MAX_VALUE) {
      throw new RuntimeException("Integer overflow...");
    }

    return (int) v;
  }
}
