/*
 * Accepts plain SMTP connections on a server socket and passes each one to a worker pool, refusing
 * new clients with a 421 reply while the routing pool's queue is longer than the configured limit.
 * The constructor reads the port and optional bind interface, builds the relay-host list and auth
 * flags through loadSettings, and then opens the listening socket. run loops until stop sets the
 * volatile flag, shuts the pool down and closes the socket, which makes the blocked accept throw
 * and lets the loop end.
 */
package com.welrelor.mail.daemon;

import com.welrelor.mail.WorkerPool;
import com.welrelor.mail.encoding.LineWriter;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.IpAddresses;
import com.welrelor.util.LeveledLogger;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Handles new SMTP mail connections and hands them off to a pool for
 * processing
 */
class SMTPDaemon
extends ServiceThread
{
    private WorkerPool server; // pool that processes accepted connections
    ServerSettings store;
    boolean acceptAuth;
    boolean verifyIdentity;
    int port;
    String hostName;
    String[] relayHosts;
    volatile boolean stopping;
    ServerSocket serverSocket;

    public void stop()
    {
        stopping = true;
        server.shutdown();

        try
        {
            serverSocket.close();
        }
        catch (Exception e)
        {
            LeveledLogger.getInstance().log(0, e);
        }
    }

    /**
     * This is the main execution thread of the daemon. Accepts a new socket
     * connection and hands it off to the handler pool for processing.
     */
    public void run()
    {

        // Main executing thread. Loops continuously waiting for new
        // connections and processing them.
        while (!stopping) {
            try
            {
                Socket socket = serverSocket.accept();
                //Check for the max connections
                int connQueueLen = super.spool.routingPool.getQueue().size();
                // The load check uses the routing pool's queue, not the connection pool, so it
                // measures mail still waiting to be routed; with maxQueueLength 100, a queue of
                // 101 refuses the client and a queue of 100 admits it.
                if (connQueueLen > super.spool.maxQueueLength) {
                    try{
                        LineWriter lw = new LineWriter(socket.getOutputStream(), true);
                        lw.println("421 " + super.spool.hostName + " Server busy, please retry later");
                        socket.close();
                    } catch(Throwable t)
                    {
                        // Closing here as well means a socket is not left open when writing the
                        // busy reply fails.
                        try { socket.close(); } catch (Throwable ignored) { }
                    }
                }
                else
                {
                    // A two-minute read timeout (120000 ms) stops an idle client from holding a
                    // worker thread indefinitely.
                    socket.setSoTimeout(2 * 60 * 1000); // timeout
                    // false marks the connection as not secure, unlike the SSL daemons, which pass
                    // true.
                    SocketConnection socketCon = new SocketConnection(socket, false);
                    server.submit(socketCon);
                }
            }
            catch (Throwable t)
            {
                // After stop, accept fails on the closed socket; that error is expected and not
                // logged.
                if (!stopping)
                    LeveledLogger.getInstance().log(0, t);
            }

        }

    }

    /**
     * Returns the name of the thread.
     * @return The name of the thread.
     */
    public String threadName()
    {
        return "SMTPConnectionDaemon";
    }

    void loadSettings(ConfigProperties settings) throws Exception
    {
        ArrayList<String> authorizedRelay = new ArrayList<String>();

        // The host's own addresses always head the relay list, ahead of any configured entries.
        String[] localAddresses = IpAddresses.getLocalAddresses();
        for (int i=0;i<localAddresses.length;i++)
            authorizedRelay.add(localAddresses[i]);

        Enumeration<?> relayHostKeys = settings.keysWithPrefix("authorizeRelay.");
        while (relayHostKeys.hasMoreElements()) {
            // Each enumerated key is looked up with the prefix placed back in front of it.
            authorizedRelay.add(settings.getProperty("authorizeRelay." + (String) relayHostKeys.nextElement()));
        }

        relayHosts = authorizedRelay.toArray(new String[authorizedRelay.size()]);
        // Both flags stay false unless the setting is present.
        acceptAuth = settings.getBooleanDefault("acceptSMTPAuthentication", false);
        verifyIdentity = settings.getBooleanDefault("verifySMTPIdentity", false);
    } // loadSettings

    public SMTPDaemon(WorkerPool server, MailServer spool, ConfigProperties settings) throws Exception
    {
        super(spool, settings);
        port = settings.getInt("SMTPDaemonPort", 25);
        loadSettings(settings);
        this.store = spool.settings;
        this.hostName = spool.hostName;
        this.server = server;
        String inetaddress = settings.getRawString("SMTPBindInterface", false);
        if (inetaddress == null)
        {
            // The backlog of 10 limits pending, not-yet-accepted connections; with no bind
            // interface the socket listens on all local addresses.
            serverSocket = new ServerSocket(port, 10);
        }
        else
        {
            serverSocket = new ServerSocket(port, 10, InetAddress.getByName(inetaddress));
        }
    }
} // SMTPDaemon
