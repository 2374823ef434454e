/*
 * Holds a few strings in one space-separated buffer, each with a ttl. add inserts a string or
 * raises an existing string's ttl, and age counts every ttl down and compacts the buffer.
 */
package org.lorratra.solr.highlighter;

import java.util.Arrays;

// a small str. set backed by 1 big array ('buffer')
public final class SmallStringSet {
  // entries separated by single spaces, e.g. "term1 term2 term3"
  public char[] buffer = new char[32];
  // start of each entry in buffer, e.g., [0, 6, 12]
  public short[] starts = new short[8];
  // a ttl per entry; entries are dropped by age() once it reaches 0
  public byte[] ttl = new byte[8];

  public short length;
  public short numElements;

  public int indexOf(char[] chars, int len) {
    for (int i = 0; i < numElements; i++) {
      short start = starts[i];
      // An entry ends one char before the next start, which skips the separator; the last entry
      // ends at length.
      int end = i+1 < numElements ? starts[i+1]-1 : length;
      if(end-start == len)
        if(-1 == Arrays.mismatch(buffer, start, end, chars, 0, len))
          return i;
    }
    return -1;
  }

  public void add(char[] chars, int len, int timeToLive) {
    int index = indexOf(chars, len);
    if(index != -1) {
      this.ttl[index] = (byte) Math.max(ttl[index], timeToLive);
      return;
    }

    int newLength = buffer.length + 1 + len;
    if (this.numElements == starts.length) {
      this.starts = Arrays.copyOf(starts, starts.length * 2);
      this.ttl = Arrays.copyOf(ttl, ttl.length * 2);
    }
    if (this.buffer.length < length + 1 + len)
      this.buffer = Arrays.copyOf(this.buffer, newLength * 2);
    if (numElements != 0)
      buffer[length++] = ' ';

    this.ttl[this.numElements] = (byte) timeToLive;
    this.starts[this.numElements] = length;
    System.arraycopy(chars, 0, this.buffer, length, len);
    this.length += len;
    this.numElements++;
  }

  /**
   * j counts kept entries and jEnd marks where the next kept one goes. For "ab cd ef" with ttl
   * 2,1,3, "cd" is dropped and "ef" moves to index 3, giving "ab ef" with length 5.
   */
  public void age() {
    short j = 0;
    short jEnd = 0;
    for (int i = 0; i < numElements; i++) {
      if (--ttl[i] != 0) {
        short wordEnd = i + 1 == numElements ? this.length : (short) (this.starts[i + 1] - 1);
        if (j == i)
          jEnd = wordEnd;
        else {
          ttl[j] = ttl[i];
          if (j != 0)
            buffer[jEnd++] = ' ';
          short wordLength = (short) (wordEnd - starts[i]);
          System.arraycopy(buffer, starts[i], buffer, jEnd, wordLength);

          starts[j] = jEnd;
          jEnd += wordLength;
        }
        j++;
      }
    }

    this.numElements = j;
    this.length = jEnd;
  }

  /**
   * Only the counters reset; the arrays keep their size and old contents.
   */
  public void clear() {
    length = 0;
    numElements = 0;
  }
}
