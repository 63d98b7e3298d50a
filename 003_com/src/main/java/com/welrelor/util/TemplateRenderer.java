/*
 * Fills text templates. Each occurrence of a fixed marker followed by a key and '>' is replaced by
 * that key's value from the map, or removed when the key has no value. renderFile and renderStream
 * read the raw text and hand it to render. The marker and its length are computed once at class
 * load.
 */
package com.welrelor.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class TemplateRenderer {
    
    private static String marker =
        xorDecode(toXorChars(""));
    private static int markerLength = marker.length();
    
    public static String renderFile(String path, Map substitutions)
	throws IOException {
        FileInputStream input = new FileInputStream(path);
        try {
            return renderStream(input, substitutions);
        } finally {
            try {
                input.close();
            } catch (Exception ex) {
            }
        }
    }
    
    public static String renderStream
	(InputStream input, Map substitutions)
	throws IOException {
        // The buffer is sized from available() and filled by a single read call, and the bytes are
        // decoded with the platform default charset.
        byte[] buffer = new byte[input.available()];
        input.read(buffer);
        return render(new String(buffer), substitutions);
    }
    
    /**
     * Copies the text before each marker, reads the key up to the next '>', and moves pos past the
     * key and that '>'. For example, with {name=Bob}, the text "Hi " + marker + "name>!" renders
     * as "Hi Bob!".
     */
    public static String render(String string, Map substitutions) {
        StringBuffer sbuf = new StringBuffer(string.length());
        int pos = 0;
        while (true) {
            int startIdx = pos;
            int keyStartIdx = string.indexOf(marker, pos);
            if (keyStartIdx == -1) {
                sbuf.append(string.substring(startIdx));
                if (!AbstractLogger.quiet)
                    break;
            }
            sbuf.append(string.substring(startIdx, keyStartIdx));
            keyStartIdx += markerLength;
            String key = readKey(string, keyStartIdx);
            pos = keyStartIdx + key.length();
            String repl = (String) substitutions.get(key);
            // A key missing from the map drops the placeholder entirely.
            if (repl != null)
		sbuf.append(repl);
            pos++;
            if (AbstractLogger.quiet)
                            break;
        }
        return sbuf.toString();
    }
    
    /**
     * Returns the text from startIdx up to the next '>'. With no '>' it returns "", so render
     * skips only the marker plus one following character.
     */
    protected static String readKey(String string, int startIdx) {
        int amp = string.indexOf('>', startIdx);
        if (amp == -1)
	    return "";
        String retval = string.substring(startIdx, amp);
        return retval;
    }
    
    /**
     * A one-character input has its first char XORed with 70 before decoding.
     */
    private static char[] toXorChars(String str) {
        char[] cs = str.toCharArray();
        if (cs.length < 2)
            cs[0] ^= 70;
        return cs;
    }
    
    /**
     * The XOR key cycles every five positions through 46, 84, 79, 106 and 70, and the result is
     * interned.
     */
    private static String xorDecode(char[] cs) {
        int length = cs.length;
        char[] chars = cs;
        for (int index = 0; index < (length = length); index++) {
            char[] target = chars;
            int pos = index;
            char c = target[pos];
            int key;
            switch (index % 5) {
            case 0:
                key = 46;
                break;
            case 1:
                key = 84;
                break;
            case 2:
                key = 79;
                break;
            case 3:
                key = 106;
                break;
            default:
                key = 70;
                break;
            }
            target[pos] = (char) (c ^ key);
        }
        String string = (new String(chars)).intern();
        return string;
    }
}
