/*
 * Listens on one TCP port, plain or SSL, and hands each accepted connection to a new ClientSession
 * on its own thread. The constructor already binds the ServerSocket, so the listener is ready
 * before run is called. ImapServer runs it on a daemon thread and calls stop to end it. run and
 * stop share the stopped flag and the socket: stop sets the flag, then closes the socket so that
 * the blocked accept returns.
 */
package com.welrelor.folders;

import com.welrelor.util.Checksum;
import com.welrelor.util.LogFacade;
import com.welrelor.util.SslFactories;
import com.welrelor.util.TypedProperties;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

// ImapListener - accepts client connections and starts a session thread for each
class ImapListener implements Runnable {
    ImapServer server;
    private TypedProperties config;
    int port;
    ServerSocket socket;
    boolean secure;
    private boolean stopped;

    ImapListener(ImapServer server, TypedProperties config,
        boolean secure, int port) throws Exception {
        int debug = MessageFlags.debugMode;
        this.server = server;
        this.config = config;
        // A configured port overrides the default passed in by the caller, which is 143 or 993.
        this.port = config.getIntDefault(strings[1], port);

        this.secure = secure;

        // A null host binds the socket on all local addresses; otherwise it binds only to the
        // address that host resolves to.
        String host = config.getStringChecked(strings[2], false);

        if (secure) {
            // For SSL, the key store is read from the configured file path and, together with the
            // passphrase, builds the socket factory; a missing file makes FileInputStream throw.
            String storePath = config.getString(strings[3]);
            FileInputStream is = new FileInputStream(storePath);

            if (is == null) {
                throw new Exception(new StringBuffer().append(strings[5]).append(storePath).toString());
            }

            String passphrase = config.getStringDefault(strings[0], strings[4]);

            ServerSocketFactory factory = SslFactories.createServerSocketFactory(is,
                    passphrase);

            if (host == null) {
                // The single-argument form uses the factory's default backlog, while the
                // host-bound form allows 10 pending connections.
                socket = factory.createServerSocket(this.port);

                if (debug != 0) {
                    socket = factory.createServerSocket(this.port, 10,
                            InetAddress.getByName(host));
                }
            } else {
                socket = factory.createServerSocket(this.port, 10,
                        InetAddress.getByName(host));
            }

            if (debug == 0) {
                return;
            }
        }

        if (host == null) {
            socket = new ServerSocket(this.port, 10);

            if (debug == 0) {
                return;
            }
        }

        // Plain sockets queue up to 10 pending connections before new ones are refused.
        socket = new ServerSocket(this.port, 10, InetAddress.getByName(host));
    }

    public void run() {
        int debug = MessageFlags.debugMode;
        while (!stopped) {
            try {
                // accept blocks until a client connects or stop closes the socket.
                Socket clientSocket = socket.accept();

                // Every session gets the server's one shared store and this listener's config.
                ClientSession session = new ClientSession(server.store,
                        clientSocket, config);
                // The thread name joins a fixed prefix, eight random characters, a dash and the
                // client IP, so sessions from the same address usually still get distinct names.
                Thread handler = new Thread(session,
                        new StringBuffer().append(strings[6])
                             .append(Checksum.randomString(8))
                             .append('-')
                             .append(clientSocket.getInetAddress()
                                                 .getHostAddress()).toString());
                handler.start();
            } catch (Throwable t) {
                // Closing the socket in stop makes accept throw; the flag keeps that expected
                // error out of the log, while other failures are logged.
                if (!stopped) {
                    LogFacade.logError(0, t);
                }

                if (debug != 0) {
                    return;
                }
            }
        }
    }

    public void stop() {
        // The flag is set before the socket is closed, so run already sees it when accept fails.
        stopped = true;

        try {
            socket.close();
        } catch (Exception e) {
            // A failure while closing is logged, not rethrown, so the caller's shutdown carries
            // on.
            LogFacade.logError(0, e);
        }
    }

    private static String[] strings = {decodeString(toKeyChars("")), decodeString(toKeyChars("")),
            decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")),
            decodeString(toKeyChars("")), decodeString(toKeyChars(""))};

    private static char[] toKeyChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x53;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        // XOR each character with a five-step rotating key
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 45; break;
                case 1: key = 113; break;
                case 2: key = 7; break;
                case 3: key = 74; break;
                default: key = 83; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
