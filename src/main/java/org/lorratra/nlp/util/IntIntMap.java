package org.lorratra.nlp.util;

import java.util.Arrays;

/**
 * An open-addressed int-to-int map storing key and value pairs side by side in one array. A key
 * equal to emptyKey cannot be stored.
 */
public class IntIntMap {

	private Equivalence equiv;

	private int emptyKey;
	private int emptyValue;
	private int[] array;

	
	
	public IntIntMap() {
		// This constructor leaves equiv null and the empty key as 0, so lookups fail until
		// setEquivalence is called.
		array = new int[8];
	}
	
	public IntIntMap(Equivalence equiv, int empty) {
		// with equal empty key and value, the map can be used as a set (see add)
		array = new int[8];
		
		this.equiv = equiv;
		
		emptyKey = empty;
		emptyValue = empty;
		Arrays.fill(array, emptyKey);
	}
	
	public IntIntMap(Equivalence equiv, int emptyKey, int emptyValue) {
		array = new int[8];
		
		this.equiv = equiv;
		
		this.emptyKey = emptyKey;
		this.emptyValue = emptyValue;
		Arrays.fill(array, emptyKey);
	}

	public void setEmpty(int empty) {
		this.emptyKey = empty;
		this.emptyValue = empty;
		Arrays.fill(array, empty);
	}
	
	public void setEquivalence(Equivalence equiv) {
		this.equiv = equiv;
	}

	public void clear() {
		Arrays.fill(array, emptyKey);
	}
	
	public int capacity() {
		return array.length >> 1;
	}
	
	public int key(int i) {
		return array[i << 1];
	}
	
	public int value(int i) {
		return array[(i << 1) + 1];
	}
	
	public int get(int k) {
		int i = findValueIndexForKey(k);
		
		return (i < 0 ? emptyValue : array[i]);
	}

	public void put(int k, int v) {
		if (v == emptyValue) {
			// putting the empty value for an absent key changes nothing
			int i = findValueIndexForKey(k);
			if (i < 0)
				return;
		}
		
		// A probe window that stays full doubles the table and retries until the insert fits.
		while (!_put(k, v))
			rehash();
	}

	public boolean has(int k) {
		// does the map contain k.
		return get(k) != emptyValue;
	}
	
	public void add(int k) {
		// add k to the "set" of this map.
		put(k, emptyValue + 1);
	}


	private boolean _put(int k, int v) {
		int i = findValueIndexForKey(k);
		// The key is absent and its probe window is full.
		if (i == Integer.MIN_VALUE) return false;
		// A negative result encodes a free slot as -(key slot) - 1. Negated, it points at the
		// value slot, and the key goes one before it.
		i = (i < 0 ? -i : i);
		
		array[i - 1] = k;
		array[i] = v;
		
		return true;
	}
	
	private int findValueIndexForKey(int k) {
		// hashcode
		int code = equiv.hashcode(k);
		code ^= (code >>> 16);
		
		// Capacity is a power of two (8 doubled), so the mask selects a pair index. It is then
		// shifted to an int index.
		int i = (code & ((array.length >> 1) - 1)) << 1; 
		
		// Probing is limited to 5 pairs and does not wrap at the end of the array. For example,
		// with a 16-int array, a probe starting at index 12 checks only 2 pairs.
		int end = Math.min(array.length, i + 10);
		int x;
		while (i < end && (x = array[i]) != emptyKey) {
			if (equiv.equal(x, k)) {
				return i + 1;
			}
			
			i += 2;
		}
		
		// not found, looped to end, or hit an empty bucket.
		if (i < end) {
			return -i - 1;
		} else {
			return Integer.MIN_VALUE; // full
		}
	}


	private void rehash() {
		int[] oldArray = array;
		
		retry:
		for (;;) {
			// Each retry doubles from the current array size, and re-inserts the old entries from
			// oldArray.
			array = new int[array.length << 1];
			Arrays.fill(array, emptyKey);
			
			int k;
			for (int i = 0; i < oldArray.length; i += 2) {
				if ((k = oldArray[i]) != emptyKey) {
					if (!_put(k, oldArray[i + 1])) continue retry; // grow again
				}
			}
			break;
		}
	}

	
}
