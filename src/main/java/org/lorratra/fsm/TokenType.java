/*
 * Token kinds that a machine can be asked about through isType and understandType.
 */
package org.lorratra.fsm;

public enum TokenType {
	NONE, NUMBER
}
