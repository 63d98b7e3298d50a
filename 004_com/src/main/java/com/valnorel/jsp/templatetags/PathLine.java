/*
 * Implements a container tag for a line of path elements. Nested PathLineElement tags read and
 * increment its index to learn whether they come first. doEndTag resets index to 0 so the next use
 * of the same instance numbers from the start again.
 */
package com.valnorel.jsp.templatetags;

import javax.servlet.jsp.JspException;

public class PathLine extends DNTemplateTag {

	public PathLine() {
	}

	public int doEndTag()
		throws JspException
	{
		index = 0;
		return super.doEndTag();
	}

	protected String getStartTemplateId() {
		return strings[0];
	}

	protected String getEndTemplateId() {
		return strings[2];
	}

	public void setTarget(String target) {
		addParameter(strings[1], target);
	}

	/**
	 * This counts the elements processed inside the tag. PathLineElement increments it and
	 * doEndTag resets it.
	 */
	int index;

	private static String strings[];

	static {
		strings =
			(new String[] {
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))
			});
	}

	// single-character strings get an extra xor before decoding
	private static char[]toXorChars(String in) {
		char out[] = in.toCharArray();
		if (out.length <2) {
			out[0] = (char)(out[0]^83);
		}
		return out;
	}

	// xors each char with a five-value repeating key
	private static String xorDecode(char in[]) {
		for (int i=0,l=in.length;i<l;i++) {
			in[i] = (char)(in[i] ^ (i%5==0?17:i%5==1?91:i%5==2?94:i%5==3?27:83));
		}
		return new String(in).intern();
	}

}
