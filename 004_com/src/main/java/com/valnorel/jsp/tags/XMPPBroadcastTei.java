/*
 * Declares two scripting variables, each newly declared and NESTED, so they are visible only
 * inside the tag body. The same static array is returned for every TagData, and all names are
 * produced by the local decode helpers during class initialization.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class XMPPBroadcastTei extends TagExtraInfo implements TeiClasses {

    private static final String nameBase = decodeString(
		toXorChars("")
	);
    static final String
		LINK_SEND_TO_DOMAIN = decodeString(
			toXorChars("")
		),
		LINK_SEND_TO_ALL_DOMAINS = decodeString(
			toXorChars("")
		);
    /**
     * The all-domains variable is listed before the per-domain one, so this array order is the
     * order reported to the container.
     */
    private static VariableInfo[] vinfo = {
        new VariableInfo(LINK_SEND_TO_ALL_DOMAINS, decodeString(
			toXorChars("")
		), true, VariableInfo.NESTED),
		new VariableInfo(LINK_SEND_TO_DOMAIN, decodeString(
			toXorChars("")
		), true, VariableInfo.NESTED)
    };

    public VariableInfo[] getVariableInfo(TagData data){
		return vinfo;
    }

    private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			// Single-character inputs are XORed once more with 0x42 before the five-key cycle.
			chars[0] ^= 0x42;
		}
		return chars;
    }

    private static String decodeString(char[] chars) {
		for (int i = 0, l = chars.length; i < l; i++) {
			chars[i] ^= ((i % 5 == 0) ? 0x70 : ((i % 5 == 1) ? 0x71 : ((i % 5 == 2) ? 0xE : ((i % 5 == 3) ? 0x71 : 0x42))));
		}
		return new String(chars).intern();
    }

}
