/*
 * Declares nine scripting variables for a tag's page. Each is named by one of the static constants
 * and typed by a second decoded string. The name constants are package-visible, so other classes
 * in this package can read the same names. getVariableInfo ignores its TagData and returns one
 * shared array built at class load.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarAllTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase = decodeString(encodeChars(""));
    static final String LINK_VIEW = decodeString(encodeChars(""));
    static final String LINK_VIEW_HOME = decodeString(encodeChars(""));
    static final String LINK_VIEW_TASKS = decodeString(encodeChars(""));
    static final String LINK_VIEW_ALL_TASKS = decodeString(encodeChars(""));
    static final String LINK_VIEW_PENDING_TASKS = decodeString(encodeChars(""));
    static final String LINK_VIEW_PENDING_TASKS_HOME = decodeString(encodeChars(""));
    static final String LINK_COMPOSE_TASK = decodeString(encodeChars(""));
    static final String LINK_COMPOSE_EVENT = decodeString(encodeChars(""));
    static final String HAS_HOME_CALENDARS = decodeString(encodeChars(""));
    /**
     * Static initializers run in textual order, so this array must stay below the name constants
     * it reads; placed above them, it would read null names. Each entry declares a new variable
     * (true) with scope 0, which is VariableInfo.NESTED, so the variable is visible only between
     * the tag's start and end.
     */
    private static VariableInfo[] vinfo = new VariableInfo[] {
            new VariableInfo(CalendarAllTei.LINK_VIEW, decodeString(encodeChars("")), true, 0),
            new VariableInfo(CalendarAllTei.LINK_VIEW_HOME, decodeString(encodeChars("")), true, 0),
            new VariableInfo(CalendarAllTei.LINK_VIEW_TASKS, decodeString(encodeChars("")), true, 0),
            new VariableInfo(CalendarAllTei.LINK_VIEW_ALL_TASKS, decodeString(encodeChars("")), true, 0),
            new VariableInfo(CalendarAllTei.LINK_VIEW_PENDING_TASKS, decodeString(encodeChars("")), true, 0),
            new VariableInfo(CalendarAllTei.LINK_VIEW_PENDING_TASKS_HOME, decodeString(encodeChars("")), true, 0),
            new VariableInfo(CalendarAllTei.LINK_COMPOSE_EVENT, decodeString(encodeChars("")), true, 0),
            new VariableInfo(CalendarAllTei.LINK_COMPOSE_TASK, decodeString(encodeChars("")), true, 0),
            new VariableInfo(CalendarAllTei.HAS_HOME_CALENDARS, decodeString(encodeChars("")), true, 0) };

    /**
     * Returns the shared static array itself, not a copy, so every use of the tag gets the same
     * nine declarations.
     */
    public VariableInfo[] getVariableInfo(final TagData data) {
        return CalendarAllTei.vinfo;
    }

    /**
     * Only a string shorter than two characters has its first character XORed, here with '0'.
     * Longer inputs come back unchanged.
     */
    private static char[] encodeChars(final String s) {
        final char[] array = s.toCharArray();
        if (array.length < 2) {
            array[0] ^= '0';
        }
        return array;
    }

    // Undoes the XOR masking of the string constants, cycling over five key values.
    private static String decodeString(final char[] value) {
        int i = 0;
        final char[] chars = value;
        final char[] array = chars;
        for (int length = chars.length; length > i; ++i) {
            final int n = i;
            final int key;
            // Position i uses key number i % 5. Index 3 uses 101, and index 5 wraps back to 105.
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 48;
                    break;
            }
            array[n] ^= key;
        }
        return new String(value).intern();
    }
}
