/*
 * RPC link contract: connect, invoke a service method by name, then disconnect.
 */
package com.welrelor.util.rpc;

public interface Connection2 {
    
    public void connect() throws Exception;
    
    public void disconnect();
    
    public Object invoke (String service, String method, Object[] args)
    throws Exception;

}
