/*
 * Declares fifteen scripting variables for the tag body. Each is declared new and NESTED, so it
 * exists only between the tag's start and end. The container fills each variable from the page
 * attribute of the same name, so every name here must match an attribute the tag handler sets. The
 * name constants and each variable's type string come from decodeString in the static block. vinfo
 * is built last there because it reads those constants, and getVariableInfo returns that one
 * shared array.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ContactFolderTei
        extends TagExtraInfo implements TeiClasses {

    static private final String nameBase;
    static final String ID;
    static final String CAN_WRITE;
    static final String CAN_DELETE;
    static final String CAN_CREATE;
    static final String IS_BASE;
    static final String NAME;
    static final String PATHNAME;
    static final String LINK_FOLDER;
    static final String LINK_COMPOSE;
    static final String LINK_DELETE_SELECTED;
    static final String LINK_COPY_SELECTED;
    static final String LINK_MOVE_SELECTED;
    static final String LINK_IMPORT_CSV;
    static final String LINK_EXPORT_CSV;
    static final String CURRENT_FILTER;

    //  Scripting variable information
    static VariableInfo[] vinfo;

    /**
     * The result does not depend on data, so every use of the tag declares the same variables.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }



    // Intenals
    private static char[] stringToChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 85;
        }
        return chars;
    }

    /**
     * XORs each char with one of five keys chosen by index modulo 5, e.g. index 8 uses the fourth
     * key, 99. The result is interned.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        for(int i = 0; length > i; i++) {
            buffer[i] = (char)(buffer[i] ^ (i % 5 == 0 ? 80 : (i % 5 == 1 ? 97 : (i % 5 == 2 ? 45 : (i % 5 == 3 ? 99 : 85)))));
        }
        return new String(buffer).intern();
    }

    static {
        // The order of these assignments is free, because nothing reads the constants until vinfo
        // is built after all of them are set.
        IS_BASE = decodeString(stringToChars(""));
        LINK_EXPORT_CSV = decodeString(stringToChars(""));
        PATHNAME = decodeString(stringToChars(""));
        CAN_DELETE = decodeString(stringToChars(""));
        CAN_WRITE = decodeString(stringToChars(""));
        LINK_COMPOSE = decodeString(stringToChars(""));
        CAN_CREATE = decodeString(stringToChars(""));
        LINK_FOLDER = decodeString(stringToChars(""));
        LINK_COPY_SELECTED = decodeString(stringToChars(""));
        ID = decodeString(stringToChars(""));
        LINK_IMPORT_CSV = decodeString(stringToChars(""));
        nameBase = decodeString(stringToChars(""));
        LINK_DELETE_SELECTED = decodeString(stringToChars(""));
        LINK_MOVE_SELECTED = decodeString(stringToChars(""));
        NAME = decodeString(stringToChars(""));
        CURRENT_FILTER = decodeString(stringToChars(""));
        // Entries follow declaration order, and each type string is decoded inline rather than
        // stored in a field.
        vinfo = new VariableInfo[] {
            new VariableInfo(ID, decodeString(stringToChars("")), true, VariableInfo.NESTED)
          , new VariableInfo(LINK_FOLDER, decodeString(stringToChars("")), true, VariableInfo.NESTED)
          , new VariableInfo(LINK_COMPOSE, decodeString(stringToChars("")), true, VariableInfo.NESTED)
          , new VariableInfo(LINK_DELETE_SELECTED, decodeString(stringToChars("")), true, VariableInfo.NESTED)
          , new VariableInfo(LINK_COPY_SELECTED, decodeString(stringToChars("")), true, VariableInfo.NESTED)
          , new VariableInfo(LINK_MOVE_SELECTED, decodeString(stringToChars("")), true, VariableInfo.NESTED)
          , new VariableInfo(LINK_IMPORT_CSV, decodeString(stringToChars("")), true, VariableInfo.NESTED)
          , new VariableInfo(LINK_EXPORT_CSV, decodeString(stringToChars("")), true, VariableInfo.NESTED)
          , new VariableInfo(CURRENT_FILTER, decodeString(stringToChars("")), true, VariableInfo.NESTED)
          , new VariableInfo(CAN_WRITE, decodeString(stringToChars("")), true, VariableInfo.NESTED)
          , new VariableInfo(CAN_DELETE, decodeString(stringToChars("")), true, VariableInfo.NESTED)
          , new VariableInfo(CAN_CREATE, decodeString(stringToChars("")), true, VariableInfo.NESTED)
          , new VariableInfo(IS_BASE, decodeString(stringToChars("")), true, VariableInfo.NESTED)
          , new VariableInfo(NAME, decodeString(stringToChars("")), true, VariableInfo.NESTED)
          , new VariableInfo(PATHNAME, decodeString(stringToChars("")), true, VariableInfo.NESTED)
        };
    }
}
