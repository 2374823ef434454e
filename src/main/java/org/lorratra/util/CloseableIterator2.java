/*
 * A pull-style iterator that must also be closed after use.
 */
package org.lorratra.util;

public abstract class CloseableIterator2<T> extends Iterator2<T> implements AutoCloseable {}
