package org.lorratra.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Arrays;

/**
 * This class is like a special-purpose HashMap<String,String>, implemented with
 * minimal buffers and objects needed. There is no map or hashset as with
 * HashMap, but only linear arrays. Whenever more than capacity()/4 items are
 * stored, the slot array doubles and all items are rehashed into the new array.
 * 
 * There is only one ByteBuffer table used; it grows when an insert needs more
 * room.
 * 
 * A ByteBuffer is a sequence of bytes which can be interpreted as wanted, and
 * here it is used for strings and integers. So the dictionary is implemented
 * through this ByteBuffer table by using four methods:
 * 
 * start(hashcode) find() == true, if object with this hash is in table any
 * byteBuffer-method extraction of interested property, if find() == true inc()
 * for each find() == true
 * 
 * startInsert() any byteBuffer-method for each to be added property extension
 * of buffer, if not enough space endInsert()
 * 
 * 
 * Example: ap.start(hashcode); while (ap.find()) { if
 * (stringKeysEqual(ap.buffer, s)) { ... } ap.inc(); } ap.startInsert();
 * ap.buffer.putShort(...); ap.buffer.putInt(...); ap.endInsert();
 * 
 */

public class HashTable {
   private ByteBuffer table = ByteBuffer.allocate(512);
   private int used;
   /**
    * Entries sit at even indexes; hash 0 is reserved for empty, which is why start(int) maps 0 to
    * 1.
    */
   private int[] slots = new int[16]; // pairs of (hashcode, table position); hashcode 0 means: nothing is there

   public int size() {
      return used;
   }

   public int capacity() {
      return slots.length;
   }

   public long tableSize() {
      return table.capacity();
   }

   /**
    * Accessing Point to the data.
    * 
    * The ByteBuffer buffer is used like an iterator on the properties of this
    * hash table. (There can be more than one property for one key). The index
    * i is used for a linear search on the digest-list, else start and find() 
    * are used for statical hashing. start is always an even index.
    * 
    * 
    */
   public class AP {

      public ByteBuffer buffer;
      private CharBuffer cbuffer;
      private int start;
      private int i;
      private int hashcode;

      public int size() {
         return HashTable.this.used;
      }

      public void inc() {
         i += 2;
      }

      public void start() {
         i = 0;
         start = 0;
      }

      /**
       * Walks every occupied slot from the start in slot order, regardless of hashcode, for
       * iterating all entries.
       */
      public boolean next() {
         while (true) {
            if (i == HashTable.this.slots.length) {
               return false;
            }
            int ii = (start + i) % HashTable.this.slots.length;
            if (0 != HashTable.this.slots[ii]) {
               prepareBuffer(HashTable.this.slots[ii + 1]);
               return true;
            }
            i += 2;
         }
      }

      public void start(int h) {
         // The sign bit is cleared so the modulus is non-negative; the result is doubled to land
         // on an even slot index.
         h = 0x7fffffff & h;
         if (h == 0) {
            h = 1;
         }
         hashcode = h;
         start = (h % (HashTable.this.slots.length >> 1)) << 1;
         i = 0;
      }

      /**
       * find first mark in slots, or the first mark after insertionpoint in slots
       * if not already in it. If "find" returns true then a useful item for the current
       * i can be fetched from "buffer", else not (insert there).
       */
      public boolean find() {
         // Linear probing: stops at the first empty slot or after one full pass; a true result
         // means same hashcode only, so the caller must still compare keys.
         while (true) {
            if (i == HashTable.this.slots.length) {
               return false;
            }
            int ii = (start + i) % HashTable.this.slots.length;
            int h = HashTable.this.slots[ii];
            if (h == 0) {
               return false;
            }
            if (h == hashcode) {
               prepareBuffer(HashTable.this.slots[ii + 1]);
               return true;
            }
            i += 2;
         }
      }

