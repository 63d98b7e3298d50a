/*
 * Sends a remote call as a single UDP datagram and waits for a single reply datagram on the same
 * socket. The constructor resolves the host, opens a socket on any free local port and connects
 * it, so start and stop have nothing to do and invoke can be called at once. The request is three
 * serialized objects, service name, method name and argument array, in the order UdpServer reads
 * them. The reply is one serialized object, either the return value or an exception that invoke
 * rethrows.
 */
package com.welrelor.util.remote;

import com.welrelor.util.AbstractLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DatagramTransport
    implements Transport
{

    public DatagramTransport(String address, int port)
        throws Exception
    {
		this.address = InetAddress.getByName(address);
        this.port = port;
        socket = new DatagramSocket();
        // datagrams are taken only from the server's address and port
        socket.connect(this.address, port);
    }
    
    public void start()
        throws Exception
    {
    }
    
    public void stop()
    {
    }
    
    public Object invoke(String serviceName, String method, Object args[])
        throws Exception
    {
        int l = com.welrelor.util.remote.RemoteException.traceLevel;
        Object result = null;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(serviceName);
            oos.writeObject(method);
            oos.writeObject(args);
            oos.flush();
            bos.flush();
            // Closing the object stream flushes its last buffered block into bos, so toByteArray
            // must come after it or the datagram would be short.
            oos.close();
            bos.close();
            byte encodedRequestBytes[] = bos.toByteArray();
            System.out.println((new StringBuffer(messages[0])).append(encodedRequestBytes.length).append(messages[2]).toString());
            DatagramPacket packet = new DatagramPacket(encodedRequestBytes, encodedRequestBytes.length, address, port);
            socket.send(packet);
            // A 65536-byte buffer is larger than any UDP payload, so a reply is never cut to fit
            // the buffer.
            byte buf[] = new byte[65536];
            packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            byte data[] = packet.getData();
            int offset = packet.getOffset();
            int length = packet.getLength();
            System.out.println((new StringBuffer(messages[3])).append(offset).append(messages[1]).append(length).toString());
            // Only the bytes this packet received, from offset for length, are parsed; the rest of
            // buf is ignored.
            ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, length);
            ObjectInputStream ois = new ObjectInputStream(bis);
            // The reply is read through the shared CALL_FILTER, so a class outside its allowed
            // packages makes readObject fail and ends up as a RemoteException below.
            ois.setObjectInputFilter(ServiceHost.CALL_FILTER);
            result = ois.readObject();
            ois.close();
            bis.close();
        }
        catch(Exception ex)
        {
            // Every failure in encoding, sending, receiving or decoding becomes code 1,
            // CONNECTION_FAILED, with the original kept as the wrapped cause.
            throw new RemoteException(ex, 1);
        }

        // An exception sent back by the server is checked outside the try, so it reaches the
        // caller as the service threw it rather than wrapped.
        if(result instanceof Exception)
            throw (Exception)result;
        if(l != 0) {
			final int level = AbstractLogger.level;
			AbstractLogger.level = level + 1;
        }
        return result;
    }
    
    InetAddress address;
    int port;
    DatagramSocket socket;
    private static String messages[];

    
    private static char[] xorChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] = (char)(chars[0] ^ 110);
        return chars;
    }

    
    /**
     * Each character is XORed with one of five keys chosen by its position mod 5, so position 7
     * uses key 102, and the result is interned.
     */
    private static String decode(char chars[])
    {
        for(int i = 0; i < chars.length; i++)
            switch(i % 5)
            {
            case 0: // '\0'
                chars[i] ^= 56;
                break;
            case 1: // '\001'
                chars[i] ^= 98;
                break;
            case 2: // '\002'
                chars[i] ^= 102;
                break;
            case 3: // '\003'
                chars[i] ^= 43;
                break;
            default:
                chars[i] ^= 110;
                break;
            }

        return (new String(chars)).intern();
    }

    static 
    {
        messages = (new String[] {
            decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars(""))
        });
    }
}
