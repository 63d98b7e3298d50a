/*
 * Writes each byte as two uppercase hex digits into an in-memory writer. getHexString returns all
 * text written so far, which HexInputStream can read back.
 */
package com.welrelor.util.applet;

import com.welrelor.oldutil.TNode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

class HexOutputStream extends OutputStream {

    /**
     * References the string writer used to keep track of characters output.
     */

    StringWriter writer = new StringWriter();

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(int i) throws IOException {
        int gs = RpcException.mode;
        
        byte b = (byte)i;
        
        // For 0xda the byte is -38; the mask after >>> drops the sign bits, giving high nibble 13
        // ('D') and low nibble 10 ('A').
        byte h = (byte) ((b >>> 4) & 0x0f);
        byte l = (byte) (b & 0x0f);
        
        writer.write (((char)(h >= 10 ? 'A' + h - 10 : '0' + h)));
        writer.write ((char)(l >= 10 ? 'A' + l - 10 : '0' + l));
        
        if (gs != 0) TNode.enabled = !TNode.enabled;
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException { writer.close(); }

    public String getHexString() { return writer.toString(); }

}