      /**
       * Resizing first, if needed.
       */
      public void startInsert() {
         while (true) {
            int ii = (start + i) % HashTable.this.slots.length;
            // Grows once more than a quarter of the pairs are used, keeping the probe chains
            // short.
            if (0 != HashTable.this.slots[ii] || HashTable.this.used > HashTable.this.slots.length / 4) {
               // the slot is taken or the table is too full: grow and search again
               int h = hashcode;
               rehash();
               start(h);
               // After a rehash the probe runs again past all entries with this hashcode to reach
               // the first free slot.
               while (this.find()) // skip occupied slots with the same hashcode
               {
                  this.inc();
               }
               continue;
            }
            HashTable.this.slots[ii] = this.hashcode;
            // The slot stores where the entry's bytes begin; data is appended at the table's
            // current position.
            HashTable.this.slots[ii + 1] = HashTable.this.table.position();
            HashTable.this.used++;
            prepareBuffer(HashTable.this.table.position());
            return;
         }
      }

      /**
       * Finish writing to the table ByteBuffer. Be aware that "buffer"
       * may have moved. "HashTable.this.table" is the right one to call any more buffer
       * operations for the table, for now ...
       */
      public void endInsert() {
         // the slot itself was already filled in startInsert()
         HashTable.this.table.position(this.buffer.position());
      }

      /**
       * Only the slot array is rebuilt; table byte positions stay valid because the table itself
       * is not moved.
       */
      private void rehash() {
         int[] oldSlots = HashTable.this.slots;
         restart: // on reset of the whole operation, because had no place in slots
         while (true) {
            HashTable.this.slots = new int[HashTable.this.slots.length << 1];
            for (int j = 0; j < oldSlots.length; j += 2) {
               if (0 != oldSlots[j]) {
                  int h = oldSlots[j];
                  start(h); // resets i
                  while (this.find()) {
                     this.inc();
                  }
                  if (this.i == HashTable.this.slots.length) {
                     // A full pass with no free slot restarts with a slot array twice as large
                     // again.
                     continue restart; // enlarge slots again and repeat whole loop
                  }
                  int ii = (start + i) % HashTable.this.slots.length;
                  HashTable.this.slots[ii] = h;
                  HashTable.this.slots[ii + 1] = oldSlots[j + 1];
               }
            }
            return;
         }
      }

      private void prepareBuffer(int pos) {
         // A new view is made only when the table array was replaced by growth; the slice spans
         // the whole array so stored positions can be used directly.
         if (this.buffer == null || HashTable.this.table.array() != this.buffer.array()) {
            int tableP = HashTable.this.table.position();
            int tableL = HashTable.this.table.limit();
            HashTable.this.table.clear();
            this.buffer = HashTable.this.table.slice();
            HashTable.this.table.position(tableP);
            HashTable.this.table.limit(tableL);
            this.cbuffer = null;
         }
         this.buffer.clear();
         this.buffer.position(pos);
      }

      /**
       * The char view is built from position 0 so byte position p maps to char index p/2; reading
       * chars needs an even byte position.
       */
      public CharBuffer asCharBuffer() {
         if (this.cbuffer == null) {
            int p = this.buffer.position();
            int l = this.buffer.limit();
            this.buffer.clear();
            this.cbuffer = this.buffer.asCharBuffer();
            this.buffer.position(p);
            this.buffer.limit(l);
         }
         this.cbuffer.clear();
         this.cbuffer.position(this.buffer.position() >> 1);
         this.cbuffer.limit(this.buffer.limit() >> 1);
         return this.cbuffer;
      }

      /**
       * Makes sure that more than minimumMore bytes can be written to "buffer"
       * from its current position, growing the table if needed. After growing,
       * "buffer" is a new object, so always use ap.buffer afterwards.
       * 
       * @param minimumMore number of bytes that must fit after the current position
       */
      public void extendBuffer(int minimumMore) {
         // Returns only when strictly more than minimumMore bytes remain, so exactly minimumMore
         // remaining still grows the table.
         if (minimumMore < this.buffer.remaining()) {
            return;
         }
         int size = this.buffer.position() + minimumMore;
         //old pointers for table and buffer to reset at .wrap()-done 
         int tableP = HashTable.this.table.position();
         int bufferP = this.buffer.position();
         //create a new table
         HashTable.this.table = ByteBuffer.wrap(Arrays.copyOf(
            HashTable.this.table.array(), size << 1));
         //... and a new buffer from that table
         this.buffer = HashTable.this.table.slice();
         this.cbuffer = null;
         //reset pointers and limits
         HashTable.this.table.position(tableP);
         this.buffer.position(bufferP);
      }
   }

