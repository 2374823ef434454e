package org.lorratra.util;

import java.util.Iterator;

/**
 * Pull-style iterator: next() advances and reports whether there is a current
 * element, which is then available in "current".
 * 
 * <codeblock> while (iter.next()) { consume(iter.current); } </codeblock>
 */
public abstract class Iterator2<T> {
	public boolean hasCurrent;
	public T current;

	/**
	 * Moves to the next element and sets "current"; returns false when there is
	 * none.
	 */

	protected abstract boolean _next() throws Exception;

	public boolean next() throws Exception {
		// hasCurrent mirrors the last result so callers can check it without advancing.
		hasCurrent = _next();
		return hasCurrent;
	}

	public static <T> Iterator2<T> of(Iterable<T> t) {
		Iterator<T> iter = t.iterator();
		return new Iterator2<>() {
			@Override
			protected boolean _next() throws Exception {
				boolean n = iter.hasNext();
				if (n) {
					current = iter.next();
				}
				return n;
			}
		};
	}

	public static <T> Iterator2<T> of(T t) {
		// The unchecked cast works because the array is only read as T through current.
		return of((T[]) new Object[] { t });
	}

	public static <T> Iterator2<T> of(T[] t) {
		return new Iterator2<>() {
			int i = -1;

			@Override
			protected boolean _next() throws Exception {
				if (++i < t.length) {
					current = t[i];
					return true;
				}
				return false;
			}
		};
	}
}
