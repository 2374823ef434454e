/*
 * Stores variable-length entries as bytes in growing byte arrays, indexed by an open-addressed
 * array of long pairs that each hold a nonzero hash and an encoded storage position. An AP cursor
 * carries the probe: start(h) sets it, then find() and inc() walk equal hashes while the static
 * helpers confirm keys at ap.buffer. An insert needs a failed probe first: startInsert claims the
 * empty pair that probe ended on, extendBuffer reserves room, the caller writes, and endInsert
 * advances the shared write position.
 */
package org.lorratra.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Arrays;

public final class LargeHashTable {
	private byte[][] tables = new byte[1][512];
	private int used;
	/**
	 * Next write position: the table index shifted left 31 bits, plus the byte offset within that
	 * table.
	 */
	private long pos;
	/**
	 * Pairs of (hash, position); a hash of 0 marks an empty pair.
	 */
	private long[] slots = new long[16];

	public int size() {
		return used;
	}

	public int capacity() {
		return slots.length;
	}

	public long tableSize() {
		long c = 0;
		for (byte[] t : tables)
			c += t.length;
		return c;
	}

	public final class AP {
		public ByteBuffer buffer;
		private int bufferIdx;
		private ByteBuffer[] buffers = new ByteBuffer[tables.length];
		private CharBuffer[] charBuffers;

		public int size() {
			return used;
		}

		public void inc() {
			i += 2;
		}

		private int start;
		private int i;

		public void start() {
			i = 0;
			start = 0;
		}

		public boolean next() {
			for (; i != slots.length;) {
				int ii = (start + i) % slots.length;
				if (slots[ii] != 0) {
					prepareBuffer(slots[ii + 1]);
					return true;
				}
				i += 2;
			}
			return false;
		}

		private long hashcode;

		/**
		 * The sign bit is cleared and 0 becomes 1 because 0 means empty. The origin is always an
		 * even index; for example, 16 slots and h=13 give (13 % 8) << 1 = 10.
		 */
		public void start(long h) {
			h = h & Long.MAX_VALUE;
			if (h == 0)
				h = 1;
			hashcode = h;
			start = (int) (h % (slots.length >> 1) << 1);
			i = 0;
		}

		/**
		 * Returns false at an empty pair. On an equal hash it positions buffer at that entry, and
		 * callers check the key, then call inc() to continue.
		 */
		public boolean find() {
			for (; i != slots.length;) {
				int ii = (start + i) % slots.length;
				long h = slots[ii];
				if (h == 0)
					return false;
				if (h == hashcode) {
					prepareBuffer(slots[ii + 1]);
					return true;
				}
				i += 2;
			}
			return false;
		}

		/**
		 * Claims the pair the failed probe ended on while at most a quarter of the slot array is
		 * used. Otherwise it doubles the table, restores the probe state that rehash overwrote,
		 * and tries again.
		 */
		public void startInsert() {
			for (;;) {
				int ii = (start + i) % slots.length;
				if (slots[ii] == 0 && (used <= (slots.length / 4))) {
					slots[ii] = hashcode;
					slots[ii + 1] = pos;
					used++;
					prepareBuffer(pos);
					return;
				}
				long h = hashcode;
				rehash();
				start(h);
				for (; find();)
					inc();
			}
		}

		public void endInsert() {
			pos += buffer.position() - startPos;
		}

		private void rehash() {
			long[] oldSlots = slots;
			rehashCheck: for (;;) {
				slots = new long[slots.length << 1];
				for (int j = 0; j < oldSlots.length; j += 2) {
					if (oldSlots[j] == 0)
						continue;
					long h = oldSlots[j];
					start(h);
					for (; find();)
						inc();
					if (i == slots.length)
						continue rehashCheck;
					int ii = (start + i) % slots.length;
					slots[ii] = h;
					slots[ii + 1] = oldSlots[j + 1];
				}
				break;
			}
		}

		/**
		 * Bits above 31 select the table and the low 31 bits give the offset. A cached buffer is
		 * rewrapped when extendBuffer has replaced its array.
		 */
		private void prepareBuffer(long entryPos) {
			bufferIdx = (int) (entryPos >> 31);
			if (buffers.length <= bufferIdx)
				buffers = Arrays.copyOf(buffers, tables.length);
			buffer = buffers[bufferIdx];
			if (buffer == null || buffer.array() != tables[bufferIdx]) {
				buffer = buffers[bufferIdx] = ByteBuffer.wrap(tables[bufferIdx]);
				if (charBuffers != null)
					charBuffers[bufferIdx] = null;
			}
			buffer.clear();
			startPos = (int) (entryPos & 0x7fffffff);
			buffer.position(startPos);
		}

		private int startPos;

		/**
		 * Grows the last table to twice (position + minimumMore); for example, 1000 and 20 give
		 * 2040 bytes. Past Integer.MAX_VALUE it instead starts the entry at offset 0 of a new
		 * table and updates pos and the claimed pair.
		 */
		public void extendBuffer(int minimumMore) {
			assert (bufferIdx == tables.length - 1);
			if (minimumMore < buffer.remaining())
				return;
			long size = (long) buffer.position() + minimumMore << 1;
			if (size > Integer.MAX_VALUE) {
				bufferIdx = tables.length;
				tables = Arrays.copyOf(tables, tables.length + 1);
				startPos = 0;
				pos = ((long) bufferIdx) << 31;
				slots[(start + i) % slots.length + 1] = pos;
				tables[bufferIdx] = new byte[minimumMore << 1];
				buffer = ByteBuffer.wrap(tables[bufferIdx]);
			} else {
				tables[bufferIdx] = Arrays.copyOf(tables[bufferIdx], (int) size);
				int p = buffer.position();
				buffer = ByteBuffer.wrap(tables[bufferIdx]);
				buffer.position(p);
			}
		}

