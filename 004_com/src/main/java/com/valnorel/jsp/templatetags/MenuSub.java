/*
 * Implements a submenu tag that sends the package-private isTop flag to its template as a boolean,
 * plus an optional menu id. isTop stays false unless a subclass such as MenuHeading sets it before
 * this initDefaultParameters runs.
 */
package com.valnorel.jsp.templatetags;

public class MenuSub extends DNTemplateTag {

	protected void initDefaultParameters() throws Exception {
		addParameter(strings[3], Boolean.valueOf(isTop));
	}

	protected String getStartTemplateId() {
		return strings[2];
	}

	protected String getEndTemplateId() {
		return strings[1];
	}

	public void setMenuid(String menuid) {
		addParameter(strings[0], menuid);
	}

	private static String strings[];

	static {
		strings =
			(new String[] {
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))
			});
	}

	// single-character strings get an extra xor before decoding
	private static char[]toXorChars(String in) {
		char out[] = in.toCharArray();
		if (out.length <2) {
			out[0] = (char)(out[0]^109);
		}
		return out;
	}

	// xors each char with a five-value repeating key
	private static String xorDecode(char in[]) {
		for (int i=0,l=in.length;i<l;i++) {
			in[i] = (char)(in[i] ^ (i%5==0?51:i%5==1?103:i%5==2?60:i%5==3?22:109));
		}
		return new String(in).intern();
	}

	/**
	 * This is package-visible so subclasses in this package can set it. It defaults to false.
	 */
	boolean isTop;
}
