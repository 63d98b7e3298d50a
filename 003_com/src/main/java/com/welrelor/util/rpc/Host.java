package com.welrelor.util.rpc;

import java.io.ObjectInputFilter;

public interface Host {

    /**
     * Classes a host reads from a call: callers pass any of the program's own objects and
     * java.lang/java.util/java.math values; no other class is read.
     */

    public static final ObjectInputFilter CALL_FILTER = ObjectInputFilter.Config.createFilter
     ("com.welrelor.**;com.valnorel.**;app.**;java.lang.*;java.util.*;java.math.*;!*");

    /**
     * Associates a service name with a target.
     */

    public void register(String service, Target target);

    /**
     * Closes this host.
     */

    public void close();

}
