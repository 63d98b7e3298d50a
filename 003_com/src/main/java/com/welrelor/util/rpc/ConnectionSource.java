package com.welrelor.util.rpc;

public interface ConnectionSource {
    
    /**
     * Returns a connection to an RPC host.
     */
    
    public Connection2 getConnection();
    
}
