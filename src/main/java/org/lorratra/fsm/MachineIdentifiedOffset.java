package org.lorratra.fsm;

/**
 * Holds start and end positions plus the id of the machine that matched.
 */
public class MachineIdentifiedOffset {
	public MachineIdentifiedOffset(int i, int j, int k) {
		start = i;
		end = j;
		machineId = k;
	}

	public int start;
	public int end;
	public final int machineId;
}
