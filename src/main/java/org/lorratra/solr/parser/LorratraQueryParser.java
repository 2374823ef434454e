/*
 * Turns a search string into a Lucene query. A fresh Validator parses the string into top-level
 * ParsedSearch items, and validation may null some of them. Positive items are ORed as spans,
 * plain exclusions are subtracted from them with SpanNotQuery, and NOT searches become a MUST_NOT
 * clause of an outer BooleanQuery. The grouped overload builds one clause per named group and
 * records the group order, and every parse appends span queries to termQueries. getErrors reports
 * on the latest parse.
 */
package org.lorratra.solr.parser;

import static java.util.stream.Collectors.collectingAndThen;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.partitioningBy;
import static java.util.stream.Collectors.toList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.lucene.queries.spans.SpanNotQuery;
import org.apache.lucene.queries.spans.SpanOrQuery;
import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.lorratra.solr.parser.ast.ExclusionParsedSearch;
import org.lorratra.solr.parser.ast.NotParsedSearch;
import org.lorratra.solr.parser.ast.ParsedSearch;
import org.lorratra.solr.parser.ast.SearchContext;

public class LorratraQueryParser {

  /**
   * Zero-length array used only to give toArray its element type.
   */
  private static final SpanQuery[] SPAN_QUERY_ARRAY = new SpanQuery[0];
  /**
   * Null until the first parse; after that it is replaced by each _parse call.
   */
  private Validator validator;
  private final SearchContext context;
  /**
   * Group names in the order their clauses were added, which follows the map built by groupingBy
   * rather than the order of the groups argument.
   */
  private List<String> parsedGroups;
  /**
   * Never cleared, so entries from successive parse calls accumulate here.
   */
  public List<SpanQuery> termQueries;

  /**
   * Handed to the Validator on every _parse call.
   */
  public boolean allowStandaloneExclusions = false;

  public LorratraQueryParser(SearchContext context) {
    this.context = context;
    this.parsedGroups = new ArrayList<>();
    this.termQueries = new ArrayList<>();
  }

  public Query parse(String q) {
    ParsedSearch[] parsed = _validate(_parse(q));

    // true: positive searches, false: exclusions and NOT searches
    var polarity = Arrays.stream(parsed)
        .filter(Objects::nonNull)
        .collect(Collectors.partitioningBy(p -> !(p instanceof ExclusionParsedSearch), Collectors.toList()));

    // Null when no positive item survived validation.
    SpanQuery positive = polarity.get(true).size() > 0
        ? polarity.get(true)
            .stream()
            .map(ParsedSearch::toSpanQuery)
            .collect(Collectors.collectingAndThen(Collectors.toList(), this::toSpanOr))
        : null;

    // Both keys are always present after partitioningBy; an empty side maps to null instead of an
    // empty SpanOrQuery.
    Map<Boolean, SpanQuery> excludePlusNot = polarity.get(false)
        .stream()
        .collect(partitioningBy(p -> !(p instanceof NotParsedSearch),
            Streams.collectByStream(s -> s
                .map(ParsedSearch::toSpanQuery)
                .collect(collectingAndThen(
                    toList(), l -> l.isEmpty() ? null : toSpanOr(l))))));

    SpanQuery exclude = excludePlusNot.get(true);
    SpanQuery not = excludePlusNot.get(false);

    // With "a !b" this gives SpanNot(a, b). With only NOT items it gives match-all so the MUST_NOT
    // below has something to subtract from. Exclusions with no positive item give null, and so do
    // no items at all.
    Query query = exclude == null
        ? (positive == null ? (not != null ? new MatchAllDocsQuery() : null) : positive)
        : (positive == null ? null : new SpanNotQuery(positive, exclude));

    // Only a span result is recorded; a match-all placeholder is not.
    if (query instanceof SpanQuery spanQuery)
      termQueries.add(spanQuery);

    // NOT items remove whole documents here, unlike exclusions, which only remove matching spans.
    if (not != null && query != null)
      query = new BooleanQuery.Builder()
          .add(query, BooleanClause.Occur.MUST)
          .add(not, BooleanClause.Occur.MUST_NOT)
          .build();

    // An empty or exclusion-only search yields no matches rather than null.
    return query == null ? new MatchNoDocsQuery() : query;
  }

