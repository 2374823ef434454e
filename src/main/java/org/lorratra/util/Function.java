/*
 * A one-method conversion from A to B whose apply may throw checked exceptions.
 */
package org.lorratra.util;

public interface Function<A, B> {
   B apply(A a) throws Exception;
}
