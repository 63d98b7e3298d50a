/*
 * Wraps a calendar attachment that can be built from a FileDatum, from a CalendarEventDatum, or
 * from an explicit length, file name and MIME type. Only the FileDatum constructor records an ICS
 * path, taken from the datum's file path, so getIcsPath returns null for the other two. It is
 * never visible, and all instances share one icon path decoded at class load by a cycling XOR key.
 */
package com.welrelor.freedom.common;

public class VCalendarAttachment extends Attachment {
    /**
     * No constructor here sets this public field, so callers assign and read it directly.
     */
    public String method;
    private String icsPath;
    private static String iconResourcePath = unscrambleToString(toScrambledChars(""));
    
    public VCalendarAttachment(FileDatum fd) {
        super(fd);
        icsPath = fd.getFilePath();
    }
    
    public VCalendarAttachment(CalendarEventDatum ced) {
        super(ced);
    }
    
    public VCalendarAttachment(long length, String fileName, String mimeType) {
        super(length, fileName, mimeType);
    }
    
    public String getIconResourcePath() {
        return iconResourcePath;
    }
    
    public String getIcsPath() {
        return icsPath;
    }
    
    public boolean isVisible() { return false; }

    private static char[] toScrambledChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x54;
        }
        return chars;
    }

    // XORs each character with a key that cycles over five values
    private static String unscrambleToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Keys by position are 88, 37, 42, 92, 84, repeating; for example, index 5 wraps back
            // to 88.
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
