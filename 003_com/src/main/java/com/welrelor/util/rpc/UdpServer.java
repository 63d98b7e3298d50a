/*
 * Serves RPC calls that arrive as UDP datagrams on one port, on a thread the constructor starts.
 * Each datagram must hold a service name, a method name and an argument array, read through
 * CALL_FILTER. The call goes to the inherited dispatch, and its result, or the exception it threw,
 * is serialized into one datagram sent back to the sender's address and port. Requests are handled
 * one at a time. Any failure outside dispatch is printed, leaves that request without a reply, and
 * lets the loop go on.
 */
package com.welrelor.util.rpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpServer extends RpcDispatcher implements Host, Runnable 
{
    int port;

    public UdpServer(int port)
    {
        this.port = port; 

        // Listening starts as soon as the object is built; the thread name comes from labels[8].
        new Thread(this, labels[8]).start();
    }

    public void run()
    {
        DatagramSocket socket;

        // If binding fails, for example because the port is taken, the error is printed and the
        // thread ends; the constructor has already returned normally.
        try              { socket = new DatagramSocket(port); 
                         }
        catch (Exception exception)
                         { exception.printStackTrace();
                           return;
                         }

        // The loop has no exit, and close does not end it.
        while (true) {

        try              { 
                           byte[] data = new byte[65536];
                           DatagramPacket request = new DatagramPacket
                            (data, data.length);

                           socket.receive(request);
                           System.out.println(labels[3] + 
                            request.getOffset() + labels[7] + 
                            request.getLength());

                           ByteArrayInputStream bytesIn = new 
                            ByteArrayInputStream(request.getData(), 
                            request.getOffset(), request.getLength());

                           ObjectInputStream objIn = new 
                            ObjectInputStream(bytesIn);
                           objIn.setObjectInputFilter(CALL_FILTER);

                           // Fields are read in the order UdpConnection.invoke writes them. A
                           // field of the wrong type, or a null args array at args.length below,
                           // ends up in the outer catch, and no reply is sent.
                           String service = (String) 
                            objIn.readObject();
                           String method = (String) objIn.readObject();
                           Object[] args = (Object[]) 
                            objIn.readObject();

                           System.out.println(labels[1] + 
                            service + labels[5] + method + 
                            labels[2] + args.length);

                           Object result;

                           // Catching here lets a failed call still send a reply: the exception
                           // object itself goes back, and UdpConnection.invoke throws it on the
                           // client side.
                           try              { result = dispatch(service, method, args); 
                                            }
                           catch (Exception exception)
                                            { result = exception;
                                              System.out.println
                                              (labels[6]);
                                              exception.printStackTrace();
                                            }

                           ByteArrayOutputStream bytesOut = new 
                            ByteArrayOutputStream();

                           ObjectOutputStream objOut = new 
                            ObjectOutputStream(bytesOut);

                           // The result must be serializable; if it is not, writeObject fails, the
                           // outer catch prints the error and the client gets no reply.
                           objOut.writeObject(result);
                           objOut.flush();
                           objOut.close();
                           bytesOut.flush();
                           bytesOut.close();

                           data = bytesOut.toByteArray();

                           System.out.println(labels[0] + 
                            data.length + labels[4]);

                           // Using the request's own address and port sends the reply to the
                           // socket that asked, the peer a connected UdpConnection accepts
                           // datagrams from.
                           DatagramPacket reply = new DatagramPacket
                            (data, data.length, request.getAddress(), 
                            request.getPort());

                           socket.send(reply);
                         }
        catch (Exception exception)
                         { exception.printStackTrace();
                         }

        } // end while
    } // end run

    @Override
    public void close()
    {
    }

    private static char[] toCharBuffer (String _s) { char[] c = _s.toCharArray(); if (c.length < 2) { c[0] ^= 0x2f; } return c; }
    private static String decodeString (char[] _s) {
        int i = 0;
        char[] c = _s;
        for (; i < _s.length; i++) {int v = 0;
        switch(i % 5)  {
case  0 : v = 0x015; break;
case  1 : v = 0x071; break;
case  2 : v = 0x005; break;
case  3 : v = 0x070; break;
default : v = 0x02f; break;
}
c[i] ^= v; } return ((new String(c)).intern());
    }

    private static String[] labels = { 
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer(""))
    };
}