		/**
		 * Builds one char view per table, from a cleared buffer so that it spans the whole array.
		 * Its bounds are the byte bounds halved, rounding down.
		 */
		public CharBuffer asCharBuffer() {
			int p = buffer.position(), l = buffer.limit();
			if (charBuffers == null)
				charBuffers = new CharBuffer[tables.length];
			if (charBuffers.length <= bufferIdx)
				charBuffers = Arrays.copyOf(charBuffers, tables.length);
			if (charBuffers[bufferIdx] == null) {
				buffer.clear();
				charBuffers[bufferIdx] = buffer.asCharBuffer();
				buffer.position(p);
				buffer.limit(l);
			}
			CharBuffer cb = charBuffers[bufferIdx];
			cb.position(p / 2);
			cb.limit(l / 2);
			return cb;
		}
	}

	/**
	 * Seed 13, multiplier 31, each char lowercased, so "A" and "a" both give 13*31+97 = 500.
	 */
	public static long hashcodeCI(String s, int start, int end) {
		long ret = 13;
		for (int i = start; i < end; ++i)
			ret = 31 * ret + Character.toLowerCase(s.charAt(i));
		return ret;
	}

	public static long hashcodeCI(char[] a, int start, int end) {
		long ret = 13;
		for (int i = start; i < end; ++i)
			ret = 31 * ret + Character.toLowerCase(a[i]);
		return ret;
	}

	public static long hashcode(String s, int start, int end) {
		long ret = 13;
		for (int i = start; i < end; ++i)
			ret = 31 * ret + s.charAt(i);
		return ret;
	}

	public static long hashcode(char[] a, int start, int end) {
		long ret = 13;
		for (int i = start; i < end; ++i)
			ret = 31 * ret + a[i];
		return ret;
	}

	public static long hashcode(byte[] a, int start, int end) {
		long ret = 13;
		for (int i = start; i < end; ++i)
			ret = 31 * ret + a[i];
		return ret;
	}

	/**
	 * Returns 0 when the key is absent, which looks the same as a stored 0.
	 */
	public static int getInt(AP ap, String key) {
		ap.start(hashcode(key, 0, key.length()));
		for (; ap.find(); ap.inc()) {
			if (HashTable.stringKeysEqual(ap.buffer, key))
				return ap.buffer.getInt();
		}
		return 0;
	}

	public static boolean find(AP ap, byte[] a, int aStart, int aEnd) {
		ap.start(hashcode(a, aStart, aEnd));
		for (; ap.find(); ap.inc()) {
			if (HashTable.bytes2Equal(ap.buffer, a, aStart, aEnd))
				return true;
		}
		return false;
	}

	/**
	 * An existing key has its int overwritten in place. Otherwise the method reserves the key
	 * length plus 6 bytes and writes the key, then the value.
	 */
	public static void put(AP ap, String key, int value) {
		ap.start(hashcode(key, 0, key.length()));
		for (; ap.find(); ap.inc()) {
			if (HashTable.stringKeysEqual(ap.buffer, key)) {
				ap.buffer.putInt(value);
				return;
			}
		}
		ap.startInsert();
		ap.extendBuffer(key.length() + 6);
		HashTable.writeString(ap.buffer, key);
		ap.buffer.putInt(value);
		ap.endInsert();
	}

	/**
	 * A key already present, compared case-insensitively, keeps its first value; a new entry
	 * stores b right after a.
	 */
	public static void putCI(AP ap, char[] a, int aStart, int aEnd, char[] b, int bStart, int bEnd) {
		long h = hashcodeCI(a, aStart, aEnd);
		ap.start(h);
		for (; ap.find(); ap.inc()) {
			if (HashTable.stringKeysEqualCI(ap.buffer, a, aStart, aEnd))
				return;
		}
		ap.startInsert();
		ap.extendBuffer((aEnd - aStart) + (bEnd - bStart) + 4);
		HashTable.writeString(ap.buffer, a, aStart, aEnd);
		HashTable.writeString(ap.buffer, b, bStart, bEnd);
		ap.endInsert();
	}

	public static boolean getCI(AP ap, char[] a, int aStart, int aEnd) {
		long h = hashcodeCI(a, aStart, aEnd);
		ap.start(h);
		for (; ap.find(); ap.inc())
			if (HashTable.stringKeysEqualCI(ap.buffer, a, aStart, aEnd))
				return true;
		return false;
	}

	public static boolean getCI(AP ap, String a, int aStart, int aEnd) {
		long h = hashcodeCI(a, aStart, aEnd);
		ap.start(h);
		for (; ap.find(); ap.inc())
			if (HashTable.stringKeysEqualCI(ap.buffer, a, aStart, aEnd))
				return true;
		return false;
	}

	public static boolean get(AP ap, char[] a, int aStart, int aEnd) {
		long h = hashcode(a, aStart, aEnd);
		ap.start(h);
		for (; ap.find(); ap.inc())
			if (HashTable.stringKeysEqual(ap.buffer, a, aStart, aEnd))
				return true;
		return false;
	}

	public static boolean get(AP ap, String a, int aStart, int aEnd) {
		long h = hashcode(a, aStart, aEnd);
		ap.start(h);
		for (; ap.find(); ap.inc())
			if (HashTable.stringKeysEqual(ap.buffer, a, aStart, aEnd))
				return true;
		return false;
	}
}
