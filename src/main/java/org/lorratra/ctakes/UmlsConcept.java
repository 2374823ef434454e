/*
 * Plain mutable record of the cui, text and rareWord character arrays, plus index and count.
 */
package org.lorratra.ctakes;

public class UmlsConcept {
	public char[] cui;
	public char[] text;
	public char[] rareWord;
	public int index;
	public int count;
}
