/*
 * Marks a region of a byte array by offset and length; the array is kept by reference and the
 * bounds are not checked against it.
 */
package com.welrelor.util;

public class ByteSlice 
{
	private byte[] data;
	
	private int offset;
	
	private int length;
		
	public ByteSlice(byte[] data, int offset, int length)
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
	
	public ByteSlice(byte[] data)
	{
		this(data, 0, data.length);		
	}
	
	public byte[] getData()
	{
		return this.data;
	}
	
	public int getOffset()
	{
		return this.offset;
	}
	
	public int getLength()
	{
		return this.length;	
	}
}
