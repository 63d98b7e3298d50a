/*
 * Keeps one static, process-wide table from service names to objects and invokes their public
 * methods by name through reflection. Registering a name again replaces its object. invoke
 * rethrows any Exception the method throws. It reports an unknown service, no accepting method, or
 * a non-Exception throwable with messages from labels.
 */
package com.welrelor.util.rpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class ServiceRegistry {
    private static Hashtable services = new Hashtable();
    
    public static void register(String name, Object service) {
      services.put(name, service);
    }
    
    public static Object invoke (String _service, String _method, Object[] _args)
    throws Exception {
        boolean ss = RpcException.singleStep;
        Object service = services.get (_service);
        if (service == null) {
            throw new Exception (labels[0]);
        }
        
        // getMethods includes inherited public methods in no set order, so when a name is
        // overloaded, the first method that accepts the arguments wins.
        Method[] methods = service.getClass().getMethods();
        
        for (int i=0; i<methods.length; i++) {
            if (_method.equals(methods[i].getName())) {
                try {
                    try { return methods[i].invoke (service, _args); }
                    
                    catch (InvocationTargetException exception) {
                        Throwable actual = exception.getTargetException();
                        // An Error or other non-Exception throwable is printed and replaced with a
                        // plain Exception carrying labels[2].
                        if (actual instanceof Exception) throw (Exception)actual;
                        else {
                            actual.printStackTrace();
                            throw new Exception (labels[2]);
                        }
                    }
                }
                
                // arguments do not fit this method; try the next one
                catch (IllegalArgumentException exception) {}
            }
            if (ss) break;
        }
            
        // Reached when no method has the name, or when every method of that name rejected the
        // arguments.
        throw new Exception (labels[1]);
    }

    private static char[] toCharBuffer (String _s) { char[] c = _s.toCharArray(); if (c.length < 2) { c[0] ^= 0x00d; } return c; }
    private static String decodeString (char[] _s) {
        int i = 0;
        char[] c = _s;
        for (; i < _s.length; i++) {int v = 0;
        switch(i % 5)  {
case  0 : v = 0x015; break;
case  1 : v = 0x03d; break;
case  2 : v = 0x027; break;
case  3 : v = 0x002; break;
default : v = 0x00d; break;
}
c[i] ^= v; } return ((new String(c)).intern());
    }

    private static String[] labels = { 
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer(""))
    };
}
