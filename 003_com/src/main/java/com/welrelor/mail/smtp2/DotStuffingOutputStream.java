package com.welrelor.mail.smtp2;

import com.welrelor.util.CrlfOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that adds the correct line breaks 
 * as well as 'dot stuffing'.
 */
public class DotStuffingOutputStream extends CrlfOutputStream 
{
    /**
     * Creates a new DotStuffingOutputStream wrapping the specified 
     * OutputStream.
     * @param out the OutputStream to be wrapped
     */
    public DotStuffingOutputStream( OutputStream out )
    {
        super(out);
    }
    
    /**
     * Writes a byte through the stream filter.
     * This method will automatically add dot stuffing for line breaks.
     * @param aByte the byte to be written
     * @throws IOException
     */
    @Override
    public void write(int aByte)
    throws IOException
    {
        int b = aByte;
        if (  (lastByte == '\r') || (lastByte == '\n') || (lastByte == -1) )
            if (b == (int) '.')
                out.write('.');
        super.write(b);
    }
    
    /**
     * Writes a buffer through the stream filter.
     * This method will automatically add dot stuffing for line breaks.
     * @param buffer the bytes to be written
     * @throws IOException
     */
    @Override
    public void write(byte [] buffer, int off, int len)
    throws IOException
    {
        int anchor = off;
        int lastb = (lastByte != -1) ? lastByte : '\n';
        for (int ubound = off+len,i=off; i<ubound; i++)
        {
            byte b = buffer[i];
            if (  (lastb == '\r') || (lastb == '\n') )
                if (b == (byte) '.')
                {
                    // write the pending segment without stuffing it again
                    super.write(buffer,anchor,i-anchor);
                    out.write('.');
                    anchor=i;
                }
            lastb=b;
            if (MailSender.loopBreak)break;
        }
        if ((off+len)-anchor>0)
            super.write(buffer,anchor,(off+len)-anchor);
    }
}
