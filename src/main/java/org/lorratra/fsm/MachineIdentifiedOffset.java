/*
 * Mutable start and end offsets tagged with a fixed machine id.
 */
package org.lorratra.fsm;

public class MachineIdentifiedOffset {
	public MachineIdentifiedOffset(int start, int end, int machineId) {
		this.start = start;
		this.end = end;
		this.machineId = machineId;
	}

	public int start;
	public int end;
	public final int machineId;
}
