/*
 * Serves a string through the javax.activation DataSource interface by encoding it in the given
 * charset on each read. Writing is refused, and the name and content type are fixed labels that do
 * not depend on the content.
 */
package com.welrelor.freedom.mail;

import com.welrelor.util.WrappedIOException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class StringDataSource
    implements DataSource
{
    public StringDataSource(String pContent, String pCharset)
    {
        content = pContent;
        charset = pCharset;
    }

    /**
     * Encodes afresh on each call, so every stream starts at the first byte. An unknown charset
     * raises UnsupportedEncodingException, an IOException, which is rethrown as is; other
     * exceptions, such as those from a null content or charset, are wrapped in WrappedIOException.
     */
    public InputStream getInputStream()
        throws IOException
    {
        try
        {
            return new ByteArrayInputStream(content.getBytes(charset));
        }
        catch(Exception e)
        {
            if(e instanceof IOException)
            {
                throw (IOException)e;
            }
            else
            {
                throw new WrappedIOException(e);
            }
        }
    }

    /**
     * Always throws, so this source can only be read.
     */
    public OutputStream getOutputStream()
        throws IOException
    {
            throw new IOException(labels[0]);
    }

    /**
     * The same value for every instance, whatever the content or charset.
     */
    public String getContentType()
    {
            return labels[2];
    }

    public String getName()
    {
        return labels[1];
    }

    /**
     * A one-character input has its character XORed with a fixed key, while longer input is
     * returned unchanged.
     */
    private static char[] unmask(String s)
    {
        char[] chars = s.toCharArray();

        if(chars.length < 2)
        {
            chars[0] ^= 5;
        }
        return chars;
    }

    /**
     * XORs each character with a key chosen by index modulo 5 and interns the result.
     */
    private static String decode(char[] chars)
    {
        for(int i = 0; i < chars.length; i++)
        {
            int key;

            switch(i % 5)
            {
                case 0:
                    key = 6;
                    break;

                case 1:
                    key = 91;
                    break;

                case 2:
                    key = 49;
                    break;

                case 3:
                    key = 127;
                    break;

                default:
                    key = 5;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private String content;

    private String charset;

    private static String[] labels = {
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask(""))
    };
}
