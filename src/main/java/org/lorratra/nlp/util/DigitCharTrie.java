/*
 * A trie keyed by chars, where each node can hold several char terms. Digits '0'..'9' each get a
 * child slot, and all other chars share slot 10. A node packs its terms end to end in data, and
 * ends[k] is the exclusive end of term k, whose start is ends[k-1], or 0 for the first term. get
 * returns null when the path is absent or a node has no children yet.
 */
package org.lorratra.nlp.util;

import java.util.Arrays;

public class DigitCharTrie {
	
	public DigitCharTrie[] buckets;
	public char[] data;
	
	public int[] ends;
	public int size;
	
    public void add(char[] digitId, char[] digitTerm) {
    	add(digitId, 0, digitId.length, digitTerm, 0, digitTerm.length);
    }
    
	public void add(char[] digitId, int idStart, int idEnd, char[] digitTerm, int termStart, int termEnd) {
		DigitCharTrie node = this;
		for (int i = idStart; i < idEnd; i++) {	        	
			node = node.set(digitId[i]);
		}
		
		node.addValue(digitTerm, termStart, termEnd);
	}

	public DigitCharTrie get(String digitId, int idStart, int idLen) {
		DigitCharTrie node = this;
		for (int i = 0; node != null && i < idLen; i++) {	        	
			node = node.get(digitId.charAt(idStart + i));
		}
		
		return node;
	}
	
	public DigitCharTrie get(char[] digitId, int idStart, int idLen) {
		DigitCharTrie node = this;
		for (int i = 0; node != null && i < idLen; i++) {	        	
			node = node.get(digitId[idStart + i]);
		}
		
		return node;
	}
	
	/**
	 * For example, "ab" then "xyz" gives ends {2,5}; data starts with 4 chars and grows to 10 on
	 * the second add, and "xyz" is copied at offset 2.
	 */
	public void addValue(char[] digitTerm, int termStart, int termEnd) {
		int l = termEnd - termStart;
		
		if (size == 0) {
			size = 1;
			data = new char[l * 2];
			ends = new int[4];
			ends[0] = l;
			System.arraycopy(digitTerm, termStart, data, 0, l);
			
		} else {
			// ends starts with 4 slots and doubles when full.
			if (ends.length == size) ends = Arrays.copyOf(ends, ends.length * 2);
			
			ends[size] = ends[size - 1] + l;
			if (data.length <= ends[size]) data = Arrays.copyOf(data, ends[size] * 2);
			
			System.arraycopy(digitTerm, termStart, data, ends[size - 1], l);
			size++;
		}
	}
	
	public DigitCharTrie set(char d) {
		if (buckets == null) {
			buckets = new DigitCharTrie[11];
		}
		
		int i = d - '0';
		if (i < 0 || i > 10) i = 10;
		
		DigitCharTrie bucket = buckets[i];
		if (bucket == null)
			bucket = buckets[i] = new DigitCharTrie();
		
		return bucket;
	}

	public DigitCharTrie get(char d) {
		int i = d - '0';
		if (i < 0 || i > 10) i = 10;
		
		return (buckets == null) ? null : buckets[i];
	}
	
}
