/*
 * Enumerates machine states from START to END, each keeping its name as a string.
 */
package org.lorratra.fsm;

public enum State {
	START  ("START"),
	END    ("END"),
	QUANTITY ("QUANTITY"),
	SLASH ("SLASH"),
	SLASH_OR_END ("SLASH_OR_END"),
	PREFIX ("PREFIX");

	private final String name;

	State(String name) {
		this.name = name;
	}
}
