/*
 * Connection over a non-blocking SocketChannel: outgoing bytes wait in a FIFO of ByteBuffers, and
 * flush writes them as far as the channel allows. send flushes at once on the caller's thread.
 * After a partial write, the channel is registered with the shared selector for OP_WRITE; flush is
 * later called with that key and clears OP_WRITE once the queue is empty.
 */
package com.welrelor.freedom.server;

import com.welrelor.freedom.server.attributes.PacketWriter;
import com.welrelor.oldutil.ObjectQueue;
import com.welrelor.oldutil.SyncQueue;
import com.welrelor.util.AbstractLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class NioConnection extends Connection2 {
	private String host;
	private java.nio.channels.SocketChannel channel;
  private PacketWriter sender;
  private ObjectQueue pendingBuffers = new ObjectQueue();

	public NioConnection(SocketChannel channel) throws Exception {
		this.channel = channel;
		host = channel.socket().getInetAddress().getHostAddress();
    sender = new PacketWriter(this, XmppService.getInstance().registry);
  }

	protected void disconnect() throws IOException {
		getChannel().close();
	}
	
  public ByteChannel getChannel() {
    return channel;
  }

	public String getHost() {
		return host;
	}

  public PacketWriter getSender() {
		return sender;
	}
	
    public SyncQueue createOutbox () {
      // All NioConnections share the selector server's queue, and this runs during the superclass
      // constructor, before channel is set.
      return SelectorServer.getInstance().queue;
    }

    public void send(byte[] packet) throws Exception {
      ByteBuffer packetData = ByteBuffer.wrap(packet);
      pendingBuffers.isEmpty();
      pendingBuffers.enqueue(packetData);
      flush((SelectionKey) null);
    }
    /**
     * Synchronized so that the caller's thread and the selector thread never interleave writes.
     * Example: with two queued 100-byte buffers and a channel that takes 150 bytes, the first
     * buffer is dequeued and the second stays at the head with 50 bytes left.
     */
    public synchronized void flush(SelectionKey key)  {
    	try {
    		ByteBuffer buf = (ByteBuffer) pendingBuffers.peek();
        while (buf != null) {
          getChannel().write(buf);
          // A partly written buffer stays queued; without a key, wait until the channel is writable
          if (buf.hasRemaining()) {
    	      if (key == null) {
      	      channel.register(SelectorServer.getInstance().getSelector(), SelectionKey.OP_READ | SelectionKey.OP_WRITE).attach(this);
            }
            break;
    		  }
          pendingBuffers.dequeue();
          buf = (ByteBuffer) pendingBuffers.peek();
        }
        if ((buf == null) && (key != null)) {
        	key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
        }
      }
      catch (IOException ex) {
  	    int state = getState();
        // STATE_READY and STATE_CLOSING are set by close4 itself, so write failures in those
        // states are not logged and do not start another close.
        if ((state != STATE_READY) && (state != STATE_CLOSING)) {
	        AbstractLogger.getInstance().logErrorAt(16, ex);
      		try  {
      			close4();
      		}
      		catch (Exception e) {
      		}
      	}
  	  }
      catch (Throwable ex) {
          AbstractLogger.getInstance().logErrorAt(0, ex);
      	try  {
      		close4();
      	}
      	catch (Exception e) {
      	}
    }
  }
}
