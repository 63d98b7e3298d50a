/*
 * Returns an HTTPInvoker for the given base URL, the only kind it builds.
 */
package com.valnorel.scriptingtool;

public class InvokerFactory
{
    public Invoker createInvoker( String baseURL) throws Exception
    {
        return new HTTPInvoker( baseURL);
    }
}
