/*
 * Maps long keys to values in parallel arrays by open addressing: probing starts at key modulo
 * capacity and wraps around, a zero key marks a free slot, and a full table doubles before probing
 * again.
 */
package org.lorratra.ctakes;

public final class LongMap<T> {
	public long[] keys = new long[1024];
	public Object[] values = new Object[1024];

	@SuppressWarnings("unchecked")
	public T get(long k) {
		int i = indexOf(k);
		if (i < 0) return null;
		return (T) values[i];
	}

	public void put(long k, T t) {
		int i = indexOf(k);
		if (i >= 0) {
			values[i] = t;
		} else {
			keys[-i - 1] = k;
			values[-i - 1] = t;
		}
	}

	/**
	 * Returns the key's slot, or -(free slot)-1 when absent; for example, key 1030 with capacity
	 * 1024 starts probing at slot 6.
	 */
	private int indexOf(long k) {
		for (;;) {
			int s = (int) (k % keys.length);
			for (int i = s; i < keys.length; ++i) {
				if (keys[i] == k) return i;
				if (keys[i] == 0) return -i - 1;
			}
			for (int i = 0; i < s; ++i) {
				if (keys[i] == k) return i;
				if (keys[i] == 0) return -i - 1;
			}
			rehash();
		}
	}

	private void rehash() {
		long[] oldKeys = keys;
		Object[] oldValues = values;
		int l = keys.length * 2;
		keys = new long[l];
		values = new Object[l];
		for (int i = 0; i < oldKeys.length; ++i) {
			long k = oldKeys[i];
			if (k == 0) continue;
			int j = -indexOf(k) - 1;
			keys[j] = k;
			values[j] = oldValues[i];
		}
	}

	/**
	 * Each digit is read by subtracting 48, the code of '0', so "42" gives 4*10+2 = 42.
	 */
	public static long parseLong(char[] cui, int start, int len) { // no bounds checking
		long n = 0;
		for (int i=0; i<len; ++i) {
			n = n * 10 + cui[start+i] - 48;
		}
		return n;
	}
}
