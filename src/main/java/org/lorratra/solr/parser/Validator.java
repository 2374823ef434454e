package org.lorratra.solr.parser;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.lorratra.solr.parser.ast.ExclusionParsedSearch;
import org.lorratra.solr.parser.ast.NotParsedSearch;
import org.lorratra.solr.parser.ast.ParsedSearch;
import org.lorratra.solr.parser.ast.SearchContext;
import org.lorratra.solr.parser.ast.ValidationHelpers;

/**
 * Parses a search string into its top-level searches and normalizes them, collecting per-search
 * errors, warnings and normalized forms in a SearchValidation.
 */
public class Validator {
    private final SearchContext context;
    /**
     * Replaced by each parse; validate and getErrors use the last parse's validation.
     */
    private SearchValidation errors = new SearchValidation();

    public Validator(SearchContext context) {
        this.context = context;
    }

    /**
     * A query whose only searches are exclusions (NOT searches aside) is an error unless
     * allowStandaloneExclusions.
     */
    public ParsedSearch[] parse(String q, boolean allowStandaloneExclusions) {
        SplittingSearchValidation splitting = new SplittingSearchValidation(q);
        ParsedSearch[] parsed = new RawLorratraQueryParser(context).parse(q, splitting);
        // allMatch holds on an empty parse too, but then there is no search to mark.
        if (!allowStandaloneExclusions && Arrays.stream(parsed).allMatch(p -> p instanceof ExclusionParsedSearch)) {
            // NOT searches get no mark; only the other exclusions do.
            Arrays.stream(parsed).filter(p -> !(p instanceof NotParsedSearch)).forEach(p ->
                    splitting.addError(p.from(), p.to(), "You need at least one non-exclusion term in your query", false));
        }
        errors = splitting.validationFor(parsed);
        return parsed;
    }

    /**
     * Normalizes each search into its own validation; the result has the input's length and order,
     * with null for a search that normalizing dropped.
     */
    public ParsedSearch[] validate(ParsedSearch[] parsed) {
        ParsedSearch[] normalized = new ParsedSearch[parsed.length];
        // One visitor sees all searches, so scanConflicts can compare them after the loop.
        LorratraSearchVisitor visitor = new LorratraSearchVisitor(context, errors, null);
        for (int i = 0; i < parsed.length; i++) {
            // Search i's errors go to its own validation, which assumes parse ran on the same
            // searches.
            normalized[i] = parsed[i].normalize(errors.of(i));
            if (normalized[i] != null) {
                // reset(i) ties what the visitor records to search i.
                visitor.reset(i);
                normalized[i].visit(visitor);
            }
        }
        visitor.scanConflicts();
        // Stored with the nulls in place, so indexes still match the parsed searches.
        errors.setNormalized(normalized);
        return normalized;
    }

    public SearchValidation getErrors() {
        return errors;
    }

    /**
     * The words that the field's analyzer keeps from text, joined by single spaces.
     */
    public String tokenized(String text) {
        return ValidationHelpers.segment(context.analyzer, context.field, text).stream()
                .filter(s -> !s.stripped).map(s -> s.text).collect(Collectors.joining(" "));
    }
}
