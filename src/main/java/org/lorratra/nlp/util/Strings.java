package org.lorratra.nlp.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

public class Strings implements Equivalence {
    private char[] textData;

	/**	Start of terms. As an optimization, the sign bit is used to mark a term
	 * 	as special term. All non-positive values indicate special terms, 
	 * 	positive rest.*/
	private int[] termStart;
	/**	Length of terms. The length is directly stored rather than calculated
	 * 	as difference from next. The interval of a term is
	 * 	[start, start + length).*/
	private short[] termLength;
	private int count;

	/**
	 * Starts at 1 so that every term starts at a positive offset. Offset 0 would read as special
	 * in isSpecial(), and negating it in markLastSpecial() could not change it. clear() and the
	 * constructor keep slot 0 unused for this reason.
	 */
	private int textDataLength = 1;

    /**	Create Strings with default capacity for terms and 8KiB for text
     * 	data.*/
    public Strings() {
        this.termStart = new int[128];
        this.termLength = new short[128];
        this.textData = new char[4096];
    }

	/**
	 * Reads the reader to its end into the shared buffer without adding a term. It returns [start,
	 * end) for addExisting(). The buffer grows as soon as it is full, so read() is never asked for
	 * zero chars, which could return 0 forever.
	 */
	public int[] add(Reader reader) throws IOException {
		int start = this.textDataLength;
		int readBytes;
		while (-1 != (readBytes = reader.read(this.textData, this.textDataLength, 
				this.textData.length - this.textDataLength))) {
			this.textDataLength += readBytes;
			if (this.textDataLength == this.textData.length) {
				// Replaces textData, so arrays obtained earlier from buffer() no longer see new
				// text.
				this.textData = Arrays.copyOf(this.textData, this.textData.length * 2);
			}
		}

		// Return start and end interval to textData
		return new int[] { start, this.textDataLength };
	}


    /**	Add an anchor to a previously added chunk of text. Remember, changing
     * 	the underlying buffer would cause all previous references to become
     * 	invalid.*/
    public int addExisting(int start, int end) {
		// Reserves an entry without growing textData, then overwrites its start and length. The
		// start must be at least 1, or the term reads as special. The length must fit in a short.
		this.prepareNextEntry(0);
        this.termStart[this.count - 1] = start;
        this.termLength[this.count - 1] = (short) (end - start);

        return this.count - 1;
    }

	/**	Add existing anchor.*/
	public int add(int anchor, Strings src) {
		this.prepareNextEntry(src.length(anchor));
		this.append(src.buffer(), src.startIndex(anchor), src.length(anchor));

		return this.count - 1;
	}

	/**	Add existing anchor.*/
	public int add(int anchor) {
		// Copies only start and length, so both entries share the same text. startOf() drops the
		// sign, so the copy is never special even if the anchor is. The entry is reserved as in
		// addExisting(), which grows the term arrays when they are full.
		this.prepareNextEntry(0);
		this.termStart[this.count - 1] = this.startOf(anchor);
		this.termLength[this.count - 1] = this.termLength[anchor];
		return this.count - 1;
	}

    /**	Add string. Don't call this with long strings! */
    public int add(String text) {
        // Lengths above Short.MAX_VALUE wrap to negative when stored.
        this.prepareNextEntry(text.length());
        this.append(text);

        return this.count - 1;
    }

    /**	Version of add(String) that concatenates two strings without using
     * 	s1 + s2. */
    public int add(String text1, String text2) {
        this.prepareNextEntry(text1.length() + text2.length());
        this.append(text1);
        this.append(text2);

        return this.count - 1;
    }

    /**	Just as add(String) but takes a char array. The sense is that the
     * 	underlying data type really is char[] whereas Strings just has
     * 	convenient conversion functions.*/
    public int add(char[] text) {
        this.prepareNextEntry(text.length);
        this.append(text, 0, text.length);

        return this.count - 1;
    }

    /**	Variant of add(char[]) that takes number of characters from text input.*/
    public int add(char[] text, int length) {
        this.prepareNextEntry(length);
        this.append(text, 0, length);

        return this.count - 1;
    }

    /**	Variant of add(char[], int) that takes start position of text input.*/
    public int add(char[] text, int start, int length) {
        this.prepareNextEntry(length);
        this.append(text, start, length);

        return this.count - 1;
    }

    /**	Add text combining two char[]. Without doing char[] + char[] to
     * 	combine them. */
    public int add(char[] text1, char[] text2) {
        this.prepareNextEntry(text1.length + text2.length);
        this.append(text1,0, text1.length);
        this.append(text2, 0, text2.length);

        return this.count - 1;
    }

    /**	Variant of add(char[], char[]) that take the length of the second
     * 	text input.*/
    public int add(char[] text1, char[] text2, int text2Length) {
        this.prepareNextEntry(text1.length + text2Length);
        this.append(text1,0, text1.length);
        this.append(text2, 0, text2Length);

        return this.count - 1;
    }

