/*
 * A trie keyed by decimal digit chars, with ten child slots per node, stores a payload at the node
 * reached by a key's last digit. add walks the key with addAndGet and creates missing nodes on the
 * way, while get walks it without creating anything. A key that is only a prefix of a stored key
 * returns that node's payload, which is null unless it was set.
 */
package org.lorratra.nlp.util;

import java.util.ArrayList;
import java.util.List;

public class CharArrayMap<T> {
	
	private static class Node<T> {
		public List<Node<T>> buckets;

		public short value;
		
		public T payload;
		
		public void reset() {
			buckets = new ArrayList<Node<T>>(10);
			for (int i = 0; i < 10; i++)
				buckets.add(null);
		}

		/**
		 * Creates the child lazily and gives it a fresh ten-slot list; a digit outside 0-9 throws.
		 */
		public Node<T> set(short i) {
			if (i < 0 || i > 9) 
				throw new IllegalArgumentException("0 - 9 only.");
			
			if (buckets.get(i) == null) {
				buckets.set(i, new Node<T>());
				buckets.get(i).reset();
			}
			
			Node<T> b = buckets.get(i);
			b.value = i;
			return b;
		}

		public boolean get(short i) {
			if (i < 0 || i > 9)
				throw new IllegalArgumentException("0 - 9 only.");
			
			return buckets != null && buckets.get(i) != null;
		}
	}
	
	private final Node<T> root;
	private int size;
	
	public CharArrayMap() {
		root = new Node<>();
		root.reset();
	}
	
	public Node<T> addAndGet(char[] digitId, int start, int end) {
		if (digitId == null || end <= start || end > digitId.length) return null;

		Node<T> node = root;
		for (int i = start; i < end; i++) {
			// Chars outside '0'..'9' give an index out of range, and set throws for them.
			short j = (short)(digitId[i] - '0');
			node = node.set(j);
		}
		return node;
	}
	
	public Node<T> addAndGet(char[] digitId) {
		return addAndGet(digitId, 0, digitId.length);
	}
	
	public void add(char[] digitId, int start, int end, T payload) {
		if (digitId == null || digitId.length < 1) return;
		
		Node<T> node = addAndGet(digitId, start, end);
		node.payload = payload;
	}

	public void add(char[] digitId, T payload) {
		add(digitId, 0, digitId.length, payload);
	}
	
	public T get(char[] digitId, int start, int end) {
		if (digitId == null || end <= start || end > digitId.length) return null;
		
		Node<T> node = root;
		int i = start;
		short k = 0;
		// The loop stops on the first missing child, and get then returns null.
		while (node != null && i < end) {
			k = (short)(digitId[i++] - '0');
			
			if (node.get(k)) {
				node = node.buckets.get(k);
			} else {
				node = null;
			}
		}
		
		return (node != null ? node.payload : null);
	}

	public T get(char[] digitId) {
		return get(digitId, 0, digitId.length);
	}
	
	public int getSize() {
		return size;
	}
	
}
