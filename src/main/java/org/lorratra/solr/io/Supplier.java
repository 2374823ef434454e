/*
 * Value source whose get may throw any checked exception.
 */
package org.lorratra.solr.io;

public interface Supplier<T> {
	T get() throws Exception;
}
