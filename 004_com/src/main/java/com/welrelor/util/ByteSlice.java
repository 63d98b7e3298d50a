/*
 * Holds a byte array together with an offset and length that mark a region of it. The array is
 * kept as given, so later writes to it show through getData.
 */
package com.welrelor.util;

public class ByteSlice {
	public ByteSlice(byte[] _data, int _offset, int _length) {
		data=_data;
		offset=_offset;
		length=_length;
	}
	public ByteSlice(byte[] _data) {
		this(_data,0,_data.length);
	}
	public byte[] getData() {
		return data;
	}
	public int getOffset() {
		return offset;
	}
	public int getLength() {
		return length;
	}
	private int offset, length;
	private byte[] data;
}
