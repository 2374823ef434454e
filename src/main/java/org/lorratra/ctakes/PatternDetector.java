package org.lorratra.ctakes;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.lorratra.fsm.Machine;
import org.lorratra.nlp.TokenIterator;
import org.lorratra.nlp.TokenTagRecord;

/**
 * 
 * return start index and end index of a sentence
 * 
 * this class is thread safe if this class and machines are not shared.
 *
 */
public class PatternDetector<T> {
    // NO_MATCH carries constant values. We need only one instance of that.
    public static final MatchInfo NO_MATCH = new MatchInfo(-1, -1, -1);
    
    /**
     * Returned by match when no machine reaches its end state, instead of null.
     */
    static final int[] empty = {};
    /**
     * Fed as one extra token after the last real token, so a machine can still finish a pattern
     * that ends at the last token.
     */
    static final CharBuffer emptyCb = CharBuffer.wrap("");

    List<Machine<T, CharSequence>> machines = new ArrayList<>();
    /**
     * One MatchInfo per machine, at the same index as its machine; nextMatch returns these shared
     * objects, so each later call overwrites them.
     */
    List<MatchInfo> trackingInfo = new ArrayList<>();
    TokenIterator tokenIterator;
    int currentPos = -1;
    int length = -1;
    
    /**
     * 
     * @param machine
     *            a detectionMachine that can be a finite state machine which
     *            reaches an STATE.END state if and only if an object has that
     *            property
     */
    public  void addMachine(Machine<T,CharSequence> machine) {
        machines.add(machine);
        // The id is the machine's index in machines.
        trackingInfo.add(new MatchInfo(-1, -1, machines.size()-1));
    }

    /**
     * Resets all machines. After calling this method, instance can be processed with
     * nextMatch() method.
     */
    public  void resetMachines() {
        machines.forEach(Machine::reset);
    }
    
    /**
     * Must be called before nextMatch, which uses tokenIterator and length without a null check.
     */
    public  void resetMachines(TokenTagRecord tokens) {
        resetMachines();
        currentPos = -1;
        length = tokens.tokens.length;
        tokenIterator = new TokenIterator(tokens);
    }
    
    /** 
     * Matches machine with the tokens. If match is found at the last token,
     * then the machines will be reset, however, if you call nextMatch() one more
     * time, then there won't be any record for machines that were in matching 
     * state as we already cleaned up the data. From the user code, after you 
     * find a match, you must call resetMachines() to set the processor on the next instance.
     * @return null or the match info of the first machine that reached its end state
     */
    public  MatchInfo nextMatch() {
        int matchPos = -1;
        
        // Once every token has been read, later calls only feed the empty buffer.
        if (tokenIterator.hasNext()) {
            for ( ; tokenIterator.hasNext(); ) {//this loop offsets one item from tokenIterator
                ++currentPos;
                int m = updateMachines(tokenIterator.next());             
                if (m != -1) { matchPos = m; break; }
            }
        } else {
            //when the matching has not been found at the end and still waiting for it, then we will feed machine with a CharSequence statement
            matchPos = updateMachines(emptyCb);
        }

        // When several machines end on the same token, only the lowest index is reported.
        return matchPos == -1 ? null : trackingInfo.get(matchPos); 
    }
    
    private int updateMachines(CharBuffer cb) {
        int matchPos = -1;
        for (int i = 0; i < machines.size(); ++i) {
            var machine = machines.get(i);
            T prev = machine.getCurrentState();
            T st = machine.next(cb);
            //check a machine entered non-START and non-END state for the first time
            if (machinePrimed(prev, st, i) || machineRestarted(prev, st, i)) {
                //if first time entered non-start and non-end state, set start index
                trackingInfo.get(i).start = currentPos;
                //since machine restarted for unexpected token at the same, then reset the end position as well
                trackingInfo.get(i).end = -1;
            } else { //machine is either in START or END state
                // When the machine ends, start keeps the position recorded when the pattern began.
                if (st.equals(machine.getEndState())) {
                    //assign position of the end
                    trackingInfo.get(i).end = machine.correctEndOffset(currentPos);
                    //multiple machines may reach to the end state at the same time
                    if (matchPos == -1) {
                        matchPos = i;
                    }
                }
            }
            // Resets after the end position is recorded, so an ended machine starts fresh on the
            // next token.
            machine.resetIfEnded();
        }

        return matchPos;
    }

    /**
     * Returns the span from the first machine that matches, or an empty array; runs every machine
     * on its own new iterator.
     */
    public  int[] match(TokenTagRecord tokens) {
        return machines.stream()
                .map(m -> match(m, tokens, 0))
                .filter(Objects::nonNull)
                .findAny()
                .or(() -> Optional.of(empty))
                .get();
    }

    /**
     * Matches ending at or before target are skipped by the private match method, which then
     * resets the machine.
     */
    public  boolean overlap(TokenTagRecord tokens, int target) {
        return machines.stream()
                .map(m -> match(m, tokens, target))
                .filter(Objects::nonNull)
                .anyMatch(is -> is[0] <= target && target < is[1]);
    }

    private boolean machinePrimed(T prev, T current, int machineId) {
        Machine<T, CharSequence> machine = machines.get(machineId);
        return (prev == null || prev.equals(machine.getStartState())) && 
               !current.equals(machine.getStartState()) && 
               !current.equals(machine.getEndState());
    }
    
    private boolean machineRestarted(T prev, T current, int machineId) {
        Machine<T, CharSequence> machine = machines.get(machineId);
        return prev != null && !prev.equals(machine.getStartState()) && prev.equals(current);
    }

    /**
     * Returns {start, corrected end} for the first match ending after targetIndex, or null if
     * there is none.
     */
    private  int[] match(Machine<T, CharSequence> machine, TokenTagRecord tokenRecord, int targetIndex) {
        var iterator = new TokenIterator(tokenRecord);
        // An earlier call may have left the machine in its end state.
        machine.reset();
        T ret = machine.getStartState();
        var startState = machine.getStartState();
        var endState = machine.getEndState();
        int startIdx = -1;
        int i = 0;
        for (; iterator.hasNext(); ) {
            ret = machine.next(iterator.next());
            if (startIdx == -1 && !ret.equals(startState) && !ret.equals(endState)) {
                startIdx = i;
            }
            ++i;
            if (ret.equals(endState)) {
                // i has already been incremented here, so it is the index just past the token that
                // ended the match.
                if (i > targetIndex) {
                    break;
                } else {
                    machine.reset();
                    ret = machine.getStartState();
                    startIdx = -1;
                }
            }
        }

        // A pattern still in progress gets the empty buffer, so it can complete at the end of the
        // input.
        if (!ret.equals(startState) && !ret.equals(endState)) {
            ret = machine.next(emptyCb);
        }

        // Compares with ==, so this needs the machine to return its own endState instance.
        return ret == endState ? new int[] { startIdx, machine.correctEndOffset(i) } : null;
    }

    /**
     * Keeps machine identifier, start and end positions
     *
     */
    public static class MatchInfo {
        public MatchInfo(int start, int end, int machineId) {
            this.start = start;
            this.end = end;
            this.machineId = machineId;
        }

        public int start;
        public int end;
        public final int machineId;
    }
}
