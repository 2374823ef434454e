/*
 * Hashing and equality for int keys; STANDARD hashes a key to itself and compares with ==.
 */
package org.lorratra.nlp.util;

public interface Equivalence {
	int hashcode(int c);
	boolean equal(int a, int b);
	
	static final Equivalence STANDARD = new Equivalence() {

		@Override
		public int hashcode(int c) {
			return c;
		}

		@Override
		public boolean equal(int a, int b) {
			return a == b;
		}
	};
}
