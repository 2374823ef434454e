/*
 * Passes reads straight through to the outer reader. Offset correction goes to the inner reader
 * when it is a CharFilter, shifted by the header length the document starts with.
 */
package org.lorratra.nlp.util;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.CharFilter;

public class ProxyCharFilter extends CharFilter {

	private Reader innerInput;
	private int offset;
	
	public ProxyCharFilter(Reader outerInput, Reader innerInput, int docHeaderLen) {
		super(outerInput);
		this.innerInput = innerInput;
		this.offset = docHeaderLen;
	}
	
    @Override
    protected int correct(int currentOff) {
        // For example, with docHeaderLen 10, offset 5 becomes innerFilter.correctOffset(15) - 10.
        return (innerInput instanceof CharFilter innerFilter)
        		? innerFilter.correctOffset(offset + currentOff) - offset
        		: currentOff;
    }

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
        return input.read(cbuf, off, len);
	}

	

}
