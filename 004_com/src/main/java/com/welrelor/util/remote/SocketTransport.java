/*
 * Makes each remote call over a new TCP connection to a fixed host and port, in the format
 * TcpServer reads: the int 1, the service and method names as UTF strings, then the argument
 * array, answered by one serialized object. start must be called first, or invoke fails with code
 * 8. The connection is closed after every call, whether or not the call succeeded.
 */
package com.welrelor.util.remote;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.retry.Attempt;
import com.welrelor.util.retry.Retrier;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SocketTransport
    implements Transport
{

    public SocketTransport(String host, int port)
        throws Exception
    {
		address = InetAddress.getByName(host);
        this.port = port;
    }
    
    public void start()
        throws Exception
    {
        started = true;
    }
    
    public void stop()
    {
        started = false;
    }
    
    public Object invoke(final String serviceName, final String method, Object args[])
        throws Exception
    {
        int l = com.welrelor.util.remote.RemoteException.traceLevel;
		if(!started)
			throw new RemoteException(8);
        Object result = null;
        Socket socket = null;
        try
        {
            // Opening the socket goes through Retrier.retry with the count 8 instead of a single
            // constructor call.
            socket = (Socket)Retrier.retry(new Attempt() {

                public Object call() throws Exception
                {
                    return new Socket(address, port);
                }

            }, 8);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeInt(1);
            out.writeUTF(serviceName);
            out.writeUTF(method);
            out.writeObject(args);
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            result = in.readObject();
        }
        catch(Exception ex)
        {
            // Connection, stream and class errors all become code 1 with the original as cause; an
            // exception the server sent back is thrown unwrapped below.
            throw new RemoteException(ex, 1);
        } finally {      
            if(socket != null)
                socket.close();
		}
        if(result instanceof Exception)
            throw (Exception)result;
        if(AbstractLogger.level != 0)
            RemoteException.traceLevel = ++l;
        return result;
    }
    
    public InetAddress getAddress()
    {
        return address;
    }
    
    public int getPort()
    {
        return port;
    }
    
    boolean started;
    InetAddress address;
    int port;
}
