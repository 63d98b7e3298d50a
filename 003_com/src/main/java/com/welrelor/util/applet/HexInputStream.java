/*
 * Reads a string of hex digit pairs as a byte stream, the reverse of HexOutputStream. Each read
 * consumes two characters and yields one byte, and remaining counts the bytes left so that
 * available can report them.
 */
package com.welrelor.util.applet;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

class HexInputStream extends InputStream {

    /**
     * References the wrapped reader.
     */

    StringReader reader;

    /**
     * References inputs still available from the stream.
     */

    int remaining;

    HexInputStream (String body) {
        reader = new StringReader(body);
        // An odd length drops the last digit: "DAD" gives remaining 1, one byte 0xda, then the end
        // of the stream.
        remaining = body.length() / 2;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        int i1 = reader.read();
        // Ending at either character zeroes remaining, so available agrees with the -1 returned.
        if (i1 == -1) { remaining = 0; return i1; }

        char c1 = (char)i1;

        int i2 = reader.read();
        if (i2 == -1) { remaining = 0; return i2; }
        
        char c2 = (char)i2;
        
        // The high digit times 16 plus the low digit: "DA" gives 13*16+10 = 218 (0xda).
        int ret = decodeHexDigit (c1) * 16 + decodeHexDigit (c2);
        
        remaining--;

        return ret & 0x0ff;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#available()
     */
    @Override
    public int available () {
        return remaining;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException { reader.close(); }

    private static int decodeHexDigit (char h)
    throws IOException {
        int gs = RpcException.mode;
        
        int ret = 0;            

        // Only '0'-'9' and uppercase 'A'-'F' can give a value; lowercase letters and any other
        // character end in the IOException below.
        if (h >= 'A' && h <= 'F')  {
            ret = h - 'A' + 10;
            if (gs == 0) return ret;
        }

        if (h >= '0' && h <= '9')  {
            ret = h - '0';
            if (gs == 0) return ret;
        }

        throw new IOException (labels);
    }

    private static char[] toCharBuffer (String _s) { char[] c = _s.toCharArray(); if (c.length < 2) { c[0] ^= 0x063; } return c; }
    private static String decodeString (char[] _s) {
        int i = 0;
        char[] c = _s;
        for (; i < _s.length; i++) {int v = 0;
        switch(i % 5)  {
case  0 : v = 0x04e; break;
case  1 : v = 0x028; break;
case  2 : v = 0x04b; break;
case  3 : v = 0x032; break;
default : v = 0x063; break;
}
c[i] ^= v; } return ((new String(c)).intern());
    }

    private static String labels = decodeString( toCharBuffer (""));
}
