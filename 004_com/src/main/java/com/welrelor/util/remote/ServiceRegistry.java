/*
 * Process-wide table of named objects whose public methods can be called by name through
 * reflection. The map and both methods are static, so every caller shares one registry and the
 * constructor does nothing. invoke tries each public method with the requested name until one
 * accepts the arguments, and lets an Exception thrown by that method reach the caller unchanged.
 */
package com.welrelor.util.remote;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class ServiceRegistry
{

    
    public ServiceRegistry()
    {
    }
    
    public static void register(String name, Object service)
    {
        // Hashtable rejects null names and services; a repeated name replaces the earlier object.
        services.put(name, service);
    }
    
    public static Object invoke(String service, String method, Object args[])
        throws Exception
    {
        int l = com.welrelor.util.remote.RemoteException.traceLevel;
        Object result = null;
        Object servicep = services.get(service);
        if(servicep == null)
            throw new Exception(messages[2]);
        Method methods[] = servicep.getClass().getMethods();
        for(int i = 0; i < methods.length; i++)
        {
            if(method.equals(methods[i].getName()))
                try
                {
                    try
                    {
                        // An IllegalArgumentException means args do not fit this overload, and the
                        // loop moves on; IllegalAccessException is not caught and leaves invoke.
                        result = methods[i].invoke(servicep, args);
                        return result;
                    }
                    catch(InvocationTargetException ite)
                    {
                        // A thrown Exception is passed on as is; an Error or other Throwable is
                        // printed and replaced by a plain Exception.
                        Throwable cause = ite.getTargetException();
                        if(cause instanceof Exception)
                            throw (Exception)cause;
                        cause.printStackTrace();
                        throw new Exception(messages[0]);
                    }
                }
                catch(IllegalArgumentException ex) { }
				if(l != 0)
					break;
        }

        throw new Exception(messages[1]);
    }
    
    private static Hashtable services;
    private static String messages[];
    
    private static char[] xorChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] = (char)(chars[0] ^ 113);
        return chars;
    }

    
    private static String decode(char chars[])
    {
        for(int i = 0; i < chars.length; i++)
            switch(i % 5)
            {
            case 0: // '\0'
                chars[i] ^= 101;
                break;
            case 1: // '\001'
                chars[i] ^= 73;
                break;
            case 2: // '\002'
                chars[i] ^= 66;
                break;
            case 3: // '\003'
                chars[i] ^= 80;
                break;
            default:
                chars[i] ^= 113;
                break;
            }

        return (new String(chars)).intern();
    }

    static 
    {
        services = new Hashtable();
        messages = (new String[] {
            decode(xorChars("")), decode(xorChars("")), decode(xorChars(""))
        });
    }
}
