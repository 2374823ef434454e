package org.lorratra.nlp.util;

import java.util.Arrays;

/**
 * A growable int array. Many callers treat it as records of span consecutive ints.
 */
public class IntList {

	public int[] items = new int[10];
	public int length;
	
	public void add(int i) {
		if (length >= items.length) items = Arrays.copyOf(items, items.length * 2);
		items[length++] = i;
	}
	
	public void clear() {
		length = 0;
	}

	/**
	 * Searches the whole list, see {@link #binarySearch(int, int, int, int, int)}.
	 */
	public int binarySearch(int span, int offset, int x) {
		return binarySearch(span, offset, 0, length, x);
	}
	
	/**
	 * Searches records of {@code span} ints in [from, to), comparing the int at {@code offset} in each record.
	 * @return the record index of a match, otherwise -(insertion point) - 1
	 */
	public int binarySearch(int span, int offset, int from, int to, int x) {
		int base = from;
		int range = to - from; 
		
		int lo = 0;
		int hi = range / span;
		
		while (lo < hi) {
			int i = (hi + lo) / 2;
			int c = items[span * i + offset + base];
			if (c < x) {
				lo = i + 1;
			} else if (x >= c) {
				return i;
			} else {
				hi = i;
			}
		}
		// When x is missing, the result is -(insertion point) - 1, counted in records from from.
		return -lo - 1;
	}

	public void sort(int span, Comparator cmp) {
		new Sorter() {
			
			final int[] temp = new int[span];
			
			public void swap(int a, int b) {
				System.arraycopy(items, span * a, temp, 0, span);
				System.arraycopy(items, span * b, items, span * a, span);
				System.arraycopy(temp, 0, items, span * b, span);
			}
			
			public boolean lessThan(int a, int b) {
				return cmp.lessThan(span * a, span * b);
			}
		}
		.sort(0, length / span);
	}

	public void add(IntList postings) {
		for (int i = 0; i < postings.length; i++) add(postings.items[i]);
	}

	public void remove(int index, int span) {
		System.arraycopy(items, index + span, items, index, length - index - span);
		length -= span;
	}

	public void move(int span, int from, int to) {
		// from and to are int offsets, not record indexes. The regions may overlap, which
		// arraycopy allows.
		System.arraycopy(items, from, items, to, span);
	}

	public int pop() {
		return items[--length];
	}
	
}
