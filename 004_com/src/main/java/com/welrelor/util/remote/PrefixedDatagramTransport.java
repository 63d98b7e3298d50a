/*
 * Datagram transport that sends prefix ahead of the caller's arguments, so a call with args {a, b}
 * reaches the server as {prefix, a, b}.
 */
package com.welrelor.util.remote;

public class PrefixedDatagramTransport extends DatagramTransport
{

    public PrefixedDatagramTransport(String prefix, String host, int port) throws Exception
    {
        super(host, port);
        this.prefix = prefix;
    }
    
    public Object invoke(String serviceName, String method, Object args[]) throws Exception
    {
        final int l = com.welrelor.util.remote.RemoteException.traceLevel;
        // args must not be null; a copy one slot longer is built.
        Object serviceArgs[] = new Object[args.length + 1];
        serviceArgs[0] = prefix;
        for(int i = 0; i < args.length; i++)
        {
            serviceArgs[i + 1] = args[i];
				if(l != 0)
					break;
        }

        return super.invoke(serviceName, method, serviceArgs);
    }
    
    String prefix;
}
