package com.welrelor.mail.daemon;

import com.welrelor.mail.WorkerPool;
import com.welrelor.mail.encoding.LineWriter;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.SslSocketFactories;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ServerSocketFactory;

/**
 * Handles new SMTP-over-SSL mail connections and hands them off to a pool for
 * processing
 */
class SMTPSSLDaemon
extends ServiceThread
{
    private WorkerPool server; // pool that processes accepted connections
    ServerSettings store;
    boolean acceptAuth;	    // 'SMTP Auth' enabled
    boolean verifyIdentity; // 'verify sender id' enabled
    int port;
    String hostName;
    String[] relayHosts;
    volatile boolean stopping;
    ServerSocket serverSocket;

    /**
     * Sets the stopping flag before closing the socket, so the accept failure this close causes in
     * run is not logged as an error.
     */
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
        while (!stopping) {
            try
            {
                Socket socket = serverSocket.accept();

                //Check for the max connections
                if (super.spool.routingPool.getQueue().size() > super.spool.maxQueueLength) {
                    // Sends a 421 "busy" reply with the spool host name, then drops the client.
                    // Any failure while replying is ignored.
                    try{
                        LineWriter lw = new LineWriter(socket.getOutputStream(), true);
                        lw.println("421 " + super.spool.hostName + " Server busy, please retry later");
                    } catch(Throwable t){
                    } finally {
                        try { socket.close(); } catch(Throwable t){}
                    }
                } else {
                    // 2 * 60 * 1000 = 120000 ms, so a read on this connection blocks at most two
                    // minutes before timing out.
                    socket.setSoTimeout(2 * 60 * 1000); // timeout
                    // True marks the connection as arriving on the SSL listener.
                    SocketConnection sc = new SocketConnection(socket, true);
                    server.submit(sc);
                }
            }
            catch (Throwable t)
            {
                // Once stop has run, errors from the closed socket are expected and not logged.
                // The loop ends once stop has run.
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
        return "SMTPSSLConnectionDaemon";
    }

    void loadSettings(ConfigProperties settings) throws Exception
    {
        ArrayList<String> authorizedRelay = new ArrayList<String>();

        // Loopback is always the first entry, whatever the settings say.
        authorizedRelay.add("127.0.0.1"); // loopback always allowed
        Enumeration<?> relayHostKeys = settings.keysWithPrefix("authorizeRelay.");
        while (relayHostKeys.hasMoreElements()) {
            authorizedRelay.add(settings.getProperty("authorizeRelay." + (String) relayHostKeys.nextElement()));
        }

        relayHosts = authorizedRelay.toArray(new String[authorizedRelay.size()]);
        acceptAuth = settings.getBooleanDefault("acceptSMTPAuthentication", false);
        verifyIdentity = settings.getBooleanDefault("verifySMTPIdentity", false);
    } // loadSettings

    public SMTPSSLDaemon(WorkerPool server, MailServer spool, ConfigProperties settings) throws Exception
    {
        super(spool, settings);
        // Defaults to port 465. Settings are read before anything is bound, so a bad setting fails
        // before the port is taken.
        port = settings.getInt("SMTPSSLDaemonPort", 465);
        loadSettings(settings);
        this.store = spool.settings;
        this.hostName = spool.hostName;
        this.server = server;
        String keyStoreName = settings.getString("SMTPSSLKeyStore");
        InputStream keyStore = new FileInputStream(keyStoreName);
        if (keyStore == null)
            throw new Exception("File not found: " + keyStoreName);
        try {
        ServerSocketFactory sf = SslSocketFactories.createServerSocketFactory(keyStore,
                settings.getString("SMTPSSLKeyStorePassword", "changeit"));
        // Without a bind interface, the socket listens on all local addresses with the factory's
        // default backlog. Otherwise it uses a backlog of 10 on the named address.
        String inetaddress = settings.getRawString("SMTPSSLBindInterface", false);
        if (inetaddress == null)
        {
            serverSocket = sf.createServerSocket(port);
        }
        else
        {
            serverSocket = sf.createServerSocket(port, 10, InetAddress.getByName(inetaddress));
        }
        } finally {
            keyStore.close();
        }
    }
} // SMTPSSLDaemon
