/*
 * Callbacks a stream sends its listeners on copy, flush, close and write, each passing the stream,
 * its data and a length.
 */
package com.welrelor.oldutil;

public interface StreamListener {

	// beware data may be null
	public void onCopy(Object stream, Object data, long offset, long length);
	public void onFlush(Object stream, Object data, long length);
	public void onClose(Object stream, Object data, long length);
	public void onWrite(Object stream, Object data, long length);

}
