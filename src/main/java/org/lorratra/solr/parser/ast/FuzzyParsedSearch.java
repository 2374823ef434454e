/*
 * Holds one fuzzy term with an edit limit of 0 to 2, writes it as "term~N" and turns it into a
 * Lucene FuzzyQuery wrapped for span use with the node's ordinal. Start and end positions are not
 * stored but read from the offset map, which relocate shifts. normalize splits the raw term into
 * plain terms and returns a plain term, a fuzzy term, or a phrase whose last word alone is fuzzy.
 * Matching checks compare term text and edit limit, lowercasing both sides when the other search
 * is not case-sensitive.
 */
package org.lorratra.solr.parser.ast;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.function.Function;

import org.apache.lucene.index.Term;
import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.lorratra.lucene.CustomSpanMultiTermQueryWrapper;
import org.lorratra.solr.parser.ValidationErrors;
import org.lorratra.solr.util.CaseSensitiveComparable;
import org.lorratra.solr.util.OffsetMap;

public class FuzzyParsedSearch implements ParsedSearch, CaseSensitiveComparable<FuzzyParsedSearch> {

  private final String term;

  /**
   * from() and to() read this map at offsets 0 and term.length().
   */
  private final long[] offsetMap;

  private int ordinal;

  private int maxEdit;

  private ParsedSearch[] singleTermSearches;

  private ParsedSearch parent;

  private SearchContext context;

  public FuzzyParsedSearch(SearchContext context, String arg, int maxEdit,
      long[] offsetMap) {
    this.context = context;
    this.term = arg;
    // Clamped to -1..2, and -1 then becomes 2, since Lucene's FuzzyQuery accepts at most 2 edits:
    // 5 gives 2, -3 gives -1 and then 2, and 1 stays 1.
    this.maxEdit = Math.clamp(maxEdit, -1, 2);
    ordinal = -1;
    this.offsetMap = offsetMap;

    if (this.maxEdit == -1) {
      this.maxEdit = 2;
    }

  }

  public FuzzyParsedSearch(SearchContext context, String arg, int maxEdit,
      long[] offsetMap, int ordinal) {
    this(context, arg, maxEdit, offsetMap);
    this.ordinal = ordinal;
  }

  @Override
  public void write(Writer w) throws IOException {
    w.write(term);
    w.write('~');
    w.write(String.valueOf(maxEdit));
  }

  @Override
  public int from() {
    return OffsetMap.map(offsetMap, 0, true);
  }

  @Override
  public int to() {
    return OffsetMap.map(offsetMap, term.length(), false);
  }

  @Override
  public void setParent(ParsedSearch parent) {
    this.parent = parent;
    this.context = parent.context();
  }

  @Override
  public SearchContext context() {
    return parent != null ? parent.context() : context;
  }

  @Override
  public boolean isSingleStar() {
    return false;
  }

  @Override
  public boolean isQuotes() {
    return false;
  }

  public String term() {
    return this.term;
  }

  @Override
  public ParsedSearch copy(SearchContext context) {
    // The stored ordinal is copied rather than getOrdinal(), so an unset -1 stays unset and is
    // later taken from the copy's parent.
    return new FuzzyParsedSearch(context, term, maxEdit, offsetMap, ordinal);
  }

  @Override
  public ParsedSearch[] singleTermSearches() {
    if (singleTermSearches == null) {
      // A fuzzy term is its own single term.
      singleTermSearches = new ParsedSearch[]{this};
    }
    return singleTermSearches;
  }

  @Override
  public boolean singleTermSearchesMustBePacked() {
    return true;
  }

  @Override
  public boolean matchesSupersetOf(ParsedSearch search) {
    // The first fuzzy or case-sensitive single term decides the result: a fuzzy one must have the
    // same text and edit limit, and a case-sensitive one is checked again on its argument.
    ParsedSearch[] terms = search.singleTermSearches();
    for (ParsedSearch term : terms) {
      if (term instanceof FuzzyParsedSearch fps) {
        return fps.term().equals(this.term) && fps.maxEdit == maxEdit;
      } else if (term instanceof CaseSensitiveParsedSearch csp) {
        return matchesSupersetOf(csp.arg());
      }
    }
    return false;
  }

  @Override
  public boolean matchesNoneOf(ParsedSearch search) {
    // Lowercased comparison is chosen when the other search's context is not case-sensitive.
    return matchesNoneOf(search, !search.context().caseSensitive);
  }

