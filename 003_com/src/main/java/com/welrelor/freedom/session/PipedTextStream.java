/*
 * Runs a stream connection entirely in memory. open() joins a PipedWriter to a PipedReader and
 * starts a PumpTask thread that feeds everything written to the writer field into a
 * StreamDispatcher. Output goes the other way through getWriter(), which hands out a
 * CharArrayWriter whose text accumulates until drainBuffer() takes it. disconnect() closes all
 * three streams and, when closeOnExit is set, releases this stream through Config.
 */
package com.welrelor.freedom.session;

import com.welrelor.freedom.server.StreamConnection;
import com.welrelor.freedom.server.XmppService;
import com.welrelor.freedom.attributes.StreamDispatcher;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.Writer;

class PipedTextStream extends StreamConnection
{
    String key;
    Writer writer;
    Sha1Hasher hasher;
    long startTime;
    String label;
    boolean closeOnExit;
    private Reader reader;
    private CharArrayWriter buffer;

    private static String threadNamePrefix = decodeString(decodeChars(""));


    //---------------------------------------------------------

    PipedTextStream(String rangeIn, String appIdIn) throws Exception
    {
        // closeOnExit starts true, so disconnect releases the stream through Config unless a
        // caller clears it. The hasher is seeded with the app id.
        closeOnExit = true;
        hasher = new Sha1Hasher(appIdIn);
        label = rangeIn;
    }

    //---------------------------------------------------------

    void open() throws Exception
    {
        boolean b = Config.flag;

        markStart();
        writer = new PipedWriter();
        reader = new PipedReader((PipedWriter) writer);
        buffer = new CharArrayWriter();

        // open() must run before getWriter, getReader or drainBuffer, since it creates the streams
        // they return. The thread name joins the prefix with this stream's hash code.
        new Thread(new PumpTask(), threadNamePrefix + hashCode()).start();

        if (b) {
            TNode.enabled = !TNode.enabled;
        }
    }

    //---------------------------------------------------------

    void markStart()
    {
        startTime = System.currentTimeMillis();
    }

    //---------------------------------------------------------

    protected void disconnect() throws IOException
    {
        // The superclass is disconnected first. If any close throws, the streams after it stay
        // open and the Config release is skipped.
        super.disconnect();
        writer.close();
        reader.close();
        buffer.close();
        if (closeOnExit)
        {
            Config.release(this);
        }
    }

    //---------------------------------------------------------

    private class PumpTask implements Runnable
    {
        private static String[] strings = { decodeString(decodeChars("")),

                decodeString(decodeChars("")),

                decodeString(decodeChars(""))

                };
            
        /******************************/
        

        public void run()
        {
            // parse blocks on the pipe reader for the life of the connection. When it ends,
            // normally or not, the finally block shuts the stream down.
            try
            {
                (new StreamDispatcher(PipedTextStream.this, XmppService.getInstance().registry)).parse(reader);
            }
            catch (Throwable e)
            {
                try
                {
                    // A failure is treated as a normal close, with no error logged, when the pipe
                    // then reports end of stream. read() waits until a character arrives or the
                    // writing side is closed, and an IOException while probing also ends quietly.
                    if (reader != null && reader.read() == -1)
                    {
                        return;
                    }

                    AbstractLogger.getInstance().logErrorAt(0, e);
                    return;
                }
                catch (IOException e1)
                {
                    return;
                }
            }
            finally
            {
                // hashCode() here is this task's own, not the stream's hash used in the thread
                // name. The two log lines bracket shutdown(), and because its IOException is
                // ignored, the second line is still written.
                AbstractLogger.getInstance().logMessageAt(18, strings[1] + hashCode() + strings[0]);

                try
                {
                    shutdown();
                }
                catch (IOException e)
                {
                }
                AbstractLogger.getInstance().logMessageAt(18, strings[1] + hashCode() + strings[2]);
            }
        }

        //-----------------------------------------------------

        private static char [] decodeChars(String unicodeHex)
        {
            char[] charStream = unicodeHex.toCharArray();
            if (charStream.length < 2){
                charStream[0] ^= 63;
            }
            return charStream;
        }

        /**
         * PumpTask has its own keys, 28, 103, 100, 87 and 63 for index mod 5 = 0 to 4. In
         * decodeChars, 63 is also applied to a single-char input.
         */
        private static String decodeString(char[] charStream)
        {
            int charStreamSize = charStream .length;

            for (int index = 0; charStreamSize > index; index++)
            {

                switch (index % 5)
                {
                    case 1 :
                        charStream[index] = (char) (charStream[index] ^ 103 );
                        break;
	
                    case 2 :
                        charStream[index] = (char) (charStream[index] ^ 100 );
                        break;

                    case 3 :
                        charStream[index] = (char) (charStream[index] ^ 87 );
                        break;

                    case 4 :
                        charStream[index] = (char) (charStream[index] ^ 63 );
                        break;

                    case 0 :
                        charStream[index] = (char) (charStream[index] ^ 28 );
                        break;

                }

            }

            return (new String(charStream)).intern();

        }	

/******************************/
    }

    //---------------------------------------------------------

    char[] drainBuffer()
    {
        // Returns the text written through getWriter since the last drain and then empties the
        // buffer, so each chunk is handed out once.
        char payload[] = buffer.toCharArray();
        buffer.reset();
        return payload;
    }

    //---------------------------------------------------------

    public Writer getWriter() throws IOException
    {
        return buffer;
    }

    //---------------------------------------------------------

    public Reader getReader() throws IOException
    {
        return reader;
    }

    //---------------------------------------------------------
    // Implementationo of methods for superclass
    //---------------------------------------------------------

    public String getHost()
    {
        return key;
    }
    /******************************/
	
        private static char [] decodeChars(String unicodeHex)
        {
            char[] charStream = unicodeHex.toCharArray();
            if (charStream.length < 2){
                charStream[0] ^= 94;
            }
            return charStream;
        }

        /**
         * The stream's own strings use keys 16, 50, 47, 126 and 94 for index mod 5 = 0 to 4.
         * decodeChars also applies 94 to a single-char input.
         */
        private static String decodeString(char[] charStream)
        {
            int charStreamSize = charStream .length;

            for (int index = 0; charStreamSize > index; index++)
            {

                switch (index % 5)
                {
                    case 1 :
                        charStream[index] = (char) (charStream[index] ^ 50 );
                        break;
	
                    case 2 :
                        charStream[index] = (char) (charStream[index] ^ 47 );
                        break;

                    case 3 :
                        charStream[index] = (char) (charStream[index] ^ 126 );
                        break;

                    case 4 :
                        charStream[index] = (char) (charStream[index] ^ 94 );
                        break;

                    case 0 :
                        charStream[index] = (char) (charStream[index] ^ 16 );
                        break;

                }

            }

            return (new String(charStream)).intern();

        }   
	
    /******************************/
}
