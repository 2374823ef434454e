package org.lorratra.util;

import java.util.Comparator;
import java.util.List;

public class Comparators {
   /**
    * Useful for implementing comparators with nullable fields. Objects a and b
    * should only be null if their respective type allows it.
    * 
    * E.g. a is a Date (nullable), b is a Date (not-null)
    */
   public static int compareComparables(Object a, Object b) {
	  // Null sorts before any non-null value; two nulls are equal.
	  int c = Boolean.compare(a != null, b != null);
	  if (c != 0) {
		 return c;
	  }
	  if (a == null) {
		 return 0;
	  }
	  return ((Comparable) a).compareTo(b);
   }

   /**
    * Sorts the list, then keeps the first of each run of equal elements, compacting in place and
    * trimming the tail.
    */
   public static <T> void dedup(List<T> list, Comparator<T> comparator) {
	  if (list.size() < 2) {
		 return;
	  }
	  list.sort(comparator);
	  int j = 1;
	  int i;
	  for (i = 1; i < list.size(); i++) {
		 if (comparator.compare(list.get(i - 1), list.get(i)) != 0) {
			list.set(j++, list.get(i));
		 }
	  }
	  for (; j < i; j++) {
		 list.removeLast();
	  }
   }

   /**
    * True when sub appears in sup in order, not necessarily contiguous, matching each sub element
    * greedily at its first hit.
    */
   public static <T> boolean isSubsequenceOf(List<T> sub, List<T> sup, Comparator<T> comparator) {
	  if (sup.size() < sub.size()) {
		 return false;
	  }
	  if (sub.isEmpty()) {
		 return true;
	  }
	  int j = 0;
	  for (int i = 0; i < sup.size(); i++) {
		 if (comparator.compare(sub.get(j), sup.get(i)) == 0) {
			j++;
		 }
		 if (j == sub.size()) {
			break;
		 }
	  }
	  return j == sub.size();
   }
}
