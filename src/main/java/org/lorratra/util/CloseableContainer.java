/*
 * Collects AutoCloseables in a growable array that reuses null slots, and closes every one still
 * held when the container itself is closed.
 */
package org.lorratra.util;

import java.util.Arrays;

public class CloseableContainer implements AutoCloseable {
	private AutoCloseable[] array = new AutoCloseable[2];

	@Override
	public void close() throws Exception {
		if (array != null) {
			for (AutoCloseable t : array) {
				if (t != null) {
					t.close();
				}
			}
		}
	}

	public void add(AutoCloseable t) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) {
				array[i] = t;
				return;
			}
		}
		int l = array.length;
		array = Arrays.copyOf(array, l * 2);
		array[l] = t;
	}

	public void remove(AutoCloseable in) {
		for (int i = 0; i < array.length; i++) {
			// Compares by identity and clears every slot holding this object.
			if (array[i] == in) {
				array[i] = null;
			}
		}
	}

	public void close(AutoCloseable in) throws Exception {
		in.close();
		// The object is removed only after close returns, so a failing close leaves it registered.
		remove(in);
	}
}
