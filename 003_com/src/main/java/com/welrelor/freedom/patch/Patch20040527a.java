/*
 * Creates a subdirectory under the server data directory and, when a property names an image file,
 * moves that file into it. The new file name is a fixed prefix, then the default domain id in
 * hexadecimal, a dot and the file's lowercased extension. All names come from the strings table,
 * which is filled at class load.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.CommonUtil;

import java.io.File;

public class Patch20040527a implements Patch
{
	/**
	 * Index 0 is the property key, 1 the file name prefix, 2 the log text and 3 the subdirectory
	 * name.
	 */
	private static String[] strings = new String[] {
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    	decode(prepareChars("")),
    };

	public void apply(ServerContext serverContext) throws Exception
	{
        serverContext.getErrorLogger().logMessageAt(1, strings[2]);
        File dir = serverContext.getDataDirectory();
        File newDir = new File(dir, strings[3]);
        // If the directory already exists, mkdir returns false and apply carries on.
        newDir.mkdir();
	    // A null result means the property is not set, and no file is moved.
	    String logoImageFile = serverContext.getProperties().getProperty(strings[0], false);
	    if (logoImageFile != null) {
		    File file = new File(logoImageFile);
		    // For example, a path ending in "Logo.PNG" gives the extension "png".
		    String extension = CommonUtil.extractFileExtension(logoImageFile).toLowerCase();
            long domainId = Domain.getDefaultDomainId();
		    // With a domain id of 255 the new name is the prefix followed by "ff.png" for that
		    // example; the name uses the default domain, whichever domain the file belonged to.
		    file.renameTo(new File(newDir, strings[1] + Long.toHexString(domainId) + '.' + extension));
	    }
	}

    // First step of decoding an obfuscated string constant.
    private static char[] prepareChars(java.lang.String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            // A one-character input is XORed here with the value decode uses at position 4, and
            // decode then XORs it with its position-0 key.
            chars[0] ^= 0x4c;
        }
        return chars;
    }

    // Applies the rotating XOR key in place and interns the result.
    private static java.lang.String decode(char[] chars)
    {
        int length = chars.length;
        for (int i=0; i<length; i++) {
            // Position 1 uses 0x10 and position 6 uses it again.
            switch (i % 5) {
            case 0: chars[i] ^= 0x6b; break;
            case 1: chars[i] ^= 0x10; break;
            case 2: chars[i] ^= 0x2f; break;
            case 3: chars[i] ^= 0x21; break;
            case 4: chars[i] ^= 0x4c; break;
            }
        }
        return (new String(chars)).intern();
    }
}
