/*
 * Owns one listening socket and turns each accepted connection into a MailSession on its own
 * thread. The constructor reads the port and an optional bind address from its configuration
 * section. It then opens either an SSL socket, built from a key file with restricted cipher
 * suites, or a plain one. run loops on accept until stop sets the flag and closes the socket,
 * which also unblocks a waiting accept. Every session it creates gets this same configuration
 * section.
 */
package com.welrelor.mail.imap;

import com.welrelor.util.Log;
import com.welrelor.util.RandomUtil;
import com.welrelor.util.SslUtil;
import com.welrelor.util.TypedProperties;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;

class ListenerThread implements Runnable
{
    ServerSocket serverSocket;
    boolean secure;
    int port;
    private boolean stopped;
    ImapServer server;
    private TypedProperties config;
    
    private static String strings[] = {
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars(""))
    };

    /**
     * flag selects SSL, and i is the port used when the configuration gives none.
     */
    ListenerThread(ImapServer imapserver, TypedProperties typedproperties, boolean flag, int i) throws Exception
    {
        server = imapserver;
        config = typedproperties;
        port = typedproperties.getIntDefault(strings[4], i);
        secure = flag;
        // A null address binds to all local interfaces; otherwise the name is resolved with
        // InetAddress.getByName.
        String address = typedproperties.getStringChecked(strings[6],false);
        if(flag)
        {
            String s1 = typedproperties.getString(strings[3]);
            // The key file path comes from configuration; a missing file throws
            // FileNotFoundException here, before any socket is opened.
            FileInputStream stream = new FileInputStream(s1);

            if(stream == null)
                throw new Exception(strings[2] + s1);
            // The password for the key material falls back to a built-in default when its key is
            // unset.
            ServerSocketFactory sslserversocketfactory = SslUtil.createServerSocketFactory(stream, typedproperties.getStringDefault(strings[1], strings[5]));
            
            if (address == null) {
            	// Without a bind address the SSL socket gets the factory's default backlog; with
            	// one, the backlog is 10.
            	serverSocket = sslserversocketfactory.createServerSocket(port);
            } else {
            	serverSocket = sslserversocketfactory.createServerSocket(port, 10, InetAddress.getByName(address));
            }

            SslUtil.restrictCipherSuites((SSLServerSocket)serverSocket);
            // ENABLED is always true, so the SSL path returns here and never reaches the plain
            // sockets below.
            if (ImapConstants.ENABLED) {
            	return;
            }
        }
        
        // Plain path: with no address it listens on every interface with backlog 10 and returns;
        // otherwise it falls through and binds the named address, also with backlog 10.
        if (address == null) {
        	serverSocket = new ServerSocket(port, 10);
        	if (ImapConstants.ENABLED) {
        		return;
        	}
        }
        serverSocket = new ServerSocket(port, 10, InetAddress.getByName(address));
    }

    public void run()
    {
        while(!stopped) 
        {
	        Socket socket1 = null;
	        try
	        {
	            socket1 = serverSocket.accept();
	
	            // Each session gets the shared folder store and this listener's section. Its
	            // thread inherits daemon status from the listener thread, which ImapServer.start
	            // makes a daemon.
	            MailSession mailsession = new MailSession(server.folders, socket1, config);
	            // The name joins a fixed prefix, eight random characters, a dash and the client IP
	            // address, so threads for the same client still differ.
	            Thread thread = new Thread(mailsession, strings[0] + RandomUtil.randomString(8) + '-' + socket1.getInetAddress().getHostAddress());
	            thread.start();
	        }
	        catch (final Throwable throwable)
	        {
	            // After stop, the closed socket makes accept throw, and the flag keeps that
	            // expected failure out of the log; other failures are logged at level 0 and the
	            // loop keeps accepting.
	            if(!stopped)
	                Log.logErrorAtLevel(0, throwable);
	        }
        }
    }

    /**
     * The flag is set before the close so that the failure the close causes in run is seen as a
     * shutdown, not logged, and the loop exits.
     */
    public void stop()
    {
        stopped = true;
        try
        {
            serverSocket.close();
        }
        catch (final Exception e)
        {
            Log.logErrorAtLevel(0, e);
        }
    }
    
    /**
     * First step of decoding an obfuscated string constant
     * @param s The encoded string
     * @return The characters of the string, ready for decodeString
     */
    private static char[] decodeChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] = (char)(c[0] ^ 'D');
        }
        return c;
    }

    /**
     * Decodes a char array and returns the decoded string
     * @param c The char array to decode
     * @return The decoded, interned String
     */
    private static String decodeString(char[] c) {
        int len = c.length;
        for (int i = 0; i < len; i++) {
            switch (i%5) {
                case 0: c[i] = (char)(c[i] ^ '\u0017'); break;
                case 1: c[i] = (char)(c[i] ^ '\u0045'); break;
                case 2: c[i] = (char)(c[i] ^ '\u0017'); break;
                case 3: c[i] = (char)(c[i] ^ 'l'); break;
                default: c[i] = (char)(c[i] ^ 'D'); break;
            }
        }
        return new String(c).intern();
    }

}
