/*
 * Declares to the JSP container four scripting variables for a tag. Three of them share one class
 * name and the fourth uses a second one. Each is declared as new and nested, so it exists only
 * between the tag's start and end. The variable names and class names are kept masked and are
 * restored at class load by toChars followed by unmask.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ErrorMessageTei extends TagExtraInfo implements TeiClasses
    {
    /**
     * Static fields initialize in textual order, so these names and classNames are all set before
     * any instance builds vinfo from them.
     */
    private static final String nameBase = unmask(toChars(""));
    static final String VI_TEXT       = unmask(toChars(""));
    static final String VI_STACKTRACE = unmask(toChars(""));
    static final String VI_HTMLPARAMS = unmask(toChars(""));
    static final String VI_ISPRESENT  = unmask(toChars(""));

    // class names of the published variables: 0 = text values, 1 = the presence flag
    private static String[] classNames = { unmask(toChars("")), unmask(toChars("")) };


    /**
     * The tag data is never read: each call returns this instance's prebuilt array, so every use
     * of the tag declares the same four variables.
     */
    public VariableInfo[] getVariableInfo(TagData data)
        {
        return vinfo;
        }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Our per-class data

    private VariableInfo[] vinfo =
        {
        new VariableInfo(VI_TEXT,       classNames[0], true, VariableInfo.NESTED),
        new VariableInfo(VI_STACKTRACE, classNames[0], true, VariableInfo.NESTED),
        new VariableInfo(VI_HTMLPARAMS, classNames[0], true, VariableInfo.NESTED),
        new VariableInfo(VI_ISPRESENT,  classNames[1], true, VariableInfo.NESTED),
        };


    // Splits a masked string into its characters; a single character gets an extra mask step
    private static char[] toChars(String s)
        {
        char[] chars = s.toCharArray();
        // A one-character input is XORed with 0x6e here and then with 78 at index 0 in unmask, a
        // net XOR of 32.
        if (chars.length < 2)
            chars[0] ^= 0x6e;
        return chars;
        }


    // Removes the per-position character mask and returns the interned result
    private static String unmask(char[] chars)
        {
        for (int i = 0; i < chars.length; i++)
            {
            int key;
            // The key repeats every five positions; for example, index 7 gives 7 % 5 = 2 and so
            // uses key 122.
            switch (i % 5)
                {
                case 0:  key = 78; break;
                case 1:  key = 69; break;
                case 2:  key = 122; break;
                case 3:  key = 92; break;
                default: key = 110; break;
                }
            chars[i] = (char)(chars[i] ^ key);
            }
        // Interning returns the canonical String instance, so equal results share one object.
        return new String(chars).intern();
        }
    }
