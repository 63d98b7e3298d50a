/*
 * Caches a data element's content as bytes and moves it between a Datum object and the datastore's
 * stream API. getContent calls the subclass's loadContent once, caches the result and records its
 * length, so getContentLength can trigger a load, and getInputStream reads that cached array.
 * getOutputStream buffers writes in memory and hands the bytes to setContent only on close;
 * setContent then calls the subclass's storeContent. Failures go to the store connection's
 * handleError, except a FreedomSecurityException during a store, which shuts down the runtime
 * service instead. Each stream opened is kept in a lazily built list, so closing the element also
 * closes any stream still open.
 */
package com.welrelor.freedom.element;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataElementOutputStream;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.AbstractLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * This abstract implementation of DataElement provides much of the infrastructure needed for a concrete
 * implementation.
 * <p>
 * The structural conventions are as follows:
 * <p>
 * Instance variables:<br>
 * datum - an object representing the data in the element (typically ContactDatum or CalendarEventDatum)<br>
 * id - the ID of the data element (as opposed to the ID in the remote store)<br>
 * folderConnection - the DataFolderConnection object that has this element as a member.
 * <p>
 * Methods:<br>
 * getContent()/setContent() - load and store the content. The mechanism for converting between the Datum object and
 * the content is an abstract method which is specific to the implementation.
 * <p>
 * loadContent()/storeContent() - correspond to getContent()/setContent() but propagate exceptions instead of
 * reporting them; they simply return a byte[] of content/take a byte[] to store. They are used by the
 * getContent()/setContent() methods.
 * <p>
 * getDatum()/setDatum() - allow access to the Datum object.
 * <p>
 * storeContent() uses the getDatum() method to see if it is replacing an existing datum object or creating a new
 * datum object, and stores the result with setDatum().
 */
abstract class AbstractDataElement implements DataElement
{
    /**
     * Created on first use by getOpenStreams and holds every input and output stream opened on
     * this element until that stream closes or cancels, so close() can close the ones left open.
     */
    private Vector openStreams;
    private Datum datum;
    /**
     * The decimal string of the datum's numeric id, set only through setDatum; it stays null until
     * a datum is given, and getContentLength reports 0 in that case.
     */
    private String id;
    private FolderConnection folderConnection;
    /**
     * Holds -1 until getContent loads successfully; getContentLength uses this value to decide
     * whether a load is still needed.
     */
    private long contentLength = UNKNOWN_LENGTH;
    /**
     * Cache filled by getContent; null means the content has not been loaded or the last load
     * failed.
     */
    private byte[] content;

    private static final byte[] EMPTY = new byte[0];
    private static final long UNKNOWN_LENGTH = -1;

    /**
     * Hands the failure to handleError on the store reached through the folder connection;
     * getContent and the non-security branch of setContent both come here.
     */
    protected void reportError(Throwable aCause) throws IOException
    {
        getStoreConnection().handleError(aCause);
    }

    protected Datum getDatum()
    {
        return datum;
    }

    AbstractDataElement(FolderConnection aFolderConnection)
    {
        this.folderConnection = aFolderConnection;
    }

    /**
     * The folder connection is assigned before setDatum, and aDatum must not be null because
     * setDatum reads its id.
     */
    AbstractDataElement(Datum aDatum, FolderConnection aFolderConnection)
    {
        this.folderConnection = aFolderConnection;
        setDatum(aDatum);
    }

    /**
     * Also derives the element id from the datum, so a datum id of 42 gives "42"; passing null
     * throws NullPointerException when getId is called on it.
     */
    protected void setDatum(Datum aDatum)
    {
        this.datum = aDatum;
        this.id = Long.toString(aDatum.getId());
    }

    public String getId()
    {
        return this.id;
    }

    public String getRemoteId() throws IOException
    {
        return this.folderConnection.getRemoteId(this.id);
    }

