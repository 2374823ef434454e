/*
 * Pairs a source state with its condition; Machine groups transitions by that source state.
 */
package org.lorratra.fsm;

public class Transition<T, U> {
	T startState;
	U condition;

	public Transition(T startState, U condition) {
		this.startState = startState;
		this.condition = condition;
	}

	public T getStartState() {
		return startState;
	}
}