	/**	Change attributes of the previously added term.*/
	public void markLastSpecial() {
		// Negation only works because starts are at least 1. A term already marked stays marked.
		int last = this.termStart[this.count - 1];
		this.termStart[this.count - 1] = last <= 0 ? last : -last;
	}

	/**	Check if term at index is considered special (sign bit set).*/
	public boolean isSpecial(int i) {
		return this.termStart[i] <= 0;
	}

    /**	Remove all content.*/
    public void clear() {
		// Keeps the arrays and their capacity; old text is simply overwritten by later adds.
		this.count = 0;
		this.textDataLength = 1;
    }

    /**	Copy text of the term at index i into buf, starting at index.*/
    public void getChars(int i, char[] buf, int index) {
        System.arraycopy(this.textData, this.startOf(i), buf, index, this.termLength[i]);
    }

    public String toString(int index) {
        return new String(this.textData, this.startOf(index), this.termLength[index]);
    }

    /**	Get reference to underlying text data. The data can only be referenced
     * 	per the term, so changes are fine... unless the buffer isn't long
     * 	enough, anyway.*/
    public char[] buffer() {
        return this.textData;
    }

    /**	Start of the term in the underlying text data.
     * 	@param index Term index.*/
    public int startIndex(int index) {
        return this.startOf(index);
    }

    public int endIndex(int index) {
        return this.startOf(index) + this.termLength[index];
    }

    public int length(int index) {
        return this.termLength[index];
    }

    public int size() {
        return this.count;
    }

	/**	Mark current state of Strings such that it may be reset later.*/
	public int[] mark() {
    	// reset() only truncates. Terms and text added after the mark are dropped, while special
    	// flags set on earlier terms stay.
    	int[] state = new int[2];
    	state[0] = this.count;
    	state[1] = this.textDataLength;

    	return state;
	}

	/**	Reset to given state.*/
	public void reset(int[] state) {
		this.count = state[0];
		this.textDataLength = state[1];
	}

	/************* From here on follows the code for Equivalence ***************/
	@Override
	public int hashcode(int i) {
		// Starts from 1, not 0, so the result differs from String.hashCode. For "ab": 1 ->
		// 31+97=128 -> 128*31+98=4066. The special flag does not affect it, consistent with
		// equal().
		int start = this.startOf(i);
		int limit = start + this.termLength[i];

		int h = 1;
		for (int j = start; j < limit; j++) {
			h = 31 * h + this.textData[j];
		}

		return h;
	}

	@Override
	public boolean equal(int i, int j) {
		// Special flags are ignored, matching hashcode().
		int len_i = this.termLength[i];
		int len_j = this.termLength[j];

		// If length differs, cannot be equal
		if (len_i != len_j) return false;

		// Compare segments of text data
		int l_i = this.startOf(i);
		int u_i = l_i + len_i;
		int l_j = this.startOf(j);
		int u_j = l_j + len_j;

		return Arrays.mismatch(this.textData, l_i, u_i, this.textData, l_j, u_j) == -1;
	}

	/**	Compare two terms. If left term sorts before right term, return a
	 * 	negative value. If term at <code>i</code> equals term at <code>j</code>
	 * 	return 0. If term at <code>i</code> sorts after term at <code>j</code>
	 * 	return a positive value.
	 * 	@param i Index of left term.
	 * 	@param j Index of right term.*/
	public int compare(int i, int j) {
		int l_i = this.startOf(i);
		int u_i = l_i + this.termLength[i];
		int l_j = this.startOf(j);
		int u_j = l_j + this.termLength[j];

		// Lexicographic by char value; a proper prefix sorts first.
		return Arrays.compare(this.textData, l_i, u_i, this.textData, l_j, u_j);
	}

	/**
	 * Reserves the next entry at the current text end. The caller must then append exactly length
	 * chars. Text grows to max(needed, double): with capacity 4096, used 4000 and length 5000, the
	 * new capacity is max(9000, 8192)=9000.
	 */
	private void prepareNextEntry(int length) {
        // Resize termStart, termLength if necessary
        if (this.count == this.termStart.length) {
            this.termStart = Arrays.copyOf(this.termStart, this.termStart.length * 2);
            this.termLength = Arrays.copyOf(this.termLength, this.termLength.length * 2);
        }

        // Resize textData if necessary.
        if (this.textDataLength + length > this.textData.length) {
            this.textData = Arrays.copyOf(this.textData,
                    Math.max(this.textDataLength + length, this.textData.length * 2));
        }

        // Point to where text is to be inserted
        this.termStart[this.count] = this.textDataLength;
        this.termLength[this.count] = (short) length;
        this.count++;
    }

    private void append(String text) {
        int length = text.length();
        text.getChars(0, length, this.textData, this.textDataLength);
        this.textDataLength += length;
    }

    private void append(char[] text, int index, int length) {
        System.arraycopy(text, index, this.textData, this.textDataLength, length);
        this.textDataLength += length;
    }

    /**	Extract start of position of term. Takes care of the sign bit that
	 * 	indicates special terms.
	 *  @param i Term index.*/
    private int startOf(int i) {
		int start = this.termStart[i];
    	return start < 0 ? -start : start;
	}
}
