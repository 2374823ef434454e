/*
 * Exclusion search that is written as a backtick followed by its argument. Two instances are equal
 * when their arguments are equal, whatever their positions. getInstance lets ExclusionParsedSearch
 * build new nodes of this same type.
 */
package org.lorratra.solr.parser.ast;

import java.io.IOException;
import java.io.Writer;

public class NotParsedSearch extends ExclusionParsedSearch
{
    public NotParsedSearch(SearchContext context, ParsedSearch arg, int from, int to) {
        super(context, arg, from, to);
    }

    public NotParsedSearch(SearchContext context, ParsedSearch arg, int from, int to, int ordinal) {
        super(context, arg, from, to, ordinal);
    }

    @Override
    public void write(Writer w) throws IOException {
        w.write('`');
        arg.write(w);
    }

    @Override
    public boolean equals(ParsedSearch other) {
        if (other instanceof NotParsedSearch that) {
            return arg.equals(that.arg);
        } else {
            return false;
        }
    }

   /**
    * Used by ExclusionParsedSearch to rebuild a node of this type with a new argument, span and
    * ordinal.
    */
   @Override
    public ExclusionParsedSearch getInstance(SearchContext context, ParsedSearch arg, int from, int to, int ordinal) {
        return new NotParsedSearch(context, arg, from, to, ordinal);
    }
}
