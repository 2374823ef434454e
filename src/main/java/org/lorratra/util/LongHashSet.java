/*
 * Holds long values in an open-addressed array with linear probing, where 0 marks an empty slot.
 * add doubles the array once more than three quarters of it is full.
 */
package org.lorratra.util;

public class LongHashSet {
	private long[] array;
	private int size;

	public LongHashSet(int size) {
		array = new long[size];
	}

	public void add(long n) {
		if (4 * size > 3 * array.length)
			rehash();
		int i = findIndex(n);
		if (i >= 0)
			return;
		if (i < -1) {
			array[-i - 2] = n;
			size += 1;
		} else
			throw new RuntimeException("Should never reach here");
	}

	/**
	 * Returns the found index, -i-2 for empty slot i (slot 3 gives -5), or -1 when no slot is
	 * free.
	 */
	private int findIndex(long n) {
		int start = (Long.hashCode(n) & Integer.MAX_VALUE) % array.length;
		int i = start;
		for (;;) {
			long x = array[i];
			if (x == n)
				return i;
			if (x == 0)
				return -i - 2;// add index
			if ((i = (i + 1) % array.length) == start)
				return -1; // no space
		}
	}

	private void rehash() {
		long[] oldArray = array;
		array = new long[array.length * 2];
		size = 0;
		for (long n : oldArray) {
			if (n != 0)
				add(n);
		}
	}

	public boolean has(long n) {
		return findIndex(n) >= 0;
	}
}
