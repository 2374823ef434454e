/*
 * Maps char-sequence keys to char-sequence values. Both are stored in one CharBuffer as [keyLen,
 * key, valLen, val] records, and slots holds (hash, offset) pairs that point at them. put appends
 * a record and claims a free pair; Lookup resolves a key to its value.
 */
package org.lorratra.solr.highlighter;

import java.nio.CharBuffer;
import java.util.Arrays;

public class CharArrayStringMap {
  private CharBuffer data = CharBuffer.allocate(64<<3);
  private int used;
  /**
   * Contains pairs of (hash,offsetOfData), where data is a pair prefixed with lengths
   * [(keyLen, key): (valLen, val)]
   * a linear scan is used to find HASH collisions
   * The hash array is open-addressed using rehashing
   */
  private int[] slots = new int[16];

  public void put(char[] k, int keyStart, int keyEnd, char[] v, int valStart, int valEnd) {
    int h = CharArrayIntIntMap.hashcode(k, keyStart, keyEnd);
    int keyLen = keyEnd-keyStart;
    int valLen = valEnd-valStart;

    while(true) {
      // The probe starts at pair h modulo the pair count and runs to the array end without
      // wrapping; when no pair is free, rehash grows the table. Existing keys are not checked, so
      // a repeated key takes another pair and find returns the first one probed.
      for (int i = h % (this.slots.length >> 1) << 1; i < this.slots.length; i += 2) {
        if (this.slots[i] == 0) {
          this.slots[i] = h;
          this.slots[i + 1] = this.used;

          if(this.data.capacity()-this.used < 2 + keyLen + valLen) {
            // Capacity 512 with used 510 and a 9-char record grows to (512 + 9) * 2 = 1042.
            int cap = this.data.capacity() + 2 + keyLen + valLen;
            this.data = CharBuffer.wrap(Arrays.copyOf(this.data.array(), cap << 1));
          }
          this.data.put( this.used++, (char) keyLen  );
          this.data.put(this.used, k, keyStart, keyLen);
          this.used += keyLen;

          this.data.put( this.used++, (char) valLen  );
          this.data.put(this.used, v, valStart, valLen);
          this.used += valLen;
          return;
        }
      }

      rehash();
    }
  }

  private void rehash() {
    int[] slots = this.slots;

    restart:
    while(true) {
      // If any entry reaches the array end without a free pair, the table doubles again and all
      // old entries are reinserted.
      this.slots = new int[this.slots.length << 1];
      for (int i = 0; i < slots.length; i += 2) {
        int h = slots[i];
        int offset = slots[i + 1];
        if (h != 0) {
          for(int j=h % (this.slots.length >> 1) << 1; j<this.slots.length; j+=2) {
            if(this.slots[j] == 0) {
              this.slots[j] = h;
              this.slots[j+1] = offset;
              break;
            }
            else if(j+2 >= this.slots.length)
              // cannot rehash for some reason.. grow more
              continue restart;
          }
        }
      }
      break;
    }
  }

  public class Lookup {
    public char[] array;
    public int start;
    public int end;

    /**
     * On a hit, array, start and end point into data's backing array rather than at a copy, so a
     * later growing put leaves them on the old array; array is null on a miss.
     */
    public boolean find(char[] k, int keyStart, int keyEnd) {
      int h = CharArrayIntIntMap.hashcode(k, keyStart, keyEnd);
      for (int i = h % (slots.length>>1) << 1; i < slots.length; i+=2)
        if (slots[i] == h) {
          int offset = slots[i + 1];
          char len = data.get(offset++);
          // hash match.. scan for mismatch
          if (-1 == Arrays.mismatch(data.array(), offset, offset + len, k, keyStart, keyEnd)) {
            offset += len;
            char valLen = data.get(offset++);
            this.array = data.array();
            this.start = offset;
            this.end = this.start + valLen;
            return true;
          }
        }
      this.array = null;
      return false;
    }
  }
}
