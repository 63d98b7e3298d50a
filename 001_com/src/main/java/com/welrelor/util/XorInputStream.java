package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a stream by XORing each byte with a one-byte key. Only single-byte read is overridden,
 * so the inherited bulk reads decode through it.
 */
public class XorInputStream extends InputStream
{
    private byte key;
    private InputStream source;

      public void close() throws IOException 
      {
        source.close();
      }
      public int read() throws IOException 
      {
        int i = source.read();
        if (i == -1) return -1;
        i = ((byte)i) ^ key;
        // Masking to 0-255 keeps a decoded 0xFF byte from reading as -1, which means end of
        // stream.
        return ((byte)i) & 0xff;
      }
      public XorInputStream(InputStream source_, byte key_)
      {
            super();
            source = source_;
            key = key_;
      }
      public XorInputStream(InputStream source_)
      {
          this(source_,  (byte)0xe9);
      }
}
