/*
 * Finds successive pattern matches in a tagged token sequence with one context-detection machine.
 * reset binds the tokens and clears the machine, and it must precede nextMatch. Each nextMatch
 * call then feeds tokens until the machine reaches END and returns the offsets from findFirst, or
 * null when the tokens run out without a match.
 */
package org.lorratra.ctakes;

import org.lorratra.fsm.IdentifiedOffsetEnabled;
import org.lorratra.fsm.Machine;
import org.lorratra.fsm.MachineIdentifiedOffset;
import org.lorratra.fsm.State;
import org.lorratra.nlp.TokenIterator;
import org.lorratra.nlp.TokenTagRecord;

public class PatternFinder {

	public static final MachineIdentifiedOffset NO_MATCH = new MachineIdentifiedOffset(-1, -1, -1);
	
	private final Machine<State, CharSequence> contextMachine;
	private TokenIterator tokenIterator;

	public PatternFinder() {
		contextMachine = new ContextDetectionMachine();
	}
	
	public void reset(TokenTagRecord tokens) {
		contextMachine.reset();
		tokenIterator = tokens == null ? null : new TokenIterator(tokens);
	}
	
	public MachineIdentifiedOffset nextMatch() {
		State state = null;
		MachineIdentifiedOffset ret = null;
		int skipped = 0;
		while (tokenIterator.hasNext()) {
			// The running total of tokens skipped during this call shifts both the start and end
			// offsets that the machine reports.
			skipped += tokenIterator.getSkipped();
			contextMachine.setStartOffsetCorrect(skipped);
			contextMachine.setEndOffsetCorrect(skipped);
			state = contextMachine.next(tokenIterator.next());
			if (state.equals(State.END)) {
				ret = getOffset();
				break;
			}
		}

		if (!tokenIterator.hasNext() && !State.END.equals(state)) {
			ret = endOfStream();
		}

		// Clearing an ended machine lets the next call begin a fresh match.
		contextMachine.resetIfEnded();

		return ret;
	}

	/*
	 * After the final token, the context machine is fed an end-of-stream marker
	 * so that a pattern ending at the last token can still reach the END state.
	 */
	private MachineIdentifiedOffset endOfStream() {
		return State.END.equals(contextMachine.next(ContextDetectionMachine.EndOfStream)) ?
					getOffset() : null;
	}
	
	private MachineIdentifiedOffset getOffset() {
		return ((IdentifiedOffsetEnabled)contextMachine).findFirst();
	}
}
