package com.welrelor.mail.daemon;

import com.welrelor.mail.WorkerPool;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.SslSocketFactories;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

/**
 * Handles new POP3-over-SSL mail connections and hands them off to a pool for
 * processing
 */
class POP3SSLDaemon
extends ServiceThread
{
    private WorkerPool server; // pool that processes accepted connections
    ServerSettings store;
    String hostName;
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
                // Unlike the SMTP listeners, there is no queue-length check here, so every
                // accepted connection is submitted.
                Socket socket = serverSocket.accept();
                // 2 * 60 * 1000 = 120000 ms read timeout, two minutes.
                socket.setSoTimeout(2 * 60 * 1000); // timeout
                PendingConnection socketCon = new PendingConnection(socket, true);
                server.submit(socketCon);
            }
            catch (Throwable t)
            {
                // Failures after stop come from the closed socket and are not logged.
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
        return "POP3SSLConnectionDaemon";
    }

    public POP3SSLDaemon(MailServer spool, ConfigProperties settings, WorkerPool server) throws Exception
    {
        super(spool, settings);
        // Defaults to port 995. The port is kept only in this local variable.
        int port = settings.getInt("POP3SSLDaemonPort", 995);
        this.store = spool.settings;
        this.server = server;
        String keyStoreName = settings.getString("POP3SSLKeyStore");
        // FileInputStream throws if the keystore file cannot be opened, so construction fails
        // before anything is bound.
        InputStream keyStore = new FileInputStream(keyStoreName);
        if (keyStore == null)
            throw new Exception("File not found: " + keyStoreName);
        ServerSocketFactory sf = SslSocketFactories.createServerSocketFactory(keyStore,
                settings.getString("POP3SSLKeyStorePassword", "changeit"));
        // A null interface binds to all local addresses with the factory's default backlog. A
        // named one uses a backlog of 10.
        String inetaddress = settings.getRawString("POP3SSLBindInterface", false);
        if (inetaddress == null)
        {
            serverSocket = sf.createServerSocket(port);
        }
        else
        {
            serverSocket = sf.createServerSocket(port, 10, InetAddress.getByName(inetaddress));
        }
        keyStore.close();
    }
}
