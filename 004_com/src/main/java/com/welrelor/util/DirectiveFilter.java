/*
 * Extracts displayable text from directive markup. onTag handles each tag and onText each run of
 * text, and text is kept in output only while a capture region is open and no exclusion region is
 * open. Tag names are compared in lower case against entries of decodedStrings, and some tags add
 * a newline instead of opening or closing a region. filter runs one pass and normalizes the result
 * with TextUtils.normalizeMarkup.
 */
package com.welrelor.util;

import java.io.FileReader;
import java.io.StringWriter;

public class DirectiveFilter extends TagScanner {

    StringBuffer output = new StringBuffer();
    /**
     * capturing and excluded are plain flags, not counters, so nested regions of the same kind are
     * closed by the first end tag.
     */
    boolean capturing;
    boolean excluded;

    /**
     * Create a new directive filter over the given input.
     */
    DirectiveFilter(String input) {
        super(input);
    }

    public void onTag(String tag) {
        String word = firstWord(tag).toLowerCase();
        // This tag name gives a newline whether it is a begin or an end tag, so it is checked
        // before the tag is classified.
        if (word.equals(decodedStrings[4])) {
            output.append('\n');
            return;
        }
        // A tag counts as an end tag if it starts or ends with '/', so a self-closing tag is
        // treated as an end.
        boolean end = (tag.charAt(0) == '/' || tag.charAt(tag.length() - 1) == '/');
        boolean begin = !end;

        // Add a newline for matching end tags
        if (end && (word.equals("") || word.equals(decodedStrings[2]))) {
            output.append('\n');
            return;
        }

        boolean include = false;
        boolean exclude = false;
        // The assignments inside the condition record which name matched; the second test runs
        // only when the first fails. Any other tag is ignored and adds nothing to output.
        if ((include = word.equals(decodedStrings[3])) ||
                (exclude = word.equals(decodedStrings[1])))
        {
            if (include && begin) {
                capturing = true;
                return;
            }
            if (include && end) {
                capturing = false;
                return;
            }
            if (exclude && begin) {
                excluded = true;
                return;
            }
            if (exclude && end) {
                excluded = false;
                return;
            }
        }
    }

    public void onText(String text) {
        if (capturing && !excluded) {
            output.append(text);
        }
    }

    /**
     * Filter out everything but the displayable text of a directive file
     */
    public static String filter(String input, boolean startCaptured) {
        DirectiveFilter filter = new DirectiveFilter(input);
        // With startCaptured, text before the first capture tag is kept as well.
        if (startCaptured) filter.startCapture();
        filter.parse();
        return TextUtils.normalizeMarkup(filter.output.toString());
    }

    /**
     * Filter out everything but the displayable text of a directive file
     */
    public static String filterText(String input) {
        // Capturing starts immediately when the lowercased input lacks a particular marker; when
        // the marker is present, text is kept only inside capture regions.
        return filter(input, (input.toLowerCase().indexOf(decodedStrings[0]) == -1));
    }

    /**
     * Reads the file named by the first argument one character at a time and prints its filtered
     * text.
     */
    public static void main2(String[] args) {
        try {
            FileReader fr = new FileReader(args[0]);
            StringWriter sw = new StringWriter();
            int c = fr.read();
            while (c != -1) {
                sw.write(c);
                c = fr.read();
            }
            String output = filterText(sw.toString());
            System.out.println(output);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startCapture() {
        capturing = true;
    }
    
    /**
     * Same in-place XOR with a five-position repeating key as the other helpers, then interned.
     */
    private static String fromXorChars(char[] chars) {
        
        for (int i = 0, len = chars.length; i < len; ++i) {
           chars[i] ^= (i % 5 == 0 ? 67 : (i % 5 == 1 ? 124 : 
               (i % 5 == 2 ? 29 : (i % 5 == 3 ? 93 : 24) )));
        }
        return (new String(chars)).intern();
    }
    
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= '\u0018';
        }
        return chars;
    }
    
    /**
     * Filled in order at class initialization; onTag and filterText compare against these entries
     * by index.
     */
    private static String[] decodedStrings = {
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" )),
        fromXorChars( toXorChars( "" )),
    };
}
