/*
 * Orders strings by comparing, in turn, the text before each next run of ASCII digits and then the
 * digit runs as BigInteger values. So "a9" sorts before "a10", and "a01" equals "a1". When all
 * compared parts match, the string that still has a digit run sorts later.
 */
package org.lorratra.util;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Compares numbers within strings numerically, and the rest lexically. */
public class MixedNumericStringComparator implements Comparator<String> {
	private static final Pattern DIGITS = Pattern.compile("\\d+");

	public static final MixedNumericStringComparator NUMERIC_STRING_COMPARATOR = new MixedNumericStringComparator();

	private MixedNumericStringComparator() {
	}

	@Override
	public int compare(String s1, String s2) {
		Matcher s1m = DIGITS.matcher(s1);
		Matcher s2m = DIGITS.matcher(s2);
		boolean s1mf, s2mf;
		int i1 = 0, i2 = 0;
		for (;;) {
			s1mf = s1m.find();
			s2mf = s2m.find();
			int s1ms = s1mf ? s1m.start() : s1.length();
			int s2ms = s2mf ? s2m.start() : s2.length();
			int c = compare(s1, i1, s1ms, s2, i2, s2ms);
			if (c != 0)
				return c;
			if (s1mf && s2mf) {
				BigInteger o1i = parseInt(s1, s1ms, s1m.end()), o2i = parseInt(s2, s2ms, s2m.end());
				// Digit runs of any length are compared by value.
				c = o1i.compareTo(o2i);
				if (c != 0)
					return c;
				i1 = s1m.end();
				i2 = s2m.end();
			} else
				break;
		}
		if (s1mf)
			return 1;
		if (s2mf)
			return -1;
		return 0;
	}

	private BigInteger parseInt(String s, int start, int end) {
		return new BigInteger(s.substring(start, end));
	}

	/**
	 * Compares chars by code over the shorter range, then ranks the longer range greater; for
	 * example, "ab" against "a" gives 1.
	 */
	private int compare(String s1, int i1, int j1, String s2, int i2, int j2) {
		int l = Math.min(j2 - i2, j1 - i1);
		for (int i = 0; i < l; ++i) {
			int c = Character.compare(s1.charAt(i1 + i), s2.charAt(i2 + i));
			if (c != 0)
				return c;
		}
		return j1 - i1 - (j2 - i2);
	}
}