  public Query parse(String q, String[] groups, Occur occur) {
    if (groups == null)
      return parse(q);
    final ParsedSearch[] _parsed = _parse(q);
    // Ordinals count positive items only and are set before validation, so they stay stable even
    // if validation later nulls some items.
    int j = 0;
    for (int i = 0; i < _parsed.length; i++)
      if (!(_parsed[i] instanceof ExclusionParsedSearch))
        _parsed[i].setOrdinal(j++);

    List<Integer> positivePositions = IntStream.range(0, _parsed.length).filter(i -> !(_parsed[i] instanceof ExclusionParsedSearch)).boxed().toList();

    // groups[k] belongs to the k-th positive item, so "a b !c" needs exactly two groups.
    if (groups.length != positivePositions.size()) {
      throw new RuntimeException("Colors and top-level positive queries don't match in length!  Needed: "
          + positivePositions.size()
          + " but found: " + groups.length);
    }

    final var parsed = _validate(_parsed);

    // true: exclusions, false: NOT searches
    Map<Boolean, SpanQuery> excludePlusNot = Arrays.stream(parsed)
        .filter(p -> p instanceof ExclusionParsedSearch)
        .collect(partitioningBy(p -> !(p instanceof NotParsedSearch),
            Streams.collectByStream(s -> s
                .map(ParsedSearch::toSpanQuery)
                .collect(collectingAndThen(
                    toList(), l -> l.isEmpty() ? null : toSpanOr(l))))));

    SpanQuery negative = excludePlusNot.get(true);
    SpanQuery not = excludePlusNot.get(false);

    // For groups ["red","blue","red"] over positives a, b, d, red becomes SpanOr(a, d) and blue
    // becomes b, and each result is minus the shared exclusion span.
    Map<String, SpanQuery> colorToSpanOr = IntStream.range(0, groups.length)
        .filter(i -> parsed[positivePositions.get(i)] != null)
        .boxed()
        .collect(
            groupingBy(i -> groups[i],
                Streams.collectByStream(s -> s
                    .map(i -> parsed[positivePositions.get(i)])
                    .map(ParsedSearch::toSpanQuery)
                    .collect(collectingAndThen(
                        toList(), l -> {
                          SpanQuery positive = toSpanOr(l);
                          return (negative == null) ? positive : new SpanNotQuery(positive, negative);
                        })))));

    // One entry per positive position; the null placeholder keeps termQueries aligned with groups.
    for (Integer i : positivePositions) {
      final var query = parsed[i];
      if (query == null) {
        termQueries.add(null);
        continue;
      }
      SpanQuery p = query.toSpanQuery();
      termQueries.add((negative == null) ? p : new SpanNotQuery(p, negative));
    }

    final BooleanQuery query;
    // With no groups but a NOT item, a match-all clause gives the MUST_NOT something to act on.
    if (groups.length == 0 && not != null) {
      query = new BooleanQuery.Builder()
          .add(new MatchAllDocsQuery(), occur)
          .build();
    } else {
      parsedGroups = new ArrayList<>(colorToSpanOr.keySet());
      // Each group's span becomes one clause with the caller's occur.
      query = parsedGroups
          .stream()
          .map(colorToSpanOr::get)
          .collect(toBuilder(new BooleanQuery.Builder(), (b, s) -> b.add(s, occur), BooleanQuery.Builder::build));
    }
    // The NOT items sit beside the group query, removing documents regardless of group.
    if (not != null)
      return new BooleanQuery.Builder()
          .add(query, occur)
          .add(not, BooleanClause.Occur.MUST_NOT)
          .build();

    return query;
  }

  /**
   * Returns null unless there is exactly one top-level search and validation kept it. NOT is
   * checked before exclusion because it is also an ExclusionParsedSearch.
   */
  public SingleQueryWrapper parseSingle(String q) {
    ParsedSearch[] parsed = _validate(_parse(q));
    if (parsed.length != 1 || parsed[0] == null)
      return null;

    final var query = parsed[0];
    final var baseQuery = query.toSpanQuery();
    if (query instanceof NotParsedSearch)
      return new SingleQueryWrapper(baseQuery, false, true);
    if (query instanceof ExclusionParsedSearch)
      return new SingleQueryWrapper(baseQuery, true, false);
    return new SingleQueryWrapper(baseQuery, false, false);
  }

  public List<String> getOrderedGroups() {
    return this.parsedGroups;
  }

  /**
   * A single span is returned unwrapped; callers only pass non-empty lists.
   */
  private SpanQuery toSpanOr(List<SpanQuery> positive) {
    if (positive.size() == 1)
      return positive.getFirst();
    return new SpanOrQuery(positive.toArray(SPAN_QUERY_ARRAY));
  }

  /**
   * Gives an empty SearchValidation before any parse has run.
   */
  public SearchValidation getErrors() {
    return validator != null ? this.validator.getErrors() : new SearchValidation();
  }

  /**
   * A new Validator per call keeps errors from earlier searches out of getErrors.
   */
  private ParsedSearch[] _parse(String search) {
    this.validator = new Validator(this.context);
    return validator.parse(search, allowStandaloneExclusions);
  }

  /**
   * Must follow _parse, because it uses the validator that call created.
   */
  private ParsedSearch[] _validate(ParsedSearch[] search) {
    return validator.validate(search);
  }

  /**
   * The supplier returns the same builder every time, so one collector serves one sequential
   * collection; the combiner just keeps the first builder.
   */
  private <T, A, R> Collector<T, A, R> toBuilder(A builder, BiConsumer<A, T> adder, Function<A, R> build)
  {
    return new Collector<>()
    {
      @Override
      public Supplier<A> supplier() { return () -> builder; }

      @Override
      public BiConsumer<A, T> accumulator() { return adder; }

      @Override
      public BinaryOperator<A> combiner() { return (a, b) -> a; }

      @Override
      public Function<A, R> finisher() { return build; }

      @Override
      public Set<Characteristics> characteristics() { return Collections.emptySet(); }
    };
  }
  /**
   * Carries a single search's span with flags telling whether it was an exclusion or a NOT search;
   * equality and hashing cover all three fields.
   */
  public static class SingleQueryWrapper extends Query {
    public SpanQuery query;
    public boolean negative;
    public boolean not;

    public SingleQueryWrapper(SpanQuery q, boolean isExclusion, boolean isNot) {
      this.query = q;
      this.negative = isExclusion;
      this.not = isNot;
    }

    // exclusions are prefixed with "!", NOT searches with "`"
    @Override
    public String toString(String s) {
      // parseSingle never sets both flags, so a NOT search prints "`" followed by the span text,
      // without "!".
      String neg = negative ? "!" : "";
      String not = this.not ? "`" : "";
      return neg + not + query.toString(s);
    }

    @Override
    public void visit(QueryVisitor queryVisitor) {
      // Visiting goes straight to the wrapped span, so visitors see its terms as if it were
      // unwrapped.
      query.visit(queryVisitor);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null || getClass() != obj.getClass()) return false;
      SingleQueryWrapper that = (SingleQueryWrapper) obj;
      return negative == that.negative && not == that.not && Objects.equals(query, that.query);
    }

    @Override
    public int hashCode() {
      return Objects.hash(query, negative, not);
    }
  }
}
