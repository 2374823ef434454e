/*
 * Represents a search written with a leading "!", wrapping one argument that it links to itself
 * for context and ordinal lookups. copy, normalize and the distribute methods all build their
 * results through getInstance, so a subclass overriding it gets its own type back from each. The
 * matching and single-term methods throw UnsupportedOperationException, so callers must not reach
 * them with an exclusion node.
 */
package org.lorratra.solr.parser.ast;

import java.io.IOException;
import java.io.Writer;
import java.util.function.Function;

import org.apache.lucene.queries.spans.SpanQuery;
import org.lorratra.solr.parser.ValidationErrors;

public class ExclusionParsedSearch implements ParsedSearch {

  /**
   * Protected so subclasses can read the argument directly.
   */
  protected ParsedSearch arg;

  private int from, to;

  private int ordinal;

  private SearchContext context;

  private ParsedSearch parent;

  public ExclusionParsedSearch(SearchContext context, ParsedSearch arg,
      int from, int to) {
    this.context = context;
    this.arg = arg;
    // The context field is assigned first because arg.setParent(this) reads it through context()
    // while this node has no parent.
    arg.setParent(this);
    this.from = from;
    this.to = to;
    ordinal = -1;
  }

  public ExclusionParsedSearch(SearchContext context, ParsedSearch arg,
      int from, int to, int ordinal) {
    this(context, arg, from, to);
    setOrdinal(ordinal);
  }

  /**
   * Factory behind every rebuild in this class; overriding it changes the type produced by copy,
   * normalize, distribute and distributeOverQuotes.
   */
  public ExclusionParsedSearch getInstance(SearchContext context,
      ParsedSearch arg, int from, int to, int ordinal) {
    return new ExclusionParsedSearch(context, arg, from, to, ordinal);
  }

  @Override
  public int from() {
    return from;
  }

  @Override
  public int to() {
    return to;
  }

  @Override
  public void setParent(ParsedSearch parent) {
    this.parent = parent;
    context = parent.context();
    // Re-linked so the argument refreshes its context from the new parent chain.
    arg.setParent(this);
  }

  @Override
  public SearchContext context() {
    // The stored context is used only while the node has no parent.
    return parent != null ? parent.context() : context;
  }

  public ParsedSearch arg() {
    return arg;
  }

  @Override
  public void write(Writer w) throws IOException {
    w.write('!');
    arg.write(w);
  }

  @Override
  public boolean isSingleStar() {
    return false;
  }

  @Override
  public boolean isQuotes() {
    return false;
  }

  @Override
  public boolean matchesSupersetOf(ParsedSearch search) {
    // These four operations are not defined for an exclusion and fail as soon as they are called.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean matchesNoneOf(ParsedSearch search) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ParsedSearch[] singleTermSearches() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean singleTermSearchesMustBePacked() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ParsedSearch copy(SearchContext context) {
    return getInstance(context, arg.copy(context), from, to, getOrdinal());
  }

  @Override
  public ParsedSearch normalize(ValidationErrors errors) {
    ParsedSearch narg = arg.normalize(errors);
    if (narg == null) {
      return null;
    }
    // Uses context(), so the result carries the parent's context when a parent is set.
    return getInstance(context(), narg, from, to, getOrdinal());
  }

  @Override
  public boolean equals(ParsedSearch search) {
    if (search instanceof ExclusionParsedSearch that) {
      return this.arg.equals(that.arg);
    } else {
      return false;
    }
  }

  @Override
  public ParsedSearch distributeOverQuotes() {
    if (arg.isQuotes()) {
      // The distribution runs in the parent's context, so this branch requires a parent; each
      // quoted piece is wrapped in a new exclusion node.
      return arg.distribute(parent.context(),
          (a) -> getInstance(context, a, a.from(), a.to(), getOrdinal()));
    } else
      return this;
  }

  @Override
  public ParsedSearch distribute(SearchContext context,
      Function<ParsedSearch, ParsedSearch> f) {
    return getInstance(context, f.apply(arg), from, to, getOrdinal());
  }

  @Override
  public SpanQuery toSpanQuery() {
    return arg.toSpanQuery();
  }

  @Override
  public void relocate(int newFrom) {
    // Example: from 2 and to 5, relocated to 0, give d = -2 and the range 0..3.
    final int d = newFrom - from;
    from += d;
    to += d;
  }

  @Override
  public void setOrdinal(int index) {
    ordinal = index;
    arg.setOrdinal(index);
  }

  @Override
  public int getOrdinal() {
    return ordinal == -1 && parent != null ? parent.getOrdinal() : ordinal;
  }

  @Override
  public void visit(ParsedSearchVisitor visitor) {
    visitor.consumeSubSearch(this, arg);
  }

}
