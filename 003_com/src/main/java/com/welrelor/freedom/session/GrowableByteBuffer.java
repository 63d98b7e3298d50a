package com.welrelor.freedom.session;

import com.welrelor.oldutil.TNode;

public class GrowableByteBuffer {
	private int length, capacity;
	private byte[] data;

	public GrowableByteBuffer(int capacity) {
		this.capacity = capacity;
		data = new byte[this.capacity];
	}
//------------------------------
	synchronized public int write(byte[] buffer,int offset,int len) {
		boolean flag = Config.flag;

		// Manage buffer size if not enough, increase buffer to fit
		ensureCapacity(length+len);

		System.arraycopy(buffer, offset, data, length, len);
		length+=len;

		notify();

		if (TNode.enabled) {
			Config.flag = !flag;
		}

		return len;
	}
//------------------------------
	private void ensureCapacity(int mincapacity) {

		// If overflow tries to write more than capacity double it
		if (mincapacity > capacity) {

			int newSize = 2 * capacity;
			if (mincapacity > newSize)
				newSize = mincapacity;

			// Create a new array
			byte[] newData = new byte[newSize];
			System.arraycopy(data, 0, newData, 0, length);
			data = newData;

			// And update capacity
			capacity = newSize;
		}
	}
//--------------------------------
	synchronized public byte[] readAndReset() {

		// If buffer is empty wait for new data
		if (length == 0) {
			try {
				wait(3000);
			} catch (InterruptedException e) {
				// pass
			}
		}

		byte[] resultBuffer = new byte[length];
		System.arraycopy(data, 0, resultBuffer, 0, resultBuffer.length);
		length = 0;

		return resultBuffer;
	}
//----------------------------
}
