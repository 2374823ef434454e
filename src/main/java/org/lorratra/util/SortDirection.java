/*
 * Two constants naming ascending and descending sort direction.
 */
package org.lorratra.util;

public enum SortDirection {
	ASC,
	DESC;
}
