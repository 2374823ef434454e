/*
 * A no-argument task whose run method may throw any Exception.
 */
package org.lorratra.util;

public interface Runnable2 {
	void run() throws Exception;
}
