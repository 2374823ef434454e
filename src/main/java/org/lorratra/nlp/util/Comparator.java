/*
 * Sort order by position; true when the element at a precedes b.
 */
package org.lorratra.nlp.util;

public interface Comparator {
	boolean lessThan(int a, int b);
}
