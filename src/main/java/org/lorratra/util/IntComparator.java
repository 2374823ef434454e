/*
 * Subclasses define an order on int values, which a recursive quicksort uses. The list version
 * sorts an array of indices, so compare receives list indices, and then permutes the list in
 * place.
 */
package org.lorratra.util;

import java.util.List;

public abstract class IntComparator {
   public abstract int compare(int a, int b);

   public void sort(int[] array, int low, int high) {
	  if (low + 1 >= high) {
		 return;
	  }
	  // The middle element is the pivot; it is parked at low while the smaller values gather after
	  // it.
	  int p = (low + high) / 2;
	  int pivot = array[p];
	  array[p] = array[low];
	  int m = low;
	  for (int i = low + 1; i < high; i++) {
		 if (compare(array[i], pivot) < 0) {
			m++;
			int mx = array[m];
			array[m] = array[i];
			array[i] = mx;
		 }
	  }
	  array[low] = array[m];
	  array[m] = pivot;
	  sort(array, low, m);
	  sort(array, m + 1, high);
   }
   
   public <T> void sort(List<T> list) {
	  int[] array = new int[list.size()];
	  for (int i = 0; i < array.length; i++) {
		 array[i] = i;
	  }
	  sort(array, 0, array.length);
	  for (int i = 0; i < array.length; i++) {
		 if (array[i] != i) {
			// elem i must be moved
			T elemI = list.get(i);
			int j = i;
			// Walks one permutation cycle and marks each visited slot done by setting array[j] =
			// j.
			while (array[j] != i) {
			   int k = array[j];
			   list.set(j, list.get(k));
			   array[j] = j;
			   j = k;
			}
			list.set(j, elemI);
			array[j] = j;
		 }
	  }
   }
}
