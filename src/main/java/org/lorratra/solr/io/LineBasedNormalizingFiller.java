package org.lorratra.solr.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.CharBuffer;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lorratra.solr.parser.Validator;

/**
 * The filler that reads lines from the provided reader source and normalize them then pass the
 * normalized lines to the filler for encoding from char to byte.
 */
public class LineBasedNormalizingFiller implements Filler<CharBuffer> {

	private static final Logger LOGGER = LogManager.getLogger(LineBasedNormalizingFiller.class);
	private final BufferedReader content;
	private final Function<String, String> normalizer;

	private String lastNormalized;
	private boolean eof;

	public LineBasedNormalizingFiller(BufferedReader content, Validator validator) {
		this(content, validator::tokenized);
	}

	public LineBasedNormalizingFiller(BufferedReader content, Function<String, String> normalizer) {
		this.content = content;
		this.normalizer = normalizer;
	}

	@Override
	public void close() throws IOException {
		content.close();
	}

	@Override
	public void fill(CharBuffer buffer) throws IOException {
		if (eof) {
			return;
		}
		// A line that did not fit last time goes first, as much of it as fits with a slot spare for
		// the newline; the rest is held back again.
		if (lastNormalized != null) {
			int n = Math.max(0, Math.min(lastNormalized.length(), buffer.remaining() - 1));
			buffer.put(lastNormalized, 0, n);
			if (n < lastNormalized.length() || !buffer.hasRemaining()) {
				lastNormalized = lastNormalized.substring(n);
				return;
			}
			buffer.put('\n');
			lastNormalized = null;
		}
		int start = buffer.position();
		while (null != (lastNormalized = content.readLine())) {
			lastNormalized = normalizer.apply(lastNormalized);
			// Keeps one slot spare for the newline; a line that does not fit is held back for the
			// next call, unless this call has added nothing yet: then its start goes in now.
			if (buffer.remaining() <= lastNormalized.length()) {
				if (buffer.position() == start)
					fill(buffer);
				break;
			}
			buffer.put(lastNormalized);
			buffer.put('\n');
		}
		// Only a null from readLine ends input; a held-back line keeps eof false.
		if (lastNormalized == null) {
			eof = true;
		}
	}
}
