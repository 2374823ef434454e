/*
 * Records a piecewise shift between two coordinate systems as longs, each packing a position in
 * the high 32 bits and an offset in the low 32 bits. Lookups binary-search these longs, so entries
 * must be kept in ascending position order. A looked-up position keeps its distance from the
 * nearest entry at or before it. Arrays of entries can also be cut out, rebased, inverted and
 * appended.
 */
package org.lorratra.solr.util;

import java.util.Arrays;

public class OffsetMap {
	public long[] map;
	public int length;

	public OffsetMap() {
		map = new long[2];
	}

	public void addMapping(int pos, int offset) {
		if (map.length == length) {
			map = Arrays.copyOf(map, length << 2);
		}
		// The offset is masked so that a negative offset cannot sign-fill the position half.
		long m = (((long) pos) << 32) | (((long) offset) & 0xFFFFFFFFL);
		// Only an exact repeat of the last entry is dropped; the same position with a different
		// offset is kept.
		if (length > 0 && map[length - 1] == m) {
			return;
		}
		map[length++] = m;
	}

	public int map(int pos, boolean high) {
		return map(map, length, pos, high);
	}

	public void reset() {
		length = 0;
	}

	public void load(long[] m) {
		length = m.length;
		if (map.length < length) {
			map = new long[length << 1];
		}
		System.arraycopy(m, 0, map, 0, length);
	}

	public long[] copy() {
		return Arrays.copyOf(map, length);
	}

	public long[] submap(int from, int to, int base) {
		int i = find(map, length, from, false);
		int j = find(map, length, to, true);
		if (i == -1) {
			i = 0;
		}
		if (j == -1) {
			j = 0;
		} else {
			// Makes j exclusive so the entry at or before `to` is copied; the copied positions
			// then become relative to `from` and the offsets relative to `base`.
			j++;
		}
		long[] submap = Arrays.copyOfRange(map, i, j);
		transform(submap, 0, submap.length, from, base);
		return submap;
	}

	public static void transform(long[] map, int xBase, int yBase) {
		transform(map, 0, map.length, xBase, yBase);
	}

	public static void transform(long[] map, int from, int to, int xBase, int yBase) {
		for (int k = from; k < to; k++) {
			// The arithmetic shift keeps a negative position negative.
			long x = map[k] >> 32;
			int y = (int) map[k];
			map[k] = ((x - xBase) << 32) | (0xFFFFFFFFL & (y - yBase));
		}
	}

	private static int find(long[] map, int len, int pos, boolean high) {
		// The search key has a zero low half, so the result lands on the first entry for pos or
		// where pos would be inserted.
		int i = Arrays.binarySearch(map, 0, len, ((long) pos) << 32);
		if (i < 0) {
			i = -i - 1;
		}
		// Past the end, so the last entry is the nearest one before pos.
		if (i == len) {
			return i - 1;
		}
		{
			int x = (int) (map[i] >> 32);
			if (x == pos) {
				// With high set, a second entry with the same position wins; only one following
				// entry is checked.
				if (high && i < len - 1) {
					x = (int) (map[i + 1] >> 32);
					if (x == pos) {
						return i + 1;
					}
				}
				return i;
			} else {
				// The entry at i lies beyond pos, so the previous one is used, or -1 if there is
				// none.
				return i - 1;
			}
		}
	}

	private static int map(long[] map, int len, int pos, boolean high) {
		int i = find(map, len, pos, high);
		// -1 means no entry lies at or before pos, so pos maps to itself.
		if (i == -1) {
			return pos;
		} else {
			long x = map[i] >> 32;
			int y = (int) map[i];
			// Example with entries 10->15 and 20->18: pos 12 finds index 0 and gives 12 - 10 + 15
			// = 17.
			return pos - (int) x + y;
		}
	}

	public static int map(long[] map, int pos, boolean high) {
		return map(map, map.length, pos, high);
	}

	public static void invert(long[] map) {
		for (int i = 0; i < map.length; i++) {
			// Swapping the halves turns position->offset entries into offset->position entries.
			long x = map[i] >>> 32;
			long y = map[i] << 32;
			map[i] = y | x;
		}
	}

	public void addMappings(long[] offsetMap, int xBase, int yBase) {
		addMappings(offsetMap, offsetMap.length, xBase, yBase);
	}

	public void addMappings(long[] offsetMap, int len, int xBase, int yBase) {
		int from = length;
		int to = from + len;
		if (map.length < to) {
			map = Arrays.copyOf(map, to << 1);
		}
		System.arraycopy(offsetMap, 0, map, from, len);
		// The appended entries are rebased only after they are copied, so the caller's array is
		// left unchanged.
		transform(map, from, to, xBase, yBase);
		length = to;
	}

	@Override
	public String toString() {
		return toString(map, length);
	}

	public static String toString(long[] offsetMap) {
		return toString(offsetMap, offsetMap.length);
	}

	public static String toString(long[] offsetMap, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			long m = offsetMap[i];
			int a = (int) (m >> 32);
			int b = (int) m;
			sb.append("%d -> %d\t(%d)\n".formatted(a, b, m));
		}
		return sb.toString();
	}
}
