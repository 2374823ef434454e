/*
 * Collects errors in whole-query columns while a query is parsed, then redistributes them across
 * the top-level nodes. validationFor gives each node a TermValidation holding its slice of the
 * original text and every error lying wholly inside that slice, shifted to the slice start. Errors
 * that lie inside no node go to the shared error list.
 */
package org.lorratra.solr.parser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.lorratra.solr.parser.ast.ParsedSearch;

public class SplittingSearchValidation implements ValidationErrors {
    private final String originalSearch;
    private List<SearchValidation.Error> errors = new ArrayList<>();

    public SplittingSearchValidation(String originalSearch) {
        this.originalSearch = originalSearch;
    }

    @Override
    public void addError(int from, int to, String message, boolean warning) {
        errors.add(new SearchValidation.Error(from, to, message, warning));
    }

    public SearchValidation validationFor(ParsedSearch[] parsedSearch) {
        SearchValidation validation = new SearchValidation();
        HashSet<Integer> consumedErrors = new HashSet<>();
        for (int i = 0; i < parsedSearch.length; i++) {
            ParsedSearch p = parsedSearch[i];
            SearchValidation.TermValidation ve = validation.of(i, originalSearch.substring(p.from(), p.to()));
            for (int j = 0; j < errors.size(); j++) {
                // For node 'bar' at 4-7 in 'foo bar', an error at 4-7 becomes 0-3 in that term.
                if (p.from() <= errors.get(j).from && errors.get(j).to <= p.to()) {
                    ve.addError(errors.get(j).from - p.from(), errors.get(j).to - p.from(), errors.get(j).message, errors.get(j).warning);
                    consumedErrors.add(j);
                }
            }
            // Runs only after from() has been used for the substring and the error shifts.
            p.relocate(0);
        }
        for (int j = 0; j < errors.size(); j++) {
            if (!consumedErrors.contains(j)) {
                validation.errors.add(errors.get(j));
            }
        }
        return validation;
    }
}
