package com.welrelor.util.rpc;

public interface Host {

    /**
     * Associates a service name with a target.
     */

    public void register(String service, Target target);

    /**
     * Closes this host.
     */

    public void close();

}
