/*
 * Static helpers for text work: padding, trimming and splitting, literal and regex replacement,
 * HTML, Java-string and numeric-entity escaping, UTF-8 percent encoding and decoding, wildcard
 * name matching, and reading whole files into strings. Every string constant the class uses is
 * produced at class load by passing a character array through prepareChars and then xorDecode. The
 * results are kept in shared static tables (stringTable, the two entity tables,
 * percentEncodingTable, tagPrefixes, replacementMap), which the methods only read. Static
 * initializers run in textual order, so a table must be filled before any later initializer that
 * reads it, as tagPrefixes does with stringTable.
 */
package com.welrelor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Entity text indexed by character code 0 to 255 for escapeHtml; a null slot means that
     * character is copied through unchanged.
     */
    static String[] htmlEntities = new String[256];
    /**
     * Smaller entity table for escapeHtmlAlt, filled only for codes 34, 38, 39, 60, 62, 160 and
     * 173; every other code passes through.
     */
    static String[] altHtmlEntities = new String[256];

    /**
     * Extra punctuation that isSafeChar accepts beyond ASCII letters and digits, and so the set of
     * characters linkTypeNames treats as part of a type name.
     */
    private static final String safeChars = xorDecode(prepareChars(""));

    /**
     * Shared constants indexed 0 to 39 (five rows of eight), looked up by position throughout the
     * class, so reordering entries changes the output of every method that uses them.
     */
    private static String[] stringTable = {
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars(""))
    };

    static {
        // Only these four ASCII codes get an entry in htmlEntities; the rest of 0 to 159 stays
        // null and is emitted as-is.
        htmlEntities[34] = xorDecode(prepareChars(""));
        htmlEntities[38] = xorDecode(prepareChars(""));
        htmlEntities[60] = xorDecode(prepareChars(""));
        htmlEntities[62] = xorDecode(prepareChars(""));
        // Ninety-six entries, one for each code from 160 to 255, copied into htmlEntities by the
        // loop below.
        String[] upperEntities = {
            xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars(""))
        };
        // Offsets by 160 so that upperEntities[0] lands at htmlEntities[160] and upperEntities[95]
        // at htmlEntities[255].
        for (int i = 160; i < 256; i++) {
            htmlEntities[i] = upperEntities[i - 160];
        }
        altHtmlEntities[34] = xorDecode(prepareChars(""));
        altHtmlEntities[38] = xorDecode(prepareChars(""));
        altHtmlEntities[39] = xorDecode(prepareChars(""));
        altHtmlEntities[60] = xorDecode(prepareChars(""));
        altHtmlEntities[62] = xorDecode(prepareChars(""));
        altHtmlEntities[160] = xorDecode(prepareChars(""));
        altHtmlEntities[173] = xorDecode(prepareChars(""));
    }

    /**
     * Percent-encoded form of each byte value, looked up by percentEncode; the indexes it builds
     * never exceed 239.
     */
    static final String[] percentEncodingTable = {
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")),
        xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars(""))
    };

    /**
     * Prefixes that linkTypeNames searches for, in this order; this initializer reads stringTable,
     * so it only works because stringTable is declared above it.
     */
    private static final String[] tagPrefixes = {
            stringTable[35], xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), stringTable[33],
            xorDecode(prepareChars("")) };

    /**
     * Raw map of search strings to replacement text, applied by escapeWithReplacementMap through
     * replaceEach; as a HashMap its iteration order is unspecified.
     */
    private static HashMap replacementMap = new HashMap();

    static {
        replacementMap.put("", xorDecode(prepareChars("")));
        replacementMap.put("", xorDecode(prepareChars("")));
        replacementMap.put("", xorDecode(prepareChars("")));
        replacementMap.put("", xorDecode(prepareChars("")));
        replacementMap.put("", xorDecode(prepareChars("")));
        replacementMap.put("", xorDecode(prepareChars("")));
        replacementMap.put("", xorDecode(prepareChars("")));
        replacementMap.put("", xorDecode(prepareChars("")));
        replacementMap.put("", xorDecode(prepareChars("")));
        replacementMap.put("", xorDecode(prepareChars("")));
        replacementMap.put("", xorDecode(prepareChars("")));
    }

    /**
     * Compiled once when the class loads, from a decoded constant.
     */
    private static Pattern pattern = Pattern.compile(xorDecode(prepareChars("")));

    /**
     * Because no case ends in break, entry at the case equal to width runs that check and every
     * smaller one; each check whose threshold i is below appends one padding piece. For width 4
     * and i = 42 the checks for 1000 and 100 both pass while the one for 10 does not. Any width
     * outside 2 to 7 matches no case and yields i alone.
     */
    public static String padLeftZeros(int i, int width) {
        //creative use of fallthroughs
        String result= "";
        switch (width){
            case 7:
                if(i<1000000) result="";
            case 6:
                if(i<100000) result+="";
            case 5:
                if(i<10000) result+="";
            case 4:
                if(i<1000) result+="";
            case 3:
                if(i<100) result+="";
            case 2:
                if(i<10) result+="";
        }

        return result+i;
    }

    /**
     * Writes the run of spaces built by spaces to out without a line break.
     */
    public static void writeIndent(PrintWriter out, int numIndent) {
        out.print(spaces(numIndent));
    }

    /**
     * Returns a String of space characters.
     *
     * @param numSpaces number of spaces
     * @return the spaces, as a String
     */
    public static String spaces (int numSpaces) {
        // Counts 2 to 8 are served from fixed stringTable entries, so these entries must be space
        // runs of the matching length in the order listed; 1 uses a literal.
        switch (numSpaces) {
        case (1):
            return " ";
        case (2):
            return stringTable[4];
        case (3):
            return stringTable[7];
        case (4):
            return stringTable[8];
        case (5):
            return stringTable[6];
        case (6):
            return stringTable[9];
        case (7):
            return stringTable[5];
        case (8):
            return stringTable[10];
        default: {
            // Any other count is built one space at a time; zero or a negative count leaves the
            // loop body unrun and returns an empty string.
            StringBuffer buffer = new StringBuffer();
            for (int i=0; i<numSpaces; i++) {
                buffer.append(" ");
            }
            return buffer.toString();
        }
        }
    }

    /**
     * Returns true if the string is a sequence of whitespace characters.
     *
     * @param str the String to search
     * @return true if this the string is whitesapce only
     */
    public static boolean isWhitespaceOnly (String str) {
        // An empty string has no characters to reject, so it counts as whitespace only; a null
        // argument throws NullPointerException from length().
        for (int i=0; i<str.length(); i++) {
            if (! Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines whether the specified String validates as an IP address.
     * Only Ipv4 supported at the moment.
     *
     * @param str the String to validate
     * @return true if the string is a valid ip address
     */
    public static boolean isIpv4Address (String str) {
        // Counts dots seen and digits in the current group; numNums resets to 0 at each dot.
        int numDots = 0;
        int numNums = 0;
        for (int i=0; i<str.length(); i++) {
            char c = str.charAt(i);
            // Anything other than a digit or a dot rejects the string at once.
            if (! Character.isDigit(c) && c != '.')
                return false;
            if (c == '.') {
                if (++numDots > 3)
                    return false;
                numNums = 0;
            } else {
                if (++numNums > 3)
                    return false;
            }
        }
        if (numDots != 3 || numNums > 3 || numNums == 0)
            return false;
        return true;
    }

    /**
     * Returns a shortened version of the given String, where the end has been
     * elixed, if necessary, to make the still be at most <code>maxWidth</code>
     * characters long.
     * <p>
     * Note that <code>maxWidth</code> cannot be smaller than four.
     *
     * @param str the String to abbreviate
     * @param maxWidth the maximum allowed size of the returned string
     * @return the abbreviated String
     */
    public static String abbreviate (String str, int maxWidth) {
        // Rejects widths under four before str is touched.
        if (maxWidth < 4) {
            throw new IllegalArgumentException(stringTable[2]);
        }
        // Strings strictly shorter than maxWidth come back unchanged; a string whose length equals
        // maxWidth is still cut. With length 10 and maxWidth 6 the first 3 characters are kept and
        // stringTable[1] is appended.
        if (str.length() < maxWidth) {
            return str;
        } else {
            return str.substring(0, maxWidth-3) + stringTable[1];
        }
    }

    /**
     * Left-justifies the specified String in a field padded on the right with
     * spaces.
     *
     * @param str the String to pad
     * @param width the size of the returned string
     * @return the padded/truncated String
     */
    public static String padRight (String str, int width) {
        // Shorter strings are padded through spaces; equal or longer strings are cut to width, so
        // "abcdef" with width 4 gives "abcd". A negative width makes substring throw.
        if (str.length() < width) {
            return str + spaces(width - str.length());
        } else {
            return str.substring(0, width);
        }
    }

    /**
     * Returns the portion of <code>prefix</code> which follows the leading part
     * it has in common with <code>line</code>. If <code>prefix</code> is matched
     * completely, this method will return an empty String.
     *
     * @param line the String to compare against
     * @param prefix the String whose unmatched remainder is returned
     * @return the remainder of the prefix after the common leading part
     */
    public static String remainderAfterPrefix (String line, String prefix) {
        int i = 0;
        // Advances i while both strings agree, so i ends at the length of their common start.
        while ((i < line.length()) &&
               (i < prefix.length()) &&
               (line.charAt(i) == prefix.charAt(i))) {
            i++;
        }
        // With line "abcdef" and prefix "abXY", i stops at 2 and "XY" is returned; a prefix fully
        // matched, or empty, gives the empty string.
        if (i < prefix.length()) {
            return prefix.substring(i);
        }
        return "";
    }

    /**
     * Counts every position in s holding c; null s throws.
     */
    public static int countChar(String s, char c) {
        int count=0;
        for (int i = 0; i < s.length(); i++) {
            if(s.charAt(i)==c) count++;
        }
        return count;
    }


    /**
     * Applies each entry with replaceAll2 in the map's iteration order, and each later entry works
     * on the output of earlier ones, so overlapping keys can give different results with a
     * different map type.
     */
    public static String replaceEach(String text, Map replacementMap) {
        for (Iterator iterator = replacementMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            text = replaceAll2(text, (String)entry.getKey(), (String)entry.getValue());
        }
        return text;
    }

    /**
     * Repeats replaceAll2 until one pass leaves the length unchanged. A replacement of the same
     * length as var therefore stops after a single pass, and the loop keeps going only as long as
     * each pass changes the length.
     */
    public static String replaceRepeatedly(String text, String var, String replace) {
        int prevLength = text.length();
        do {
            text = replaceAll2(text, var, replace);
            if(text.length()==prevLength) break;
            prevLength = text.length();
        } while (true);
        return text;
    }

    /**
     * The unchanged input instance is returned when var does not occur.
     */
    public static String replaceAll2(String text, String var, String replace) {
        if (text.indexOf(var) == -1)
            return text;
        StringBuffer result = new StringBuffer(text.length());
        int i = 0;
        int count = 0;
        int strLength = text.length();
        // Scans left to right and copies text up to each non-overlapping match, then the
        // replacement; i jumps past the whole match. For "aaa" with var "aa" and replace "b" the
        // result is "ba".
        do {
            if (i >= strLength)
                break;
            int ind = text.indexOf(var, i);
            if (ind == -1) {
                // No further match, so the tail from i to the end is copied.
                result.append(text.substring(i, strLength));
                break;
            }
            result.append(text.substring(i, ind));
            result.append(replace);
            i = ind + var.length();
        } while (true);
        return result.toString();
    }

    /**
     * Runs replaceRegex once per entry in map iteration order, each on the previous result.
     */
    public static String replaceEachRegex(String text, Map replacementMap, boolean caseInsensitive) {
        for (Iterator iterator = replacementMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            text = replaceRegex(text, (String)entry.getKey(), (String)entry.getValue(), caseInsensitive);
        }
        return text;
    }

    public static String replaceRegex(String text, String var, String replace, boolean caseInsensitive) {
        // The pattern is compiled on every call; the replacement goes through
        // Matcher.appendReplacement, so '$' and '\' in replace are treated as group references and
        // escapes.
        Pattern p = caseInsensitive ? Pattern.compile(var, Pattern.CASE_INSENSITIVE) : Pattern.compile(var);
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();
        // The update clause copies the text before each match plus the replacement after every
        // successful find; appendTail then adds whatever follows the last match.
        for (; m.find(); m.appendReplacement(sb, replace));
        m.appendTail(sb);
        return sb.toString();
    }

    public static String removeSpecialChars(String text) {
        // String.replaceAll treats the table entry as a regular expression.
        return text.replaceAll(stringTable[31], "");
    }

    public static String removeWhitespaceRegex(String s) {
        return s.replaceAll(stringTable[26], "");
    }

    /**
     * Five literal replacements run in this order, each seeing the output of the previous one, so
     * reordering them can change which sequences survive.
     */
    public static String normalizeSpaces(String result) {
        result = replaceAll2(result, stringTable[15], "");
        result=replaceAll2(result, stringTable[12], " ");
        result=replaceAll2(result, stringTable[14], "");
        result=replaceAll2(result, stringTable[13], "");
        result=replaceAll2(result, stringTable[11], "");
        return result;

    }

    /**
     * Uses the full entity table, which covers codes 160 to 255 as well as four ASCII characters.
     */
    public static String escapeHtml(String s) {
        return escapeWithTable(s, htmlEntities);
    }

    public static String escapeHtmlAlt(String s) {
        return escapeWithTable(s, altHtmlEntities);
    }

    /**
     * Null and empty input both return stringTable[12], the same entry emitted four times for a
     * tab below, rather than an empty string.
     */
    private static String escapeWithTable(String s, String table[]) {
        StringBuffer sb = new StringBuffer();
        if(s==null) return stringTable[12];
        int n = s.length();
        if(n==0) return stringTable[12];
        for(int i=0; i<n; i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
            // These labels carry no code of their own and fall into default, so every character
            // other than newline, carriage return and tab is looked up in table.
            case '<': // '<'
            case '>': // '>'
            case '&': // '&'
            case 34: // '"'
            case 160: // ' '
            default:
                // Codes 256 and above cannot index the table and are copied as-is, as are codes
                // whose slot is null.
                if(c < 256)
                {
                    String entity = table[c];
                    if(entity!=null) sb.append(""+entity+"");
                    else sb.append(c);
                } else sb.append(c);
                break;

            // A newline becomes stringTable[23], a carriage return is dropped, and a tab becomes
            // four copies of stringTable[12].
            case '\n':
                sb.append(stringTable[23]);
                break;

            case '\r':
                break;

            case '\t':
                for(int j=0; j<4; j++) sb.append(stringTable[12]);
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Characters below escapeLessThanChar are kept; each other character becomes stringTable[3],
     * its decimal code and ';'. With a limit of 128, the character with code 233 becomes that
     * prefix, "233" and ';'. Null or empty input returns "".
     */
    public static String escapeBelowCode(String in, int escapeLessThanChar) {
        if(in==null) return "";
        if(in.length() == 0) return "";
        int n = in.length();
        StringBuffer sb = null;
        for(int i=0; i<in.length(); i++) {
            char c=in.charAt(i);
            if(c<escapeLessThanChar) {
                if(sb!=null) sb.append(c);
                continue;
            }
            // The buffer is created only at the first character to escape, and is seeded then with
            // everything before it; if nothing is escaped the original instance is returned.
            if(sb==null) {
                sb = new StringBuffer();
                for(int j=0; j<i; j++) { sb.append(in.charAt(j)); }
            }
            sb.append(stringTable[3]);
            sb.append((int)c);
            sb.append(';');
        }

        if(sb==null) return in;
        else return sb.toString();
    }

    /**
     * Maps newline, tab, carriage return, backslash, double quote and single quote to stringTable
     * entries 18 to 22 and 17; every other character is copied unchanged. Null input throws.
     */
    public static String escapeJavaString(String s) {
        int n = s.length();
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<n; i++) {
            char out,c = s.charAt(i);
            out=c;
            switch(c) {
            case '\n':
                sb.append(stringTable[20]);
                break;

            case '\t':
                sb.append(stringTable[19]);
                break;

            case '\r':
                sb.append(stringTable[18]);
                break;

            case '\\':
                sb.append(stringTable[17]);
                break;

            case '"':
                sb.append(stringTable[21]);
                break;

            case '\'':
                sb.append(stringTable[22]);
                break;

            default:
            sb.append(out);
            break;
            }
        }

        return sb.toString();
    }

    public static String normalizeQuotes(String in) {
        if(in==null) return "";
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<in.length(); i++) {
            char c = in.charAt(i);
            char out=c;
            // Four character codes become a plain double quote and four others a plain single
            // quote; all other characters pass through. Null input gives "".
            if(c==210 || c==211 || c==147 || c==148) out='"';
            else if(c==212 || c==213 || c==145 || c==146) out='\'';
            sb.append(out);
        }

        return sb.toString();
    }

    public static String stripQuotes(String restricted) {
        // Removes at most one leading and one trailing '"', each only while more than one
        // character remains: "\"a\"" becomes "a", a lone "\"" is kept, and "\"\"" becomes "\""
        // because only one character is left after the first cut.
        if(restricted.length()>1 && restricted.charAt(0)=='"') restricted = restricted.substring(1);
        int len = restricted.length();
        if(len>1 && restricted.charAt(len-1)=='"') restricted = restricted.substring(0, len-1);
        return restricted;
    }

    /**
     * Needs at least one character, since substring(0, 1) throws on an empty string.
     */
    public static String capitalize(String in) {
        return in.substring(0, 1).toUpperCase()+in.substring(1);
    }

    /**
     * Same precondition as capitalize: empty input throws.
     */
    public static String uncapitalize(String in) {
        return in.substring(0, 1).toLowerCase()+in.substring(1);
    }

    /**
     * Tests two suffixes in order: the first replaces the last character with stringTable[25], the
     * second appends stringTable[24], and otherwise a third literal is appended.
     */
    public static String adjustSuffix(String in) {
        if(in.endsWith(""))
            in = in.substring(0, in.length()-1)+stringTable[25];
        else
        if(in.endsWith(""))
            in = in+stringTable[24];
        else
            in = in+"";
        return in;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.equals("");
    }

    /**
     * Each upper-case letter becomes '_' plus its lower-case form, so "myValue" gives "my_value"
     * and "Foo" gives "_foo" with a leading underscore.
     */
    public static String toSnakeCase(String in) {
        StringBuffer sb = new StringBuffer();
        char[] in2 = in.toCharArray();
        for(int j = 0; j < in2.length; j++)
            if(Character.isUpperCase(in2[j])) {
                sb.append('_');
                sb.append(Character.toLowerCase(in2[j]));
            } else {
                sb.append(in2[j]);
            }

        return sb.toString();
    }

    /**
     * Removes every character for which Character.isWhitespace is true, unlike
     * removeWhitespaceRegex, which depends on the regex in stringTable[26].
     */
    public static String removeWhitespace(String in) {
        StringBuffer sb = new StringBuffer();
        char in2[] = in.toCharArray();
        for(int j = 0; j < in2.length; j++)
            if(!Character.isWhitespace(in2[j]))
                sb.append(in2[j]);

        return sb.toString();
    }

    /**
     *
     * @param s
     * @return a nullsafe string, never null
     */
    public static String nullToEmpty(String s) {
        if(s==null) return "";
        else return s;
    }

    /**
     * Convenience method for treating nulls, empty strings, and blank strings the same way.
     *
     * @return null if the string is null or only contains whitespace, otherwise the string untouched
     */
    public static String blankToNull(String s) {
        // Null, empty and whitespace-only strings all map to null; anything else is returned as
        // the same instance.
        if(isNullOrBlank(s)) return null;
        else return s;
    }

    public static boolean isNullOrBlank(String s) {
        if(s==null) return true;
        // trim() strips characters at or below the space code, so a string of control characters
        // also counts as blank.
        return s.trim().length()==0;
    }

    /**
     * Accepts ASCII letters and digits plus the characters in safeChars; non-ASCII letters are
     * rejected.
     */
    public static boolean isSafeChar(char c) {
        if(c>='a' && c<='z') return true;
        if(c>='A' && c<='Z') return true;
        if(c>='0' && c<='9') return true;
        if(safeChars.indexOf(c)!=-1) return true;
        return false;
    }

    /**
     * Character.isLetterOrDigit is Unicode-aware, so non-ASCII letters and digits are copied
     * unencoded; only the remaining characters are turned into UTF-8 byte sequences. As elsewhere,
     * the buffer is created lazily and the original instance is returned when nothing needs
     * encoding.
     */
    public static String percentEncode(String in) {
        int n = in.length();
        StringBuffer sb = null;
        for(int i=0; i<in.length(); i++) {
            char c = in.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                if(sb!=null) sb.append(c);
                continue;
            }
            if(sb==null) {
                sb = new StringBuffer();
                for(int j=0; j<i; j++) { sb.append(in.charAt(j)); }
            }
            // One byte for codes up to 127, two up to 2047, three above. For code 160 the bytes
            // are 192|2 = 194 and 128|32 = 160; for 8212 they are 224|2 = 226, 128|0 = 128 and
            // 128|20 = 148. Surrogate halves are encoded one char at a time as three bytes each.
            if (c <= 127) { // 1-byte UTF-8
                sb.append(percentEncodingTable[c]);
            } else if (c <= 2047) { // 2-byte UTF-8
                sb.append(percentEncodingTable[192 | (c >> 6)]);
                sb.append(percentEncodingTable[128 | (c & 63)]);
            } else { //3-byte utf-8
                sb.append(percentEncodingTable[224 | (c >> 12)]);
                sb.append(percentEncodingTable[128 | (c >> 6 & 63)]);
                sb.append(percentEncodingTable[128 | (c & 63)]);
            }
        }

        if(sb==null) return in;
        else return sb.toString();
    }


    /**
     * Input with no stringTable[3] is returned unchanged; otherwise every marked run is decoded
     * and the rest copied.
     */
    public static String unescapeNumericEntities(String rawText) {
        if(rawText.indexOf(stringTable[3])==-1) return rawText;
        StringBuffer buff = new StringBuffer();
        int in=0;
        int out=0;
        in=0;
        // out is the start of the current marker and in the position of its closing ';'; the
        // digits are read starting two characters after out.
        out=rawText.indexOf(stringTable[3]);
        while(out!=-1) {
            buff.append(rawText.substring(in, out));
            in=rawText.indexOf(';', out+2);
            // A marker with no later ';' ends decoding and the rest of the text is copied as is.
            if(in==-1) {
                buff.append(rawText.substring(out));
                return buff.toString();
            }
            try {
                // The parsed value is cast to char, keeping only the low 16 bits; text that does
                // not parse is copied through the ';' unchanged.
                buff.append((char)Integer.parseInt(rawText.substring(out+2, in)));
            } catch(NumberFormatException nfe) {
                buff.append(rawText.substring(out, in+1));
            }
            // The next search starts at the ';' just used, then in is moved past it so the
            // following copy starts after the ';'.
            out=rawText.indexOf(stringTable[3], in);
            in++;
        }
        buff.append(rawText.substring(in));

        return buff.toString();
    }


    /**
     * Decodes UTF-8 byte sequences written as %XX escapes. The output buffer is created lazily and
     * seeded with the input up to the current position; if no buffer was needed the original
     * instance is returned.
     */
    public static String percentDecode(String in) {
        StringBuffer sb = null;
        int n = in.length();
        int codePoint=0;
        int remainingBytes =-1;
        int char_out=0;
        for(int p=0; p<n; p++) { int char_in=in.charAt(p);
            switch(char_in) {
            case 37: // '%'
                if(sb==null) {
                    sb = new StringBuffer(in);
                    sb.setLength(p);
                }
                char_in=in.charAt(++p);
                // Each of the two following characters becomes a hex digit value: digits subtract
                // '0', letters are lower-cased and mapped from 'a' to 10, and the result is masked
                // to four bits. "C3" gives 12 << 4 | 3 = 195.
                char_out=(Character.isDigit((char)char_in) ? char_in-48 : (10+Character.toLowerCase((char)char_in))-97)&15;
                char_in=in.charAt(++p);
                char_out=char_out<<4|((Character.isDigit((char)char_in) ? char_in-48 : (10+Character.toLowerCase((char)char_in))-97)&15);
                break;

            default:
                char_out=char_in;
                break;
            }
            // Continuation bytes (top bits 10) shift six more bits into codePoint; when the count
            // expected by the lead byte reaches zero the char is appended. For "%C3%A9": 195
            // starts a two-byte sequence holding 3, then 169 adds 41, giving 3 << 6 | 41 = 233.
            if((char_out&192)==128) {
                codePoint=codePoint<<6|char_out&63;
                remainingBytes--;
                if(remainingBytes==0) {
                    if(sb==null) {
                        sb = new StringBuffer(in);
                        sb.setLength(p);
                    }
                    sb.append((char)codePoint);
                }
            } else
            if((char_out&128)==0) {
                if(sb!=null) sb.append((char)char_out);
            } else
            if((char_out&224)==192) {
                remainingBytes=1;
                codePoint=char_out&31;
            } else
            if((char_out&240)==224) {
                remainingBytes=2;
                codePoint=char_out&15;
            } else
            if((char_out&248)==240) {
                remainingBytes=3;
                codePoint=char_out&7;
            } else
            if((char_out&252)==248) {
                remainingBytes=4;
                codePoint=char_out&3;
            } else
            {
                remainingBytes=5;
                codePoint=char_out&1;
            }
        }

        if(sb==null) return in;
        else return sb.toString();
    }

    /**
     * Splits on every c; the segment after the last separator is also added when it is non-empty,
     * so "a,,b" gives [a, "", b] and "a,b," gives [a, b].
     */
    public static List splitByChar(String s, char c) {
        List l = new ArrayList();
        int start = 0;
        int indexOfC = s.indexOf(c);
        while(indexOfC!=-1) {
            l.add(s.substring(start, indexOfC));
            start = indexOfC+1;
            indexOfC = s.indexOf(c, start);
            // take the segment after the last separator as well
            if(indexOfC==-1 && start<s.length()) indexOfC=s.length();
        }

        return l;
    }



    /**
     * Each character that is not a letter or digit is replaced by HexCodec.toHex of its low eight
     * bits. The offset display grows by one per replacement, so positions in the buffer stay
     * aligned only when every replacement is exactly two characters long.
     */
    public static String escapeNonAlphanumeric(String in)
    {
        StringBuffer sb = null;
        int n = in.length();
        int display = 0;
        for(int i = 0; i < n; i++) { char c = in.charAt(i);
            if(!Character.isLetterOrDigit(c)) {
                if(sb == null) sb = new StringBuffer(in);
                sb.replace(display + i, display + i + 1, HexCodec.toHex((byte) c));
                display++;
            }
        }
        if(sb == null) return in;
        else return sb.toString();
    }

    public static String removeChar(String s, char c) {
        // Null input, or input not containing c, is returned as the same instance.
        if (s == null || s.indexOf(c) == -1) {
            return s;
        }
        int length = s.length();
        StringBuffer buffer = new StringBuffer(s.length());
        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);
            if (ch != c) {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    public static String readFile(File f) throws IOException {
        // FileReader decodes with the platform default charset; use readFileWithCharset to choose
        // one.
        return readAll(new FileReader(f));
    }

    public static String readFileWithCharset(File f, String charset) throws IOException {
        // charset is a charset name; an unsupported name makes the InputStreamReader constructor
        // throw.
        return readAll(new InputStreamReader(new FileInputStream(f), charset));
    }

    /**
     * Copies the whole reader into memory through StreamCopier and closes in in the finally block,
     * whether or not the copy fails.
     */
    public static String readAll(Reader in) throws IOException {
        try {
            StringWriter out = new StringWriter();
            StreamCopier copier = new StreamCopier();
            copier.copyBuffered(in, out);
            out.close();
            return out.toString();
        } finally {
            in.close();
        }
    }

    /**
     * Prints each code from 160 to 255 with its htmlEntities entry, one per line.
     */
    public static void main(String args[]) {
        for(int i=160; i<256; i++) {
            System.out.println(i+stringTable[39]+htmlEntities[i]+"");
        }

    }

    /**
     * Four literal replacements applied in order, each on the previous result.
     */
    public static String removeMarkers(String list) {
        list=replaceAll2(list, "", stringTable[30]);
        list=replaceAll2(list, "", stringTable[27]);
        list=replaceAll2(list, "", stringTable[29]);
        list=replaceAll2(list, "", stringTable[28]);
        return list;
    }

    /**
     * Five literal replacements in a fixed order; the last maps stringTable[38] to
     * stringTable[15], the entry normalizeSpaces removes first.
     */
    public static String cleanText(String text) {
        text = replaceAll2(text, "", stringTable[11]);
        text = replaceAll2(text, "", stringTable[13]);
        text = replaceAll2(text, "", stringTable[14]);
        text = replaceAll2(text, "", stringTable[37]);
        text = replaceAll2(text, stringTable[38], stringTable[15]);
        return text;
    }

    public static boolean startsWithIgnoreCase(String value, String lookFor) {
        // Compares only the first lookFor.length() characters ignoring case, so "HelloWorld"
        // starts with "hello"; a null on either side gives false.
        return value != null && lookFor != null && lookFor.length() <= value.length() && value.substring(0, lookFor.length()).equalsIgnoreCase(lookFor);
    }

    /**
     * Returns the first index in str whose character occurs anywhere in anyChars, or -1; null str
     * gives -1, but null anyChars throws.
     */
    public static int indexOfAny(String str, String anyChars) {
        if (str == null)
            return -1;
        int n = str.length();
        for (int i = 0; i < n; i++) {
            if (anyChars.indexOf(str.charAt(i)) != -1)
                return i;
        }

        return -1;
    }

    public static String[] splitQualifiedName(String name) {
        return splitAtLastIndex(name, '.');
    }

    /**
     * Always splits at the last '@'.
     */
    public static String[] splitAtLastAt(String name, char c) {
        return splitAtLastIndex(name, '@');
    }

    /**
     * StringTokenizer skips empty tokens, so "a,,b" gives [a, b], unlike splitByChar.
     */
    public static String[] tokenize(String toTokenize, char token) {
        StringTokenizer st = new StringTokenizer(toTokenize, (new String(new char[] {token})));
        ArrayList al = new ArrayList();
        while (st.hasMoreTokens())
            al.add(st.nextToken());
        return (String[])al.toArray(new String[al.size()]);
    }

    /**
     * For "com.foo.Bar" with '.' the result is ["com.foo", "Bar"]; without the character, slot 0
     * holds the whole string and slot 1 stays null, which matchesQualifiedName relies on.
     */
    public static String[] splitAtLastIndex(String str, char chr) {
        String s[] = new String[2];
        int i = str.lastIndexOf(chr);
        if(i==-1) { s[0]=str; return s; }
        s[0] = str.substring(0, i);
        s[1] = str.substring(i+1);
        return s;
    }

    /**
     * Same contract as splitAtLastIndex but splits at the first occurrence; "a=b=c" with '=' gives
     * ["a", "b=c"].
     */
    public static String[] splitAtFirstIndex(String str, char chr) {
        String s[] = new String[2];
        int i = str.indexOf(chr);
        if(i==-1) {
            s[0]=str;
            return s;
        }
        s[0] = str.substring(0, i);
        s[1] = str.substring(i + 1);
        return s;
    }

    /**
     * An empty pattern matches any value.
     */
    public static boolean wildcardMatch(String value, String pattern) {
        int res;
        if(pattern.equals("")) return true;
        // Splits the pattern at its last '*' and cuts value at the same index, so the part before
        // the star must line up position by position. For value "abXYcd" and pattern "ab*cd": "ab"
        // matches "ab" and "Ycd" ends with "cd". For value "abc" and pattern "a*", the prefix "a"
        // matches and the empty tail accepts anything.
        res=pattern.lastIndexOf('*');
        if(res!=-1) {
            try {
                String patternBefore = pattern.substring(0, res);
                String patternAfter = pattern.substring(res + 1);
                String valueBefore = value.substring(0, res);
                String valueAfter = value.substring(res + 1);

                return wildcardMatch(valueBefore, patternBefore) &&
                       (patternAfter.length() == 0 || valueAfter.endsWith(patternAfter));
            } catch (Throwable ex) {
                return false;
            }
        } else {
            // Without a star the lengths must be equal and each '?' matches any single character,
            // so "c?t" matches "cat" but not "cart".
            int len = value.length();
            if (pattern.length() != len)
                return false;
            for(int i = 0; i < len; i++) {
                char pchar = pattern.charAt(i);
                if(pchar != '?' && value.charAt(i) != pchar)
                    return false;
            }
            return true;
        }
    }

    public static boolean matchesName(String fullName, String namePattern) {
        return matchesQualifiedName(fullName, namePattern, '.');
    }

    public static boolean matchesQualifiedName(String fullName, String namePattern, char separator) {
        // A pattern that is empty or just the separator matches every name.
        if (namePattern.equals("" + separator + "") || namePattern.equals("")) {
            return true;
        }
        String[] values = splitAtLastIndex(fullName, separator);
        String[] pieces = splitAtLastIndex(namePattern, separator);
        // Both the part before the last separator and the part after must match by wildcardMatch;
        // two names without any separator match when their whole texts match. "com.foo.Bar"
        // matches "com.*.Bar" because "com.foo" matches "com.*" and "Bar" matches "Bar".
        return (values[0] != null && pieces[0] != null && wildcardMatch(values[0], pieces[0]) &&
                ((values[1] != null && pieces[1] != null && wildcardMatch(values[1], pieces[1])) ||
                        (values[1] == null && pieces[1] == null)));
    }

    /**
     * True as soon as one char code is strictly greater than greaterThanChar.
     */
    public static boolean hasCharAbove(String s, int greaterThanChar) {
        int n = s.length();
        for(int i=0; i<n; i++) {
            if(s.charAt(i)>greaterThanChar) return true;
        }

        return false;
    }

    /**
     * Keeps the last howMany characters: "abcdef" with 3 gives "def"; shorter strings are returned
     * whole.
     */
    public static String takeLast(String in, int howMany) {
        int len = in.length();
        if(len>howMany) in=in.substring(len-howMany);
        return in;
    }

    public static String linkTypeNamesPlain(String text) {
        return linkTypeNames(text, null);
    }

    /**
     * For each prefix in tagPrefixes order, every occurrence at the start of text or after
     * whitespace or '>' is extended over the following run of isSafeChar characters and rewritten
     * as markup built from stringTable entries; later prefixes see the output of earlier ones.
     */
    public static String linkTypeNames(String text, String title)
    {
        int len = text.length();
        for(int i=0; i<tagPrefixes.length; i++) {
            String prefix = tagPrefixes[i];
            int indexOfPrefix = text.indexOf(tagPrefixes[i]);
            while(indexOfPrefix!=-1) {
                // An occurrence in the middle of a word is skipped and the search resumes one
                // character later.
                if(indexOfPrefix>0 && !Character.isWhitespace(text.charAt(indexOfPrefix-1)) && text.charAt(indexOfPrefix-1)!='>')
                {
                    indexOfPrefix = text.indexOf(prefix, indexOfPrefix+1);
                } else {
                    int typeNameAfter;
                    int typeNameHasSpecialChar;
                    String substr;
                    // typeNameAfter stops at the first character that is not safe, or at the end
                    // of text.
                    for(typeNameAfter=indexOfPrefix+prefix.length(); typeNameAfter<len && isSafeChar(text.charAt(typeNameAfter)); typeNameAfter++);
                    if(typeNameAfter == len)
                        typeNameHasSpecialChar = len;
                    else
                        typeNameHasSpecialChar = typeNameAfter;
                    substr = text.substring(indexOfPrefix, typeNameHasSpecialChar);
                    // A name beginning with stringTable[33], which is also tagPrefixes[3], gets
                    // tagPrefixes[0] in front of it inside the generated markup.
                    if(substr.startsWith(stringTable[33])) { substr = tagPrefixes[0]+substr; }
                    String newNode = stringTable[36]+substr+"";
                    // The title part is added only when a title is given; linkTypeNamesPlain
                    // passes null to leave it out.
                    if(title!=null) newNode+=stringTable[34]+title+"";
                    newNode+=""+substr+stringTable[32];
                    String replaced=text.substring(0, indexOfPrefix)+newNode;
                    if(typeNameHasSpecialChar!=-1) replaced+=text.substring(typeNameHasSpecialChar);
                    text=replaced;
                    // text has changed, so len is refreshed and the search restarts after the
                    // inserted markup, which keeps the new markup from being matched again.
                    len = text.length();
                    indexOfPrefix = text.indexOf(prefix, indexOfPrefix+newNode.length());
                }
            }
        }

        return text;

    }

    /**
     * Cuts s into pieces of width characters with a shorter last piece: "abcdefg" with width 3
     * gives "abc", "def", "g". A width of zero throws IllegalArgumentException.
     */
    public static String[] splitByWidth(String s, int width) {
        if(width==0) throw new IllegalArgumentException(stringTable[0]);
        int len = s.length();
        int mod = len % width;
        int numResults = len / width;
        // A remainder needs one more piece: length 7 and width 3 give 7 / 3 = 2 plus 1.
        if(mod>0) numResults++;
        String toReturn[] = new String[numResults];
        for(int i=0; i<numResults-1; i++)
        {
            toReturn[i] = s.substring(i*width, (i+1)*width);
        }

        toReturn[numResults-1] = s.substring((numResults-1)*width, len);
        return toReturn;
    }

    /**
     * The first replacement runs before the map, so text inserted by the map is not processed by
     * it again.
     */
    public static String escapeWithReplacementMap(String s2) {
        s2=replaceAll2(s2, "", stringTable[17]);
        return replaceEach(s2, replacementMap);
    }

    /**
     * Drops the character at location: "abc" with 1 gives "ac"; the last index keeps only the
     * prefix. location outside 0 to length makes substring throw.
     */
    public static String removeCharAt(String input, int location) {
        String result = input.substring(0, location);
        if(location<input.length()-1) {
            String tmp = input.substring(location+1, input.length());
            result+=tmp;
        }
        return result;
    }

    /**
     * Puts newChar at location: "abc" with 1 and 'X' gives "aXc"; location equal to the length
     * appends newChar.
     */
    public static String replaceCharAt(String input, int location, char newChar) {
        String tmp = input.substring(0, location);
        String result = tmp+newChar;
        if(location<input.length()-1) {
            tmp = input.substring(location+1, input.length());
            result+=tmp;
        }
        return result;
    }

    /**
     * Zero or a negative count gives an empty string.
     */
    public static String repeatChar(char c, int numTimes) {
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<numTimes; i++) sb.append(c);

        return sb.toString();
    }

    /**
     * Strips out carriage returns and replaces new lines with a fixed replacement string.
     *
     * @param toFlatten
     */
    public static String flattenNewlines(String toFlatten) {
        // Both calls use regex replaceAll, so stringTable[16] is read as a replacement string in
        // which '$' and '\' are special.
        return toFlatten.replaceAll("\r", "").replaceAll("\n", stringTable[16]);
    }

    /**
     * Two nulls are equal here; equalsNonNull instead treats any null as unequal.
     */
    public static boolean equalsNullSafe(String s1, String s2) {
        if(s1==null && s2==null) return true;
        if(s1==null || s2==null) return false;
        return s1.equals(s2);
    }

    public static boolean equalsNonNull(String s1, String s2) {
        if(s1==null || s2==null) return false;
        return s1.equals(s2);
    }

    /**
     * Like equalsNonNull, but two empty strings also compare unequal.
     */
    public static boolean equalsNonEmpty(String s1, String s2) {
        if(s1==null || s2==null) return false;
        if(s1.length()==0) return false;
        return s1.equals(s2);
    }

    /**
     * Find and replace string inside main string
     * 
     * @param main
     * @param start
     * @param end
     * @param toReplace
     * @return main with replaced contants from "start" to "end"
     */
    public static String replaceBetween(String main, String start, String end, String toReplace) {
        // end is searched from one past the start of start, and both markers are replaced along
        // with the text between them: "a[xx]b" with "[", "]" and "Y" gives "aYb". If either marker
        // is missing, main is returned unchanged.
        int startIndex = main.indexOf(start);
        if (startIndex != -1) {
            int finalIndex = main.indexOf(end, startIndex + 1);
            if (finalIndex != -1) {
                return main.substring(0, startIndex) + toReplace + main.substring(finalIndex + end.length());
            }
        }
        return main;
    }

    /**
     * Like usual join,
     * but doesn't add separator in case concatenated string is empty (i.e. in case it degenerates into separator).
     * 
     * @param separator
     * @param strings
     * @return string resulting from join of an array of {@link String}s with separator
     */
    public static String joinNonBlank(String separator, String... strings) {
        // Null and blank strings are skipped, and the separator goes only between kept strings:
        // ",", "a", " ", null, "b" gives "a,b".
        StringBuilder resultBuffer = new StringBuilder();
        for (String string : strings) {
            if (!StringUtils.isNullOrBlank(string)) {
                if (resultBuffer.length() > 0) {
                    resultBuffer.append(separator);
                }
                resultBuffer.append(string);
            }
        }
        return resultBuffer.toString();
    }

    /**
     * @param s
     * @return part of the string that goes after last point ('.'), trimmed
     */
    public static String afterLastDot(String s) {
        // Null gives null; no dot or a trailing dot gives "", and "com.Foo " gives "Foo".
        if (s == null) {
            return null;
        }
        int lastIndexOfPoint = s.lastIndexOf('.');
        if (lastIndexOfPoint == -1 || lastIndexOfPoint == s.length() - 1) {
            return "";
        } else {
            return s.substring(lastIndexOfPoint + 1).trim();
        }
    }

    /*
     * decoding of the encoded string constants
     */

    private static char[] prepareChars(String s) {
        // A one-character input has that character XORed with 11 before xorDecode applies its own
        // key for position 0.
        char[] charArray = s.toCharArray();
        if (charArray.length < 2)
            charArray[0] ^= 11;
        return charArray;
    }

    /**
     * XORs each char in place with a key chosen by position modulo 5, so position 7 uses the key
     * for 2, which is 13. The array passed in is changed.
     */
    private static String xorDecode(char[] charArray) {
        int length = charArray.length;
        for (int counter = 0; length > counter; counter++) {
            int key;
            switch (counter % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 11;
                    break;
            }
            charArray[counter] ^= key;
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(charArray).intern();
    }

}
