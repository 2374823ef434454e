/*
 * Mutable settings for one search: the analyzer, the field, the wildcard minimum length, case
 * sensitivity and prefixes for skipping tokenization.
 */
package org.lorratra.solr.parser.ast;

import org.apache.lucene.analysis.Analyzer;

public class SearchContext {
    public Analyzer analyzer;
    public String field;
    public int wildcardMinLength = 3;
    public boolean caseSensitive = false;
    public String[] skipTokenizationPrefix = null;

    /**
     * The new context shares the same analyzer instance and copies the field, wildcard length and
     * case flag.
     */
    public SearchContext copy() {
        SearchContext c = new SearchContext();
        c.analyzer = this.analyzer;
        c.field = this.field;
        c.wildcardMinLength = this.wildcardMinLength;
        c.caseSensitive = this.caseSensitive;
        return c;
    }
}
