/*
 * Keeps elements in an ArrayList as a binary min-heap ordered by the given comparator, with the
 * least element at index 0. Insertions sift up. Removals swap the last element into the gap and
 * sift it either way. increaseKey sifts one element down. Iteration and stream() follow array
 * order, not sorted order.
 */
package org.lorratra.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class MinHeap<T> implements Iterable<T> {
	/** Order from least to greatest. Does not permit null elements. */
	public static <T extends Comparable<T>> MinHeap<T> newInstance() {
		return new MinHeap<>(Comparator.<T>naturalOrder());
	}

	private final Comparator<T> comparator;

	public MinHeap(Comparator<T> comparator) {
		this.comparator = comparator;
	}

	private final List<T> items = new ArrayList<>();

	/** Does not set new capacity */
	public void clear() {
		items.clear();
	}

	/** Does not permit null elements. */
	public void add(T t) {
		items.add(t);
		raiseIndex(items.size() - 1);
	}

	public int size() {
		return items.size();
	}

	public Stream<T> stream() {
		return StreamSupport.stream(Spliterators.spliterator(iterator(), size(), Spliterator.ORDERED | Spliterator.SIZED), false);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * Throws on an empty heap, as List.getFirst does.
	 */
	public T peek() {
		return items.getFirst();
	}

	public T remove() {
		return remove(0);
	}

	public T get(int i) {
		return items.get(i);
	}

	/**
	 * Finds the element by equals with a linear scan and removes only its first occurrence.
	 */
	public void remove(T t) {
		if (t == null)
			return;
		int i = items.indexOf(t);
		if (i != -1) {
			remove(i);
		}
	}

	/**
	 * When i is the last index, i equals size after the removal, and both sift steps then do
	 * nothing.
	 */
	public T remove(int i) {
		T t = items.get(i);
		swap(i, items.size() - 1);
		items.removeLast();
		// the element moved into slot i may belong above or below it
		if (i < items.size())
			raiseIndex(i);
		lowerIndex(i);
		return t;
	}

	/**
	 * Only sifts down, so it suits an element whose key has grown.
	 */
	public void increaseKey(T t) {
		int i = items.indexOf(t);
		if (i != -1)
			lowerIndex(i);
	}

	private void raiseIndex(int i) {
		int p = parent(i);
		while (i != 0 && lt(i, p)) {
			System.out.println("Raising i=" + i + " to " + p);
			swap(i, p);
			i = p;
			p = parent(i);
		}
	}

	/**
	 * Swaps with the smaller child while that child is less; for example, index 0 has children 1
	 * and 2.
	 */
	private void lowerIndex(int i) {
		for (;;) {
			int l = left(i);
			int r = l + 1;
			int smallest = i;
			boolean foundSmaller = false;
			if (l < items.size() && lt(l, smallest)) {
				smallest = l;
				foundSmaller = true;
			}
			if (r < items.size() && lt(r, smallest)) {
				smallest = r;
				foundSmaller = true;
			}
			if (foundSmaller) {
				swap(smallest, i);
				i = smallest;
			} else
				break;
		}
	}

	private void swap(int a, int b) {
		T itemA = items.get(a);
		items.set(a, items.get(b));
		items.set(b, itemA);
	}

	/**
	 * (0-1)/2 is 0 in integer division, so raiseIndex stops on i != 0 rather than on the parent.
	 */
	private int parent(int i) {
		return (i - 1) / 2;
	}

	private int left(int i) {
		return i * 2 + 1;
	}

	private boolean lt(int a, int b) {
		return comparator.compare(items.get(a), items.get(b)) < 0;
	}

	@Override
	public String toString() {
		return items.stream().map(Object::toString).collect(Collectors.joining(", ", "[", "]"));
	}

	@Override
	public Iterator<T> iterator() {
		return new Itr();
	}

	private class Itr implements Iterator<T> {
		@Override
		public boolean hasNext() {
			// Iterates the array in place; remove() swaps the last element into slot i and steps
			// back, so that element is visited next.
			return i < items.size() - 1;
		}

		private int i = -1;

		@Override
		public T next() {
			return items.get(++i);
		}

		@Override
		public void remove() {
			MinHeap.this.remove(i--);
		}
	}
}
