/*
 * Declares the scripting variables the XMPP applet parameter tag makes visible to the JSP. Each of
 * the eight variables pairs a name constant with a decoded type name, is marked as newly declared,
 * and has NESTED scope, so it exists only inside the tag body. getVariableInfo hands back the same
 * prebuilt array for every tag use, whatever the TagData. All names are produced by the class's
 * own decode helpers while the class initializes.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class XMPPAppletParamsTei extends TagExtraInfo implements com.valnorel.jsp.tags.TeiClasses {

    private static final String nameBase;

    static {
		nameBase = decodeString(
			toXorChars("")
		);
    }

    /**
     * These constants are package-private and must be declared above vinfo, which reads them
     * during class initialization.
     */
    static final String
		USERNAME = decodeString(
			toXorChars("")
		),
		DOMAIN = decodeString(
			toXorChars("")
		),
		SERVER = decodeString(
			toXorChars("")
		),
		PORT = decodeString(
			toXorChars("")
		),
		SSL = decodeString(
			toXorChars("")
		),
		URL = decodeString(
			toXorChars("")
		),
		LOGINID = decodeString(
			toXorChars("")
		),
		TIMEZONEOFFSET = decodeString(
			toXorChars("")
		);

    /**
     * Each entry's second argument is the Java type name the container uses for that variable.
     */
    private static VariableInfo[] vinfo = {
         new VariableInfo(
			USERNAME,
			decodeString(
				toXorChars("")
			),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			DOMAIN,
			decodeString(
				toXorChars("")
			),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			SERVER,
			decodeString(
				toXorChars("")
			),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			PORT,
			decodeString(
				toXorChars("")
			),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			SSL,
			decodeString(
				toXorChars("")
			),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			URL,
			decodeString(
				toXorChars("")
			),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			LOGINID,
			decodeString(
				toXorChars("")
			),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			TIMEZONEOFFSET,
			decodeString(
				toXorChars("")
			),
			true, VariableInfo.NESTED
		)
    };

    public XMPPAppletParamsTei() {
    }

    public VariableInfo[] getVariableInfo(TagData data) {
		// The array is shared and not copied, so callers that change it change it for every later
		// page.
		return vinfo;
    }

    private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		// Only single-character inputs get the extra 0x73 XOR on their first char.
		if (chars.length < 2) {
			chars[0] ^= 0x73;
		}
		return chars;
    }

    private static String decodeString(char[] chars) {
		for (int i = 0, l = chars.length; i < l; i++) {
			// Uses its own five-key cycle, selected by index mod 5, so strings from other classes
			// do not decode here.
			chars[i] ^= ((i % 5 == 0) ? 0x2A : ((i % 5 == 1) ? 0x67 : ((i % 5 == 2) ? 0x4F : ((i % 5 == 3) ? 0x27 : 0x73))));
		}
		return new String(chars).intern();
    }

}
