/*
 * Splits each value of a Property at its first '=' into a key and a value, both uppercased, and
 * stores them in a HashMap; getParam looks keys up after uppercasing.
 */
package com.welrelor.versit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ParamMap {
    
	Map params;
    
    public ParamMap(Property p) {
        
        params = new HashMap();
        Iterator vi = p.getValues();
        while (vi.hasNext()) {
            String pair = ((String) vi.next()).toUpperCase();
            
            int ix = pair.indexOf('=');
            // Pairs without '=', or with nothing after it such as "A=", are dropped.
            if (ix != -1 && ix < pair.length() - 1) {
                String key = pair.substring(0, ix).toUpperCase();
                String val = pair.substring(ix + 1);
                params.put(key, val);
            }
        }
    }
    
    public String getParam(String key) {
        return (String) params.get(key.toUpperCase());
    }
}
