/*
 * Closeable source that writes its next data into a given buffer.
 */
package org.lorratra.solr.io;

import java.io.Closeable;
import java.io.IOException;

public interface Filler<T> extends Closeable {
	
	void fill(T buffer) throws IOException;
	
}
