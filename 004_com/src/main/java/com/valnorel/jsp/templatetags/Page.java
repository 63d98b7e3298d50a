/*
 * Implements a page tag that keeps its page id both in a field and as a template parameter. It
 * builds its end template id by appending that id to a fixed prefix. If pageid was never set,
 * StringBuilder appends the text "null" to the prefix.
 */
package com.valnorel.jsp.templatetags;

public class Page extends DNTemplateTag {

	public Page() {
	}

	public void setPageid(String pageid) {
		this.pageId = pageid;
		addParameter(strings[0], pageid);
	}

	protected String getEndTemplateId() {
		return (new StringBuilder()).append(strings[1]).append(pageId).toString();
	}

	/**
	 * The id is kept in a field so getEndTemplateId can read it without going through the
	 * parameter map.
	 */
	String pageId;

	private static String strings[];

	// single-character strings get an extra xor before decoding
	private static char[]toXorChars(String in) {
		char out[] = in.toCharArray();
		if (out.length <2) {
			out[0] = (char)(out[0]^117);
		}
		return out;
	}

	// xors each char with a five-value repeating key
	private static String xorDecode(char in[]) {
		for (int i=0,l=in.length;i<l;i++) {
			in[i] = (char)(in[i] ^ (i%5==0?88:i%5==1?118:i%5==2?78:i%5==3?51:117));
		}
		return new String(in).intern();
	}

	static {
		strings =
			(new String[] {
				xorDecode(toXorChars("")), xorDecode(toXorChars(""))
			});
	}

}
