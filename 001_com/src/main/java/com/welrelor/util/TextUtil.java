package com.welrelor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Small string helpers: null handling, escaping for HTML/XML, replacing, splitting, reading
 * text files.
 */
public class TextUtil {
    /** null becomes the empty string. */
    public static String normalize(String s) {
        return s == null ? "" : s;
    }

    public static String nonNull(String s) {
        return normalize(s);
    }

    public static String orEmpty(String s) {
        return normalize(s);
    }

    public static String toDisplay(String s) {
        return normalize(s);
    }

    public static String forDisplay(String s) {
        return normalize(s);
    }

    public static String format(String s) {
        return normalize(s);
    }

    /** null, or a string of blanks only, becomes null. */
    public static String nullIfBlank(String s) {
        return s == null || s.trim().length() == 0 ? null : s;
    }

    /** Escapes the characters that HTML and XML give a meaning; null becomes the empty string. */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer b = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '"': b.append("&quot;"); break;
            case '\'': b.append("&#39;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }

    public static String escapeHtml(String s) {
        return escape(s);
    }

    public static String escapeText(String s) {
        return escape(s);
    }

    public static String escapeCommand(String s) {
        return escape(s);
    }

    /** Turns the entities that escape writes, and numeric ones, back into characters. */
    public static String decodeEntities(String s) {
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer b = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = c == '&' ? s.indexOf(';', i) : -1;
            if (end > i && end - i <= 10) {
                String name = s.substring(i + 1, end);
                String value = null;
                if (name.equals("amp")) value = "&";
                else if (name.equals("lt")) value = "<";
                else if (name.equals("gt")) value = ">";
                else if (name.equals("quot")) value = "\"";
                else if (name.equals("apos")) value = "'";
                else if (name.equals("nbsp")) value = " ";
                else if (name.startsWith("#")) {
                    try {
                        int code = name.startsWith("#x") || name.startsWith("#X")
                                ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                        value = String.valueOf((char) code);
                    } catch (NumberFormatException e) {
                        value = null;
                    }
                }
                if (value != null) {
                    b.append(value);
                    i = end + 1;
                    continue;
                }
            }
            b.append(c);
            i++;
        }
        return b.toString();
    }

    /** Replaces every occurrence of from (taken literally) by to. */
    public static String replace(String s, String from, String to) {
        if (s == null || from.length() == 0) {
            return s;
        }
        StringBuffer b = new StringBuffer(s.length());
        int start = 0;
        int pos;
        while ((pos = s.indexOf(from, start)) >= 0) {
            b.append(s.substring(start, pos)).append(to);
            start = pos + from.length();
        }
        b.append(s.substring(start));
        return b.toString();
    }

    public static String replaceAll(String s, String from, String to) {
        return replace(s, from, to);
    }

    public static String replaceTokens(String s, String from, String to) {
        return replace(s, from, to);
    }

    public static String replacePlaceholder(String s, String from, String to) {
        return replace(s, from, to);
    }

    public static String removeChars(String s, char c) {
        return replace(s, String.valueOf(c), "");
    }

    public static String removeChar(String s, char c) {
        return removeChars(s, c);
    }

    /** Line breaks and other control characters become blanks; null becomes the empty string. */
    public static String clean(String s) {
        String t = normalize(s);
        StringBuffer b = new StringBuffer(t.length());
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            b.append(c < ' ' ? ' ' : c);
        }
        return b.toString();
    }

    /** Runs of white space become one blank. */
    public static String normalizeText(String s) {
        StringBuffer b = new StringBuffer();
        StringTokenizer t = new StringTokenizer(normalize(s));
        while (t.hasMoreTokens()) {
            if (b.length() > 0) {
                b.append(' ');
            }
            b.append(t.nextToken());
        }
        return b.toString();
    }

    /** The parts between the separators, empty ones included. */
    public static Vector split(String s, char separator) {
        Vector parts = new Vector();
        if (s == null) {
            return parts;
        }
        int start = 0;
        int pos;
        while ((pos = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, pos));
            start = pos + 1;
        }
        parts.addElement(s.substring(start));
        return parts;
    }

    /** Whether s starts with prefix, ignoring case (for header names). */
    public static boolean hasPrefix(String s, String prefix) {
        return s != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** Whether s is a dotted IPv4 address such as 127.0.0.1. */
    public static boolean isIpAddress(String s) {
        if (s == null) {
            return false;
        }
        Vector parts = split(s.trim(), '.');
        if (parts.size() != 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            String p = (String) parts.elementAt(i);
            if (p.length() == 0 || p.length() > 3) {
                return false;
            }
            for (int j = 0; j < p.length(); j++) {
                if (!Character.isDigit(p.charAt(j))) {
                    return false;
                }
            }
            if (Integer.parseInt(p) > 255) {
                return false;
            }
        }
        return true;
    }

    /** Whether c may stand in a URL (used to find where a link in plain text ends). */
    public static boolean isUrlChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || "-_.~:/?#[]@!$&'()*+,;=%".indexOf(c) >= 0;
    }

    /** Characters that are not safe in a file name become '_'. */
    public static String toSafeName(String s) {
        String t = normalize(s);
        StringBuffer b = new StringBuffer(t.length());
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            b.append(c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        return b.toString();
    }

    public static String toFileName(String s) {
        return toSafeName(s);
    }

    public static String sanitizeName(String s) {
        return toSafeName(s);
    }

    public static String readFile(File file) throws IOException {
        Reader in = new InputStreamReader(new FileInputStream(file));
        try {
            StringBuffer b = new StringBuffer();
            char[] buf = new char[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                b.append(buf, 0, n);
            }
            return b.toString();
        } finally {
            in.close();
        }
    }

    public static String readText(File file) throws IOException {
        return readFile(file);
    }
}
