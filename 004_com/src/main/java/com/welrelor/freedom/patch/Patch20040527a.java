/*
 * Creates a subdirectory under the server home directory. If the config store holds a file name
 * under one key, the patch moves that file into the new directory. The new name is a fixed prefix,
 * the default domain id in hex, a dot and the original extension in lower case. With no configured
 * name, only the directory is created.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.user.UserDomain;

import java.io.File;

public class Patch20040527a implements ContextPatch 
{

    // Encoded string constants, decoded when the class is loaded
    private static String[] strings = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
    };

    public void apply (ServerContext context)
        throws Exception
    {
        
        context.getRegistry().logMessage (1, strings[0]);

        File home = context.getHomeDirectory();
        File cll = new File (home, strings[2]);
        // mkdir returns false rather than throwing when the directory already exists, so a second
        // run gets past this step.
        cll.mkdir();
        
        // Get the configured file, if any
        String fileName = context.getConfigStore().getStringChecked (
            strings[1], false);
        // getStringChecked is called with false, and the null test below it means a missing entry
        // simply leaves any file where it is.
        if (fileName != null)
        {
            File file = new File (fileName);
            // The extension is lowercased, so "List.TXT" ends up with ".txt".
            String normext = CommonUtil.extractFileExtension (
                fileName).toLowerCase();
            // move it into the new directory, named after the default domain
            long domain = UserDomain.getDefaultDomainId();
            // With a default domain id of 255, the target is the prefix plus "ff.txt". renameTo
            // reports failure only by returning false, so the patch completes either way.
            file.renameTo (new File (cll, strings[3] + 
                Long.toHexString (domain) + '.' + normext));
        }
    }

    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) {
            // Only a one-char array gets this extra XOR with 0x51.
            cs[0] ^= 0x51;
        }
        return cs;
    }

    private static String decode(char[] cs) {
        // Keys cycle 106, 102, 117, 22, 81 by position modulo 5.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 81;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

}
