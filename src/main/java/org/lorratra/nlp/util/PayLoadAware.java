/*
 * Encodes ints big-endian into Lucene payload bytes and decodes them back. setPayLoad replaces the
 * payload with the value's low bytes, while addPayLoad appends after the existing bytes. getInt
 * reads a whole payload or a sub-range as one unsigned big-endian number.
 */
package org.lorratra.nlp.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

public class PayLoadAware {

	public static void setPayLoad(PayloadAttribute payloadAtt, int value, BytesRef bytesRef, int payLoadLength) {
		assert bytesRef != null;
		
		bytesRef.offset = 0;
		bytesRef.length = payLoadLength;
		// The caller's bytes array must hold payLoadLength bytes. For example, value 0x01020304
		// with length 2 writes 03 04.
		if (payLoadLength == 1) {
			bytesRef.bytes[0] = (byte) value;
		} else {
			ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
			buffer.order(ByteOrder.BIG_ENDIAN);
			// putInt writes 4 bytes, of which the low payLoadLength bytes are copied.
			buffer.putInt(value);
			byte[] bf = buffer.array();
			System.arraycopy(bf, Integer.BYTES - payLoadLength, bytesRef.bytes, 0, payLoadLength);
		}
		payloadAtt.setPayload(bytesRef);
	}

	/**
	 * Appends the value after the existing payload bytes.
	 */
	public static void addPayLoad(PayloadAttribute payloadAtt, int value, int fieldLength) {
	    BytesRef bytesRef = payloadAtt.getPayload();
      	assert bytesRef != null;
      	int prevLen = bytesRef.length; 
      	// Grows the backing array so offset plus the old and new lengths fit before anything is
      	// appended.
      	if (bytesRef.bytes.length < bytesRef.offset + prevLen + fieldLength) {
      		bytesRef.bytes = ArrayUtil.grow(bytesRef.bytes, bytesRef.offset + prevLen + fieldLength);
      	}
      	ByteBuffer buffer = ByteBuffer.allocate(fieldLength);
      	buffer.order(ByteOrder.BIG_ENDIAN);
		PayLoadAware.addPayLoad(payloadAtt, value, buffer);
	}
	
	public static void addPayLoad(PayloadAttribute payloadAtt, int value, ByteBuffer buffer) {
		BytesRef bytesRef = payloadAtt.getPayload();
		buffer.clear();
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(value);
		// Copies the buffer's position() bytes, which putInt advanced by 4, after the current
		// payload end.
		System.arraycopy(buffer.array(), 0, bytesRef.bytes, bytesRef.offset + bytesRef.length, buffer.position());
		bytesRef.length += buffer.position();
	}
	
	public static int getPayload(PayloadAttribute payloadAtt) {
        return getInt(payloadAtt.getPayload());
	}

	/**
	 * A null payload gives 0. Bytes 03 04 give 0x0304, which is 772.
	 */
	public static int getInt(BytesRef br) {
		int ans = 0;
		if (br != null) {
			int last = br.length - 1 + br.offset;
        	for (int i = last; i >= br.offset; i--) 
            	ans |= (br.bytes[i] & 255) << (8 * (last - i));
		}
		return ans;
	}
	
	public static int getInt(BytesRef br, int offset, int length) {
        int  ans = 0;
        if (br != null) {
        	int last = br.length - 1 + br.offset;
        	int base = (br.offset + offset);
        	// The sub-range is relative to br.offset and must lie inside the payload.
        	assert base + length <= last + 1 : "Payload overflow";
        	last = base + length - 1;
        	for (int i = base + length - 1; i >= base; i--) 
            	ans |= (br.bytes[i] & 255) << (8 * (last - i));
        }
        return ans;
	}	
     
}
