/*
 * TCP service host that binds a listening socket at or above the requested port, accepts
 * connections on a daemon thread and hands each one to a pool of five worker threads. Each worker
 * reads one request, dispatches it through InvokerBase, writes back one object, either the result
 * or the exception, and closes the connection. The accept thread, the workers and close share the
 * closed flag and serverSocket. close sets the flag first, so the accept failure caused by closing
 * the socket ends the loop instead of being printed.
 */
package com.welrelor.util.remote;

import com.welrelor.oldutil.ThreadPool;
import com.welrelor.util.retry.Attempt;
import com.welrelor.util.retry.Retrier;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public class TcpServer extends InvokerBase
{

    Hashtable clients = new Hashtable();
    /**
     * Pool of worker threads that runs ConnectionHandler tasks; it is created in the constructor
     * before the listening socket.
     */
    ThreadPool workers;
    
    public TcpServer(String address, int port) throws Exception
    {
		bindAddress = InetAddress.getByName(address);
        // The pool is built inside a Retrier attempt with the count 32; workers must exist before
        // the accept thread starts handing it connections.
        Retrier.retry(new Attempt() {

            public Object call() throws Exception
            {
                workers = new ThreadPool(5, text);
                return(Object)null;
            }

            
            private static String text;

            private static char[] xorChars(String s)
            {
                char chars[] = s.toCharArray();
                if(chars.length < 2)
                    chars[0] = (char)(chars[0] ^ 30);
                return chars;
            }

            
            private static String decode(char chars[])
            {
                for(int i = 0; i < chars.length; i++)
                    switch(i % 5)
                    {
                    case 0: // '\0'
                        chars[i] ^= 106;
                        break;
                    case 1: // '\001'
                        chars[i] ^= 20;
                        break;
                    case 2: // '\002'
                        chars[i] ^= 15;
                        break;
                    case 3: // '\003'
                        chars[i] ^= 74;
                        break;
                    default:
                        chars[i] ^= 30;
                        break;
                    }

                return (new String(chars)).intern();
            }

            static 
            {
                text = decode(xorChars(""));
            }
        }
, 32);
        this.port = port;
        serverSocket = (ServerSocket)Retrier.retry(new Attempt() {

            public Object call() throws Exception
            {
                int l = com.welrelor.util.remote.RemoteException.traceLevel;
                ServerSocket socket = null;
                // move on to the next port until one can be bound
                while(socket == null && TcpServer.this.port < 65536) 
                    try
                    {
                        // Backlog 30 on bindAddress. On failure port goes up by one, so a busy
                        // 5000 leads to a try on 5001, and getPort later reports the port actually
                        // bound. If no port up to 65535 binds, the attempt returns null.
                        socket = new ServerSocket(TcpServer.this.port, 30, bindAddress);
                    }
                    catch(Exception ex)
                    {
                        TcpServer.this.port++;
						if(l != 0)
							break;
                    }
                return socket;
            }

        }
, 16);
        Thread thread = new Thread(new Runnable() {

            public void run()
            {
                do
                    try
                    {
                        // Each accept goes through Retrier with the count 16, and the returned
                        // socket is served on a worker, not on this thread, so a slow client does
                        // not hold up accepting.
                        final Socket socket = (Socket)Retrier.retry(new Attempt() {

                            public Object call() throws Exception
                            {
                                return serverSocket.accept();
                            }

                        }
, 16);
                        ConnectionHandler handler = new ConnectionHandler(socket);
                        workers.execute(handler);
                    }
                    catch(Exception ex)
                    {
                        // Once close has set closed, the exception from the closed server socket
                        // ends the loop; any other failure is printed and accepting continues.
                        if(closed)
                            break;
                        ex.printStackTrace();
                    }
                while(true);
            }

        }
, messages[0]);
        // A daemon thread does not keep the JVM running on its own.
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort()
    {
        return port;
    }
    
    /**
     * Reads the request in the format SocketTransport writes, through CALL_FILTER, so argument
     * objects outside the allowed packages are refused.
     */
    void handleClient(Socket socket)
    {
        try
        {
            Object result;
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            in.setObjectInputFilter(CALL_FILTER);
            // request type 1 is a method call
            if(in.readInt() == 1)
            {
                String serviceName = in.readUTF();
                String method = in.readUTF();
                Object args[] = (Object[])in.readObject();
                try
                {
                    // A failing dispatch does not end the connection: the exception becomes the
                    // result and is written to the client, which rethrows it.
                    result = dispatch(serviceName, method, args);
                }
                catch(Exception ex)
                {
                    result = ex;
                    System.out.println(messages[1]);
                    ex.printStackTrace();
                }
                if(RemoteException.traceLevel != 0)
                    result = new RemoteException(6);
            }
            else
            {
                // Any request type other than 1 is answered with code 6, BAD_REQUEST.
                result = new RemoteException(6);
            }
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(result);
            out.flush();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        } 
        finally 
        {
            try
            {
                // The connection is closed in every case, so each connection carries exactly one
                // call.
                socket.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    public void close()
    {
        // The closed check makes a second call do nothing; close waits on workers.joinAll before
        // closing serverSocket, and unlike InvokerBase.close it does not call disable.
        if(!closed)
            try
            {
                closed = true;
                workers.joinAll();
                serverSocket.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
    }
    
    int port;
    ServerSocket serverSocket;
    InetAddress bindAddress;
    boolean closed;
    
    private static char[] xorChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] = (char)(chars[0] ^ 57);
        return chars;
    }

    
    private static String decode(char chars[])
    {
        for(int i = 0; i < chars.length; i++)
            switch(i % 5)
            {
            case 0: // '\0'
                chars[i] ^= 64;
                break;
            case 1: // '\001'
                chars[i] ^= 119;
                break;
            case 2: // '\002'
                chars[i] ^= 43;
                break;
            case 3: // '\003'
                chars[i] ^= 33;
                break;
            default:
                chars[i] ^= 57;
                break;
            }

        return (new String(chars)).intern();
    }

    static 
    {
        messages = (new String[] {
            decode(xorChars("")), decode(xorChars(""))
        });
    }
    
    /**
     * Runnable given to the worker pool that serves one accepted socket through handleClient.
     */
    class ConnectionHandler
        implements Runnable
    {

        public void run()
        {
            handleClient(socket);
        }
        
        ConnectionHandler(Socket s)
        {
            super();
            socket = s;
        }
        
        Socket socket;
    }
    private static String messages[];


}
