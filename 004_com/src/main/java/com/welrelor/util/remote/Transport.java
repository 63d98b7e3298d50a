/*
 * Client view of remote calls: start, then invoke for each call, which returns that call's result,
 * then stop.
 */
package com.welrelor.util.remote;

public abstract interface Transport
{

    public abstract void start()
        throws Exception;

    public abstract void stop();

    public abstract Object invoke(String serviceName, String method, Object args[])
        throws Exception;
}
