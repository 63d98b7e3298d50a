/*
 * Connects a non-blocking SocketChannel to the Connection2 life cycle. Incoming data goes to a
 * SaxTreeLoader built against this connection. Raw bytes from sendBytes are queued as ByteBuffers
 * and written by flush, while rendered messages from writeMessage go to the server-wide queue
 * returned by createQueue. flush is synchronized, so a call from sendBytes and a call from the
 * selector cannot write from the queue at the same time.
 */
package com.welrelor.freedom.server;

import com.welrelor.freedom.packet.SaxTreeLoader;
import com.welrelor.oldutil.ObjectQueue;
import com.welrelor.oldutil.BlockingObjectQueue;
import com.welrelor.util.AbstractLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class ChannelConnection 
extends Connection2 
{

	private SocketChannel channel;

	private SaxTreeLoader treeLoader;

	private String remoteAddress;

	/**
	 * Pending ByteBuffers in send order; the head buffer stays queued until it has been fully
	 * written.
	 */
	private ObjectQueue outgoing;

	public ChannelConnection(SocketChannel channel) 
	throws Exception 
	{
		this.outgoing = new ObjectQueue();
		this.channel = channel;
		this.remoteAddress = channel.socket().getInetAddress().getHostAddress();
		this.treeLoader = new SaxTreeLoader(this, XmppComponent.getInstance().utilities);
	}

	protected void closeChannel() 
	throws IOException 
	{
		this.getChannel().close();
	}

	/**
	 * Every ChannelConnection returns the NioServer's single queue, so Connection2.writeMessage
	 * puts messages there rather than into this connection's outgoing queue.
	 */
	public BlockingObjectQueue createQueue() {
		return NioServer.getInstance().queue;
	}

	public ByteChannel getChannel() {
		return this.channel;
	}

	public SaxTreeLoader getChannelHandler() {
		return this.treeLoader;
	}

	public void sendBytes(byte[] bytes) 
	throws Exception 
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		this.outgoing.isEmpty();
		this.outgoing.enqueue((Object)byteBuffer);
		this.flush(null);
	}

	/**
	 * selectionKey is null when called from sendBytes and is the channel's key when called for
	 * write readiness. Buffers are written from the head and dequeued only once empty. On a
	 * partial write with a key, it stops and leaves OP_WRITE set. Without a key, it registers for
	 * read and write with this connection attached.
	 */
	public synchronized void flush(SelectionKey selectionKey) {
		int flag = Connection2.debugFlag;
		try {
			ByteBuffer byteBuffer = (ByteBuffer)this.outgoing.peek();
			while (byteBuffer != null) {
				this.getChannel().write(byteBuffer);
				if (byteBuffer.hasRemaining()) {
					if (selectionKey != null) break;
					// Waits for write readiness when the channel cannot take the whole buffer.
					this.channel.register(NioServer.getInstance().getSelector(), SelectionKey.OP_READ | SelectionKey.OP_WRITE).attach(this);
					if (flag == 0) break;
				}
				this.outgoing.dequeue();
				byteBuffer = (ByteBuffer)this.outgoing.peek();
				if (flag != 0) break;
			}
			// The queue drained during a selector call, so OP_WRITE is cleared and the selector
			// stops reporting the channel as writable.
			if (byteBuffer == null && selectionKey != null) {
				selectionKey.interestOps(selectionKey.interestOps() & ~SelectionKey.OP_WRITE);
			}
			return;
		}
		catch (IOException iOException) {
			// States 1 (closed) and 5 (closing) mean a shutdown is already under way, so the write
			// error is expected and is not logged.
			int state = this.getState();
			if (state != 1 && state != 5) {
				AbstractLogger.getInstance().logException(16, iOException);
				try {
					this.close2();
				}
				catch (Exception exception) {}
			}
		}
		catch (Throwable t) {
			// Any other failure is logged at level 0 and closes the connection, and errors from
			// that close are ignored.
			AbstractLogger.getInstance().logException(0, t);
			try {
				this.close2();
			}
			catch (Exception exception) {}
		}
	}

	public String getRemoteAddress() {
		return this.remoteAddress;
	}

}