    /**
     * The folder's store connection must be a FreedomDataStore, or this cast throws
     * ClassCastException.
     */
    protected FreedomDataStore getStoreConnection()
    {
        return (FreedomDataStore) this.folderConnection.getDataFolder().getDataStoreConnection();
    }

    public DataFolderConnection getDataFolderConnection()
    {
        return this.folderConnection;
    }

    private Vector getOpenStreams()
    {
        if (this.openStreams == null)
        {
            this.openStreams = new Vector();
        }
        return this.openStreams;
    }

    private void trackStream(Object aStream)
    {
        getOpenStreams().add(aStream);
    }

    private void untrackStream(Object aStream)
    {
        getOpenStreams().remove(aStream);
    }

    /**
     * With no id it returns 0 without loading. Otherwise the first call loads through getContent;
     * if that load fails and reportError returns normally, the -1 marker is returned unchanged.
     */
    public long getContentLength() throws IOException
    {
        if (this.getId() == null)
        {
            return 0;
        }
        if (contentLength == UNKNOWN_LENGTH)
        {
            getContent();
        }
        return contentLength;
    }

    public ContentType getContentType()
    {
        return getDataFolderConnection().getDataFolder().getContentType();
    }

    public void setContent(byte[] aContentData) throws IOException
    {
        try
        {
            this.storeContent(aContentData);
        }
        catch (Throwable aThrowable)
        {
            // An authentication problem shuts down the runtime service and is only logged, so the
            // caller gets no exception on this branch.
            if (aThrowable instanceof FreedomSecurityException) // get out of here if there is a problem with
            // the authentication details
            {
                ServerContext context = RuntimeState.getService();
                try
                {
                    // A failing shutdown is logged and does not stop the original error from being
                    // logged below.
                    context.shutdown();
                }
                catch (Exception ignored)
                {   context.logError(ignored);
                }
                AbstractLogger.getInstance().logObjectLevel(153, aThrowable);
                context.logError(aThrowable);
            }
            else
            {
                this.reportError(aThrowable);
            }
        }
    }

    /**
     * Only the first successful call runs loadContent, and later calls return the same array.
     * After a failure it returns null and leaves the cache empty, so the next call tries again.
     */
    public byte[] getContent() throws IOException
    {
        if (content == null)
        {
            try
            {
                content = this.loadContent();
            }
            catch (Throwable aThrowable)
            {
                this.reportError(aThrowable);
                return null;
            }
            // The length is recorded only after a successful load, which keeps the -1 marker in
            // place after a failure.
            contentLength = content.length;
        }
        return content;
    }

    public InputStream getInputStream() throws IOException
    {
        return new ContentInputStream(getContent());
    }

    /**
     * The length hint is ignored; bytes collect in memory and are stored only when the stream is
     * closed.
     */
    public DataElementOutputStream getOutputStream(long aContentLength) throws IOException
    {
        return new ContentOutputStream();
    }

    /**
     * Only SyncML-driven removal is supported; any other removal raises
     * OperationNotSupportedException with strings[1].
     */
    public void remove(boolean aSyncmlRemove) throws IOException
    {
        if (aSyncmlRemove)
        {
            this.remove();
        }
        else
        {
            throw new OperationNotSupportedException(strings [1]);
        }
    }

    public void archive() throws IOException
    {
        throw new OperationNotSupportedException(strings [0]);
    }

    /**
     * IOExceptions are ignored so that one failing stream does not stop the rest from closing;
     * closing an output stream here stores its buffered bytes through setContent.
     */
    public void close()
    {
        if (openStreams != null)
        {
            // closing a stream untracks it, so iterate over a copy
            for (Iterator i = new Vector(openStreams).iterator(); i.hasNext();)
            {
                Object next = i.next();
                if (next instanceof InputStream)
                {
                    try
                    {
                        ((InputStream) next).close();
                    }
                    catch (IOException aIOException)
                    {
                    }
                }
                else if (next instanceof DataElementOutputStream)
                {
                    try
                    {
                        ((DataElementOutputStream) next).close();
                    }
                    catch (IOException aIOException)
                    {
                    }
                }
            }
        }
    }

