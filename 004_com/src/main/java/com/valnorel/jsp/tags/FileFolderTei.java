/*
 * Declares to the JSP container twenty-one scripting variables, named by the constants below. Each
 * is declared as new and nested, so it exists only between the tag's start and end. The names and
 * the class name passed for each variable are stored masked and restored at class load through
 * toChars then unmask. The declaration array is static, so every instance of this class and every
 * getVariableInfo call share the same array.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * JSP tag extra info (TEI) for file/folder handling tags
 *
 */

public class FileFolderTei extends TagExtraInfo implements TeiClasses
    {
    // This tag publishes file/folder-related variables to the page context
    private static final String nameBase         = unmask(toChars(""));

    /**
     * Static fields initialize top to bottom, so all these names must stay above vinfo; moved
     * below it, vinfo would be built from null names.
     */
    static final String ID                 = unmask(toChars(""));
    static final String NAME               = unmask(toChars(""));
    static final String PATH               = unmask(toChars(""));
    static final String DESCRIPTION        = unmask(toChars(""));
    static final String MODIFIED           = unmask(toChars(""));
    static final String CAN_WRITE          = unmask(toChars(""));

    static final String IS_LOCKED          = unmask(toChars(""));
    static final String IS_LOCKED_THIS_USER = unmask(toChars(""));
    static final String CAN_UNLOCK         = unmask(toChars(""));
    static final String LOCK_OWNER         = unmask(toChars(""));
    static final String LOCK_TIME          = unmask(toChars(""));

    /**
     * Ten link names, each given its own entry in vinfo alongside the other eleven variables.
     */
    static final String LINK_FOLDER          = unmask(toChars(""));
    static final String LINK_DELETE_SELECTED = unmask(toChars(""));
    static final String LINK_COPY_SELECTED   = unmask(toChars(""));
    static final String LINK_MOVE_SELECTED   = unmask(toChars(""));
    static final String LINK_UPLOAD          = unmask(toChars(""));
    static final String LINK_DO_UPLOAD       = unmask(toChars(""));
    static final String LINK_LOCK            = unmask(toChars(""));
    static final String LINK_UNLOCK          = unmask(toChars(""));
    static final String LINK_LOCK_SELECTED   = unmask(toChars(""));
    static final String LINK_UNLOCK_SELECTED = unmask(toChars(""));


    /**
     * The tag data is not consulted; every use of the tag gets the one shared static array back.
     */
    public VariableInfo[] getVariableInfo(TagData data)
        {
        return vinfo;
        }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Our per-class data

    static VariableInfo[] vinfo =
        {
        new VariableInfo(ID,                 unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(LINK_FOLDER,        unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(LINK_DELETE_SELECTED, unmask(toChars("")), true, VariableInfo.NESTED),
        new VariableInfo(LINK_COPY_SELECTED, unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(LINK_MOVE_SELECTED, unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(LINK_UPLOAD,        unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(LINK_DO_UPLOAD,     unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(CAN_WRITE,          unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(MODIFIED,           unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(NAME,               unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(PATH,               unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(DESCRIPTION,        unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(IS_LOCKED,          unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(IS_LOCKED_THIS_USER,unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(CAN_UNLOCK,         unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(LOCK_OWNER,         unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(LOCK_TIME,          unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(LINK_LOCK,          unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(LINK_UNLOCK,        unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(LINK_LOCK_SELECTED, unmask(toChars("")), true,  VariableInfo.NESTED),
        new VariableInfo(LINK_UNLOCK_SELECTED,unmask(toChars("")), true, VariableInfo.NESTED),
        };


    // Splits a masked string into its characters; a single character gets an extra mask step
    private static char[] toChars(String s)
        {
        char[] chars = s.toCharArray();
        // A one-character input gets 0xf here and 36 at index 0 in unmask, a net XOR of 43.
        if (chars.length < 2)
            chars[0] ^= 0xf;
        return chars;
        }


    // Removes the per-position character mask and returns the interned result
    private static String unmask(char[] chars)
        {
        for (int i = 0; i < chars.length; i++)
            {
            int key;
            // The key is chosen by i % 5; for example, index 8 uses key 87, and index 10 wraps
            // back to 36.
            switch (i % 5)
                {
                case 0:  key = 36; break;
                case 1:  key = 5; break;
                case 2:  key = 7; break;
                case 3:  key = 87; break;
                default: key = 15; break;
                }
            chars[i] = (char)(chars[i] ^ key);
            }
        // Returns the interned copy so equal names share one instance.
        return new String(chars).intern();
        }
    }
