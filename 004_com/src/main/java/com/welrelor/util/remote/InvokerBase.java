/*
 * Holds named service objects and calls their public methods by name through reflection;
 * LocalConnection, TcpServer and UdpServer build on it. register fills the table, enable and
 * disable flip a flag that dispatch checks before anything else, and close only disables. dispatch
 * returns either the method's return value or, when the method itself threw, that exception as a
 * plain result so that a server can send it back.
 */
package com.welrelor.util.remote;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

class InvokerBase implements ServiceHost
{
    /**
     * Hashtable is synchronized and rejects null keys and values, so registering a null name or
     * service throws; a second register under the same name replaces the first.
     */
    Hashtable services = new Hashtable();
    
    public void register(String serviceName, Service instance)
    {
        services.put(serviceName, instance);
    }
    
    private boolean enabled = true;
    
    public void enable()
    {
        this.enabled = true;
    }
    
    public void disable()
    {
        this.enabled = false;
    }
    
    public void close()
    {
        disable();
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }
    
    protected Object dispatch(String serviceName, String method, Object args[]) throws Exception
    {
		int l = com.welrelor.util.remote.RemoteException.traceLevel;
        if (!enabled)
            throw new RemoteException(text, RemoteException.SERVICE_DISABLED);
        Object service = services.get(serviceName);
        if (service == null)
            throw new RemoteException(RemoteException.SERVICE_NOT_FOUND);
        // getMethods lists every public method, inherited ones included, in no guaranteed order,
        // so with overloads the first one that accepts args wins.
        Method methods[] = service.getClass().getMethods();
        Object result = null;
        // try every public method with this name until one accepts the arguments
        for(int i = 0; i < methods.length; i++)
        {
            if (method.equals(methods[i].getName()))
            {
                try
                {
                    // Method.invoke throws IllegalArgumentException when args do not fit in count
                    // or type; that case is swallowed and the search moves to the next method.
                    result = methods[i].invoke(service, args);
                    return result;
                }
                catch(InvocationTargetException ex)
                {
                    // The target's exception is returned, not thrown, after passing through
                    // translateException, which subclasses may override; LocalConnection rethrows
                    // it.
                    return(Object)translateException(ex.getTargetException());
                }
                catch(IllegalAccessException ex)
                {
                    throw new RemoteException(RemoteException.ACCESS_DENIED);
                }
                catch(IllegalArgumentException ex) {
                }
            }
			if(l != 0)
				break;
        }

        throw new RemoteException(RemoteException.METHOD_NOT_FOUND);
    }
    
    protected Throwable translateException(Throwable ex)
    {
        return ex;
    }
    
    private static String text;
    
    private static char[] xorChars(String s)
    {
        char chars[] = s.toCharArray();
        if (chars.length < 2)
            chars[0] = (char)(chars[0] ^ 58);
        return chars;
    }
    
    private static String decode(char chars[])
    {
        for (int i = 0, length = chars.length; i < length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] ^= 82;
                    break;
                case 1:
                case 2:
                    chars[i] ^= 53;
                    break;
                case 3:
                    chars[i] ^= 116;
                    break;
                default:
                    chars[i] ^= 58;
            }
        }
        return new String(chars).intern();
    }
    
    static 
    {
        text = decode(xorChars(""));
    }


}
