/*
 * Holds the result of validating a search split into top-level terms: one TermValidation per term
 * with term-relative errors and its original and normalized text, plus errors and warnings that
 * carry no position. Terms are added through of(i, term), and setNormalized then pairs each node
 * with the term at the same index.
 */
package org.lorratra.solr.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.lorratra.solr.parser.ast.ParsedSearch;

public class SearchValidation {
    public List<TermValidation> terms = new ArrayList<>();
    public List<Error> errors = new ArrayList<>();
    public List<Error> warnings = new ArrayList<>();

    /**
     * Unpositioned entries use -1 for both bounds; the flag only labels the entry, which still
     * goes to errors.
     */
    public void addError(String message, boolean warning) {
        errors.add(new Error(-1, -1, message, warning));
    }

    public void addWarning(String message) {
        warnings.add(new Error(-1, -1, message, true));
    }

    /**
     * Inserts at index i and shifts later terms, so i must lie between 0 and the current size.
     */
    public TermValidation of(int i, String term) {
        TermValidation tv = new TermValidation();
        tv.originalTerm = term;
        terms.add(i, tv);
        return tv;
    }

    public TermValidation of(int i) {
        return terms.get(i);
    }

    /**
     * terms must already hold at least normalized.length entries; a null node leaves that term's
     * text empty because the builder is cleared first. I/O failures are rethrown unchecked.
     */
    public void setNormalized(ParsedSearch[] normalized) {
        try {
            StringBuilderWriter sbw = new StringBuilderWriter();
            for (int i = 0; i < normalized.length; i++) {
                sbw.getBuilder().setLength(0);
                ParsedSearch n = normalized[i];
                if (n != null) {
                    n.write(sbw);
                }
                terms.get(i).normalizedTerm = sbw.toString();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static class TermValidation implements ValidationErrors {
        public List<Error> errors = new ArrayList<>();
        public String originalTerm;
        public String normalizedTerm;
        /**
         * Flat list of from/to pairs, two entries per word.
         */
        public List<Integer> normalizedWordOffsets = new ArrayList<>();

        @Override
        public void addError(int from, int to, String message, boolean warning) {
            errors.add(new Error(from, to, message, warning));
        }

        @Override
        public void addNormalizedWordOffsets(int from, int to) {
            normalizedWordOffsets.add(from);
            normalizedWordOffsets.add(to);
        }
    }

    public static class Error {
        public int from;
        public int to;
        public String message;
        public boolean warning;

        public Error(int from, int to, String message, boolean warning) {
            this.from = from;
            this.to = to;
            this.message = message;
            this.warning = warning;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Error error = (Error) o;
            return from == error.from && to == error.to && warning == error.warning && Objects.equals(message, error.message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(from, to, message, warning);
        }

        @Override
        public String toString() {
            return (warning ? "Warning (" : "Error (") + from + "-" + to + "): " + message;
        }

        /**
         * Both bounds are inclusive of the node's span.
         */
        public boolean containedBy(ParsedSearch p) {
            return p.from() <= from && to <= p.to();
        }
    }
}
