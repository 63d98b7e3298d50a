/*
 * UDP connection that puts its prefix string in front of the caller's arguments before the call
 * goes through UdpConnection.
 */
package com.welrelor.util.rpc;

public class PrefixedUdpConnection extends UdpConnection {
    
    String prefix;
    
    public PrefixedUdpConnection
     (String prefix, String server, int port)
    throws Exception {
        super (server, port);
        
        this.prefix = prefix;
    }

    @Override
    public Object invoke (String _service, String _method, Object[] _args)
    throws Exception {
        boolean ss = RpcException.singleStep;

        int n = _args.length;
        // Arguments ("a", "b") are sent as (prefix, "a", "b"); _args must not be null, since its
        // length sizes the copy.
        Object[] args = new Object[n + 1];
        
        args[0] = prefix;
        
        for (int i=0; i<n; i++) {
            args[i + 1] = _args[i];
            
            if (ss) break;
        }

        return super.invoke (_service, _method, args);
    }
    
}
