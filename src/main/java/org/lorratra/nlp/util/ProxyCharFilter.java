package org.lorratra.nlp.util;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.CharFilter;

/**
 * Reads the outer reader but maps offsets through the inner CharFilter. The inner offsets count
 * the header, so docHeaderLen is added before correcting and removed after.
 */
public class ProxyCharFilter extends CharFilter {

	private Reader _input;
	private int offset;
	
	public ProxyCharFilter(Reader outerInput, Reader innerInput, int docHeaderLen) {
		super(outerInput);
		_input = innerInput;
		this.offset = docHeaderLen;
	}
	
    @Override
    protected int correct(int currentOff) {
        int off = (_input instanceof CharFilter) 
        		? ((CharFilter) _input).correctOffset(offset + currentOff) - offset
        		: currentOff;
        return off;
    }

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
        return input.read(cbuf, off, len);
	}

	

}
