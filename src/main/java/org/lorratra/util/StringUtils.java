/*
 * Static helpers that compare char ranges with strings and hash ranges into positive ints.
 */
package org.lorratra.util;

public class StringUtils {
	/** @return position of mismatch, or -1 */
	public static int mismatch(char[] a, int aStart, int aEnd, String b, int bStart, int bEnd) {
		// The result is an offset from both starts: "abc" against "ab" gives 2, the length at
		// which one range ends first.
		int l = Math.min(aEnd - aStart, bEnd - bStart);
		for (int i = 0; i < l; ++i)
			if (a[aStart + i] != b.charAt(bStart + i))
				return i;
		return l >= aEnd - aStart && l >= bEnd - bStart ? -1 : l;
	}

	/**
	 * Only b is lowercased, so a must already be lowercase: a "abc" matches b "ABC", but a "ABC"
	 * does not match b "abc".
	 */
	public static boolean equalsCI(String a, String b, int bStart, int bEnd) {
		if (a.length() != bEnd - bStart)
			return false;
		int l = a.length();
		for (int i = 0; i < l; ++i) {
			char ac = a.charAt(i), bc = b.charAt(bStart + i);
			if (ac != Character.toLowerCase(bc))
				return false;
		}
		return true;
	}

	public static boolean equalsCI(char[] a, int aStart, int aEnd, String b, int bStart, int bEnd) {
		int l = aEnd - aStart;
		if (l != bEnd - bStart)
			return false;
		for (int i = 0; i < l; ++i) {
			char ac = a[aStart + i], bc = b.charAt(bStart + i);
			if (ac != Character.toLowerCase(bc))
				return false;
		}
		return true;
	}

	/**
	 * Uses multiplier 43 with wrapping int overflow. The sign bit is then cleared and 0 becomes 1,
	 * so every result is at least 1.
	 */
	public static int hashcode(char[] a, int start, int end) {
		int ret = 0;
		for (int i = start; i < end; ++i)
			ret = 43 * ret + a[i];
		ret &= 0x7fffffff;
		if (ret == 0)
			ret = 1;
		return ret;
	}

	public static int hashcode(String a, int start, int end) {
		int ret = 0;
		for (int i = start; i < end; ++i)
			ret = 43 * ret + a.charAt(i);
		ret &= 0x7fffffff;
		if (ret == 0)
			ret = 1;
		return ret;
	}

	public static int hashcodeLC(String a, int start, int end) {
		int ret = 0;
		for (int i = start; i < end; ++i)
			ret = 43 * ret + Character.toLowerCase(a.charAt(i));
		ret &= 0x7fffffff;
		if (ret == 0)
			ret = 1;
		return ret;
	}
}
