/*
 * Applet-side RPC exception that adds codes for a request the page script rejected (21) and for a
 * failed script call (22), and gives each its own category name. The constructors hand message,
 * cause and code straight to the base class.
 */
package com.welrelor.util.applet;

public class RpcException extends com.welrelor.util.rpc.RpcException {

    public static final int CODE_REJECTED = 21;
    public static final int CODE_SCRIPT_FAILED = 22;
    
    public RpcException (String message, int code) {
        super (message, code);
    }
    
    public RpcException (Throwable cause, int code) { super (cause, code); }
    
    public RpcException (int code) { super (code); }

    @Override
    protected String getCategoryName() {
        // Codes 21 and 22 take their names from labels; every other code keeps the base class's
        // category name.
        switch (getCode()) {
            
            case CODE_REJECTED: return labels[0];
            
            case CODE_SCRIPT_FAILED: return labels[1];
        }
        
        return super.getCategoryName();
    }

    public static int mode;

    private static char[] toCharBuffer (String _s) { char[] c = _s.toCharArray(); if (c.length < 2) { c[0] ^= 0x023; } return c; }
    private static String decodeString (char[] _s) {
        int i = 0;
        char[] c = _s;
        for (; i < _s.length; i++) {int v = 0;
        switch(i % 5)  {
case  0 : v = 0x02c; break;
case  1 : v = 0x014; break;
case  2 : v = 0x036; break;
case  3 : v = 0x070; break;
default : v = 0x023; break;
}
c[i] ^= v; } return ((new String(c)).intern());
    }

    private static String[] labels = { 
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer(""))
    };
}
