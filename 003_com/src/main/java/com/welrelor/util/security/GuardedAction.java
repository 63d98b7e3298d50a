/*
 * Work PermissionGate runs once the requested privileges are enabled.
 */
package com.welrelor.util.security;

public interface GuardedAction
{
    Object execute() throws Exception;
}
