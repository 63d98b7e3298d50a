package com.welrelor.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Replace strings such as &quot;HELLO, &lt;subst key=name&gt;&quot; with
 * &quot;HELLO, &quot; followed by the map's value for the key.
 * <code>MessageFormat</code> and ${} are not used.
 */
public class TemplateReplacer {
    /**
     * Matching is exact, including case and the single space. The key is the raw text up to the
     * next '>', so any quotes around it become part of the key.
     */
    private static String tag = "<subst key=";
    private static int tagLen = tag.length();

    /**    
     * Replaces tokens &lt;subst key='keyname'&gt; with map values
     * and returns a string.
     */
    public static String replaceFromFile(String file,
					 Map map) throws IOException {
	FileInputStream in = new FileInputStream(file);    
	try {
	    return replace(in, map);
	} finally {
	    try {
		in.close();
	    } catch (Exception e) {
		// don't care
	    }
	}
    }

    /**    
     * Replaces tokens &lt;subst key="keyname"&gt; with map values
     * and returns a string.
     */
    public static String replace(InputStream in,
				 Map map) throws IOException {
	// Reads the stream to its end and decodes it with the platform
	// default charset.
	String inputString = new String(in.readAllBytes());
	return replace(inputString, map);
    }

    /**    
     * Replaces tokens &lt;subst key="keyname"&gt; with map values
     * and returns a string.
     */
    public static String replace(String in, Map map) {
	StringBuffer out = new StringBuffer(in.length());
	int prevPos;
	int pos = 0;
	while (true) {
	    prevPos = pos;
	    pos = in.indexOf(tag, pos);
	    if (pos == -1) {
		out.append(in.substring(prevPos));
		break;
	    }
	    out.append(in.substring(prevPos, pos));
	    pos += tagLen;
	    String key = getToken(in, pos);
	    pos += key.length();
	    String value = (String)map.get(key);
	    // A key missing from the map drops the tag, leaving nothing in its place.
	    if (value != null) {
		out.append(value);
	    }
	    pos = Math.min(pos + 1, in.length()); // for '>'
	}
	return out.toString();
    }

    /**
     * Returns the text from <code>pos</code> up to the next '&gt;',
     * or an empty string if there is none.
     */
    protected static String getToken(String in,
				      int pos)
    {
	int endpos = in.indexOf('>', pos);
	if (endpos == -1) return "";
 	return in.substring(pos, endpos);
    }
}