   /**
    * Hash codes for keys; the CI variants ignore case.
    */

   public static int hashcodeCI(String s, int start, int end) {
      int ret = 13;
      for (int i = start; i < end; i++) {
         // Lowercasing each char makes keys differing only in case hash the same, matching the CI
         // comparisons.
         ret = 43 * ret + Character.toLowerCase(s.charAt(i));
      }
      return ret;
   }

   public static int hashcodeCI(char[] a, int start, int end) {
      int ret = 13;
      for (int i = start; i < end; i++) {
         ret = 43 * ret + Character.toLowerCase(a[i]);
      }
      return ret;
   }

   public static int hashcode(String s, int start, int end) {
      int ret = 13;
      for (int i = start; i < end; i++) {
         ret = 43 * ret + s.charAt(i);
      }
      return ret;
   }

   public static int hashcode(char[] a, int start, int end) {
      int ret = 13;
      for (int i = start; i < end; i++) {
         ret = 43 * ret + a[i];
      }
      return ret;
   }

   public static int hashcode(byte[] a, int start, int end) {
      int ret = 13;
      for (int i = start; i < end; i++) {
         ret = 43 * ret + a[i];
      }
      return ret;
   }

   public static void writeString(ByteBuffer buffer, String key, int keyStart, int keyEnd) {
      // Entries start with the char count as a short, so keys longer than 32767 chars do not
      // round-trip.
      buffer.putShort((short) (keyEnd - keyStart));
      for (int i = keyStart; i < keyEnd; i++) {
         buffer.putChar(key.charAt(i));
      }
   }

   public static void writeString(ByteBuffer buffer, String key) {
      writeString(buffer, key, 0, key.length());
   }

   public static void writeString(ByteBuffer buffer, char[] a, int aStart, int aEnd) {
      buffer.putShort((short) (aEnd - aStart));
      for (int i = aStart; i < aEnd; i++) {
         buffer.putChar(a[i]);
      }
   }

   public static void writeBytes2(ByteBuffer buffer, byte[] a, int aStart, int aEnd) {
      buffer.putShort((short) (aEnd - aStart));
      for (int i = aStart; i < aEnd; i++) {
         buffer.put(a[i]);
      }
   }

   public static boolean stringKeysEqual(ByteBuffer buffer, char[] a, int aStart, int aEnd) {

      // Reads past the length prefix and, on a match, leaves the buffer just after the key so the
      // stored value can be read next.
      short l = buffer.getShort();
      if (l != aEnd - aStart) {
         return false;
      }
      for (int i = 0; i < l; i++) {
         if (a[aStart + i] != buffer.getChar()) {
            return false;
         }
      }
      return true;
   }

   public static boolean bytes2Equal(ByteBuffer buffer, byte[] a, int aStart, int aEnd) {
      short l = buffer.getShort();
      if (l != aEnd - aStart) {
         return false;
      }
      int bStart = buffer.position();
      int bEnd = buffer.position() + l;
      // Reads through the backing array, which assumes the buffer's array offset is zero.
      boolean result = -1 == Arrays.mismatch(buffer.array(), bStart, bEnd, a, aStart, aEnd);
      buffer.position(bEnd);
      return result;
   }

   public static boolean stringKeysEqual(ByteBuffer buffer, String key, int keyStart, int keyEnd) {
      short l = buffer.getShort();
      if (l != keyEnd - keyStart) {
         return false;
      }
      for (int i = keyStart; i < keyEnd; i++) {
         if (key.charAt(i) != buffer.getChar()) {
            return false;
         }
      }
      return true;
   }

   public static boolean stringKeysEqual(ByteBuffer buffer, String key) {
      return stringKeysEqual(buffer, key, 0, key.length());
   }

   public static boolean stringKeysEqualCI(ByteBuffer buffer, char[] a, int aStart, int aEnd) {
      short l = buffer.getShort();
      if (l != aEnd - aStart) {
         return false;
      }
      for (int i = 0; i < l; i++) {
         if (Character.toLowerCase(a[aStart + i]) != Character.toLowerCase(buffer.getChar())) {
            return false;
         }
      }
      return true;
   }

