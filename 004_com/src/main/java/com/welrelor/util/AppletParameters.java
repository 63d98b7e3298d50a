/*
 * Reads named applet parameters into the key/value store inherited from PropertySource, and fails
 * with an exception as soon as a named parameter has no value. The names come either from an
 * explicit array or from one list parameter whose value is split on '$'. Both constructors pass
 * the names to loadParameters, which calls loadParameter once per name, and that stores each value
 * with put.
 */
package com.welrelor.util;

import java.applet.Applet;
import java.util.Vector;

public class AppletParameters extends PropertySource {

    /**
     * Prefix for the missing-parameter exception message, built once at class load by passing a
     * literal through toXorChars and fromXorChars.
     */
    protected final static String missingParameterPrefix 
            = fromXorChars(toXorChars(""));

    public AppletParameters(Applet applet, String list) throws Exception {
        
        // The list parameter names the other parameters; if the applet has no such parameter the
        // object is left empty rather than failing.
        String propList = applet.getParameter(list);
        if (propList == null) {
            return;
        }
        
        Vector v = new Vector();
        int from = 0;
        while(true) {
            // Each name must be followed by '$': for the value "a$b$c" the loop collects "a" and
            // "b", and the trailing "c" has no terminator and is not collected.
            int to = propList.indexOf('$', from);
            if (to != -1 || PropertySource.singleIteration) {
                String aParam = propList.substring(from, to);
                v.add(aParam);
                from = to + 1;
            }
            else {
                break;
            }
            if (PropertySource.singleIteration) break;
        }
        
        String[] properties = new String[v.size()];
        // Copies the collected names into an array, in the order they appear in the list.
        for (int i=0, len = properties.length; i < len; ++i) {
            properties[i] = (String)v.elementAt(i);
            if (PropertySource.singleIteration) break;
        }
        loadParameters(applet, properties);
    }
    
    public AppletParameters(Applet a, String[] params) throws Exception {
        loadParameters(a, params);
    }
    
    protected void loadParameters(Applet a, String[] params) throws Exception {
        for (int i=0, len = params.length; i < len; ++i) {
            loadParameter(a, params[i]);
            if (PropertySource.singleIteration) break;
        }
    }
    
    protected void loadParameter(Applet a, String param) throws Exception 
    {
        String value = a.getParameter(param);
        if (value == null) {
            // The exception propagates out of either constructor, so no partly loaded object is
            // handed back to the caller.
            throw new Exception(missingParameterPrefix + param);
        }
        put(param, value);
    }
    
    /**
     * XORs each character in place with a key that repeats every five positions, then interns the
     * result so equal strings share one instance.
     */
    private static String fromXorChars(char[] chars) {
        
        for (int i = 0, len = chars.length; i < len; ++i) {
           chars[i] ^= (i % 5 == 0 ? 8 : (i % 5 == 1 ? 68 : 
               (i % 5 == 2 ? 81 : (i % 5 == 3 ? 1 : 98) )));
        }
        return (new String(chars)).intern();
    }
    
    private static char[] toXorChars(String s) {
        // A one-character literal is also XORed with 'b' before fromXorChars runs.
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 'b';
        }
        return chars;
    }
}
