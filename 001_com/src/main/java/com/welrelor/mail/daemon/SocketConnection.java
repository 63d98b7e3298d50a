/*
 * Pairs an accepted socket with a flag set true by the SSL daemon and false by the plain one, so
 * the pool can handle the connection.
 */
package com.welrelor.mail.daemon;

import com.welrelor.mail.ConnectionSource;

import java.net.Socket;

/**
 * A socket connection to the email server
 */
class SocketConnection
implements ConnectionSource
{
    private Socket socket;
    private boolean secure;

    boolean isSecure()
    {
        return secure;
    }

    Socket getSocket()
    {
        return socket;
    }

    SocketConnection(Socket s, boolean sec)
    {
        socket = s;
        secure = sec;
    } // SocketConnection
}
