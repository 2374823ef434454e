/*
 * Declares a single processing step that may throw IOException.
 */
package org.lorratra.nlp;

import java.io.IOException;

public interface Tagger {
    void process() throws IOException;
}
