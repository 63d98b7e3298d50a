/*
 * Makes each RPC call over a new TCP socket. The host is resolved once, and connect and disconnect
 * only set the flag that invoke checks. Each call writes a request, reads one reply object and
 * closes the socket.
 */
package com.welrelor.util.rpc;

import com.welrelor.oldutil.TNode;
import com.welrelor.util.security.PermissionGate;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class TcpConnection implements Connection2 {
    
    InetAddress address;
    int port;
    boolean connected;
    
    public TcpConnection(String host, int port)
    throws Exception {
        this.address = InetAddress.getByName (host);
        this.port = port;
    }
    
    public void connect()
    throws Exception {
        connected = true;
    }
    
    public void disconnect() {
        connected = false;
    }
    
    public Object invoke(String _service, String _method, Object[] _args)
    throws Exception {
        boolean ss = RpcException.singleStep;
        
        // Calls made before connect or after disconnect fail at once with code 8, before any
        // socket is opened.
        if (!connected) throw new RpcException (8);
        
        Object result;
        Socket socket = null;
        
        try {
            socket = (Socket) PermissionGate.runWithPermissions
             (new SocketOpener(this), 8);

            ObjectOutputStream out = new 
             ObjectOutputStream (socket.getOutputStream());

            // Request layout: the int 1, service and method as UTF strings, then the argument
            // array as one object.
            out.writeInt(1);
            out.writeUTF (_service);
            out.writeUTF (_method);
            out.writeObject (_args);
            out.flush();
            
            ObjectInputStream in = new ObjectInputStream 
             (socket.getInputStream());
            
            result = in.readObject();
        }
        
        catch (Exception exception) { throw new RpcException (exception, 1); }
        
        finally { if (socket != null) socket.close(); }
        
        // Checked outside the try, so a remote exception is thrown as itself rather than wrapped
        // as code 1; the finally has already closed the socket.
        if (result instanceof Exception) throw (Exception)result;
        
        if (TNode.enabled) RpcException.singleStep = !ss;

        return result;
    }
    
    public InetAddress getAddress() { return address; }
    
    public int getPort() { return port; }
    
}
