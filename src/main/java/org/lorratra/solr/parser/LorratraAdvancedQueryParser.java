/*
 * Turns a boolean search string into a Lucene query, or hands it to a Solr QueryParser when one is
 * given. Otherwise the string is split into parentheses, and/or/not operators and clauses. Clauses
 * go through a single-clause parser and, with the operators, into a postfix list by a
 * shunting-yard pass, which evaluate folds into Boolean and span queries. Errors collect in
 * instance lists that getErrors merges, shifting clause-level positions to positions in the whole
 * string. parse calls reset first, so one instance handles one query at a time.
 */
package org.lorratra.solr.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.lucene.queries.spans.SpanNotQuery;
import org.apache.lucene.queries.spans.SpanOrQuery;
import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.solr.parser.QueryParser;
import org.apache.solr.search.SyntaxError;
import org.lorratra.solr.parser.ast.SearchContext;

public class LorratraAdvancedQueryParser {

	private final SearchContext context;
	/**
	 * Pending operators and open parentheses during the shunting-yard pass.
	 */
	private final Stack<Operator> operatorStack = new Stack<>();
	/**
	 * Clauses and operators in postfix order, consumed by evaluate.
	 */
	private final List<Node> postfix = new ArrayList<>();
	/**
	 * Errors found here, already in positions of the whole string.
	 */
	private final List<SearchValidation.Error> errors = new ArrayList<>();
	/**
	 * Per-clause validation from the clause parser; getErrors adds the clause start to its
	 * positions.
	 */
	private final List<SearchValidationSegment> lorratraParserErrors = new ArrayList<>();

	private LorratraQueryParser parser;
	private QueryParser luceneParser;
	/**
	 * Set by a not token and consumed by the next clause; a second not before that is an error.
	 */
	private boolean not = false;

	public LorratraAdvancedQueryParser(SearchContext context, QueryParser luceneParser) {
		this.context = context;
		this.luceneParser = luceneParser;
	}

	public void reset() {
		operatorStack.clear();
		postfix.clear();
		errors.clear();
		lorratraParserErrors.clear();
		not = false;
		// The clause parser is only built when no Solr parser is given, since only the tokenizing
		// path calls it.
		if (luceneParser == null) {
			parser = new LorratraQueryParser(context);
			parser.allowStandaloneExclusions = true;
		}
	}

	/**
	 * Returns null on an error, which is recorded for getErrors; with a Solr parser the string
	 * goes to it as is.
	 */
	public Query parse(String qstr) {
		reset();
		if (luceneParser != null) {
			try {
				return luceneParser.parse(qstr);
			} catch (SyntaxError e) {
				errors.add(new SearchValidation.Error(0, qstr.length(), e.getMessage(), false));
				return null;
			}
		}
		Iterator<TokenOffset> tokenizer = new Tokenizer(qstr);
		while (tokenizer.hasNext()) {
			TokenOffset offset = tokenizer.next();
			// Lowercase is used only to match operators; clauses keep their original case.
			String token = qstr.substring(offset.start, offset.end);
			String lowerToken = token.toLowerCase();

			if (token.equals("(")) {
				operatorStack.push(new Operator(token, offset));
			} else if (token.equals(")")) {
				// Moves operators back to the matching "(" into postfix; reaching an empty stack
				// means no "(" was open.
				while (!operatorStack.isEmpty()
						&& !operatorStack.peek().operator.equals("(")) {
					Operator op = operatorStack.pop();
					postfix.add(new Node(null, op.operator, op.offset));
				}
				if (operatorStack.isEmpty()) {
					errors.add(new SearchValidation.Error(offset.start, offset.end,
							"Missing left parentheses", false));
					return null;
				}
				// Drops the "(" itself, so matched parentheses never reach postfix.
				operatorStack.pop();
			} else if (lowerToken.equals("or") || lowerToken.equals("and")) {
				// Only or pops pending and/or, so and binds tighter: "a and b or c" gives a b and
				// c or, while "a or b and c" gives a b c and or.
				while (!operatorStack.isEmpty()
						&& lowerToken.equals("or")
						&& (operatorStack.peek().operator.equals("and")
						|| operatorStack.peek().operator.equals("or"))) {
					Operator op = operatorStack.pop();
					postfix.add(new Node(null, op.operator, op.offset));
				}
				// Stored lowercase so evaluate can compare with "and".
				operatorStack.push(new Operator(lowerToken, offset));
			} else if (lowerToken.equals("not")) {
				if (not) {
					errors.add(new SearchValidation.Error(offset.start, offset.end,
							"More than one not operator", false));
					return null;
				}
				not = true;
			} else {
				// a pending "not" is passed to the single-clause parser as a leading backtick
				LorratraQueryParser.SingleQueryWrapper wrapper = parser.parseSingle(not ? "`" + token : token);
				not = false;
				// Each clause's own validation is kept with its token range so getErrors can shift
				// it into query positions.
				lorratraParserErrors.add(new SearchValidationSegment(parser.getErrors(), offset));
				// Even when the clause fails, its detailed errors were kept just above.
				if (wrapper == null) {
					errors.add(new SearchValidation.Error(offset.start, offset.end,
							"More than one phrase in a clause or error found in the clause", false));
					return null;
				} else {
					postfix.add(new Node(wrapper, null, offset));
				}
			}
		}
		// An unclosed "(" is flushed here too; evaluate reports it as a missing right parenthesis.
		while (!operatorStack.isEmpty()) {
			Operator op = operatorStack.pop();
			postfix.add(new Node(null, op.operator, op.offset));
		}
		// Reached for an empty or all-whitespace string, or a lone not; the error is recorded, yet
		// a match-all query is returned.
		if (postfix.isEmpty()) {
			errors.add(new SearchValidation.Error(0, qstr.length(),
					"Query string may be empty", false));
			return new MatchAllDocsQuery();
		}
		return evaluate(qstr);
	}

