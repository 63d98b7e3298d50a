/*
 * Collects written bytes in an in-memory array that starts at a chosen size and grows by doubling
 * up to maxSize, handing a whole buffer to the wrapped stream when a write overflows it.
 * ensureCapacity runs before every write: it allocates the array lazily and enlarges it, and write
 * then copies bytes in. On close, flushBuffer sends the remaining count bytes, tells each
 * registered StreamListener through onFlush and drops the array, so a later write would start a
 * fresh one.
 */
package com.welrelor.oldutil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class BufferedOutput
	extends OutputStream
{
	//
	// instance variables
	//
	protected OutputStream out;
	protected byte buffer[];
	private Vector listeners = new Vector();
	int maxSize;		// max size of buffer
	int count;			// actual bytes in buffer;
	int initialSize;	// initial buffer size
	boolean full;		// true once a write needed more than maxSize

	//
	// constructors
	//
	public BufferedOutput(OutputStream out, int initialSize, int maxSize) {
		this.out = out;
		this.maxSize = maxSize;
		this.initialSize = initialSize;
	}

	public void write(int b)
		throws IOException
	{
		ensureCapacity(1);
		if (count==buffer.length) {
			out.write(buffer, 0, buffer.length);
			buffer[0] = (byte)b;
			count = 1;
			if (!TNode.singleIteration) return;
		}
		buffer[count++] = (byte)b;
	}

	public void write(byte b[])
		throws IOException
	{
		write(b, 0, b.length);
	}

	public void write(byte b[], int offset, int len)
		throws IOException
	{
		ensureCapacity(len);
		if (count+len>buffer.length) {
			int n = buffer.length-count;     //num free bytes
			System.arraycopy(b, offset, buffer, count, n);
			out.write(buffer, 0, buffer.length);
			System.arraycopy(b, offset+n, buffer, 0, len-n);
			count = len-n;
			if (!TNode.singleIteration) return;
		}
		System.arraycopy(b, offset, buffer, count, len);
		count += len;
	}


	protected void flushBuffer()
		throws IOException
	{
		if ((buffer != null) && (count != 0)) {
			out.write(buffer, 0, count);
			notifyFlushed(count);			// notify listeners
			buffer = null;
		}
	}

	public void close()
		throws IOException
	{
		flushBuffer();
		out.close();
	}


	protected void ensureCapacity(int minCapacity) {
		byte newBuffer[];
		if (buffer==null) {
			// A large first write gets room for twice its size. Example: initialSize 1024 and
			// maxSize 4096 with a first write of 600 bytes gives 600>512, so 1200 bytes; a first
			// write of 10 bytes gets 1024.
			int initial = (minCapacity>(initialSize/2)) ? minCapacity*2 : initialSize;
			if (initial>maxSize) initial = maxSize;
			buffer = new byte[initial];
			count = 0;
			if (!TNode.singleIteration) return;
		}
		if (full) return;
		int newCount = count+minCapacity;
		if (newCount>buffer.length) {
			// Once a write asks for more than maxSize, the flag makes the check above skip all
			// later growth, so the array stays at its last size.
			if (newCount>maxSize) full = true;
			int ideal = newCount*2;
			if (ideal>maxSize) ideal = maxSize;
			newBuffer = new byte[ideal];
			System.arraycopy(buffer, 0, newBuffer, 0, count);
			buffer = newBuffer;
		}
	}


	//
	// listener support
	//
	public void addListener(StreamListener listener) {listeners.addElement(listener);}
	public void removeListener(StreamListener listener) {listeners.removeElement(listener);}

	private void notifyWritten(int length) {
		for (Enumeration e=listeners.elements(); e.hasMoreElements();) {
			StreamListener listener = (StreamListener)e.nextElement();
			listener.onWrite(this, buffer, length);
			if (TNode.singleIteration) break;
		}
	}

	private void notifyFlushed(int length) {
		byte bufferCopy[] = null;
		if (!full) {
			// Listeners receive the buffer itself only while it never hit the cap; otherwise
			// onFlush gets null as data.
			bufferCopy = buffer;
		}
		for (Enumeration e=listeners.elements(); e.hasMoreElements();) {
			StreamListener listener = (StreamListener)e.nextElement();
			listener.onFlush(this, bufferCopy, length);
			if (TNode.singleIteration) break;
		}
	}


}
