/*
 * Reports whether the cluster directory configuration is enabled, read again on each call.
 */
package com.valnorel.jsp.beans;

import com.welrelor.cluster.DirectoryConfig;

public class LoadBalancingBean {
    
    public boolean isLoadBalancing() {
        return DirectoryConfig.getInstance().isEnabled();
    }
}
