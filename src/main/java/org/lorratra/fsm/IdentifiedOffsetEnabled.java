/*
 * Lets a machine report how many machines it holds and their match offsets, either the first or by
 * id.
 */
package org.lorratra.fsm;

public interface IdentifiedOffsetEnabled {
	int machineCount();
	MachineIdentifiedOffset findFirst();
	MachineIdentifiedOffset findBy(int id);
}
