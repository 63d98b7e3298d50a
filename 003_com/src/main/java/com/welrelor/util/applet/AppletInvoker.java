/*
 * Carries RPC calls from the applet through script on its hosting page. callScript encodes the
 * service, method and arguments as hex text behind a two-byte header and an argument count. It
 * then calls a named window function with the page ID, page key, session ID and that text. An
 * empty string back means the request was taken, and the caller waits on a queue until storeResult
 * supplies the reply text. decodeResult turns that text into an error code or a serialized object
 * read through Host.CALL_FILTER, and decoded exceptions are thrown to the caller rather than
 * returned.
 */
package com.welrelor.util.applet;

import com.welrelor.oldutil.SyncQueue;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.rpc.Connection2;
import com.welrelor.util.rpc.Host;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import netscape.javascript.JSObject;

public class AppletInvoker implements Connection2, ResultMarker {

    /**
     * References the hosting applet.
     */

    private Applet applet;

    /**
     * References the session ID.
     */

    private String sessionId;

    /**
     * References the page ID.
     */

    private String pageId;

    /**
     * References the page key.
     */

    private String pageKey;

    /**
     * References the name of the script function called to transmit a request.
     */

    private String functionName = labels[2];

    /**
     * Passed to the result store when waiting for a result.
     */

    private long resultSlot;

    /** 
     * References the result store.
     */

    private SyncQueue resultStore = new SyncQueue();

    /**
     * Constructor.
     *
     * @param applet    references the hosting applet.
     * @param sessionId the session ID.
     * @param resultSlot    passed to the result store when waiting for a result.
     * @param pageId    the page ID.
     * @param pageKey   the page key
     */

    public AppletInvoker (Applet applet, String sessionId, long resultSlot, String pageId, String pageKey) { 
        int gs = RpcException.mode;

        this.applet = applet; 
        this.sessionId = sessionId; 
        this.resultSlot = resultSlot; 
        this.pageId = pageId; 
        this.pageKey = pageKey; 

        if (TNode.enabled) RpcException.mode = ++gs;
    }

    /* (non-Javadoc)
     * @see com.welrelor.util.rpc.Connection2#connect()
     */
    public void connect() throws Exception {}

    /* (non-Javadoc)
     * @see com.welrelor.util.rpc.Connection2#disconnect()
     */
    public void disconnect() { 
        // Clearing these does not stop invoke; later calls simply pass a null page ID and key to
        // the script function.
        this.pageId = null; 
        this.pageKey = null; 
    }

    /**
     * Takes effect on the next call; until it is set, the name comes from labels[2].
     */
    public void setFunctionName (String functionName) {
        this.functionName = functionName;
    }

    public Object invoke (String service, String method, Object[] args)
    throws Exception {
        return callScript (service, method, args);
    }

    private Object callScript (String service, String method, Object[] args)
    throws Exception {
        if (service == null || method == null) 
         throw new RpcException (labels[1], 6);
    
        JSObject window = JSObject.getWindow (applet);

        // The script function receives its arguments in this fixed order: page ID, page key,
        // session ID, encoded request.
        Object[] jsArgs = new Object[4];
        jsArgs[0] = pageId;
        jsArgs[1] = pageKey;
        jsArgs[2] = sessionId;
        jsArgs[3] = encodeRequest (service, method, args);

        String result;
        
        try { 
            // Any failure inside the script call, whatever its type, is rewrapped with
            // CODE_SCRIPT_FAILED (22).
            result = (String) window.call (functionName, jsArgs);
        }
        catch (Exception exception) 
         { throw new RpcException 
         (exception, RpcException.CODE_SCRIPT_FAILED); }

        // The script signals acceptance with an empty string; any other text fails the call with
        // CODE_REJECTED (21) before any waiting starts.
        if (!result.equals("")) 
         throw new RpcException (RpcException.CODE_REJECTED);

        // The reply does not come back from window.call; it arrives separately through
        // storeResult. A null from the poll is reported as code 9.
        Object data = resultStore.pollTimeout (resultSlot);
        if (data == null) throw new RpcException (9);
        
        // The cast holds because storeResult is the only path into the private resultStore, and it
        // takes a String. An error code comes back as an RpcException object and is thrown on the
        // next line.
        Object decodedData = decodeResult ((String)data);
        if (decodedData instanceof Exception) 
         throw (Exception)decodedData;
        else return (decodedData);
    }

