/*
 * Maps a token to a next state, or to null when it does not apply.
 */
package org.lorratra.fsm;

@FunctionalInterface
public interface Condition<T, U> {
	T nextState(U token);
}
