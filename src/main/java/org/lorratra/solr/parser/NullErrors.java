/*
 * Implements ValidationErrors by discarding every error and warning given.
 */
package org.lorratra.solr.parser;

public class NullErrors implements ValidationErrors{
    @Override
    public void addError(int from, int to, String message, boolean warning) {
        // do nothing
    }
}