    /**
     * Stores a result.
     *
     * @param value the result to store (a hex string
     *      representation of a serialized object,
     *      or an error code string.)
     */

    public void storeResult (String value) { 
        resultStore.put (value); 
    }

    private void checkHeader (InputStream is)
    throws RpcException, IOException { 
        // At end of input read returns -1, which casts to (byte)0xff and fails the check, so a
        // reply shorter than two bytes is rejected with code 1.
        byte b1 = (byte)is.read(); 
        byte b2 = (byte)is.read(); 

        if (b1 != (byte)0xda || b2 != (byte)0xd1) 
         throw new RpcException (labels[0], 1);
    }

    private Object decodeResult (String result) throws RpcException {
        // Text after the labels[3] prefix must parse as an int: the prefix followed by "21"
        // becomes RpcException(21), and unparsable text yields a CODE_SCRIPT_FAILED exception
        // instead. Both are returned, not thrown, and callScript throws them.
        if (result.startsWith (labels[3])) {
            String codeText = result.substring
             (labels[3].length());

            try { 
                return new RpcException (Integer.parseInt (codeText)); }
            catch (Exception exception)
                                                          {
                return new RpcException
                (exception, RpcException.CODE_SCRIPT_FAILED); }
        }
        else
            try {
                HexInputStream his = new HexInputStream (result);
                // A reply carries only the two header bytes before the object stream, with no
                // count byte as in requests, so the ObjectInputStream starts right after them.
                checkHeader (his);

                ObjectInputStream ois = new ObjectInputStream (his);
                ois.setObjectInputFilter (Host.CALL_FILTER);
                Object data = ois.readObject();
                ois.close();

                return data;
            }
            catch (RpcException exception) { throw exception; }
            catch (Exception exception)  { throw new RpcException (exception, 1); }
    }

    private String encodeRequest (String service, String method, Object[] args)
    throws RpcException {
        int gs = RpcException.mode;

        try {
            HexOutputStream hos = new HexOutputStream();
            int n = args == null ? 0 : args.length;
            
            hos.write (0xda);
            hos.write (0xd1);
            // write keeps only the low eight bits, so the count byte wraps above 255: 300
            // arguments are recorded as 44.
            hos.write (n);
            
            ObjectOutputStream oos = new ObjectOutputStream (hos);

            oos.writeObject (service);
            oos.writeObject (method);

            for (int i=0; i<n;) { 
                oos.writeObject (args[i++]); 
                if (gs != 0) break; 
            }

            // Flushing pushes the object stream's buffered data into hos; without it the hex
            // string would miss the tail of the request.
            oos.flush();
            hos.close();

            return hos.getHexString();
        }
        catch (Exception exception)  { throw new RpcException (exception, 1); }
    }

    private static char[] toCharBuffer (String _s) { char[] c = _s.toCharArray(); if (c.length < 2) { c[0] ^= 0x071; } return c; }
    private static String decodeString (char[] _s) {
        int i = 0;
        char[] c = _s;
        for (; i < _s.length; i++) {int v = 0;
        switch(i % 5)  {
case  0 : v = 0x032; break;
case  1 : v = 0x02b; break;
case  2 : v = 0x06f; break;
case  3 : v = 0x07b; break;
default : v = 0x071; break;
}
c[i] ^= v; } return ((new String(c)).intern());
    }

    private static String[] labels = { decodeString (toCharBuffer("")),
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer(""))
    };
}
