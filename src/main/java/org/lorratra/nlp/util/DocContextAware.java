/*
 * Receives the parsed document context through inform; prefixTokens reports a boolean setting.
 */
package org.lorratra.nlp.util;

public interface DocContextAware {
	boolean prefixTokens();

	void inform(DocumentPartitioner.DocumentContext documentContext);
}