   public static boolean stringKeysEqualCI(ByteBuffer buffer, String key, int keyStart, int keyEnd) {
      short l = buffer.getShort();
      if (l != keyEnd - keyStart) {
         return false;
      }
      for (int i = keyStart; i < keyEnd; i++) {
         if (Character.toLowerCase(key.charAt(i)) != Character.toLowerCase(buffer.getChar())) {
            return false;
         }
      }
      return true;
   }

   public static boolean stringKeysEqualCI(ByteBuffer buffer, String key) {
      return stringKeysEqualCI(buffer, key, 0, key.length());
   }

    /* This is an example, how to implement find-or-insert-methods for an dictionary
       which maps string->integer. The find method uses hashing with the hashcode and then linear find.
       For advanced mapping or mapping/inserting from more than one string can be done easy.
     */

   public static int getInt(AP ap, String key) {
      ap.start(hashcode(key, 0, key.length()));
      while (ap.find()) {
         if (HashTable.stringKeysEqual(ap.buffer, key)) {
            return ap.buffer.getInt();
         }
         ap.inc();
      }
      // 0 is returned both for a missing key and for a stored value of 0.
      return 0;
   }

   public static boolean find(AP ap, byte[] a, int aStart, int aEnd) {
      ap.start(hashcode(a, aStart, aEnd));
      while (ap.find()) {
         if (HashTable.bytes2Equal(ap.buffer, a, aStart, aEnd)) {
            return true;
         }
         ap.inc();
      }
      return false;
   }

   public static void put(AP ap, String key, int value) {
      ap.start(hashcode(key, 0, key.length()));
      while (ap.find()) {
         if (HashTable.stringKeysEqual(ap.buffer, key)) {
            // existing key: overwrite the value in place
            ap.buffer.putInt(value);
            return;
         }
         ap.inc();
      }
      // now insert it
      ap.startInsert();
      // 2 bytes of length, 2 per char and 4 for the int value.
      ap.extendBuffer(2 * key.length() + 6);
      HashTable.writeString(ap.buffer, key);
      ap.buffer.putInt(value);
      ap.endInsert();
   }

   public static void putCI(AP ap, char[] a, int aStart, int aEnd, char[] b, int bStart, int bEnd) {
      int h = hashcodeCI(a, aStart, aEnd);
      ap.start(h);
      while (ap.find()) {
         if (HashTable.stringKeysEqualCI(ap.buffer, a, aStart, aEnd)) {
            // A key already present, ignoring case, keeps its first value; the new one is
            // discarded.
            return;
         }
         ap.inc();
      }
      // now insert it
      ap.startInsert();
      // Two length prefixes of 2 bytes each plus 2 bytes per char of both strings.
      ap.extendBuffer(2 * (aEnd - aStart + bEnd - bStart) + 4);
      HashTable.writeString(ap.buffer, a, aStart, aEnd);
      HashTable.writeString(ap.buffer, b, bStart, bEnd);
      ap.endInsert();

   }

   public static boolean getCI(AP ap, char[] a, int aStart, int aEnd) {
      int h = hashcodeCI(a, aStart, aEnd);
      ap.start(h);
      while (ap.find()) {
         if (HashTable.stringKeysEqualCI(ap.buffer, a, aStart, aEnd)) {
            return true;
         }
         ap.inc();
      }
      return false;
   }

   public static boolean getCI(AP ap, String a, int aStart, int aEnd) {
      int h = hashcodeCI(a, aStart, aEnd);
      ap.start(h);
      while (ap.find()) {
         if (HashTable.stringKeysEqualCI(ap.buffer, a, aStart, aEnd)) {
            return true;
         }
         ap.inc();
      }
      return false;
   }

   public static boolean get(AP ap, char[] a, int aStart, int aEnd) {
      int h = hashcode(a, aStart, aEnd);
      ap.start(h);
      while (ap.find()) {
         if (HashTable.stringKeysEqual(ap.buffer, a, aStart, aEnd)) {
            return true;
         }
         ap.inc();
      }
      return false;
   }

   public static boolean get(AP ap, String a, int aStart, int aEnd) {
      int h = hashcode(a, aStart, aEnd);
      ap.start(h);
      while (ap.find()) {
         if (HashTable.stringKeysEqual(ap.buffer, a, aStart, aEnd)) {
            return true;
         }
         ap.inc();
      }
      return false;
   }

}
