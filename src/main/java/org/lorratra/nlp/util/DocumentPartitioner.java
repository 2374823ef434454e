/*
 * Reads an optional one-line header at the start of a document, marked by the HEADER_FLAG prefix.
 * Its fields are separated by '|': a newline count, a space count, and an optional end-of-overlay
 * string. The result also records how many chars the header took, counting its newline.
 */
package org.lorratra.nlp.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Pattern;

public class DocumentPartitioner {
	private final static String DELIMITER = Pattern.quote("|");
	public final static String HEADER_FLAG = "RU1FUlNFX0g=";
	private final static char[] HEADER_FLAG_ARR = HEADER_FLAG.toCharArray();

	private final char[] buffer;

	public DocumentPartitioner(int headerSize) {
		buffer = new char[headerSize];
	}

	public DocumentContext parseHeader(Reader input) throws IOException {
		// A single read may return fewer chars than the buffer holds; the header must end with a
		// newline inside the chars returned.
		int len = input.read(buffer, 0, buffer.length);
		if (len <= HEADER_FLAG_ARR.length
				|| !Arrays.equals(HEADER_FLAG_ARR, 0, HEADER_FLAG_ARR.length, buffer, 0, HEADER_FLAG_ARR.length))
			return null;
		int i = 0;
		for (; i < len && buffer[i] != '\n'; i++)
			;
		if (i == len)
			throw new RuntimeException("Header is too long or this is an empty note.");

		// The string runs from just after the flag through the newline; i + 1 chars were consumed.
		return parseHeader(new String(buffer, HEADER_FLAG_ARR.length, (i - HEADER_FLAG_ARR.length) + 1), i + 1);
	}
	
	public DocumentContext parseHeader(String line) {
		// A line has no newline of its own, so length() + 1 counts the one it implies.
		return line.indexOf(HEADER_FLAG) == 0 ? parseHeader(line.substring(HEADER_FLAG_ARR.length), line.length() + 1)
				: null;
	}
	
	private DocumentContext parseHeader(String header, int size) {
		if (!header.endsWith("\n"))
			header = header + "\n";
		try (Scanner scanner = new Scanner(header)) {
			scanner.useDelimiter(DELIMITER);
			int numberOfNewLine = scanner.nextInt();
			int numberOfSpace = scanner.nextInt();
			// With '|' as the delimiter, the last token keeps the trailing newline: "2|3|abc\n"
			// gives Header(2, 3, "abc"), and "2|3|\n" gives a null overlay.
			String endOfOverlay = scanner.next();
			if (endOfOverlay.equals("\n"))
				endOfOverlay = null;
			else
				endOfOverlay = endOfOverlay.substring(0, endOfOverlay.length() - 1);

			return new DocumentContext(size, new Header(numberOfNewLine, numberOfSpace, endOfOverlay));
		}
	}

	public static record Header(int numberOfNewLine, int numberOfSpace, String endOfOverlay) {
	}

	public static record DocumentContext(int readAheadLength, Header header) {
	}
}