	public SearchValidation getErrors() {
		SearchValidation sv = new SearchValidation();
		if (!errors.isEmpty()) {
			sv.errors.addAll(errors);
		}
		if (!lorratraParserErrors.isEmpty()) {
			for (SearchValidationSegment segment: lorratraParserErrors) {
				SearchValidation ssv = segment.sv;
				// Clause positions are offset by the clause start, e.g. an error at 0..3 in a
				// clause starting at 10 becomes 10..13.
				int base = segment.offset.start;
				if (!ssv.errors.isEmpty()) {
					for (SearchValidation.Error err: ssv.errors) {
						err.from += base;
						err.to += base;
					}
					sv.errors.addAll(ssv.errors); 
				}
				if (!ssv.warnings.isEmpty()) {
					for (SearchValidation.Error w: ssv.warnings) {
						w.from += base;
						w.to += base;
					}
					sv.warnings.addAll(ssv.warnings);
				}
				for (SearchValidation.TermValidation tv: ssv.terms) {
					for (SearchValidation.Error tvErr: tv.errors) {
						tvErr.from += base;
						tvErr.to += base;
					}
				}
				sv.terms.addAll(ssv.terms);
			}
		}
		return sv;
	}

	/**
	 * Runs the postfix list on a stack: each clause is pushed, each and/or pops two operands and
	 * pushes their combination, and one result must remain.
	 */
	private Query evaluate(String qstr) {
		Stack<Query> stack = new Stack<>();
		for (Node node: postfix) {
			if (node.q != null) {
				stack.push(node.q);
			} else {
				// A "(" reaches postfix only when it was never closed.
				if (node.operator.equals("(")) {
					errors.add(new SearchValidation.Error(node.offset.start, node.offset.end,
							"Missing right parentheses", false));
					return null;
				}
				// Only and and or remain possible here, mapped to MUST and SHOULD.
				BooleanClause.Occur occur = node.operator.equals("and") ? BooleanClause.Occur.MUST :
						BooleanClause.Occur.SHOULD;
				if (stack.size() < 2) {
					errors.add(new SearchValidation.Error(node.offset.start, node.offset.end,
							"Missing operand for the logical operator", false));
					return null;
				}

				// The right operand is on top, so it is popped first.
				Query operand2 = stack.pop();
				Query operand1 = stack.pop();
				BooleanClause.Occur occur1 = occur;
				BooleanClause.Occur occur2 = occur;
				LorratraQueryParser.SingleQueryWrapper exclusion2 = null;
				LorratraQueryParser.SingleQueryWrapper exclusion1 = null;
				// A negative wrapper is an exclusion and stays wrapped; otherwise it is unwrapped,
				// and a not becomes MUST_NOT under and, or under or a SHOULD clause of match-all
				// minus the query.
				if (operand1 instanceof LorratraQueryParser.SingleQueryWrapper sqw) {
					exclusion1 = sqw;
					if (!sqw.negative) {
						operand1 = sqw.query;
						if (sqw.not) {
							occur1 = occur == BooleanClause.Occur.MUST ? BooleanClause.Occur.MUST_NOT :
									BooleanClause.Occur.SHOULD;
							if (occur1 == BooleanClause.Occur.SHOULD) {
								operand1 = wrapNotQuery(operand1, true);
							}
						}
						exclusion1 = null;
					}
				}

				if (operand2 instanceof LorratraQueryParser.SingleQueryWrapper sqw) {
					exclusion2 = sqw;
					if (!sqw.negative) {
						operand2 = sqw.query;
						if (sqw.not) {
							occur2 = occur == BooleanClause.Occur.MUST ? BooleanClause.Occur.MUST_NOT :
									BooleanClause.Occur.SHOULD;
							if (occur2 == BooleanClause.Occur.SHOULD) {
								operand2 = wrapNotQuery(operand2, true);
							}
						}
						exclusion2 = null;
					}
				}

				// Two exclusions merge into one wrapper holding a SpanOrQuery of both queries.
				if (exclusion1 != null || exclusion2 != null) {
					if (exclusion1 != null && exclusion2 != null) {
						stack.push(new LorratraQueryParser.SingleQueryWrapper(new SpanOrQuery(exclusion1.query, exclusion2.query), true,
								false));
					} else {
						// An exclusion under or is rejected; under and it cuts the other operand,
						// a span query becoming a SpanNotQuery and a Boolean query having each
						// span clause rewritten that way.
						if (occur == BooleanClause.Occur.SHOULD) {
							errors.add(new SearchValidation.Error(node.offset.start, node.offset.end,
									"Disjunction exclusion with regular terms match nothing", false));
							return null;
						} else {
							Query inclusive = exclusion1 == null ? operand1 : operand2;
							if (inclusive instanceof SpanQuery sq) {
								stack.push(new SpanNotQuery(sq, exclusion1 == null ? exclusion2.query : exclusion1.query));
							} else if (inclusive instanceof BooleanQuery bq) {
								stack.push(rewriteBooleanQuery(bq, exclusion1 == null ? exclusion2.query : exclusion1.query,
										node.offset.start, node.offset.end));
							} else {
								errors.add(new SearchValidation.Error(node.offset.start, node.offset.end,
										"Conjunction on exclusion with a non span query/boolean query is not implemented "
										+ inclusive.toString(), false));
							}
						}
					}
				} else {
					// Left-nested chains collapse into one query: "a or b or c" gives a b or c or,
					// and the second or finds a query of SHOULD clauses and appends c instead of
					// nesting.
					if (operand1 instanceof BooleanQuery bq1 && canFlatten(bq1, occur)) {
						BooleanQuery.Builder builder = new BooleanQuery.Builder();
						for (BooleanClause clause: bq1.clauses()) {
							builder.add(clause);
						}
						builder.add(operand2, occur2);
						stack.push(builder.build());
					} else {
						BooleanQuery.Builder builder = new BooleanQuery.Builder();
						builder.add(operand1, occur1);
						builder.add(operand2, occur2);
						stack.push(builder.build());
					}
				}
			}
		}

		// More than one result means operands with no operator between them, e.g. "a b".
		if (stack.size() > 1) {
			errors.add(new SearchValidation.Error(0, qstr.length(),
					"Query is incomplete", false));
			return null;
		}

		Query q = stack.pop();
		// A lone exclusion cannot be the whole query; a lone not clause becomes a pure MUST_NOT
		// query with no match-all clause.
		if (q instanceof LorratraQueryParser.SingleQueryWrapper sqw) {
			if (sqw.negative) {
				errors.add(new SearchValidation.Error(0, qstr.length(),
						"You need at least one non-exclusion term in your query", false));
				return null;
			}
			if (sqw.not) {
				return wrapNotQuery(sqw.query, false);
			} else {
				return sqw.query;
			}
		} else {
			return q;
		}
	}

