/*
 * Static timing totals, plus a printer that shows an int list's mean and the share of entries
 * holding each value.
 */
package org.lorratra.nlp.util;

import java.util.Arrays;

public class Stats {

	public static long totalGlobTime;
	public static long totalSentenceTime;
	public static long totalGlobMatcherUpdateTime;
	public static long totalGlobTaggingTime;

	public static void print(String label, IntList list) {
		int sum = 0;
		IntList histogram = new IntList();
		for (int i = 0; i < list.length; i++) {
			int x = list.items[i];
			sum += x;
			// Values must be non-negative, since each one indexes the histogram directly.
			if (histogram.items.length <= x)
				histogram.items = Arrays.copyOf(histogram.items, x * 2);
			histogram.items[x]++;
			histogram.length = Math.max(x + 1, histogram.length);
		}
		
		// For example, [1,1,3] prints an average of 1.67, then shares 0, 0.67, 0 and 0.33 for
		// values 0 to 3; an empty list prints NaN.
		System.out.println(label + " average: " + (double)sum/(double)list.length);
		for (int i = 0; i < histogram.length; i++) {
			System.out.println(i + ": " + histogram.items[i]/(double)list.length);
		}
	}
	
}
