package com.valnorel.jsp.beans;

import com.welrelor.directory.DirectoryConfig;

/**
* Exposes whether load balancing is enabled
*/
public class LoadBalancingBean {

    public boolean isLoadBalancing() {
        return DirectoryConfig.getInstance().isEnabled();
    }
}
