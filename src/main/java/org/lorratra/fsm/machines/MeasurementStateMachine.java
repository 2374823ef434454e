package org.lorratra.fsm.machines;

import java.util.Set;

import org.lorratra.fsm.Machine;
import org.lorratra.fsm.State;
import org.lorratra.fsm.TokenType;

/**
 * Finds measurements: a number, a unit, and further units after slashes ("5 mg", "2.5 mg/kg",
 * "10 mg / dl"). The match ends at the first token after its last unit.
 */
public class MeasurementStateMachine extends Machine<State, CharSequence> {

	/**
	 * Units are compared lower-cased, so "MG" and "Mg" count too.
	 */
	private static final Set<String> UNITS = Set.of("mg", "g", "kg", "mcg", "ug", "ml", "l", "dl", "cc", "mmol",
			"meq", "iu", "unit", "units", "mm", "cm", "mmhg", "%", "min", "h", "hr", "day", "d");

	public MeasurementStateMachine() {
		super(State.START, State.END);
	}

	private static boolean isUnit(CharSequence token) {
		return UNITS.contains(token.toString().toLowerCase());
	}

	@Override
	protected void spec() {
		// This test reads the container's token type, not the text of t.
		addTransition(State.START, State.QUANTITY, t -> container.isType(TokenType.NUMBER));
		// A unit after a slash leads back here, so "mg/kg/min" chains.
		addTransition(State.QUANTITY, State.SLASH_OR_END, MeasurementStateMachine::isUnit);
		addTransition(State.SLASH_OR_END, State.SLASH, t -> "/".contentEquals(t));
		// Any token but "/" ends the match, so a unit needs a following token to be matched.
		addTransition(State.SLASH_OR_END, State.END, t -> !"/".contentEquals(t));
		addTransition(State.SLASH, State.SLASH_OR_END, MeasurementStateMachine::isUnit);
	}
}
