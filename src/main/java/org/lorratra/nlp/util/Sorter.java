package org.lorratra.nlp.util;

import java.util.ArrayDeque;

/**
 * An iterative quicksort over indexes [start, end), with an explicit stack instead of recursion.
 * It is not stable.
 */
public abstract class Sorter implements Comparator {

	public abstract void swap(int a, int b);
	
	/**
	 * Example usage:
	 * ...
	 * 		class MySorter extends Sorter {
	 * 		    public boolean lessThan(int i, int j) { return values1[i] < values1[j]; }
	 * 
	 *          public void swap(int i, int j) {
	 *	      		int temp = values1[i];
	 *	      		values1[i] = values1[j];
	 *	      		values1[j] = temp;
	 *          }
	 *      }
	 *      
	 *		new MySorter().sort(0, length);    	
	 * ...
	 * @param start
	 * @param end
	 */
	public void sort(int start, int end) {
		ArrayDeque<Integer> array = new ArrayDeque<Integer>();

		array.push(start);
		array.push(end);
		
		while (!array.isEmpty()) {
			end = array.pop();
			start = array.pop();
			if (end - start <= 1) {
				continue;
			}
			// Quicksort
			
			swap(start, (start + end) / 2);
	
			int pivot = start;
			int lower = start + 1;
			int upper = end - 1;
			
			while (lower < upper) {
				while (lower < upper && !lessThan(pivot, lower)) {
					lower++;
				}
				
				while (lower < upper && !lessThan(upper, pivot)) {
					upper--;
				}
				
				if (lower < upper) 
					swap(lower, upper);
			}
			// When partitioning stops, lower may hold an element not less than the pivot. The
			// pivot only moves there if the element is smaller.
			if (lessThan(lower, pivot)) 
				swap(lower, pivot);

			array.push(start);
			array.push(lower);
			
			// lower begins both subranges, so the pivot position is included in the right part
			// again.
			array.push(lower);
			array.push(end);
		}

	}

}