	/**
	 * True when every clause has the given occur, and also for a query with no clauses.
	 */
	private boolean canFlatten(BooleanQuery bq, BooleanClause.Occur targetOccur) {
		for (BooleanClause clause: bq.clauses()) {
			if (clause.getOccur() != targetOccur) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Lucene matches nothing with MUST_NOT clauses alone, so matchAll adds a MUST match-all clause
	 * for use inside an or.
	 */
	private BooleanQuery wrapNotQuery(Query notQuery, boolean matchAll) {
		BooleanQuery.Builder builder = new BooleanQuery.Builder();
		if (matchAll) {
			builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		}
		builder.add(notQuery, BooleanClause.Occur.MUST_NOT);
		return builder.build();
	}

	/**
	 * Copies the clauses, wrapping each span clause in a SpanNotQuery with the exclusion; MUST_NOT
	 * clauses are dropped with an error while the rewrite goes on.
	 */
	private BooleanQuery rewriteBooleanQuery(BooleanQuery booleanQuery, SpanQuery negativeQuery, int from, int to) {
		BooleanQuery.Builder newQuery = new BooleanQuery.Builder();
		for (BooleanClause clause: booleanQuery.clauses()) {
			Query q = clause.getQuery();
			BooleanClause.Occur occur = clause.getOccur();
			if (occur == BooleanClause.Occur.MUST_NOT) {
				errors.add(new SearchValidation.Error(from, to, "Can not do exclude and not at the same time",
						false));
				continue;
			}
			if (q instanceof SpanQuery sq) {
				newQuery.add(new SpanNotQuery(sq, negativeQuery), clause.getOccur());
			} else {
				newQuery.add(q, clause.getOccur());
			}
		}
		return newQuery.build();
	}

	/**
	 * Splits on whitespace, makes each parenthesis its own token, and keeps whitespace and
	 * parentheses inside double quotes within the token.
	 */
	static class Tokenizer implements Iterator<TokenOffset> {

		private final String input;
		private int i;
		private int len;

		public Tokenizer(String raw) {
			input = raw;
			i = 0;
			len = raw.length();
			// Trailing whitespace is cut so hasNext turns false once only spaces remain.
			while (len >= 1 && Character.isWhitespace(raw.charAt(len - 1))) {
				len--;
			}
		}

		@Override
		public boolean hasNext() {
			return i < len;
		}

		@Override
		public TokenOffset next() {
			// No bound check is needed here: hasNext was true and trailing whitespace was cut, so
			// a non-space char lies before len.
			while (Character.isWhitespace(input.charAt(i))) {
				i++;
			}
			int last = i;
			char c = input.charAt(i);
			boolean isInDoubleQuote = false;
			if (isParentheses(c)) {
				i++;
			} else {
				// Each quote flips the in-quote flag, so a "b c" d gives the tokens a, "b c" and
				// d; an unclosed quote runs to the end.
				while (i < len && (isInDoubleQuote || (!Character.isWhitespace(c) && !isParentheses(c)))) {
					if (c == '"') {
						isInDoubleQuote = !isInDoubleQuote;
					}
					// Looks one char ahead; past the end 0 is used, and the loop stops anyway as i
					// reaches len.
					c = (i < len - 1) ? input.charAt(i + 1) : 0;
					i++;
				}
			}
			return new TokenOffset(last, i);
		}

		static boolean isParentheses(char c) {
			return c == '(' || c == ')';
		}
	}

	/**
	 * Half-open range of a token in the query string, as passed to substring.
	 */
	record TokenOffset(int start, int end) {}

	/**
	 * Pairs a clause's validation with its token range so getErrors can shift positions.
	 */
	record SearchValidationSegment(SearchValidation sv, TokenOffset offset) {}

	record Operator(String operator, TokenOffset offset) {}

	/**
	 * A clause when q is set, otherwise an operator or an unclosed "(".
	 */
	record Node(LorratraQueryParser.SingleQueryWrapper q, String operator, TokenOffset offset) {}
}
