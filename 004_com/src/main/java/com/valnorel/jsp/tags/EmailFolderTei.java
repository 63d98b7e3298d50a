/*
 * Tells the JSP container which scripting variables a tag body may use. getVariableInfo returns a
 * fixed table of VariableInfo entries, each declared as a new NESTED variable, so they exist only
 * between the tag's start and end. Each variable name is taken from one of the static String
 * constants. Both names and class-name literals pass through toXorChars and xorDecode during
 * static initialization, using this class's own key table.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailFolderTei
    extends TagExtraInfo
    implements TeiClasses
{
    private static final String nameBase = xorDecode(toXorChars(""));

    /**
     * These values come from method calls, so they are not compile-time constants and are assigned
     * in textual order. They must stay declared above vinfo, which reads them; otherwise vinfo
     * would capture null names.
     */
    static final String ID = xorDecode(toXorChars(""));

    static final String NUMNEW = xorDecode(toXorChars(""));

    static final String ARENEWINCHILDREN = xorDecode(toXorChars(""));

    static final String NAME = xorDecode(toXorChars(""));

    static final String NAMEPATH = xorDecode(toXorChars(""));

    static final String DESCRITPION = xorDecode(toXorChars(""));

    static final String LINK_MAIL_FOLDER = xorDecode(toXorChars(""));

    static final String LINK_COMPOSE = xorDecode(toXorChars(""));

    static final String LINK_DELETE_SELECTED = xorDecode(toXorChars(""));

    static final String LINK_DELETE_ALL = xorDecode(toXorChars(""));

    static final String LINK_MARK_ALL_READ = xorDecode(toXorChars(""));

    static final String LINK_MARK_SELECTED_READ = xorDecode(toXorChars(""));

    static final String LINK_MARK_SELECTED_UNREAD = xorDecode(toXorChars(""));

    static final String LINK_IMPORT = xorDecode(toXorChars(""));

    static final String LINK_IMAPEXPUNGE = xorDecode(toXorChars(""));

    static final String LINK_MOVE_SELECTED = xorDecode(toXorChars(""));

    static final String LINK_MARK_SELECTED_SPAM = xorDecode(toXorChars(""));

    static final String LINK_MARK_SELECTED_NOT_SPAM = xorDecode(toXorChars(""));

    static final String IS_SYSTEM_FOLDER = xorDecode(toXorChars(""));

    static final String IS_OUTGOING = xorDecode(toXorChars(""));

    static final String IS_INBOX = xorDecode(toXorChars(""));

    static final String IS_SENTBOX = xorDecode(toXorChars(""));

    static final String IS_DRAFTS = xorDecode(toXorChars(""));

    static final String IS_DELETED = xorDecode(toXorChars(""));

    static final String IS_SPAM = xorDecode(toXorChars(""));

    /**
     * Every entry passes declare=true and scope NESTED, so the container declares a new variable
     * of the given class, visible only inside the tag body. The array holds 25 entries, one for
     * each constant from ID to IS_SPAM, in an order that differs from the declarations above.
     */
    private static VariableInfo[] vinfo = new VariableInfo[] {
        new VariableInfo(ID, xorDecode(toXorChars("")), true, VariableInfo.NESTED) ,
        new VariableInfo(LINK_MAIL_FOLDER, xorDecode(toXorChars(
        "")), true, VariableInfo.
        NESTED) ,
        new VariableInfo(LINK_COMPOSE, xorDecode(toXorChars(
        "")), true, VariableInfo.NESTED) ,
        new VariableInfo(LINK_DELETE_SELECTED, xorDecode(toXorChars(
        "")), true, VariableInfo.NESTED) ,
        new VariableInfo(LINK_MARK_ALL_READ, xorDecode(toXorChars(
        "")), true, VariableInfo.NESTED) ,
        new VariableInfo(LINK_MARK_SELECTED_READ, xorDecode(toXorChars(
        "")), true, VariableInfo.NESTED) ,
        new VariableInfo(LINK_MARK_SELECTED_UNREAD, xorDecode(toXorChars(
        "")), true, VariableInfo.NESTED) ,
        new VariableInfo(LINK_MOVE_SELECTED, xorDecode(toXorChars(
        "")), true, VariableInfo.NESTED) ,
        new VariableInfo(LINK_MARK_SELECTED_SPAM, xorDecode(toXorChars(
        "")), true, VariableInfo.NESTED) ,
        new VariableInfo(LINK_MARK_SELECTED_NOT_SPAM, xorDecode(toXorChars(
        "")), true, VariableInfo.NESTED) ,
        new VariableInfo(LINK_DELETE_ALL, xorDecode(toXorChars(
        "")), true, VariableInfo.NESTED) ,
        new VariableInfo(LINK_IMPORT, xorDecode(toXorChars(
        "")), true, VariableInfo.NESTED) ,
        new VariableInfo(LINK_IMAPEXPUNGE, xorDecode(toXorChars(
        "")), true, VariableInfo.NESTED) ,
        new VariableInfo(NAME, xorDecode(toXorChars("")), true,
        VariableInfo.NESTED) ,
        new VariableInfo(NAMEPATH, xorDecode(toXorChars("")), true,
        VariableInfo.NESTED) ,
        new VariableInfo(DESCRITPION, xorDecode(toXorChars(
        "")), true,
        VariableInfo.NESTED) ,
        new VariableInfo(IS_SYSTEM_FOLDER, xorDecode(toXorChars("")), true,
        VariableInfo.NESTED) ,
        new VariableInfo(IS_OUTGOING, xorDecode(toXorChars("")), true,
        VariableInfo.NESTED) ,
        new VariableInfo(IS_INBOX, xorDecode(toXorChars("")), true,
        VariableInfo.NESTED) ,
        new VariableInfo(IS_SENTBOX, xorDecode(toXorChars("")), true,
        VariableInfo.NESTED) ,
        new VariableInfo(IS_DELETED, xorDecode(toXorChars("")), true,
        VariableInfo.NESTED) ,
        new VariableInfo(IS_DRAFTS, xorDecode(toXorChars("")), true,
        VariableInfo.NESTED) ,
        new VariableInfo(IS_SPAM, xorDecode(toXorChars("")), true,
        VariableInfo.NESTED) ,
        new VariableInfo(ARENEWINCHILDREN, xorDecode(toXorChars("")), true,
        VariableInfo.NESTED) ,
        new VariableInfo(NUMNEW, xorDecode(toXorChars("")), true, VariableInfo.NESTED) };

    /**
     * Ignores tagData and returns the same shared array on every call. Any change a caller made to
     * the array would therefore affect every later use of the tag.
     */
    public VariableInfo[] getVariableInfo(TagData tagData)
    {
        return vinfo;
    }

    /**
     * Returns the characters of in. When the array is shorter than two, the first character is
     * first XORed with 0xE, which matches this class's key for indexes whose remainder mod 5 is 4.
     */
    private static char[] toXorChars(final String in)
    {
        final char[] chars = in.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 0xE;
        }
        return chars;
    }

    /**
     * XORs each character of net in place with the key at position i % 5 of this class's
     * five-value table; for example, index 6 uses the index-1 key, 69. The result is interned, so
     * identical names share one instance.
     */
    private static String xorDecode(char[] net)
    {
        for (int i = 0, chrslen = net.length; chrslen > i; ++i)
        {
            // repeating five-character xor key
            final int key;
            switch (i % 5)
            {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 14;
                    break;
            }
            net[i] ^= (char) key;
        }
        return (new String(net)).intern();
    }

}
