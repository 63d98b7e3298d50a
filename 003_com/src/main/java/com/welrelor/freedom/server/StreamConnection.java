/*
 * Connection whose outgoing text goes through its own SyncQueue, drained by a dedicated daemon
 * writer thread. sendElement renders each envelope to a String and queues it, and the thread
 * writes and flushes each String through the subclass's Writer. disconnect queues the connection
 * object itself; any item that is not a String ends the thread, so it exits after writing the text
 * queued before that marker.
 */
package com.welrelor.freedom.server;

import com.welrelor.freedom.attributes.Envelope;
import com.welrelor.oldutil.SyncQueue;
import com.welrelor.util.AbstractLogger;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public abstract class StreamConnection extends Connection2 {
    WriterThread writerThread;
    AbstractLogger log = AbstractLogger.getInstance();

	public StreamConnection() throws Exception {
        // Starts in the constructor, before subclass constructors run; the thread calls getWriter
        // only after taking a String, so subclass fields are needed only once text is queued.
        startWriterThread();
    }

    private void startWriterThread() {
        // Appending hashCode to the fixed prefix lets threads of different connections be told
        // apart.
        Thread thread = new WriterThread(threadPrefix + hashCode());
		thread.setDaemon(true);
		thread.start();
    }
	private static String threadPrefix = decodeString(decodeChars(""));

    protected SyncQueue createOutbox () {
      // Unlike NioConnection, each stream connection gets its own queue, so its stop marker
      // reaches only its own thread.
      return new SyncQueue();
    }

    protected void disconnect() throws IOException {
        outbox.put(this);
    }

    abstract public Writer getWriter() throws IOException;
    abstract public Reader getReader() throws IOException;

    private class WriterThread extends Thread {
        WriterThread(String threadName) {
            super(threadName);
        }

        public void run() {
        	for (;;) {
	            try {
		            // Blocks until an item arrives, and items are handled strictly in the order
		            // they were queued.
		            Object packet = outbox.take();
		            if (packet instanceof String) {
      		          String data = (String) packet;
                      Writer writer = getWriter();
                      writer.write(data);
    				  writer.flush();
        			  if (log.isLoggable(16)) {
        		          log.logMessageAt(16, strings[1] + getDomain() + strings[2] + data);
            	      }
        		  }
        		  else break;
        		}
	            catch (IOException ex) {
			        // close4 always calls disconnect, which queues the stop marker, so the next
			        // take after a close here ends the loop.
			        int state = StreamConnection.this.getState();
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
			AbstractLogger.getInstance().logMessageAt(16, getName() + strings[0]);
        }
        private static String[] strings = {
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
          decodeString(decodeChars("")),
        };
        private static char[] decodeChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) chars[0] = (char) (chars[0] ^ 0x41);
            return chars;
        }
        private static String decodeString(char[] chars) {
            int length = chars.length;
            char[] chars1 = chars;
            for (int i = 0; length > i; i++) {
                char[] chars2 = chars1;
                int index = i;
                chars2[index] = (char) (chars2[index] ^ (i % 5 == 0 ? 50 : i % 5 == 1 ? 62 : i % 5 == 2 ? 117 : i % 5 == 3 ? 84 : 65));
            }
            return new String(chars1).intern();
        }    }
    public void enqueue(String buffer) {
    	outbox.put(buffer);
    }

	public void sendElement(Envelope envelope) {
		// Renders the envelope on the caller's thread, so the writer thread only ever handles
		// Strings.
		enqueue(envelope.toString());
	}

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] = (char) (chars[0] ^ 0x2c);
        return chars;
    }
    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] chars1 = chars;
        for (int i = 0; length > i; i++) {
            char[] chars2 = chars1;
            int index = i;
            chars2[index] = (char) (chars2[index] ^ (i % 5 == 0 ? 65 : i % 5 == 1 ? 77 : i % 5 == 2 ? 34 : i % 5 == 3 ? 65 : 44));
        }
        return new String(chars1).intern();
    }
}
