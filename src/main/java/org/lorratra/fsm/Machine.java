/*
 * Generic finite state machine that subclasses define by registering transitions per state in
 * spec, which the constructor calls. next tries the current state's conditions and moves to a
 * non-null result, falling back to the start state when none applies. Once at the end state it
 * stays there until reset or resetIfEnded clears it. The offset corrections shift the positions
 * passed through correctStartOffset and correctEndOffset.
 */
package org.lorratra.fsm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public abstract class Machine<T, U> {
	protected Machine<T, U> container;
	Map<T, List<Transition<T, Condition<T, ? super U>>>> transitionMap = new HashMap<>();
	protected T currentState;
	protected int startOffsetCorrect;// correction to start offset consumed by the container machine
	protected int endOffsetCorrect; // correction to end offset consumed by the container machine
	T startState;
	T endState;

	public Machine(T startState, T endState) {
		this.startState = Objects.requireNonNull(startState);
		this.endState = Objects.requireNonNull(endState);
		// Because spec runs from this constructor, subclass field initializers have not yet run
		// when it executes.
		spec();
	}

	public T next(U token) {
		// The end state absorbs every further token until a reset.
		if (endState.equals(currentState)) return endState;

		// A null state means fresh or reset, and it is treated as the start state.
		if (currentState == null) currentState = startState;

		T prevState = currentState;
		currentState = transitionMap.get(currentState).stream()
				.map(p -> p.condition.nextState(token))
				.filter(Objects::nonNull)
				.findAny()
				.or(() -> Optional.of(startState))
				.get();
		// Re-feeding lets a token that breaks a partial match begin a new one; the nested call
		// starts from startState, so it never recurses again.
		if (prevState != startState && currentState == startState) {
			// the machine fell back to the start state; feed the same token again from there
			next(token);
		}
		return currentState;
	}

	public void reset() {
		startOffsetCorrect = 0;
		endOffsetCorrect = 0;
		// Null rather than startState, so that next begins lazily from the start.
		currentState = null;
	}

	public void resetIfEnded() {
		if (currentState != null && currentState.equals(endState)) {
			this.reset();
		}
	}
	public int correctStartOffset(int i) {
            return i + startOffsetCorrect;
	}
        
	/**
	 * For example, position 5 with an endOffsetCorrect of 2 reports 7.
	 */
	public int correctEndOffset(int i) {
            return i + endOffsetCorrect;
	}

	public T getCurrentState() {
		return currentState;
	}

	public T getStartState() {
		return startState;
	}

	public T getEndState() {
			return endState;
	}

	public void setContainer(Machine<T, U> m) {
		container = m;
	}

	public boolean isType(TokenType tt) {
		return false;
	}

	public boolean understandType(TokenType t) {
		return false;
	}

	public boolean hasParent() {
		return container != null;
	}
	public int getStartOffsetCorrect() {
		return startOffsetCorrect;
	}
	public void setStartOffsetCorrect(int startOffsetCorrect) {
		this.startOffsetCorrect = startOffsetCorrect;
	}
	public int getEndOffsetCorrect() {
		return endOffsetCorrect;
	}
	public void setEndOffsetCorrect(int endOffsetCorrect) {
		this.endOffsetCorrect = endOffsetCorrect;
	}
	
	protected void addMachine(Machine<T, U> m) {}

	/* Registers a transition under its start state. */
	protected void addTransition(Transition<T, Condition<T, ? super U>> transition) {
		transitionMap.computeIfAbsent(transition.getStartState(), k -> new ArrayList<>())
				.add(transition);
	}

	protected void addTransition(T from, T to, Function<U, Boolean> condition) {
		// Self-loops are rejected only here, not in the Transition overload.
		if (from.equals(to))
			throw new RuntimeException("Start state and end state can not be the same.");
		transitionMap.computeIfAbsent(from, k -> new ArrayList<>())
				.add(new Transition<T, Condition<T, ? super U>>(from, unary(condition, to)));
	}

	private Condition<T, ? super U> unary(Function<U, Boolean> condition, T nextState) {
		// A false condition yields null, which next filters out as no transition.
		return u -> condition.apply(u) ? nextState : null;
	}

	// to be defined in user defined machines
	protected void spec() {
	}
}
