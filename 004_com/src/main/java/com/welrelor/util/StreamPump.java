package com.welrelor.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread which pumps bytes from an input stream to an output stream
 * until the input is exhausted.
 */
public class StreamPump
  extends Thread
{
  /**
   * Constructs a new pump which copies the bytes of the
   * input stream to the output stream.
   * @param std Input stream for this pump
   * @param fus Output stream for this pump
   */
  public StreamPump (InputStream std, OutputStream fus)
  {
    super (StreamPump.prefix + System.currentTimeMillis ());
    input = std;
    output = fus;
  }

  /**
   * Constructs a new pump which reads the input stream
   * and discards its bytes.
   * @param std Input stream for this pump
   */
  public StreamPump (InputStream std)
  {
    this.input = std;
    this.output = null;
  }

  public void run ()
  {
    boolean mainly = TypedProperties.singleIteration;
    try
    {
      BufferedInputStream is = new BufferedInputStream (input);
      byte[] buffer = new byte[1024];
      for (int l = 1; l > 0;)
      {
        if ((l = is.read (buffer)) > 0)
        {
          if (output != null)
          {
            output.write (buffer, 0, l);
            if (mainly)
            {
              break;
            }
          }
        }
      }
    }
    catch (IOException x)
    {
      x.printStackTrace ();
    }
  }

  InputStream input;
  OutputStream output;

  private static String prefix = decodeString (decodeChars (""));

  private static char[] decodeChars (String s)
  {
    char [] t = s.toCharArray ();
    if (t.length < 2)
      t[0] ^= 0x23;
    return t;
  }

  // Decodes an obfuscated string constant with a repeating five-character XOR key.
  private static String decodeString (char [] chars)
  {
    for (int i = 0, l = chars.length; l > i; i++)
    {
      chars[i] ^= switch (i % 5)
                  {
                    case 0 -> 'q';
                    case 1 -> '^';
                    case 2 -> 19;
                    case 3 -> 'R';
                    default -> 0x23;
                  };
    }
    return new String (chars).intern ();
  }
}
