/*
 * Checks whether the configuration store is a FileProperties with an existing file of the expected
 * name, reads the whole file, and if a marker string is absent appends one entry at the end. The
 * entry is built from a system property value repeated twice followed by a fixed suffix. Because
 * the marker is searched for first, applying the patch again leaves the file unchanged once the
 * entry is there, provided the entry contains the marker.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.util.FileProperties;
import com.welrelor.util.PropertySource;
import com.welrelor.util.TextUtils;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Appends an entry to the file-based configuration if it is missing.
 * 
 */
public class Patch20040827 implements ContextPatch
{
    public void apply(ServerContext ctx)
        throws Exception
    {
        ctx
            .getRegistry()
            .log(
                1,
                strings[5] + this.getClass().getName()
                    + strings[3]);
        
        // Check the Properties source
        PropertySource propSource = ctx.getConfigStore();
        // Other PropertySource kinds are left alone, so the patch does nothing for them.
        if (propSource instanceof FileProperties)
        {
            FileProperties fileProperties = (FileProperties) propSource;

            // It is, check we have the right file name
            File f = new File(fileProperties.getPath());
            // Both tests must pass: a missing file or a different file name means no change.
            if (f.exists() && f.getName().equals(strings[4]))
            {
                // Check whether the entry is already present
                String content = TextUtils.readFile(f);
                // indexOf returning -1 means the marker text appears nowhere in the file.
                if (content.indexOf(strings[0]) == -1)
                {
                    // Entry is missing; append it
                    RandomAccessFile writer =
                        new RandomAccessFile(f, strings[1]);
                    // Seeking to the current length makes the write below append instead of
                    // overwrite existing bytes.
                    writer.seek(writer.length());

                    // File has opened and is-at-end; append entry
                    String propertyValue = System.getProperty(strings[2]);
                    // If the system property is unset, getProperty returns null and string
                    // concatenation turns each null into the text null.
                    String entry =
                        propertyValue + propertyValue + strings[6];
                    // getBytes uses the platform default charset, so the bytes written depend on
                    // that setting.
                    writer.write(entry.getBytes());

                    writer.close();
                }
            }
        }
    }
    
    // Strings are stored XOR-encoded and decoded when the class is loaded
    private static String[] strings = new String[] {
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars("")), 
        xorDecode(toKeyedChars(""))
    };

    /**
     * Yields a mutable char array; a one-char literal is XORed once with the default-case key.
     */
    private static char[] toKeyedChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 51;
        return c;
    }

    /**
     * Keys rotate every five chars, so index 5 reuses the case 0 key; the result is interned.
     */
    private static String xorDecode(char[] a) {
        int len = a.length;
        for (int i = 0; i < len; i++)
            switch (i % 5) {
                case 0:
                    a[i] ^= 41;
                    break;
                case 1:
                    a[i] ^= 48;
                    break;
                case 2:
                    a[i] ^= 59;
                    break;
                case 3:
                    a[i] ^= 73;
                    break;
                default:
                    a[i] ^= 51;
                    break;
            }
        return new String(a).intern();
    }

}
