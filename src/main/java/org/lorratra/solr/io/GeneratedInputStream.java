package org.lorratra.solr.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * This class provides an inputstream interface to a filler method.  This is
 * more complicated than it sounds because it must handle partial filling of
 * its end user's buffer.
 */
public class GeneratedInputStream extends InputStream {

	private final ByteBuffer buffer;
	private final Filler<ByteBuffer> filler;

	public GeneratedInputStream(ByteBuffer buffer, Filler<ByteBuffer> filler) {
		this.buffer = buffer;
		this.filler = filler;
		// Starts empty in read mode so the first read triggers a fill.
		buffer.flip();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int c = 0;
		// Refill is checked first so a zero len still leaves the buffer filled; a zero len returns
		// 0.
		while (maybeRefill() != 0 && len != 0) {
			int l = Math.min(buffer.remaining(), len);
			buffer.get(b, off, l);
			len -= l;
			off += l;
			c += l;
		}
		// -1 only when nothing was copied of a non-zero len; a partial read returns its count.
		return c == 0 && len != 0 ? -1 : c;
	}

	private int maybeRefill() throws IOException {
		if (buffer.remaining() != 0) {
			return buffer.remaining();
		}
		buffer.clear();
		filler.fill(buffer);
		buffer.flip();
		return buffer.remaining();
	}

	@Override
	public int read() throws IOException {
		// Masking gives 0..255 so a byte of 0xFF is not taken for end of stream.
		return maybeRefill() == 0 ? -1 : buffer.get() & 0xFF;
	}

	@Override
	public void close() throws IOException {
		filler.close();
	}

}
