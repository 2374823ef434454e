package org.lorratra.fsm;

/**
 * A condition stored with the state it starts from.
 */
public class Transition<T, U> {
	T startState;
	U condition;

	public Transition(T startState, U transition) {
		this.startState = startState;
		this.condition = transition;
	}

	public T getStartState() {
		return startState;
	}
}