    /**
     * Must return the serialized form of the current datum; getContent reports anything thrown
     * here.
     */
    protected abstract byte[] loadContent() throws Exception;

    /**
     * Must parse the bytes, create or update the backing record and call setDatum with the result,
     * because setContent adds no storage step of its own.
     */
    protected abstract void storeContent(byte[] aData) throws Exception;

    /**
     * Passes true to the folder connection, the same flag that remove(true) implies.
     */
    public void remove() throws IOException
    {
        getDataFolderConnection().remove(getId(), true);
    }

    /**
     * Registers itself with the element when created. close() stores the buffer through
     * setContent, while cancel() drops it.
     */
    private class ContentOutputStream extends DataElementOutputStream
    {
        private ByteArrayOutputStream buffer;

        private static char[] decodedKeys =
            new char []
            {
                10, 115, 47, 32, 124
            };

        private static final String closedMessage = decodeString(decodeChars(""));

        public ContentOutputStream()
        {
            super(AbstractDataElement.this);
            AbstractDataElement.this.trackStream(this);
            buffer = new ByteArrayOutputStream();
        }

        /**
         * Untracks and closes the base stream without calling setContent, so the buffered bytes
         * are discarded.
         */
        public void cancel() throws IOException
        {
            AbstractDataElement.this.untrackStream(this);
            super.close();
        }

        /**
         * Writes after close or cancel fail, because isClosed reports the base stream's state.
         */
        public void write(int aByte) throws IOException
        {
            if (isClosed())
            {
                throw new IOException(closedMessage);
            }
            buffer.write(aByte);
        }

        public void write(byte[] aByteBlock, int aOffset, int aNumberOfBytes) throws IOException
        {
            if (isClosed())
            {
                throw new IOException(closedMessage);
            }
            buffer.write(aByteBlock, aOffset, aNumberOfBytes);
        }

        /**
         * The base stream is closed first, so any write arriving during the store is refused; the
         * buffer is then stored and the stream untracked.
         */
        public void close() throws IOException
        {
            super.close();
            AbstractDataElement.this.setContent(buffer.toByteArray());
            AbstractDataElement.this.untrackStream(this);
        }

        private static char [] decodeChars(String anEncodedString)
        {
            char [] encodedChars = anEncodedString.toCharArray();
            if (encodedChars.length < 2)
            {
                encodedChars [0] ^= 124;
            }
            return encodedChars;
        }

        private static String decodeString(char [] decodedChara)
        {
            for (int i = 0; i < decodedChara.length; i++)
            {
                decodedChara [i] ^= decodedKeys [i % 5];
            }
            return new String(decodedChara).intern();
        }
    }

    /**
     * Reads the array it was given and registers itself, so the element's close() can close it if
     * the caller does not.
     */
    private class ContentInputStream extends ByteArrayInputStream
    {
        public ContentInputStream(byte[] aBuffer)
        {
            super(aBuffer);
            trackStream(this);
        }

        public void close() throws IOException
        {
            super.close();
            untrackStream(this);
        }
    }


    private static char [] decodeChars(String anEncodedString)
    {
        char [] encodedChars = anEncodedString.toCharArray();
        if (encodedChars.length < 2)
        {
            encodedChars [0] ^= 41;
        }
        return encodedChars;
    }

    /**
     * XORs each character in place with the key at position i mod 5, then interns the result.
     */
    private static String decodeString(char [] decodedChara)
    {
        for (int i = 0; i < decodedChara.length; i++)
        {
            decodedChara [i] ^= decodedKeys [i % 5];
        }
        return new String(decodedChara).intern();
    }

    private static char[] decodedKeys =
        new char []
        {
            6, 21, 81, 43, 41
        };

    /**
     * Exception messages: index 0 is used by archive and index 1 by remove.
     */
    private static String [] strings =
        new String []
        {
        decodeString(decodeChars("")), decodeString(decodeChars(""))
        };
}
