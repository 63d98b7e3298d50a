/*
 * Marker type for objects registered with a Host under a service name.
 */
package com.welrelor.util.rpc;

public interface Target {

}
