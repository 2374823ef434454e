/*
 * Recognises month-name dates token by token through transitions registered with the Machine base
 * in spec(), each one a test on the current token. The day test also asks the machine's container
 * for the token's type, while the month and year tests look only at the text.
 */
package org.lorratra.fsm.machines;

import java.util.Set;

import org.lorratra.fsm.Machine;
import org.lorratra.fsm.State;
import org.lorratra.fsm.TokenType;

/**
 * Finds dates with a month name and a year, with an optional day before the month ("May 2010",
 * "5 March 2010"). The match ends at the first token after the year.
 */
public class MonthStateMachine extends Machine<State, CharSequence> {

	private static final Set<String> MONTHS = Set.of("january", "february", "march", "april", "may", "june", "july",
			"august", "september", "october", "november", "december", "jan", "feb", "mar", "apr", "jun", "jul", "aug",
			"sep", "sept", "oct", "nov", "dec");

	public MonthStateMachine() {
		super(State.START, State.END);
	}

	private static boolean isMonth(CharSequence token) {
		return MONTHS.contains(token.toString().toLowerCase());
	}

	/**
	 * The NUMBER check runs first, so parseInt only sees tokens already typed as numbers; "07"
	 * gives 7 and passes, while "32" fails the range test.
	 */
	private boolean isDay(CharSequence token) {
		return container.isType(TokenType.NUMBER) && token.length() <= 2 && Integer.parseInt(token.toString()) >= 1
				&& Integer.parseInt(token.toString()) <= 31;
	}

	/**
	 * Exactly four digits of any value: "2010" and "0000" pass, "10" does not.
	 */
	private static boolean isYear(CharSequence token) {
		return token.length() == 4 && token.chars().allMatch(Character::isDigit);
	}

	@Override
	protected void spec() {
		// A month may open the match directly, or a day may come first and lead to PREFIX, from
		// which only a month goes on.
		addTransition(State.START, State.QUANTITY, MonthStateMachine::isMonth);
		addTransition(State.START, State.PREFIX, this::isDay);
		addTransition(State.PREFIX, State.QUANTITY, MonthStateMachine::isMonth);
		addTransition(State.QUANTITY, State.SLASH_OR_END, MonthStateMachine::isYear);
		// Once the year is read, any following token leads to END.
		addTransition(State.SLASH_OR_END, State.END, t -> true);
	}
}
