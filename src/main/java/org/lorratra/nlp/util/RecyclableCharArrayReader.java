package org.lorratra.nlp.util;

import java.io.Reader;

/**
 * Reads a slice of a char array without copying it; recycle() points it at another slice, also
 * after close().
 */
public class RecyclableCharArrayReader extends Reader {
	private char[] buf;
	private int pos;
	private int end;

	public void recycle(char[] buf, int offset, int length) {
		this.buf = buf;
		this.pos = offset;
		this.end = offset + length;
	}

	@Override
	public int read(char[] cbuf, int off, int len) {
		// This also returns -1 before any recycle, when pos and end are both 0.
		if (pos >= end)
			return -1;
		// A read never passes end of the slice; len 0 returns 0.
		int n = Math.min(len, end - pos);
		System.arraycopy(buf, pos, cbuf, off, n);
		pos += n;
		return n;
	}

	@Override
	public void close() {
	}
}
