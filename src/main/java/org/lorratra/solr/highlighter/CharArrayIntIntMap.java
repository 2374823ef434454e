/*
 * Counts, per char-sequence key, the non-overlapping occurrences reported through extend. entries
 * is an open-addressed table of (hash, offset) pairs whose offsets point at records in data. find,
 * create and rehash maintain that table. iterate followed by repeated next walks it in slot order,
 * not insertion order.
 */
package org.lorratra.solr.highlighter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class CharArrayIntIntMap {
  /**
   * Contains pairs of (hash,offsetOfData), where data is laid out as
   * [keyLen (1 byte), count (4 bytes), last seen endPosition (4 bytes), key chars].
   * The hash array is open-addressed using rehashing
   */
  private int[] entries = new int[16];
  public ByteBuffer data = ByteBuffer.allocate(64<<3);

  private int iter;

  public String iterKey;
  public int iterValue;

  /**
   * Multiplier-43 hash, masked non-negative; 0 becomes 1 because a 0 hash marks an empty slot.
   */
  public static int hashcode(char[] k, int start, int end) {
    int h=0;
    for(int i=start; i < end; i++)
      h = 43*h+k[i];
    if((h = h&0x7FFFFFFF) == 0)
      h = 1;
    return h;
  }

  /**
   * Returns the key's slot, -slot-2 for the empty slot where it belongs (slot 0 encodes as -2), or
   * -1 when probing runs out. The key's chars are written past data.position() as scratch so they
   * can be compared byte for byte with stored keys; create later overwrites that scratch.
   */
  private int find(int h, char[] k, int start, int end) {
    int len = end-start;
    ensureRemaining(len << 1);
    byte[] array = data.array();
    int p = data.position();
    for(int i=start; i < end; i++) {
      data.putChar(k[i]);
    }
    data.position(p);

    // j starts at h % 2, so h + j is even and every probe lands on a hash slot, never an offset
    // slot.
    for(int j=h % 2; j < entries.length - 1; j+=2) {
      int k2 = (h + j) % entries.length;
      int entryH = entries[k2];
      if(entryH == 0)
        return -k2-2;
      if(entryH == h) {
        // hash match.. scan for mismatch
        int offset = entries[k2 + 1];
        int base = offset + 1 + 4 + 4;
        int l = (data.get(offset) & 255) << 1;
        if(-1 == Arrays.mismatch(array, base, base + l, array, p, p + (len << 1)))
          return k2;
      }
    }

    return -1;
  }

  /**
   * Ensures that at least 'len' amount of data bytes are remaining
   * by possibly relocating the current data bytes to a new byte buffer
   */
  private void ensureRemaining(int len) {
    if(this.data.remaining() < len) {
      int p = this.data.position();
      this.data = ByteBuffer.wrap(Arrays.copyOf(this.data.array(), this.data.capacity() << 1));
      this.data.position(p);
    }
  }

  private int create(int i, int h, char[] k, int start, int end) {
    if(i == -1) {
      rehash();
      i = find(h, k, start, end);
    }
    int len = end-start;
    int k2 = -i-2;
    this.entries[k2] = h;
    this.entries[k2+1] = this.data.position();
    this.ensureRemaining( (len<<1) + 1 + 4 + 4 );
    this.data.put( (byte) len );
    this.data.putInt( 0 ); // count
    // -2 lies below any position of 0 or more, so a key's first extend always counts.
    this.data.putInt( -2 ); // last seen endPosition
    for(int j=start; j<end; j++)
      this.data.putChar(k[j]);
    return k2;
  }

  private void rehash() {
    int[] entries = this.entries;
    this.entries = new int[this.entries.length<<1];

    for(int i=0; i<entries.length; i+=2) {
      int h = entries[i];
      int o = entries[i + 1];
      if(h != 0) {
        int k2 = 0;
        for(int j=h % 2; j < this.entries.length - 1; j+=2) {
          k2 = (h + j) % this.entries.length;
          if(this.entries[k2] == 0)
            break;
        }
        this.entries[k2] = h;
        this.entries[k2+1] = o;
      }
    }
  }

  public void clear() {
    Arrays.fill(this.entries, 0);
    this.data.clear();
  }

  public void extend(char[] k, int keyStart, int keyEnd, int posStart, int posEnd) {
    int h = hashcode(k, keyStart, keyEnd);
    extend(h, k, keyStart, keyEnd, posStart, posEnd);
  }

  public void extend(int h, char[] k, int keyStart, int keyEnd, int posStart, int posEnd) {
    int i = find(h, k, keyStart, keyEnd);
    if(i < 0)
      i = create(i, h, k, keyStart, keyEnd);
    // An occurrence counts only when it starts after the previous end, and the end is updated
    // either way. With end 5, span (4,6) leaves the count unchanged and sets the end to 6, then
    // (7,8) adds one.
    int o = this.entries[i+1];
    int count = data.getInt(o+1);
    int oldPosEnd = data.getInt(o+1+4);

    // is new occurrence
    if(oldPosEnd < posStart)
      count++;

    this.data.putInt(o+1, count);
    this.data.putInt(o+1+4, posEnd);
  }

  public void iterate() {
    iter = -2;
  }

  public boolean next() {
    iter += 2;
    while(entries.length > iter) {
      if(entries[iter] != 0) {
        int o = entries[iter + 1];
        int l = data.get(o) & 255;
        // Chars were stored in the buffer's default big-endian order, hence UTF_16BE; the length
        // byte counts chars, so it is doubled to get bytes.
        iterKey = new String(data.array(), o+1+4+4, l << 1, StandardCharsets.UTF_16BE);
        iterValue = data.getInt(o+1);
        return true;
      }
      iter += 2;
    }

    return false;
  }
}
