package org.lorratra.nlp.integration;

/**
 * <p>The NlpSource interface defines members to retrieve
 * data identified by a string.</p>
 */
public interface NlpSource {
    /**
     * Returns data identified by the given string src.
     *
     * @param src a string that uniquely identifies
     *            the data to be retrieved
     * @return NLP data
     */
    NlpData getData(String src);
}
