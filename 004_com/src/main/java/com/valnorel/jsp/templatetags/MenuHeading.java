/*
 * Defines a heading form of the submenu tag. It forces the inherited isTop flag to true, so
 * MenuSub's parameter setup sends true to the template. It also supplies its own start and end
 * template ids.
 */
package com.valnorel.jsp.templatetags;

public class MenuHeading extends MenuSub {

	protected void initDefaultParameters() throws Exception {
		// This must come before the super call, because MenuSub.initDefaultParameters reads isTop
		// into a parameter.
		isTop = true;
		super.initDefaultParameters();
	}

	protected String getStartTemplateId() {
		return strings[0];
	}

	protected String getEndTemplateId() {
		return strings[1];
	}

	private static String[] strings;

	static {
		strings = (new String[] {
			xorDecode(toXorChars("")), xorDecode(toXorChars(""))
		});
	}

	// single-character strings get an extra xor before decoding
	private static char[]toXorChars(String in) {
		char out[] = in.toCharArray();
		if (out.length <2) {
			out[0] = (char)(out[0]^73);
		}
		return out;
	}

	// xors each char with a five-value repeating key
	private static String xorDecode(char in[]) {
		for (int i=0,l=in.length;i<l;i++) {
			in[i] = (char)(in[i] ^ (i%5==0?95:i%5==1?47:i%5==2?112:i%5==3?41:73));
		}
		return new String(in).intern();
	}

}
