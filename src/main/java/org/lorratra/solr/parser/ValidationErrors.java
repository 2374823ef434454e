package org.lorratra.solr.parser;

/**
 * Sink for the errors and warnings found while parsing and normalizing a search; offsets are
 * positions in the search text.
 */
public interface ValidationErrors {
    /**
     * warning true records a warning, false an error; from and to delimit the text.
     */
    void addError(int from, int to, String message, boolean warning);

    /**
     * Records where a normalized word stands in the search text; ignored unless a sink keeps it.
     */
    default void addNormalizedWordOffsets(int from, int to) {
    }
}
