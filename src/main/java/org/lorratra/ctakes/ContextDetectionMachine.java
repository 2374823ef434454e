/*
 * Runs several token-driven sub-machines, here a measurement machine and a month machine, side by
 * side over one token stream and reports where each one matched. Its own single START-to-END
 * transition is guarded by exec. exec feeds each token to every part, records start and end token
 * offsets per part in trackingInfo, and notes the first part to reach its end state. isType
 * answers token-type questions for the current token, checking NUMBER lazily with a regex. Results
 * are read through findBy or findFirst until reset or resetIfEnded clears them.
 */
package org.lorratra.ctakes;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.lorratra.fsm.IdentifiedOffsetEnabled;
import org.lorratra.fsm.Machine;
import org.lorratra.fsm.MachineIdentifiedOffset;
import org.lorratra.fsm.State;
import org.lorratra.fsm.TokenType;
import org.lorratra.fsm.machines.MeasurementStateMachine;
import org.lorratra.fsm.machines.MonthStateMachine;

public class ContextDetectionMachine extends Machine<State, CharSequence> implements IdentifiedOffsetEnabled {

  public final static CharBuffer EndOfStream = CharBuffer.wrap(new char[0]);

  private Map<TokenType, Pattern> patternMap;

  /**
   * Types confirmed for currentToken. exec clears the set, and before the first exec spec fills it
   * with every type, so isType then reports true for all.
   */
  private EnumSet<TokenType> tokenTypes;

  private List<Machine<State, CharSequence>> parts;

  private List<MachineIdentifiedOffset> trackingInfo;

  /**
   * Index of the current token, incremented by exec; only reset sets it back to -1.
   */
  private int currentPos = -1;

  /**
   * Index of the first part to reach its end state since the last clear; once it is set, exec
   * keeps returning true.
   */
  private int firstMatchedPartId = -1;

  private CharSequence currentToken;

  public ContextDetectionMachine() {
    super(State.START, State.END);
  }

  /**
   * Unlike resetIfEnded, this also resets the token position and fully resets every part.
   */
  public void reset() {
    super.reset();
    currentPos = -1;
    clear();
    parts.forEach(Machine::reset);
  }

  /**
   * Acts only after this machine has ended; it keeps currentPos counting and resets only the parts
   * that have ended.
   */
  public void resetIfEnded() {

    if (currentState.equals(State.END)) {
      super.reset();
      clear();
      parts.forEach(Machine::resetIfEnded);
    }
  }

  /**
   * The tracking entry's index matches the part's index in parts, and findBy relies on that.
   */
  protected void addMachine(Machine<State, CharSequence> machine) {
    machine.setContainer(this);
    parts.add(machine);
    trackingInfo.add(new MachineIdentifiedOffset(-1, -1, parts.size() - 1));
  }

  protected void spec() {

    parts = new ArrayList<>();

    trackingInfo = new ArrayList<>();

    tokenTypes = EnumSet.allOf(TokenType.class);

    addTransition(State.START, State.END, this::exec);

    // Optional minus, then either plain digits without a leading zero or comma-grouped thousands,
    // then an optional fraction: "1,234.5" and "0" match, while "01", "-0" and "1,23" do not.
    patternMap = Map.of(TokenType.NUMBER, Pattern.compile("^(?:-(?:[1-9](?:\\d{0,2}(?:,\\d{3})+|\\d*))|(?:0|(?:[1-9](?:\\d{0,2}(?:,\\d{3})+|\\d*))))(?:\\.\\d+|)$"));

    addMachine(new MeasurementStateMachine());

    addMachine(new MonthStateMachine());
  }

  /**
   * Tests the current token against the type's pattern and caches a hit until the next exec; types
   * with no pattern are never added here.
   */
  public boolean isType(TokenType type) {

    if (!tokenTypes.contains(type)) {

      if (patternMap.containsKey(type)) {

        if (patternMap.get(type).matcher(currentToken).matches()) {
          tokenTypes.add(type);
        }
      }
    }

    return tokenTypes.contains(type);
  }

  public boolean understandType(TokenType type) {
    return (patternMap != null) && patternMap.containsKey(type);
  }

  /**
   * For each part, leaving its start state, or staying in the same non-start state, opens a match
   * at the corrected current position and clears its end. Reaching the end state fixes the
   * corrected start and end. Each part is then reset if it has ended, so it can start again on the
   * next token.
   */
  private boolean exec(CharSequence cb) {

    currentToken = cb;
    currentPos++;
    tokenTypes.clear();

    for (int i = 0; i < parts.size(); i++) {

      Machine<State, CharSequence> machine = parts.get(i);
      State prev = machine.getCurrentState();
      State st = machine.next(cb);

      if (started(prev, st, i) || restarted(prev, st, i)) {

        trackingInfo.get(i).start = machine.correctStartOffset(currentPos) + startOffsetCorrect;

        // clear end info
        trackingInfo.get(i).end = -1;

      } else if (st.equals(machine.getEndState())) {

        trackingInfo.get(i).start = machine.correctStartOffset(trackingInfo.get(i).start);
        trackingInfo.get(i).end = machine.correctEndOffset(currentPos) + endOffsetCorrect;

        if (firstMatchedPartId == -1) {
          firstMatchedPartId = i;
        }
      }

      machine.resetIfEnded();
    }

    return firstMatchedPartId != -1;
  }

  private boolean started(State prev, State current, int machineId) {

    Machine<State, CharSequence> machine = parts.get(machineId);

    return ((prev == null) || prev.equals(machine.getStartState())) && (!current.equals(machine.getStartState()) && !current.equals(machine.getEndState()));
  }

  private boolean restarted(State prev, State current, int machineId) {

    Machine<State, CharSequence> machine = parts.get(machineId);

    return ((prev != null) && (!prev.equals(machine.getStartState())) && prev.equals(current));
  }

  /**
   * Returns an entry only when its start is below its end, i.e. a finished match; open or unset
   * entries with -1 bounds give null.
   */
  public MachineIdentifiedOffset findBy(int machineId) {
    return ((trackingInfo != null) && (trackingInfo.size() > machineId)) && (trackingInfo.get(machineId).start < trackingInfo.get(machineId).end) ? trackingInfo.get(machineId)
        : null;
  }

  public MachineIdentifiedOffset findFirst() {
    return firstMatchedPartId > -1 ? findBy(firstMatchedPartId) : null;
  }

  public int machineCount() {
    return parts.size();
  }

  private void clear() {
    firstMatchedPartId = -1;
    currentToken = null;
    tokenTypes.clear();
  }
}