  private boolean matchesNoneOf(ParsedSearch search, boolean lowercase) {
    if (search instanceof FuzzyParsedSearch fps) {
      String term = fps.term();
      if (lowercase)
        term = term.toLowerCase();
      // Example: this "Paris"~1 against "paris"~1 in a case-insensitive context lowercases both to
      // "paris" with equal limits, so the result is false; against "paris"~2 it is true.
      return fps.maxEdit != maxEdit
          || !term.equals(lowercase ? this.term.toLowerCase() : this.term);
    } else if (search instanceof CaseSensitiveParsedSearch csp) {
      // Inside a case-sensitive wrapper the text is compared exactly.
      return matchesNoneOf(csp.arg(), false);
    } else {
      // Any other kind of search is treated as possibly overlapping.
      return false;
    }
  }

  @Override
  public ParsedSearch normalize(ValidationErrors errors) {
    // The raw term is split into plain terms using this node's offset map, so each piece keeps its
    // own positions.
    TermParsedSearch[] terms = ValidationHelpers.splitOnStripped(context(),
        this.term, errors, offsetMap);
    if (terms.length > 1) {
      // The warning goes into errors, but normalization continues and still returns a search.
      errors.addError(from(), to(),
          "Fuzzy can not be applied on a phrase, only the last term will be fuzzy",
          false);
    }

    // No kept token gives null, so the caller drops this search. With several terms and maxEdit 0,
    // only the first term is kept.
    if (terms.length == 0) {
      return null;
    }
    if (maxEdit == 0) {
      // Fuzzy of 0 is equal to exact.
      // So the first term is returned as a plain term.
      TermParsedSearch t = terms[0];
      t.setOrdinal(getOrdinal());
      return t;
    }

    // A single term keeps the fuzzy form, rebuilt from the split term's text and its offset map.
    if (terms.length == 1) {
      TermParsedSearch term = terms[0];
      return new FuzzyParsedSearch(context(), term.term(), maxEdit,
          term.offsetMap, getOrdinal());
    }

    // Example: "new yrok"~1 becomes a phrase of plain "new" and fuzzy "yrok"~1, spanning from the
    // start of "new" to the end of "yrok".
    ParsedSearch[] ps = Arrays.copyOf(terms, terms.length, ParsedSearch[].class);
    TermParsedSearch firstTerm = terms[0];
    TermParsedSearch lastTerm = terms[terms.length - 1];
    ps[ps.length - 1] = new FuzzyParsedSearch(context(), lastTerm.term(),
        maxEdit, lastTerm.offsetMap);
    return new PhraseParsedSearch(context(), ps, firstTerm.from(), lastTerm
        .to(), getOrdinal());

  }

  @Override
  public ParsedSearch distributeOverQuotes() {
    return this;
  }

  @Override
  public ParsedSearch distribute(SearchContext context,
      Function<ParsedSearch, ParsedSearch> f) {
    return new FuzzyParsedSearch(context, term, maxEdit, offsetMap,
        getOrdinal());
  }

  @Override
  public boolean equals(ParsedSearch search) {
    if (search instanceof FuzzyParsedSearch that) {
      return this.maxEdit == that.maxEdit && this.compareTo(that) == 0;
    } else {
      return false;
    }
  }

  @Override
  public SpanQuery toSpanQuery() {
    // The term gets the prefix from prependPrefix before it goes to FuzzyQuery, and the span
    // wrapper carries the resolved ordinal.
    return new CustomSpanMultiTermQueryWrapper<FuzzyQuery>(
        new FuzzyQuery(new Term(context.field, prependPrefix(context, term)),
            maxEdit),
        getOrdinal());
  }

  @Override
  public void relocate(int newFrom) {
    // Shifts the offset map by the distance between the current start and newFrom, after which
    // from() and to() read the new positions.
    OffsetMap.transform(this.offsetMap, 0, this.from() - newFrom);
  }

  @Override
  public void setOrdinal(int index) {
    ordinal = index;
  }

  @Override
  public int getOrdinal() {
    return ordinal == -1 && parent != null ? parent.getOrdinal() : ordinal;
  }

  @Override
  public void visit(ParsedSearchVisitor visitor) {
    visitor.consumeTerms(this, term);
  }

  public int getMaxEdit() {
    return maxEdit;
  }

  @Override
  public int compareTo(FuzzyParsedSearch n) {
    // Compares the two texts, with each side's case-sensitivity flag taken from its own stored
    // context.
    return compare(term, this.context.caseSensitive, n.term,
        n.context.caseSensitive);
  }

  @Override
  public int compareFirstN(FuzzyParsedSearch n, int firstN) {
    // Prefix comparison and similarity are not supported for fuzzy terms.
    throw new UnsupportedOperationException();
  }

  @Override
  public int similarity(FuzzyParsedSearch n) {
    throw new UnsupportedOperationException();
  }

}
