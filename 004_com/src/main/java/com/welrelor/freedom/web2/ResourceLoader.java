/*
 * Reads a web-application resource as text through the servlet context, after putting a fixed
 * decoded prefix in front of the requested path. The two constant strings are decoded once when
 * the class loads, by XORing their characters with a five-character key that repeats.
 */
package com.welrelor.freedom.web2;

import java.io.InputStream;

import javax.servlet.ServletContext;

public class ResourceLoader {

    private static String strings[] = {
                decode(decodeChars("")), decode(decodeChars(""))
            };

    /**
     * The buffer is sized from available() and filled by one read. The text therefore holds
     * whatever that single read returned, decoded with the platform default charset.
     */
    static String readResource(ServletContext context, String path)
            throws Exception
    {
        String fullPath = strings[1] + path;
        InputStream stream = context.getResourceAsStream(fullPath);
        if(stream == null)
            throw new Exception(strings[0] + fullPath);
        byte bytes[] = new byte[stream.available()];
        stream.read(bytes);
        return new String(bytes);
    }

    private static char[] decodeChars(String s)
    {
        char chars[] = s.toCharArray();
        // Only arrays shorter than two characters get this extra XOR with 3 on their first
        // character.
        if(chars.length < 2)
            chars[0] = (char) (chars[0] ^ 3);
        return chars;
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(char chars[])
    {
        int length = chars.length;
        char buffer[] = chars;
        // Character j is XORed with key j % 5, so characters 0 and 5 share a key, as do 1 and 6.
        for(int j = 0; length > j; j++)
        {
            char ch = buffer[j];
            char key;
            switch(j % 5)
            {
            case 0: // '\0'
                key = '\r';
                break;

            case 1: // '\001'
                key = 'L';
                break;

            case 2: // '\002'
                key = '9';
                break;

            case 3: // '\003'
                key = '\027';
                break;

            default:
                key = '\003';
                break;
            }
            buffer[j] = (char) (ch ^ key);
        }

        return (new String(buffer)).intern();
    }

}
