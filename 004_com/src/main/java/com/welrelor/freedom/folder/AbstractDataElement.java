/*
 * Represents one element of a data folder whose content is loaded lazily through the subclass hook
 * readContent, cached, and written back through writeContent. getContent fills the cache and
 * contentLength on its first successful call, and getContentLength and getInputStream both go
 * through it. Streams handed out by getInputStream and getOutputStream register themselves in
 * openStreams and unregister on close, so close() can shut any that are still open. The output
 * stream buffers everything in memory and only pushes it to setContent when it is closed. Errors
 * from the hooks are passed to the data store's handleError.
 */
package com.welrelor.freedom.folder;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataElementOutputStream;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.AbstractLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

abstract class AbstractDataElement implements DataElement {

	/**
	 * Streams created by this element and not yet closed. It is created on first use by
	 * getStreams, so it stays null if no stream was ever opened.
	 */
	private Vector openStreams;	
	/**
	 * The decimal form of the datum's numeric id, set only by setDatum. It stays null for elements
	 * built with the folder-only constructor.
	 */
	private String id;
	private Datum datum;
	private BaseDataFolder2 folder;
	/**
	 * Stays at NO_LENGTH until getContent has loaded content successfully once.
	 */
	private long contentLength = NO_LENGTH;
	/**
	 * Filled once by getContent and never reloaded afterwards. setContent neither updates nor
	 * clears it.
	 */
	private byte[] cachedContent;
	private static final byte[] EMPTY_BYTES = new byte[0];
	private static final long NO_LENGTH = -1;
	
	
	/**
	 * Callers such as getContent carry on after this returns, so whether an error stops the
	 * operation depends on the data store's handleError.
	 */
	protected void reportError(Throwable e) throws IOException {
		getDataStore().handleError(e);
	}

	protected Datum getDatum() {
		return datum;
	}

	
	/**
	 * Leaves datum and id null until setDatum is called. Until then getContentLength returns 0
	 * without reading anything.
	 */
	AbstractDataElement(BaseDataFolder2 folder) {
		this.folder = folder;		
	}

	AbstractDataElement(Datum d, BaseDataFolder2 folder) {
		this.folder = folder;
		setDatum(d);		
	}

	/**
	 * d must be non-null because its id is read at once. For example, a datum id of 42 gives the
	 * element id "42".
	 */
	protected void setDatum(Datum d) {
		this.datum =d;
		this.id = Long.toString(d.getId());		
	}
	
	public String getId() {		
		return id;
	}
	
	public String getRemoteId() throws IOException {		
		return folder.getRemoteId(id);
	}

	/**
	 * The cast fails with ClassCastException if the folder's store connection is not a
	 * FreedomDataStore.
	 */
	protected FreedomDataStore getDataStore() {
		return (FreedomDataStore) folder.getDataFolder().getDataStoreConnection();
	}

	public DataFolderConnection getDataFolderConnection() {
			return folder;
	}


	
	private Vector getStreams() {
		if (openStreams == null) {
			 openStreams = new Vector();
		} 
		return openStreams;		
	}
	
	private void registerStream(Object o) {
		getStreams().add(o);				
	}
	
	private void unregisterStream(Object o) {		
		getStreams().remove(o);		
	}
	
	/**
	 * The first call with an id loads the content through getContent, which sets contentLength. If
	 * that load fails, getContent returns null and contentLength stays -1, so -1 is returned.
	 */
	public long getContentLength() throws IOException {
		if (id == null) {
			return 0;
		}
		if (contentLength == NO_LENGTH) {
			// deferred retrieval
			getContent();
		}
		return contentLength;
	}
	
	public ContentType getContentType() {		
		return getDataFolderConnection().getDataFolder().getContentType();
	}

	/**
	 * A FreedomSecurityException restarts the server context, then logs the error and reports it
	 * there. When BaseDataFolder.breakFlag is 0 it returns without calling reportError. Every
	 * other Throwable from writeContent goes to reportError.
	 */
	public void setContent(byte[] content) throws IOException {		
		try {												
			writeContent(content);			
		} catch (Throwable e) {
			if (e instanceof FreedomSecurityException) {				
				ServerContext sc = RuntimeContext.getContext();
				try {
					// A failed restart is reported on its own and does not stop the original error
					// from being handled.
					sc.restart();	
				} catch (Exception e1) {
					sc.reportError(e1);	
				}
				
				AbstractLogger.getInstance().logException(CURRENT_TOPIC,e);
				sc.reportError(e);	
				if (BaseDataFolder.breakFlag == 0) {
					return;
				}
			}			
			
			reportError(e);	
		}		
	}

	/**
	 * On failure nothing is cached and null is returned, so the next call tries readContent again.
	 */
	public byte[] getContent() throws IOException { 
		if (cachedContent == null) {
			try {
				cachedContent =readContent();
			} catch (Throwable e) {
				reportError(e);
				return null;
			}						
			contentLength = cachedContent.length;
		}
		return cachedContent;
	}

	/**
	 * Each call returns a new stream over the same cached array, registered with this element
	 * until it is closed.
	 */
	public InputStream getInputStream() throws IOException {		
		return  new ContentInputStream(this, getContent());
	
	}

	/**
	 * The contentLength argument is ignored; every write is buffered in memory until the stream is
	 * closed.
	 */
	public DataElementOutputStream getOutputStream(long contentLength)	throws IOException {		
		return new ContentOutputStream(this);
	}

