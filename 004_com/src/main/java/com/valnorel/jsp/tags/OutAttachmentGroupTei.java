/*
 * Declares, for the JSP translator, the nine scripting variables a tag exposes to its body. Each
 * VariableInfo pairs a name constant with a type string, marks the variable as declared, and
 * scopes it NESTED, so it exists only between the tag's start and end. All names and type strings
 * are built once at class load by passing literals through toXorChars and then xorToString.
 * getVariableInfo ignores its TagData and hands back the same shared array for every use of the
 * tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class OutAttachmentGroupTei extends TagExtraInfo implements TeiClasses
{
	private static final String nameBase = xorToString(toXorChars(""));
	/**
	 * Package-visible, so other classes in this package can use the same names that the array
	 * below declares.
	 */
	static final String LINK_ADD_FILES = xorToString(toXorChars(""));
	static final String LINK_UPLOAD_FILES = xorToString(toXorChars(""));
	static final String LINK_ADD_CONTACTS = xorToString(toXorChars(""));
	static final String LINK_PICK_CONTACTS = xorToString(toXorChars(""));
	static final String LINK_PICK_LOCAL_FILES = xorToString(toXorChars(""));
	static final String LINK_PICK_REMOTE_FILES = xorToString(toXorChars(""));
	static final String LINK_ADD_PERSONAL_INFO =  xorToString(toXorChars(""));
	static final String LINK_VIEW = xorToString(toXorChars(""));
	static final String ATTACHMENTS_KEY = xorToString(toXorChars(""));

	/**
	 * The entry order here is the order the translator receives. Every entry uses declare=true and
	 * NESTED scope.
	 */
	private static VariableInfo[] vinfo = new VariableInfo[]
	{
		new VariableInfo(LINK_ADD_CONTACTS, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_ADD_FILES, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_UPLOAD_FILES, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_PICK_CONTACTS, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_PICK_LOCAL_FILES, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_PICK_REMOTE_FILES, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_ADD_PERSONAL_INFO, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_VIEW, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(ATTACHMENTS_KEY, xorToString(toXorChars("")), true, VariableInfo.NESTED)
	};

	public VariableInfo[] getVariableInfo(TagData data)
	{
		// Returns the shared static array itself, not a copy, so changing an element would affect
		// every later translation.
		return vinfo;
	}

    // decodes an obfuscated string constant, first step
    private static char[] toXorChars(String s) {
        char[] xorChars = s.toCharArray();
        // Copies the chars into a new array. A one-char input gets its only char XORed here,
        // before xorToString XORs it again with the index-0 key.
        if (xorChars.length < 2) xorChars[0] ^= 0x33;
        return xorChars;
    }

    // decodes an obfuscated string constant, second step
    private static String xorToString(char[] xorChars) {
        int len = xorChars.length;
        // Each char is XORed with one of five fixed keys chosen by i % 5, so the key cycle repeats
        // every five chars. For example, index 7 gets the case-2 key.
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0:
                    xorChars[i] ^= 0x16;
                    break;
                case 1:
                    xorChars[i] ^= 0x72;
                    break;
                case 2:
                    xorChars[i] ^= 0x19;
                    break;
                case 3:
                    xorChars[i] ^= 0x7A;
                    break;
                default:
                    xorChars[i] ^= 0x33;
            }
        }
        // Interning makes equal results share one String instance.
        return new String(xorChars).intern();
    }
}
