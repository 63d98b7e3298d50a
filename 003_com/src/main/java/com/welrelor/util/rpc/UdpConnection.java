/*
 * Sends each RPC call as one datagram and waits for one reply datagram. The constructor resolves
 * the host, opens a socket and connects it to the server, and every call reuses that socket;
 * connect and disconnect do nothing. Replies are read through Host.CALL_FILTER, and a reply that
 * is an Exception is thrown to the caller.
 */
package com.welrelor.util.rpc;

import com.welrelor.oldutil.TNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpConnection implements Connection2 {
    
    InetAddress address;
    int port;
    DatagramSocket socket;
    
    public UdpConnection(String host, int port) 
    throws Exception {
        this.address = InetAddress.getByName (host);
        this.port = port;

        socket = new DatagramSocket();
        // datagrams are taken only from the server's address and port
        socket.connect (address, port);
    }

    public void connect() throws Exception { }

    public void disconnect() { }

    public Object invoke (
     String service, String method, Object[] args)
    throws Exception {
        boolean ss = RpcException.singleStep;

        Object result;

        try {
            // Marshall the call into a byte array and send it to the server.
        
            ByteArrayOutputStream bytesOut = 
             new ByteArrayOutputStream();

            ObjectOutputStream objOut = new 
             ObjectOutputStream (bytesOut);

            objOut.writeObject (service);
            objOut.writeObject (method);
            objOut.writeObject (args);
            objOut.flush();
            bytesOut.flush();
            // Closing the object stream flushes its last block into bytesOut; toByteArray still
            // works after a ByteArrayOutputStream is closed.
            objOut.close();
            bytesOut.close();

            // The whole request must fit in one datagram; a payload over the UDP limit makes send
            // fail, which surfaces as RpcException code 1.
            byte[] data = bytesOut.toByteArray();

            System.out.println (labels[1] + data.length + 
             labels[2]);

            DatagramPacket request = new DatagramPacket
             (data, data.length, address, port);

            socket.send (request);

            // Receive the reply from the server and unmarshall it.

            data = new byte[65536];
             
            DatagramPacket reply = new DatagramPacket 
             (data, data.length);

            // Blocks until a datagram from the connected server arrives.
            socket.receive (reply);

            System.out.println (labels[3] + reply.getOffset() + 
             labels[0] + reply.getLength());
            
            // Offset and length limit the stream to the bytes received rather than the whole
            // buffer.
            ByteArrayInputStream bytesIn = new ByteArrayInputStream
             (reply.getData(), reply.getOffset(), reply.getLength());
            
            ObjectInputStream objIn = new ObjectInputStream (bytesIn);
            objIn.setObjectInputFilter (Host.CALL_FILTER);
            result = objIn.readObject();
            objIn.close();
            bytesIn.close();
        }
        
        catch (Exception exception) { throw new RpcException (exception, 1); }
        
        // Tested after the try, so a server-side exception is rethrown unchanged instead of being
        // wrapped as code 1.
        if (result instanceof Exception) throw (Exception)result;
        
        if (ss) TNode.enabled = !TNode.enabled;

        return result;
    }

    private static char[] toCharBuffer (String _s) { char[] c = _s.toCharArray(); if (c.length < 2) { c[0] ^= 0x006; } return c; }
    private static String decodeString (char[] _s) {
        int i = 0;
        char[] c = _s;
        for (; i < _s.length; i++) {int v = 0;    
        switch(i % 5)  {
case  0 : v = 0x059; break;
case  1 : v = 0x067; break;
case  2 : v = 0x072; break;
case  3 : v = 0x029; break;
default : v = 0x006; break;
}
c[i] ^= v; } return ((new String(c)).intern());
    }

    private static String[] labels = { 
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer(""))
    };

   
}
