/*
 * Lets javax.activation read a stored file on demand. The file system is taken from the server
 * context once at construction, and each getInputStream call opens a new stream for the account
 * and key. Writing is refused, and getName returns the file name given to the constructor.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.cache.FileSystem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.util.WrappedIOException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A DataSource for a stored file identified by an account and a key.
 * Reading is delegated to the file system of the server context.
 * The content type is looked up from the file name.
 */
public class StreamDataSource
    implements DataSource
{
    /**
     * Later reads use the file system returned here; the context itself is not kept.
     */
    public StreamDataSource(ServerContext scx, UserAccount pAccount,
                            String pKey, String pName)
    {
        folder = pAccount;
        key = pKey;
        fileName = pName;
        store = scx.getFileSystem();
    }

    /**
     * Each call opens a new stream that the caller must close. An IOException passes through
     * unchanged, and any other exception is wrapped in WrappedIOException, because the DataSource
     * methods may throw only IOException.
     */
    public InputStream getInputStream()
        throws IOException
    {
        try
        {
            return store.openInput(folder, key);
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
     * Always throws, with label as the message, so this source can only be read.
     */
    public OutputStream getOutputStream()
        throws IOException
    {
        throw new IOException(label);
    }

    /**
     * Calls getLocalizedText on the current runtime context with the file name, on every call,
     * without caching.
     */
    public String getContentType()
    {
        return RuntimeContext.getContext().getLocalizedText(fileName);
    }

    public String getName()
    {
        return fileName;
    }

    private static char[] unmask(String s)
    {
        char[] chars = s.toCharArray();

        if(chars.length < 2)
        {
            chars[0] ^= 0x74;
        }
        return chars;
    }

    private static String decode(char[] chars)
    {
        for(int i = 0; i < chars.length; i++)
        {
            int key;

            switch(i % 5)
            {
                case 0:
                    key = 18;
                    break;

                case 1:
                    key = 80;
                    break;

                case 2:
                    key = 88;
                    break;

                case 3:
                    key = 58;
                    break;

                default:
                    key = 116;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Passed to openInput together with key to identify the stored file.
     */
    private UserAccount folder;

    private String key;

    private String fileName;

    private FileSystem store;

    /**
     * Message of the exception thrown by getOutputStream.
     */
    private static String label = decode(unmask(""));
}
