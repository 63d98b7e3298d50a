/*
 * Sends every byte to the wrapped stream and, while enabled, first to a copy stream. setEnabled
 * can pause the copy without touching the main output; copying is on by default.
 */
package com.welrelor.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
* OutputStream that also copies everything written to it
* into a second output stream while enabled.
*
**/
public class TeeOutputStream extends FilterOutputStream  {
    private boolean enabled=true;
    private OutputStream copy;
    
    public TeeOutputStream(OutputStream out
        , OutputStream copy) {
        super(out);
            this.copy=copy;
     }
     
    public void setEnabled(boolean enabled)	{
        this.enabled=enabled;
     }
    
    public void write(int b) throws IOException  {
         if(enabled)
             copy.write(b);
         out.write(b);
    }
     
    /**
     * Overridden because FilterOutputStream's array write would call write(int) once per byte;
     * this passes the whole range to both streams.
     */
    public void write(byte[] byteArray, int offset, int nb)
    throws IOException  {
         if(enabled)
             copy.write(byteArray, offset, nb);
         out.write(byteArray, offset, nb);
    }
 }