	/**
	 * Only a forced removal is supported; remove(false) always throws.
	 */
	public void remove(boolean force) throws IOException {
		if (force) {
			remove();
		} else {
			throw new OperationNotSupportedException(strings[0]);
		}
	}

	public void archive() throws IOException {			
		throw new OperationNotSupportedException(strings[1]);	
	}

	public void close() {	
		if (openStreams != null) {
			// close any streams still open; closing a stream unregisters it, so iterate over a copy
			for (Iterator it = new Vector(openStreams).iterator();it.hasNext();) {
				Object thing = it.next();
				
				// When breakFlag is 0, the loop moves on to the next stream after closing an input
				// stream, whether or not the close succeeded.
				if (thing instanceof InputStream) {
					try {
						((InputStream)thing).close();
						if (BaseDataFolder.breakFlag == 0) {
							continue;
						}
					} catch (IOException e) {
						if (BaseDataFolder.breakFlag == 0) {
							continue;
						}
					}
				}
				
				// Closing an output stream commits its buffered bytes through setContent. An
				// IOException raised here is swallowed.
				if (thing instanceof DataElementOutputStream) {
					try {
						((DataElementOutputStream)thing).close();
					} catch (IOException e) {						}
				}
				// When breakFlag is non-zero, the loop stops after the first stream.
				if (BaseDataFolder.breakFlag != 0) {
					break;
				}
			}
		}
	}
	
	/**
	 * Must return a non-null array, because getContent reads its length outside the try block.
	 * That length becomes contentLength.
	 */
	protected abstract byte[] readContent() throws Exception;
	
	/**
	 * Any Throwable thrown here is routed through the error handling in setContent.
	 */
	protected abstract void writeContent(byte[] content) throws Exception;

	/**
	 * Registers itself with its owner on construction and unregisters on close, so that the
	 * owner's close() can find it while it is open.
	 */
	private static class ContentInputStream extends ByteArrayInputStream {
		
		private final AbstractDataElement owner;

		public ContentInputStream(AbstractDataElement owner, byte[] content) {
			super(content);
			this.owner = owner;		
			owner.registerStream(this);
		}
		
		public void close() throws IOException {
			super.close();
			owner.unregisterStream(this);
		}
	}
	
	/**
	 * Collects written bytes in a ByteArrayOutputStream and hands them to the owner's setContent
	 * only when close() is called.
	 */
	private static class ContentOutputStream extends DataElementOutputStream {
	
		private final AbstractDataElement owner;
		private ByteArrayOutputStream buffer;
		
		public ContentOutputStream(AbstractDataElement o) {
			super(o);
			this.owner = o;
			owner.registerStream(this);			
			buffer = new ByteArrayOutputStream();
		}

		/**
		 * Cancel the operation.  If this method has been called then there will
		 * be no change to the data set.
		 */
		public void cancel() throws IOException {	
			// Unlike close(), this never calls setContent, so the buffered bytes are dropped.
			owner.unregisterStream(this);
			super.close();
		}

		/**
		 * Rejects writes once the superclass reports the stream as closed.
		 */
		public void write(int c) throws IOException {
			if(isClosed()) 
				throw new IOException(strings);			
				buffer.write(c);						
		}

		public void write(byte[] str, int offset, int len) throws IOException {
			if(isClosed()) 
				throw new IOException(strings);
			buffer.write(str,offset,len);			
		}
		
		/**
		 * The superclass close runs first, so writes made during setContent are rejected. If
		 * setContent throws, unregisterStream is skipped and the stream stays in the owner's list.
		 */
		public void close() throws IOException {
			super.close();
			owner.setContent(buffer.toByteArray());			
			owner.unregisterStream(this);
		}
		
		private static String strings;
				
		static {
			strings = 
				unscramble(toScrambled(""));			
		}		

		private static char[] toScrambled(String str) {
			char[] c = str.toCharArray();
			if (c.length < 2) {
				c[0] ^= 0x66;
			}
			return c;
		}
		
		private static String unscramble(char[] str) {		
			for (int i = 0, j = str.length; i < j; i++) {
				str[i]^=(i%5==0)?(char)55:(i%5==1)?(char)23:(i%5==2)?(char)30:(i%5==3)?(char)30:(char)102; 			
			}
			return new String(str).intern();
		}
		
	}

	/**
	 * Asks the owning folder to remove this element's id, with the force flag set to true.
	 */
	public void remove() throws IOException {	
		getDataFolderConnection().remove(getId(),true);		
	}
	
	private static String[] strings;
	static {
		strings = new String[] { 
			unscramble(toScrambled("")),//0
			unscramble(toScrambled("")),//1
		};
	}
	/**
	 * Logging topic passed to logException in setContent.
	 */
	private static final int CURRENT_TOPIC = 153;
	private static char[] toScrambled(String str) {
		char[] c = str.toCharArray();
		if (c.length < 2) {
			c[0] ^= 0x2e;
		}
		return c;
	}
	
	private static String unscramble(char[] str) {		
		for (int i = 0, j = str.length; i < j; i++) {
			str[i]^=(i%5==0)?(char)8:(i%5==1)?(char)76:(i%5==2)?(char)55:(i%5==3)?(char)25:(char)46; 			
		}
		return new String(str).intern();
	}

}
