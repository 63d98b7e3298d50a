/*
 * UDP service host whose constructor starts a thread that binds a datagram socket on port and then
 * serves one call per received datagram. Each datagram holds the serialized service name, method
 * name and argument array, as DatagramTransport sends them. The result or the exception from
 * dispatch is serialized and sent back to the packet's source address and port. Errors in one
 * datagram are printed and the loop goes on to the next; only a failed bind ends the thread.
 */
package com.welrelor.util.remote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpServer extends InvokerBase
    implements ServiceHost, Runnable
{

    public UdpServer(int port)
    {
        this.port = port;
        // The receive thread is already running when the constructor returns, and a call for a
        // name not yet registered is answered with SERVICE_NOT_FOUND.
        Thread thread = new Thread(this, messages[0]);
        thread.start();
    }
    
    public void run()
    {
        DatagramSocket socket = null;
        try
        {
            socket = new DatagramSocket(port);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }
        do 
            try
            {
                // A fresh 65536-byte buffer for each datagram holds any UDP payload in full.
                byte buf[] = new byte[65536];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                int offset = packet.getOffset();
                int len = packet.getLength();
                System.out.println((new StringBuffer(messages[6])).append(offset).append(messages[5]).append(len).toString());
                ByteArrayInputStream bis = new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength());
                ObjectInputStream ois = new ObjectInputStream(bis);
                // CALL_FILTER limits which classes the request may contain; a refused class fails
                // only this datagram, and no reply is sent for it.
                ois.setObjectInputFilter(CALL_FILTER);
                String serviceName = (String)ois.readObject();
                String method = (String)ois.readObject();
                Object args[] = (Object[])ois.readObject();
                System.out.println((new StringBuffer(messages[2])).append(serviceName).append(messages[1]).append(method).append(messages[4]).append(args.length).toString());
                Object result = null;
                try
                {
                    result = dispatch(serviceName, method, args);
                }
                catch(Exception ex)
                {
                    // The exception object becomes the reply, so the caller's DatagramTransport
                    // rethrows it.
                    result = ex;
                    System.out.println(messages[7]);
                    ex.printStackTrace();
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(result);
                oos.flush();
                // The object stream is closed before toByteArray so that all its buffered bytes
                // are in the datagram.
                oos.close();
                bos.flush();
                bos.close();
                byte encodedResult[] = bos.toByteArray();
                System.out.println((new StringBuffer(messages[3])).append(encodedResult.length).append(messages[8]).toString());
                // The reply goes to the address and port the request came from, which is where the
                // connected client socket listens.
                DatagramPacket sendPacket = new DatagramPacket(encodedResult, encodedResult.length, packet.getAddress(), packet.getPort());
                socket.send(sendPacket);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        while(true);
    }
    
    public void close()
    {
    }
    
    int port;
    private static String messages[];
    
    private static char[] xorChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] = (char)(chars[0] ^ 121);
        return chars;
    }

    
    private static String decode(char chars[])
    {
        for(int i = 0; i < chars.length; i++)
            switch(i % 5)
            {
            case 0: // '\0'
                chars[i] ^= 44;
                break;
            case 1: // '\001'
                chars[i] ^= 53;
                break;
            case 2: // '\002'
                chars[i] ^= 106;
                break;
            case 3: // '\003'
                chars[i] ^= 30;
                break;
            default:
                chars[i] ^= 121;
                break;
            }

        return (new String(chars)).intern();
    }

    static 
    {
        messages = (new String[] {
            decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars(""))
        });
    }
}
