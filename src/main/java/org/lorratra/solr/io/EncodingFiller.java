/*
 * Encodes chars from an upstream char filler into the caller's byte buffer, skipping malformed or
 * unmappable input. The shared char buffer stays in read mode between calls. Once an upstream fill
 * adds no chars, later calls only flush the encoder.
 */
package org.lorratra.solr.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * The filler that uses chained fillers as filler source and then encodes them
 * from char to byte with the current charset.
 */
public class EncodingFiller implements Filler<ByteBuffer> {

	private final CharsetEncoder encoder;
	private final Filler<CharBuffer> filler;
	private final CharBuffer chars;

	private boolean eof;

	public EncodingFiller(CharsetEncoder encoder, CharBuffer buffer, Filler<CharBuffer> filler) {
		this.encoder = encoder;
		this.chars = buffer;
		this.filler = filler;
		// Puts the buffer in read mode, so a fresh buffer starts with no pending chars.
		chars.flip();
		encoder.onMalformedInput(CodingErrorAction.IGNORE);
		encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
	}

	@Override
	public void close() throws IOException {
		filler.close();
	}

	@Override
	public void fill(ByteBuffer bytes) throws IOException {
		if (eof) {
			encoder.flush(bytes);
		} else {
			CoderResult r = encoder.encode(chars, bytes, false);
			// Underflow means the leftover chars are used up while bytes still has room; overflow
			// returns without refilling.
			if (r.isUnderflow()) {
				do {
					fill();
					r = encoder.encode(chars, bytes, eof);
					if (eof) {
						r = encoder.flush(bytes);
					}
				} while (!eof && r.isUnderflow());
			}
		}
	}

	private void fill() throws IOException {
		int l = chars.remaining();
		chars.compact();
		filler.fill(chars);
		chars.flip();
		// End of input is assumed when the upstream fill added no chars.
		eof = l == chars.remaining();
	}

}
