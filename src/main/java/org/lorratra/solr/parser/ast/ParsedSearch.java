/*
 * Defines the contract for every node in a parsed search tree. A node can write itself as query
 * text, carries a source span and an ordinal, and resolves its context through its parent. It can
 * be normalized, copied, or rebuilt by distributing a function over its parts, and it can be
 * compared with other nodes for overlap and then turned into a Lucene span query. The default
 * methods add tokenization prefixes to terms, based on the context's case sensitivity and its list
 * of skipped prefixes.
 */
package org.lorratra.solr.parser.ast;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.function.Function;

import org.apache.lucene.queries.spans.SpanQuery;
import org.lorratra.solr.parser.ValidationErrors;

public interface ParsedSearch
{
    /** When a term is case-sensitive, prefix it with "TX_"
     *  - preserves case
     *  - can contain uppercase
     */
    String CASE_SENSITIVE_PREFIX = "TX_";
    /** When a term is case-insensitive (lower-case), prefix it with "tx_"
     *  - converts upper case to lower-case
     *  - cannot contain uppercase
     */
    String LOWER_CASE_PREFIX = "tx_";
    /** Tag term that flags negated terms. */
    String NEGATED_TAG = "POL_NEG";

    /**
     * Input that starts with a skipped prefix is returned unchanged. Otherwise a case-sensitive
     * context gets "TX_Foo", and any other context lowercases the input, giving "tx_foo".
     */
    default String prependPrefix(SearchContext context, String input) {
       if (shouldNotPrefix(context, input)) {
           return input;
       } else if (context.caseSensitive) {
            return CASE_SENSITIVE_PREFIX + input;
        } else {
            return LOWER_CASE_PREFIX + input.toLowerCase();
        }
    }

    default boolean shouldNotPrefix(SearchContext context, String input) {
        // A null list of skipped prefixes means every input is prefixed.
        return (context.skipTokenizationPrefix != null) &&
                Arrays.stream(context.skipTokenizationPrefix).anyMatch(input::startsWith);
    }

    /**
     * Does nothing by default, so a node that does not override it stays invisible to a
     * ParsedSearchVisitor.
     */
    default void visit(ParsedSearchVisitor visitor) {

    };

    void write(Writer w) throws IOException;

    int from();
    int to();

    void setParent(ParsedSearch parent);

    SearchContext context();

    boolean isSingleStar();

    boolean isQuotes();

    /**
     * True only for nodes that hold several searches; normalization of a negation uses this to
     * decide whether to distribute.
     */
    default boolean containsMultipleSearches() {
        return false;
    }

    ParsedSearch[] singleTermSearches();
    boolean singleTermSearchesMustBePacked();

    boolean matchesSupersetOf(ParsedSearch other);
    boolean matchesNoneOf(ParsedSearch other);

    boolean equals(ParsedSearch other);

    ParsedSearch normalize(ValidationErrors errors);
    ParsedSearch copy(SearchContext context);

    SpanQuery toSpanQuery();

    ParsedSearch distributeOverQuotes();

    ParsedSearch distribute(SearchContext context, Function<ParsedSearch, ParsedSearch> f);

    void relocate(int newStart);

    void setOrdinal(int index);
    int getOrdinal();
}
