/*
 * Splits a range of the buffer held by strings into maximal runs of one character class:
 * whitespace, letters or digits, or anything else. Set strings and call reset first; each hasNext
 * then moves from and to over the next run.
 */
package org.lorratra.nlp;

import org.lorratra.nlp.util.Strings;

public class CharTokenizer
{
    protected int from;
    protected int to;
    public Strings strings;

    private char[] buffer;
    private int end;

    public void reset(int start, int end){
        this.buffer = strings.buffer();
        to = start;
        from = start;
        this.end = end;
    }

    /**
     * Each run starts at the previous to, so "ab  c" over [0,5) gives [0,2), [2,4), [4,5).
     */
    public boolean hasNext(){
        if(to == end)return false;
        from = to;
        int t = tokenType(buffer[to]);
        while (to < end && tokenType(buffer[to]) == t) to ++;
        return true;
    }

    public int from() {return from;}

    public int to() {return to;}

    public int type() {return tokenType(buffer[from]);}

    public static int tokenType(char c){
        return Character.isWhitespace(c) ? 0 : Character.isLetterOrDigit(c) ? 1 : 2;
    }
}
