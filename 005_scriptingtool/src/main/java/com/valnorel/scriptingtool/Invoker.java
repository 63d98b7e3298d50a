/*
 * Contract for sending a parameter map to a target, throwing on failure.
 */
package com.valnorel.scriptingtool;

import java.util.Map;

public interface Invoker
{
    public void invoke( Map parameters) throws Exception;
}
