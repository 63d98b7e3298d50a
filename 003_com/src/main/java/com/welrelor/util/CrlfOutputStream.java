/*
 * Rewrites every line ending passing through it, whether CR, LF or CR LF, as CR LF. lastByte
 * carries the previous byte across calls, so an LF arriving right after a CR, even in a separate
 * write, is dropped instead of producing a second pair.
 */
package com.welrelor.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CrlfOutputStream extends FilterOutputStream
{
  protected int lastByte = -1;
  protected static byte[] CRLF = new byte[2];

  static
  {
    CRLF[0] = '\r';
    CRLF[1] = '\n';
  }

  public CrlfOutputStream(OutputStream nextStream)
  {
    super(nextStream);
  }

  public void write(int data) throws IOException
  {
    if (data == '\r')
    {
      out.write(CRLF);
      lastByte = data;
      return;
    }

    if (data == '\n')
    {
      if (lastByte != '\r')
      {
        out.write(CRLF);
      }
    }
    else
      out.write(data);

    lastByte = data;
  }

  public void write(byte[] buffer) throws IOException
  {
    this.write(buffer, 0, buffer.length);
  }

  public void write(byte[] buffer, int offset, int numBytes) throws IOException
  {
    int lastUnwrittenPos = offset;
    int endPos = numBytes + offset;
    for (int i = lastUnwrittenPos; i < endPos; i ++)
    {
      if (buffer[i] == '\r')
      {
        // Bytes since the last ending go out as one range before the pair; a dropped LF still
        // moves lastUnwrittenPos past itself.
        out.write(buffer, lastUnwrittenPos, i - lastUnwrittenPos);
        out.write(CRLF);
        lastUnwrittenPos = i + 1;
      }
      else if (buffer[i] == '\n')
      {
        if (lastByte != '\r')
        {
          out.write(buffer, lastUnwrittenPos, i - lastUnwrittenPos);
          out.write(CRLF);
        }
        lastUnwrittenPos = i + 1;
      }
      lastByte = buffer[i];
    }
    // Write out remaining buffer.
    if ((endPos - lastUnwrittenPos) > 0)
    {
      out.write(buffer, lastUnwrittenPos, endPos - lastUnwrittenPos);
    }
  }

  public void writeCrlf() throws IOException
  {
    // lastByte is not updated here, so an LF written next still yields its own pair.
    out.write(CRLF);
  }

}
